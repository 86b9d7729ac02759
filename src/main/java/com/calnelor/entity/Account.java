/*
 * JPA entity for the account table, mapped through annotated getters, with setters generated by
 * Lombok. Hibernate runs rememberPassword after each load and stampPasswordTime before each insert
 * or update. Through loadedPassword, the two together stamp pwdLastUpdateTime only when the
 * password differs from the one last loaded or saved. Password and salt are kept out of JSON, and
 * rawPassword is neither stored nor serialized. EntitySaveListener also receives this entity's
 * lifecycle events.
 */
package com.calnelor.entity;

import com.calnelor.domain.account.AccountDto;
import com.calnelor.event.EntitySaveListener;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.AccessLevel;
import lombok.Setter;
import org.hibernate.annotations.CreationTimestamp;

/**
 * A login account; a user of each tenant refers to one.
 */
@Setter
@Entity
@Table(name = "account")
@EntityListeners(EntitySaveListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Account implements AccountDto {

    private Long accountId;
    private String username;
    private String email;
    private String telPhone;
    /** encrypted password */
    private String password;
    private String salt;
    private Integer status;
    /** tenant the account was created in */
    private Long tenantId;
    private Boolean changePasswordFlag;
    private Boolean bindAuthFlag;
    private Boolean doubleAuthFlag;
    private Integer passwdLength;
    private Date lastLoginTime;
    private Date pwdLastUpdateTime;
    private Date createTime;
    /** the password as typed, for the checks made before saving; never stored */
    private String rawPassword;

    // @Id on a getter makes JPA use property access for the whole entity, so mapping annotations
    // must stay on getters; annotations on fields are ignored. IDENTITY leaves the id to the
    // database, so accountId is null until the row is inserted.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "account_id")
    @JsonView(View.List.class)
    public Long getAccountId() {
        return accountId;
    }

    @Column(name = "username")
    @JsonView(View.List.class)
    public String getUsername() {
        return username;
    }

    @Column(name = "email")
    @JsonView(View.List.class)
    public String getEmail() {
        return email;
    }

    @Column(name = "tel_phone")
    @JsonView(View.List.class)
    public String getTelPhone() {
        return telPhone;
    }

    // Because @JsonIgnore covers the whole property, Jackson neither writes the password nor reads
    // it from JSON into an Account. JPA still reads and writes the column.
    @Column(name = "password")
    @JsonIgnore
    public String getPassword() {
        return password;
    }

    // Excluded from JSON in both directions, like password.
    @Column(name = "salt")
    @JsonIgnore
    public String getSalt() {
        return salt;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    @Column(name = "tenant_id")
    @JsonView(View.List.class)
    public Long getTenantId() {
        return tenantId;
    }

    @Column(name = "change_password_flag")
    @JsonView(View.List.class)
    public Boolean getChangePasswordFlag() {
        return changePasswordFlag;
    }

    @Column(name = "bind_auth_flag")
    @JsonView(View.List.class)
    public Boolean getBindAuthFlag() {
        return bindAuthFlag;
    }

    @Column(name = "double_auth_flag")
    @JsonView(View.List.class)
    public Boolean getDoubleAuthFlag() {
        return doubleAuthFlag;
    }

    @Column(name = "passwd_length")
    @JsonView(View.List.class)
    public Integer getPasswdLength() {
        return passwdLength;
    }

    // TIMESTAMP keeps both the date and the time of day in the column.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_login_time")
    @JsonView(View.List.class)
    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    /**
     * Set when the account is saved with a password other than the one it was loaded with.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "pwd_last_update_time")
    @JsonView(View.List.class)
    public Date getPwdLastUpdateTime() {
        return pwdLastUpdateTime;
    }

    // @CreationTimestamp lets Hibernate fill the time on insert, and updatable = false keeps later
    // updates from changing it.
    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time", updatable = false)
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }

    // @Transient keeps it out of the table and @JsonIgnore keeps it out of JSON, so it lives only
    // on this instance.
    @Transient
    @JsonIgnore
    public String getRawPassword() {
        return rawPassword;
    }

    /**
     * The stored password when the account was loaded, to tell a password change on save.
     */
    @Setter(AccessLevel.NONE)
    private transient String loadedPassword;

    // Runs after Hibernate loads the row, so loadedPassword holds the stored value for
    // stampPasswordTime to compare against. An account built in code and never loaded keeps
    // loadedPassword null.
    @PostLoad
    void rememberPassword() {
        this.loadedPassword = this.password;
    }

    // Runs before insert and before update. Example: loaded with A, set to B, then saved: the time
    // is stamped and the baseline becomes B. Saving again with B stamps nothing. A new account
    // saved with a password is stamped on its first insert, because the baseline is null.
    @PrePersist
    @PreUpdate
    void stampPasswordTime() {
        // A null password never stamps. equals compares the stored strings, so setting the same
        // stored value again is not treated as a change.
        if (this.password != null && !this.password.equals(this.loadedPassword)) {
            this.pwdLastUpdateTime = new Date();
            // Moves the baseline forward, so a later save of the same instance does not stamp
            // again for the same password.
            this.loadedPassword = this.password;
        }
    }
}
