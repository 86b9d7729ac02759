/*
 * Bridges JPA lifecycle callbacks to Spring application events. Hibernate calls the four callbacks
 * around each insert and update of an entity that registers this listener. Each callback wraps the
 * entity in a pre-save or post-save event tagged INSERT or UPDATE and publishes it through the
 * injected publisher. After an account is saved, a second post-save event carries a
 * password-history record built from that account.
 */
package com.calnelor.event;

import com.calnelor.entity.Account;
import com.calnelor.entity.PasswordHistory;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.EntityPreSaveEvent;

import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.history.RevisionMetadata.RevisionType;

/**
 * JPA entity listener that turns every insert and update of an entity into an
 * {@link EntityPreSaveEvent} (before the write) and an {@link EntityPostSaveEvent} (after it).
 * Listeners of the pre event run synchronously, so what they change on the entity is written and
 * what they throw reaches the code that saved.
 */
public class EntitySaveListener {

    private final ApplicationEventPublisher publisher;

    /**
     * Hibernate has Spring make this listener, so each persistence unit publishes to its own
     * application context.
     */
    public EntitySaveListener(ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    @PrePersist
    public void prePersist(Object entity) {
        // Published before the row is written, so whatever a listener changes on the entity goes
        // into this same insert.
        publisher.publishEvent(new EntityPreSaveEvent<>(entity, RevisionType.INSERT));
    }

    @PreUpdate
    public void preUpdate(Object entity) {
        publisher.publishEvent(new EntityPreSaveEvent<>(entity, RevisionType.UPDATE));
    }

    @PostPersist
    public void postPersist(Object entity) {
        publisher.publishEvent(new EntityPostSaveEvent<>(entity, RevisionType.INSERT));
        // Published after the account's own post-save event, so listeners see the account first
        // and its history record second.
        publishPasswordHistory(entity);
    }

    @PostUpdate
    public void postUpdate(Object entity) {
        publisher.publishEvent(new EntityPostSaveEvent<>(entity, RevisionType.UPDATE));
        publishPasswordHistory(entity);
    }

    /**
     * After an account is saved with a new (raw) password, publishes its password as a post-save
     * PasswordHistory (not persisted here: the listener of that event stores it).
     */
    private void publishPasswordHistory(Object entity) {
        // Only an account whose raw password is set and not blank yields a history record; a save
        // with a null or blank raw password publishes nothing more.
        if (entity instanceof Account account && StringUtils.isNotBlank(account.getRawPassword())) {
            PasswordHistory history = new PasswordHistory();
            history.setAccountId(account.getAccountId());
            history.setTenantId(account.getTenantId());
            history.setPassword(account.getPassword());
            publisher.publishEvent(new EntityPostSaveEvent<>(history, RevisionType.INSERT));
        }
    }
}
