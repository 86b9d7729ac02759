/*
 * Serves the account endpoints of both account API interfaces: login, paging, creation and
 * registration, status changes, passwords, phone and email binding, tenant switching and privacy
 * agreements. Nearly every method hands its input to AccountService, UserService or
 * AccountPrivacyService and wraps the result in ResponseEntity.ok. The current-user methods read
 * the tenant code or account id from UserInfoHolder.currentUser() instead of taking them from the
 * request. Because @Validated is on the class, Spring checks the parameter constraints such as
 * @Min before a method body runs.
 */
package com.calnelor.business.account.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.account.AccountApi;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.account.service.AccountPrivacyService;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.account.AccountExceptionDto;
import com.calnelor.domain.account.AccountType;
import com.calnelor.dto.user.AccountUserDTO;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.core.jackson.view.View;
import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.geewit.data.jpa.essential.search.DynamicSpecifications;
import io.geewit.data.jpa.essential.search.SearchFilter;
import io.geewit.data.jpa.essential.web.servlet.Servlets;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.Min;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

import springfox.documentation.annotations.ApiIgnore;

@Api(value = "帐号相关接口", description = "帐号相关接口")
@Validated
@Controller
public class AccountController implements AccountApi, com.calnelor.api.current.account.AccountApi {
    private static final Logger logger = LoggerFactory.getLogger(AccountController.class);
    private final AccountService accountService;
    private final UserService userService;
    private final AccountPrivacyService accountPrivacyService;

    /**
     * The three services come in through the constructor, so the final fields are set once and
     * shared by every request.
     */
    public AccountController(AccountService accountService, UserService userService, AccountPrivacyService accountPrivacy) {
        this.accountService = accountService;
        this.userService = userService;
        this.accountPrivacyService = accountPrivacy;
    }

    @Override
    @ApiOperation("登录并获取用户详情")
    public ResponseEntity<User> login(AccountModel.Request.Login login, int extraInfoDimension) {
        User result = userService.login(login, extraInfoDimension);
        return ResponseEntity.ok(result);
    }

    @JsonView(View.List.class)
    @ApiOperation("获取account的User列表")
    @ResponseBody
    @RequestMapping(name = "获取account的User列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/users", method = RequestMethod.GET)
    public ResponseEntity<List<AccountUserDTO>> accountUserList(@ApiParam(value = "accountId", required = true) @PathVariable("accountId") long accountId) {
        // The accountId comes from the URL path, and the property placeholders in the mapping fall
        // back to "/api" and an empty version when those settings are absent.
        return ResponseEntity.ok(accountService.accountUserList(accountId));
    }

    @Override
    @ApiIgnore
    @JsonView(View.List.class)
    @ApiOperation(value = "获取帐号分页", notes = "通过分页参数，获取帐号分页")
    @ResponseBody
    @RequestMapping(name = "帐号分页列表查询", value = "/api/global/accounts/query", method = RequestMethod.GET)
    public Page<Account> page(WebRequest request, @ApiParam("pageable") Pageable pageable) {
        // Only parameters whose names start with "search_" are gathered, turned into SearchFilter
        // objects and combined into one JPA Specification for the account query.
        Map<String, Object> searchParams = Servlets.getParametersStartingWith(request, "search_");
        Collection<SearchFilter> filters = SearchFilter.parse(searchParams);
        Specification<Account> specification = DynamicSpecifications.bySearchFilter(filters);
        return accountService.page(specification, pageable);
    }

    @Override
    @JsonView(View.List.class)
    @ApiOperation(value = "获取帐号分页", notes = "通过分页参数，获取帐号分页")
    public ResponseEntity<Page<Account>> page(@ApiParam("request") AccountModel.Request.Query query, @ApiParam("pageable") Pageable pageable) {
        // createTime descending is supplied as the default sort for the pageable before the
        // query-model search runs.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        Page<Account> result = accountService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    @JsonView(View.Info.class)
    @ApiOperation(value = "通过用户名获取帐号详情", notes = "通过用户名获取帐号详情")
    public ResponseEntity<Account> queryByUsername(@PathVariable("username") String username) {
        Account result = accountService.findOneByUsername(username);
        return ResponseEntity.ok(result);
    }

    @Override
    @JsonView(View.List.class)
    @ApiOperation("新增帐号")
    public ResponseEntity<Account> create(@ApiParam(value = "account", required = true) AccountModel.Request.Create model) {
        Account result = accountService.create(model);
        return ResponseEntity.ok(result);
    }

    @Override
    public ResponseEntity<String> register(@Valid AccountModel.Request.Regist regist) {
        UserModel.Request.Create userModel = new UserModel.Request.Create();
        AccountModel.Request.Create accountModel = new AccountModel.Request.Create();
        // Properties with matching names are copied from the registration form into the account
        // model.
        BeanUtils.copyProperties(regist, accountModel);
        // The account model is attached before its type is set; this works because userModel holds
        // the same object, so the later setType still reaches the registration.
        userModel.setAccount(accountModel);
        // Email and phone are copied onto the user only when they are non-null and non-empty, so
        // absent values never overwrite user fields.
        if (!StringUtils.isEmpty(regist.getEmail())) {
            userModel.setUserEmailAddr(regist.getEmail());
        }
        if (!StringUtils.isEmpty(regist.getTelPhone())) {
            userModel.setUserPhone(regist.getTelPhone());
        }
        userModel.setStatus(1);//默认启用
        accountModel.setType(AccountType.PHONE_EMAIL);
        UserModel.Request.SaveUserOutput userOutput = userService.register(userModel,regist.getOpenId());
        // A null result from userService.register is the only failure signal checked here, and it
        // produces the "-1" failure response.
        if (userOutput != null){
            return ResponseEntity.ok("注册成功");
        }
        return ResponseEntity.fail("-1", "注册失败");
    }

    @Override
    @JsonView(View.List.class)
    public <T extends AccountDto> ResponseEntity<List<T>> createBatch(@RequestBody List<AccountModel.Request.Create> models) {
        List<T> resultList = new ArrayList<>();
        for (AccountModel.Request.Create create : models) {
            // Each model is saved in its own try, so one failing entry does not abort the batch.
            // Its error message takes that entry's place, and the output keeps the order of the
            // input. For three models where the second fails, the result is [Account,
            // AccountExceptionDto, Account].
            try {
                Account result = accountService.saveOriginPassword(create);
                resultList.add((T) result);
            } catch (Exception e) {
                logger.warn(e.getMessage());
                resultList.add((T) new AccountExceptionDto(e.getMessage()));
            }
        }
        return ResponseEntity.ok(resultList);
    }

    @Override
    @JsonView(View.List.class)
    @ApiOperation("修改帐号")
    public ResponseEntity<Account> update(@ApiParam(value = "accountId", required = true) long accountId, @ApiParam(value = "account", required = true) AccountModel.Request.Update model) {
        Account result = accountService.update(accountId, model);
        return ResponseEntity.ok(result);
    }

    @Override
    @ApiOperation("修改帐号状态")
    public ResponseEntity<String> updateStatus(@ApiParam(value = "accountId", required = true) long accountId, @ApiParam(value = "status", required = true) int status) {
        accountService.updateStatus(accountId, status);
        return ResponseEntity.ok("修改成功");
    }

    // 账号锁定
    @ApiOperation("账号锁定")
    public ResponseEntity<String> accountLock(@ApiParam(value = "accountId", required = true) long accountId) {
        // Locking is a status update to 0; unlocking uses status 1 through the same service call.
        accountService.updateStatus(accountId, 0);
        return ResponseEntity.ok("锁定成功");
    }

    // 账号解锁
    @ApiOperation("账号解锁")
    public ResponseEntity<String> accountUnlock(@ApiParam(value = "accountId", required = true) long accountId) {
        accountService.updateStatus(accountId, 1);
        return ResponseEntity.ok("解锁成功");
    }

    @Override
    @JsonView(View.Info.class)
    @ApiOperation(value = "根据id获取帐号信息")
    public ResponseEntity<Account> info(long accountId) {
        Account result = accountService.findById(accountId);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    @ApiOperation(value = "根据username更改账户密码")
    public ResponseEntity<String> updatePassword(AccountModel.Request.ChangePassword request) {
        accountService.resetPassword(request);
        return ResponseEntity.ok("更改成功");
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    @ApiOperation(value = "示例公司根据accountId更改账户密码")
    public ResponseEntity<String> updatePasswordCiphertext(AccountModel.Request.UpdatePasswordCiphertext request) {
        accountService.updatePasswordCiphertext(request);
        return ResponseEntity.ok("更改成功");
    }


    @Override
    @ApiOperation(value = "根据accountId更改账户密码")
    public ResponseEntity<String> updatePasswordByAccountId(@Valid @Min(1L) long accountId, @Valid AccountModel.Request.ChangePasswordById request) {
        accountService.changePassword(accountId, request.getPassword());
        return ResponseEntity.ok("更改成功");
    }

    @Override
    public ResponseEntity<String> checkPassword(@Valid AccountModel.Request.CheckPassword request) {
        // The password is checked against the logged-in user's account, not against any id from
        // the request.
        Long accountId = UserInfoHolder.currentUser().getAccountId();
        accountService.checkPasswordByAccountId(accountId, request.getPassword());
        return ResponseEntity.ok();
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> sendChangePhoneCode(String phone) {
        String msgId = accountService.sendChangePhoneCode(phone);
        return ResponseEntity.ok(msgId);
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> sendChangeEmailCode(String email) {
        String msgId = accountService.sendChangeEmailCode(email);
        return ResponseEntity.ok(msgId);
    }

    //bind phone or change
    @Override
    public ResponseEntity<String> changePhone(AccountModel.Request.ChangePhone request) {
        accountService.changePhone(request);
        return ResponseEntity.ok();
    }

    //bind email or change
    @Override
    public ResponseEntity<String> changeEmail(AccountModel.Request.ChangeEmail request) {
        accountService.changeEmail(request);
        return ResponseEntity.ok();
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> bindPhone(@Valid AccountModel.Request.BindPhone request) {
        accountService.bindPhone(request);
        return ResponseEntity.ok();
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> bindEmail(@Valid AccountModel.Request.BindEmail request) {
        accountService.bindEmail(request);
        return ResponseEntity.ok();
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> sendValidCode(String username) {
        String msgId = accountService.sendValidCode(username);
        return ResponseEntity.ok(msgId);
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> updatePwd(@Valid AccountModel.ChangePwd request) {
        accountService.updatePwd(request);
        return ResponseEntity.ok();
    }

    // 查询当前租户下指定用户名的账号
    @JsonView(View.Info.class)
    public ResponseEntity<Account> currentQueryByUsername(String username) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The tenant code of the logged-in user limits the username lookup to that tenant.
        String tenantCode = authorizedUser.getTenantCode();
        Account result = accountService.findOneByUsername(tenantCode, username);
        return ResponseEntity.ok(result);
    }

    // 重置账户密码
    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> currentUpdatePassword(@Valid AccountModel.Request.ChangePassword request) {
        accountService.resetPassword(request);
        return ResponseEntity.ok("更改成功");
    }

    @Override
    public ResponseEntity<String> unBindPhone(@Valid AccountModel.Request.UnBindPhone request) {
        accountService.unBindPhone(request);
        return ResponseEntity.ok();
    }

    @Override
    public ResponseEntity<String> unBindEmail(AccountModel.Request.UnBindEmail request) {
        accountService.unBindEmail(request);
        return ResponseEntity.ok();
    }

    //切换多租户
    @Override
    public ResponseEntity<User> changeTenant(long accountId, long tenantId) {
        User user = userService.changeTenantByAccount(accountId, tenantId);
        return ResponseEntity.ok(user);
    }

    // 重置当前用户的账户密码
    @Override
    public ResponseEntity<String> currentUserUpdatePassword(AccountModel.Request.ChangeCurrentPassword request) {
        accountService.resetCurrentUserPassword(request);
        return ResponseEntity.ok();
    }

    // 通过用户名验证用户是否存在
    @JsonView(View.Info.class)
    public ResponseEntity<Account> currentCheckByUsername(String username) {
        // StringUtils.isEmpty is true for both null and "", so either one is rejected here before
        // the user context is read.
        if (StringUtils.isEmpty(username)) {
            throw new IllegalArgumentException("用户名格式错误");
        }
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        String tenantCode = authorizedUser.getTenantCode();
        Account result = accountService.findOneByUsernameV2(tenantCode, username);
        return ResponseEntity.ok(result);
    }

    @Override
    public ResponseEntity updateLastLoginTime(long accountId) {
        accountService.updateLastLoginTime(accountId);
        return ResponseEntity.ok();
    }

    @Override
    @ApiOperation(value = "检查当前账号是否确认过该网站的隐私协议")
    public ResponseEntity<Boolean> checkCurrentUserPrivacy(Long accountId, String webSite, String version) {
        UserInfoHolder.currentUser();
        AccountModel.AccountPrivacyInfo request = new AccountModel.AccountPrivacyInfo();
        request.setAccountId(accountId);
        // Website and version are stripped of surrounding whitespace, and the version is set only
        // when it is non-empty, so a blank version stays unset on the request.
        request.setWebSite(StringUtils.trimWhitespace(webSite));
        if (!StringUtils.isEmpty(version)) {
            request.setVersion(StringUtils.trimWhitespace(version));
        }
        Boolean checkResult = accountPrivacyService.checkAccountPrivacy(request);
        return ResponseEntity.ok(checkResult);
    }

    @Override
    @ApiOperation(value = "添加隐私协议")
    public ResponseEntity<String> addCurrentUserPrivacy(@Valid AccountModel.AccountPrivacyInfo request) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The privacy record is added only when the request's accountId equals the logged-in
        // user's; Long.equals is false for a null request id, so that case also throws.
        if (authorizedUser.getAccountId().equals(request.getAccountId())) {
            accountPrivacyService.addAccountPrivacy(request);
            return ResponseEntity.ok();
        }
        throw new IllegalArgumentException("账号信息与当前用户不匹配");
    }

    @Override
    @ApiOperation(value = "查询帐号加密密码")
    public ResponseEntity<String> getEncryptPassword(Long accountId) {
        return ResponseEntity.ok(accountService.getEncryptedPwd(accountId));
    }

    @Override
    public ResponseEntity<String> updateDoubleAuth(@Valid @Min(1l) long accountId, boolean status) {
        accountService.updateDoubleAuth(accountId, status);
        return ResponseEntity.ok();
    }

    @Override
    public ResponseEntity<String> updateBindAuth(@Valid @Min(1l) long accountId, boolean status) {
        accountService.updateBindAuth(accountId, status);
        return ResponseEntity.ok();
    }
}
