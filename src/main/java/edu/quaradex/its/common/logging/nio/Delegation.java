package edu.quaradex.its.common.logging.nio;

import edu.quaradex.its.common.util.Reflection;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Calls a non-public method of a wrapped JDK socket or channel, so that the logging sockets and
 * channels can reach what the JDK keeps to itself.
 */
public class Delegation {

    private Delegation() {
    }

    /**
     * Unwraps InvocationTargetException so callers see the delegate's own IOException,
     * RuntimeException or Error. A checked exception of any other type becomes an AssertionError.
     */
    public static Object delegateProtectedMethod(Object delegate, String name, Class[] paramTypes, Object[] args)
            throws IOException {
        try {
            return Reflection.invokeProtectedMethod(delegate, name, paramTypes, args);
        }
        catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
        catch (InvocationTargetException e) {
            Throwable target = e.getTargetException();
            if (target instanceof IOException) {
                throw (IOException) target;
            }
            else if (target instanceof RuntimeException) {
                throw (RuntimeException) target;
            }
            else if (target instanceof Error) {
                throw (Error) target;
            }
            throw new AssertionError(e);
        }
    }
}
