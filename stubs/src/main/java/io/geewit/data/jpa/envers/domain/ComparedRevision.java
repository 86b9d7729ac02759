package io.geewit.data.jpa.envers.domain;

import com.fasterxml.jackson.annotation.JsonView;
import io.geewit.core.jackson.view.View;
import lombok.Getter;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.data.history.Revision;
import org.springframework.data.history.RevisionMetadata;

import java.beans.PropertyDescriptor;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the outside library's compared revision, written from its callers
 * ({@code Page<ComparedRevision<Tenant, String>>}): one revision of an entity with the properties
 * (keyed by K, the property name) whose values differ from the revision before it, and their
 * previous values. Only simple-valued properties (no relations, no {@code class}) are compared.
 */
@Getter
public class ComparedRevision<T, K> {

    @JsonView(View.List.class)
    private final Integer revisionNumber;
    @JsonView(View.List.class)
    private final Instant revisionInstant;
    @JsonView(View.List.class)
    private final RevisionMetadata.RevisionType revisionType;
    @JsonView(View.List.class)
    private final T entity;
    /**
     * changed property -> its value in the previous revision (null for the first revision's properties)
     */
    @JsonView(View.List.class)
    private final Map<K, Object> previousValues;

    public ComparedRevision(Integer revisionNumber, Instant revisionInstant, RevisionMetadata.RevisionType revisionType,
                            T entity, Map<K, Object> previousValues) {
        this.revisionNumber = revisionNumber;
        this.revisionInstant = revisionInstant;
        this.revisionType = revisionType;
        this.entity = entity;
        this.previousValues = previousValues;
    }

    /**
     * Compares a revision with the entity of the revision before it (null when there is none).
     */
    public static <T> ComparedRevision<T, String> compare(Revision<Integer, T> revision, T previous) {
        T entity = revision.getEntity();
        Map<String, Object> previousValues = new LinkedHashMap<>();
        BeanWrapper current = PropertyAccessorFactory.forBeanPropertyAccess(entity);
        BeanWrapper before = previous == null ? null : PropertyAccessorFactory.forBeanPropertyAccess(previous);
        for (PropertyDescriptor descriptor : current.getPropertyDescriptors()) {
            String name = descriptor.getName();
            if ("class".equals(name) || descriptor.getReadMethod() == null || !BeanUtils.isSimpleValueType(descriptor.getPropertyType())) {
                continue;
            }
            Object value = current.getPropertyValue(name);
            Object previousValue = before == null ? null : before.getPropertyValue(name);
            if (!Objects.equals(value, previousValue)) {
                previousValues.put(name, previousValue);
            }
        }
        return new ComparedRevision<>(revision.getRevisionNumber().orElse(null),
                revision.getRevisionInstant().orElse(null),
                revision.getMetadata().getRevisionType(),
                entity, previousValues);
    }
}
