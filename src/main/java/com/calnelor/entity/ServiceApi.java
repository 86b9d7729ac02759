/*
 * Maps one row of service_api: an HTTP method and path under a route, with a name, a URL, two skip
 * flags and a status. The resources guarding an api are found through ResourceApiRel rows that
 * name serviceApiId, not through anything here. JPA uses property access on the getters, and every
 * column is in the List JSON view.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedEntityGraph;
import javax.persistence.Table;

import lombok.Setter;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * An HTTP api of a route, guarded by the resources bound to it.
 */
@Setter
@Entity
@Table(name = "service_api")
@NamedEntityGraph(name = "ServiceApi.graph")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class ServiceApi {

    private Long serviceApiId;
    private Long routeId;
    private String serviceApiName;
    private String serviceApiPath;
    private String serviceApiUrl;
    private RequestMethod requestMethod;
    private Boolean skipAuthentication;
    private Boolean skipAuthorization;
    private Integer status;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "service_api_id")
    @JsonView(View.List.class)
    public Long getServiceApiId() {
        return serviceApiId;
    }

    @Column(name = "route_id")
    @JsonView(View.List.class)
    public Long getRouteId() {
        return routeId;
    }

    @Column(name = "service_api_name")
    @JsonView(View.List.class)
    public String getServiceApiName() {
        return serviceApiName;
    }

    @Column(name = "service_api_path")
    @JsonView(View.List.class)
    public String getServiceApiPath() {
        return serviceApiPath;
    }

    @Column(name = "service_api_url")
    @JsonView(View.List.class)
    public String getServiceApiUrl() {
        return serviceApiUrl;
    }

    // EnumType.STRING stores the constant's name, such as GET, so reordering RequestMethod's
    // constants leaves stored rows valid; a column value that matches no constant name fails to
    // load.
    @Enumerated(EnumType.STRING)
    @Column(name = "request_method")
    @JsonView(View.List.class)
    public RequestMethod getRequestMethod() {
        return requestMethod;
    }

    // Both flags are Boolean wrappers, so an unset column reads as null rather than false, and
    // unboxing a null here throws NullPointerException.
    @Column(name = "skip_authentication")
    @JsonView(View.List.class)
    public Boolean getSkipAuthentication() {
        return skipAuthentication;
    }

    @Column(name = "skip_authorization")
    @JsonView(View.List.class)
    public Boolean getSkipAuthorization() {
        return skipAuthorization;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }
}
