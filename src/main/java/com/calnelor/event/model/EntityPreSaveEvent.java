/*
 * Carries an entity that is about to be written as the event source, tagged INSERT or UPDATE,
 * mirroring the post-save event so a listener can choose either moment.
 */
package com.calnelor.event.model;

import org.springframework.context.ApplicationEvent;
import org.springframework.data.history.RevisionMetadata;

/**
 * Published before an entity is inserted or updated, on the thread that saves it. A listener may
 * change the entity, and an exception it throws reaches the code that saved.
 *
 * @param <T> the entity type
 */
public class EntityPreSaveEvent<T> extends ApplicationEvent {

    private final RevisionMetadata.RevisionType revisionType;

    public EntityPreSaveEvent(T source, RevisionMetadata.RevisionType revisionType) {
        // A null source makes the ApplicationEvent constructor throw IllegalArgumentException.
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
