/*
 * Checks the Reflection helpers against a small hierarchy in which Child hides Base's field shared
 * with a private field of its own. Private lookups use only members declared by the runtime class.
 * Protected lookups climb from that class through its superclasses, skip private fields, and name
 * the member and starting class when the whole chain fails.
 */
package edu.quaradex.its.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReflectionTest {
    /**
     * Empty arrays stand for calls that take no parameters and no arguments.
     */
    private static final Class[] NO_CLASSES = new Class[0];
    private static final Object[] NO_OBJECTS = new Object[0];

    static class Base {
        protected int shared = 1;
        private int hidden = 2;

        protected String greet(String s) {
            return "base " + s;
        }
    }

    static class Child extends Base {
        /**
         * This hides Base.shared: a Child starts with 3 here and 1 in Base's field.
         */
        private int shared = 3;

        /**
         * The constructor is private, so constructPrivateClass must make it accessible to create
         * the instance.
         */
        private Child() {
        }

        private String secret() {
            return "child";
        }
    }

    @Test
    public void privateMembersAreThoseOfTheRuntimeClass() throws Exception {
        Child child = (Child) Reflection.constructPrivateClass(Child.class);
        assertEquals("child", Reflection.invokePrivateMethod(child, "secret", NO_CLASSES, NO_OBJECTS));
        // The private setter writes Child's own field, changing 3 to 4, and leaves Base's field at
        // 1.
        Reflection.setPrivateFieldValue(child, "shared", 4);
        assertEquals(4, Reflection.getPrivateFieldValue(child, "shared"));
        try {
            // hidden is declared in Base, not Child, so a lookup confined to the runtime class
            // fails.
            Reflection.getPrivateFieldValue(child, "hidden");
            throw new AssertionError("a superclass field was found");
        } catch (NoSuchFieldException expected) {
        }
    }

    @Test
    public void protectedLookupsClimbSuperclassesAndSkipPrivateFields() throws Exception {
        Child child = (Child) Reflection.constructPrivateClass(Child.class);
        Reflection.setProtectedFieldValue(child, "shared", 5);
        // Casting to Base reads Base's field, which shows the setter wrote 5 there and passed over
        // Child's private shared.
        assertEquals(5, ((Base) child).shared);
        assertEquals(5, Reflection.getProtectedFieldValue(child, "shared"));
        // greet is declared only in Base, so it is found by climbing one level with a String
        // parameter type.
        assertEquals("base x", Reflection.invokeProtectedMethod(child, "greet", new Class[] {String.class},
                new Object[] {"x"}));
    }

    @Test
    public void protectedLookupsFailOnlyAfterTheWholeChain() throws Exception {
        Child child = (Child) Reflection.constructPrivateClass(Child.class);
        try {
            // Base.hidden is private, so the protected lookup passes over it and fails after
            // reaching the top of the chain.
            Reflection.getProtectedFieldValue(child, "hidden");
            throw new AssertionError("a private field was found");
        } catch (NoSuchFieldException expected) {
            assertEquals("hidden in " + Child.class + " or any superclass", expected.getMessage());
        }
        try {
            Reflection.invokeProtectedMethod(child, "missing", NO_CLASSES, NO_OBJECTS);
            throw new AssertionError("a missing method was found");
        } catch (NoSuchMethodException expected) {
            // The empty parameter-type array appears in the message as "[]".
            assertEquals("missing([]) in " + Child.class + " or any superclass", expected.getMessage());
        }
    }
}
