/*
 * Manages account records: looking them up by login identifiers, creating or merging them,
 * checking and changing passwords, and binding or unbinding a phone or email after a verification
 * code check. Password checks try several salt candidates in turn: the stored salt, then email,
 * phone and username, then an MD5 form. When a non-stored candidate matches, the entity's salt and
 * password are rewritten so later checks hit the first branch. Most writes go through
 * saveAndFlush, which persists through AccountDao and then publishes the saved account on
 * AccountPubSubService; a few methods call the DAO directly and publish nothing. Tenant context
 * comes either from a Tenant argument or from the current user in UserInfoHolder.
 */
package com.calnelor.business.account.service;

import com.calnelor.api.model.AccountModel;
import com.calnelor.business.account.dto.PasswordCheckResultDto;
import com.calnelor.business.message.service.MessageService;
import com.calnelor.business.messagebus.AccountPubSubService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.user.AccountUserExtendDao;
import com.calnelor.domain.account.AccountType;
import com.calnelor.dto.user.AccountUserDTO;
import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import com.calnelor.feign.tenant.message.EmailContentFeignClient;
import com.calnelor.feign.tenant.message.SmsMessageFeignClient;
import com.calnelor.query.AccountQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.utils.CryptUtils;
import com.calnelor.utils.AESHelp;
import com.calnelor.utils.PropertiesUtils;
import com.calnelor.utils.RegExUtil;
import com.calnelor.utils.password.MD5PwdUtil;
import com.xforececlound.message.model.EmailContentReq;
import com.xforececlound.message.model.SmsMessageReq;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.web.utils.JsonUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Spring service built by constructor injection; every collaborator is final and set once in the
 * constructor.
 */
@Service
public class AccountService {
    private static final Logger logger = LoggerFactory.getLogger(AccountService.class);

    private final AccountDao accountDao;
    private final EmailContentFeignClient emailContentFeignClient;
    private final SmsMessageFeignClient smsMessageFeignClient;
    private final MessageService messageService;
    /**
     * Used only by updateStatus, to delete the login-failure keys when an account is set to status
     * 1.
     */
    private final RedisTemplate redisTemplate;
    /**
     * Read only by accountUserList.
     */
    private final AccountUserExtendDao accountUserExtendDao;
    /**
     * Receives every account written through saveAndFlush, but not accounts saved by direct
     * accountDao.saveAndFlush calls.
     */
    private final AccountPubSubService accountPubSubService;

    public AccountService(AccountDao accountDao,
                          EmailContentFeignClient emailContentFeignClient,
                          SmsMessageFeignClient smsMessageFeignClient,
                          MessageService messageService,
                          RedisTemplate redisTemplate,
                          AccountUserExtendDao accountUserExtendDao,
                          AccountPubSubService accountPubSubService) {
        this.accountDao = accountDao;
        this.emailContentFeignClient = emailContentFeignClient;
        this.smsMessageFeignClient = smsMessageFeignClient;
        this.messageService = messageService;
        this.redisTemplate = redisTemplate;
        this.accountUserExtendDao = accountUserExtendDao;
        this.accountPubSubService = accountPubSubService;
    }

    /**
     * Global salt passed as the third argument to every CryptUtils.encryptPassword call, next to
     * the per-account salt. Changing it makes every hash computed with the old value stop
     * matching.
     */
    @Value("${tenant.security.password.salt:}")
    private String salt;

    /**
     * Defaults to true and is read only in save. When true, a new account for the one hard-coded
     * tenant code takes the model's username verbatim.
     */
    @Value("${tenant.center.user.create.old:true}")
    private boolean oldModelCreateUser;

    /**
     * 根据登录模型查找单个账号
     *
     * @param login 登录模型
     * @return 账号实体
     */
    public Account findOneByLogin(AccountModel.Request.Login login) {
        // At least one of email, phone or username is required. They are then tried in that order,
        // and the first lookup that finds an account wins, so later fields are never queried.
        if (StringUtils.isBlank(login.getEmail()) && StringUtils.isBlank(login.getTelPhone()) && StringUtils.isBlank(login.getUsername())) {
            throw new IllegalArgumentException("用户名不能为空");
        }
        Account account = null;
        if (StringUtils.isNotBlank(login.getEmail())) {
            // findAccountByUserName throws when more than one row matches, so duplicate data
            // aborts the login instead of falling through to the next field.
            account = findAccountByUserName(login.getEmail());
        }

        if (account == null && StringUtils.isNotBlank(login.getTelPhone())) {
            account = findAccountByUserName(login.getTelPhone());
        }

        if (account == null && StringUtils.isNotBlank(login.getUsername())) {
            account = findAccountByUserName(login.getUsername());
        }
        if (account == null) {
            throw new IllegalArgumentException("无法找到账户");
        }
        return account;
    }

    public Account findOneByUsername(String username) {
        // The tenant code is null here, so the specification is not narrowed to a tenant.
        // Duplicates are only logged, and the first row of the unsorted result is returned.
        final Specification<Account> specification = AccountQueryHelper.queryOneSpecification(null, username, false);
        List<Account> accounts = accountDao.findAll(specification);
        if (CollectionUtils.isEmpty(accounts)) {
            throw new IllegalArgumentException("未找到账户实体(" + username + ")");
        }
        if (accounts.size() > 1) {
            logger.warn("用户名不唯一 username:{}", username);
        }
        return accounts.get(0);
    }

    public Account findOneByUsername(String tenantCode, String username) {
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(tenantCode, username, false);
        List<Account> accounts = accountDao.findAll(specification);
        if (CollectionUtils.isEmpty(accounts)) {
            throw new IllegalArgumentException("未找到账户实体(" + tenantCode + "," + username + ")");
        }
        if (accounts.size() > 1) {
            logger.warn("用户名不唯一 tenantCode:{},username:{}", tenantCode, username);
        }
        return accounts.get(0);
    }

    public Account findOneByUsernameV2(String tenantCode, String username) {
        // For the one hard-coded tenant code, a non-empty username is searched as given within
        // that tenant. For other tenants, an email or mobile is searched within the tenant, and
        // anything else is searched unscoped with the tenant code prefixed, matching how save
        // stores OTHER-type usernames. Example: tenantCode "abc" and username "bob" lead to
        // findOneByUsername("abcbob").
        if ("wilmar".equalsIgnoreCase(tenantCode) && StringUtils.isNotEmpty(username)) {
            return findOneByUsername(tenantCode, username);
        } else {
            if (RegExUtil.checkEmail(username) || RegExUtil.checkMobile(username)) {
                return findOneByUsername(tenantCode, username);
            } else {
                return findOneByUsername(tenantCode + username);
            }
        }
    }

    /**
     * 获取唯一账号信息
     *
     * @param query 查询条件
     * @return 账号实体
     */
    public Account findOneByQuery(AccountModel.Request.Login query) {
        // Returns null when nothing matches, unlike findOneByUsername, which throws. save relies
        // on this null to decide between creating and merging.
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(query);
        List<Account> accountList = accountDao.findAll(specification);

        if (CollectionUtils.isEmpty(accountList)) {
            return null;
        } else if (accountList.size() > 1) {
            logger.warn("用户名不唯一：{}", query.toString());
        }
        return accountList.get(0);
    }

    /**
     * 查询账号信息列表
     *
     * @param query 查询条件
     * @return 账号实体列表
     */
    public List<Account> findAllByQuery(AccountModel.Request.Login query) {
        Specification<Account> specification = AccountQueryHelper.queryOneSpecification(query);
        return accountDao.findAll(specification);
    }

    /**
     * 查询账号列表的租户ID
     *
     * @param login 登录对象
     * @return 租户ID列表
     */
    public List<Long> findTenantIdsByLogin(AccountModel.Request.Login login) {
        // Overwrites the caller's attribute set with only "tenantId", so findAttributes returns
        // that single column. The passed-in login object is mutated.
        login.setAttributes(Stream.of("tenantId").collect(Collectors.toSet()));
        return accountDao.findAttributes(login, Sort.unsorted());
    }

    /**
     * 重设密码
     *
     * @param request 修改密码模型
     */
    @Transactional(rollbackFor = Exception.class)
    public void resetPassword(AccountModel.Request.ChangePassword request) {
        // Verifies the original password against several salt candidates, switching the stored
        // salt to whichever one matched. It then hashes the new password with that salt and saves
        // it.
        final String username = request.getUsername();
        final Specification<Account> specification = AccountQueryHelper.queryOneSpecification(null, username, false);
        // The lookup is not scoped to a tenant; an account that is missing and a password that
        // does not match both end in IllegalArgumentException.
        final Account account = accountDao.findOne(specification)
                .orElseThrow(() -> new IllegalArgumentException("未找到账号实体"));
        logger.info("username = " + username);

        String accountSalt = account.getSalt();
        boolean match = false;
        // 原密码需要匹配
        final String rawPassword = safeDesPassword(request.getOriginalPassword());
        String originalEncryptedPassword = CryptUtils.encryptPassword(accountSalt, rawPassword, salt);
        logger.debug("accountSalt = {}, originalEncryptedPassword = {}", accountSalt, originalEncryptedPassword);
        if (originalEncryptedPassword.equals(account.getPassword())) {
            match = true;
        }
        // Fallback candidates are username, then email, then phone. Setting the salt on a match
        // makes the new-password hash below use the matched candidate.
        if (!match) {
            accountSalt = account.getUsername();
            originalEncryptedPassword = CryptUtils.encryptPassword(accountSalt, rawPassword, salt);
            logger.debug("accountSalt = {}, originalEncryptedPassword = {}", accountSalt, originalEncryptedPassword);
            if (originalEncryptedPassword.equals(account.getPassword())) {
                match = true;
                // 更新盐值
                account.setSalt(account.getUsername());
            }
        }
        if (!match) {
            accountSalt = account.getEmail();
            originalEncryptedPassword = CryptUtils.encryptPassword(accountSalt, rawPassword, salt);
            logger.debug("accountSalt = {}, originalEncryptedPassword = {}", accountSalt, originalEncryptedPassword);
            if (originalEncryptedPassword.equals(account.getPassword())) {
                match = true;
                // 更新盐值
                account.setSalt(account.getEmail());
            }
        }
        if (!match) {
            accountSalt = account.getTelPhone();
            originalEncryptedPassword = CryptUtils.encryptPassword(accountSalt, rawPassword, salt);
            logger.debug("accountSalt = {}, originalEncryptedPassword = {}", accountSalt, originalEncryptedPassword);
            if (originalEncryptedPassword.equals(account.getPassword())) {
                match = true;
                // 更新盐值
                account.setSalt(account.getTelPhone());
            }
        }
        // Last resort is the salt-free CryptUtils.encode form. The salt is left unchanged here, so
        // the new hash below uses the stored salt.
        if (!match) {
            final String oldEncryptedPassword = CryptUtils.encode(rawPassword);
            if (oldEncryptedPassword.equals(account.getPassword())) {
                match = true;
            }
        }
        if (!match) {
            throw new IllegalArgumentException("未找到账号:" + request.getUsername());
        }

        // account.getSalt() is read after any salt switch above, so the new password is bound to
        // the candidate that verified the old one.
        final String encryptedPassword = CryptUtils.encryptPassword(account.getSalt(),
                safeDesPassword(request.getPassword()), salt);
        // Rejects a new password whose hash equals the stored one, i.e. a password identical to
        // the old one under the current salt.
        if (encryptedPassword.equals(account.getPassword())) {
            throw new IllegalArgumentException("新密码不能和原密码一样");
        }
        account.setPassword(encryptedPassword);
        // The decoded plain password is stored alongside the hash, as in the other
        // password-changing methods.
        account.setRawPassword(safeDesPassword(request.getPassword()));
        account.setChangePasswordFlag(false);
        saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updatePasswordCiphertext(AccountModel.Request.UpdatePasswordCiphertext request) {
        // The request value is stored as the password as-is, with no hashing and no salt change.
        // An identical value makes the call a no-op that saves and publishes nothing.
        Account account = findById(request.getAccountId());
        if (request.getPassword().equals(account.getPassword())) {
            return;
        }
        logger.info("修改明文密码成功，accountId = {}", request.getAccountId());
        account.setPassword(request.getPassword());
        account.setChangePasswordFlag(false);
        saveAndFlush(account);

    }

    @Transactional(rollbackFor = Exception.class)
    public void resetCurrentUserPassword(AccountModel.Request.ChangeCurrentPassword request) {
        final IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        boolean resp;
        // Any '@' in the target account routes verification through the email-code check; anything
        // else goes through the SMS-code check.
        if (request.getAccount().contains("@")) {
            resp = messageService.checkAuthEmailCode(request.getValidCode(), request.getAccount(), request.getMsgId());
        } else {
            resp = messageService.checkAuthSmsCode(request.getValidCode(), request.getAccount(), request.getMsgId());
        }
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }

        // Uses the strict decoder, so a password that cannot be decoded fails the request instead
        // of being taken as plain text.
        final String decryptedPassword = desPassword(request.getPassword());
        Account account = accountDao.findById(authorizedUser.getAccountId())
                .orElseThrow(() -> new IllegalArgumentException("未找到账号实体(" + authorizedUser.getAccountId() + ")"));
        // The verified code's recipient must be this account's own phone or email. Otherwise a
        // code sent to another address could change the current user's password.
        if (!request.getAccount().equals(account.getTelPhone()) && !request.getAccount().equals(account.getEmail())) {
            throw new IllegalArgumentException("验证码接收账号不属于当前账号");
        }

        // When no salt is stored, the fallback order is username, then phone, then email.
        // changePassword uses a different order: email, phone, username.
        String dynamicSalt = account.getSalt();
        if (StringUtils.isBlank(dynamicSalt)) {
            if (StringUtils.isNotBlank(account.getUsername())) {
                dynamicSalt = account.getUsername();
            } else if (StringUtils.isNotBlank(account.getTelPhone())) {
                dynamicSalt = account.getTelPhone();
            } else if (StringUtils.isNotBlank(account.getEmail())) {
                dynamicSalt = account.getEmail();
            }
        }

        final String encryptedPassword = CryptUtils.encryptPassword(dynamicSalt, decryptedPassword, salt);
        if (encryptedPassword.equals(account.getPassword())) {
            throw new IllegalArgumentException("新密码不能和原密码一样");
        }
        account.setRawPassword(decryptedPassword);
        account.setPassword(encryptedPassword);
        // The chosen salt is persisted, so later checks in checkPassword match on the first
        // branch.
        account.setSalt(dynamicSalt);
        account.setChangePasswordFlag(false);

        saveAndFlush(account);
    }


    /**
     * 查询账户实体-分页
     *
     * @param query    查询条件
     * @param pageable 分页参数
     * @return 实体分页数据
     */
    public Page<Account> page(AccountModel.Request.Query query, Pageable pageable) {
        Specification<Account> specification = AccountQueryHelper.querySpecification(query);
        return accountDao.findAll(specification, pageable);
    }

    /**
     * 查询账户实体-分页
     *
     * @param specification 查询条件
     * @param pageable      分页参数
     * @return 实体分页数据
     */
    public Page<Account> page(Specification<Account> specification, Pageable pageable) {
        return accountDao.findAll(specification, pageable);
    }

    /**
     * 查询账户实体-List
     *
     * @param query 查询条件
     * @param sort  排序
     * @return 实体数据列表
     */
    public List<Account> list(AccountModel.Request.Query query, Sort sort) {
        Specification<Account> specification = AccountQueryHelper.querySpecification(query);
        Iterable<Account> iterable = accountDao.findAll(specification, sort);
        // Copies the Iterable returned by the DAO into a List.
        return StreamSupport.stream(iterable.spliterator(), true)
                .collect(Collectors.toList());
    }

    /**
     * 查询账户实体-List
     *
     * @param specification 查询条件
     * @param sort          排序
     * @return 实体数据列表
     */
    public List<Account> list(Specification<Account> specification, Sort sort) {
        return accountDao.findAll(specification, sort);
    }

    /**
     * 创建
     *
     * @param model 创建模型
     * @return 返回创建数据
     */
    @Transactional(rollbackFor = Exception.class)
    public Account create(AccountModel.Request.Create model) {
        // Delegates with a null tenant, so tenant data comes from the current user. Merging is
        // off, so an existing match makes save throw.
        return save(null, model, model.isEnableSendMsg(), model.isRandomPassword(), false, model.getUpdateIgnoreProperties());
    }

    @Transactional(rollbackFor = Exception.class)
    public <S extends AccountModel.Request.Save> Account saveOriginPassword(final S model) {
        // An Update with a positive id loads that account, throwing if it is missing. Otherwise it
        // looks up by phone, then email, and falls back to a new entity.
        Account entity = null;
        long accountId = 0;
        if (model instanceof AccountModel.Request.Update) {
            accountId = ((AccountModel.Request.Update) model).getAccountId();
        }
        if (accountId > 0) {
            entity = findById(accountId);
        } else {
            if (StringUtils.isNotBlank(model.getTelPhone())) {
                entity = accountDao.findByTelPhone(model.getTelPhone());
            }
            if (entity == null && StringUtils.isNotBlank(model.getEmail())) {
                entity = accountDao.findByEmail(model.getEmail());
            }
            if (entity == null) {
                entity = new Account();
            }
        }

        // Copies every model property, password included, as given; there is no fillSalt and no
        // hashing. The save goes straight to the DAO, so nothing is published.
        BeanUtils.copyProperties(model, entity);
        return accountDao.saveAndFlush(entity);
    }

    /**
     * Never returns false: a wrong password throws. The salt and password rewrites that
     * checkPassword may make on existAccount are not saved by this method.
     */
    public boolean validPassword(AccountModel.Request.Login login, final Account existAccount) {
        PasswordCheckResultDto passwordCheckResultDto = checkPassword(login.getPassword(), existAccount);
        if (passwordCheckResultDto.isPwdCorrect()) {
            return true;
        } else {
            String message = "用户名密码错误";
            logger.info(message);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * 保存/更新
     *
     * @param model                   创建模型
     * @return 返回创建数据
     */
    public <S extends AccountModel.Request.Save> Account save(Tenant tenant, final S model, boolean isEnableSendMsg,
                                                              boolean isRandomPassword, boolean isMergeAccount, List<String> updateIgnoreProperties) {
        logger.info("isEnableSendMsg = {}, isRandomPassword = {}, isMergeAccount = {}", isEnableSendMsg, isRandomPassword, isMergeAccount);
        Account entity;
        long accountId = 0;
        // fillSalt runs before any branch, because the Create path later reads model.getSalt() to
        // hash the password.
        model.fillSalt();
        if (model instanceof AccountModel.Request.Update) {
            accountId = ((AccountModel.Request.Update) model).getAccountId();
        }
        String username = model.getUsername();
        // These flags stay true for new accounts. For existing ones they are cleared by names in
        // updateIgnoreProperties, and they gate the identifier, password and salt writes below.
        boolean updateTelphone = true;
        boolean updateEmail = true;
        boolean updateUsername = true;
        boolean updatePassword = true;
        boolean updateSalt = true;

        String tenantCode = "";
        if (tenant != null) {
            tenantCode = StringUtils.defaultString(tenant.getTenantCode());
        }

        // OTHER-type usernames are prefixed with the tenant code unless the tenant is the
        // hard-coded one or the name already starts with the code. Example: tenant "abc" and
        // username "bob" give "abcbob", while "abcbob" stays unchanged. With no tenant the code is
        // "", and every string starts with "", so no prefix is added.
        if (AccountType.OTHER.equals(model.getType()) && !"wilmar".equalsIgnoreCase(tenantCode)) {
            if (StringUtils.isNotEmpty(model.getUsername()) && model.getUsername() != null && !model.getUsername().startsWith(tenantCode)) {
                username = tenantCode + model.getUsername();
            }
        }

        boolean isNew;
        // A positive id means an update of that account. Otherwise the lookup uses email, phone
        // and the possibly prefixed username, the same form later written to the entity.
        if (accountId > 0) {
            entity = findById(accountId);
            isNew = false;
        } else {
            final AccountModel.Request.Login query = new AccountModel.Request.Login();
            query.setEmail(model.getEmail());
            query.setTelPhone(model.getTelPhone());
            query.setUsername(username);
            entity = findOneByQuery(query);
            if (entity == null) {
                entity = new Account();
                isNew = true;
            } else {
                // Without merge, any existing match is an error. With merge, the match becomes the
                // entity to update.
                if (!isMergeAccount) {
                    String message = "已存在该账号(email:" + model.getEmail() + "," + "telPhone:" + model.getTelPhone() + "," +
                            "username:" + model.getUsername() + ")";
                    throw new IllegalArgumentException(message);
                }
                isNew = false;
            }
        }

        if (tenant != null) {
            entity.setTenantId(tenant.getTenantId());
        }

        // Blank identifiers become null before the copy, so later isNotBlank checks treat blank
        // and missing alike.
        if (StringUtils.isBlank(model.getEmail())) {
            model.setEmail(null);
        }
        if (StringUtils.isBlank(model.getTelPhone())) {
            model.setTelPhone(null);
        }
        if (StringUtils.isBlank(model.getUsername())) {
            model.setUsername(null);
        }

        if (isNew) {
            // Username is excluded from the copy because it is written later from the computed,
            // possibly prefixed, value.
            BeanUtils.copyProperties(model, entity, Stream.of("username").toArray(String[]::new));
        } else {
            // Adds "username" to the caller's own list when one is given; distinct() below drops a
            // duplicate if the caller already listed it.
            if (!CollectionUtils.isEmpty(updateIgnoreProperties)) {
                updateIgnoreProperties.add("username");
            } else {
                updateIgnoreProperties = Stream.of("username").collect(Collectors.toList());
            }
            BeanUtils.copyProperties(model, entity, updateIgnoreProperties.stream().distinct().toArray(String[]::new));
            if (!CollectionUtils.isEmpty(updateIgnoreProperties)) {
                // Ignore names are mapped to flags case-insensitively. "telphone" is the name
                // recognised for the phone field.
                for (String updateIgnoreProperty : updateIgnoreProperties) {
                    if ("telphone".equalsIgnoreCase(updateIgnoreProperty)) {
                        updateTelphone = false;
                    } else if ("email".equalsIgnoreCase(updateIgnoreProperty)) {
                        updateEmail = false;
                    } else if ("username".equalsIgnoreCase(updateIgnoreProperty)) {
                        updateUsername = false;
                    } else if ("password".equalsIgnoreCase(updateIgnoreProperty)) {
                        updatePassword = false;
                    } else if ("salt".equalsIgnoreCase(updateIgnoreProperty)) {
                        updateSalt = false;
                    }
                }
            }
        }

        // For OTHER type only the username is written here. For other types, phone and email are
        // written when present and not ignored.
        if (AccountType.OTHER.equals(model.getType())) {
            if (updateUsername) {
                entity.setUsername(username);
            }
        } else {
            if (StringUtils.isNotBlank(model.getTelPhone()) && updateTelphone) {
                entity.setTelPhone(model.getTelPhone());
            }
            if (StringUtils.isNotBlank(model.getEmail()) && updateEmail) {
                entity.setEmail(model.getEmail());
            }
            // With neither phone nor email, the username must supply an identifier. A value
            // containing '@' fills an empty email, a mobile-format value fills an empty phone, and
            // no username at all is an error.
            if (StringUtils.isBlank(model.getTelPhone()) && StringUtils.isBlank(model.getEmail())) {
                if (StringUtils.isNotBlank(model.getUsername())) {
                    if (StringUtils.contains(model.getUsername(), "@")) {
                        if (StringUtils.isBlank(entity.getEmail()) && updateEmail) {
                            entity.setEmail(model.getUsername());
                        }
                    } else if (RegExUtil.checkMobile(model.getUsername())) {
                        if (StringUtils.isBlank(entity.getTelPhone()) && updateTelphone) {
                            entity.setTelPhone(model.getUsername());
                        }
                    }
                    if (username == null) {
                        username = model.getUsername();
                    }
                } else {
                    throw new IllegalArgumentException("没有定义合法用户名");
                }

            }
        }

        // An explicit tenant wins; otherwise the current user supplies tenant id, name and code.
        // With neither, all three stay as initialised.
        Long tenantId = null;
        String tenantName = null;
        if (tenant != null) {
            tenantId = tenant.getTenantId();
            tenantName = tenant.getTenantName();
            tenantCode = tenant.getTenantCode();
        } else {
            final IAuthorizedUser authorizedUser = UserInfoHolder.get();
            if (authorizedUser != null) {
                tenantId = authorizedUser.getTenantId();
                tenantName = authorizedUser.getTenantName();
                tenantCode = authorizedUser.getTenantCode();
            }
        }
        // Only Create models touch the password; updates leave the stored hash alone.
        if (model instanceof AccountModel.Request.Create) {
            final String password;
            // A blank password is replaced by eight random letters when either random flag is set;
            // without one the call fails. The random value is not stored as rawPassword; it only
            // reaches the hash and the notification.
            if (StringUtils.isBlank(((AccountModel.Request.Create) model).getPassword())) {
                if (isRandomPassword || ((AccountModel.Request.Create) model).isRandomPassword()) {
                    // 随机密码
                    password = RandomStringUtils.randomAlphabetic(8);
                    logger.info("用户(username:{}, telphone:{}, email:{})的随机密码:*", model.getUsername(), model.getTelPhone(), model.getEmail());
                } else {
                    throw new IllegalArgumentException("没有定义密码");
                }
            } else {
                password = ((AccountModel.Request.Create) model).getPassword();
                entity.setRawPassword(password);
            }

            // Hashes only when fillSalt produced a salt and "password" is not ignored. The salt
            // write is gated separately by the "salt" flag.
            if (model.getSalt() !=null&&updatePassword) {
                String encryptedPassword = CryptUtils.encryptPassword(model.getSalt(), password, salt);
                entity.setPassword(encryptedPassword);
            }

            if (updateSalt) {
                entity.setSalt(model.getSalt());
            }

            // Notification failures are caught and logged, so the account is still saved when
            // sending fails. The plain password is passed on to the message.
            if (isEnableSendMsg) {
                try {
                    logger.info("isEnableSendMsg, this.sendMessage(tenantId:{}, email:{}, telphone:{}, password:*, tenantName:{}, username:{})", tenantId, entity.getEmail(), entity.getTelPhone(), tenantName, username);
                    this.sendMessage(tenantId, entity.getEmail(), entity.getTelPhone(), password, tenantName, username);
                } catch (Exception e) {
                    logger.warn("信息发送异常", e);
                }
            }
        }

        if (tenantId != null) {
            if (isNew && "wilmar".equalsIgnoreCase(tenantCode) && this.oldModelCreateUser) {
                entity.setUsername(model.getUsername());
            }
            entity.setTenantId(tenantId);
            // Whenever a tenant id is known, the double-auth flag is reset to false.
            entity.setDoubleAuthFlag(false);
        }

        if (AccountType.OTHER.equals(model.getType())) {
            if (model.getUsername() != null && updateUsername) {
                entity.setUsername(username);
            }
        } else {
            if (model.getUsername() != null) {
                final boolean isNotPhone = !model.getUsername().equalsIgnoreCase(entity.getTelPhone());
                final boolean isNotEmail = !model.getUsername().equalsIgnoreCase(entity.getEmail());
                if (isNotPhone && isNotEmail) {
                    entity.setUsername(username);
                }
            }
        }

        // Goes through saveAndFlush, so the result is also published.
        return saveAndFlush(entity);
    }


    /**
     * 更新用户信息含用户名
     *
     * @param accountId 账户ID
     * @param model     更新模型
     * @return 返回更新数据
     */
    @Transactional(rollbackFor = Exception.class)
    public Account update(long accountId, AccountModel.Request.Update model) {
        // Properties are copied onto the loaded entity first, keeping id, password and salt. The
        // uniqueness check follows, and its exception rolls the transaction back.
        final Account existEntity = this.findById(accountId);
        final String[] ignoreProperties = Stream.of("accountId", "password", "salt").toArray(String[]::new);
        BeanUtils.copyProperties(model, existEntity, ignoreProperties);

        final AccountModel.Request.Login query = new AccountModel.Request.Login();
        query.setEmail(model.getEmail());
        query.setTelPhone(model.getTelPhone());
        query.setUsername(model.getUsername());
        // Any other account sharing the new email, phone or username rejects the update. Matching
        // the account itself is allowed.
        List<Account> accountList = this.findAllByQuery(query);
        if (accountList != null) {
            for (int i = 0; i < accountList.size(); i++) {
                Account account = accountList.get(i);
                if (!account.getAccountId().equals(existEntity.getAccountId())) {
                    throw new IllegalArgumentException(" 账号已经存在: (" + model.getEmail() + "," + model.getTelPhone() + "," + model.getUsername() + ")");
                }
            }
        }
        return this.saveAndFlush(existEntity);
    }

    /**
     * Returns null when no identifier is given. Otherwise it either creates through save or, with
     * merge on, folds the identifiers into the single existing match.
     */
    public Account create(Tenant tenant, String telphone, String email, final String username,
                          String password, Integer status, AccountType type, boolean isEnableSendMsg, boolean isRandomPassword,
                          boolean isMergeAccount, boolean changePasswordFlag, List<String> updateIgnoreProperties) {
        logger.info(
                "telphone = {}, email = {}, username = {}, status = {}, isMergeAccount = {}, isEnableSendMsg = {}, changePasswordFlag = {}",
                telphone, email, username, status, isMergeAccount, isEnableSendMsg, changePasswordFlag
        );

        if (StringUtils.isBlank(telphone) && StringUtils.isBlank(email) && StringUtils.isBlank(username)) {
            return null;
        }

        final AccountModel.Request.Login query = new AccountModel.Request.Login();
        if (StringUtils.isNotBlank(telphone)) {
            query.setTelPhone(telphone);
        }
        if (StringUtils.isNotBlank(email)) {
            query.setEmail(email);
        }
        if (StringUtils.isNotBlank(username)) {
            query.setUsername(username);
            // tenant is dereferenced here, so it must be non-null whenever a username is given.
            // The prefix rule mirrors save: skip the hard-coded tenant, names already prefixed,
            // and email or mobile values. Example: tenant "abc" and "bob" give a query for
            // "abcbob".
            if (!"wilmar".equalsIgnoreCase(tenant.getTenantCode())) {
                if (!username.startsWith(tenant.getTenantCode())) {
                    if (!RegExUtil.checkEmail(username) && !RegExUtil.checkMobile(username)) {
                        query.setUsername(tenant.getTenantCode() + username);
                    }
                }
            }
        }
        List<Account> accountList = findAllByQuery(query);
        Account account = null;
        if (CollectionUtils.isEmpty(accountList)) {
            final AccountModel.Request.Create newAccount = new AccountModel.Request.Create();
            newAccount.setTelPhone(telphone);
            newAccount.setEmail(email);
            // The unprefixed username is handed to save, which applies its own prefix for OTHER
            // type.
            newAccount.setUsername(username);
            newAccount.setPassword(password);
            newAccount.setStatus(status);
            newAccount.setType(type);
            newAccount.setEnableSendMsg(isEnableSendMsg);
            newAccount.setChangePasswordFlag(changePasswordFlag);
            account = save(tenant, newAccount, isEnableSendMsg, isRandomPassword, isMergeAccount, updateIgnoreProperties);
        } else {
            String message = "账号已经存在: (" + email + "," + telphone + "," + username + ")";
            logger.warn(message);
            // More than one match always fails, even with merge on, because there would be no
            // single account to merge into.
            if (accountList.size() > 1) {
                throw new IllegalArgumentException(message);
            }
            if (!isMergeAccount) {
                throw new IllegalArgumentException(message);
            }
            account = accountList.get(0);
            // Merging: an email-shaped username goes to email and a mobile-shaped one to phone.
            // Anything else becomes the username, prefixed unless it already contains the tenant
            // code or the tenant is the hard-coded one. Example: tenant "abc" and "xabcy" is
            // stored unchanged, since contains is checked rather than startsWith.
            if (RegExUtil.checkEmail(username)) {
                email = username;
            } else if (RegExUtil.checkMobile(username)) {
                telphone = username;
            } else if (tenant != null && StringUtils.isNotBlank(username)) {
                if (username.contains(tenant.getTenantCode())) {
                    account.setUsername(username);
                } else if ("wilmar".equalsIgnoreCase(tenant.getTenantCode())) {
                    account.setUsername(username);
                } else {
                    account.setUsername(tenant.getTenantCode() + username);
                }
            }
            // Non-empty identifiers overwrite the merged account's values; the password and status
            // of the existing account are not changed.
            if (StringUtils.isNotEmpty(telphone)) {
                account.setTelPhone(telphone);
            }
            if (StringUtils.isNotEmpty(email)) {
                account.setEmail(email);
            }

            account = saveAndFlush(account);
        }

        return account;
    }

    /**
     * 查询实体
     *
     * @param accountId 实体ID
     * @return 返回实体数据
     */
    public Account findById(long accountId) {
        return accountDao.findById(accountId).orElseThrow(() -> new IllegalArgumentException("未找到实体"));
    }

    /**
     * 删除
     *
     * @param accountId 实体ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long accountId) {
        // The lookup makes a missing id fail with IllegalArgumentException before deletion. The
        // delete goes straight to the DAO and is not published.
        Account account = accountDao.findById(accountId).orElseThrow(() -> new IllegalArgumentException("未找到实体"));

        accountDao.deleteById(accountId);
    }

    /**
     * 修改状态
     *
     * @param accountId 账户ID
     * @param status    状态
     * @return 返回实体数据
     */
    @Transactional(rollbackFor = Exception.class)
    public Account updateStatus(long accountId, int status) {
        final IAuthorizedUser currentUser = UserInfoHolder.get();
        // A signed-in user cannot change the status of their own account.
        if (currentUser != null && accountId == currentUser.getAccountId()) {
            throw new IllegalArgumentException("操作失败！不能锁定/禁用自己的账号!");
        }
        final Account account = accountDao.findById(accountId).orElseThrow(() -> new IllegalArgumentException("未找到实体"));

        account.setStatus(status);

        // Status 1 clears the login-failure keys built from username, phone and email. A null
        // field is concatenated as "null" into its key. Redis errors are only logged, so the
        // status change is still saved.
        if (1 == status) {
            try {
                String username = "ACCOUNT_LOGIN_FAILS_" + account.getUsername();
                String mobile = "ACCOUNT_LOGIN_FAILS_" + account.getTelPhone();
                String email = "ACCOUNT_LOGIN_FAILS_" + account.getEmail();
                String[] keys = {username, mobile, email};
                redisTemplate.delete(Arrays.asList(keys));
            } catch (Exception e) {
                logger.warn(e.getMessage());
            }
        }

        return saveAndFlush(account);
    }


    public void sendMessage(Long tenantId, String email,
                            String telPhone, String plantPassword,
                            String tenantName, String username) {
        logger.info("email = {}, telPhone = {}, username = {}", email, telPhone, username);

        // With no email, phone or username there is no recipient, so nothing is sent.
        if (StringUtils.isBlank(email) && StringUtils.isBlank(telPhone) && StringUtils.isBlank(username)) {
            logger.info("StringUtils.isBlank(email) && StringUtils.isBlank(telPhone) && StringUtils.isBlank(username), return");
            return;
        }
        // A missing tenant id becomes 0 in both the request body and the tenant argument of the
        // client call.
        if (tenantId == null) {
            tenantId = 0L;
        }
        // Email wins when it is valid; SMS is tried only otherwise, so at most one message goes
        // out. In the SMS parameters the phone number stands in for the username.
        if (RegExUtil.checkEmail(email)) {
            Map<String, String> emailParam = new HashMap<>();
            emailParam.put("account", email);
            emailParam.put("password", plantPassword);
            emailParam.put("tenantName", tenantName);
            emailParam.put("userName", username);
            EmailContentReq emailContentReq = new EmailContentReq();
            emailContentReq.setEmail(email);
            emailContentReq.setTemplateCode(PropertiesUtils.EMAIL_USER_CREATE);
            emailContentReq.setTenantId(tenantId);
            emailContentReq.setProps(emailParam);
            emailContentReq.setAppId(1L);
            logger.info("send message to email = {}", email);
            emailContentFeignClient.send(String.valueOf(tenantId), emailContentReq);
        } else if (RegExUtil.checkMobile(telPhone)) {
            Map<String, String> smsParams = new HashMap<>();
            smsParams.put("password", plantPassword);
            smsParams.put("tenant", tenantName);
            smsParams.put("username", telPhone);
            SmsMessageReq smsMessageReq = new SmsMessageReq();
            smsMessageReq.setMobile(telPhone);
            smsMessageReq.setTemplateCode(PropertiesUtils.SMS_USER_CREATE);
            smsMessageReq.setTemplateParamJson(JsonUtils.toJson(smsParams));
            smsMessageReq.setTenantId(tenantId);
            smsMessageReq.setSignName("票税助手");
            logger.info("send message to telphone = {}", telPhone);
            smsMessageFeignClient.send(String.valueOf(tenantId), smsMessageReq);
        } else {
            logger.warn("do not send any message, because of none email or telphone");
        }
    }


    /**
     * 根据账号id校验密码
     */
    @Transactional(rollbackFor = Exception.class)
    public Account checkPasswordByAccountId(final Long accountId, final String password) {
        // Returns the same instance checkPassword may have updated with a new salt and password,
        // so callers that save it persist that migration.
        Optional<Account> optionalAccount = accountDao.findById(accountId);
        if(!optionalAccount.isPresent()) {
            throw new IllegalArgumentException("不存在的用户");
        }
        Account account = optionalAccount.get();

        PasswordCheckResultDto passwordCheckResultDto = checkPassword(password, account);
        if (passwordCheckResultDto.isPwdCorrect()) {
            account = passwordCheckResultDto.getAccount();
            return account;
        } else {
            throw new IllegalArgumentException("密码错误");
        }
    }

    /**根据用户名查找账户
     *
     * @param username 用户名
     */
    private Account findAccountByUserName(final String username) {
        // Returns null when nothing matches and throws when more than one does, so callers never
        // get an arbitrary pick among duplicates.
        List<Account> accountList = accountDao.findAllByLoginName(username);

        if(accountList == null || accountList.isEmpty()){
            return null;
        }else if(accountList.size() > 1){
            throw new IllegalArgumentException("用户数据错误，请联系管理员核对账号信息！");
        }else{
            return accountList.get(0);
        }
    }

    /**检查用户密码
     *
     * @param inputPassword 输入密码
     * @param existAccount 账户
     */
    private PasswordCheckResultDto checkPassword(final String inputPassword, Account existAccount) {
        // Returns a result whose flag says whether the input matched. On the way it may rewrite
        // existAccount's salt and password to the matching candidate, and it never saves.
        PasswordCheckResultDto passwordCheckResultDto = new PasswordCheckResultDto();
        passwordCheckResultDto.setAccount(existAccount);

        String decryptedPassword;
        // Input that cannot be decoded is treated as already plain.
        try {
            decryptedPassword = desPassword(inputPassword);
        } catch (Exception e) {
            decryptedPassword = inputPassword;
        }
        // The stored salt is tried first, and a match here changes nothing.
        if (StringUtils.isNotBlank(existAccount.getSalt())) {
            final String encryptPassword = CryptUtils.encryptPassword(existAccount.getSalt(),
                    decryptedPassword, salt);
            if (encryptPassword.equals(existAccount.getPassword())) {
                passwordCheckResultDto.setPwdCorrect(true);
                return passwordCheckResultDto;
            }
        }

        // The email is tried as salt unless it equals the stored salt, which was already tried. On
        // a match it becomes the stored salt.
        if (StringUtils.isNotBlank(existAccount.getEmail()) && !StringUtils.equals(existAccount.getEmail(), existAccount.getSalt())) {
            String encodePwd = CryptUtils.encryptPassword(existAccount.getEmail(),
                    decryptedPassword, salt);
            if (encodePwd.equals(existAccount.getPassword())) {
                passwordCheckResultDto.setPwdCorrect(true);
                existAccount.setPassword(encodePwd);
                existAccount.setSalt(existAccount.getEmail());
                return passwordCheckResultDto;
            }
        }

        // Same candidate rule with the phone number.
        if (StringUtils.isNotBlank(existAccount.getTelPhone()) && !StringUtils.equals(existAccount.getTelPhone(), existAccount.getSalt())) {
            String encodePwd = CryptUtils.encryptPassword(existAccount.getTelPhone(),
                    decryptedPassword, salt);
            if (encodePwd.equals(existAccount.getPassword())) {
                passwordCheckResultDto.setPwdCorrect(true);
                existAccount.setPassword(encodePwd);
                existAccount.setSalt(existAccount.getTelPhone());
                return passwordCheckResultDto;
            }
        }

        // Same candidate rule with the username. The order here is email, phone, username, unlike
        // resetPassword's username, email, phone.
        if (StringUtils.isNotBlank(existAccount.getUsername()) && !StringUtils.equals(existAccount.getUsername(), existAccount.getSalt())) {
            String encodePwd = CryptUtils.encryptPassword(existAccount.getUsername(),
                    decryptedPassword, salt);
            if (encodePwd.equals(existAccount.getPassword())) {
                passwordCheckResultDto.setPwdCorrect(true);
                existAccount.setPassword(encodePwd);
                existAccount.setSalt(existAccount.getUsername());
                return passwordCheckResultDto;
            }
        }
        // The MD5 form is checked last. Any exception from MD5PwdUtil is logged and the result
        // reported as incorrect.
        try {
            MD5PwdUtil.encode(decryptedPassword);
            loginResetPassword(passwordCheckResultDto, existAccount, decryptedPassword);
            if (passwordCheckResultDto.isPwdCorrect()) {
                return passwordCheckResultDto;
            }
        } catch (Exception e) {
            logger.warn("md5加密异常");
        }
        passwordCheckResultDto.setPwdCorrect(false);
        return passwordCheckResultDto;
    }


    private PasswordCheckResultDto loginResetPassword(PasswordCheckResultDto passwordCheckResultDto, Account existAccount, String decryptedPassword) {
        // Picks the salt for rehashing: username, else phone, else email.
        String usesername = existAccount.getUsername();
        if (StringUtils.isBlank(usesername)) {
            if (StringUtils.isNotBlank(existAccount.getTelPhone())) {
                usesername = existAccount.getTelPhone();
            } else {
                usesername = existAccount.getEmail();
            }
        }
        // A stored MD5 hash equal to the input's MD5 verifies the password. It is then rehashed
        // with the chosen salt, so the account moves off the MD5 form.
        if (StringUtils.equals(existAccount.getPassword(), MD5PwdUtil.encode(decryptedPassword))) {
            final String encryptedPassword = CryptUtils.encryptPassword(usesername, decryptedPassword, salt);
            existAccount.setSalt(usesername);
            existAccount.setPassword(encryptedPassword);
            passwordCheckResultDto.setPwdCorrect(true);
        } else {
            passwordCheckResultDto.setPwdCorrect(false);
        }
        return passwordCheckResultDto;
    }

    /**
     * 根据用户名校验密码
     */
    @Transactional(rollbackFor = Exception.class)
    public Account checkPasswordByUserName(final String username, final String password) {
        // Looks the account up by login name instead of by session, then verifies the password the
        // same way as checkPasswordByAccountId.
        Account account = findAccountByUserName(username);
        if (account == null) {
            throw new IllegalArgumentException("不存在的用户");
        }

        PasswordCheckResultDto passwordCheckResultDto = checkPassword(password, account);
        if (passwordCheckResultDto.isPwdCorrect()) {
            account = passwordCheckResultDto.getAccount();

            return account;
        } else {
            throw new IllegalArgumentException("密码错误");
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void changePhone(AccountModel.Request.ChangePhone request) {
        // Order matters: format check, then SMS code, then password. A wrong code fails before any
        // password work.
        if (!RegExUtil.checkMobile(request.getPhone())) {
            throw new IllegalArgumentException("手机号码格式不正确");
        }
        if (logger.isDebugEnabled()){
            logger.info("上下文信息：{}", UserInfoHolder.currentUser());
        }
        Long accountId = UserInfoHolder.currentUser().getAccountId();
        boolean resp = messageService.checkAuthSmsCode(request.getCaptcha(), request.getPhone(), request.getMsgId());
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }
        String password;
        // Decoded here only to build the new hash. The undecoded request value goes to
        // checkPasswordByAccountId, which decodes it itself.
        try{
            password = desPassword(request.getPassword());
        }catch (Exception e){
            password = request.getPassword();
        }

        Account account = checkPasswordByAccountId(accountId,request.getPassword());
        // The new phone becomes the salt, so the password is rehashed with it. Keeping the old
        // hash would stop matching once the salt changes.
        final String encryptPassword = CryptUtils.encryptPassword(request.getPhone(),
                password, salt);
        account.setPassword(encryptPassword);
        account.setSalt(request.getPhone());
        account.setTelPhone(request.getPhone());
        // Clears the bind-auth flag after the phone change.
        account.setBindAuthFlag(Boolean.FALSE);
        this.saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindPhone(AccountModel.Request.BindPhone request) {
        if (!RegExUtil.checkMobile(request.getPhone())) {
            throw new IllegalArgumentException("手机号码格式不正确");
        }
        boolean resp = messageService.checkAuthSmsCode(request.getCaptcha(), request.getPhone(), request.getMsgId());
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }
        // Identity comes from username plus password rather than the session, because binding
        // happens without a signed-in account id.
        Account account = checkPasswordByUserName(request.getUsername(),request.getPassword());
        String password = request.getPassword();
        try{
            password = desPassword(request.getPassword());
        }catch (Exception e){

        }
        final String encryptPassword = CryptUtils.encryptPassword(request.getPhone(),
                password, salt);
        account.setPassword(encryptPassword);
        account.setTelPhone(request.getPhone());
        account.setSalt(request.getPhone());
        account.setBindAuthFlag(Boolean.FALSE);
        this.saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void changeEmail(AccountModel.Request.ChangeEmail request) {
        if (!RegExUtil.checkEmail(request.getEmail())) {
            throw new IllegalArgumentException("邮箱格式不正确");
        }
        // Same flow as changePhone for email: format, email code, password check, then a rehash
        // with the new email as salt.
        Long accountId = UserInfoHolder.currentUser().getAccountId();
        boolean resp = messageService.checkAuthEmailCode(request.getCaptcha(), request.getEmail(), request.getMsgId());
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }
        String password = request.getPassword();
        try{
            password = desPassword(request.getPassword());
        }catch (Exception e){

        }
        Account account = checkPasswordByAccountId(accountId, request.getPassword());
        final String encryptPassword = CryptUtils.encryptPassword(request.getEmail(),
                password, salt);
        account.setPassword(encryptPassword);
        account.setEmail(request.getEmail());
        // The email just set is used as salt, matching the hash computed above.
        account.setSalt(account.getEmail());
        account.setBindAuthFlag(Boolean.FALSE);
        this.saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindEmail(AccountModel.Request.BindEmail request) {
        if (!RegExUtil.checkEmail(request.getEmail())) {
            throw new IllegalArgumentException("邮箱格式不正确");
        }
        // Same as bindPhone, but for email; the account is found by username and password.
        boolean resp = messageService.checkAuthEmailCode(request.getCaptcha(), request.getEmail(), request.getMsgId());
        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }
        String password = request.getPassword();
        try{
            password = desPassword(request.getPassword());
        }catch (Exception e){

        }
        Account account = checkPasswordByUserName(request.getUsername(), request.getPassword());
        final String encryptPassword = CryptUtils.encryptPassword(request.getEmail(),
                password, salt);
        account.setPassword(encryptPassword);
        account.setEmail(request.getEmail());
        account.setSalt(account.getEmail());
        account.setBindAuthFlag(Boolean.FALSE);
        this.saveAndFlush(account);
    }

    /**
     * Strict variant: the input and a fixed key go to AESHelp.desEncrypt, and the result is used
     * as the plain password. Any failure becomes IllegalArgumentException.
     */
    private String desPassword(final String password) {
        try {
            return AESHelp.desEncrypt("Key#password%Key", password);
        } catch (Exception e) {
            logger.debug("密码解析错误:{}",e.getMessage());
            throw new IllegalArgumentException("密码解析错误");
        }
    }

    /**
     * Lenient variant: returns the input unchanged when decoding fails.
     */
    private String safeDesPassword(final String password) {
        try {
            return AESHelp.desEncrypt("Key#password%Key", password);
        } catch (Exception e) {
        }
        return password;
    }


    public String sendChangePhoneCode(String phone) {
        if (!RegExUtil.checkMobile(phone)) {
            throw new IllegalArgumentException("手机号码格式不正确");
        }
        // Refuses a phone that already belongs to any account before sending a code.
        Account account = accountDao.findByTelPhone(phone);
        if (null != account) {
            throw new IllegalArgumentException("该手机号已存在");
        }
        return messageService.sendAuthSmsCode(phone);
    }

    public String sendChangeEmailCode(String email) {
        if (!RegExUtil.checkEmail(email)) {
            throw new IllegalArgumentException("邮箱格式不正确");
        }
        // Refuses an email that already belongs to any account before sending a code.
        Account account = accountDao.findByEmail(email);
        if (null != account) {
            throw new IllegalArgumentException("该邮箱已存在");
        }
        return messageService.sendAuthEmailCode(email);
    }

    public String sendValidCode(String username) {
        Account account = findAccountByUserName(username);
        if (account == null) {
            throw new IllegalArgumentException("不存在的用户");
        }
        boolean isEmail = false;
        boolean isPhone = false;
        String email = null;
        String phone = null;
        // Channel choice: the typed username itself if it is an email or mobile, else the
        // account's phone, else its email. Example: "bob" on an account with a valid phone gets an
        // SMS to that phone.
        if (RegExUtil.checkEmail(username)) {
            isEmail = true;
            email = username;
        } else if (RegExUtil.checkMobile(username)) {
            isPhone = true;
            phone = username;
        } else if (account.getTelPhone() != null && RegExUtil.checkMobile(account.getTelPhone())) {
            isPhone = true;
            phone = account.getTelPhone();
        } else if (account.getEmail() != null && RegExUtil.checkEmail(account.getEmail())) {
            isEmail = true;
            email = account.getEmail();
        }
        if (isEmail) {
            return messageService.sendAuthEmailCode(email);
        } else if (isPhone) {
            return messageService.sendAuthSmsCode(phone);
        } else {
            throw new IllegalArgumentException("不存在的账号");
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void updatePwd(AccountModel.ChangePwd request) {
        Account account = findAccountByUserName(request.getUsername());
        if (account == null) {
            throw new IllegalArgumentException("不存在的用户");
        }
        boolean isEmail = false;
        boolean isPhone = false;
        String email = null;
        String phone = null;
        // Uses the same channel choice as sendValidCode, so the code is checked against the
        // address it was sent to.
        if (RegExUtil.checkEmail(request.getUsername())) {
            isEmail = true;
            email = request.getUsername();
        } else if (RegExUtil.checkMobile(request.getUsername())) {
            isPhone = true;
            phone = request.getUsername();
        } else if (account.getTelPhone() != null && RegExUtil.checkMobile(account.getTelPhone())) {
            isPhone = true;
            phone = account.getTelPhone();
        } else if (account.getEmail() != null && RegExUtil.checkEmail(account.getEmail())) {
            isEmail = true;
            email = account.getEmail();
        }
        boolean resp;
        if (isEmail) {
            resp = messageService.checkAuthEmailCode(request.getValidCode(), email, request.getMsgId());
        } else if (isPhone) {
            resp = messageService.checkAuthSmsCode(request.getValidCode(), phone, request.getMsgId());
        } else {
            throw new IllegalArgumentException("手机号/邮箱格式不正确");
        }

        if (!resp) {
            throw new IllegalArgumentException("验证码错误");
        }

        final String rawPassword = safeDesPassword(request.getPassword());
        // The typed username is always the salt, whichever channel verified the code. Example:
        // typing a phone number makes that number the salt.
        final String password = CryptUtils.encryptPassword(request.getUsername(), rawPassword, salt);

        // A new password whose hash equals the stored one returns silently, without error or save.
        if (password.equals(account.getPassword())) {
            return;
        }
        account.setRawPassword(rawPassword);
        account.setPassword(password);
        // The verified identifier is written back. When it came from the account's own phone or
        // email, the value stays the same.
        if (isEmail) {
            account.setEmail(email);
        } else if (isPhone) {
            account.setTelPhone(phone);
        } else {
            account.setUsername(request.getUsername());
        }
        account.setSalt(request.getUsername());
        account.setChangePasswordFlag(false);
        saveAndFlush(account);
    }

    public List<Account> findByTenantCodeAndUsername(String tenantCode, String username) {
        // Throws instead of returning an empty list when nothing matches.
        final Specification<Account> specification = AccountQueryHelper.queryOneSpecification(tenantCode, username, false);
        final List<Account> accounts = accountDao.findAll(specification);

        if (accounts != null && !accounts.isEmpty()) {
            return accounts;
        } else {
            throw new IllegalArgumentException("未找到账户实体(tenantCode:" + tenantCode + ",username:" + username);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void unBindPhone(AccountModel.Request.UnBindPhone request) {
        Long accountId = UserInfoHolder.currentUser().getAccountId();
        Account account = findById(accountId);
        String password = request.getPassword();
        try{
            password = desPassword(request.getPassword());
        }catch (Exception e){
        }
        // Verification uses only the stored salt, with no fallback candidates, and a
        // case-insensitive hash comparison.
        String validPassword = CryptUtils.encryptPassword(account.getSalt(),
                password, salt);
        if(StringUtils.isBlank(account.getTelPhone())){
            throw new IllegalArgumentException("未绑定手机号，不能解绑");
        }
        if (!(account.getPassword().equalsIgnoreCase(validPassword))) {
            throw new IllegalArgumentException("密码错误");
        }
        // The phone can be removed only when a username or email remains as an identifier.
        if(StringUtils.isBlank(account.getUsername()) && StringUtils.isBlank(account.getEmail())){
            throw new IllegalArgumentException("没有域账号与邮箱，手机号不能解绑");
        }
        String accountSalt = account.getSalt();
        // If the phone was the salt, the salt moves to the username, or the email when there is no
        // username. The password is rehashed so it still matches once the phone is cleared.
        if(account.getTelPhone().equals(account.getSalt())){
            accountSalt = StringUtils.isNotBlank(account.getUsername())?account.getUsername():account.getEmail();
        }

        final String encryptPassword = CryptUtils.encryptPassword(accountSalt,
                password, salt);
        account.setPassword(encryptPassword);
        // The phone is cleared to an empty string rather than null.
        account.setTelPhone("");
        account.setSalt(accountSalt);
        this.saveAndFlush(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unBindEmail(AccountModel.Request.UnBindEmail request) {
        Long accountId = UserInfoHolder.currentUser().getAccountId();
        Account account = findById(accountId);
        String password = request.getPassword();
        try{
            password = desPassword(request.getPassword());
        }catch (Exception e){
        }
        String validPassword = CryptUtils.encryptPassword(account.getSalt(),
                password, salt);

        // Unlike unBindPhone, the password is checked before confirming that an email is bound.
        if (!(account.getPassword().equalsIgnoreCase(validPassword))) {
            throw new IllegalArgumentException("密码错误");
        }
        if(StringUtils.isBlank(account.getEmail())){
            throw new IllegalArgumentException("未绑定邮箱，不能解绑");
        }
        if(StringUtils.isBlank(account.getUsername()) && StringUtils.isBlank(account.getTelPhone())){
            throw new IllegalArgumentException("没有域账号与邮箱，手机号不能解绑");
        }
        String accountSalt = account.getSalt();
        // If the email was the salt, the salt moves to the username, or the phone when there is no
        // username.
        if(account.getEmail().equals(account.getSalt())){
            accountSalt = StringUtils.isNotBlank(account.getUsername())?account.getUsername():account.getTelPhone();
        }
        final String encryptPassword = CryptUtils.encryptPassword(accountSalt,
                password, salt);
        account.setPassword(encryptPassword);
        account.setEmail("");
        account.setSalt(accountSalt);
        this.saveAndFlush(account);
    }


    @Transactional(rollbackFor = Exception.class)
    public void changePassword(long accountId, String password) {
        final Account existAccount = accountDao.findById(accountId)
                .orElseThrow(() -> new IllegalArgumentException("找不到对应的账户(" + accountId + ")"));
        // When no salt is stored, the fallback order is email, then phone, then username.
        String accountSalt = existAccount.getSalt();
        if (StringUtils.isEmpty(accountSalt)) {
            if (StringUtils.isNotEmpty(existAccount.getEmail())) {
                accountSalt = existAccount.getEmail();
            } else if (StringUtils.isNotEmpty(existAccount.getTelPhone())) {
                accountSalt = existAccount.getTelPhone();
            } else if (StringUtils.isNotEmpty(existAccount.getUsername())) {
                accountSalt = existAccount.getUsername();
            }
        }
        final String rawPassword = desPassword(password);
        // rawPassword is set before the same-password check. If that check throws, the transaction
        // rolls back.
        existAccount.setRawPassword(rawPassword);
        final String encryptPassword = CryptUtils.encryptPassword(accountSalt, rawPassword, salt);
        if (encryptPassword.equals(existAccount.getPassword())) {
            throw new IllegalArgumentException("新密码不能和原密码一样");
        }
        existAccount.setSalt(accountSalt);
        existAccount.setPassword(encryptPassword);
        // Saved directly through the DAO, so this change is not published.
        accountDao.saveAndFlush(existAccount);
    }

    /**
     * 账号所属用户信息
     */
    public List<AccountUserDTO> accountUserList(long accountId) {
       return accountUserExtendDao.findUserByAccountId(accountId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateLastLoginTime(final Long accountId) {
        // A missing account is only logged; the caller sees no error.
        final Optional<Account> optionalAccount = accountDao.findById(accountId);
        if (!optionalAccount.isPresent()) {
            logger.warn("更新登录时间失败，accountId:{}", accountId);
            return;
        }
        Account account = optionalAccount.get();
        account.setLastLoginTime(Calendar.getInstance().getTime());
        accountDao.saveAndFlush(account);
    }

    /**
     * 新增更新account
     * 并通过消息总线发布
     */
    public Account saveAndFlush(Account account){
        // The account is published after the flush, so subscribers get the saved instance with its
        // id. Inside a @Transactional caller, a publish failure rolls the save back.
        account = accountDao.saveAndFlush(account);
        accountPubSubService.publish(account);
        return account;
    }

    public String getEncryptedPwd(Long accountId) {
        // Returns the stored hash, or null when the account does not exist.
        Optional<Account> account = accountDao.findById(accountId);
        if(account.isPresent()){
            return account.get().getPassword();
        }
        return null;
    }

    public void updateDoubleAuth(long accountId, boolean status) {
        // Throws when the account is missing. Saved directly through the DAO, so the change is not
        // published.
        Optional<Account> accountOptional = accountDao.findById(accountId);
        if(accountOptional.isPresent()){
            final Account account = accountOptional.get();
            account.setDoubleAuthFlag(status);
            accountDao.saveAndFlush(account);
        }else {
           throw new IllegalArgumentException("账号不存在！");
        }
    }

    public void updateBindAuth(long accountId, boolean status) {
        // Same shape as updateDoubleAuth, for the bind-auth flag.
        Optional<Account> accountOptional = accountDao.findById(accountId);
        if(accountOptional.isPresent()){
            final Account account = accountOptional.get();
            account.setBindAuthFlag(status);
            accountDao.saveAndFlush(account);
        }else {
            throw new IllegalArgumentException("账号不存在！");
        }
    }
}
