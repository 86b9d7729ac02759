/*
 * Manages links between a company under one tenant and a related tenant, each link carrying a
 * bitmask of Switch flags plus invoice and statement start dates. Reads go through the link DAO
 * with the "CompanyTenantRel.graph" entity graph. info also resolves the company's host tenant and
 * rebuilds one grant-history entry per enabled switch from audit rows. Both writes, update and
 * save, call fillRelAndAudit to apply the new bitmask and dates and build an audit row, then save
 * the link before the audit, since the audit needs the link's id.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.CompanyTenantRelModel;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyTenantRelAuditDao;
import com.calnelor.dao.CompanyTenantRelDao;
import com.calnelor.dao.CompanyTenantRelOperationDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.domain.company.Switch;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyTenantRel;
import com.calnelor.entity.CompanyTenantRelAudit;
import com.calnelor.entity.Tenant;
import com.calnelor.query.CompanyTenantRelQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CompanyTenantRelService {
    private static final Logger logger = LoggerFactory.getLogger(CompanyTenantRelService.class);

    /**
     * Constructor-injected; every link read and write in this class goes through it.
     */
    private final CompanyTenantRelDao companyTenantRelDao;

    /**
     * Supplies the history rows read by info and stores the audit row written by each update and
     * save.
     */
    @Autowired
    private CompanyTenantRelAuditDao auditDao;

    @Autowired
    private CompanyTenantRelOperationDao operationDao;

    @Autowired
    private OrgStructDao orgDao;

    @Autowired
    private CompanyDao companyDao;

    @Autowired
    private TenantDao tenantDao;

    public CompanyTenantRelService(CompanyTenantRelDao companyTenantRelDao) {
        this.companyTenantRelDao = companyTenantRelDao;
    }

    /**
     * Builds a Specification from the query fields and returns one page, fetched with the named
     * entity graph so its associations load with the rows.
     */
    public Page<CompanyTenantRel> page(CompanyTenantRelModel.Request.Query query, Pageable pageable) {
        Specification<CompanyTenantRel> specification = CompanyTenantRelQueryHelper.querySpecification(query);
        return companyTenantRelDao.findAll(specification, pageable, EntityGraphs.named("CompanyTenantRel.graph"));
    }

    public List<CompanyTenantRel> list(CompanyTenantRelModel.Request.Query query, Sort sort) {
        Specification<CompanyTenantRel> specification = CompanyTenantRelQueryHelper.querySpecification(query);
        return companyTenantRelDao.findAll(specification, sort, EntityGraphs.named("CompanyTenantRel.graph"));
    }

    /**
     * Variant for callers that build their own Specification instead of a query model.
     */
    public List<CompanyTenantRel> list(Specification<CompanyTenantRel> specification, Sort sort) {
        return companyTenantRelDao.findAll(specification, sort, EntityGraphs.named("CompanyTenantRel.graph"));
    }

    /**
     * Throws IllegalArgumentException instead of returning null, so info and update can use the
     * result without a null check.
     */
    public CompanyTenantRel findById(long relId) {
        return companyTenantRelDao.findById(relId, EntityGraphs.named("CompanyTenantRel.graph")).<IllegalArgumentException>orElseThrow(() -> new IllegalArgumentException("未找到公司租户关联关系实体"));
    }

    public Tenant findHostTenantByCompanyId(long companyId) {
        return companyDao.findHostTenantByCompanyId(companyId);
    }

    /**
     * 关联关系详情
     * @param relId
     * @return
     */
    public CompanyTenantRelModel.Response.Info info(long relId) {
        // Host tenant fields are filled only when the company has a host tenant id and that tenant
        // row still exists.
        CompanyTenantRel rel = findById(relId);
        Company company = rel.getCompany();
        if(company!= null && company.getHostTenantId()!= null) {
            Optional<Tenant> hostTenantOptional = tenantDao.findById(company.getHostTenantId());
            if(hostTenantOptional.isPresent()) {
                rel.fillHostTenant(hostTenantOptional.get());
            }
        }
        CompanyTenantRelModel.Response.Info info = infoTrans(rel);
        // Null switches count as 0, which leaves no history. switchSize is the number of flags now
        // on: with INVOICE and STATEMENT both on it is 2, the number of history entries needed.
        int switches = (rel.getSwitches() != null)? rel.getSwitches() : 0;
        int switchSize = BinaryUtils.fromBinary(switches, Switch.class).size();
        List<CompanyTenantRelAudit> audits = auditDao.findAuditsByRelId(rel.getId(), rel.getSwitches());
        Map<Switch, CompanyTenantRelModel.Response.History> historiesMap = new HashMap<>();
        // Audits are taken in DAO order. For each switch the first audit that added it wins, and
        // loopSwitch skips later ones through containsKey.
        for(CompanyTenantRelAudit audit: audits) {
            int auditSwitches = (audit.getSwitches() == null)? 0: audit.getSwitches();
            // Masking with the current switches drops flags that have since been turned off. An
            // audit whose flags are all off now is ignored.
            auditSwitches = auditSwitches & switches;
            if(auditSwitches != 0) {
                int switchAdditions = (audit.getSwitchAdditions() == null)? 0: audit.getSwitchAdditions();
                switchAdditions = switchAdditions & switches;
                boolean isOver = false;
                for (Switch switchMask : Switch.values()) {
                    // A false result means every enabled switch now has an entry, so scanning this
                    // audit's switches stops.
                    boolean res = loopSwitch(switchMask, switchAdditions, historiesMap, audit, auditSwitches, isOver, switchSize);
                    if(!res) {
                        break;
                    }
                }
                if(isOver) {
                    break;
                }
            }
        }
        List<CompanyTenantRelModel.Response.History> histories = new ArrayList<>(historiesMap.values());
        // HashMap values have no order, so histories are sorted by the enum order of their switch.
        Collections.sort(histories, new Comparator<CompanyTenantRelModel.Response.History>() {
            @Override
            public int compare(CompanyTenantRelModel.Response.History h1, CompanyTenantRelModel.Response.History h2) {
                return h1.getOnSwitch().compareTo(h2.getOnSwitch());
            }
        });
        info.setHistories(histories);
        return info;
    }

    @Transactional(rollbackFor = Exception.class)
    public void update(long relId, CompanyTenantRelModel.Request.Update model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        CompanyTenantRel existRel = findById(relId);
        Optional<Company> companyOptional = companyDao.findById(existRel.getCompanyId());
        Company company = null;
        if(!companyOptional.isPresent()) {
            throw new IllegalArgumentException("该公司("+existRel.getCompanyId()+")已经不存在了");
        }
        company = companyOptional.get();
        Long hostTenantId = company.getHostTenantId();
        // A company with no host tenant passes. Otherwise the logged-in user's tenant must be its
        // host tenant.
        if(hostTenantId!= null && !hostTenantId.equals(authorizedUser.getTenantId())) {
            throw new IllegalArgumentException("该公司("+existRel.getCompanyId()+")的主租户已经不是您当前登录账户的租户了");
        }
        int newSwitches = Switch.toValue(model.getSwitches());
        // The entity's stored switches are the baseline, so the audit's additions are the switches
        // this update turns on.
        CompanyTenantRelAudit audit = fillRelAndAudit(existRel, newSwitches, existRel.getSwitches(), model.getInvoiceStartDate(), model.getStatementStartDate());
        // The link is saved and flushed first so the audit's relId can take its id.
        existRel = companyTenantRelDao.saveAndFlush(existRel);
        audit.setRelId(existRel.getId());
        audit.setRemark(model.getRemark());
        auditDao.saveAndFlush(audit);
    }

    /**
     * 保存公司租户关联关系
     * @param companyId
     * @param tenantId
     * @param relatedCompanyId
     * @param relatedTenantId
     */
    @Transactional(rollbackFor = Exception.class)
    public CompanyTenantRel save(long invitingCompanyId, String invitingCompanyName,
                                 long companyId, long tenantId,
                                 long relatedCompanyId, long relatedTenantId,
                                 int switches, int existSwitches,
                                 Date invoiceStartDate, Date statementStartDate,
                                 String remark) {
        UserInfoHolder.currentUser();
        // The link is found by company, tenant and related tenant only. Identifying fields are set
        // only on a new link, and existSwitches comes from the caller rather than from the found
        // link.
        CompanyTenantRel rel = companyTenantRelDao.findByCompanyIdAndTenantIdAndRelatedTenantId(
                companyId,
                tenantId,
                relatedTenantId);
        if (rel == null) {
            rel = new CompanyTenantRel();
            rel.setInvitingCompanyId(invitingCompanyId);
            rel.setInvitingCompanyName(invitingCompanyName);
            rel.setCompanyId(companyId);
            rel.setTenantId(tenantId);
            rel.setRelatedCompanyId(relatedCompanyId);
            rel.setRelatedTenantId(relatedTenantId);
            rel.setSwitches(switches);
        }
        CompanyTenantRelAudit audit = fillRelAndAudit(rel, switches, existSwitches, invoiceStartDate, statementStartDate);
        // For a new link the flush assigns the id that the audit then references.
        rel = companyTenantRelDao.saveAndFlush(rel);
        audit.setRelId(rel.getId());
        audit.setRemark(remark);
        auditDao.saveAndFlush(audit);
        return rel;
    }

    public CompanyTenantRelAudit fillRelAndAudit(
            CompanyTenantRel rel,
            int switches,
            int existSwitches,
            Date invoiceStartDate,
            Date statementStartDate) {
        // Returns an unsaved audit and mutates rel in place. switchAdditions holds the bits on now
        // but off before: if existSwitches has INVOICE only and switches has INVOICE and
        // STATEMENT, XOR leaves the STATEMENT bit and AND with switches keeps it. A switch turned
        // off shows in the XOR but the AND drops it.
        CompanyTenantRelAudit audit = new CompanyTenantRelAudit();
        int switchAdditions = 0;
        int switchDiffs = existSwitches ^ switches;
        switchAdditions = switchDiffs & switches;
            rel.setSwitches(switches);
            // now is taken once, lazily, so the grant times and the audit's creation time share
            // one instant.
            Date now = null;
            if (BinaryUtils.is(Switch.INVOICE, switches)) {
                if (invoiceStartDate == null) {
                    throw new IllegalArgumentException("开启包含历史发票必须填写共享历史发票起始日期");
                }
                audit.setInvoiceStartDate(invoiceStartDate);
                // Moving the start date of a switch that stays on also counts as an addition, for
                // example INVOICE on before and after with its date moved to another day.
                // isSameDay ignores time of day, so a change only in the time adds nothing.
                if (rel.getInvoiceStartDate() == null
                        || !DateUtils.isSameDay(invoiceStartDate, rel.getInvoiceStartDate())) {
                    switchAdditions |= BinaryUtils.toBinary(Switch.INVOICE);
                }
                rel.setInvoiceStartDate(invoiceStartDate);
                if (now == null) {
                    now = Calendar.getInstance().getTime();
                }
                // Grant time is renewed whenever the switch is on, even if nothing changed.
                rel.setInvoiceGrantedTime(now);
            } else {
                // When the switch is off only the start date is cleared and the grant time stays.
                rel.setInvoiceStartDate(null);
            }
            // Statement handling mirrors the invoice branch, with its own date check and addition
            // bit.
            if (BinaryUtils.is(Switch.STATEMENT, switches)) {
                if (statementStartDate == null) {
                    throw new IllegalArgumentException("开启包含历史结算单必须填写共享历史结算单起始日期");
                }
                audit.setStatementStartDate(statementStartDate);
                if (rel.getStatementStartDate() == null
                        || !DateUtils.isSameDay(statementStartDate, rel.getStatementStartDate())) {
                    switchAdditions |= BinaryUtils.toBinary(Switch.STATEMENT);
                }
                rel.setStatementStartDate(statementStartDate);
                if (now == null) {
                    now = Calendar.getInstance().getTime();
                }
                rel.setStatementGrantedTime(now);
            } else {
                rel.setStatementStartDate(null);
            }
            //保存审计记录
            audit.setSwitches(switches);
            audit.setSwitchAdditions(switchAdditions);
            // Covers the case where neither switch is on, so the audit always gets a creation
            // time.
            if (now == null) {
                now = Calendar.getInstance().getTime();
            }
            audit.setCreateTime(now);
        return audit;
    }

    /**
     * Copies the identifying and naming fields only. Host tenant fields reflect whatever info
     * filled in beforehand.
     */
    private CompanyTenantRelModel.Response.Info infoTrans(CompanyTenantRel rel) {
        CompanyTenantRelModel.Response.Info info = new CompanyTenantRelModel.Response.Info();
        info.setCompanyId(rel.getCompanyId());
        info.setCompanyName(rel.getCompanyName());
        info.setTaxNum(rel.getTaxNum());
        info.setTenantId(rel.getTenantId());
        info.setTenantName(rel.getTenantName());
        info.setHostTenantId(rel.getHostTenantId());
        info.setHostTenantName(rel.getHostTenantName());
        info.setRelatedCompanyId(rel.getRelatedCompanyId());
        info.setRelatedCompanyName(rel.getRelatedCompanyName());
        info.setRelatedTaxNum(rel.getRelatedTaxNum());
        info.setRelatedTenantId(rel.getRelatedTenantId());
        info.setRelatedTenantName(rel.getRelatedTenantName());
        return info;
    }

    /**
     * Adds a history entry for switchMask when this audit added it and no earlier audit did. It
     * returns false only when the map size reaches switchSize.
     */
    private boolean loopSwitch(Switch switchMask, int switchAdditions, Map<Switch, CompanyTenantRelModel.Response.History> historiesMap, CompanyTenantRelAudit audit, int auditSwitches, boolean isOver, int switchSize) {
        if(BinaryUtils.is(switchMask, switchAdditions)) {
            if (historiesMap.containsKey(switchMask)) {
                return Boolean.TRUE;
            }
            CompanyTenantRelModel.Response.History history = new CompanyTenantRelModel.Response.History();
            // The entry records the audit's whole masked switch set, not just this one switch.
            history.setSwitches(auditSwitches);
            history.setOnSwitch(switchMask);
            // The start date comes from the audit field for this switch. Any other switch leaves
            // it unset.
            if (Switch.INVOICE.equals(switchMask)) {
                history.setStartDate(audit.getInvoiceStartDate());
            } else if (Switch.STATEMENT.equals(switchMask)) {
                history.setStartDate(audit.getStatementStartDate());
            }
            // Grant time is the audit's creation time, which fillRelAndAudit set to the same
            // instant as the link's grant time.
            history.setGrantTime(audit.getCreateTime());
            history.setRemark(audit.getRemark());
            historiesMap.put(switchMask, history);
            isOver = historiesMap.size() == switchSize;
            if (isOver) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
