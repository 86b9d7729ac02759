/*
 * Runs the program's services and HTTP endpoints inside a Spring Boot test context and gives tests
 * the shared steps to set up data and check outcomes. A test usually calls tenantWithUser first,
 * which builds a tenant request, creates it through TenantService and logs its user in over
 * MockMvc. The other helpers then use that Fixture's tenant id, account or token. Checks on sent
 * messages and look-up data go over plain HTTP to the server named by xforce.message.url, and
 * waits poll every 200 ms up to a limit.
 */
package com.calnelor.support;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.AppDao;
import com.calnelor.dao.CompanyApplyDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantPolicyDao;
import com.calnelor.domain.account.AccountType;
import com.calnelor.entity.Account;
import com.calnelor.entity.App;
import com.calnelor.entity.CompanyApply;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantPolicy;
import com.calnelor.entity.User;
import com.calnelor.security.strategy.filter.impl.GenerateTokenStrategyFilter;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Base of the tests that run the program's jobs over HTTP, against MariaDB, Redis and the
 * stand-in server that scripts/services.sh starts. Each test makes its own tenant and user with
 * unique names, so tests don't depend on each other or on the data already stored.
 */
@SpringBootTest(properties = "xforce.tenant.auto-bind-org-user-sleep-mills=200")
@AutoConfigureMockMvc
public abstract class ApiTest {

    /**
     * Every account made by tenantCreate gets this password, so login can use it without reading
     * it back.
     */
    public static final String PASSWORD = "Passw0rd2026";
    /**
     * Path prefixes that tests put before endpoint paths, as login does with GLOBAL +
     * "/login/password".
     */
    public static final String GLOBAL = "/api/global";
    public static final String CURRENT = "/api/current";

    /**
     * One shared client for the calls that leave MockMvc and go over the network to the server at
     * standIn.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * Requests through this go into the application's web layer in the same JVM, so exceptions can
     * reach the test instead of becoming error responses.
     */
    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper json;

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected UserService userService;

    @Autowired
    protected OrgService orgService;

    @Autowired
    protected ResourcesetService resourcesetService;

    @Autowired
    protected AccountDao accountDao;

    @Autowired
    protected AppDao appDao;

    @Autowired
    protected OrgStructDao orgStructDao;

    @Autowired
    private TenantPolicyDao tenantPolicyDao;

    @Autowired
    private CompanyApplyDao companyApplyDao;

    @Autowired
    private RedisTemplate<Object, Object> redisTemplate;

    /**
     * Base URL of the server that sent, refuseAndAwait and standInData call; paths such as
     * "/_sent/sms" are added to it.
     */
    @Value("${xforce.message.url}")
    private String standIn;

    /** A tenant, its first user and that user's account, with the token of a password login. */
    public static class Fixture {
        /**
         * Filled by tenantWithUser or member; token stays null for a member, which is never logged
         * in.
         */
        public Tenant tenant;
        public User user;
        public Account account;
        public String username;
        public String token;
    }

    /**
     * Joins the last eight digits (at most) of the clock in milliseconds with a random number from
     * 1000 to 9998, so a millisecond value of 12345678 and a draw of 4321 give "123456784321".
     * Codes built in one call share it, while two calls in the same millisecond differ only by the
     * random part.
     */
    protected static String unique() {
        return Long.toString(System.currentTimeMillis() % 100000000L) + ThreadLocalRandom.current().nextInt(1000, 9999);
    }

    /**
     * Always eleven digits: "13" then a number below one billion padded with zeros to nine places,
     * so a draw of 42 gives "13000000042".
     */
    protected static String phone() {
        return "13" + String.format("%09d", ThreadLocalRandom.current().nextLong(1_000_000_000L));
    }

    protected static String email() {
        return "a" + unique() + "@example.com";
    }

    /** A tenant creation with its first user (password PASSWORD), unique codes. */
    protected static TenantModel.Request.Create tenantCreate() {
        // One suffix for all codes and names, so the tenant, user code and username of one request
        // can be matched to each other.
        String suffix = unique();
        AccountModel.Request.Create account = new AccountModel.Request.Create();
        account.setUsername("u" + suffix);
        account.setPassword(PASSWORD);
        account.setType(AccountType.OTHER);
        UserModel.Request.Create user = new UserModel.Request.Create();
        user.setUserName("用户" + suffix);
        user.setUserCode("c" + suffix);
        user.setStatus(1);
        user.setAccount(account);
        TenantModel.Request.Create create = new TenantModel.Request.Create();
        create.setTenantCode("t" + suffix);
        create.setTenantName("租户" + suffix);
        create.setUser(user);
        return create;
    }

    /** Makes a tenant with a user through TenantService.create, then logs that user in. */
    protected Fixture tenantWithUser() throws Exception {
        // Login only works after create has stored the account with PASSWORD, so this order is
        // needed.
        TenantModel.Response.CreateResult<?, ?, ?, ?, ?, ?> result = tenantService.create(tenantCreate());
        Fixture fixture = new Fixture();
        fixture.tenant = result.getTenant();
        fixture.user = (User) result.getUser();
        fixture.account = result.getAccount();
        fixture.username = fixture.account.getUsername();
        fixture.token = login(fixture.username, PASSWORD);
        return fixture;
    }

    /** Another user of the fixture's tenant, with its own account (password PASSWORD), saved through UserService.save; not logged in. */
    protected Fixture member(Fixture fixture) {
        // Saves one user built by tenantCreate but only its user part, so the tenant code in that
        // request is unused; with one user in the list, the result map has a single entry and the
        // first value is that user's context.
        UserModel.Request.SaveUserContext<?, ?, ?, ?> context = userService.save(fixture.tenant.getTenantId(), 0L, List.of(tenantCreate().getUser()),
                false, false, false, false, true, false).getUserResultMap().values().iterator().next();
        Fixture member = new Fixture();
        member.tenant = fixture.tenant;
        member.user = (User) context.getUser();
        member.account = context.getAccount();
        member.username = member.account.getUsername();
        return member;
    }

    /** Logs in with username and password and answers the token. */
    protected String login(String username, String password) throws Exception {
        // Passes no token because login is how a token is first obtained.
        JsonNode body = call(post(GLOBAL + "/login/password"), null, Map.of("username", username, "password", password));
        // The token is read from the "result" field; a body without it gives an empty string.
        return body.path("result").asText();
    }

    /** Sends the request, with the token when given and a JSON body when given. */
    protected ResultActions perform(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        if (token != null) {
            // The application reads the login token from the x-access-token header.
            request.header("x-access-token", token);
        }
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
        }
        return mvc.perform(request);
    }

    /** Sends the request (with the token, when given, and a JSON body, when given), expects 200 and answers the body. */
    protected JsonNode call(MockHttpServletRequestBuilder request, String token, Object body) throws Exception {
        // Fails the test on any status other than 200; the body is read as UTF-8 so non-ASCII text
        // in replies comes back intact.
        String content = perform(request, token, body).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // An empty body becomes a JSON null node, so callers can use path on the answer without a
        // null check.
        return content.isEmpty() ? json.nullNode() : json.readTree(content);
    }

    /**
     * Sends a request that the code refuses by throwing, and answers the message of the root
     * cause (MockMvc hands the exception on where the server would answer 500 with its message).
     */
    protected String refusal(MockHttpServletRequestBuilder request, String token, Object body) {
        // catchThrowable answers null when call returns normally, which the next assertion turns
        // into a failure.
        Throwable thrown = org.assertj.core.api.Assertions.catchThrowable(() -> call(request, token, body));
        org.assertj.core.api.Assertions.assertThat(thrown).as("the request was refused").isNotNull();
        return org.apache.commons.lang3.exception.ExceptionUtils.getRootCause(thrown).getMessage();
    }

    /** Makes the user that the fixture's login token stands for the current user, as the request interceptor finds it. */
    protected void actAs(Fixture fixture) {
        // The key is the token prefix of GenerateTokenStrategyFilter followed by the token, so the
        // fixture must have a token from login; a member fixture has none.
        UserInfoHolder.put((IAuthorizedUser) redisTemplate.opsForValue().get(GenerateTokenStrategyFilter.TOKEN_PREFIX + fixture.token));
    }

    protected Account stored(Fixture fixture) {
        // Reads the account as stored now, not the copy kept in the fixture; throws when the
        // account no longer exists.
        return accountDao.findById(fixture.account.getAccountId()).orElseThrow();
    }

    /** Gives the fixture's account a new phone and answers it. */
    protected String withPhone(Fixture fixture) {
        String phone = phone();
        Account account = stored(fixture);
        account.setTelPhone(phone);
        // Flushed at once so later queries in the same test see the new phone.
        accountDao.saveAndFlush(account);
        return phone;
    }

    /**
     * Stores the strategy as JSON under its own name for the tenant, so the policy is in the
     * database before the next request.
     */
    protected void policy(Long tenantId, Strategy strategy) throws Exception {
        TenantPolicy policy = new TenantPolicy();
        policy.setTenantId(tenantId);
        policy.setName(strategy.getName());
        policy.setPolicy(json.writeValueAsString(strategy));
        tenantPolicyDao.saveAndFlush(policy);
    }

    /**
     * Saves an enabled app with a unique name and answers the stored entity with its id.
     */
    protected App app() {
        App app = new App();
        app.setAppName("应用" + unique());
        app.setStatus(1);
        return appDao.saveAndFlush(app);
    }

    /** An enabled resource set of no app. */
    protected Resourceset resourceset() {
        ResourcesetModel.Request.Create create = new ResourcesetModel.Request.Create();
        create.setResourcesetCode("rs" + unique());
        create.setResourcesetName("功能集" + create.getResourcesetCode());
        create.setStatus(1);
        // No app is named, so app checking is turned off.
        create.setValidatedAppId(false);
        return resourcesetService.create(create);
    }

    /**
     * Builds an enabled role request for the tenant without saving it; unique() is called twice,
     * so the code and name carry different numbers.
     */
    protected static RoleModel.Request.Create roleCreate(Long tenantId) {
        RoleModel.Request.Create create = new RoleModel.Request.Create();
        create.setTenantId(tenantId);
        create.setRoleCode("role" + unique());
        create.setRoleName("角色" + unique());
        create.setStatus(1);
        return create;
    }

    /**
     * Takes the first root the DAO returns for the tenant.
     */
    protected OrgStruct rootOrg(Fixture fixture) {
        return orgStructDao.findRootsByTenantId(fixture.tenant.getTenantId()).get(0);
    }

    /** An enabled company org with a unique tax number; with an application, the company waits for approval. */
    protected OrgStruct companyOrg(Fixture fixture, boolean withApplication) {
        // The tax number also makes the company and org names, so all three can be told apart
        // between tests.
        String taxNum = "91" + unique();
        CompanyModel.Request.Save company = new CompanyModel.Request.Save();
        company.setCompanyName("公司" + taxNum);
        company.setTaxNum(taxNum);
        OrgModel.Request.Save org = new OrgModel.Request.Save();
        org.setTenantId(fixture.tenant.getTenantId());
        org.setOrgName(company.getCompanyName());
        org.setOrgType(OrgType.COMPANY);
        org.setStatus(1);
        org.setCompany(company);
        org.setWithApplication(withApplication);
        return orgService.create(org);
    }

    /** The application of a new company org, waiting for approval. */
    protected CompanyApply apply(Fixture fixture) {
        OrgStruct org = companyOrg(fixture, true);
        // Finds the application by org id through a criteria lambda; throws when creating the org
        // made no application.
        return companyApplyDao.findOne((root, query, builder) -> builder.equal(root.get("orgId"), org.getOrgId())).orElseThrow();
    }

    /** Polls until the value is present and meets the condition, for at most the limit. */
    protected static <T> T await(Supplier<T> value, Predicate<T> condition, Duration limit) throws InterruptedException {
        // The value is read once before the loop, so a value already meeting the condition returns
        // without sleeping.
        long deadline = System.nanoTime() + limit.toNanos();
        T current = value.get();
        // A null value counts as not ready, so the condition is never tested on null; with a limit
        // of 10 seconds this reads about 50 times.
        while (!(current != null && condition.test(current)) && System.nanoTime() < deadline) {
            Thread.sleep(200);
            current = value.get();
        }
        // Reached on success or at the deadline; at the deadline the last value read fails this
        // check.
        assertThat(current).as("awaited value").isNotNull().matches(condition::test);
        return current;
    }

    /** What the stand-in kept of this kind (sms, email, actions). */
    protected List<JsonNode> sent(String kind) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(standIn + "/_sent/" + kind)).build(),
                HttpResponse.BodyHandlers.ofString());
        List<JsonNode> sent = new ArrayList<>();
        // Copies each element of the JSON answer into the list.
        json.readTree(response.body()).forEach(sent::add);
        return sent;
    }

    /** What the stand-in kept of this kind that matches, once at least one does (15 s at most). */
    protected List<JsonNode> awaitSent(String kind, Predicate<JsonNode> matching) throws Exception {
        // Checked only after a look found nothing, so at least one look is always made even when
        // the server is slow to answer.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            List<JsonNode> found = sent(kind).stream().filter(matching).collect(Collectors.toList());
            if (!found.isEmpty()) {
                return found;
            }
            // Fails the test, naming the kind, once 15 seconds have passed with nothing matching.
            assertThat(System.currentTimeMillis()).as("nothing matching was sent as %s", kind).isLessThan(deadline);
            Thread.sleep(200);
        }
    }

    /** The code of the last message the stand-in was sent for the phone or e-mail. */
    protected String sentCode(String target) throws Exception {
        // An address with "@" is looked for among e-mails by its "email" field; anything else
        // among SMS messages by "mobile".
        String field = target.contains("@") ? "email" : "mobile";
        List<JsonNode> sent = awaitSent(target.contains("@") ? "email" : "sms", message -> target.equals(message.path(field).asText()));
        // Takes the last matching entry in the order the server lists them.
        return sent.get(sent.size() - 1).path("code").asText();
    }

    /** Adds entries (terminals or devices) that the stand-in answers look-ups with. */
    protected void standInData(String kind, Object entries) throws Exception {
        HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(standIn + "/_data/" + kind))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json.writeValueAsString(entries))).build(), HttpResponse.BodyHandlers.ofString());
        // Anything but 200 fails the test, so tests never run on look-up data that was not stored.
        assertThat(response.statusCode()).isEqualTo(200);
    }
}
