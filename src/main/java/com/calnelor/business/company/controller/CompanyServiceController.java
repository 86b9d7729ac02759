/*
 * Manages which service packages a company has and exposes them over HTTP. It binds packages to
 * companies in three request shapes, changes package status, unbinds or deletes packages, and
 * shows one company's packages. It also moves package assignments in and out of Excel. Most
 * methods are thin calls into CompanyServicePackageService. The detail view instead joins an
 * OrgService lookup with a ServicePackageService query. The Excel paths split two ways: older
 * synchronous ones through ExcelService and FileService, and asynchronous ones that create an
 * ExcelFileStore record through ImportFileService or ExportFileService and return its id.
 */
package com.calnelor.business.company.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.company.CompanyServiceApi;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.api.model.CompnayResourceSetModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.business.company.service.CompanyServicePackageService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.excel.QueryParam;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.file.service.FileService;
import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.domain.company.CompanyPackageExportDto;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.ServicePackage;
import com.calnelor.tenant.core.exception.UnknownException;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import io.geewit.core.jackson.view.View;
import io.geewit.web.utils.JsonUtils;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Api(value = "公司服务包相关接口", description = "公司服务包相关接口")
@Controller
public class CompanyServiceController implements CompanyServiceApi {
    private final CompanyServicePackageService companyServicePackageService;

    private final OrgService orgService;

    private final ServicePackageService servicePackageService;

    /**
     * Only the synchronous import and export endpoints use these two services.
     */
    private final ExcelService excelService;
    private final FileService fileService;

    /**
     * 导入文件服务
     */
    private final ImportFileService importFileService;

    /**
     * 导出文件服务
     */
    private final ExportFileService exportFileService;

    /**
     * This is an instance field, not a static one. Only bindCompanyPackages and the synchronous
     * export write to it.
     */
    Logger logger = LoggerFactory.getLogger(CompanyServiceController.class);

    public CompanyServiceController(final CompanyServicePackageService companyServicePackageService, final OrgService orgService,
                                    final ServicePackageService servicePackageService,
                                    final ExcelService excelService,
                                    final FileService fileService,
                                    final ImportFileService importFileService,
                                    final ExportFileService exportFileService
    ) {
        this.companyServicePackageService = companyServicePackageService;
        this.orgService = orgService;
        this.servicePackageService = servicePackageService;
        this.excelService = excelService;
        this.fileService = fileService;
        this.importFileService = importFileService;
        this.exportFileService = exportFileService;

    }

    /**
     * 绑定公司和服务包2.0-7
     * @param companyPackageBindRequest
     * @return
     */
    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation(value = "绑定公司和服务包2.0-7", notes = "如果服务包不存在就用功能集合创建服务包")
    @JsonView(View.Page.class)
    @Override
    public ResponseEntity<String> bindCompanyResourceSet(final List<CompnayResourceSetModel.Request.CompanyPackageBind> companyPackageBindRequest) {
        // The whole list goes to the service in one call, so this controller does not set how a
        // partial failure across entries is handled.
        companyServicePackageService.createServicePackageAndBindCompanyFromResourceSet(companyPackageBindRequest);

        return ResponseEntity.ok("绑定成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation("公司绑定服务包")
    @JsonView(View.Page.class)
    @Override
    public ResponseEntity<String> bindPackages(final Long tenantId, final CompanyModel.Request.BindTaxNumAndPackage bindPackage) {

        // tenantId is a boxed Long and is passed on without a null check.
        companyServicePackageService.bindCompanyAndPackage(tenantId, bindPackage);

        return ResponseEntity.ok("绑定成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation("公司绑定服务包")
    @Override
    public ResponseEntity<String> bindCompanyPackages(final CompanyModel.Request.BindCompanyPackages bindCompanyPackages) {
        // The full request is logged as JSON before the id check below, so requests that are then
        // rejected are logged too.
        logger.info("bindCompanyPackages==={}", JsonUtils.toJson(bindCompanyPackages));

        // At least one form of company id is required. For example, companyId null with an empty
        // companyIds list throws, while companyId 5 with an empty list, or a null companyId with a
        // list of ids, proceeds.
        if (bindCompanyPackages.getCompanyId() == null && CollectionUtils.isEmpty(bindCompanyPackages.getCompanyIds())) {
            throw new IllegalArgumentException("公司id不能为空");
        }

        companyServicePackageService.bindCompanyPackages(bindCompanyPackages);

        return ResponseEntity.ok("绑定成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:read")
    @ApiOperation("获取公司服务包详情")
    @Override
    public ResponseEntity<CompanyModel.Request.CompanyPackageDetail> info(final long tenantId, final long companyId) {
        OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
        orgQuery.setTenantId(tenantId);
        orgQuery.setCompanyId(companyId);

        // The org is looked up first, so an unknown tenant and company pairing fails with
        // IllegalArgumentException before any package query runs.
        OrgStruct org = orgService.findOne(orgQuery).orElseThrow(() -> new IllegalArgumentException("找不到对应的组织信息"));

        ServicePackageModel.Request.Query packageQuery = new ServicePackageModel.Request.Query();
        packageQuery.setTenantId(tenantId);
        packageQuery.setCompanyId(companyId);
        packageQuery.setWithExtendParams("resourcesets");
        // Sort.unsorted leaves the package order to the service. The query is filtered by both
        // tenantId and companyId.
        List<ServicePackage> packages = servicePackageService.list(packageQuery, Sort.unsorted());

        CompanyModel.Request.CompanyPackageDetail<ServicePackage> companyPackageDetail = new CompanyModel.Request.CompanyPackageDetail<>();
        companyPackageDetail.setCompanyId(companyId);
        // The company and tenant names come from the org record, not from the packages, so a
        // company with no packages still gets a filled-in detail.
        companyPackageDetail.setCompanyName(org.getCompanyName());
        companyPackageDetail.setTenantId(tenantId);
        companyPackageDetail.setTenantName(org.getTenantName());
        companyPackageDetail.setPackages(packages);
        return ResponseEntity.ok(companyPackageDetail);
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation("修改公司服务包状态")
    @Override
    public ResponseEntity<String> changeCompanyServiceStatus(final Long companyId, final Long tenantId, final CompanyModel.Request.ChangeCompanyPackageStatus changePackageStatus) {
        // The service takes tenantId before companyId, the reverse of this method's own parameter
        // order. Keep that order when editing either signature.
        companyServicePackageService.changeCompanyServiceStatus(tenantId,companyId, changePackageStatus.getServicePackageIds(),
                changePackageStatus.getStatus(), changePackageStatus.getOperateReason());
        return ResponseEntity.ok("修改成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation("根据租户id和公司id批量修改公司服务包状态")
    @Override
    public ResponseEntity<String> changeStatus(final CompanyModel.Request.ChangePackageStatus changePackageStatus) {
        // Unlike the method above, every package of the tenant and company pair is changed, and
        // all values are read from the request body.
        companyServicePackageService.changeStatusByTenantIdAndCompanyId(changePackageStatus.getTenantId(),
                changePackageStatus.getCompanyId(), changePackageStatus.getStatus(), changePackageStatus.getOperateReason());
        return ResponseEntity.ok("修改成功");
    }

    @ResponseBody
    @ApiOperation("解绑公司服务包")
    @Override
    public ResponseEntity<String> delete(final long id) {
        // The single id is given to unbindCompanyPackages, and the service decides which binding
        // it names.
        companyServicePackageService.unbindCompanyPackages(id);
        return ResponseEntity.ok("解绑成功");
    }

    @ResponseBody
    @ApiOperation("删除公司服务包")
    @Override
    public ResponseEntity<String> deleteByCompanyIdAndTenantId(final Long companyId, final Long tenantId) {
        companyServicePackageService.deleteByCompanyIdAndTenantId(companyId, tenantId);
        // Success returns ok with no message body, unlike the other mutating endpoints.
        return ResponseEntity.ok();
    }

    /**
     * 导入公司服务包excel
     * @param file
     * @return
     */
    @AuthorizedDefinition(resources="xforce:business:company-service-package:save")
    @ApiOperation( "导入公司服务包excel")
    @RequestMapping(name = "导入公司服务包excel",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/packages/import",
            produces = "application/json",
            method = RequestMethod.POST)
    @Override
    @ResponseBody
    @Deprecated
    public ResponseEntity batchImport(@RequestParam(value = "file") MultipartFile file) {
        // ExcelService builds the whole response, including any error details, so this method adds
        // nothing to it.
        return excelService.batchImportCompanyPackages(file);
    }

    /**
     * 导出公司服务包
     * @param export
     * @return
     */
    @AuthorizedDefinition(resources = "xforce:business:company-service-package:read")
    @Deprecated
    @Override
    public ResponseEntity export(@RequestBody CompanyServiceRelModel.Request.CompanyPackageExport export) {
        // Both companies and tenants are required. These checks run before any data is loaded, so
        // an empty selection never reaches the service.
        if (CollectionUtils.isEmpty(export.getCompanyIds())) {
            throw new UnknownException("未选择公司");
        }
        if (CollectionUtils.isEmpty(export.getTenantIds())) {
            throw new UnknownException("未选择租户");
        }
        //查询公司服务包数据
        List<CompanyPackageExportDto> companyPackageExportDtos = companyServicePackageService.getExportData(export.getCompanyIds(), export.getTenantIds());
        // An empty query result is treated as a failure, not as an empty file.
        if (CollectionUtils.isEmpty(companyPackageExportDtos)) {
            throw new UnknownException("导出失败，没有获取到公司");
        }
        Long fileId;
        //导出文件
        LinkedHashMap<String, String> rules = new LinkedHashMap<>();
        rules.put("tenantCode", "租户代码");
        rules.put("taxNum", "公司税号");
        rules.put("packageCodes", "产品服务包代码");
        rules.put("statusName", "状态");
        try {
            // WriteMapNullValue keeps null-valued properties in the JSON, so every row still has
            // every key listed in the rules.
            String source = JSON.toJSONString(companyPackageExportDtos, SerializerFeature.WriteMapNullValue);
            fileId = fileService.exportDataExcel(source, rules, "公司服务包导出列表");
        } catch (Exception e) {
            logger.error("上传文件失败", e);
            throw new UnknownException("公司服务包导出失败");
        }
        // The response carries the generated file's id, not the file content.
        return ResponseEntity.ok(fileId);
    }


    /**
     * 公司服务包批量导出
     */
    @AuthorizedDefinition(resources = "xforce:business:company-service-package:read")
    @ApiOperation(value = "公司服务包批量异步导出", notes = "公司服务包批量异步导出")
    @Override
    public ResponseEntity batchAsyncExport(@RequestBody CompanyServiceRelModel.Request.CompanyPackageExport export) {

        // The checks run in this order: sheets, then companies, then tenants. A request missing
        // all three reports only the sheets message.
        if (ArrayUtils.isEmpty(export.getSheets())) {
            throw new UnknownException("请选择SheetName");
        }
        if (CollectionUtils.isEmpty(export.getCompanyIds())) {
            throw new UnknownException("未选择公司");
        }
        if (CollectionUtils.isEmpty(export.getTenantIds())) {
            throw new UnknownException("未选择租户");
        }

        // The whole export request is stored under the key P_QUERY, and that parameter map is the
        // only input the async export receives.
        QueryParam queryParam = QueryParam.builder().param("P_QUERY", export).build();
        // The async export uses the same business type constant as the upload endpoint below.
        BusinessType businessType = ExcelConfigBusinessType.COMPANY_PACKAGE_IMPORT;
        ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), businessType);
        ImportFileRespVo respVo = new ImportFileRespVo();
        // Only the stored record's id and the business type's display name are returned, not the
        // file itself.
        respVo.setId(excelFileStore.getId());
        respVo.setBusinessType(businessType.getBusinessName());
        return ResponseEntity.ok(respVo);

    }

    /**
     * 公司服务包批量异步导入
     *
     * @param file
     */
    @AuthorizedDefinition(resources="xforce:business:company-service-package:save")
    @ApiOperation(value = "公司服务包批量导入上传")
    @ResponseBody
    @RequestMapping(name = "公司服务包批量导入上传",
            value = "/api/global/companypackage/file/excel",
            produces = "application/json",
            method = RequestMethod.POST)
    @Override
    public ResponseEntity<ImportFileRespVo> uploadExcelFile(@RequestParam(value = "file") MultipartFile file) {

        // These stay 0 when there is no user context, so such uploads are recorded under tenant 0
        // and user 0.
        Long tenantId = 0L;
        Long userId = 0L;

        // UserInfoHolder.get() is called three times, and the code assumes it returns the same
        // user each time within this request.
        if (null != UserInfoHolder.get()) {
            tenantId = UserInfoHolder.get().getTenantId();
            userId = UserInfoHolder.get().getId();
        }

        // The enum constant's name() is used here, while batchAsyncExport reports
        // getBusinessName(). Clients therefore see different businessType strings from the two
        // endpoints.
        String businessTypeName = ExcelConfigBusinessType.COMPANY_PACKAGE_IMPORT.name();
        ExcelFileStore excelFileStore = importFileService.createAndSaveFile(file, businessTypeName, userId, tenantId);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setBusinessType(businessTypeName);
        // Both the stored source file id and the store record id are returned, because they are
        // separate identifiers.
        respVo.setFileId(excelFileStore.getSourceFileId());
        respVo.setId(excelFileStore.getId());
        return ResponseEntity.ok(respVo);
    }
}
