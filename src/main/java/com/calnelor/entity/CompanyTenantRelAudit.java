/*
 * Maps one row of company_tenant_rel_audit, a log entry for one company-tenant relation found by
 * relId. The mapping annotations sit on the getters, so JPA reads and writes through them and
 * through the Lombok setters. The only logic is a pre-persist hook that stamps the create time
 * when the caller did not. Every other value comes from the caller, and the Hibernate proxy fields
 * are left out of JSON.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Setter;

/**
 * One change of the switches of a company-tenant relation. The create time is the grant time
 * that the caller sets; it is set on insert only when the caller left it empty.
 */
@Setter
@Entity
@Table(name = "company_tenant_rel_audit")
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class CompanyTenantRelAudit {

    // The database identity column fills this in when the row is inserted, so it is null before
    // persist.
    private Long id;
    // This is a plain id of the relation row with no JPA relation mapped, so nothing loads or
    // checks the relation through this entity.
    private Long relId;
    /** the switches on after the change */
    private Integer switches;
    /** the switches the change turned on */
    private Integer switchAdditions;
    private Date invoiceStartDate;
    private Date statementStartDate;
    private String remark;
    private Date createTime;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    @JsonView(View.List.class)
    public Long getId() {
        return id;
    }

    @Column(name = "rel_id")
    @JsonView(View.List.class)
    public Long getRelId() {
        return relId;
    }

    @Column(name = "switches")
    @JsonView(View.List.class)
    public Integer getSwitches() {
        return switches;
    }

    @Column(name = "switch_additions")
    @JsonView(View.List.class)
    public Integer getSwitchAdditions() {
        return switchAdditions;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "invoice_start_date")
    @JsonView(View.List.class)
    public Date getInvoiceStartDate() {
        return invoiceStartDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "statement_start_date")
    @JsonView(View.List.class)
    public Date getStatementStartDate() {
        return statementStartDate;
    }

    @Column(name = "remark")
    @JsonView(View.List.class)
    public String getRemark() {
        return remark;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time")
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }

    @PrePersist
    void fillCreateTime() {
        // Only an empty value is replaced, and only on persist, never on update. A caller who sets
        // a grant time of yesterday keeps it; a caller who leaves it null gets the moment of
        // insert.
        if (this.createTime == null) {
            this.createTime = new Date();
        }
    }
}
