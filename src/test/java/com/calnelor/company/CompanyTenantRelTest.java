/*
 * Drives company sharing between two tenants through the operation and relation services, then
 * checks what the DAOs hold. Each test starts with a host tenant and a guest tenant, each owning
 * one company, and acts as the host user. actAs switches which side makes the calls, and the
 * tenant checks in cancel and update depend on it. Invitations are operations whose status moves
 * from 0 to 1 on cancel, while a saved relation keeps its switches as a number plus one audit row
 * per change. Refusals surface as IllegalArgumentException messages, and several tests re-read
 * state to prove a refusal wrote nothing.
 */
package com.calnelor.company;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;
import static org.assertj.core.api.Assertions.tuple;

import com.calnelor.api.model.CompanyTenantRelModel;
import com.calnelor.api.model.CompanyTenantRelOperationModel;
import com.calnelor.business.company.service.CompanyTenantRelOperationService;
import com.calnelor.business.company.service.CompanyTenantRelService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyTenantRelAuditDao;
import com.calnelor.dao.CompanyTenantRelOperationDao;
import com.calnelor.domain.company.Switch;
import com.calnelor.entity.CompanyTenantRel;
import com.calnelor.entity.CompanyTenantRelAudit;
import com.calnelor.entity.CompanyTenantRelOperation;
import com.calnelor.entity.OrgStruct;
import com.calnelor.support.ApiTest;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

/** Company sharing between tenants, through the service beans as the logged-in users of both sides. */
class CompanyTenantRelTest extends ApiTest {

    @Autowired
    private CompanyTenantRelOperationService operationService;
    @Autowired
    private CompanyTenantRelService relService;
    @Autowired
    private CompanyTenantRelOperationDao operationDao;
    @Autowired
    private CompanyTenantRelAuditDao auditDao;
    @Autowired
    private CompanyDao companyDao;

    private Fixture host;
    private OrgStruct hostCompany;
    private Fixture guest;
    private OrgStruct guestCompany;
    /**
     * Both dates are fixed when the test instance is built and cut to midnight, thirty and ten
     * days back, so stored start dates can be compared with hasSameTimeAs against these exact
     * instants.
     */
    private final Date invoiceStart = DateUtils.truncate(DateUtils.addDays(new Date(), -30), Calendar.DATE);
    private final Date statementStart = DateUtils.truncate(DateUtils.addDays(new Date(), -10), Calendar.DATE);

    /**
     * Gives each test its own pair of tenants and companies. The final actAs(host) makes the host
     * the default caller, which invite needs because the inviting company must belong to the
     * current tenant, as the foreign-inviter case shows.
     */
    @BeforeEach
    void twoTenantsWithCompanies() throws Exception {
        host = tenantWithUser();
        hostCompany = companyOrg(host, false);
        guest = tenantWithUser();
        guestCompany = companyOrg(guest, false);
        actAs(host);
    }

    /**
     * Clears the user set by actAs so it cannot carry into the next test.
     */
    @AfterEach
    void clearUser() {
        UserInfoHolder.clear();
    }

    /**
     * Builds an invitation that passes every check: the host company invites the guest tenant's
     * company to share invoices from invoiceStart. The refusal cases copy it and break one field
     * each, so each case asserts exactly one rule.
     */
    private CompanyTenantRelOperationModel.Request.Invitation invitation() {
        CompanyTenantRelOperationModel.Request.Invitation invitation = new CompanyTenantRelOperationModel.Request.Invitation();
        invitation.setInvitingCompanyId(hostCompany.getCompanyId());
        invitation.setCompanyName(hostCompany.getCompanyName());
        invitation.setTaxNum(hostCompany.getTaxNum());
        invitation.setInvitatedTenantCode(guest.tenant.getTenantCode());
        invitation.setInvitatedCompanyName(guestCompany.getCompanyName());
        invitation.setInvitatedTaxNum(guestCompany.getTaxNum());
        invitation.setSwitches(Set.of(Switch.INVOICE));
        invitation.setInvoiceStartDate(invoiceStart);
        invitation.setRemark("共享发票");
        return invitation;
    }

    /**
     * Returns the message of the IllegalArgumentException the call must throw. If nothing is
     * thrown, the instance check fails on null first, so getMessage is never reached without an
     * exception.
     */
    private String refusal(Runnable call) {
        Throwable thrown = catchThrowable(call::run);
        assertThat(thrown).as("the call was refused").isInstanceOf(IllegalArgumentException.class);
        return thrown.getMessage();
    }

    @Test
    void invitationIsRecordedFoundAndCancelled() {
        // The stored operation is read back through the DAO rather than relying on the returned
        // object.
        CompanyTenantRelOperation invited = operationService.invite(invitation());

        CompanyTenantRelOperation stored = operationDao.findById(invited.getId()).orElseThrow();
        // A fresh invitation has operation type 0 and status 0; the unrelate operation later shows
        // type 1, and cancel moves status to 1.
        assertThat(stored.getOperationType()).isZero();
        assertThat(stored.getStatus()).isZero();
        assertThat(stored.getTenantId()).isEqualTo(host.tenant.getTenantId());
        assertThat(stored.getCompanyId()).isEqualTo(hostCompany.getCompanyId());
        assertThat(stored.getInvitingCompanyName()).isEqualTo(hostCompany.getCompanyName());
        assertThat(stored.getRelatedTenantId()).isEqualTo(guest.tenant.getTenantId());
        assertThat(stored.getRelatedCompanyId()).isEqualTo(guestCompany.getCompanyId());
        assertThat(stored.getRelatedTaxNum()).isEqualTo(guestCompany.getTaxNum());
        // The switch set is stored as a number: INVOICE alone gives 1. The statement start date
        // stays null because STATEMENT is not on.
        assertThat(stored.getSwitches()).isEqualTo(1);
        assertThat(stored.getInvoiceStartDate()).hasSameTimeAs(invoiceStart);
        assertThat(stored.getStatementStartDate()).isNull();
        assertThat(stored.getInviteRemark()).isEqualTo("共享发票");

        CompanyTenantRelOperationModel.Request.Query query = new CompanyTenantRelOperationModel.Request.Query();
        query.setTenantId(host.tenant.getTenantId());
        // Extend params are named in one comma-separated string with spaces allowed, and the named
        // extra fields, the host tenant name and code, come back filled on the page rows; findById
        // takes the same names as a set.
        query.setWithExtendParams("hostTenantName, hostTenantCode");
        Page<CompanyTenantRelOperation> page = operationService.page(query, PageRequest.of(0, 10));
        assertThat(page.getTotalElements()).isEqualTo(1);
        assertThat(page.getContent().get(0).getHostTenantName()).isEqualTo(host.tenant.getTenantName());
        assertThat(page.getContent().get(0).getHostTenantCode()).isEqualTo(host.tenant.getTenantCode());
        assertThat(operationService.findById(invited.getId(), Set.of("hostTenantId")).getHostTenantId()).isEqualTo(host.tenant.getTenantId());

        // Cancel flips status to 1, and a second cancel of the same invitation is refused rather
        // than repeated.
        operationService.cancel(invited.getId());
        assertThat(operationDao.findById(invited.getId()).orElseThrow().getStatus()).isEqualTo(1);
        assertThat(refusal(() -> operationService.cancel(invited.getId()))).isEqualTo("当前邀请已经撤销了");
    }

    @Test
    void badInvitationsAreRefused() {
        // Each case starts from the valid invitation and changes one field: an inviting company
        // from another tenant, a mismatched tax number, a missing tax number, an unknown or own
        // tenant code, mismatched guest data, and INVOICE without its start date.
        CompanyTenantRelOperationModel.Request.Invitation foreignInviter = invitation();
        foreignInviter.setInvitingCompanyId(guestCompany.getCompanyId());
        assertThat(refusal(() -> operationService.invite(foreignInviter))).isEqualTo("邀请方公司在当前租户下不不存在");
        CompanyTenantRelOperationModel.Request.Invitation wrongCompany = invitation();
        // The name stays the host's while the tax number is the guest's, so the pair matches no
        // company and both values appear in the message.
        wrongCompany.setTaxNum(guestCompany.getTaxNum());
        assertThat(refusal(() -> operationService.invite(wrongCompany)))
                .isEqualTo("非法的公司税号(" + guestCompany.getTaxNum() + ")和名称(" + hostCompany.getCompanyName() + ")");
        CompanyTenantRelOperationModel.Request.Invitation noCompany = invitation();
        noCompany.setTaxNum(null);
        assertThat(refusal(() -> operationService.invite(noCompany))).isEqualTo("公司名称和税号不能为空");
        CompanyTenantRelOperationModel.Request.Invitation unknownTenant = invitation();
        // The "none" prefix plus unique() gives a tenant code that the test expects no tenant to
        // have.
        unknownTenant.setInvitatedTenantCode("none" + unique());
        assertThat(refusal(() -> operationService.invite(unknownTenant))).isEqualTo("不存在的租户代码(" + unknownTenant.getInvitatedTenantCode() + ")");
        CompanyTenantRelOperationModel.Request.Invitation ownTenant = invitation();
        // Inviting the host's own tenant is refused even though every company field is correct.
        ownTenant.setInvitatedTenantCode(host.tenant.getTenantCode());
        assertThat(refusal(() -> operationService.invite(ownTenant))).isEqualTo("受邀方租户和公司所属租户不能为同一个");
        CompanyTenantRelOperationModel.Request.Invitation wrongInvited = invitation();
        wrongInvited.setInvitatedTaxNum(hostCompany.getTaxNum());
        assertThat(refusal(() -> operationService.invite(wrongInvited)))
                .isEqualTo("受邀方信息错误, 公司名称(" + guestCompany.getCompanyName() + "), 税号(" + hostCompany.getTaxNum() + ")");
        CompanyTenantRelOperationModel.Request.Invitation noDate = invitation();
        // With INVOICE on, the invoice start date is required.
        noDate.setInvoiceStartDate(null);
        assertThat(refusal(() -> operationService.invite(noDate))).isEqualTo("开启包含历史发票必须填写共享历史发票起始日期");

        // Submitting the same valid invitation again while the first is still pending is refused
        // as a duplicate.
        CompanyTenantRelOperation invited = operationService.invite(invitation());
        assertThat(refusal(() -> operationService.invite(invitation()))).isEqualTo("已经存在有一模一样的邀请了, 不用重复提交");
        // Long.MAX_VALUE serves as an id that no operation has; the refusal is the same whether or
        // not extend params are requested.
        assertThat(refusal(() -> operationService.findById(Long.MAX_VALUE, Set.of())))
                .isEqualTo("未找到公司租户关联关系(" + Long.MAX_VALUE + ")操作实体");
        assertThat(refusal(() -> operationService.findById(Long.MAX_VALUE, Set.of("hostTenantName"))))
                .isEqualTo("未找到公司租户关联关系(" + Long.MAX_VALUE + ")操作实体");
        // As the guest, the cancel is refused because the caller's tenant differs from the tenant
        // that created the invitation.
        actAs(guest);
        assertThat(refusal(() -> operationService.cancel(invited.getId()))).isEqualTo("当前登录用户所在租户和该邀请创建人所在租户不一致");

        // The page for the host tenant still holds just the one valid invitation at status 0. This
        // proves none of the refused invites was stored and the guest's cancel changed nothing.
        CompanyTenantRelOperationModel.Request.Query query = new CompanyTenantRelOperationModel.Request.Query();
        query.setTenantId(host.tenant.getTenantId());
        assertThat(operationService.page(query, PageRequest.of(0, 10)).getContent())
                .extracting(CompanyTenantRelOperation::getId, CompanyTenantRelOperation::getStatus)
                .containsExactly(tuple(invited.getId(), 0));
    }

    @Test
    void sharedCompanyKeepsTheHistoryOfItsSwitches() {
        // Saves a relation directly instead of going through an invitation. Switch.toValue turns
        // the INVOICE set into 1, and the save records the invoice grant time.
        CompanyTenantRel rel = relService.save(hostCompany.getCompanyId(), hostCompany.getCompanyName(),
                hostCompany.getCompanyId(), host.tenant.getTenantId(), guestCompany.getCompanyId(), guest.tenant.getTenantId(),
                Switch.toValue(Set.of(Switch.INVOICE)), 0, invoiceStart, null, "共享发票");
        assertThat(rel.getSwitches()).isEqualTo(1);
        assertThat(rel.getInvoiceGrantedTime()).isNotNull();

        // The update gives the full new set of switches, not a change: INVOICE stays on and
        // STATEMENT is added, each with its start date.
        CompanyTenantRelModel.Request.Update update = new CompanyTenantRelModel.Request.Update();
        update.setSwitches(Set.of(Switch.INVOICE, Switch.STATEMENT));
        update.setInvoiceStartDate(invoiceStart);
        update.setStatementStartDate(statementStart);
        update.setRemark("加共享结算单");
        relService.update(rel.getId(), update);

        CompanyTenantRel stored = relService.findById(rel.getId());
        // 1 for INVOICE plus 2 for STATEMENT gives 3.
        assertThat(stored.getSwitches()).isEqualTo(3);
        assertThat(stored.getStatementStartDate()).hasSameTimeAs(statementStart);
        // Audits come back newest first. The update wrote switches 3 with additions 2, the bit
        // newly turned on. The save wrote switches 1 with additions 1, since nothing was on
        // before.
        List<CompanyTenantRelAudit> audits = auditDao.findAuditsByRelId(rel.getId(), 3);
        assertThat(audits).extracting(CompanyTenantRelAudit::getSwitches, CompanyTenantRelAudit::getSwitchAdditions)
                .containsExactly(tuple(3, 2), tuple(1, 1));

        // info joins names from both tenants and companies and lists one history entry per switch
        // turned on, oldest first, each with the remark and start date given when it was turned
        // on.
        CompanyTenantRelModel.Response.Info info = relService.info(rel.getId());
        assertThat(info.getCompanyName()).isEqualTo(hostCompany.getCompanyName());
        assertThat(info.getHostTenantId()).isEqualTo(host.tenant.getTenantId());
        assertThat(info.getRelatedCompanyName()).isEqualTo(guestCompany.getCompanyName());
        assertThat(info.getRelatedTenantName()).isEqualTo(guest.tenant.getTenantName());
        assertThat(info.getHistories()).extracting(CompanyTenantRelModel.Response.History::getOnSwitch,
                        CompanyTenantRelModel.Response.History::getRemark)
                .containsExactly(tuple(Switch.INVOICE, "共享发票"),
                        tuple(Switch.STATEMENT, "加共享结算单"));
        assertThat(info.getHistories().get(1).getStartDate()).hasSameTimeAs(statementStart);

        // Querying by the related tenant finds the relation from the guest side: the page shows
        // the host company's tax number, and the list shows the guest's.
        CompanyTenantRelModel.Request.Query query = new CompanyTenantRelModel.Request.Query();
        query.setRelatedTenantId(guest.tenant.getTenantId());
        Page<CompanyTenantRel> page = relService.page(query, PageRequest.of(0, 10));
        assertThat(page.getContent()).extracting(CompanyTenantRel::getId, CompanyTenantRel::getTaxNum)
                .containsExactly(tuple(rel.getId(), hostCompany.getTaxNum()));
        assertThat(relService.list(query, Sort.unsorted())).extracting(CompanyTenantRel::getRelatedTaxNum).containsExactly(guestCompany.getTaxNum());
        assertThat(relService.findHostTenantByCompanyId(hostCompany.getCompanyId()).getTenantCode()).isEqualTo(host.tenant.getTenantCode());

        // The unrelate operation is built from the host company entity and the updated relation.
        // It therefore carries operation type 1, the current switches 3, the host tenant name and
        // the guest tax number.
        CompanyTenantRelOperation unrelate = operationService.saveUnrelateOperation(companyDao.findById(hostCompany.getCompanyId()).orElseThrow(), stored);
        assertThat(operationDao.findById(unrelate.getId()).orElseThrow())
                .extracting(CompanyTenantRelOperation::getOperationType, CompanyTenantRelOperation::getSwitches,
                        CompanyTenantRelOperation::getHostTenantName, CompanyTenantRelOperation::getRelatedTaxNum)
                .containsExactly(1, 3, host.tenant.getTenantName(), guestCompany.getTaxNum());
    }

    @Test
    void badSwitchChangesAreRefused() {
        // The same relation as in the previous test, so the invitation below matches an existing
        // sharing setup.
        CompanyTenantRel rel = relService.save(hostCompany.getCompanyId(), hostCompany.getCompanyName(),
                hostCompany.getCompanyId(), host.tenant.getTenantId(), guestCompany.getCompanyId(), guest.tenant.getTenantId(),
                Switch.toValue(Set.of(Switch.INVOICE)), 0, invoiceStart, null, "共享发票");

        // An invitation identical to a saved relation is refused with the duplicate-configuration
        // message, not the pending-invitation one.
        assertThat(refusal(() -> operationService.invite(invitation()))).isEqualTo("已经存在有一模一样的配置了, 不用重复提交");
        // Turning on STATEMENT without a statement start date is refused.
        CompanyTenantRelModel.Request.Update noDate = new CompanyTenantRelModel.Request.Update();
        noDate.setSwitches(Set.of(Switch.STATEMENT));
        assertThat(refusal(() -> relService.update(rel.getId(), noDate))).isEqualTo("开启包含历史结算单必须填写共享历史结算单起始日期");
        assertThat(refusal(() -> relService.findById(Long.MAX_VALUE))).isEqualTo("未找到公司租户关联关系实体");
        // As the guest, even turning every switch off is refused, because only the company's host
        // tenant may change the relation.
        actAs(guest);
        CompanyTenantRelModel.Request.Update off = new CompanyTenantRelModel.Request.Update();
        off.setSwitches(Set.of());
        assertThat(refusal(() -> relService.update(rel.getId(), off)))
                .isEqualTo("该公司(" + hostCompany.getCompanyId() + ")的主租户已经不是您当前登录账户的租户了");

        // After the refusals, the switches are still 1, the invoice start is unchanged and only
        // the save's audit exists, so no refused update wrote anything.
        CompanyTenantRel stored = relService.findById(rel.getId());
        assertThat(stored.getSwitches()).isEqualTo(1);
        assertThat(stored.getInvoiceStartDate()).hasSameTimeAs(invoiceStart);
        assertThat(auditDao.findAuditsByRelId(rel.getId(), 3)).hasSize(1);
    }
}
