package io.geewit.core.utils.enums;

import java.util.Collection;
import java.util.EnumSet;

/**
 * Stand-in for the outside library's bit-flag helper, written from its callers: an enum constant
 * stands for the bit of its ordinal (the first constant is 1, the second 2, the third 4, ...),
 * and an int holds a set of such bits.
 */
public final class BinaryUtils {

    private BinaryUtils() {
    }

    /**
     * The bit of one constant, e.g. the third constant of an enum gives 4.
     */
    public static <E extends Enum<E>> int toBinary(E e) {
        return 1 << e.ordinal();
    }

    /**
     * Whether the bit of the constant is set in value.
     */
    public static <E extends Enum<E>> boolean is(E e, int value) {
        int bit = toBinary(e);
        return (value & bit) == bit;
    }

    /**
     * Whether the bit of any of the constants is set in value.
     */
    public static <E extends Enum<E>> boolean hasAny(Collection<E> es, int value) {
        if (es == null) {
            return false;
        }
        return es.stream().anyMatch(e -> is(e, value));
    }

    /**
     * The constants of the enum whose bits are set in value, in declaration order.
     */
    public static <E extends Enum<E>> EnumSet<E> fromBinary(int value, Class<E> enumClass) {
        EnumSet<E> result = EnumSet.noneOf(enumClass);
        for (E e : enumClass.getEnumConstants()) {
            if (is(e, value)) {
                result.add(e);
            }
        }
        return result;
    }
}
