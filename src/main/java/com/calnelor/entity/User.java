/*
 * Maps a user row and also serves as the UserDto handed out as JSON, so it carries both stored
 * columns and values that callers attach. Columns are mapped on the getters, because @Id is on a
 * getter. Account and tenant are read-only lazy relations over the account_id and tenant_id
 * columns. Everything marked @Transient, such as roles, orgs, packages, resources and the
 * account's name and contacts, is never stored. What reaches the JSON depends on the active view,
 * and lazy relations that were never loaded are left out.
 */
package com.calnelor.entity;

import com.calnelor.domain.user.UserDto;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.NamedEntityGraphs;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Setter;
import org.hibernate.annotations.CreationTimestamp;

/**
 * A user of a tenant, logging in with an account. Roles, orgs, resources and tag values are filled
 * by the services when asked for; they are not stored with the user.
 */
@Setter
@Entity
@Table(name = "user")
@NamedEntityGraphs({
        // These fetch plans apply only to queries that name them. User.graph loads the account and
        // the tenant together with the user, and User.graph.account loads only the account, so
        // both can be serialized without a lazy load.
        @NamedEntityGraph(name = "User.graph", attributeNodes = {
                @NamedAttributeNode("account"),
                @NamedAttributeNode("tenant")
        }),
        @NamedEntityGraph(name = "User.graph.account", attributeNodes = {
                @NamedAttributeNode("account")
        })
})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class User implements UserDto<OrgStruct, Role, Account> {

    private Long id;
    private Long tenantId;
    private Long accountId;
    private String userCode;
    private String userName;
    private String userNumber;
    private String userPhone;
    private String userEmailAddr;
    /** 0 male, otherwise female */
    private Integer userSex;
    /** where the user comes from (SourceTypeEnum) */
    private Integer sourceType;
    private Integer status;
    private Integer activeStatus;
    private Date expiredDate;
    private Date userPeriodTime;
    private String contactAddr;
    private Date createTime;
    private Account account;
    private Tenant tenant;
    // This is the inverse side of UserTag.user, so changes to this list are not written; a tag is
    // linked to a user by its own userId.
    private List<UserTag> userTags;
    /** org codes (comma-separated) that limit the orgs of the user, as the login gave them */
    private String modules;
    /** the extra info (ExtraInfo bits) filled when the user was cached */
    private Integer cachedExtraInfoDimension;
    /** the tenants of all users of the account */
    private Set<Long> tenantIds;
    private String tenantCode;
    private String tenantName;
    /** the account's username */
    private String username;
    /** the account's e-mail */
    private String email;
    /** the account's phone */
    private String mobile;
    private String invoiceType;
    private String printingEquipment;
    private String ticketOpeningTerminal;
    private String businessExtensionAttribute;
    private Set<Role> roles;
    private Set<Role> orgRoles;
    private Set<OrgStruct> currentOrgs;
    private Set<OrgStruct> parentOrgs;
    private Set<OrgStruct> companies;
    private Set<OrgStruct> relatedCompanies;
    private Set<ServicePackage> packages;
    private Set<Resource> roleResources;
    private Set<Resource> packageResources;
    // resourceCodes is a flat set of codes, while appResources groups codes by app id; both are
    // set by callers.
    private Set<String> resourceCodes;
    /** resource codes per app id */
    private Map<Long, Set<String>> appResources;

    // Generated by the database on insert, and null for a user that has not been saved.
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonView(View.List.class)
    public Long getId() {
        return id;
    }

    // This is the only writable mapping of tenant_id: the tenant relation below never writes the
    // column, so setting this field is what moves a user to another tenant.
    @Column(name = "tenant_id")
    @JsonView(View.List.class)
    public Long getTenantId() {
        return tenantId;
    }

    // Likewise, this is the only writable mapping of account_id, because the account relation is
    // read-only.
    @Column(name = "account_id")
    @JsonView(View.List.class)
    public Long getAccountId() {
        return accountId;
    }

    @Column(name = "user_code")
    @JsonView(View.List.class)
    public String getUserCode() {
        return userCode;
    }

    @Column(name = "user_name")
    @JsonView(View.List.class)
    public String getUserName() {
        return userName;
    }

    @Column(name = "user_number")
    @JsonView(View.List.class)
    public String getUserNumber() {
        return userNumber;
    }

    @Column(name = "user_phone")
    @JsonView(View.List.class)
    public String getUserPhone() {
        return userPhone;
    }

    @Column(name = "user_email_addr")
    @JsonView(View.List.class)
    public String getUserEmailAddr() {
        return userEmailAddr;
    }

    @Column(name = "user_sex")
    @JsonView(View.List.class)
    public Integer getUserSex() {
        return userSex;
    }

    @Column(name = "source_type")
    @JsonView(View.List.class)
    public Integer getSourceType() {
        return sourceType;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    @Column(name = "active_status")
    @JsonView(View.List.class)
    public Integer getActiveStatus() {
        return activeStatus;
    }

    // Both dates are stored as TIMESTAMP, keeping the time of day as well as the date.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expired_date")
    @JsonView(View.List.class)
    public Date getExpiredDate() {
        return expiredDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "user_period_time")
    @JsonView(View.List.class)
    public Date getUserPeriodTime() {
        return userPeriodTime;
    }

    @Column(name = "contact_addr")
    @JsonView(View.List.class)
    public String getContactAddr() {
        return contactAddr;
    }

    // Hibernate sets this on insert, and updatable = false leaves it out of every update.
    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time", updatable = false)
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }

    // The account is fetched lazily, either on first access inside a session or through a named
    // graph. The custom include filter leaves an unloaded proxy out of the JSON. NO_CONSTRAINT
    // tells schema generation not to create a foreign key.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "account_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Account getAccount() {
        return account;
    }

    // The tenant uses the same scheme through tenant_id, so assigning a different Tenant object
    // does not change the stored tenant id.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Tenant getTenant() {
        return tenant;
    }

    // The tags load lazily and are never serialized, so no tag rows appear in the user's JSON.
    @OneToMany(mappedBy = "user", fetch = FetchType.LAZY)
    @JsonIgnore
    public List<UserTag> getUserTags() {
        return userTags;
    }

    // modules and cachedExtraInfoDimension carry no @JsonView, so whether they appear under a view
    // depends on how the mapper treats properties without a view.
    @Transient
    public String getModules() {
        return modules;
    }

    @Transient
    public Integer getCachedExtraInfoDimension() {
        return cachedExtraInfoDimension;
    }

    // From here on nothing is stored, and each value stays null until a caller sets it.
    @Transient
    @JsonView(View.List.class)
    public Set<Long> getTenantIds() {
        return tenantIds;
    }

    @Transient
    @JsonView(View.List.class)
    public String getTenantCode() {
        return tenantCode;
    }

    @Transient
    @JsonView(View.List.class)
    public String getTenantName() {
        return tenantName;
    }

    @Transient
    @JsonView(View.List.class)
    public String getUsername() {
        return username;
    }

    @Transient
    @JsonView(View.List.class)
    public String getEmail() {
        return email;
    }

    @Transient
    @JsonView(View.List.class)
    public String getMobile() {
        return mobile;
    }

    @Transient
    @JsonView(View.List.class)
    public String getInvoiceType() {
        return invoiceType;
    }

    @Transient
    @JsonView(View.List.class)
    public String getPrintingEquipment() {
        return printingEquipment;
    }

    @Transient
    @JsonView(View.List.class)
    public String getTicketOpeningTerminal() {
        return ticketOpeningTerminal;
    }

    @Transient
    @JsonView(View.List.class)
    public String getBusinessExtensionAttribute() {
        return businessExtensionAttribute;
    }

    // The role, org, package and resource sets below are serialized only when the active view is
    // View.Info or a subtype of it.
    @Transient
    @JsonView(View.Info.class)
    public Set<Role> getRoles() {
        return roles;
    }

    @Transient
    @JsonView(View.Info.class)
    public Set<Role> getOrgRoles() {
        return orgRoles;
    }

    @Transient
    @JsonView(View.Info.class)
    public Set<OrgStruct> getCurrentOrgs() {
        return currentOrgs;
    }

    @Transient
    @JsonView(View.Info.class)
    public Set<OrgStruct> getParentOrgs() {
        return parentOrgs;
    }

    @Transient
    @JsonView(View.Info.class)
    public Set<OrgStruct> getCompanies() {
        return companies;
    }

    @Transient
    @JsonView(View.Info.class)
    public Set<OrgStruct> getRelatedCompanies() {
        return relatedCompanies;
    }

    @Transient
    @JsonView(View.Info.class)
    public Set<ServicePackage> getPackages() {
        return packages;
    }

    @Transient
    @JsonView(View.Info.class)
    public Set<Resource> getRoleResources() {
        return roleResources;
    }

    @Transient
    @JsonView(View.Info.class)
    public Set<Resource> getPackageResources() {
        return packageResources;
    }

    @Transient
    @JsonView(View.Info.class)
    public Set<String> getResourceCodes() {
        return resourceCodes;
    }

    @Transient
    @JsonView(View.Info.class)
    public Map<Long, Set<String>> getAppResources() {
        return appResources;
    }

    /*
     * Both written out: Lombok takes setUserName and setUsername for the same name.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    // username is the transient account name and is separate from the userName column.
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Whether the user is the tenant's administrator, that is holds role 1 (among the roles filled).
     */
    @Transient
    @JsonView(View.List.class)
    public boolean isAdmin() {
        // Comparing with Long.valueOf(1L).equals avoids unboxing a null role id. Null roles, null
        // entries or an empty set give false; for example, roles with ids {3, 1} give true and {3}
        // gives false. As a getter, the result is serialized as admin under View.List, and
        // @Transient keeps it out of the mapping.
        return roles != null && roles.stream().anyMatch(role -> role != null && Long.valueOf(1L).equals(role.getId()));
    }
}
