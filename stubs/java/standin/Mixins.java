// The host's side of the mixin library (sponge-mixin): boots it with the host's service, asks each
// @LateMixin loader (GTNH's ILateMixinLoader) which of its mixins to apply for the loaded mods, and runs
// the library's transformer over every class the host loads.
package standin;

import com.gtnewhorizon.gtnhmixins.ILateMixinLoader;
import cpw.mods.fml.relauncher.FMLLaunchHandler;
import cpw.mods.fml.relauncher.Side;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class Mixins {
    /** The mixin configs as the host serves them: only the mixins each loader chose. */
    static final Map<String, String> configs = new HashMap<String, String>();
    private static IMixinTransformer transformer;
    private static boolean booted;
    private static final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();

    static synchronized void boot(Instrumentation inst) {
        MixinBootstrap.init();
        List<String> mods = new ArrayList<String>();
        for (Mods.Found f : Mods.scan()) mods.add(f.modid());
        for (String name : Mods.lateLoaders()) {
            try {
                ILateMixinLoader loader = (ILateMixinLoader) Class.forName(name).getDeclaredConstructor().newInstance();
                // The host holds the client and the dedicated server in one process, so each loader is asked as
                // the client's launch and as the server's would ask it, and both choices are applied.
                List<String> chosen = new ArrayList<String>();
                // The launched side is switched for each question and always set back to CLIENT
                // afterwards, even when getMixins throws.
                for (Side side : new Side[]{Side.CLIENT, Side.SERVER}) {
                    FMLLaunchHandler.launched = side;
                    try {
                        List<String> some = loader.getMixins(new HashSet<String>(mods));
                        if (some != null) for (String m : some) if (!chosen.contains(m)) chosen.add(m);
                    } finally {
                        FMLLaunchHandler.launched = Side.CLIENT;
                    }
                }
                if (chosen.isEmpty()) continue;
                String cfg = loader.getMixinConfig();
                JsonObject json;
                try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(cfg)) {
                    if (in == null) throw new IllegalStateException("no mixin config " + cfg);
                    json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                }
                JsonArray list = new JsonArray();
                for (String m : chosen) list.add(m);
                // The client and server lists are dropped and the mixins list is replaced by the
                // chosen names, so the library applies exactly what the loader picked for either
                // side.
                json.remove("client");
                json.remove("server");
                json.add("mixins", list);
                configs.put(cfg, json.toString());
                org.spongepowered.asm.mixin.Mixins.addConfiguration(cfg);
            } catch (ReflectiveOperationException | java.io.IOException e) {
                throw new RuntimeException("late mixin loader " + name + " failed", e);
            }
        }
        try {
            // gotoPhase is not public, so it is reached by reflection; stepping through INIT and
            // then DEFAULT makes the configs for both phases active before the transformer is
            // taken.
            Method phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            phase.setAccessible(true);
            phase.invoke(null, MixinEnvironment.Phase.INIT);
            phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        transformer = MixinService.transformer();
        inst.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Returning null keeps the class as it is; the per-thread busy flag stops a class
                // loaded during a transformation from being transformed again on the same thread.
                if (loader == null || name == null || redefined != null || skip(name) || busy.get() != null) return null;
                busy.set(Boolean.TRUE);
                try {
                    String dotted = name.replace('/', '.');
                    byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    System.err.println("mixin: transforming " + name + " failed: " + t);
                    t.printStackTrace();
                    return null;
                } finally {
                    busy.remove();
                }
            }
        });
        booted = true;
    }

    private static boolean skip(String name) {
        return name.startsWith("java/") || name.startsWith("javax/") || name.startsWith("jdk/") || name.startsWith("sun/")
                || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/") || name.startsWith("com/google/")
                || name.startsWith("org/apache/") || name.startsWith("io/netty/") || name.startsWith("org/junit/")
                || name.startsWith("standin/");
    }

    /** Warns when the host runs without the agent, so without mixins. */
    static void warnIfInactive() {
        if (!booted) System.err.println("host: started without the agent (-javaagent:target/finemods-agent.jar): no mixins applied");
    }
}
