/*
 * Declares the HTTP routes for the signed-in account: checking and resetting its password,
 * binding, changing or unbinding phone and email, looking up usernames in the current tenant, and
 * reading or recording privacy-agreement consent. An implementing controller supplies the
 * behavior, while the interface fixes paths, verbs and parameter binding. Each path is the prefix
 * property (default /api), then /current, then the version property (default empty), so with
 * neither set the check route is POST /api/current/accounts/password/check.
 */
package com.calnelor.api.current.account;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.AccountModel;
import com.calnelor.entity.Account;

import javax.validation.Valid;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Accounts, endpoints of the current user (and its tenant).
 */
public interface AccountApi {

    @ResponseBody
    @RequestMapping(name = "验证当前帐号密码", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/password/check", method = RequestMethod.POST)
    ResponseEntity<String> checkPassword(@Valid @RequestBody AccountModel.Request.CheckPassword request);

    @ResponseBody
    @RequestMapping(name = "当前帐号绑定或更换手机号", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/phone", method = RequestMethod.PUT)
    ResponseEntity<String> changePhone(@RequestBody AccountModel.Request.ChangePhone request);

    @ResponseBody
    @RequestMapping(name = "当前帐号绑定或更换邮箱", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/email", method = RequestMethod.PUT)
    ResponseEntity<String> changeEmail(@RequestBody AccountModel.Request.ChangeEmail request);

    @ResponseBody
    @RequestMapping(name = "当前帐号解绑手机号", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/phone/unbind", method = RequestMethod.PUT)
    ResponseEntity<String> unBindPhone(@Valid @RequestBody AccountModel.Request.UnBindPhone request);

    @ResponseBody
    @RequestMapping(name = "当前帐号解绑邮箱", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/email/unbind", method = RequestMethod.PUT)
    ResponseEntity<String> unBindEmail(@RequestBody AccountModel.Request.UnBindEmail request);

    /**
     * The username comes from the last path segment rather than from a query parameter, unlike the
     * check route below.
     */
    @ResponseBody
    @RequestMapping(name = "查询当前租户下指定用户名的账号", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/usernames/{username}", method = RequestMethod.GET)
    ResponseEntity<Account> currentQueryByUsername(@PathVariable("username") String username);

    /**
     * username is optional, so a request without it reaches the method with null instead of being
     * rejected.
     */
    @ResponseBody
    @RequestMapping(name = "通过用户名验证用户是否存在", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/check", method = RequestMethod.GET)
    ResponseEntity<Account> currentCheckByUsername(@RequestParam(value = "username", required = false) String username);

    @ResponseBody
    @RequestMapping(name = "重置账户密码", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/password/reset", method = RequestMethod.PUT)
    ResponseEntity<String> currentUpdatePassword(@Valid @RequestBody AccountModel.Request.ChangePassword request);

    /**
     * Shares its verb with the /password/reset route; the extra segment keeps the two routes
     * apart.
     */
    @ResponseBody
    @RequestMapping(name = "重置当前用户的账户密码", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/password", method = RequestMethod.PUT)
    ResponseEntity<String> currentUserUpdatePassword(@RequestBody AccountModel.Request.ChangeCurrentPassword request);

    /**
     * webSite is required, and a request without it is refused with a 400; version is optional and
     * arrives as null when absent.
     */
    @ResponseBody
    @RequestMapping(name = "检查当前账号是否确认过该网站的隐私协议", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/{accountId}/privacies", method = RequestMethod.GET)
    ResponseEntity<Boolean> checkCurrentUserPrivacy(@PathVariable("accountId") Long accountId,
                                                    @RequestParam(value = "webSite") String webSite,
                                                    @RequestParam(value = "version", required = false) String version);

    @ResponseBody
    @RequestMapping(name = "添加隐私协议", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/privacies", method = RequestMethod.POST)
    ResponseEntity<String> addCurrentUserPrivacy(@Valid @RequestBody AccountModel.AccountPrivacyInfo request);
}
