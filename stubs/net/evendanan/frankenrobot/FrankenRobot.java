/*
 * Stand-in for the FrankenRobot library (net.evendanan.frankenrobot), written for this app from
 * its callers. embody builds the implementation mapped to the diagram's type argument, handing it
 * the diagram when its constructor takes one (the constructor may be package-private).
 */
package net.evendanan.frankenrobot;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.util.Map;

public class FrankenRobot {

    private final Map<String, String> mMapping;

    FrankenRobot(Map<String, String> mapping) {
        mMapping = mapping;
    }

    @SuppressWarnings("unchecked")
    public <T> T embody(Diagram<T> diagram) {
        Class<?> wanted = typeArgument(diagram.getClass());
        String implementation = mMapping.get(wanted.getName());
        try {
            Constructor<?> noArgs = null;
            for (Constructor<?> c : Class.forName(implementation, true, wanted.getClassLoader()).getDeclaredConstructors()) {
                c.setAccessible(true);
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 1 && params[0].isInstance(diagram)) return (T) c.newInstance(diagram);
                if (params.length == 0) noArgs = c;
            }
            return (T) noArgs.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Can not build " + implementation + " for " + wanted.getName(), e);
        }
    }

    // The T of the Diagram<T> that the diagram's class extends.
    private static Class<?> typeArgument(Class<?> diagramClass) {
        return (Class<?>) ((ParameterizedType) diagramClass.getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
