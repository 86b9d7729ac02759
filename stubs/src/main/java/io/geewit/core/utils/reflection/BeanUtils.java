package io.geewit.core.utils.reflection;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.ClassUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the outside library's bean copy helper, written from its callers: copies the
 * readable properties of a source onto the writable properties of the same name on a target
 * (or into a Map target, keyed by property name). Null values are skipped, so an update model's
 * absent fields leave the target as it was; properties whose types do not fit are skipped too;
 * the names given as ignored are never copied.
 */
public final class BeanUtils {

    private BeanUtils() {
    }

    public static void copyProperties(Object source, Object target, String... ignoreProperties) {
        if (source == null || target == null) {
            return;
        }
        Set<String> ignored = ignoreProperties == null ? new HashSet<>() : new HashSet<>(Arrays.asList(ignoreProperties));
        BeanWrapper sourceWrapper = new BeanWrapperImpl(source);
        if (target instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) target;
            for (PropertyDescriptor sourcePd : sourceWrapper.getPropertyDescriptors()) {
                String name = sourcePd.getName();
                if ("class".equals(name) || ignored.contains(name) || sourcePd.getReadMethod() == null) {
                    continue;
                }
                Object value = read(source, sourcePd.getReadMethod());
                if (value != null) {
                    map.put(name, value);
                }
            }
            return;
        }
        BeanWrapper targetWrapper = new BeanWrapperImpl(target);
        for (PropertyDescriptor targetPd : targetWrapper.getPropertyDescriptors()) {
            String name = targetPd.getName();
            Method writeMethod = targetPd.getWriteMethod();
            if (writeMethod == null || ignored.contains(name) || !sourceWrapper.isReadableProperty(name)) {
                continue;
            }
            PropertyDescriptor sourcePd = sourceWrapper.getPropertyDescriptor(name);
            Method readMethod = sourcePd.getReadMethod();
            if (readMethod == null
                    || !ClassUtils.isAssignable(writeMethod.getParameterTypes()[0], readMethod.getReturnType())) {
                continue;
            }
            Object value = read(source, readMethod);
            if (value == null) {
                continue;
            }
            try {
                writeMethod.setAccessible(true);
                writeMethod.invoke(target, value);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not copy property '" + name + "' from source to target", e);
            }
        }
    }

    private static Object read(Object source, Method readMethod) {
        try {
            readMethod.setAccessible(true);
            return readMethod.invoke(source);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not read property '" + readMethod.getName() + "' of source", e);
        }
    }
}
