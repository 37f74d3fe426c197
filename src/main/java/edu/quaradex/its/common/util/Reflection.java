package edu.quaradex.its.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * <p>
 * A suite of reflection utilities.
 * </p>
 */
public class Reflection {

    /**
     * Static utilities only; not instantiable.
     */
    private Reflection() {
    }

    /**
     * Invokes a method declared directly on the object's class, regardless of its accessibility.
     */
    public static Object invokePrivateMethod(Object o,
                                             String nameOfMethodToInvoke,
                                             Class[] parameterTypes,
                                             Object[] parameters)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        // As with fields, a method inherited from a superclass is not found here. Use
        // invokeProtectedMethod for that.
        Method method = o.getClass().getDeclaredMethod(nameOfMethodToInvoke, parameterTypes);
        method.setAccessible(true);
        return method.invoke(o, parameters);
    }

    public static Object invokeProtectedMethod(Object o,
                                               String nameOfMethodToInvoke,
                                               Class[] parameterTypes,
                                               Object[] parameters)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        Class<?> clazz = o.getClass();
        while (clazz != null) {
            try {
                // getDeclaredMethod sees only methods declared on that exact class, so the search
                // climbs superclasses and takes the nearest match, private ones included. Only the
                // superclass chain is searched, never interfaces. An exception thrown by the
                // invoked method arrives wrapped in InvocationTargetException and ends the search.
                Method method = clazz.getDeclaredMethod(nameOfMethodToInvoke, parameterTypes);
                method.setAccessible(true);
                return method.invoke(o, parameters);
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }

        // Reached only after every class up to Object has been checked.
        throw new NoSuchMethodException(nameOfMethodToInvoke + "(" + Arrays.toString(parameterTypes) + ")" + " in " + o.getClass() + " or any superclass");
    }

    /**
     * Reads a field declared directly on the object's class, regardless of its accessibility.
     */
    public static Object getPrivateFieldValue(Object o, String nameOfFieldToRead)
            throws NoSuchFieldException, IllegalAccessException {

        return getPrivateFieldAccessible(o, nameOfFieldToRead).get(o);
    }

    /**
     * A version of getPrivateFieldValue() that sets field.setAccessible(true) but doesn't actually read the value.
     */
    public static Field getPrivateFieldAccessible(Object o, String nameOfFieldToRead)
            throws NoSuchFieldException {

        // Only the runtime class is searched. If o is a subclass instance, a field declared on a
        // parent throws NoSuchFieldException. A null o throws NullPointerException.
        Field field = o.getClass().getDeclaredField(nameOfFieldToRead);
        field.setAccessible(true);
        return field;
    }

    public static void setPrivateFieldValue(Object o, String nameOfFieldToWrite, Object value)
            throws NoSuchFieldException, IllegalAccessException {

        getPrivateFieldAccessible(o, nameOfFieldToWrite).set(o, value);
    }

    public static Object constructPrivateClass(Class<?> clazzToInstantiate)
            throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {

        // Only a no-argument constructor is used. An abstract class fails with
        // InstantiationException.
        Constructor<?> constructor = clazzToInstantiate.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    public static Field getProtectedFieldAccessible(Object o, String nameOfFieldToRead)
            throws NoSuchFieldException {

        Class<?> clazz = o.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(nameOfFieldToRead);
                // Unlike getPrivateFieldAccessible, a private field with this name on the runtime
                // class is never returned. A non-private field on a subclass hides one of the same
                // name higher up.
                if (Modifier.isPrivate(field.getModifiers())) {
                    // Private fields are skipped; keep looking in the superclass.
                    clazz = clazz.getSuperclass();
                } else {
                    // Non-private field found.
                    field.setAccessible(true);
                    return field;
                }
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }

        throw new NoSuchFieldException(nameOfFieldToRead + " in " + o.getClass() + " or any superclass");
    }

    /**
     * A method that runs up the class hierarchy to find a protected field by name using reflection.  This could be
     * used to set the value of a protected field whose object may have been subclassed by the caller. If the target
     * object has definitely not been subclassed, then using setPrivateFieldValue() should be preferred.
     */
    public static void setProtectedFieldValue(Object o, String nameOfFieldToWrite, Object value)
            throws NoSuchFieldException, IllegalAccessException {

        getProtectedFieldAccessible(o, nameOfFieldToWrite).set(o, value);
    }

    /**
     * A method analogous to setProtectedFieldValue(Object, String, Object), except for reading.
     * That is, it can be used to get the value of a protected field whose object may have been subclassed.
     */
    public static Object getProtectedFieldValue(Object o, String nameOfFieldToRead)
            throws NoSuchFieldException, IllegalAccessException {

        return getProtectedFieldAccessible(o, nameOfFieldToRead).get(o);
    }
}
