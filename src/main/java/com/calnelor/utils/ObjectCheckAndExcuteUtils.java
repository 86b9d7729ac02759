/*
 * Two overloads that run a predicate on a value and map it by the result; they differ only in what
 * happens when the check fails.
 */
package com.calnelor.utils;

import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Tests an object and maps it by the outcome of the test.
 */
public class ObjectCheckAndExcuteUtils {

    private ObjectCheckAndExcuteUtils() {
    }

    /**
     * Applies whenTrue when the check passes; otherwise throws the given exception.
     */
    public static <T, R> R docheckAndExcute(T obj, Predicate<T> check, Function<T, R> whenTrue, RuntimeException whenFalse) {
        if (check.test(obj)) {
            return whenTrue.apply(obj);
        }
        // The caller creates the exception before the call, even when the check then passes, and
        // it is thrown exactly as given.
        throw whenFalse;
    }

    /**
     * Applies whenTrue when the check passes, whenFalse otherwise.
     */
    public static <T, R> R docheckAndExcute(T obj, Predicate<T> check, Function<T, R> whenTrue, Function<T, R> whenFalse) {
        return check.test(obj) ? whenTrue.apply(obj) : whenFalse.apply(obj);
    }
}
