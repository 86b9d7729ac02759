package com.calnelor.event;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Holds Spring's event publisher for {@link EntitySaveListener}, which JPA creates outside Spring.
 */
@Component
public class EntityEventPublisher {

    private static ApplicationEventPublisher publisher;

    public EntityEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        EntityEventPublisher.publisher = applicationEventPublisher;
    }

    /**
     * Publishes the event; nothing happens before the Spring context has created this component.
     */
    static void publish(Object event) {
        if (publisher != null) {
            publisher.publishEvent(event);
        }
    }
}
