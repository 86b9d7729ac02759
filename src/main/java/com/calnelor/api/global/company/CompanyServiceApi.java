/*
 * Declares the endpoints that bind service packages to companies, change their status, unbind them
 * and export them, all under the prefix property, /global and the version property. Binding has
 * three entry points that differ in how the company is named: by a list of package bindings built
 * from resourcesets, by a tax number inside a tenant, or by one or several company ids. Status
 * changes and deletes likewise come in a per-path form and a body-driven form. batchImport and
 * uploadExcelFile carry no mapping here, so their routes and upload handling come only from the
 * implementing controller.
 */
package com.calnelor.api.global.company;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.api.model.CompnayResourceSetModel;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;

import java.util.List;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Service packages of companies.
 */
public interface CompanyServiceApi {

    /**
     * Takes a list, so one call can bind several companies; each element carries its own tenant
     * and company ids and the package code, name and resourceset ids.
     */
    @ResponseBody
    @RequestMapping(name = "绑定公司和服务包(功能集)", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/packages/resourcesets", method = RequestMethod.POST)
    ResponseEntity<String> bindCompanyResourceSet(@RequestBody List<CompnayResourceSetModel.Request.CompanyPackageBind> companyPackageBindRequest);

    /**
     * The tenant comes from the path, while the company is picked by the tax number in the body
     * rather than by id.
     */
    @ResponseBody
    @RequestMapping(name = "租户公司绑定服务包", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/companies/packages", method = RequestMethod.POST)
    ResponseEntity<String> bindPackages(@PathVariable("tenantId") Long tenantId, @RequestBody CompanyModel.Request.BindTaxNumAndPackage bindPackage);

    /**
     * Unlike bindPackages, the tenant is read from the body, and the body may name one company or
     * a set of them.
     */
    @ResponseBody
    @RequestMapping(name = "公司绑定服务包", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/packages", method = RequestMethod.POST)
    ResponseEntity<String> bindCompanyPackages(@RequestBody CompanyModel.Request.BindCompanyPackages bindCompanyPackages);

    /**
     * The detail type is generic, but the signature leaves its parameter unset, so the element
     * type of its packages list is not fixed by this interface.
     */
    @ResponseBody
    @RequestMapping(name = "获取公司服务包详情", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/companies/{companyId}/packages", method = RequestMethod.GET)
    ResponseEntity<CompanyModel.Request.CompanyPackageDetail> info(@PathVariable("tenantId") long tenantId, @PathVariable("companyId") long companyId);

    /**
     * Path variables are bound by name, so companyId coming before tenantId in the parameter list,
     * the reverse of the URL order, does not swap them.
     */
    @ResponseBody
    @RequestMapping(name = "修改公司服务包状态", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/companies/{companyId}/packages/status", method = RequestMethod.PATCH)
    ResponseEntity<String> changeCompanyServiceStatus(@PathVariable("companyId") Long companyId, @PathVariable("tenantId") Long tenantId,
                                                      @RequestBody CompanyModel.Request.ChangeCompanyPackageStatus changePackageStatus);

    /**
     * The body names a tenant and company but no package ids, unlike the per-path variant above,
     * which lists the service package ids to change.
     */
    @ResponseBody
    @RequestMapping(name = "根据租户id和公司id批量修改公司服务包状态", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/packages/status", method = RequestMethod.PATCH)
    ResponseEntity<String> changeStatus(@RequestBody CompanyModel.Request.ChangePackageStatus changePackageStatus);

    /**
     * The id is a primitive long, so a path segment that is not a number fails binding before the
     * method is called.
     */
    @ResponseBody
    @RequestMapping(name = "解绑公司服务包", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/packages/{id}", method = RequestMethod.DELETE)
    ResponseEntity<String> delete(@PathVariable("id") long id);

    /**
     * Shares its path with the GET of info and is told apart only by the DELETE method.
     */
    @ResponseBody
    @RequestMapping(name = "删除租户公司的服务包", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/companies/{companyId}/packages", method = RequestMethod.DELETE)
    ResponseEntity<String> deleteByCompanyIdAndTenantId(@PathVariable("companyId") Long companyId, @PathVariable("tenantId") Long tenantId);

    /**
     * Mapped on the implementing controller.
     */
    ResponseEntity batchImport(MultipartFile file);

    /**
     * The raw return type leaves the body's shape to the implementation; this endpoint and the
     * async one below take the same export request.
     */
    @ResponseBody
    @RequestMapping(name = "导出公司服务包", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/packages/export", method = RequestMethod.POST)
    ResponseEntity export(@RequestBody CompanyServiceRelModel.Request.CompanyPackageExport export);

    /**
     * Same request as export, with companies, tenants and sheet names, but on its own async-export
     * path.
     */
    @ResponseBody
    @RequestMapping(name = "公司服务包批量异步导出", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/packages/async-export", method = RequestMethod.POST)
    ResponseEntity batchAsyncExport(@RequestBody CompanyServiceRelModel.Request.CompanyPackageExport export);

    /**
     * Mapped on the implementing controller.
     */
    ResponseEntity<ImportFileRespVo> uploadExcelFile(MultipartFile file);
}
