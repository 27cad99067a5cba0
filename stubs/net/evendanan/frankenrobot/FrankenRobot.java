/*
 * Stand-in for the FrankenRobot library (net.evendanan.frankenrobot), written for this app from
 * its callers. embody builds the implementation mapped to the diagram's type argument, handing it
 * the diagram when its constructor takes one (the constructor may be package-private).
 */
package net.evendanan.frankenrobot;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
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
        if (implementation == null) {
            throw new IllegalStateException("No implementation is mapped to " + wanted.getName());
        }
        try {
            Class<?> type = Class.forName(implementation, true, wanted.getClassLoader());
            if (!wanted.isAssignableFrom(type)) {
                throw new IllegalStateException(implementation + " does not implement " + wanted.getName());
            }
            Constructor<?> noArgs = null;
            for (Constructor<?> c : type.getDeclaredConstructors()) {
                Class<?>[] params = c.getParameterTypes();
                if (params.length == 1 && params[0].isInstance(diagram)) {
                    c.setAccessible(true);
                    return (T) c.newInstance(diagram);
                }
                if (params.length == 0) noArgs = c;
            }
            if (noArgs == null) {
                throw new IllegalStateException(implementation + " has no constructor taking " + diagram.getClass().getName() + " or nothing");
            }
            noArgs.setAccessible(true);
            return (T) noArgs.newInstance();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Mapped class not found: " + implementation, e);
        } catch (InstantiationException e) {
            throw new IllegalStateException("Can not build " + implementation, e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Can not build " + implementation, e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Building " + implementation + " failed", e.getCause());
        }
    }

    // The T of the Diagram<T> that the diagram's class (or one of its superclasses) extends.
    private static Class<?> typeArgument(Class<?> diagramClass) {
        for (Class<?> c = diagramClass; c != null && c != Diagram.class; c = c.getSuperclass()) {
            Type superType = c.getGenericSuperclass();
            if (superType instanceof ParameterizedType
                    && ((ParameterizedType) superType).getRawType() == Diagram.class) {
                Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (argument instanceof Class) return (Class<?>) argument;
                if (argument instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) argument).getRawType();
            }
        }
        throw new IllegalArgumentException(diagramClass.getName() + " does not name the type it asks for");
    }
}
