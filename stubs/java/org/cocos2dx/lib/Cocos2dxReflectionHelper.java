// Stand-in for the Cocos2d-x engine's Cocos2dxReflectionHelper (the engine is not available here).
package org.cocos2dx.lib;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

/**
 * Reads constants and calls methods by name, for API members that may be missing on older systems.
 */
public class Cocos2dxReflectionHelper {
    private static final String TAG = "Cocos2dxReflectionHelper";

    /**
     * Returns the static field's value, or null when the class has no such field.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getConstantValue(Class aClass, String constantName) {
        try {
            return (T) aClass.getField(constantName).get(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "can not read " + constantName + " of " + aClass.getName(), e);
        }
        return null;
    }

    /**
     * Calls the public method and returns its result, or null when it is missing or fails.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeInstanceMethod(Object instance, String methodName, Class[] parameterTypes, Object[] parameters) {
        Class aClass = instance.getClass();
        try {
            return (T) aClass.getMethod(methodName, parameterTypes).invoke(instance, parameters);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "can not call " + methodName + " of " + aClass.getName(), e);
        }
        return null;
    }
}
