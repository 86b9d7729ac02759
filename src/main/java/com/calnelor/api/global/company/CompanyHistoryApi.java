/*
 * Declares two read-only GET endpoints over company history: one returns the current company for a
 * tax number found in its history, the other pages the history records of a tax number. Each path
 * is the prefix property (default /api), then /global, then the version property (default empty),
 * so with no properties set the first resolves to /api/global/company-histories/{taxNum}.
 */
package com.calnelor.api.global.company;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.domain.company.CompanyHisDTO;
import com.calnelor.entity.Company;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Company history (earlier tax numbers and names).
 */
public interface CompanyHistoryApi {

    @ResponseBody
    @RequestMapping(name = "根据公司履历的税号查询当前公司信息", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-histories/{taxNum}", method = RequestMethod.GET)
    ResponseEntity<Company> get(@PathVariable("taxNum") String taxNum);

    /**
     * The tax number is a required query parameter here rather than a path segment, and page, size
     * and sort are read into the Pageable argument.
     */
    @ResponseBody
    @RequestMapping(name = "根据公司税号查询公司履历列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-histories", method = RequestMethod.GET)
    ResponseEntity<Page<CompanyHisDTO>> hisPage(@RequestParam(value = "taxNum") String taxNum, Pageable pageable);
}
