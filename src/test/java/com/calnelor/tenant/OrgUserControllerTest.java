/*
 * Exercises the org-user listing endpoints through MockMvc, reading each returned row as a
 * "userCode@orgCode" string so that assertions show which user appears in which org. Each test
 * first calls orgsWithUsers, which builds a parent org and a child org in a new tenant, puts the
 * fixture's user in both, and adds a second member to the child only. userCodes sends the request
 * with the tenant id and the fixture's token, and also stores totalElements in the total field, so
 * total always reflects the most recent call. On the complex endpoint, queryType picks the org by
 * id (1), code (2) or name (3), and rangeType selects the node alone (0) or its whole subtree (1).
 */
package com.calnelor.tenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.calnelor.api.model.OrgModel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class OrgUserControllerTest extends TenantTestSupport {

    private static final String PAGE = GLOBAL + "/org-users";
    /**
     * Unlike PAGE, this endpoint can look up the org by code or name as well as by id, and can
     * also filter on user creation time.
     */
    private static final String COMPLEX = GLOBAL + "/org-users/complex";

    @Autowired
    private JdbcTemplate jdbc;

    private Fixture fixture;
    private OrgStruct parent;
    private OrgStruct child;
    private User other;
    /**
     * Overwritten by every userCodes call with the page's totalElements, so it is only valid right
     * after the call it is checked against.
     */
    private int total;

    private void orgsWithUsers() throws Exception {
        fixture = tenantWithUser();
        long tenantId = fixture.tenant.getTenantId();
        parent = org(tenantId, null, OrgType.NORMAL);
        child = org(tenantId, parent.getOrgId(), OrgType.NORMAL);
        // This second member is bound only to the child, so it shows up under the parent only in
        // subtree queries.
        other = member(fixture).user;
        // both orgs get the users of the orgs above them: the fixture's user, of the tenant's root
        awaitFixtureUser(fixture, parent);
        awaitFixtureUser(fixture, child);
        // The child now holds two users: the fixture's user, added through awaitFixtureUser, and
        // this directly bound member.
        orgService.bindUsers(tenantId, child.getOrgId(), bindUsers(other.getId()));
    }

    private List<String> userCodes(MockHttpServletRequestBuilder request) throws Exception {
        // The helper adds tenantId itself, so callers pass only the query parameters; the body's
        // result node carries both the page content and its counts.
        JsonNode result = call(request.param("tenantId", fixture.tenant.getTenantId().toString()), fixture.token, null).path("result");
        List<String> codes = new ArrayList<>();
        // For example, user code u1 in org code o7 becomes "u1@o7". Because rows are keyed per
        // org, the same user listed in two orgs gives two distinct entries.
        result.path("content").forEach(row -> codes.add(row.path("userCode").asText() + "@" + row.path("orgCode").asText()));
        total = result.path("totalElements").asInt();
        return codes;
    }

    @Test
    void pagesTheUsersOfAnOrgOrOfItsSubtree() throws Exception {
        orgsWithUsers();
        String mine = fixture.user.getUserCode() + "@" + parent.getOrgCode();
        String mineInChild = fixture.user.getUserCode() + "@" + child.getOrgCode();
        String others = other.getUserCode() + "@" + child.getOrgCode();
        // With no rangeType, only the parent's own membership is returned. The child's rows do not
        // appear even though the fixture's user is in both orgs.
        assertThat(userCodes(get(PAGE).param("orgId", parent.getOrgId().toString()))).containsExactly(mine);
        // rangeType 1 widens the query to the subtree, so three rows come back: the fixture's user
        // under the parent and under the child, plus the second member under the child.
        assertThat(userCodes(get(PAGE).param("orgId", parent.getOrgId().toString()).param("rangeType", "1")))
                .containsExactlyInAnyOrder(mine, mineInChild, others);
        assertThat(userCodes(get(PAGE).param("orgId", parent.getOrgId().toString()).param("rangeType", "1")
                .param("size", "1").param("page", "1"))).hasSize(1);
        assertThat(total).isEqualTo(3);
    }

    @Test
    void pagesTheUsersOfAnOrgGivenByIdCodeOrName() throws Exception {
        orgsWithUsers();
        String mine = fixture.user.getUserCode() + "@" + parent.getOrgCode();
        String mineInChild = fixture.user.getUserCode() + "@" + child.getOrgCode();
        String others = other.getUserCode() + "@" + child.getOrgCode();
        // Looking the parent up by code with rangeType 1 must return the same three subtree rows
        // as the id-based query.
        assertThat(userCodes(get(COMPLEX).param("queryType", "2").param("orgCode", parent.getOrgCode()).param("rangeType", "1")))
                .containsExactlyInAnyOrder(mine, mineInChild, others);
        // By name, only rangeType 0 is accepted (see the refusal test). Here it restricts the
        // result to the child's two rows.
        assertThat(userCodes(get(COMPLEX).param("queryType", "3").param("orgName", child.getOrgName()).param("rangeType", "0")))
                .containsExactlyInAnyOrder(mineInChild, others);
        // The fixture's user, created earlier in this test, must still match when the begin and
        // end bounds are both set to today's midnight.
        String today = LocalDate.now() + " 00:00:00";
        assertThat(userCodes(get(COMPLEX).param("queryType", "1").param("orgId", parent.getOrgId().toString())
                .param("createdDateBegin", today).param("createdDateEnd", today))).containsExactly(mine);

        // Moves the second member's creation back three days to midnight, which separates it from
        // the fixture's user, created today.
        jdbc.update("update user set create_time = ? where id = ?", java.sql.Timestamp.valueOf(LocalDate.now().minusDays(3).atStartOfDay()), other.getId());
        MockHttpServletRequestBuilder childUsers = get(COMPLEX).param("queryType", "1").param("orgId", child.getOrgId().toString());
        // Without date bounds, both of the child's rows come back, which shows the back-dating
        // changed nothing but the timestamp.
        assertThat(userCodes(childUsers)).containsExactlyInAnyOrder(mineInChild, others);
        // param adds to the same builder, so this request is the id query plus an end bound at
        // yesterday noon. Only the back-dated user, created three days ago, falls before that
        // bound. An end bound alone is accepted here; a begin bound alone is refused in the next
        // test.
        assertThat(userCodes(childUsers.param("createdDateEnd", LocalDate.now().minusDays(1) + " 12:00:00"))).containsExactly(others);
    }

    @Test
    void badPageRequestsAreRefused() throws Exception {
        orgsWithUsers();
        // These requests go through refusal rather than userCodes, so tenantId has to be added to
        // each one by hand.
        String tenantId = fixture.tenant.getTenantId().toString();
        String orgId = parent.getOrgId().toString();
        // A page size of 101 is one over the limit of 100 given in the message.
        assertThat(refusal(get(PAGE).param("tenantId", tenantId).param("orgId", orgId).param("size", "101"), fixture.token, null))
                .isEqualTo("每页记录数不能大于100条");
        // No org has id -1, so the subtree lookup fails with the not-found message.
        assertThat(refusal(get(PAGE).param("tenantId", tenantId).param("orgId", "-1").param("rangeType", "1"), fixture.token, null))
                .isEqualTo("没有查询到组织节点");
        // queryType 1 with no orgId is refused, because the message requires an org id of zero or
        // more.
        assertThat(refusal(get(COMPLEX).param("tenantId", tenantId).param("queryType", "1"), fixture.token, null))
                .isEqualTo("查询类型为：组织ID查询，组织ID为必填且ID大于等于0");
        // A name query without rangeType is refused, since by-name queries must state a range and
        // only support the current node.
        assertThat(refusal(get(COMPLEX).param("tenantId", tenantId).param("queryType", "3").param("orgName", child.getOrgName()), fixture.token, null))
                .isEqualTo("查询类型为：组织名称时，查询范围不能为空且仅支持当前节点查询");
        // A begin time without an end time is refused.
        assertThat(refusal(get(COMPLEX).param("tenantId", tenantId).param("queryType", "2").param("orgCode", parent.getOrgCode())
                .param("createdDateBegin", LocalDate.now() + " 00:00:00"), fixture.token, null))
                .isEqualTo("按时间范围，用户创建时间结束时间不能为空");
        // An end time two days before the begin time is refused.
        assertThat(refusal(get(COMPLEX).param("tenantId", tenantId).param("queryType", "2").param("orgCode", parent.getOrgCode())
                .param("createdDateBegin", LocalDate.now() + " 00:00:00").param("createdDateEnd", LocalDate.now().minusDays(2) + " 00:00:00"),
                fixture.token, null)).isEqualTo("用户创建时间的查询结束时间应该大于查询开始时间");
        // A made-up org code, with unique() keeping it unmatched, reaches the same not-found
        // message as the bad id.
        assertThat(refusal(get(COMPLEX).param("tenantId", tenantId).param("queryType", "2").param("orgCode", "none" + unique())
                .param("rangeType", "1"), fixture.token, null)).isEqualTo("没有查询到组织节点");
    }

    /**
     * Wraps a single user id in the request body that orgService.bindUsers expects.
     */
    private static OrgModel.Request.BindUsers bindUsers(Long userId) {
        OrgModel.Request.BindUsers bind = new OrgModel.Request.BindUsers();
        bind.setUserIds(Set.of(userId));
        return bind;
    }
}
