/*
 * Looks up Throwable's public addSuppressed(Throwable) method once at class load and keeps it in
 * addSuppressedMethod.
 */
package app.reflect;

import util.AppUtils;

import java.lang.reflect.Method;

public abstract class SuppressedReflection {
    public static final Method addSuppressedMethod;

    static {
        Class<?> clazz = Throwable.class;
        Method added = null;
        Method[] methods = clazz.getMethods();
        if (methods == null) {
            NullPointerException e = new NullPointerException();
            AppUtils.sanitizeStackTrace(e);
            throw e;
        }
        for (Method method : methods) {
            if (AppUtils.equalsSafe(method.getName(), "addSuppressed")) {
                Class<?>[] params = method.getParameterTypes();
                AppUtils.requireNotNull(params, "getParameterTypes(...)");
                // A method with any parameter count other than one yields null here, which never
                // equals Throwable.class, so overloads with other signatures are skipped.
                Class<?> firstParam = params.length == 1 ? params[0] : null;
                if (AppUtils.equalsSafe(firstParam, Throwable.class)) { added = method; break; }
            }
        }
        // Stays null when no public addSuppressed with a single Throwable parameter was found, so
        // users of the field must handle null.
        addSuppressedMethod = added;
        for (Method method : methods) {
            if (AppUtils.equalsSafe(method.getName(), "getSuppressed")) break;
        }
    }
}
