/*
 * Carries a just-saved entity as the event source together with whether it was inserted or
 * updated; listeners cast getSource() back to the entity type.
 */
package com.calnelor.event.model;

import org.springframework.context.ApplicationEvent;
import org.springframework.data.history.RevisionMetadata;

/**
 * Published after an entity has been inserted or updated (its id is set).
 *
 * @param <T> the entity type
 */
public class EntityPostSaveEvent<T> extends ApplicationEvent {

    private final RevisionMetadata.RevisionType revisionType;

    public EntityPostSaveEvent(T source, RevisionMetadata.RevisionType revisionType) {
        // ApplicationEvent rejects a null source with IllegalArgumentException, so an event always
        // carries an entity.
        super(source);
        this.revisionType = revisionType;
    }

    /**
     * INSERT for a new entity, UPDATE for a changed one.
     */
    public RevisionMetadata.RevisionType getRevisionType() {
        return revisionType;
    }
}
