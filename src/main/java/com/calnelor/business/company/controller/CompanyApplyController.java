/*
 * Serves the review workflow for company applications: a paged listing, lookup of one application,
 * and approve or decline either for one application or for a batch. Every method hands its work to
 * the injected CompanyApplyService and wraps the result in ResponseEntity.ok. Listing and lookup
 * need the read resource. Approve and decline need the save resource. Because the class carries
 * @Validated, the parameter constraints on the single-id methods are checked before the service is
 * called.
 */
package com.calnelor.business.company.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.company.CompanyApplyApi;
import com.calnelor.api.model.CompanyApplyModel;
import com.calnelor.business.company.service.CompanyApplyService;
import com.calnelor.entity.CompanyApply;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.Api;

import javax.validation.Valid;
import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;

@Api(value = "公司相关接口", description = "公司相关接口")
@Validated
@Controller
public class CompanyApplyController implements CompanyApplyApi {

    private static final Logger logger = LoggerFactory.getLogger(CompanyApplyController.class);

    /**
     * This is the only collaborator, injected through the constructor and never reassigned, so all
     * application state lives behind the service.
     */
    private final CompanyApplyService companyApplyService;

    public CompanyApplyController(final CompanyApplyService companyApplyService) {
        this.companyApplyService = companyApplyService;
    }

    @AuthorizedDefinition(resources = "xforce:business:company-apply:read")
    @Override
    public ResponseEntity<Page<CompanyApply>> page(final CompanyApplyModel.Request.Query query, final Pageable pageable) {
        // Gives createTime descending to PageableFactory.ofDefaultSort as the default ordering,
        // combined with the caller's paging, before the query runs.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        Page<CompanyApply> page = companyApplyService.page(query, currentPageable);
        return ResponseEntity.ok(page);
    }

    @AuthorizedDefinition(resources = "xforce:business:company-apply:read")
    @Override
    public ResponseEntity<CompanyApply> info(@Valid @Min(1) long applicationId) {
        final CompanyApply result = companyApplyService.findById(applicationId);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:business:company-apply:save")
    @Override
    public ResponseEntity<String> approve(@Valid @Min(1) long applicationId, String reason) {
        companyApplyService.approve(applicationId, reason);
        // The body is a fixed message, so any failure reaches the caller only as an exception
        // thrown by the service.
        return ResponseEntity.ok("审核通过成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company-apply:save")
    @Override
    public ResponseEntity<String> decline(@Valid @Min(1) long applicationId, String reason) {
        companyApplyService.decline(applicationId, reason);
        return ResponseEntity.ok("审核驳回成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company-apply:save")
    @Override
    public ResponseEntity<CompanyApplyModel.Response.ApplicationProcessResult> batchApprove(final CompanyApplyModel.Request.ApplicationProcess applicationProcess) {
        CompanyApplyModel.Response.ApplicationProcessResult result = companyApplyService.approve(applicationProcess);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:business:company-apply:save")
    @Override
    public ResponseEntity<CompanyApplyModel.Response.ApplicationProcessResult> batchDecline(final CompanyApplyModel.Request.ApplicationProcess applicationProcess) {
        CompanyApplyModel.Response.ApplicationProcessResult result = companyApplyService.decline(applicationProcess);
        return ResponseEntity.ok(result);
    }
}
