package su.fm.fineteleport.server;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A proxy of a Bukkit player that collects the messages sent to it while a command runs; everything
 * else goes to the real player.
 */
public final class Capture implements InvocationHandler {
    /** The proxy's getHandle returns the LocaleHolder. */
    public interface Handle {
        Object getHandle();
    }

    /** What getHandle returns: carries the locale for the answer. */
    public static final class LocaleHolder {
        public String locale;

        LocaleHolder(String locale) {
            this.locale = locale;
        }
    }

    final Object real;
    final Object proxy;
    private final LocaleHolder handle;
    private final List<String> messages = new ArrayList<>();
    /**
     * Capturing is on from the start until stop().
     */
    private boolean capturing = true;

    /** Whether captured messages also reach the player. */
    private final boolean echo;

    Capture(Object real, boolean echo, String locale) {
        this.real = real;
        this.echo = echo;
        this.handle = new LocaleHolder(locale);
        Class<?> player = Bk.playerType();
        /* The proxy needs a loader that sees both the player type and this Handle. */
        ClassLoader loader = player.getClassLoader();
        try {
            // The proxy's interfaces must be visible from its loader. If that loader yields
            // another Handle class or none at all, this class's own loader is used instead.
            if (Class.forName(Handle.class.getName(), false, loader) != Handle.class)
                loader = Capture.class.getClassLoader();
        } catch (ClassNotFoundException e) {
            loader = Capture.class.getClassLoader();
        }
        this.proxy = Proxy.newProxyInstance(loader, new Class[]{player, Handle.class}, this);
    }

    List<String> messages() {
        return Collections.unmodifiableList(messages);
    }

    /** Messages after this go through without being captured. */
    void stop() {
        capturing = false;
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        int n = args == null ? 0 : args.length;
        // Code that asks for the handle gets the LocaleHolder.
        if ((n == 0) && name.equals("getHandle")) return handle;
        // The Object methods act as the real player's, so the proxy equals the real player.
        if ((n == 1) && name.equals("equals")) return real.equals(unwrap(args[0]));
        if ((n == 0) && name.equals("hashCode")) return real.hashCode();
        if ((n == 0) && name.equals("toString")) return real.toString();
        // Only one-argument sendMessage and sendRawMessage are captured. Other argument types are
        // not recorded but still forwarded.
        if (capturing && (n == 1)
                && (name.equals("sendMessage") || name.equals("sendRawMessage"))) {
            Object arg = args[0];
            if (arg instanceof String) messages.add((String) arg);
            else if (arg instanceof String[])
                Collections.addAll(messages, (String[]) arg);
            // Without echo, captured messages never reach the player.
            if (!echo && ((arg instanceof String) || (arg instanceof String[]))) return null;
        }
        /* Arguments that are our proxies go on as the real players. */
        if (args != null) for (int i = 0; i < args.length; i++) args[i] = unwrap(args[i]);
        try {
            return method.invoke(real, args);
        } catch (InvocationTargetException e) {
            // The real exception is rethrown, not the InvocationTargetException wrapper.
            throw e.getCause();
        }
    }

    private static Object unwrap(Object o) {
        if ((o != null) && Proxy.isProxyClass(o.getClass())) {
            InvocationHandler h = Proxy.getInvocationHandler(o);
            if (h instanceof Capture) return ((Capture) h).real;
        }
        return o;
    }
}
