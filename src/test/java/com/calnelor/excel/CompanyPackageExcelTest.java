/*
 * Exercises the company service-package spreadsheet endpoints over HTTP: a synchronous import, a
 * plain and an async export, and an async upload. Imports bind service packages to companies row
 * by row and return a result sheet with one line per data row. Exports read bindings made through
 * CompanyServicePackageService. Async calls return a file-store record whose id awaitStore
 * resolves before its counts and files are checked, and after each import the DAO is read to
 * confirm which rows actually bound a package.
 */
package com.calnelor.excel;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.business.company.service.CompanyServicePackageService;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.ServicePackage;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

class CompanyPackageExcelTest extends ExcelTest {

    private static final String PACKAGES = GLOBAL + "/companies/packages";

    @Autowired
    private CompanyServiceRelDao companyServiceRelDao;
    @Autowired
    private CompanyServicePackageService companyServicePackageService;

    /**
     * Builds an import sheet with three columns, tenant code, company tax number and service
     * package code; each inner list is one data row.
     */
    private MockMultipartFile packageWorkbook(List<List<String>> rows) {
        return workbook("公司服务包", titles("租户代码", "公司税号", "产品服务包代码"), rows);
    }

    /**
     * Reads the package ids bound to the company in the fixture's tenant straight from the DAO, to
     * check what an import really did.
     */
    private List<Long> boundPackageIds(Fixture fixture, OrgStruct company) {
        return companyServiceRelDao.findByTenantIdAndCompanyId(fixture.tenant.getTenantId(), company.getCompanyId()).stream()
                .map(CompanyServiceRel::getServicePackageId).toList();
    }

    /**
     * Binds one package to the company by tax number within the fixture's tenant, as setup for the
     * export tests.
     */
    private void bind(Fixture fixture, OrgStruct company, ServicePackage servicePackage) {
        CompanyModel.Request.BindTaxNumAndPackage bind = new CompanyModel.Request.BindTaxNumAndPackage();
        bind.setTaxNum(company.getTaxNum());
        bind.setPackageIds(Set.of(servicePackage.getServicePackageId()));
        companyServicePackageService.bindCompanyAndPackage(fixture.tenant.getTenantId(), bind);
    }

    @Test
    void importBindsGoodRowsAndReportsTheRowMissingAField() throws Exception {
        Fixture fixture = tenantWithUser();
        OrgStruct company = companyOrg(fixture, false);
        ServicePackage servicePackage = servicePackage();
        String tenantCode = fixture.tenant.getTenantCode();

        // Row two is valid; row three has an empty tax number and must fail without stopping the
        // good row.
        JsonNode body = call(multipart(PACKAGES + "/import").file(packageWorkbook(List.of(
                List.of(tenantCode, company.getTaxNum(), servicePackage.getServicePackageCode()),
                List.of(tenantCode, "", servicePackage.getServicePackageCode())))), fixture.token, null);

        assertThat(body.path("message").asText()).isEqualTo("导入完成，成功1条，失败1条");
        // Result rows are numbered as in the sheet, where the title row is 1, so data rows start
        // at 2; a successful row has no message cell.
        assertThat(sheet(body.path("result").asLong(), "公司服务包")).containsExactly(
                List.of("行号", "结果", "信息"),
                List.of("2", "成功"),
                List.of("3", "失败", "公司税号不能为空"));
        assertThat(boundPackageIds(fixture, company)).containsExactly(servicePackage.getServicePackageId());
    }

    @Test
    void importReportsUnknownTenantsPackagesAndCompanies() throws Exception {
        Fixture fixture = tenantWithUser();
        OrgStruct company = companyOrg(fixture, false);
        ServicePackage servicePackage = servicePackage();
        String tenantCode = fixture.tenant.getTenantCode();
        String code = servicePackage.getServicePackageCode();

        // Each row breaks one field: an unknown tenant code, a list of two comma-separated package
        // codes whose second is unknown, and an unknown tax number.
        JsonNode body = call(multipart(PACKAGES + "/import").file(packageWorkbook(List.of(
                List.of("none" + tenantCode, company.getTaxNum(), code),
                List.of(tenantCode, company.getTaxNum(), code + ",none" + code),
                List.of(tenantCode, "none" + company.getTaxNum(), code)))), fixture.token, null);

        assertThat(body.path("message").asText()).isEqualTo("导入完成，成功0条，失败3条");
        assertThat(sheet(body.path("result").asLong(), "公司服务包")).containsExactly(
                List.of("行号", "结果", "信息"),
                List.of("2", "失败", "租户代码【none" + tenantCode + "】不存在"),
                List.of("3", "失败", "产品服务包代码【none" + code + "】不存在"),
                List.of("4", "失败", "租户(" + fixture.tenant.getTenantId() + ")下未找到税号为(none" + company.getTaxNum() + ")的公司"));
        // Nothing is bound, so the row with one known and one unknown package code binds neither
        // of them.
        assertThat(boundPackageIds(fixture, company)).isEmpty();
    }

    @Test
    void exportWritesTheBoundPackagesOfTheCompanies() throws Exception {
        Fixture fixture = tenantWithUser();
        OrgStruct company = companyOrg(fixture, false);
        ServicePackage servicePackage = servicePackage();
        // Both id lists are sent; before any binding exists, the export is refused for lack of
        // companies.
        Map<String, Object> export = Map.of("companyIds", List.of(company.getCompanyId()), "tenantIds", List.of(fixture.tenant.getTenantId()));
        assertThat(refusal(post(PACKAGES + "/export"), fixture.token, export)).isEqualTo("导出失败，没有获取到公司");

        bind(fixture, company, servicePackage);
        JsonNode body = call(post(PACKAGES + "/export"), fixture.token, export);

        assertThat(sheet(body.path("result").asLong(), "公司服务包导出列表")).containsExactly(
                List.of("租户代码", "公司税号", "产品服务包代码", "状态"),
                List.of(fixture.tenant.getTenantCode(), company.getTaxNum(), servicePackage.getServicePackageCode(), "启用"));
        // Each request lacks one of the two lists and is refused with a message naming the missing
        // one.
        assertThat(refusal(post(PACKAGES + "/export"), fixture.token, Map.of("tenantIds", List.of(1)))).isEqualTo("未选择公司");
        assertThat(refusal(post(PACKAGES + "/export"), fixture.token, Map.of("companyIds", List.of(1)))).isEqualTo("未选择租户");
    }

    @Test
    void asyncExportRecordsTheExportedFile() throws Exception {
        Fixture fixture = tenantWithUser();
        OrgStruct company = companyOrg(fixture, false);
        ServicePackage servicePackage = servicePackage();
        bind(fixture, company, servicePackage);
        Map<String, Object> export = Map.of("sheets", List.of("公司服务包"),
                "companyIds", List.of(company.getCompanyId()), "tenantIds", List.of(fixture.tenant.getTenantId()));

        // The async export answers with the file-store record. Its business type reads
        // COMPANY_PACKAGE_IMPORT, and the record keeps the caller's tenant and user and one
        // exported row.
        JsonNode body = call(post(PACKAGES + "/async-export"), fixture.token, export);

        assertThat(body.path("result").path("businessType").asText()).isEqualTo("COMPANY_PACKAGE_IMPORT");
        ExcelFileStore store = awaitStore(body.path("result").path("id").asLong());
        assertThat(store.getStatus()).isEqualTo(ExcelService.STATUS_SUCCESS);
        assertThat(store.getTenantId()).isEqualTo(fixture.tenant.getTenantId());
        assertThat(store.getUserId()).isEqualTo(fixture.user.getId());
        assertThat(store.getSuccessSize()).isEqualTo(1);
        assertThat(sheet(store.getTargetFileId(), "公司服务包")).containsExactly(
                List.of("租户代码", "公司税号", "产品服务包代码", "状态"),
                List.of(fixture.tenant.getTenantCode(), company.getTaxNum(), servicePackage.getServicePackageCode(), "启用"));
        // Without a sheets list, the async export is refused.
        assertThat(refusal(post(PACKAGES + "/async-export"), fixture.token,
                Map.of("companyIds", List.of(1), "tenantIds", List.of(1)))).isEqualTo("请选择SheetName");
    }

    @Test
    void uploadImportsAsynchronouslyAndRecordsTheResultFile() throws Exception {
        Fixture fixture = tenantWithUser();
        OrgStruct company = companyOrg(fixture, false);
        ServicePackage servicePackage = servicePackage();
        String tenantCode = fixture.tenant.getTenantCode();

        // The upload goes to a separate endpoint and runs in the background. The response carries
        // the store id and the uploaded file's id, and the store keeps the latter as its source.
        JsonNode body = call(multipart(GLOBAL + "/companypackage/file/excel").file(packageWorkbook(List.of(
                List.of(tenantCode, company.getTaxNum(), servicePackage.getServicePackageCode()),
                List.of(tenantCode, company.getTaxNum(), "")))), fixture.token, null);

        ExcelFileStore store = awaitStore(body.path("result").path("id").asLong());
        assertThat(store.getSourceFileId()).isEqualTo(body.path("result").path("fileId").asLong());
        assertThat(store.getStatus()).isEqualTo(ExcelService.STATUS_SUCCESS);
        assertThat(store.getTenantId()).isEqualTo(fixture.tenant.getTenantId());
        assertThat(store.getSuccessSize()).isEqualTo(1);
        assertThat(store.getFailSize()).isEqualTo(1);
        // The result file has the same layout as the synchronous import; here the row with an
        // empty package code fails.
        assertThat(sheet(store.getTargetFileId(), "公司服务包")).containsExactly(
                List.of("行号", "结果", "信息"),
                List.of("2", "成功"),
                List.of("3", "失败", "产品服务包代码不能为空"));
        assertThat(boundPackageIds(fixture, company)).containsExactly(servicePackage.getServicePackageId());
    }
}
