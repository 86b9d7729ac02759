/*
 * Declares the operator-side account routes under /global: login, search and lookup, single and
 * batch creation, registration, updates, status, lock and unlock, and password changes by
 * username, account id, ciphertext or verification code. It also covers sending codes and binding
 * phone or email, switching tenant, stamping the last login time, reading the encrypted password,
 * and toggling two-factor and bind authentication. Paths use the same prefix and version
 * properties as the current-user routes, with /global in place of /current. Several routes take
 * the account id as a primitive long path segment, so a non-numeric id is refused with a 400
 * before any method runs.
 */
package com.calnelor.api.global.account;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.AccountModel;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;

import java.util.List;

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
import org.springframework.web.context.request.WebRequest;

/**
 * Accounts, global (operation) endpoints.
 */
public interface AccountApi {

    /**
     * extraInfoDimension defaults to the string "0", which converts to 0 when the parameter is
     * omitted; a value that is not an integer is refused with a 400.
     */
    @ResponseBody
    @RequestMapping(name = "登录并获取用户详情", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/login", method = RequestMethod.POST)
    ResponseEntity<User> login(@RequestBody AccountModel.Request.Login login,
                               @RequestParam(value = "extraInfoDimension", required = false, defaultValue = "0") int extraInfoDimension);

    /**
     * Mapped on the implementing controller.
     */
    Page<Account> page(WebRequest request, Pageable pageable);

    /**
     * Overloads the unrouted page(WebRequest, Pageable); only this variant is routed here, binding
     * AccountModel query fields and page, size and sort from the query string.
     */
    @ResponseBody
    @RequestMapping(name = "帐号分页", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts", method = RequestMethod.GET)
    ResponseEntity<Page<Account>> page(AccountModel.Request.Query query, Pageable pageable);

    @ResponseBody
    @RequestMapping(name = "通过用户名获取帐号详情", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/usernames/{username}", method = RequestMethod.GET)
    ResponseEntity<Account> queryByUsername(@PathVariable("username") String username);

    @ResponseBody
    @RequestMapping(name = "新增帐号", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts", method = RequestMethod.POST)
    ResponseEntity<Account> create(@RequestBody AccountModel.Request.Create model);

    @ResponseBody
    @RequestMapping(name = "注册帐号", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/register", method = RequestMethod.POST)
    ResponseEntity<String> register(@Valid @RequestBody AccountModel.Request.Regist regist);

    /**
     * The body is a JSON array of Create models; T is fixed by the implementation, and over HTTP
     * the result is just a JSON list of whatever AccountDto subtype it returns.
     */
    @ResponseBody
    @RequestMapping(name = "批量新增帐号", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/batch", method = RequestMethod.POST)
    <T extends AccountDto> ResponseEntity<List<T>> createBatch(@RequestBody List<AccountModel.Request.Create> models);

    @ResponseBody
    @RequestMapping(name = "修改帐号", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}", method = RequestMethod.PUT)
    ResponseEntity<Account> update(@PathVariable("accountId") long accountId, @RequestBody AccountModel.Request.Update model);

    /**
     * status is a required int parameter, and a missing or non-integer value is refused with a
     * 400.
     */
    @ResponseBody
    @RequestMapping(name = "修改帐号状态", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/status", method = RequestMethod.PATCH)
    ResponseEntity<String> updateStatus(@PathVariable("accountId") long accountId, @RequestParam(value = "status") int status);

    /**
     * Lock and unlock are body-less PATCH calls told apart by the last path segment.
     */
    @ResponseBody
    @RequestMapping(name = "账号锁定", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/lock", method = RequestMethod.PATCH)
    ResponseEntity<String> accountLock(@PathVariable("accountId") long accountId);

    @ResponseBody
    @RequestMapping(name = "账号解锁", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/unlock", method = RequestMethod.PATCH)
    ResponseEntity<String> accountUnlock(@PathVariable("accountId") long accountId);

    @ResponseBody
    @RequestMapping(name = "根据id获取帐号信息", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}", method = RequestMethod.GET)
    ResponseEntity<Account> info(@PathVariable("accountId") long accountId);

    /**
     * PUT /accounts/password also fits the /accounts/{accountId} pattern of update; Spring prefers
     * the pattern without variables, so such a request lands here and "password" is never handed
     * to update as an id.
     */
    @ResponseBody
    @RequestMapping(name = "根据username更改账户密码", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/password", method = RequestMethod.PUT)
    ResponseEntity<String> updatePassword(@RequestBody AccountModel.Request.ChangePassword request);

    @ResponseBody
    @RequestMapping(name = "根据accountId更改账户密文密码", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/password/ciphertext", method = RequestMethod.PUT)
    ResponseEntity<String> updatePasswordCiphertext(@RequestBody AccountModel.Request.UpdatePasswordCiphertext request);

    @ResponseBody
    @RequestMapping(name = "根据accountId更改账户密码", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/password", method = RequestMethod.PUT)
    ResponseEntity<String> updatePasswordByAccountId(@Valid @Min(1L) @PathVariable("accountId") long accountId,
                                                     @Valid @RequestBody AccountModel.Request.ChangePasswordById request);

    /**
     * The phone and email for the codes are required request parameters, not a body; the matching
     * bind routes are PUT /phone/bind and /email/bind, which take validated bodies.
     */
    @ResponseBody
    @RequestMapping(name = "发送更换手机号验证码", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/phone/code", method = RequestMethod.POST)
    ResponseEntity<String> sendChangePhoneCode(@RequestParam(value = "phone") String phone);

    @ResponseBody
    @RequestMapping(name = "发送更换邮箱验证码", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/email/code", method = RequestMethod.POST)
    ResponseEntity<String> sendChangeEmailCode(@RequestParam(value = "email") String email);

    @ResponseBody
    @RequestMapping(name = "绑定手机号", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/phone/bind", method = RequestMethod.PUT)
    ResponseEntity<String> bindPhone(@Valid @RequestBody AccountModel.Request.BindPhone request);

    @ResponseBody
    @RequestMapping(name = "绑定邮箱", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/email/bind", method = RequestMethod.PUT)
    ResponseEntity<String> bindEmail(@Valid @RequestBody AccountModel.Request.BindEmail request);

    /**
     * Password recovery is split over two routes: this POST takes the username as a required
     * parameter, and updatePwd below takes an AccountModel.ChangePwd body, a type outside
     * AccountModel.Request.
     */
    @ResponseBody
    @RequestMapping(name = "发送找回密码验证码", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/valid-code", method = RequestMethod.POST)
    ResponseEntity<String> sendValidCode(@RequestParam(value = "username") String username);

    @ResponseBody
    @RequestMapping(name = "通过验证码更改密码", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/password/valid-code", method = RequestMethod.PUT)
    ResponseEntity<String> updatePwd(@Valid @RequestBody AccountModel.ChangePwd request);

    /**
     * Both ids come from the path as primitive longs, and the answer carries a User.
     */
    @ResponseBody
    @RequestMapping(name = "切换租户", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/tenants/{tenantId}", method = RequestMethod.PUT)
    ResponseEntity<User> changeTenant(@PathVariable("accountId") long accountId, @PathVariable("tenantId") long tenantId);

    /**
     * Declared with the raw ResponseEntity type, so no result type is fixed for callers.
     */
    @ResponseBody
    @RequestMapping(name = "更新最后登录时间", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/last-login-time", method = RequestMethod.PATCH)
    ResponseEntity updateLastLoginTime(@PathVariable("accountId") long accountId);

    /**
     * The id is a boxed Long here; since it is a path segment it is never absent, and a
     * non-numeric value still fails with a 400.
     */
    @ResponseBody
    @RequestMapping(name = "查询帐号加密密码", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/encrypted-password", method = RequestMethod.GET)
    ResponseEntity<String> getEncryptPassword(@PathVariable("accountId") Long accountId);

    @ResponseBody
    @RequestMapping(name = "修改双因素认证状态", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/double-auth", method = RequestMethod.PATCH)
    ResponseEntity<String> updateDoubleAuth(@Valid @Min(1L) @PathVariable("accountId") long accountId, @RequestParam(value = "status") boolean status);

    @ResponseBody
    @RequestMapping(name = "修改绑定认证状态", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/bind-auth", method = RequestMethod.PATCH)
    ResponseEntity<String> updateBindAuth(@Valid @Min(1L) @PathVariable("accountId") long accountId, @RequestParam(value = "status") boolean status);
}
