package cn.jiguang.reflect;

import java.lang.reflect.InvocationTargetException;

public final class ReflectUtil {

    private ReflectUtil() {
    }

    public static <T> T newInstance(Class<T> cls, Object[] args, Class<?>[] types)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        // Only public constructors match, and types must line up with args in order.
        return cls.getConstructor(types).newInstance(args);
    }
}
