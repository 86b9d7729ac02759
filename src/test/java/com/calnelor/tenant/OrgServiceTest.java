/*
 * Checks the org services against a tenant made fresh in each test: creating, moving, updating,
 * disabling and deleting orgs, building trees and ancestor paths, company orgs and their
 * applications, virtual-org and parent-type rules on imported rows, user binding and parent path
 * rebuilds. Each test builds a small tree under the tenant's root and then reads it back through
 * the services, the DAOs or SQL. Stored parent paths take the form root#id-id$: "#" after the
 * root, "-" after each inner org and "$" after a leaf. Where the services finish work later, such
 * as paths of descendants and inherited users, tests poll with await instead of reading once.
 */
package com.calnelor.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.TreeModel;
import com.calnelor.bo.org.OrgCompanyQueryBo;
import com.calnelor.business.company.service.CompanyApplyService;
import com.calnelor.business.tenant.service.OrgParentIdsService;
import com.calnelor.dao.OrgVirtualDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgVirtual;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Builds on TenantTestSupport, which supplies the org, company and awaitFixtureUser helpers and
 * orgUserRelDao that the tests call.
 */
class OrgServiceTest extends TenantTestSupport {

    @Autowired
    private TenantCompanyRelDao tenantCompanyRelDao;
    @Autowired
    private OrgParentIdsService orgParentIdsService;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private CompanyApplyService companyApplyService;
    @Autowired
    private OrgVirtualDao orgVirtualDao;

    /**
     * Reads the stored path string that the tests compare with strings built from org ids.
     */
    private String parentIds(long orgId) {
        return orgStructDao.findCommittedParentIdsByOrgId(orgId);
    }

    /**
     * Walks one org through its whole life, so each step relies on the state the one before it
     * left.
     */
    @Test
    void createMoveUpdateAndDelete() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        long rootId = orgStructDao.findRootIdsByTenantId(tenantId).get(0);
        // A null parent places the org under the tenant's root, as the next assertion checks.
        OrgStruct a = org(tenantId, null, OrgType.NORMAL);
        OrgStruct b = org(tenantId, rootId, OrgType.NORMAL);
        OrgStruct c = org(tenantId, a.getOrgId(), OrgType.COMPANY);
        assertThat(a.getParentId()).isEqualTo(rootId);
        assertThat(c.getCompany().getCompanyId()).isEqualTo(c.getCompanyId());
        assertThat(c.getTaxNum()).isEqualTo(c.getCompany().getTaxNum());
        // With root 10, a 11 and c 12 the expected path is "10#11-12$": a is an inner org followed
        // by "-", c a leaf followed by "$".
        assertThat(parentIds(c.getOrgId())).isEqualTo(rootId + "#" + a.getOrgId() + "-" + c.getOrgId() + "$");
        assertThat(tenantCompanyRelDao.existsByTenantIdAndCompanyId(tenantId, c.getCompanyId())).isTrue();

        OrgModel.Request.Save move = new OrgModel.Request.Save();
        move.setParentId(b.getOrgId());
        move.setOrgName(a.getOrgName() + "改");
        // Moves a under b and renames it in one update; the code must stay as it was.
        OrgStruct moved = orgService.updateByTenantId(tenantId, a.getOrgId(), move);
        assertThat(moved.getOrgName()).isEqualTo(a.getOrgName() + "改");
        assertThat(moved.getOrgCode()).isEqualTo(a.getOrgCode());
        String movedPath = rootId + "#" + b.getOrgId() + "-" + a.getOrgId() + "-";
        // For b 13 the path of a becomes "10#13-11-", written before update returns.
        assertThat(parentIds(a.getOrgId())).isEqualTo(movedPath);
        // The path of c, below a, is rewritten later, so it is polled until it reads
        // "10#13-11-12$".
        await(() -> parentIds(c.getOrgId()), path -> path.equals(movedPath + c.getOrgId() + "$"), Duration.ofSeconds(10));
        assertThat(orgService.findDescendantsById(b.getOrgId())).extracting(OrgStruct::getOrgId)
                .containsExactlyInAnyOrder(a.getOrgId(), c.getOrgId());

        // Status is changed through both overloads, with and without the tenant id, and checked in
        // the store each time.
        orgService.updateStatus(tenantId, c.getOrgId(), 0);
        assertThat(orgStructDao.findById(c.getOrgId()).orElseThrow().getStatus()).isZero();
        orgService.updateStatus(c.getOrgId(), 1);
        assertThat(orgStructDao.findById(c.getOrgId()).orElseThrow().getStatus()).isEqualTo(1);

        // Refused while c is still a child of a.
        assertThatThrownBy(() -> orgService.deleteByTenantIdAndId(tenantId, a.getOrgId()))
                .hasMessage("该组织(" + a.getOrgId() + ")存在子组织无法删除或禁用");
        // The fixture's user must be in c before the next delete, so that this delete is refused
        // for the org's members.
        awaitFixtureUser(fixture, c);
        assertThatThrownBy(() -> orgService.deleteById(c.getOrgId())).hasMessage("已关联人员的组织无法删除，若需删除，请先移除组织内人员");
        OrgModel.Request.UnbindUsers unbind = new OrgModel.Request.UnbindUsers();
        unbind.setUserIds(Set.of(fixture.user.getId()));
        // Only after the user is unbound can c be deleted, which also removes the tenant's link to
        // its company.
        orgService.unbindUsers(tenantId, c.getOrgId(), unbind);
        orgService.deleteByTenantIdAndId(tenantId, c.getOrgId());
        assertThat(orgStructDao.existsById(c.getOrgId())).isFalse();
        assertThat(tenantCompanyRelDao.existsByTenantIdAndCompanyId(tenantId, c.getCompanyId())).isFalse();
    }

    @Test
    void badOrgInputIsRefused() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        OrgStruct a = org(tenantId, null, OrgType.NORMAL);
        OrgStruct c = org(tenantId, null, OrgType.COMPANY);

        OrgModel.Request.Save save = new OrgModel.Request.Save();
        save.setTenantId(tenantId);
        save.setOrgName("组织" + unique());
        // Taking a's code makes the duplicate-code rule the one that fails.
        save.setOrgCode(a.getOrgCode());
        assertThatThrownBy(() -> orgService.create(save)).hasMessage("orgCode (" + a.getOrgCode() + ") 已经存在");
        save.setOrgCode(null);
        save.setOrgType(OrgType.COMPANY);
        assertThatThrownBy(() -> orgService.create(save)).hasMessage("类型为公司的组织需要输入公司信息");
        CompanyModel.Request.Save company = company();
        // A tax number of only a space is refused like an empty one.
        company.setTaxNum(" ");
        save.setCompany(company);
        assertThatThrownBy(() -> orgService.create(save)).hasMessage("公司税号不能为空");
        // Using c's tax number fails on the duplicate-tax-number rule within the tenant.
        company.setTaxNum(c.getTaxNum());
        assertThatThrownBy(() -> orgService.create(save)).hasMessage("税号为:" + c.getTaxNum() + "公司在租户内已存在");
        save.setCompany(null);
        save.setOrgType(OrgType.NORMAL);
        // No role has a negative id, so -5 is never found.
        save.setDefaultOrgRoleId(-5L);
        assertThatThrownBy(() -> orgService.create(save)).hasMessage("指定的默认组织角色(id:-5)不存在");

        OrgModel.Request.Save update = new OrgModel.Request.Save();
        update.setParentId(a.getOrgId());
        // An org is refused as its own parent.
        assertThatThrownBy(() -> orgService.update(a.getOrgId(), update)).hasMessage("父组织不能关联本身");
        update.setParentId(null);
        update.setOrgCode(c.getOrgCode());
        assertThatThrownBy(() -> orgService.updateByTenantId(tenantId, a.getOrgId(), update)).hasMessage("orgCode (" + c.getOrgCode() + ") 已经存在");
        // Under another tenant's id the org is not found, though the id exists.
        assertThatThrownBy(() -> orgService.updateByTenantId(tenantId + 1, a.getOrgId(), update))
                .hasMessage("未找到组织实体(tenantId:" + (tenantId + 1) + ", orgId:" + a.getOrgId() + ")");
        // deleteById and updateStatus on a missing id fail with different messages, so each is
        // checked on its own.
        assertThatThrownBy(() -> orgService.deleteById(-1L)).hasMessage("未找到组织(-1)实体");
        assertThatThrownBy(() -> orgService.updateStatus(-1L, 1)).hasMessage("未找到组织实体(-1)");
        // None of the refused updates changed a's stored code.
        assertThat(orgStructDao.findById(a.getOrgId()).orElseThrow().getOrgCode()).isEqualTo(a.getOrgCode());
    }

    @Test
    void treeParentsAndCompanies() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        long rootId = orgStructDao.findRootIdsByTenantId(tenantId).get(0);
        OrgStruct a = org(tenantId, null, OrgType.NORMAL);
        OrgStruct c = org(tenantId, a.getOrgId(), OrgType.COMPANY);
        OrgStruct d = org(tenantId, c.getOrgId(), OrgType.NORMAL);

        OrgModel.Request.TreeQuery treeQuery = new OrgModel.Request.TreeQuery();
        treeQuery.setTenantId(tenantId);
        // Without filters the tree has the root as its only top, a as its only child and c below
        // a.
        List<OrgStruct> tree = orgService.findTreeByTenantId(treeQuery);
        assertThat(tree).singleElement().satisfies(root -> {
            assertThat(root.getOrgId()).isEqualTo(rootId);
            assertThat(root.getChildren()).singleElement().satisfies(child -> {
                assertThat(child.getOrgId()).isEqualTo(a.getOrgId());
                assertThat(child.getChildren()).extracting(OrgStruct::getOrgId).containsExactly(c.getOrgId());
            });
        });
        // Searching for d's name from a as root gives a tree whose top is a and whose branch leads
        // through c down to d.
        treeQuery.setOrgName(d.getOrgName());
        treeQuery.setRootId(a.getOrgId());
        List<OrgStruct> path = orgService.findTreeByTenantId(treeQuery);
        assertThat(path).singleElement().satisfies(top -> {
            assertThat(top.getOrgId()).isEqualTo(a.getOrgId());
            assertThat(top.getChildren().get(0).getChildren()).extracting(OrgStruct::getOrgId).containsExactly(d.getOrgId());
        });

        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgId(d.getOrgId());
        // Asks for the extra fields by name; parentOrgs runs from the root down and includes d
        // itself.
        query.setWithExtendParams("parentOrgs,parentName,childrenCount");
        assertThat(orgService.list(query, Sort.unsorted())).singleElement().satisfies(org -> {
            assertThat(org.getParentName()).isEqualTo(c.getOrgName());
            assertThat(org.getChildrenCount()).isZero();
            assertThat(org.getParentOrgs()).extracting(OrgStruct::getOrgId)
                    .containsExactly(rootId, a.getOrgId(), c.getOrgId(), d.getOrgId());
        });
        // Keyed by c's code with false, the ancestors are the root and a, without c.
        assertThat(orgService.listByOrgKeys(tenantId, TreeModel.OrgScope.ANCESTOR, false, Set.of(c.getOrgCode())))
                .singleElement().satisfies(org -> assertThat(org.getAncestors()).extracting(OrgStruct::getOrgId)
                        .containsExactlyInAnyOrder(rootId, a.getOrgId()));
        // Keyed by a's id as text with true, the descendants are c and d, without a.
        assertThat(orgService.listByOrgKeys(tenantId, TreeModel.OrgScope.DESCENDANT, true, Set.of(a.getOrgId().toString())))
                .singleElement().satisfies(org -> assertThat(org.getDescendants()).extracting(OrgStruct::getOrgId)
                        .containsExactlyInAnyOrder(c.getOrgId(), d.getOrgId()));

        // Found by tax number and tenant code; an unknown tenant code in the next line gives an
        // empty list.
        assertThat(orgService.findByTaxNumAndCompanyIdAndTenantId(c.getTaxNum(), null, null, null,
                fixture.tenant.getTenantCode(), false, null, 1)).singleElement().satisfies(org -> {
            assertThat(org.getOrgId()).isEqualTo(c.getOrgId());
            assertThat(org.getCompanyName()).isEqualTo(c.getCompanyName());
            assertThat(org.getTenantCode()).isEqualTo(fixture.tenant.getTenantCode());
        });
        assertThat(orgService.findByTaxNumAndCompanyIdAndTenantId(c.getTaxNum(), null, null, null, "none" + unique(), false, null, 1)).isEmpty();
        assertThat(orgService.findByTenantIdAndCompanyId(tenantId, c.getCompanyId())).extracting(OrgStruct::getOrgId)
                .containsExactly(c.getOrgId());
        OrgCompanyQueryBo bo = new OrgCompanyQueryBo();
        bo.setTenantId(tenantId);
        bo.setTaxNum(c.getTaxNum());
        assertThat(orgService.findOrgCompanyByTaxNum(bo)).singleElement().satisfies(dto -> {
            assertThat(dto.getOrgId()).isEqualTo(c.getOrgId());
            assertThat(dto.getCompanyNos()).isEmpty();
        });
        // Takes the tenant id as a string.
        assertThat(orgService.listFromCms(String.valueOf(tenantId), c.getTaxNum())).singleElement()
                .satisfies(cms -> assertThat(cms.getCompanyName()).isEqualTo(c.getCompanyName()));
        OrgStruct info = orgService.info(tenantId, d.getOrgId());
        assertThat(info.getParentName()).isEqualTo(c.getOrgName());
    }

    @Test
    void companyOrgsAreSavedAppliedForAndDisabled() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        long rootId = orgStructDao.findRootIdsByTenantId(tenantId).get(0);
        Company saved = orgService.saveCompany(tenantId, company());
        OrgStruct savedOrg = orgService.findByTenantIdAndCompanyId(tenantId, saved.getCompanyId()).get(0);
        assertThat(savedOrg.getOrgType()).isEqualTo(OrgType.COMPANY);
        // Saved with no parent, the company org sits straight under the root, so its path is
        // root#id$.
        assertThat(parentIds(savedOrg.getOrgId())).isEqualTo(rootId + "#" + savedOrg.getOrgId() + "$");
        assertThat(tenantCompanyRelDao.existsByTenantIdAndCompanyId(tenantId, saved.getCompanyId())).isTrue();

        Company async = orgService.saveCompanyAsync(tenantId, rootId, company());
        OrgStruct asyncOrg = orgService.findByTenantIdAndCompanyId(tenantId, async.getCompanyId()).get(0);
        // Checked right after the call without polling, so the fixture's user is bound by the time
        // saveCompanyAsync returns.
        assertThat(orgUserRelDao.findUserIdByTenantIdAndOrgId(tenantId, asyncOrg.getOrgId())).containsExactly(fixture.user.getId());
        orgService.deleteByTenantIdAndCompanyId(tenantId, async.getCompanyId());
        // Deleting by company id disables the org instead of removing it, and takes its users
        // away.
        assertThat(orgStructDao.findById(asyncOrg.getOrgId()).orElseThrow().getStatus()).isZero();
        assertThat(orgUserRelDao.findUserIdByTenantIdAndOrgId(tenantId, asyncOrg.getOrgId())).isEmpty();

        OrgModel.Request.Save apply = new OrgModel.Request.Save();
        apply.setTenantId(tenantId);
        apply.setOrgName("申请" + unique());
        apply.setCompany(company());
        apply.setWithApplication(true);
        OrgStruct pending = orgService.create(apply);
        assertThat(pending.getOrgType()).isEqualTo(OrgType.COMPANY);
        // An org made with an application waits disabled, with audit status 0 and no company id
        // until it is approved.
        assertThat(pending.getStatus()).isZero();
        assertThat(pending.getAuditStatus()).isZero();
        assertThat(pending.getCompanyId()).isNull();
        assertThat(companyApplyService.findByTenantIdAndTaxNum(tenantId, apply.getCompany().getTaxNum())).isPresent();
        // With the code cleared, the refusal expected is the pending application for the same tax
        // number.
        apply.setOrgCode(null);
        assertThatThrownBy(() -> orgService.create(apply)).hasMessage("税号为:" + apply.getCompany().getTaxNum() + "公司已申请，待审批");
        apply.setOrgName("申请" + unique());
        apply.setCompany(company());
        OrgStruct pendingAsync = orgService.createAsync(apply);
        // createAsync also stores an application, linked to the pending org's id.
        assertThat(companyApplyService.findByTenantIdAndTaxNum(tenantId, apply.getCompany().getTaxNum()).orElseThrow().getOrgId())
                .isEqualTo(pendingAsync.getOrgId());

        OrgModel.Request.Save batch = new OrgModel.Request.Save();
        batch.setTenantId(tenantId);
        batch.setOrgCode("o" + unique());
        batch.setOrgName("批量" + unique());
        batch.setOrgType(OrgType.NORMAL);
        assertThat(orgService.saveWithResult(tenantId, List.of(batch))).singleElement()
                .satisfies(org -> assertThat(org.getOrgCode()).isEqualTo(batch.getOrgCode()));
        orgService.changeRootName(tenantId, "根" + unique());
        assertThat(orgService.findIdByTenantIdAndCode(tenantId, batch.getOrgCode())).isNotNull();
        // A name already used in the tenant makes checkName answer false.
        assertThat(orgService.checkName(tenantId, batch.getOrgName())).isFalse();
    }

    @Test
    void importedRowsKeepTheParentTypeAndVirtualOrgRules() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        OrgStruct root = orgStructDao.findById(orgStructDao.findRootIdsByTenantId(tenantId).get(0)).orElseThrow();
        OrgStruct parent = org(tenantId, null, OrgType.NORMAL);
        OrgStruct linked = org(tenantId, parent.getOrgId(), OrgType.NORMAL);
        OrgVirtual virtual = new OrgVirtual();
        virtual.setTenantId(tenantId);
        virtual.setOrgStructId(linked.getOrgId());
        // Linking a virtual org to linked is what makes the disabling row below be refused.
        orgVirtualDao.saveAndFlush(virtual);
        OrgModel.Request.ExcelModel row = new OrgModel.Request.ExcelModel();
        row.setOrgCode(linked.getOrgCode());
        row.setOrgName(linked.getOrgName());
        row.setParentOrgCode(parent.getOrgCode());
        row.setOrgType(OrgType.NORMAL.value());
        row.setStatus(0);
        // Status 0 in the row asks to disable an org with a virtual org, which is refused.
        assertThatThrownBy(() -> orgService.saveSingle(tenantId, new HashMap<>(), row, parent))
                .hasMessage("该组织(" + linked.getOrgId() + ")状态不能停用，已关联虚拟组织");
        // With the root as parent, the same row is refused because a NORMAL org may not sit there;
        // the message ends with the row's org code.
        assertThatThrownBy(() -> orgService.saveSingle(tenantId, new HashMap<>(), row, root))
                .hasMessage("父组织是母公司，子组织必须是公司或者母公司" + linked.getOrgCode());
    }

    @Test
    void currentUserLoadsTheOrgsBelowItsOwn() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        long rootId = orgStructDao.findRootIdsByTenantId(tenantId).get(0);
        OrgStruct a = org(tenantId, null, OrgType.NORMAL);
        OrgStruct c = org(tenantId, a.getOrgId(), OrgType.COMPANY);
        User other = member(fixture).user;
        // The member is bound to a only, so what that user sees starts at a.
        orgService.bindUsers(tenantId, a.getOrgId(), bindUsers(other.getId()));
        AuthorizedUser current = new AuthorizedUser();
        current.setId(other.getId());
        current.setTenantId(tenantId);
        UserInfoHolder.put(current);
        try {
            assertThat(orgService.lazyLoadCurrentUserOrgTrees(new OrgModel.Request.Query())).extracting(OrgStruct::getOrgId)
                    .containsExactlyInAnyOrder(a.getOrgId(), c.getOrgId());
            assertThat(orgService.lazyLoadCurrentUserOrgRoots(new OrgModel.Request.Query())).singleElement().satisfies(root -> {
                assertThat(root.getOrgId()).isEqualTo(rootId);
                // The root is still listed as the way down, with one child, a.
                assertThat(root.getChildrenCount()).isEqualTo(1L);
            });
            OrgModel.Request.Query children = new OrgModel.Request.Query();
            children.setParentId(a.getOrgId());
            assertThat(orgService.lazyLoadCurrentUserOrgChildren(children)).extracting(OrgStruct::getOrgId).containsExactly(c.getOrgId());
            OrgModel.Request.TreeQuery byName = new OrgModel.Request.TreeQuery();
            byName.setTenantId(tenantId);
            byName.setOrgName(c.getOrgName());
            // A name search returns the match c with its ancestors a and the root.
            assertThat(orgService.lazyLoadCurrentUserOrgDescendants(byName)).extracting(OrgStruct::getOrgId)
                    .containsExactlyInAnyOrder(c.getOrgId(), a.getOrgId(), rootId);
        } finally {
            // Cleared in finally, so the user set here does not stay in the holder when an
            // assertion fails.
            UserInfoHolder.clear();
        }
    }

    @Test
    void usersAreBoundAndInheritedFromParents() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        OrgStruct a = org(tenantId, null, OrgType.NORMAL);
        // A GROUP org with parent 0, used below to show it takes no users from a.
        OrgStruct group = org(tenantId, 0L, OrgType.GROUP);
        // Waits for the fixture's user to be bound to a before adding the member, so a ends with
        // both.
        awaitFixtureUser(fixture, a);
        User other = member(fixture).user;
        orgService.bindUsers(tenantId, a.getOrgId(), bindUsers(other.getId()));
        assertThat(orgUserRelDao.findUserIdByTenantIdAndOrgId(tenantId, a.getOrgId())).containsExactlyInAnyOrder(fixture.user.getId(), other.getId());

        OrgStruct child = org(tenantId, a.getOrgId(), OrgType.NORMAL);
        // The child takes its parent's users later, so it is polled until both are there.
        await(() -> orgUserRelDao.findUserIdByTenantIdAndOrgId(tenantId, child.getOrgId()), ids -> ids.size() == 2, Duration.ofSeconds(10));
        assertThat(orgUserRelDao.findUserIdByTenantIdAndOrgId(tenantId, child.getOrgId()))
                .containsExactlyInAnyOrder(fixture.user.getId(), other.getId());
        assertThat(orgUserRelDao.findUserIdByTenantIdAndOrgId(tenantId, group.getOrgId())).isEmpty();

        OrgModel.Request.BindUsers overwrite = bindUsers(fixture.user.getId());
        overwrite.setOverwrite(true);
        // With overwrite set, a keeps only the users in this request and the member is removed.
        orgService.bindUsers(a.getOrgId(), overwrite);
        assertThat(orgUserRelDao.findUserIdByTenantIdAndOrgId(tenantId, a.getOrgId())).containsExactly(fixture.user.getId());
        // Under another tenant's id the org is not found.
        assertThatThrownBy(() -> orgService.bindUsers(tenantId + 1, a.getOrgId(), bindUsers(other.getId())))
                .hasMessage("未找到组织实体(" + a.getOrgId() + ")");
    }

    @Test
    void parentIdsAreRebuilt() throws Exception {
        Fixture fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        long rootId = orgStructDao.findRootIdsByTenantId(tenantId).get(0);
        OrgStruct a = org(tenantId, null, OrgType.NORMAL);
        OrgStruct c = org(tenantId, a.getOrgId(), OrgType.COMPANY);
        String path = rootId + "#" + a.getOrgId() + "-" + c.getOrgId() + "$";
        String corrupt = "update org_struct set parent_ids = ? where org_id = ?";
        jdbc.update(corrupt, "x", a.getOrgId());
        jdbc.update(corrupt, "y", c.getOrgId());
        // Rebuilding a alone also fixes its child c, checked without polling.
        orgParentIdsService.rebuildOneOrg(orgStructDao.findById(a.getOrgId()).orElseThrow());
        assertThat(parentIds(c.getOrgId())).isEqualTo(path);

        jdbc.update(corrupt, "z", rootId);
        jdbc.update(corrupt, "y", c.getOrgId());
        // Rebuilding the whole tenant finishes later, so c is polled; the root, with nothing above
        // it, goes back to "root#".
        orgParentIdsService.rebuildParentIds(tenantId);
        await(() -> parentIds(c.getOrgId()), path::equals, Duration.ofSeconds(10));
        assertThat(parentIds(rootId)).isEqualTo(rootId + "#");
    }

    private static OrgModel.Request.BindUsers bindUsers(Long... userIds) {
        OrgModel.Request.BindUsers bind = new OrgModel.Request.BindUsers();
        // Set.of throws on duplicate or null ids, so each id may be given only once.
        bind.setUserIds(Set.of(userIds));
        return bind;
    }
}
