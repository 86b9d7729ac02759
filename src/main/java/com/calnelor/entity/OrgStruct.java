/*
 * Maps one row of org_struct, a node of a tenant's org tree, and works as the OrgDto that tree
 * code builds on. Lazy, read-only relations to the tenant, the company and two roles sit over the
 * id columns, and named entity graphs choose which of them are fetched with the org. After load,
 * postLoad copies names from whichever relations came back initialized. The transient name getters
 * fall back to those relations, so names appear without ever starting a lazy load. Counts,
 * extensions and the tree lists are transient and are filled by callers through the setters.
 */
package com.calnelor.entity;

import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.org.OrgExtensionDto;
import com.calnelor.event.EntitySaveListener;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonView;

import io.geewit.core.jackson.view.View;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
import javax.persistence.PostLoad;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.Setter;
import org.hibernate.Hibernate;
import org.hibernate.annotations.CreationTimestamp;

/**
 * An org of a tenant's org tree; a COMPANY org carries a company. The company and tenant names,
 * codes and tax number are copied from the loaded company and tenant by {@link #postLoad()}, and
 * read from them while not copied.
 */
@Setter
@Entity
@Table(name = "org_struct")
@NamedEntityGraphs({
        // Org.graph and Org.graph.tenant fetch the same two relations, since the order of
        // attribute nodes makes no difference; Org.graph.full also fetches both roles. Loading
        // through any of these graphs lets postLoad and the name getters see the company and
        // tenant as loaded.
        @NamedEntityGraph(name = "Org.graph", attributeNodes = {
                @NamedAttributeNode("company"),
                @NamedAttributeNode("tenant")
        }),
        @NamedEntityGraph(name = "Org.graph.tenant", attributeNodes = {
                @NamedAttributeNode("tenant"),
                @NamedAttributeNode("company")
        }),
        @NamedEntityGraph(name = "Org.graph.full", attributeNodes = {
                @NamedAttributeNode("company"),
                @NamedAttributeNode("tenant"),
                @NamedAttributeNode("gradingRole"),
                @NamedAttributeNode("defaultOrgRole")
        })
})
@EntityListeners(EntitySaveListener.class)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class OrgStruct implements OrgDto<OrgStruct> {

    private Long orgId;
    // Set the tenant through this id; the tenant relation maps the same column as read-only.
    private Long tenantId;
    private Long parentId;
    /** path of the ids from the root down to this org, each closed by its org type's separator */
    private String parentIds;
    private String orgCode;
    private String orgName;
    private String orgDesc;
    /** stored as its ordinal, which is its value() */
    private OrgType orgType;
    private String orgBizType;
    // This column is shared with the company relation, which never writes it.
    private Long companyId;
    private Integer status;
    /** 0 while the company of the org waits for approval */
    private Integer auditStatus;
    private Long defaultOrgRoleId;
    private Long gradingRoleId;
    private Date createTime;
    private Tenant tenant;
    private Company company;
    private Role gradingRole;
    private Role defaultOrgRole;
    private List<OrgUserRel> orgUserRels;
    // These are cached copies set by postLoad or a setter. When set, they win over the loaded
    // company or tenant in the getters.
    private String companyName;
    private String companyCode;
    private String taxNum;
    private String tenantName;
    private String tenantCode;
    // This field and the ones below it are never persisted; they stay null until a caller sets
    // them.
    private String parentName;
    private Long userCount;
    private Long childrenCount;
    private Set<String> companyNos;
    private Set<OrgExtensionDto> extensions;
    private List<OrgStruct> children;
    private List<OrgStruct> parentOrgs;
    private List<OrgStruct> ancestors;
    private List<OrgStruct> descendants;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "org_id")
    @JsonView(View.List.class)
    public Long getOrgId() {
        return orgId;
    }

    @Column(name = "tenant_id")
    @JsonView(View.List.class)
    public Long getTenantId() {
        return tenantId;
    }

    @Column(name = "parent_id")
    @JsonView(View.List.class)
    public Long getParentId() {
        return parentId;
    }

    // The declared length of 1000 limits how long a stored path can grow.
    @Column(name = "parent_ids", length = 1000)
    @JsonView(View.List.class)
    public String getParentIds() {
        return parentIds;
    }

    @Column(name = "org_code")
    @JsonView(View.List.class)
    public String getOrgCode() {
        return orgCode;
    }

    @Column(name = "org_name")
    @JsonView(View.List.class)
    public String getOrgName() {
        return orgName;
    }

    @Column(name = "org_desc")
    @JsonView(View.List.class)
    public String getOrgDesc() {
        return orgDesc;
    }

    @Enumerated(EnumType.ORDINAL)
    @Column(name = "org_type")
    @JsonView(View.List.class)
    public OrgType getOrgType() {
        return orgType;
    }

    @Column(name = "org_biz_type")
    @JsonView(View.List.class)
    public String getOrgBizType() {
        return orgBizType;
    }

    @Column(name = "company_id")
    @JsonView(View.List.class)
    public Long getCompanyId() {
        return companyId;
    }

    @Column(name = "status")
    @JsonView(View.List.class)
    public Integer getStatus() {
        return status;
    }

    @Column(name = "audit_status")
    @JsonView(View.List.class)
    public Integer getAuditStatus() {
        return auditStatus;
    }

    @Column(name = "default_org_role_id")
    @JsonView(View.List.class)
    public Long getDefaultOrgRoleId() {
        return defaultOrgRoleId;
    }

    @Column(name = "grading_role_id")
    @JsonView(View.List.class)
    public Long getGradingRoleId() {
        return gradingRoleId;
    }

    // Hibernate stamps this value on insert, and updatable=false keeps later updates from
    // rewriting it, so a value changed before an update is not saved.
    @CreationTimestamp
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "create_time", updatable = false)
    @JsonView(View.List.class)
    public Date getCreateTime() {
        return createTime;
    }

    // Like the three relations below, this one loads lazily, never writes its join column and gets
    // no foreign key from schema generation. It reaches JSON only under View.Info or a subview,
    // and only when UnloadedRelationFilter lets the value through.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Tenant getTenant() {
        return tenant;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "company_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Company getCompany() {
        return company;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "grading_role_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Role getGradingRole() {
        return gradingRole;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "default_org_role_id", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    @JsonInclude(value = JsonInclude.Include.CUSTOM, valueFilter = UnloadedRelationFilter.class)
    @JsonView(View.Info.class)
    public Role getDefaultOrgRole() {
        return defaultOrgRole;
    }

    // OrgUserRel owns this link through its org property. JsonIgnore keeps serialization from
    // reading, and so loading, the collection.
    @OneToMany(mappedBy = "org", fetch = FetchType.LAZY)
    @JsonIgnore
    public List<OrgUserRel> getOrgUserRels() {
        return orgUserRels;
    }

    @Transient
    @JsonView(View.List.class)
    public String getCompanyName() {
        // Returns the cached field when it is set. Otherwise it reads the company, but only if the
        // company is initialized, so the getter never starts a lazy load. Example: field null and
        // company loaded gives the company's name; field null and company an uninitialized proxy
        // gives null.
        return companyName != null || !isCompanyLoaded() ? companyName : company.getCompanyName();
    }

    @Transient
    @JsonView(View.List.class)
    public String getCompanyCode() {
        return companyCode != null || !isCompanyLoaded() ? companyCode : company.getCompanyCode();
    }

    @Transient
    @JsonView(View.List.class)
    public String getTaxNum() {
        return taxNum != null || !isCompanyLoaded() ? taxNum : company.getTaxNum();
    }

    @Transient
    @JsonView(View.List.class)
    public String getTenantName() {
        // This follows the same rule as the company getters, keyed on isTenantLoaded.
        return tenantName != null || !isTenantLoaded() ? tenantName : tenant.getTenantName();
    }

    @Transient
    @JsonView(View.List.class)
    public String getTenantCode() {
        return tenantCode != null || !isTenantLoaded() ? tenantCode : tenant.getTenantCode();
    }

    @Transient
    @JsonView(View.List.class)
    public String getParentName() {
        return parentName;
    }

    @Transient
    @JsonView(View.List.class)
    public Long getUserCount() {
        return userCount;
    }

    @Transient
    @JsonView(View.List.class)
    public Long getChildrenCount() {
        return childrenCount;
    }

    @Transient
    @JsonView(View.List.class)
    public Set<String> getCompanyNos() {
        return companyNos;
    }

    @Transient
    @JsonView(View.Info.class)
    public Set<OrgExtensionDto> getExtensions() {
        return extensions;
    }

    @Transient
    @JsonView(View.Info.class)
    public List<OrgStruct> getChildren() {
        return children;
    }

    @Transient
    @JsonView(View.Info.class)
    public List<OrgStruct> getParentOrgs() {
        return parentOrgs;
    }

    @Transient
    @JsonView(View.Info.class)
    public List<OrgStruct> getAncestors() {
        return ancestors;
    }

    @Transient
    @JsonView(View.Info.class)
    public List<OrgStruct> getDescendants() {
        return descendants;
    }

    /**
     * The org id, as the tree sees it.
     */
    @Override
    @Transient
    @JsonIgnore
    public Long getId() {
        // This maps no column (@Transient) and is ignored in JSON, so orgId is neither mapped nor
        // serialized twice.
        return orgId;
    }

    /**
     * Whether the tenant was loaded with the org.
     */
    @Transient
    @JsonIgnore
    public boolean isTenantLoaded() {
        // An uninitialized proxy counts as not loaded, so callers can test this before reading
        // tenant fields without forcing a fetch or failing outside a session.
        return tenant != null && Hibernate.isInitialized(tenant);
    }

    /**
     * Whether the company was loaded with the org.
     */
    @Transient
    @JsonIgnore
    public boolean isCompanyLoaded() {
        return company != null && Hibernate.isInitialized(company);
    }

    /**
     * Copies the names, codes and tax number of the company and the tenant, when they are loaded,
     * onto the org.
     */
    @PostLoad
    public void postLoad() {
        // Each side is checked on its own, so an org loaded with only its tenant initialized gets
        // the tenant copies while the company copies stay null.
        if (isCompanyLoaded()) {
            this.companyName = company.getCompanyName();
            this.companyCode = company.getCompanyCode();
            this.taxNum = company.getTaxNum();
        }
        if (isTenantLoaded()) {
            this.tenantName = tenant.getTenantName();
            this.tenantCode = tenant.getTenantCode();
        }
    }
}
