/*
 * Records company–tenant relation operations (invitations and unlink records) as rows and reads
 * them back. invite checks the current user's tenant, the company found by name and tax number,
 * the invited tenant found by code and the invited company. It then saves a row with status INITED
 * and operation type 0, while saveUnrelateOperation copies an existing relation into a row of type
 * 1. page and findById either run a plain query or, when extend parameters ask for host tenant id,
 * code or name, fetch tuples and copy those values onto each operation. cancel loads an operation
 * and marks it canceled only for the tenant that created it. invite and cancel read the user from
 * UserInfoHolder, so they need a logged-in context.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyTenantRelOperationModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyTenantRelAuditDao;
import com.calnelor.dao.CompanyTenantRelDao;
import com.calnelor.dao.CompanyTenantRelOperationDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.domain.company.CompanyTenantRelOperationDto;
import com.calnelor.domain.company.Switch;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyTenantRel;
import com.calnelor.entity.CompanyTenantRelOperation;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import com.calnelor.query.CompanyTenantRelOperationQueryHelper;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.Tuple;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CompanyTenantRelOperationService {
    private static final Logger logger = LoggerFactory.getLogger(CompanyTenantRelOperationService.class);

    /**
     * Set once through the constructor; the other collaborators below are field-injected by
     * Spring.
     */
    private final CompanyTenantRelOperationDao operationDao;
    @Autowired
    private CompanyTenantRelService relService;

    @Autowired
    private OrgStructDao orgDao;

    @Autowired
    private TenantDao tenantDao;

    @Autowired
    private CompanyDao companyDao;

    @Autowired
    private CompanyTenantRelDao companyTenantRelDao;

    @Autowired
    private CompanyTenantRelAuditDao auditDao;

    @Autowired
    private OrgService orgService;

    public CompanyTenantRelOperationService(CompanyTenantRelOperationDao operationDao) {
        this.operationDao = operationDao;
    }

    /**
     * 邀请公司租户关联关系
     */
    @Transactional(rollbackFor = {Exception.class})
    public CompanyTenantRelOperation invite(CompanyTenantRelOperationModel.Request.Invitation model) {
        // The current user's tenant is the inviting tenant and scopes the org, company, relation
        // and invitation lookups below.
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();

        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setCompanyId(model.getInvitingCompanyId());
        query.setTenantId(tenantId);
        // Only orgs with status 1 count, so the inviting company must have such an org under the
        // current tenant; only emptiness of the result is checked.
        query.setStatus(1);

        List<OrgStruct> invitingOrgs = orgDao.findAll(OrgQueryHelper.querySpecification(query));
        if (invitingOrgs.isEmpty()) {
            throw new IllegalArgumentException("邀请方公司在当前租户下不不存在");
        }

        Company company = null;
        Long hostTenantId = null;
        // Name and tax number are both required: with a name but a null tax number, the else
        // branch throws before any lookup.
        if (model.getCompanyName() != null && model.getTaxNum() != null) {
            List<Company> companies = orgDao.findCompaniesByTenantIdAndCompanyNameAndTaxNum(
                    tenantId, model.getCompanyName(), model.getTaxNum());
            if ( companies == null || companies.isEmpty() ){
                String message = new StringBuilder().append("非法的公司税号(")
                        .append(model.getTaxNum())
                        .append(")和名称(")
                        .append(model.getCompanyName())
                        .append(")").toString();
                logger.warn(message);
                throw new IllegalArgumentException(message);
            }
            // When several companies match the tenant, name and tax number, the first one returned
            // is used.
            company = companies.stream().findFirst().get();

            hostTenantId = company.getHostTenantId();
        } else {
            String message = "公司名称和税号不能为空";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }

        // 检查受邀方的租户是否存在
        Tenant relatedTenant = tenantDao.findByTenantCode(model.getInvitatedTenantCode());
        if ( relatedTenant == null ) {
            String message = new StringBuilder().append("不存在的租户代码(")
                    .append(model.getInvitatedTenantCode())
                    .append(")").toString();
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }

        // The invited tenant is compared with the company's host tenant, not with the current
        // tenant; because equals is called on the invited tenant's id, a null host tenant id never
        // matches.
        if ( relatedTenant.getTenantId().equals(company.getHostTenantId())) {
            String message = "受邀方租户和公司所属租户不能为同一个";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }

        // 该公司和受邀方租户之间是否已经存在关联关系
        CompanyTenantRel existRel = companyTenantRelDao.findByTenantIdAndCompanyIdAndRelatedTenantId(tenantId
                , company.getCompanyId(), relatedTenant.getTenantId());
        // A relation already stored for the same current tenant, company and invited tenant blocks
        // a new invitation.
        if ( existRel != null ) {
            String message = "已经存在有一模一样的配置了, 不用重复提交";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }

        // Any invitation the DAO finds for the same triple also blocks a new one, so repeated
        // submits fail instead of creating duplicates.
        List<CompanyTenantRelOperation> existOperations = operationDao.findInvitionsByTenantIdAndCompanyIdAndRelatedTenantId(tenantId
                , company.getCompanyId(), relatedTenant.getTenantId());
        if ( CollectionUtils.isNotEmpty(existOperations)) {
            String message = "已经存在有一模一样的邀请了, 不用重复提交";
            logger.info(message);
            throw new IllegalArgumentException(message);
        }

        // The switch list becomes one int bit field; fillSwitches tests single bits of it and the
        // same value is stored on the operation.
        int switches = Switch.toValue(model.getSwitches());
        // Fills only the tenant, company and invited-tenant fields; the steps below add switches,
        // remark, inviting company, dates and invited company.
        CompanyTenantRelOperation operation = this.operationTrans(authorizedUser, company, relatedTenant);
        operation.setSwitches(switches);
        operation.setInviteRemark(model.getRemark());


        // 保存邀请公司的ID和名称
        if ( model.getInvitingCompanyId() != null && model.getInvitingCompanyId() > 0L ) {
            Company invitingCompany = orgDao.findCompanyByTenantIdAndCompanyId(tenantId, model.getInvitingCompanyId());
            if ( invitingCompany == null ) {
                String message = new StringBuilder().append("找不到对应的所属租户主体公司(")
                        .append(model.getInvitingCompanyId())
                        .append(")").toString();
                logger.info(message);
                throw new IllegalArgumentException(message);
            }
            operation.setInvitingCompanyId(invitingCompany.getCompanyId());
            operation.setInvitingCompanyName(invitingCompany.getCompanyName());
        }

        // 处理多开关
        this.fillSwitches(operation, switches, model.getInvoiceStartDate(), model.getStatementStartDate());

        // 查询受邀方的信息
        OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
        // The invited company is searched only inside the invited tenant, by org type COMPANY, tax
        // number and exact company name, so a right name under the wrong tenant fails.
        orgQuery.setTenantId(relatedTenant.getTenantId());
        orgQuery.setOrgType(OrgType.COMPANY.name());
        orgQuery.setTaxNum(model.getInvitatedTaxNum());
        orgQuery.setCompanyNameEqual(model.getInvitatedCompanyName());

        // Loaded with the named entity graph; an empty result means name or tax number did not
        // match and the invitation is refused.
        List<OrgStruct> companyOrgs = orgDao.findAll(OrgQueryHelper.querySpecification(orgQuery), EntityGraphs.named("Org.graph"));
        if (companyOrgs.isEmpty()) {
            String message = "受邀方信息错误, 公司名称(" + model.getInvitatedCompanyName() +")"
                    + ", 税号(" + model.getInvitatedTaxNum() +")";
            logger.info(message);
            throw new IllegalArgumentException(message);
        }

        // With several matching orgs, the first one supplies the related company id, code, name
        // and tax number.
        OrgStruct relatedOrg = companyOrgs.stream().findFirst().get();

        operation.setRelatedCompanyId(relatedOrg.getCompanyId());
        operation.setRelatedCompanyCode(relatedOrg.getCompanyCode());
        operation.setRelatedCompanyName(relatedOrg.getCompanyName());
        operation.setRelatedTaxNum(relatedOrg.getTaxNum());

        // INITED plus operation type 0 mark a fresh invitation; saveUnrelateOperation writes type
        // 1 for unlink records.
        operation.setStatus(CompanyTenantRelOperationDto.Status.INITED.value());
        operation.setOperationType(0);
        // saveAndFlush writes the row at once, and the returned instance replaces the local one so
        // the caller gets the saved state, including any generated id.
        operation = operationDao.saveAndFlush(operation);
        if ( company != null) {
            // The company is attached to the returned object after saving, for the caller's use.
            operation.setCompany(company);
        }
        return operation;
    }

    /**
     * 使用搜索条件分页查询
     */
    public Page<CompanyTenantRelOperation> page(CompanyTenantRelOperationModel.Request.Query query, Pageable pageable) {
        Page<CompanyTenantRelOperation> page;
        // isTuple decides between the tuple query and the plain specification query; it stays
        // false when no recognized extend parameter is given.
        boolean isTuple = false;
        boolean hasHostTenantId = false;
        boolean hasHostTenantCode = false;
        boolean hasHostTenantName = false;

        // Extend parameters are matched ignoring case, and unknown names are ignored; each match
        // is also written onto the query so the DAO knows which host tenant columns to select.
        if( query.getWithExtendParamSet() != null && !query.getWithExtendParamSet().isEmpty() ) {

            for ( String withExtendParam : query.getWithExtendParamSet()) {
                if ( "hostTenantId".equalsIgnoreCase(withExtendParam) ) {
                    hasHostTenantId = true;
                    query.setHasHostTenantId(hasHostTenantId);
                } else if ("hostTenantCode".equalsIgnoreCase(withExtendParam)) {
                    hasHostTenantCode = true;
                    query.setHasHostTenantCode(hasHostTenantCode);
                } else if ("hostTenantName".equalsIgnoreCase(withExtendParam)) {
                    hasHostTenantName = true;
                    query.setHasHostTenantName(hasHostTenantName);
                }
            }
            // Non-short-circuit OR on booleans; true when any one of the three host tenant values
            // was asked for, for example only "hostTenantName".
            isTuple = (hasHostTenantId | hasHostTenantCode | hasHostTenantName);
            query.setTuple(isTuple);
        }
        if ( isTuple ) {
            // Each tuple carries the entity under alias "operation" plus the requested host tenant
            // values under their own aliases.
            Page<Tuple> tuples = operationDao.findTuples(query, pageable);

            List<CompanyTenantRelOperation> contents = tuples.getContent().stream().map(tuple -> {
                CompanyTenantRelOperation operation = tuple.get("operation", CompanyTenantRelOperation.class);

                // A tuple without an operation yields a null element in the page content rather
                // than being dropped.
                if (operation != null) {
                    // These flags are read from the query object, so values the caller set there
                    // before this call also take effect.
                    if ( query.isHasHostTenantId()) {
                        Long hostTenantId = tuple.get("hostTenantId", Long.class);
                        // Only non-null tuple values overwrite the entity's field; a null leaves
                        // what the entity already held.
                        if (hostTenantId != null) {
                            operation.setHostTenantId(hostTenantId);
                        }
                    }
                    if ( query.isHasHostTenantCode()) {
                        String hostTenantCode = tuple.get("hostTenantCode", String.class);
                        if (hostTenantCode != null) {
                            operation.setHostTenantCode(hostTenantCode);
                        }
                    }
                    if ( query.isHasHostTenantName()) {
                        String hostTenantName = tuple.get("hostTenantName", String.class);
                        if (hostTenantName != null) {
                            operation.setHostTenantName(hostTenantName);
                        }
                    }
                }
                return operation;
            }).collect(Collectors.toList());

            // The page is rebuilt from the mapped list but keeps the tuple query's total count, so
            // paging numbers match the database.
            page = new PageImpl<>(contents, pageable, tuples.getTotalElements());
        } else {
            // Without extend parameters the query is turned into a JPA specification and the DAO
            // pages the entities directly.
            Specification<CompanyTenantRelOperation> specification = CompanyTenantRelOperationQueryHelper
                    .querySpecification(query);
            page = operationDao.findAll(specification, pageable);
        }
        return page;
    }

    /**
     * 使用搜索条件列表查询
     */
    public List<CompanyTenantRelOperation> list(Specification<CompanyTenantRelOperation> specification, Sort sort) {
        // Thin pass-through; filtering and ordering come wholly from the caller's specification
        // and sort.
        return operationDao.findAll(specification, sort);
    }

    /**
     * 根据ID查询公司与租户关联关系操作实体
     */
    public CompanyTenantRelOperation findById(long operationId, Set<String> withExtendParams) {

        boolean isTuple = false;

        boolean hasHostTenantId = false;
        boolean hasHostTenantCode = false;
        boolean hasHostTenantName = false;

        // Same case-insensitive matching as page, but the flags live only in locals and a fresh
        // query built below.
        if( withExtendParams != null && !withExtendParams.isEmpty() ) {
            for (String withExtendParam : withExtendParams) {
                if ("hostTenantId".equalsIgnoreCase(withExtendParam)) {
                    hasHostTenantId = true;
                } else if ("hostTenantCode".equalsIgnoreCase(withExtendParam)) {
                    hasHostTenantCode = true;
                } else if ("hostTenantName".equalsIgnoreCase(withExtendParam)) {
                    hasHostTenantName = true;
                }
            }
            isTuple = (hasHostTenantId | hasHostTenantCode | hasHostTenantName);
        }

        CompanyTenantRelOperation operation;

        if ( isTuple ) {
            // The tuple query is keyed by the operation id alone plus the flags naming which host
            // tenant values to select.
            CompanyTenantRelOperationModel.Request.Query query = new CompanyTenantRelOperationModel.Request.Query();
            query.setId(operationId);
            query.setTuple(isTuple);
            if ( hasHostTenantId ) {
                query.setHasHostTenantId(true);
            }
            if ( hasHostTenantCode ) {
                query.setHasHostTenantCode(true);
            }
            if ( hasHostTenantName ) {
                query.setHasHostTenantName(true);
            }
            Tuple tuple = operationDao.findTuple(query);
            operation = tuple.get("operation", CompanyTenantRelOperation.class);

            // A tuple with no operation is reported with the same not-found message as the plain
            // path.
            if ( operation == null ) {

                String message = new StringBuilder().append("未找到公司租户关联关系(")
                        .append(operationId)
                        .append(")操作实体").toString();
                logger.info(message);
                throw new IllegalArgumentException(message);
            }

            // As in page, only non-null tuple values overwrite the loaded entity.
            if ( hasHostTenantId ) {
                Long hostTenantId = tuple.get("hostTenantId", Long.class);
                if ( hostTenantId != null ) {
                    operation.setHostTenantId(hostTenantId);
                }
            }
            if ( hasHostTenantCode ) {
                String hostTenantCode = tuple.get("hostTenantCode", String.class);
                if ( hostTenantCode != null ) {
                    operation.setHostTenantCode(hostTenantCode);
                }
            }
            if ( hasHostTenantName ) {
                String hostTenantName = tuple.get("hostTenantName", String.class);
                if ( hostTenantName != null ) {
                    operation.setHostTenantName(hostTenantName);
                }
            }
        } else {

            // Plain lookup by primary key; an absent row throws IllegalArgumentException with the
            // id in the message.
            operation = operationDao.findById(operationId)
                    .orElseThrow(() -> new IllegalArgumentException(
                            new StringBuilder().append("未找到公司租户关联关系(")
                                    .append(operationId)
                                    .append(")操作实体")
                                    .toString()
                    ));
        }

        return operation;
    }

    /**
     * 邀请撤销
     */
    @Transactional(rollbackFor = {Exception.class})
    public void cancel(long operationId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // An empty extend set takes the plain findById path, so a missing id throws before any
        // status check.
        CompanyTenantRelOperation operation = this.findById(operationId, Collections.emptySet());
        // The already-canceled check runs first, so a canceled invitation reports that even to a
        // user from another tenant.
        if ( operation.getStatus().intValue() == CompanyTenantRelOperationDto.Status.CANCELED.value() ) {
            throw new IllegalArgumentException("当前邀请已经撤销了");
        } else if ( !authorizedUser.getTenantId().equals(operation.getCreaterTenantId())) {
            throw new IllegalArgumentException("当前登录用户所在租户和该邀请创建人所在租户不一致");
        } else {
            // Any status other than CANCELED is moved to CANCELED; no other status is checked
            // before the change.
            operation.setStatus(CompanyTenantRelOperationDto.Status.CANCELED.value());
            operationDao.saveAndFlush(operation);
        }
    }

    /**
     * 填充多开关
     */
    private void fillSwitches(CompanyTenantRelOperation operation, int switches, Date invoiceStartDate, Date statementStartDate) {
        // Example: switches with the INVOICE bit set and a null invoiceStartDate throws; with the
        // bit clear, the date is forced to null even if one was passed, so no date is kept for an
        // unset switch.
        if(BinaryUtils.is(Switch.INVOICE, switches)) {
            if ( invoiceStartDate == null ) {
                throw new IllegalArgumentException("开启包含历史发票必须填写共享历史发票起始日期");
            } else {
                operation.setInvoiceStartDate(invoiceStartDate);
            }
        } else {
            operation.setInvoiceStartDate(null);
        }

        // Checked on its own, apart from the invoice bit; either check can throw, and in invite
        // this happens before anything is saved.
        if(BinaryUtils.is(Switch.STATEMENT, switches)) {
            if ( statementStartDate == null ) {
                throw new IllegalArgumentException("开启包含历史结算单必须填写共享历史结算单起始日期");
            } else {
                operation.setStatementStartDate(statementStartDate);
            }
        } else {
            operation.setStatementStartDate(null);
        }
    }

    /**
     * 保存解除关联关系操作数据
     */
    public CompanyTenantRelOperation saveUnrelateOperation(Company company, CompanyTenantRel existRel) {
        // 如果主体公司及公司主体的所属租户丢失, 则补上去
        if ( existRel.getCompany() != null && existRel.getCompany().getHostTenantId() != null
                && existRel.getCompany().getHostTenantId() > 0L ) {
            // A host tenant that is absent or has a null create time is reloaded by the company's
            // host tenant id before being copied onto the relation.
            Tenant hostTenant = existRel.getCompany().getHostTenant();
            if ( hostTenant == null || hostTenant.getCreateTime() == null) {
                hostTenant = tenantDao.getById(existRel.getCompany().getHostTenantId());
            }
            // 填充公司的租户信息
            if ( hostTenant != null ) {
                // fillHostTenant puts the host tenant data on the relation, which operationTrans
                // then reads through the relation's host tenant getters.
                existRel.fillHostTenant(hostTenant);
            }
        }
        // Must run after the host tenant fill above, otherwise the operation copies whatever host
        // tenant values the relation held before.
        CompanyTenantRelOperation operation = operationTrans(company, existRel);
        // Type 1 marks an unlink record; unlike invite, no status is set here.
        operation.setOperationType(1);
        operation = operationDao.saveAndFlush(operation);

        return operation;
    }

    /**
     * 把 {@link CompanyTenantRel} 转化为 {@link CompanyTenantRelOperation}
     */
    private CompanyTenantRelOperation operationTrans(Company company, CompanyTenantRel existRel) {
        // Copies a snapshot: company id, name, code and tax number come from the company argument,
        // while inviting, tenant, host tenant, switches and related fields come from the relation;
        // invoice and statement start dates are not copied.
        CompanyTenantRelOperation operation = new CompanyTenantRelOperation();

        operation.setInvitingCompanyId(existRel.getInvitingCompanyId());
        operation.setInvitingCompanyName(existRel.getInvitingCompanyName());

        operation.setTenantId(existRel.getTenantId());
        operation.setTenantCode(existRel.getTenantCode());
        operation.setTenantName(existRel.getTenantName());

        operation.setCompanyId(company.getCompanyId());
        operation.setHostTenantId(existRel.getHostTenantId());
        operation.setHostTenantName(existRel.getHostTenantName());
        operation.setHostTenantCode(existRel.getHostTenantCode());
        operation.setTaxNum(company.getTaxNum());
        operation.setCompanyName(company.getCompanyName());
        operation.setCompanyCode(company.getCompanyCode());

        operation.setSwitches(existRel.getSwitches());

        operation.setRelatedTenantId(existRel.getRelatedTenantId());
        operation.setRelatedTenantCode(existRel.getRelatedTenantCode());
        operation.setRelatedTenantName(existRel.getRelatedTenantName());
        operation.setRelatedCompanyId(existRel.getRelatedCompanyId());
        operation.setRelatedCompanyName(existRel.getRelatedCompanyName());
        operation.setRelatedTaxNum(existRel.getRelatedTaxNum());
        operation.setRelatedCompanyCode(existRel.getRelatedCompanyCode());

        return operation;
    }

    /**
     * Builds the base of a new invitation: tenant fields from the logged-in user, company fields
     * from the found company, related tenant fields from the invited tenant; host tenant and
     * related company fields are left for invite to fill.
     */
    private CompanyTenantRelOperation operationTrans(IAuthorizedUser authorizedUser, Company company, Tenant relatedTenant) {
        CompanyTenantRelOperation operation = new CompanyTenantRelOperation();

        operation.setTenantId(authorizedUser.getTenantId());
        operation.setTenantCode(authorizedUser.getTenantCode());
        operation.setTenantName(authorizedUser.getTenantName());

        operation.setCompanyId(company.getCompanyId());
        operation.setTaxNum(company.getTaxNum());
        operation.setCompanyName(company.getCompanyName());
        operation.setCompanyCode(company.getCompanyCode());

        operation.setRelatedTenantId(relatedTenant.getTenantId());
        operation.setRelatedTenantCode(relatedTenant.getTenantCode());
        operation.setRelatedTenantName(relatedTenant.getTenantName());

        return operation;
    }
}
