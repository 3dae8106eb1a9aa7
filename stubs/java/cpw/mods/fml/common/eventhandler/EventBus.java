// Stand-in for FML's EventBus: handlers found by @SubscribeEvent, called by priority, with cancellation.
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class EventBus {
    private static final class Listener {
        final Object owner; final Method method; final Class<?> type; final SubscribeEvent sub;
        Listener(Object owner, Method method, SubscribeEvent sub) {
            this.owner = owner; this.method = method; this.sub = sub; this.type = method.getParameterTypes()[0];
        }
    }

    /** The registered objects, as Forge keeps them under this name (some mods read it by reflection). */
    private final Map<Object, Boolean> listeners = new IdentityHashMap<Object, Boolean>();
    private final List<Listener> handlers = new ArrayList<Listener>();

    public synchronized void register(Object target) {
        if (listeners.put(target, Boolean.TRUE) != null) return;
        for (Method m : target.getClass().getMethods()) {
            SubscribeEvent sub = findAnnotation(target.getClass(), m);
            // A method with the annotation but without exactly one Event parameter is skipped
            // here, while FML's bus throws IllegalArgumentException for it.
            if (sub == null || m.getParameterTypes().length != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Listener(target, m, sub));
        }
    }

    private static SubscribeEvent findAnnotation(Class<?> type, Method m) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                SubscribeEvent s = c.getDeclaredMethod(m.getName(), m.getParameterTypes()).getAnnotation(SubscribeEvent.class);
                if (s != null) return s;
            } catch (NoSuchMethodException ignored) {
            }
        }
        return null;
    }

    public synchronized void unregister(Object target) {
        if (listeners.remove(target) != null) handlers.removeIf(l -> l.owner == target);
    }

    public boolean post(Event event) {
        List<Listener> todo = new ArrayList<Listener>();
        synchronized (this) {
            for (Listener x : handlers) if (x.type.isInstance(event)) todo.add(x);
        }
        todo.sort((a, b) -> a.sub.priority().compareTo(b.sub.priority()));
        for (Listener x : todo) {
            if (event.isCanceled() && !x.sub.receiveCanceled()) continue;
            try {
                x.method.invoke(x.owner, event);
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof RuntimeException) throw (RuntimeException) t;
                if (t instanceof Error) throw (Error) t;
                throw new RuntimeException(t);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return event.isCanceled();
    }
}
