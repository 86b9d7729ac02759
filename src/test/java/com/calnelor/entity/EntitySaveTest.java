/*
 * Checks two things about saving a tenant, account and user. Each save publishes one pre-save and
 * one post-save event carrying the right revision type. The named entity graph loads a user's
 * account and tenant, while a plain read leaves the account lazy. Recorded events are matched to
 * the saved instances by identity.
 */
package com.calnelor.entity;

import static org.assertj.core.api.Assertions.assertThat;

import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.support.ApiTest;

import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.List;

import org.hibernate.Hibernate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.event.ApplicationEvents;
import org.springframework.test.context.event.RecordApplicationEvents;

/**
 * Makes Spring record every application event published during each test into the injected
 * ApplicationEvents.
 */
@RecordApplicationEvents
class EntitySaveTest extends ApiTest {

    @Autowired
    private TenantDao tenantDao;

    @Autowired
    private UserDao userDao;

    @Autowired
    private ApplicationEvents events;

    @Test
    void savesAccountUserAndTenantAndReadsThemThroughTheGraph() {
        String suffix = unique();
        Tenant tenant = new Tenant();
        tenant.setTenantCode("t" + suffix);
        tenant.setTenantName("租户" + suffix);
        tenant.setStatus(1);
        tenant = tenantDao.save(tenant);
        Account account = new Account();
        account.setUsername("u" + suffix);
        account.setTenantId(tenant.getTenantId());
        account.setStatus(1);
        account = accountDao.save(account);
        User user = new User();
        user.setTenantId(tenant.getTenantId());
        user.setAccountId(account.getAccountId());
        user.setUserCode("c" + suffix);
        user.setUserName("用户" + suffix);
        user.setStatus(1);
        user = userDao.save(user);

        // Reading through the named graph must initialise both associations. The plain findById
        // after it must leave the account uninitialised, which shows the graph is what loads it.
        User read = userDao.findById(user.getId(), EntityGraphs.named("User.graph")).orElseThrow();
        assertThat(Hibernate.isInitialized(read.getAccount()) && Hibernate.isInitialized(read.getTenant())).isTrue();
        assertThat(read.getAccount().getUsername()).isEqualTo("u" + suffix);
        assertThat(read.getTenant().getTenantCode()).isEqualTo("t" + suffix);
        assertThat(Hibernate.isInitialized(userDao.findById(user.getId()).orElseThrow().getAccount())).isFalse();

        // Saving the already stored account again has to count as an update rather than an insert.
        account.setEmail(suffix + "@example.com");
        Account updated = accountDao.save(account);

        // Each save yields exactly one pre and one post event, in that order. Because savesOf
        // matches by identity, the insert and update events stay apart only if the second save
        // hands back a different instance, which these assertions require.
        assertThat(savesOf(tenant)).containsExactly("EntityPreSaveEvent INSERT", "EntityPostSaveEvent INSERT");
        assertThat(savesOf(account)).containsExactly("EntityPreSaveEvent INSERT", "EntityPostSaveEvent INSERT");
        assertThat(savesOf(updated)).containsExactly("EntityPreSaveEvent UPDATE", "EntityPostSaveEvent UPDATE");
    }

    /**
     * Keeps the events whose source is this very instance and renders each as its class name plus
     * revision type; any matching event that is not a pre-save event is cast as a post-save event.
     */
    private List<String> savesOf(Object entity) {
        return events.stream()
                .filter(event -> event.getSource() == entity)
                .map(event -> event.getClass().getSimpleName() + " " + (event instanceof EntityPreSaveEvent<?> pre
                        ? pre.getRevisionType() : ((EntityPostSaveEvent<?>) event).getRevisionType()))
                .toList();
    }
}
