/*
 * Applies account password policy and new-account defaults when entities are saved. Before an
 * Account is saved, accountSaveListener resolves the account's tenant ids. On insert it applies
 * the new-account strategy flags. When a raw password is present, it checks that password against
 * the pattern strategy and, on update, against password history. A policy breach is reported as an
 * IllegalArgumentException. After a PasswordHistory is saved, postSaveListener records the
 * password into history on another thread. Both listeners use loadPasswordRepetitionStrategy to
 * pick one strategy when an account spans several tenants.
 */
package com.calnelor.event.listener;

import com.calnelor.business.account.service.PasswordHistoryService;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Account;
import com.calnelor.entity.PasswordHistory;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.security.strategy.model.NewAccountStrategy;
import com.calnelor.security.strategy.model.PasswordPatternStrategy;
import com.calnelor.security.strategy.model.PasswordRepetitionStrategy;
import com.calnelor.security.strategy.service.StrategyService;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.data.history.RevisionMetadata;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户save监听
 */
@Slf4j
@Component
public class AccountSaveEventListener {

    private final UserDao userDao;

    private final StrategyService strategyService;

    private final PasswordHistoryService passwordHistoryService;

    public AccountSaveEventListener(UserDao userDao,
            StrategyService strategyService,
            PasswordHistoryService passwordHistoryService) {
        this.userDao = userDao;
        this.strategyService = strategyService;
        this.passwordHistoryService = passwordHistoryService;
    }

    /**
     * The listener runs synchronously in a new read-only transaction that suspends the caller's
     * transaction. Any IllegalArgumentException thrown here therefore propagates to the code that
     * published the event.
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    @EventListener (
        classes = EntityPreSaveEvent.class,
        condition = "event.source instanceof T(com.calnelor.entity.Account)"
    )
    public void accountSaveListener(EntityPreSaveEvent<Account> event) {
        Account account = (Account) event.getSource();
        Set<Long> tenantIds;
        // On an update without a tenant id, the tenants come from the DAO, for example {10, 20}.
        // Otherwise the set holds only the entity's own tenant id, such as {10}, or a single null.
        if (RevisionMetadata.RevisionType.UPDATE.equals(event.getRevisionType()) && account.getTenantId() == null) {
            tenantIds = userDao.findTenantIdsByAccountId(account.getAccountId());
        } else {
            tenantIds = Stream.of(account.getTenantId()).collect(Collectors.toSet());
        }
        // New-account flags are set only when the account is first inserted.
        if (RevisionMetadata.RevisionType.INSERT.equals(event.getRevisionType())) {
            setExtendProperties(account, tenantIds);
        }
        // When no plain-text password is being set, both the pattern check and the history check
        // are skipped.
        if (StringUtils.isBlank(account.getRawPassword())) {
            return;
        }
        validPasswordPattern(account, tenantIds);
        // The history check runs only on update, because a newly inserted account has no previous
        // passwords.
        if (RevisionMetadata.RevisionType.UPDATE.equals(event.getRevisionType())) {
            validPasswordRepetition(account, tenantIds);
        }

    }

    private void setExtendProperties(Account account, Set<Long> tenantIds) {
        // Strategies are copied onto a fresh instance, so when no tenant has one, the default
        // object's isEnabled value decides the outcome. With several tenants, the strategy used is
        // the first one in the map's value iteration order.
        Map<Long, NewAccountStrategy> strategyMap = strategyService.loadStrategiesMap(tenantIds, NewAccountStrategy.class);
        NewAccountStrategy defaultStrategy = new NewAccountStrategy();
        strategyMap.values().stream().findFirst().ifPresent(strategy -> BeanUtils.copyProperties(strategy, defaultStrategy));
        if (!defaultStrategy.isEnabled()) {
            return;
        }
        // The bind-contact flag is set only when both phone and email are null or empty.
        if (StringUtils.isEmpty(account.getTelPhone()) && StringUtils.isEmpty(
            account.getEmail())
        ) {
            account.setBindAuthFlag(defaultStrategy.getNeedBindContact());
        }
        account.setChangePasswordFlag(defaultStrategy.getNeedChangePassword());
    }

    private void validPasswordPattern(Account account, Set<Long> tenantIds) {
        Map<Long, PasswordPatternStrategy> strategyMap = strategyService.loadStrategiesMap(tenantIds, PasswordPatternStrategy.class);
        PasswordPatternStrategy defaultStrategy = new PasswordPatternStrategy();
        // The strategy ranked highest by compareTo is chosen across all tenants, whether or not it
        // is enabled.
        strategyMap.values().stream().max((o1, o2) -> o1.compareTo(o2)).ifPresent(strategy -> BeanUtils.copyProperties(strategy, defaultStrategy));
        if (!defaultStrategy.isEnabled()) {
            return;
        }
        if (StringUtils.isNotBlank(defaultStrategy.getPattern())) {
            Pattern pattern = PasswordPatternStrategy.findPattern(defaultStrategy.getPattern());
            if (!pattern.matcher(account.getRawPassword()).matches()) {
                throw new IllegalArgumentException(defaultStrategy.getMessage());
            }
        }
        // The strategy's minimum length is stored on the account even when no pattern is
        // configured.
        int passwordLength = defaultStrategy.minLength();
        account.setPasswdLength(passwordLength);
    }

    private void validPasswordRepetition(Account account, Set<Long> tenantIds) {
        PasswordRepetitionStrategy strategy = loadPasswordRepetitionStrategy(tenantIds);
        // The check is skipped when the repetition count is missing or not positive, for example
        // 0.
        if (strategy == null || !strategy.isEnabled() || strategy.getRepetition() == null || strategy.getRepetition() <= 0) {
            return;
        }
        // The stored password field is compared against history, not the raw password, and the
        // repetition count is passed along with it.
        boolean exist = passwordHistoryService.existPasswordInHistory(
            account.getAccountId(), account.getPassword(), strategy.getRepetition()
        );
        if (exist) {
            throw new IllegalArgumentException(strategy.getMessage());
        }

    }

    private PasswordRepetitionStrategy loadPasswordRepetitionStrategy(Set<Long> tenantIds) {
        Map<Long, PasswordRepetitionStrategy> strategyMap =
            strategyService.loadStrategiesMap(tenantIds, PasswordRepetitionStrategy.class);
        PasswordRepetitionStrategy defaultStrategy = new PasswordRepetitionStrategy();
        // Unlike the pattern check, strategies are filtered to enabled ones before taking the
        // maximum. The method always returns an instance, which is the default when no tenant has
        // an enabled strategy.
        strategyMap.values().stream().filter(PasswordRepetitionStrategy::isEnabled).max(PasswordRepetitionStrategy::compareTo).ifPresent(
            strategy -> BeanUtils.copyProperties(strategy, defaultStrategy)
        );
        return defaultStrategy;
    }

    /**
     * Runs on the "threadPoolExecutor" executor after a PasswordHistory save. Tenant ids are
     * resolved the same way as for accounts, except that any null tenant id triggers the DAO
     * lookup.
     */
    @Async("threadPoolExecutor")
    @EventListener(
        classes = EntityPostSaveEvent.class,
        condition = "event.source instanceof T(com.calnelor.entity.PasswordHistory)"
    )
    public void postSaveListener(EntityPostSaveEvent<PasswordHistory> event) {
        PasswordHistory passwordHistory = (PasswordHistory) event.getSource();
        Set<Long> tenantIds;
        if (passwordHistory.getTenantId() == null) {
            tenantIds = userDao.findTenantIdsByAccountId(passwordHistory.getAccountId());
        } else {
            tenantIds = Stream.of(passwordHistory.getTenantId()).collect(Collectors.toSet());
        }
        PasswordRepetitionStrategy strategy = loadPasswordRepetitionStrategy(tenantIds);
        if (!strategy.isEnabled()) {
            return;
        }
        Integer repetition;
        // For example, a repetition of 3 passes 3 to savePassword. A null or non-positive value
        // records nothing.
        if ((repetition = strategy.getRepetition()) == null || repetition <= 0) {
            return;
        }
        try {
            passwordHistoryService.savePassword(passwordHistory.getAccountId(), passwordHistory.getPassword(), strategy.getRepetition());
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }
}
