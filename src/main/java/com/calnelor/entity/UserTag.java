/*
 * Maps one named value of a user: the user id, a tag name and a tag value. The user_id column is
 * mapped twice, once as the writable userId and once as a read-only lazy user relation. That
 * relation is the owning side that User.userTags names with mappedBy, so userId alone decides
 * which user a tag belongs to.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Setter;

/**
 * A named value of a user (invoice types, printing equipment, terminals, extension attribute).
 */
@Setter
@Entity
@Table(name = "user_tag")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class UserTag {

    private Long id;
    private Long userId;
    private String tagName;
    private String tagValue;
    private User user;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonView(View.List.class)
    public Long getId() {
        return id;
    }

    @Column(name = "user_id")
    @JsonView(View.List.class)
    public Long getUserId() {
        return userId;
    }

    @Column(name = "tag_name")
    @JsonView(View.List.class)
    public String getTagName() {
        return tagName;
    }

    // @Lob maps the value to a large-object column, so it can hold long text.
    @Lob
    @Column(name = "tag_value")
    @JsonView(View.List.class)
    public String getTagValue() {
        return tagValue;
    }

    // Because insertable and updatable are false, userId is the only way to set user_id, and
    // assigning user by itself changes nothing in the row. @JsonIgnore keeps the user, and any
    // lazy load it would cause, out of the JSON.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonIgnore
    public User getUser() {
        return user;
    }
}
