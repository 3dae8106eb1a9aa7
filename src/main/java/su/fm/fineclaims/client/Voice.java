package su.fm.fineclaims.client;

import cpw.mods.fml.common.FMLLog;
import cpw.mods.fml.common.Loader;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

/** Who speaks in the team's voice group, asked from Plasmo Voice through reflection. The classes are looked up once;
 *  if they are not as expected, or asking fails, nobody is outlined and Plasmo is not asked again. */
final class Voice {
    /**
     * Not instantiable: all state is static and shared by every caller.
     */
    private Voice() {}

    /**
     * bound means the lookup was tried once; failed, once true, is never reset and makes
     * speaking() answer empty with no reflective call.
     */
    private static boolean bound, failed;
    /**
     * Kept apart from bound and failed, so a failure in group lookup does not stop who-speaks, nor
     * the other way round.
     */
    private static boolean groupsBound, groupsFailed;
    private static java.lang.reflect.Method groupsGet, current;
    private static java.lang.reflect.Field permissions;
    private static java.lang.reflect.Method instance, connection, sources, speakingOn;
    private static UUID line;
    /** comma-separated player names treated as speaking, for testing the outline */
    private static final String TEST = System.getProperty("fineclaims.voiceTest");

    /** who speaks now in the voice team group */
    @SuppressWarnings("unchecked")
    static Set<UUID> speaking() {
        if (failed) return Collections.emptySet();
        if (!bound) {
            // Set before the lookup, so a failed or partial lookup is not tried again.
            bound = true;
            if (!Loader.isModLoaded("plasmovoice")) { failed = true; return Collections.emptySet(); }
            try {
                ClassLoader cl = Voice.class.getClassLoader();
                // Classes are only located, not initialized, while binding.
                Class<?> state = Class.forName("su.plo.voice.platform.forge.client.ClientState", false, cl);
                instance = state.getMethod("getInstance");
                connection = state.getMethod("getConnection");
                sources = Class.forName("su.plo.voice.platform.forge.client.connection.ClientConnectionState",
                        false, cl).getMethod("getSources");
                speakingOn = Class.forName("su.plo.voice.platform.forge.client.audio.ClientVoiceSources",
                        false, cl).getMethod("speakingOn", UUID.class);
                /* the id Plasmo gives the voice team group, read from its field */
                java.lang.reflect.Field f = Class.forName("su.plo.voice.platform.forge.client.groups.ClientGroups",
                        false, cl).getField("LINE_ID");
                // A static field, so it is read with a null instance.
                line = (UUID) f.get(null);
                FMLLog.info("[FineClaims] Plasmo Voice found: who speaks in the voice group of the team is " +
                        "outlined in the panel");
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                failed = true;
                FMLLog.info("[FineClaims] Plasmo Voice without the voice groups we know (%s): " +
                        "no outline of who speaks", e);
                return Collections.emptySet();
            }
        }
        try {
            // getInstance is static, hence the null target.
            Object client = connection.invoke(instance.invoke(null));
            /* not connected, or no voice sources yet: nobody speaks */
            Object src = client == null ? null : sources.invoke(client);
            if (src == null) return Collections.emptySet();
            // Passed on as Plasmo returns it, with no copy made here.
            return (Set<UUID>) speakingOn.invoke(src, line);
        } catch (ReflectiveOperationException | RuntimeException e) {
            failed = true;   /* not retried every frame */
            FMLLog.warning("[FineClaims] asking Plasmo Voice who speaks failed, not asked again: %s", e);
            return Collections.emptySet();
        }
    }

    /** whether the current voice group is a team group */
    static boolean inTeamGroup() {
        if (groupsFailed) return false;
        if (!groupsBound) {
            groupsBound = true;
            if (!Loader.isModLoaded("plasmovoice")) { groupsFailed = true; return false; }
            try {
                ClassLoader cl = Voice.class.getClassLoader();
                Class<?> groups = Class.forName("su.plo.voice.platform.forge.client.groups.ClientGroups", false, cl);
                groupsGet = groups.getMethod("get");
                current = groups.getMethod("current");
                permissions = Class.forName("su.plo.voice.platform.forge.network.groups.GroupsState$CurrentGroup",
                        false, cl).getField("permissions");
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                groupsFailed = true;
                FMLLog.info("[FineClaims] Plasmo Voice without the client groups we know (%s)", e);
                return false;
            }
        }
        try {
            Object group = current.invoke(groupsGet.invoke(null));
            if (group == null) return false;   /* not in a voice group: not in the team's either */
            Object list = permissions.get(group);
            // Anything but an Iterable counts as no team group, not as an error.
            if (!(list instanceof Iterable)) return false;
            /* a team group carries a permission starting with fineclaims.team. */
            for (Object node : (Iterable<?>) list)
                if (String.valueOf(node).startsWith("fineclaims.team.")) return true;
            return false;   /* there is a group, but not the team's */
        } catch (ReflectiveOperationException | RuntimeException e) {
            groupsFailed = true;   /* not retried every frame, like who speaks */
            FMLLog.warning("[FineClaims] asking Plasmo Voice for the group failed, not asked again: %s", e);
            return false;
        }
    }

    /** whether Plasmo Voice is installed */
    static boolean present() { return Loader.isModLoaded("plasmovoice"); }

    /**
     * Names match ignoring case and spaces around commas; "foo, Bar" matches "FOO" and "bar".
     * Without the property nobody matches.
     */
    static boolean testSpeaks(String name) {
        if (TEST == null) return false;
        for (String n : TEST.split(",")) if (n.trim().equalsIgnoreCase(name)) return true;
        return false;
    }
}
