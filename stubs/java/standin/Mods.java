// The host's mod loader: finds every class annotated @Mod (and each @LateMixin loader) in the build output
// without loading it, creates the mods, sets their @SidedProxy and @Mod.Instance fields, and calls their
// @Mod.EventHandler methods in FML's order.
package standin;

import cpw.mods.fml.common.Mod;
import cpw.mods.fml.common.ModContainer;
import cpw.mods.fml.common.SidedProxy;
import cpw.mods.fml.common.event.FMLInterModComms;
import cpw.mods.fml.common.network.NetworkCheckHandler;
import cpw.mods.fml.relauncher.Side;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Mods {
    /** A mod found in the build output. */
    public static final class Found {
        public final String className;
        public final Map<String, Object> values = new HashMap<String, Object>();

        Found(String className) { this.className = className; }

        public String modid() { return (String) values.get("modid"); }

        String get(String key) {
            Object v = values.get(key);
            return v == null ? "" : (String) v;
        }
    }

    private static List<Found> found;
    private static List<String> lateLoaders;

    /** The @Mod classes of the build output, by mod id. */
    public static synchronized List<Found> scan() {
        if (found != null) return found;
        Map<String, Found> mods = new TreeMap<String, Found>();
        List<String> late = new ArrayList<String>();
        Set<File> dirs = new java.util.LinkedHashSet<File>();
        // Two mods with the same modid are not reported as duplicates: the later class read
        // replaces the earlier one in the TreeMap.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) dirs.add(new File(entry));
        try {
            // a class path given by a manifest (as test runners do) shows its folders here
            for (java.net.URL u : java.util.Collections.list(Mods.class.getClassLoader().getResources("")))
                if (u.getProtocol().equals("file")) dirs.add(new File(u.toURI()));
        } catch (IOException | java.net.URISyntaxException e) {
            throw new RuntimeException(e);
        }
        for (File dir : dirs) {
            if (!dir.isDirectory()) continue;
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    try (InputStream in = Files.newInputStream(p)) {
                        read(new ClassReader(in), mods, late);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        found = new ArrayList<Found>(mods.values());
        lateLoaders = late;
        return found;
    }

    public static synchronized List<String> lateLoaders() {
        scan();
        return lateLoaders;
    }

    private static void read(ClassReader reader, final Map<String, Found> mods, final List<String> late) {
        final String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (desc.equals("Lcom/gtnewhorizon/gtnhmixins/LateMixin;")) late.add(name);
                if (!desc.equals("Lcpw/mods/fml/common/Mod;")) return null;
                final Found f = new Found(name);
                return new AnnotationVisitor(Opcodes.ASM9) {
                    public void visit(String key, Object value) { f.values.put(key, value); }

                    public void visitEnd() { mods.put(f.modid(), f); }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** The mod ids of the build output, less those switched off. */
    public static List<String> ids(Collection<String> off) {
        List<String> ids = new ArrayList<String>();
        for (Found f : scan()) if (!off.contains(f.modid())) ids.add(f.modid());
        return ids;
    }

    private final List<ModContainer> loaded = new ArrayList<ModContainer>();

    /** Orders the mods so that each comes after those its dependencies name, then creates them. */
    public List<ModContainer> construct(Set<String> off) throws ReflectiveOperationException {
        Map<String, Found> byId = new LinkedHashMap<String, Found>();
        for (Found f : scan()) if (!off.contains(f.modid())) byId.put(f.modid(), f);
        List<Found> order = new ArrayList<Found>();
        for (Found f : byId.values()) place(f, byId, order, new ArrayList<Found>());
        for (Found f : order) {
            Class<?> type = Class.forName(f.className);
            Object mod = type.getDeclaredConstructor().newInstance();
            loaded.add(new ModContainer(f.modid(), f.get("name").isEmpty() ? f.modid() : f.get("name"), f.get("version"), mod));
        }
        for (ModContainer m : loaded) inject(m);
        return loaded;
    }

    /**
     * Only after and required-after entries set the order, and before entries are ignored; a
     * dependency that is not loaded is skipped, and one already on the path is skipped too, so a
     * cycle gets some order instead of failing as in FML.
     */
    private static void place(Found f, Map<String, Found> byId, List<Found> order, List<Found> path) {
        if (order.contains(f) || path.contains(f)) return;
        path.add(f);
        for (String dep : f.get("dependencies").split(";")) {
            int colon = dep.indexOf(':');
            String id = colon < 0 ? "" : dep.substring(colon + 1).replaceAll("@.*", "").trim();
            if (dep.trim().startsWith("required-after") || dep.trim().startsWith("after"))
                if (byId.containsKey(id)) place(byId.get(id), byId, order, path);
        }
        order.add(f);
    }

    private void inject(ModContainer m) throws ReflectiveOperationException {
        for (ModContainer other : loaded) {
            for (Field field : other.getMod().getClass().getDeclaredFields()) {
                Mod.Instance inst = field.getAnnotation(Mod.Instance.class);
                if (inst == null) continue;
                String id = inst.value().isEmpty() ? other.getModId() : inst.value();
                if (!id.equals(m.getModId())) continue;
                field.setAccessible(true);
                field.set(Modifier.isStatic(field.getModifiers()) ? null : other.getMod(), m.getMod());
            }
        }
        for (Field field : m.getMod().getClass().getDeclaredFields()) {
            SidedProxy proxy = field.getAnnotation(SidedProxy.class);
            if (proxy == null) continue;
            // FML chooses the proxy by the running side, but here clientSide is always used unless
            // it is empty, because both sides share one process and one static field.
            String cls = proxy.clientSide().isEmpty() ? proxy.serverSide() : proxy.clientSide();
            field.setAccessible(true);
            field.set(null, Class.forName(cls).getDeclaredConstructor().newInstance());
        }
    }

    /** Calls each mod's @Mod.EventHandler methods that take this event, in load order. */
    public void fire(Object event) {
        for (ModContainer m : loaded) fire(m, event);
    }

    public void fire(ModContainer m, Object event) {
        for (Method method : m.getMod().getClass().getMethods()) {
            if (!method.isAnnotationPresent(Mod.EventHandler.class) || method.getParameterTypes().length != 1
                    || !method.getParameterTypes()[0].isInstance(event)) continue;
            String was = FMLInterModComms.activeMod;
            FMLInterModComms.activeMod = m.getModId();
            try {
                method.invoke(m.getMod(), event);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(m.getModId() + ": " + method.getName() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } finally {
                FMLInterModComms.activeMod = was;
            }
        }
    }

    /** Hands each mod's @NetworkCheckHandler the mod list of the other side. */
    public void networkCheck(Map<String, String> remote, Side remoteSide) {
        for (ModContainer m : loaded) {
            for (Method method : m.getMod().getClass().getMethods()) {
                if (!method.isAnnotationPresent(NetworkCheckHandler.class)) continue;
                try {
                    // The boolean the handler returns is ignored, so a mod that rejects the other
                    // side's mod list does not stop the connection, unlike FML.
                    method.invoke(m.getMod(), remote, remoteSide);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(m.getModId() + ": network check failed", e);
                }
            }
        }
    }

    public List<ModContainer> loaded() { return loaded; }
}
