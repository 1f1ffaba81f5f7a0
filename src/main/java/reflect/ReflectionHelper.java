package reflect;

import android.util.Log;

import java.lang.reflect.Method;

public abstract class ReflectionHelper {

    private static final String TAG = ReflectionHelper.class.getSimpleName();

    /**
     * Calls the method declared by clazz on target (null for a static method). With forceAccess a
     * protected or private method may be called. Returns its result, or null when the call failed
     * (the failure is logged).
     */
    public static Object invokeMethod(Class clazz, Object target, String methodName, Class[] parameterTypes, Object[] args, boolean forceAccess) {
        try {
            Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
            if (forceAccess) {
                method.setAccessible(true);
            }
            return method.invoke(target, args);
        } catch (Exception e) {
            Log.w(TAG, "调用" + clazz.getName() + "." + methodName + "()失败：" + e.getMessage(), e);
            return null;
        }
    }
}
