/*
 * Maps one row binding an app to a user. The user id and app id are plain columns with no JPA
 * relation, so bindings are read and changed by id, and loading one never loads a user or an app.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Setter;

/**
 * Binds an app to a user.
 */
@Setter
@Entity
@Table(name = "user_app")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class UserApp {

    private Long id;
    private Long userId;
    private Long appId;

    // Generated by the database on insert, and null until the row is written.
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

    @Column(name = "app_id")
    @JsonView(View.List.class)
    public Long getAppId() {
        return appId;
    }
}
