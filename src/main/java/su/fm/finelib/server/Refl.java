/*
 * Runs methods and reads fields of objects whose classes are known only at run time, and turns
 * every failure into Failed. call, callStatic and method pass the arguments to pick, which filters
 * getMethods by name, by static when asked, and by fits. pick keeps the most specific match
 * through narrower and hands it to reachable, and invoke then runs it and unwraps what the method
 * threw. get and getStatic go through field, which walks the superclass chain, and read, which
 * forces access when needed. PRIMITIVE and WIDER are filled once in the static initialiser and
 * only read afterwards.
 */
package su.fm.finelib.server;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loose reflective access to objects of plugins and mods whose classes are not on the compile
 * path. A method is chosen by its name and by the runtime types of the arguments, as the compiler
 * would choose among overloads; a field is found by name anywhere up the class hierarchy. Every
 * failure comes out as the unchecked {@link Failed}, so a caller needs only to catch
 * RuntimeException.
 */
public final class Refl
{
    private Refl()
    {
    }

    /** A reflective lookup or call that did not work. */
    public static class Failed extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public Failed(String message, Throwable cause)
        {
            super(message, cause);
        }
    }

    /**
     * Shared empty argument list, used whenever the varargs array is null.
     */
    private static final Object[] NONE = {};

    /** The primitive type of each wrapper, for arguments that arrive boxed. */
    private static final Map<Class<?>, Class<?>> PRIMITIVE = new HashMap<>();

    /**
     * The numeric primitives in widening order: each widens to every one after it. char, not in
     * the list, widens to int and beyond.
     */
    private static final List<Class<?>> WIDER = Arrays.<Class<?>>asList(
            byte.class, short.class, int.class, long.class, float.class, double.class);

    /**
     * Runs before any lookup, since fits, boxOf and every call read PRIMITIVE; nothing writes it
     * later.
     */
    static
    {
        PRIMITIVE.put(Boolean.class, boolean.class);
        PRIMITIVE.put(Character.class, char.class);
        PRIMITIVE.put(Byte.class, byte.class);
        PRIMITIVE.put(Short.class, short.class);
        PRIMITIVE.put(Integer.class, int.class);
        PRIMITIVE.put(Long.class, long.class);
        PRIMITIVE.put(Float.class, float.class);
        PRIMITIVE.put(Double.class, double.class);
    }

    /**
     * Calls the public method {@code name} of the target with these arguments and returns its
     * result (null for void).
     *
     * <p>A null argument matches any parameter that is not primitive; a boxed number matches a
     * primitive parameter it widens to; an array is one argument like any other, so a varargs
     * parameter takes an explicit array ({@code new Object[] {}} for none). Among several
     * matching overloads the most specific one is taken.</p>
     *
     * <p>A RuntimeException thrown by the called method itself comes out as it is; anything else
     * it throws, and every failure of the lookup, comes out as {@link Failed}.</p>
     */
    public static Object call(Object target, String name, Object... args)
    {
        if (target == null)
        {
            throw new Failed(name + " called on null", null);
        }
        // call(t, name, (Object[]) null) therefore means no arguments instead of failing in fits.
        Object[] a = args == null ? NONE : args;
        // The lookup starts at the runtime class of the target, so a subclass's public methods
        // count. statics is false here, so a static method may win too, and Method.invoke then
        // ignores the target.
        return invoke(pick(target.getClass(), name, a, false), target, a);
    }

    /** Like {@link #call}, for a public static method of the class. */
    public static Object callStatic(Class<?> type, String name, Object... args)
    {
        if (type == null)
        {
            throw new Failed("static " + name + " of a missing class", null);
        }
        Object[] a = args == null ? NONE : args;
        return invoke(pick(type, name, a, true), null, a);
    }

    /**
     * The public method that {@link #call} would run for these arguments; the arguments only
     * stand for their types.
     */
    public static Method method(Class<?> type, String name, Object[] args)
    {
        if (type == null)
        {
            throw new Failed(name + " of a missing class", null);
        }
        return pick(type, name, args == null ? NONE : args, false);
    }

    /** The value of a field of the target, declared in its class or any superclass, of any access. */
    public static Object get(Object target, String field)
    {
        if (target == null)
        {
            throw new Failed("field " + field + " of null", null);
        }
        // Because the search starts at the runtime class, a subclass field hides a superclass
        // field of the same name. A static field reads too, as Field.get ignores the target for
        // it.
        return read(field(target.getClass(), field), target);
    }

    /** The value of a static field of the class or of a superclass. */
    public static Object getStatic(Class<?> type, String field)
    {
        if (type == null)
        {
            throw new Failed("static field " + field + " of a missing class", null);
        }
        Field f = field(type, field);
        // field also returns instance fields, and reading one with no target would fail with a
        // less clear message.
        if (!Modifier.isStatic(f.getModifiers()))
        {
            throw new Failed(type.getName() + "." + field + " is not static", null);
        }
        return read(f, null);
    }

    /**
     * A class by name through the given loader (a plugin's own loader sees its classes), this
     * library's loader when it is null. The class is initialised.
     */
    public static Class<?> type(String className, ClassLoader loader)
    {
        try
        {
            // Class.forName with a null loader would search only the bootstrap classes, which
            // never see plugin or mod classes. Initialising now means a failing static initialiser
            // surfaces here as a LinkageError, wrapped in Failed.
            return Class.forName(className, true, loader != null ? loader : Refl.class.getClassLoader());
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            throw new Failed("no class " + className, e);
        }
    }

    // ---- conversions of results; none of them throws ----

    /** True only for a Boolean true; null and anything else are false. */
    public static boolean bool(Object v)
    {
        // The instanceof test guards the unboxing, so null and the String "true" both give false.
        return v instanceof Boolean && (Boolean) v;
    }

    /** A number as a double; 0 for null or anything that is not a Number. */
    public static double dbl(Object v)
    {
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    /** A number as an int (a fraction is cut off); 0 for null or anything that is not a Number. */
    public static int integer(Object v)
    {
        // intValue narrows like a cast: 2.9 and -2.9 give 2 and -2, a Double beyond the int range
        // stops at the bound, and a Long keeps only its low 32 bits.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    /** A number as a long; 0 for null or anything that is not a Number. */
    public static long integerLong(Object v)
    {
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    /** The text of a value; "" for null, so the result can be used right away. */
    public static String string(Object v)
    {
        return v == null ? "" : String.valueOf(v);
    }

    // ---- lookup ----

    private static Method pick(Class<?> type, String name, Object[] args, boolean statics)
    {
        Method[] all;
        try
        {
            all = type.getMethods();
        }
        catch (LinkageError | RuntimeException e)
        {
            // A method of the class names a type its loader cannot find.
            throw new Failed("methods of " + type.getName() + " not readable", e);
        }
        Method best = null;
        for (Method m : all)
        {
            // All public methods count, inherited ones included, in the order getMethods returns
            // them, which the platform does not fix. That order matters only when narrower ranks
            // neither of two matches above the other.
            if (!m.getName().equals(name) || statics && !Modifier.isStatic(m.getModifiers())
                    || !fits(m.getParameterTypes(), args))
            {
                continue;
            }
            // When neither is narrower than the other, the first one found stays.
            if (best == null || narrower(m, best))
            {
                best = m;
            }
        }
        if (best == null)
        {
            throw new Failed("no method " + type.getName() + "." + name + shown(args), null);
        }
        return reachable(best);
    }

    /**
     * Arity must match exactly; no varargs expansion happens here.
     */
    private static boolean fits(Class<?>[] params, Object[] args)
    {
        if (params.length != args.length)
        {
            return false;
        }
        for (int i = 0; i < params.length; i++)
        {
            Object v = args[i];
            Class<?> p = params[i];
            // null fits any reference parameter. A value for a primitive parameter must be a
            // wrapper whose primitive widens to it, so an Integer fits long but a Long never fits
            // int, and a non-wrapper gets null from PRIMITIVE and fails. Any other value must be
            // an instance, so an Integer fits Number but not Long.
            boolean ok = v == null
                    ? !p.isPrimitive()
                    : p.isPrimitive() ? widens(PRIMITIVE.get(v.getClass()), p) : p.isInstance(v);
            if (!ok)
            {
                return false;
            }
        }
        return true;
    }

    /** m is at least as specific as other: each parameter of m could be passed to other's. */
    private static boolean narrower(Method m, Method other)
    {
        Class<?>[] a = m.getParameterTypes();
        Class<?>[] b = other.getParameterTypes();
        if (Arrays.equals(a, b))
        {
            // The same parameters twice: a bridge or a covariant copy; the real method wins.
            return other.isBridge() && !m.isBridge();
        }
        // Both candidates fitted the same arguments, so the arrays have equal length. For a null
        // argument foo(String) beats foo(Object), while foo(String) and foo(Integer) rank neither
        // way.
        for (int i = 0; i < a.length; i++)
        {
            if (!assignable(a[i], b[i]))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Method-call conversion between parameter types: widening between primitives, boxing from
     * primitive to reference, and subtyping between references. A reference never goes to a
     * primitive, so foo(Integer) is not narrower than foo(int).
     */
    private static boolean assignable(Class<?> from, Class<?> to)
    {
        if (from.isPrimitive())
        {
            // int is narrower than long, and also than Integer, Number or Object.
            return to.isPrimitive() ? widens(from, to) : boxOf(from, to);
        }
        return !to.isPrimitive() && to.isAssignableFrom(from);
    }

    /**
     * Finds the wrapper of the primitive among PRIMITIVE's values and asks whether that wrapper
     * passes to the target type.
     */
    private static boolean boxOf(Class<?> primitive, Class<?> to)
    {
        for (Map.Entry<Class<?>, Class<?>> e : PRIMITIVE.entrySet())
        {
            if (e.getValue() == primitive)
            {
                return to.isAssignableFrom(e.getKey());
            }
        }
        return false;
    }

    /** A value of the primitive type {@code from} (null: not a wrapper) converts to {@code to}. */
    private static boolean widens(Class<?> from, Class<?> to)
    {
        if (from == null)
        {
            return false;
        }
        if (from == to)
        {
            return true;
        }
        // boolean widens to nothing, and nothing widens to char; char stands just below int.
        int f = from == char.class ? 1 : WIDER.indexOf(from);
        return f >= 0 && WIDER.indexOf(to) > f;
    }

    /**
     * A public method declared by a class that is not public (an implementation behind a public
     * interface) cannot be invoked as it is: the same method of a public supertype is taken
     * instead, or else its access is forced.
     */
    private static Method reachable(Method m)
    {
        if (Modifier.isPublic(m.getDeclaringClass().getModifiers()))
        {
            return m;
        }
        // Invoking the supertype's copy still dispatches to the target's own implementation, as
        // every virtual call does.
        Method twin = twin(m.getDeclaringClass(), m);
        if (twin != null)
        {
            return twin;
        }
        try
        {
            m.setAccessible(true);
        }
        catch (RuntimeException ignored)
        {
            // The invocation then fails and reports it.
        }
        return m;
    }

    /**
     * Searches depth first: c itself if public, then its superclass chain, then its interfaces in
     * declaration order. The first public match wins, and null means no public type has it.
     */
    private static Method twin(Class<?> c, Method m)
    {
        if (c == null)
        {
            return null;
        }
        if (Modifier.isPublic(c.getModifiers()))
        {
            try
            {
                // getMethod also returns inherited members, so the declaring class of the result
                // is checked, not just c.
                Method t = c.getMethod(m.getName(), m.getParameterTypes());
                if (Modifier.isPublic(t.getDeclaringClass().getModifiers()))
                {
                    return t;
                }
            }
            catch (NoSuchMethodException ignored)
            {
                // not in this type; its supertypes are tried below
            }
        }
        Method t = twin(c.getSuperclass(), m);
        for (Class<?> i : c.getInterfaces())
        {
            if (t != null)
            {
                break;
            }
            t = twin(i, m);
        }
        return t;
    }

    private static Object invoke(Method m, Object target, Object[] args)
    {
        try
        {
            // args is the varargs array itself, so its elements become the parameters one by one.
            return m.invoke(target, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();
            // This passes through unwrapped. The RuntimeException catch below cannot take it
            // again, since an exception thrown inside one catch block is never caught by another
            // catch of the same try.
            if (cause instanceof RuntimeException)
            {
                throw (RuntimeException) cause;
            }
            throw new Failed(m.getDeclaringClass().getName() + "." + m.getName() + " threw " + cause, cause);
        }
        catch (IllegalAccessException | RuntimeException | LinkageError e)
        {
            // LinkageError: e.g. the class of a static method failed to initialise.
            throw new Failed("call of " + m.getDeclaringClass().getName() + "." + m.getName() + " failed", e);
        }
    }

    private static Field field(Class<?> type, String name)
    {
        try
        {
            // getDeclaredField sees fields of any access, and the first class declaring the name
            // wins.
            for (Class<?> c = type; c != null; c = c.getSuperclass())
            {
                try
                {
                    return c.getDeclaredField(name);
                }
                catch (NoSuchFieldException ignored)
                {
                    // on to the superclass
                }
            }
            // Last, the public constants of the interfaces.
            return type.getField(name);
        }
        catch (NoSuchFieldException e)
        {
            throw new Failed("no field " + type.getName() + "." + name, e);
        }
        catch (LinkageError | RuntimeException e)
        {
            throw new Failed("fields of " + type.getName() + " not readable", e);
        }
    }

    private static Object read(Field f, Object target)
    {
        try
        {
            // A public field of a non-public class still refuses a plain get, so both modifiers
            // are checked before forcing access.
            if (!Modifier.isPublic(f.getModifiers()) || !Modifier.isPublic(f.getDeclaringClass().getModifiers()))
            {
                f.setAccessible(true);
            }
            return f.get(target);
        }
        catch (IllegalAccessException | RuntimeException e)
        {
            throw new Failed("field " + f.getDeclaringClass().getName() + "." + f.getName() + " not read", e);
        }
    }

    /** The argument types for a message, e.g. "(String, null, Object[])". */
    private static String shown(Object[] args)
    {
        StringBuilder b = new StringBuilder("(");
        for (int i = 0; i < args.length; i++)
        {
            b.append(i > 0 ? ", " : "").append(args[i] == null ? "null" : args[i].getClass().getSimpleName());
        }
        return b.append(')').toString();
    }
}
