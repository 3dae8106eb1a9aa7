// Stand-in for FML's FMLLog: log lines through log4j.
package cpw.mods.fml.common;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FMLLog {
    private static final Logger LOG = LogManager.getLogger("FML");

    public static void log(Level level, String format, Object... data) { LOG.log(level, String.format(format, data)); }

    public static void info(String format, Object... data) { log(Level.INFO, format, data); }

    public static void warning(String format, Object... data) { log(Level.WARN, format, data); }
}
