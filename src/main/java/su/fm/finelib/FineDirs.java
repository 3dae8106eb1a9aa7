package su.fm.finelib;

import cpw.mods.fml.common.Loader;

import java.io.File;

/**
 * Where the modules keep their files.
 *
 * The home of all of them is a single folder, {@code config/finehub/}. A module asks the
 * hub for its own folder and gets it back, created if it is not there.
 *
 * On the first call the old layout is moved in (see {@link Layout}): a file is only moved
 * when its new place is free, an existing config is never overwritten.
 */
public final class FineDirs {

    /** The folder of the hub itself, below {@code config/}. */
    public static final String HUB = "finehub";

    private FineDirs() {}

    /** {@code config/}, taken from the loader, or {@code ./config} when the loader has none. */
    public static File config() {
        File c = null;
        try {
            // When the loader throws or gives null here, the working folder's config is used
            // instead, as an absolute path.
            c = Loader.instance().getConfigDir();
        } catch (RuntimeException ignored) {}
        return c != null ? c : new File("config").getAbsoluteFile();
    }

    /** Moves the old layout in once; every getter of a folder calls it. */
    public static void migrate() {
        Layout.migrate(config());
    }

    /** {@code config/finehub/}, the folder of the hub, created if it is not there. */
    public static File hub() {
        migrate();
        return made(new File(config(), HUB));
    }

    /** {@code config/finehub/<name>/}, the folder of a module, created if it is not there. */
    public static File module(String name) {
        // Migrate runs before the folder is made. If the module folder were made first, an old
        // folder would find it there and be moved file by file instead of in one rename.
        migrate();
        return made(new File(new File(config(), HUB), name));
    }

    /** The file named in a module, {@code config/finehub/<module>/<name>}. */
    public static File file(String module, String name) {
        return new File(module(module), name);
    }

    /** The path as an admin is shown it, relative to {@code config}, with forward slashes on every OS. */
    public static String shown(File f) {
        return Layout.rel(config(), f);
    }

    private static File made(File dir) {
        // A folder that cannot be made is only warned about. The File is returned anyway, so
        // callers may get a path that does not exist.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Layout.LOG.warn("FineHub: no folder " + dir);
        }
        return dir;
    }
}
