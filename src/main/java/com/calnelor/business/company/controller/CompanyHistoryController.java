/*
 * Answers questions about companies through their history records, keyed by tax number. One
 * endpoint resolves the current company from a tax number found in its history. The other pages
 * through the history entries for a tax number. Both pass the tax number straight to
 * CompanyHistoryService.
 */
package com.calnelor.business.company.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.company.CompanyHistoryApi;
import com.calnelor.business.company.service.CompanyHistoryService;
import com.calnelor.constants.ResponseCode;
import com.calnelor.domain.company.CompanyHisDTO;
import com.calnelor.entity.Company;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Optional;

import javax.validation.Valid;
import javax.validation.constraints.NotEmpty;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api("公司履历接口")
public class CompanyHistoryController implements CompanyHistoryApi {


    private final CompanyHistoryService companyHisService;

    public CompanyHistoryController(final CompanyHistoryService companyHisService) {
        this.companyHisService = companyHisService;
    }

    @ApiOperation(value = "根据公司履历的税号查询当前公司信息", notes = "根据公司履历的税号查询当前公司信息")
    @Override
    public ResponseEntity<Company> get(@Valid @NotEmpty(message = "税号不能为空") @PathVariable(value = "taxNum") String taxNum) {
        // The service returns an Optional, so a tax number with no match is an ordinary outcome
        // and not an exception.
        Optional<Company> optionalCompany = companyHisService.findByHisTaxNum(taxNum);
        // A match is wrapped with ok. An empty result becomes a fail response with
        // ResponseCode.FAIL and a not-found message, built lazily only when needed.
        return optionalCompany.map(ResponseEntity::ok).orElseGet(() -> ResponseEntity.fail(ResponseCode.FAIL, "未找到相应的数据"));
    }

    @ApiOperation(value = "根据公司税号查询公司公司履历列表", notes = "根据公司税号查询公司公司履历列表")
    @Override
    public ResponseEntity<Page<CompanyHisDTO>> hisPage(@Valid @NotEmpty(message = "税号不能为空") String taxNum, final Pageable pageable) {
        // The caller's pageable is passed on unchanged, with no default sort added, so the order
        // is whatever the service or the request specifies.
        Page<CompanyHisDTO> companyHisDTOS = companyHisService.pageHistory(taxNum, pageable);
        return ResponseEntity.ok(companyHisDTOS);
    }

}
