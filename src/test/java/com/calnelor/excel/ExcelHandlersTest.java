/*
 * Runs the role, org and user spreadsheet handlers through ImportFileService and the export
 * service, which pick a handler by business type. Imports start with a business type string and
 * are awaited through their file-store record. Exports start through the inherited export helper
 * with a query naming the sheets. Sheet contents are compared cell by cell, so header titles and
 * column order are pinned too, and the last test shows that a type with no handler for the
 * requested direction is refused.
 */
package com.calnelor.excel;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.excel.ExcelBook;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

/** The import and export handlers that a business type reaches through the file services. */
class ExcelHandlersTest extends ExcelTest {

    /**
     * Sheet name that also sits above every column title in the role-account import.
     */
    private static final String ROLE_ACCOUNT_SHEET = "批量角色授权账号";

    @Autowired
    private ImportFileService importFileService;
    @Autowired
    private RoleService roleService;
    @Autowired
    private RoleUserRelDao roleUserRelDao;

    private Role role(Fixture fixture) {
        return roleService.create(roleCreate(fixture.tenant.getTenantId()));
    }

    /**
     * Each head entry is a two-level title, the sheet name over the column name, so the sheet gets
     * two title rows before the data. The file goes to the ROLE_BIND_ACCOUNT_IMPORT handler, and
     * the finished store record is returned.
     */
    private ExcelFileStore importRoleAccounts(Fixture fixture, List<List<String>> rows) throws InterruptedException {
        List<List<String>> head = List.of(List.of(ROLE_ACCOUNT_SHEET, "操作"), List.of(ROLE_ACCOUNT_SHEET, "账号"), List.of(ROLE_ACCOUNT_SHEET, "角色代码"));
        MockMultipartFile file = workbook(ROLE_ACCOUNT_SHEET, head, rows);
        return awaitStore(importFileService.createAndSaveFile(file, "ROLE_BIND_ACCOUNT_IMPORT", fixture.user.getId(), fixture.tenant.getTenantId()).getId());
    }

    /**
     * Reads the role ids bound to the fixture's user from the DAO, to see what an import changed.
     */
    private List<Long> roleIdsOf(Fixture fixture) {
        return roleUserRelDao.findByUserId(fixture.user.getId()).stream().map(RoleUserRel::getRoleId).toList();
    }

    @Test
    void roleAccountImportBindsAndUnbindsAndReportsBadRows() throws Exception {
        Fixture fixture = tenantWithUser();
        Role role = role(fixture);

        // One good bind, then an empty account, an operation that is neither bind nor unbind, and
        // an account and role code that both don't exist.
        ExcelFileStore store = importRoleAccounts(fixture, List.of(
                List.of("绑定", fixture.username, role.getCode()),
                List.of("绑定", "", role.getCode()),
                List.of("授权", fixture.username, role.getCode()),
                List.of("绑定", "none" + fixture.username, "none" + role.getCode())));

        assertThat(store.getStatus()).isEqualTo(ExcelService.STATUS_SUCCESS);
        assertThat(store.getSuccessSize()).isEqualTo(1);
        assertThat(store.getFailSize()).isEqualTo(3);
        // With two title rows the data start at row 3, so the four rows report as 3 to 6. A row
        // with several faults lists them all, joined by a semicolon.
        assertThat(sheet(store.getTargetFileId(), ROLE_ACCOUNT_SHEET)).containsExactly(
                List.of("行号", "结果", "信息"),
                List.of("3", "成功"),
                List.of("4", "失败", "账号不能为空"),
                List.of("5", "失败", "操作类型不正确，操作类型应该为:{绑定,解绑}"),
                List.of("6", "失败", "账号\"none" + fixture.username + "\"不存在;角色代码\"none" + role.getCode() + "\"不存在"));
        assertThat(roleIdsOf(fixture)).contains(role.getId());

        // A second import with the unbind operation removes the role just bound.
        store = importRoleAccounts(fixture, List.of(List.of("解绑", fixture.username, role.getCode())));
        assertThat(store.getSuccessSize()).isEqualTo(1);
        assertThat(roleIdsOf(fixture)).doesNotContain(role.getId());
    }

    @Test
    void roleExportWritesTheRolesResourcesetsAndAccounts() throws Exception {
        Fixture fixture = tenantWithUser();
        Role role = role(fixture);
        Resourceset resourceset = resourceset();
        // Gives the role a resource set and the fixture's user, so both export sheets have a row
        // for it.
        RoleModel.Request.BindResourceSets bind = new RoleModel.Request.BindResourceSets();
        bind.setResourcesetIds(List.of(resourceset.getResourcesetId()));
        roleService.bindResourceSets(role.getId(), bind);
        roleService.bindUsers(role.getId(), List.of(fixture.user.getId()), false);
        RoleModel.Request.Export query = new RoleModel.Request.Export();
        query.setSheets(List.of("角色功能对照表", "角色授权列表"));

        ExcelFileStore store = export(fixture, ExcelConfigBusinessType.ROLE_EXCEL_FILE, query);

        assertThat(store.getStatus()).isEqualTo(ExcelService.STATUS_SUCCESS);
        // Uses contains rather than containsExactly because the tenant also has its admin role, as
        // the user export shows.
        assertThat(sheet(store.getTargetFileId(), "角色功能对照表")).contains(
                List.of(role.getCode(), role.getName(), "", resourceset.getResourcesetCode(), resourceset.getResourcesetName()));
        assertThat(sheet(store.getTargetFileId(), "角色授权列表")).contains(
                List.of(role.getCode(), role.getName(), fixture.username, "", "", fixture.user.getUserName(), fixture.user.getUserCode()));
    }

    @Test
    void orgExportWritesTheOrgsAndTheirCompanies() throws Exception {
        Fixture fixture = tenantWithUser();
        OrgStruct company = companyOrg(fixture, false);
        OrgModel.Request.Query query = new OrgModel.Request.Query();
        query.setTenantId(fixture.tenant.getTenantId());
        query.setSheets(List.of("组织", "公司"));

        ExcelFileStore store = export(fixture, ExcelConfigBusinessType.ORG_IMPORT, query);

        assertThat(store.getStatus()).isEqualTo(ExcelService.STATUS_SUCCESS);
        // The org sheet lists only the company org, with the tenant code as its parent code; the
        // company sheet repeats its name and tax number.
        assertThat(sheet(store.getTargetFileId(), "组织")).containsExactly(
                List.of("组织代码", "组织名称", "组织描述", "组织类型", "上级组织代码", "公司名称", "公司税号", "公司代码", "公司编号", "状态", "终端开关"),
                List.of(company.getOrgCode(), company.getOrgName(), "", "1", fixture.tenant.getTenantCode(), company.getCompanyName(), company.getTaxNum(), "", "", "1", "0"));
        assertThat(sheet(store.getTargetFileId(), "公司")).containsExactly(
                List.of("公司代码", "公司名称", "公司税号"),
                List.of("", company.getCompanyName(), company.getTaxNum()));
    }

    @Test
    void userExportWritesTheTenantsUsersWithTheirOrgsAndRoles() throws Exception {
        Fixture fixture = tenantWithUser();
        Role role = role(fixture);
        roleService.bindUsers(role.getId(), List.of(fixture.user.getId()), false);
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantId(fixture.tenant.getTenantId());

        ExcelFileStore store = export(fixture, ExcelConfigBusinessType.USER_IMPORT, query);

        assertThat(store.getStatus()).isEqualTo(ExcelService.STATUS_SUCCESS);
        assertThat(store.getSuccessSize()).isEqualTo(1);
        List<List<String>> users = sheet(store.getTargetFileId(), "人员基本信息");
        // One title row and one user row; the user's row begins with the account name.
        assertThat(users).hasSize(2);
        assertThat(users.get(1)).startsWith(fixture.username);
        assertThat(users.get(1)).contains(fixture.user.getUserCode(), fixture.user.getUserName(), "1");
        // The single org relation row ends after the tenant's code and name, with no tax number or
        // company number cells.
        assertThat(sheet(store.getTargetFileId(), "人员和组织关系")).containsExactly(
                List.of("账号", "邮箱", "手机号", "组织代码", "组织名称", "税号", "公司编号"),
                List.of(fixture.username, "", "", fixture.tenant.getTenantCode(), fixture.tenant.getTenantName()));
        // Any order is accepted: besides the role bound here, the user holds the tenant's admin
        // role.
        assertThat(sheet(store.getTargetFileId(), "人员和角色")).containsExactlyInAnyOrder(
                List.of("账号", "邮箱", "手机号", "角色代码", "角色名称"),
                List.of(fixture.username, "", "", "admin", "租户管理员"),
                List.of(fixture.username, "", "", role.getCode(), role.getName()));
    }

    @Test
    void paramsSetOnTheBuilderReachTheBook() {
        // The param set on the builder must be readable from the built book under the same key.
        ExcelBook.Builder builder = ExcelBook.builder();
        builder.param("P_QUERY", "query");
        assertThat((String) builder.build().getParam("P_QUERY")).isEqualTo("query");
    }

    @Test
    void businessTypesWithoutHandlerAreRefused() {
        // COMPANY_UPDATE_CONFIG has no import handler, and ROLE_BIND_ACCOUNT_IMPORT, though
        // imported above, has no export handler; both are refused with a message naming the type.
        MockMultipartFile file = workbook("公司批量修改", titles("公司税号"), List.of(List.of("91")));
        assertThat(catchThrowable(() -> importFileService.createAndSaveFile(file, "COMPANY_UPDATE_CONFIG", 0L, 0L)))
                .hasMessage("业务类型(COMPANY_UPDATE_CONFIG)不支持导入");
        assertThat(catchThrowable(() -> exportFileService.asyncExcelExport(Map.of(), ExcelConfigBusinessType.ROLE_BIND_ACCOUNT_IMPORT)))
                .hasMessage("业务类型(ROLE_BIND_ACCOUNT_IMPORT)不支持导出");
    }
}
