/*
 * Maps one row of settle_step, which records, for a tenant and a company's tax number, the step
 * status of a flow, the template code used and its parameters as JSON text. All columns, including
 * the parameter text, are in the List JSON view, and flowId is a plain id with no relation object.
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
import javax.persistence.Lob;
import javax.persistence.Table;

import lombok.Setter;

/**
 * The settlement onboarding step of a company (by tax number).
 */
@Setter
@Entity
@Table(name = "settle_step")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class SettleStep {

    private Long id;
    private Long tenantId;
    private String taxNum;
    private String companyName;
    private Long flowId;
    private Integer stepStatus;
    private String templateCode;
    private String paramsJson;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonView(View.List.class)
    public Long getId() {
        return id;
    }

    @Column(name = "tenant_id")
    @JsonView(View.List.class)
    public Long getTenantId() {
        return tenantId;
    }

    @Column(name = "tax_num")
    @JsonView(View.List.class)
    public String getTaxNum() {
        return taxNum;
    }

    @Column(name = "company_name")
    @JsonView(View.List.class)
    public String getCompanyName() {
        return companyName;
    }

    @Column(name = "flow_id")
    @JsonView(View.List.class)
    public Long getFlowId() {
        return flowId;
    }

    // Integer step status with no values defined here; null is allowed.
    @Column(name = "step_status")
    @JsonView(View.List.class)
    public Integer getStepStatus() {
        return stepStatus;
    }

    @Column(name = "template_code")
    @JsonView(View.List.class)
    public String getTemplateCode() {
        return templateCode;
    }

    // @Lob maps the text to a large-object column so that long parameter JSON fits; the string is
    // stored and returned as is and is never parsed here.
    @Lob
    @Column(name = "params_json")
    @JsonView(View.List.class)
    public String getParamsJson() {
        return paramsJson;
    }
}
