package app.alarm;

import Z.h;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectiveProxyHandler implements InvocationHandler {

    public final h delegate;

    public ReflectiveProxyHandler(h delegate) {

        this.delegate = delegate;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        h target = delegate;
        ClassLoader loader = h.class.getClassLoader();

        try {

            String ownerName = method.getDeclaringClass().getName();
            // The declaring class is loaded again through the loader of h, so the lookup finds the
            // method on the copy of the interface that the delegate was built against.
            Class<?> ownerClass = Class.forName(ownerName, true, loader);

            Class<?>[] paramTypes = method.getParameterTypes();
            Method delegateMethod = ownerClass.getDeclaredMethod(method.getName(), paramTypes);

            return delegateMethod.invoke(target, args);
        } catch (InvocationTargetException x) {

            // Throwing the target's own exception lets callers see what the delegate threw rather
            // than the reflection wrapper.
            Throwable cause = x.getTargetException();
            throw cause;
        } catch (ReflectiveOperationException x) {

            throw new RuntimeException(
                "Reflection failed for method " + method,
                x
            );
        }
    }
}
