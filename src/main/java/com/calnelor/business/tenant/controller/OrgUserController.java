/*
 * Serves paged lookups of organization users. Both endpoints cap the page size at 100, drop any
 * client sort, default rangeType to 0 and copy the request into a business object. They then pick
 * a service method by rangeType: 0 searches the current node only, any other value searches the
 * subtree. Each DTO is mapped to a response by property copy. pageComplex also rewrites the
 * request in place first (it clears the unused org filters and widens the creation dates to whole
 * days), so those steps must run before the property copy.
 */
package com.calnelor.business.tenant.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.user.OrgUserApi;
import com.calnelor.api.model.user.OrgUserModel;
import com.calnelor.bo.user.OrgUserBO;
import com.calnelor.bo.user.OrgUserComplexBO;
import com.calnelor.business.tenant.service.OrgUserService;
import com.calnelor.dto.user.OrgUserDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RestController;

/**
 * 组织用户查询
 */
@Api(value = "组织用户查询")
@RestController
public class OrgUserController implements OrgUserApi {

    private static final Logger log = LoggerFactory.getLogger(OrgUserController.class);

    private final OrgUserService orgUserService;

    public OrgUserController(OrgUserService orgUserService) {
        this.orgUserService = orgUserService;
    }

    @ApiOperation("根据组件(ID、Code、名称)多条件分页查询用户列表")
    @Override
    public ResponseEntity<Page<OrgUserModel.OrgUserResponse>> pageComplex(@Valid OrgUserModel.OrgUserComplexRequest request, Pageable pageable) {
        // Spring's Assert throws IllegalArgumentException, so 101 or more per page is rejected
        // rather than clamped.
        Assert.isTrue(pageable.getPageSize() <= 100, "每页记录数不能大于100条");
        // Keeps the page number and size but replaces whatever sort the client sent with an
        // unsorted request.
        pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), Sort.unsorted());

        //组织ID，code、name查询按照类型 传递
        checkQueryType(request);

        // The default is applied only after checkQueryType has run, so a name query (queryType 3)
        // without rangeType is rejected there instead of being defaulted to 0.
        if (null == request.getRangeType()) {
            request.setRangeType(0);
        }

        log.info("OrgUserRequest.request:{},page:{}", request, pageable);

        checkCreatedTimeBeginEnd(request);

        OrgUserComplexBO orgUserBO = new OrgUserComplexBO();
        // Copies same-named properties, so the filters cleared by checkQueryType and the
        // day-aligned dates reach the service.
        BeanUtils.copyProperties(request, orgUserBO);

        Page<OrgUserDTO> page;
        // Only 0 means the current node; 1 or any other non-null value takes the subtree branch.
        if (0 == request.getRangeType()) {//0：仅当前节点 1：局限该组织以下所有节点
            page = orgUserService.pageByCurrentOrgQueryType(pageable, orgUserBO);
        } else {
            page = orgUserService.pageByBelongOrgQueryType(pageable, orgUserBO);
        }

        // Page.map converts the content but keeps the total and paging metadata of the service
        // result.
        Page<OrgUserModel.OrgUserResponse> responsePage = page.map(e -> {
            OrgUserModel.OrgUserResponse response = new OrgUserModel.OrgUserResponse();
            BeanUtils.copyProperties(e, response);
            return response;
        });

        return ResponseEntity.ok(responsePage);
    }

    //用户创建时间范围判断，及按照 00:00:00 --- 23:59:59 查询
    private void checkCreatedTimeBeginEnd(OrgUserModel.OrgUserComplexRequest request) {
        // A begin date is only accepted together with an end date; an end date alone is allowed.
        if (request.getCreatedDateBegin() != null) {
            Assert.notNull(request.getCreatedDateEnd(), "按时间范围，用户创建时间结束时间不能为空");
        }
        // Without an end date there is no range, so both bounds stay unset.
        if (request.getCreatedDateEnd() == null) {
            return;
        }

        // With a null begin, Joda treats the null instant as the current time; that beginDate is
        // then discarded when the begin is written back.
        DateTime tempDate = new DateTime(request.getCreatedDateBegin());

        // Rebuilds the date at 00:00:00.000 in the default time zone, e.g. 14:30:15 on a day
        // becomes midnight of that same day.
        DateTime beginDate = new DateTime(tempDate.getYear(), tempDate.getMonthOfYear(), tempDate.getDayOfMonth(), 0, 0,0);
        log.info("beginDate:{}",beginDate.toDateTime());

        tempDate = new DateTime(request.getCreatedDateEnd());

        // End moves to the last moment of its day, whatever its time of day.
        tempDate = tempDate.millisOfDay().withMaximumValue();

        // An end date on its own leaves the begin unset.
        request.setCreatedDateBegin(request.getCreatedDateBegin() == null ? null : beginDate.toDate());
        // The end is rewritten as 23:59:59.999 of its day.
        request.setCreatedDateEnd(tempDate.toDate());

        // With begin at midnight and end at the last millisecond, a same-day range passes and only
        // an end day earlier than the begin day fails.
        Assert.isTrue(request.getCreatedDateBegin() == null || tempDate.isAfter(beginDate), "用户创建时间的查询结束时间应该大于查询开始时间");
    }

    /**
     * queryType 1, 2 and 3 select the org ID, code or name filter, clear the other two and require
     * the chosen one; any other value leaves all three as sent and checks nothing.
     */
    private void checkQueryType(OrgUserModel.OrgUserComplexRequest request) {
        if (1 == request.getQueryType()) {
            //组织ID查询
            request.setOrgCode(null);
            request.setOrgName(null);
            // Zero is an accepted ID; null or negative IDs are rejected.
            Assert.isTrue(request.getOrgId() != null && request.getOrgId() >= 0, "查询类型为：组织ID查询，组织ID为必填且ID大于等于0");
        } else if (2 == request.getQueryType()) {
            //组织code查询
            request.setOrgId(null);
            request.setOrgName(null);
            // hasText rejects null, empty and whitespace-only codes.
            Assert.hasText(request.getOrgCode(), "查询类型为：组织Code查询，组织Code为必填");
        } else if (3 == request.getQueryType()) {
            //组织名称查询
            request.setOrgCode(null);
            request.setOrgId(null);
            Assert.hasText(request.getOrgName(), "查询类型为：组织名称，组织名称为必填");
            // Name queries only support the current node, and this runs before rangeType gets its
            // default, so null is rejected here.
            Assert.isTrue(request.getRangeType() != null, "查询类型为：组织名称时，查询范围不能为空且仅支持当前节点查询");
            Assert.isTrue(request.getRangeType() == 0, "查询类型为：组织名称时，查询范围仅支持当前节点查询");
        }
    }

    /**
     * Follows the same flow as pageComplex without the query-type and date handling, using
     * OrgUserBO and the service methods that have no QueryType suffix.
     */
    @ApiOperation("根据组织ID分页查询用户列表主要信息")
    @Override
    public ResponseEntity<Page<OrgUserModel.OrgUserResponse>> page(@Valid OrgUserModel.OrgUserRequest request, Pageable pageable) {
        Assert.isTrue(pageable.getPageSize() <= 100, "每页记录数不能大于100条");
        pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), Sort.unsorted());

        if (null == request.getRangeType()) {
            request.setRangeType(0);
        }
        log.info("OrgUserRequest.request:{},page:{}", request, pageable);
        OrgUserBO orgUserBO = new OrgUserBO();
        BeanUtils.copyProperties(request, orgUserBO);
        Page<OrgUserDTO> page;
        if (0 == request.getRangeType()) {//0：仅当前节点 1：局限该组织以下所有节点
            page = orgUserService.pageByCurrentOrg(pageable, orgUserBO);
        } else {
            page = orgUserService.pageByBelongOrg(pageable, orgUserBO);
        }
        Page<OrgUserModel.OrgUserResponse> responsePage = page.map(e -> {
            OrgUserModel.OrgUserResponse response = new OrgUserModel.OrgUserResponse();
            BeanUtils.copyProperties(e, response);
            return response;
        });

        return ResponseEntity.ok(responsePage);
    }
}
