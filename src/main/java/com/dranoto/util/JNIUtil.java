/*
 * Helpers for native code: log-level constants and a setter that forwards to a native method, a
 * reflective call to a static invoke(Object[]) method, and conversions between primitives and
 * boxed objects.
 */
package com.dranoto.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JNIUtil {
    public static final int DRANOTO_MSG_ERROR   = 0;
    public static final int DRANOTO_MSG_WARNING = 1;
    public static final int DRANOTO_MSG_STATS   = 2;
    public static final int DRANOTO_MSG_INFO    = 3;
    public static final int DRANOTO_MSG_GENERAL = 4;

    private static native void nativeSetLogPriorityLevel(int level);

    public static void init() {
    }

    public static void setLogPriorityLevel(int level) {
        nativeSetLogPriorityLevel(level);
    }

    /**
     * With fewer than two params, or on any reflection failure (after printing the stack trace),
     * this returns null.
     */
    public static Object invoke(Object[] params) {
        Object result = null;
        if (params != null && params.length >= 2) {
            Class<?> clazz = null;
            if (params[0] instanceof Class) {
                clazz = (Class<?>)params[0];
            } else {
                // When params[0] is not a Class, its runtime class is used; a null first element
                // throws NullPointerException here.
                clazz = params[0].getClass();
            }
            try {
                Method m = clazz.getMethod("invoke", Object[].class);
                // The null receiver requires a public static method, and the extra array stops
                // varargs from spreading params into separate arguments.
                result = m.invoke(null, new Object[]{params});
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static Object javaObject(int v) {
        return Integer.valueOf(v);
    }

    public static Object javaObject(float v) {
        return Float.valueOf(v);
    }

    public static Object javaObject(double v) {
        return Double.valueOf(v);
    }

    public static Object javaObject(long v) {
        return Long.valueOf(v);
    }

    /**
     * null gives 0, an Enum gives its ordinal, a Boolean gives 1 or 0, and anything else must be
     * an Integer or a ClassCastException is thrown.
     */
    public static int getIntValue(Object o) {
        int result = 0;

        if (o != null) {
            if (o instanceof Enum) {
                result = ((Enum<?>)o).ordinal();
            } else if (o instanceof Boolean) {
                result = ((Boolean)o).booleanValue() ? 1 : 0;
            } else {
                result = ((Integer)o).intValue();
            }
        }

        return result;
    }

    /**
     * Has no null check, so null throws NullPointerException and a non-Float throws
     * ClassCastException.
     */
    public static float getFloatValue(Object o) {
        return ((Float)o).floatValue();
    }

    public static long getLongValue(Object o) {
        return ((Long)o).longValue();
    }
}
