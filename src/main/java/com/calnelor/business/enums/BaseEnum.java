/*
 * Lets enums map stored values back to their constants through a shared value accessor and a
 * linear lookup.
 */
package com.calnelor.business.enums;

import java.util.Objects;

/**
 * An enum whose constants each stand for one stored value.
 *
 * @param <T> type of the stored value
 */
public interface BaseEnum<T> {

    T getValue();

    /**
     * The constant of the enum whose value equals the given one, or null when none does.
     */
    static <E extends Enum<E> & BaseEnum<?>> E getEnum(Class<E> enumClass, Object value) {
        // Scans the constants in declaration order with Objects.equals, so the value's type must
        // match: a Long 1L never finds a constant whose value is Integer 1.
        for (E e : enumClass.getEnumConstants()) {
            if (Objects.equals(e.getValue(), value)) {
                return e;
            }
        }
        return null;
    }
}
