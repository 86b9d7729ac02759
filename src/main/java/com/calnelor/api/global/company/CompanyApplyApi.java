/*
 * Declares operator routes under /global/company-applications to page and view company
 * applications and to approve or decline them, either one by id or several in a batch. Single
 * reviews answer with a String, while batch reviews answer with an ApplicationProcessResult built
 * from an ApplicationProcess body.
 */
package com.calnelor.api.global.company;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyApplyModel;
import com.calnelor.entity.CompanyApply;

import javax.validation.Valid;
import javax.validation.constraints.Min;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Company applications and their review.
 */
public interface CompanyApplyApi {

    @ResponseBody
    @RequestMapping(name = "公司申请分页", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-applications", method = RequestMethod.GET)
    ResponseEntity<Page<CompanyApply>> page(CompanyApplyModel.Request.Query query, Pageable pageable);

    @ResponseBody
    @RequestMapping(name = "公司申请详情", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-applications/{applicationId}", method = RequestMethod.GET)
    ResponseEntity<CompanyApply> info(@Valid @Min(1) @PathVariable("applicationId") long applicationId);

    /**
     * reason is optional for both approve and decline, and it reaches the method as null when
     * absent.
     */
    @ResponseBody
    @RequestMapping(name = "公司申请审核通过", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-applications/{applicationId}/approve", method = RequestMethod.PATCH)
    ResponseEntity<String> approve(@Valid @Min(1) @PathVariable("applicationId") long applicationId,
                                   @RequestParam(value = "reason", required = false) String reason);

    @ResponseBody
    @RequestMapping(name = "公司申请审核驳回", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-applications/{applicationId}/decline", method = RequestMethod.PATCH)
    ResponseEntity<String> decline(@Valid @Min(1) @PathVariable("applicationId") long applicationId,
                                   @RequestParam(value = "reason", required = false) String reason);

    /**
     * The batch path has one segment fewer than /{applicationId}/approve, so the two routes never
     * match the same URL; the applications to process are described by the body.
     */
    @ResponseBody
    @RequestMapping(name = "公司申请批量审核通过", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-applications/approve", method = RequestMethod.PATCH)
    ResponseEntity<CompanyApplyModel.Response.ApplicationProcessResult> batchApprove(@RequestBody CompanyApplyModel.Request.ApplicationProcess applicationProcess);

    /**
     * Declining in batch mirrors batch approval and differs only in the final path segment.
     */
    @ResponseBody
    @RequestMapping(name = "公司申请批量审核驳回", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-applications/decline", method = RequestMethod.PATCH)
    ResponseEntity<CompanyApplyModel.Response.ApplicationProcessResult> batchDecline(@RequestBody CompanyApplyModel.Request.ApplicationProcess applicationProcess);
}
