package su.fm.fineclaims.client;

import java.io.File;

import net.minecraftforge.common.config.Configuration;

/**
 * Клиентский конфиг. Сохраняет любое изменение сам.
 */
public final class ClientConfig {

    /**
     * Stays null until load runs; until then every setter changes only the field and nothing is
     * written to the file.
     */
    private static Configuration cfg;

    /** Слой земель на картах JourneyMap (через Navigator) */
    public static boolean mapLayer = true;
    /** Границы чанков в мире всегда, не только когда открыто окно земель */
    public static boolean bordersAlways = false;
    /** Радиус границ в чанках */
    public static int bordersRadius = 6;
    /** На сколько держать границы в мире после нажатия "Посмотреть в мире" */
    public static int lookSeconds = 60;

    /** Панель участвников на экране */
    public static boolean hud = true;
    /** Где эта панель, доли экрана 0..1 считая по углу */
    public static float hudX;
    /**
     * hudX has no initializer, so its default is 0, the left edge.
     */
    public static float hudY = 0.32F;
    /** Размер панели */
    public static float hudScale = 1F;
    /** Головы участвников на картах JourneyMap (через Navigator) */
    public static boolean mates = true;
    /** Головы участвников в мире, сквозь стены, с расстоянием */
    public static boolean worldHeads = true;
    /** С какого расстояния в блоках головы в мире начинают показываться */
    public static int worldHeadsFrom = 32;
    /** Крупность голов в мире */
    public static float worldHeadsScale = 0.5F;
    /** Крупность голов на обеих картах (мини и большой) */
    public static float mapHeadsScale = 1.5F;
    /** Спрятать панель группы самого Plasmo Voice, пока мы в голосовой группе своей команды */
    public static boolean hidePvHud = true;
    /** Сетка чанков на карте в окне земель */
    public static boolean mapGrid = true;
    /** Сервер сам кладёт в голосовую группу своей команды: при входе и при смене
     *  команды (FineClaims 0.7+). false - игрок остаётся в выбранной им группе */
    public static boolean voiceAuto = true;

    private ClientConfig() {}

    public static void load(File file) {
        // Each key is read with its default, so a missing key is added to the file and the field
        // gets the default.
        cfg = new Configuration(file);
        cfg.load();
        mapLayer = cfg.getBoolean("layer", "map", true,
                "Claims on the minimap and the big map of JourneyMap (through Navigator).");
        bordersAlways = cfg.getBoolean("always", "borders", false,
                "Chunk borders of claims in the world even when the window of the claims is closed.");
        // getInt with bounds returns the stored value held within 4..8.
        bordersRadius = cfg.getInt("radius", "borders", 6, 4, 8,
                "How far the borders in the world go around the player, in chunks.");
        lookSeconds = cfg.getInt("lookSeconds", "borders", 60, 10, 600,
                "How long the button 'Посмотреть в мире' keeps the borders while the window is hidden, in seconds.");
        hud = cfg.getBoolean("hud", "party", true,
                "The panel of the party on the screen: heads, names, health, distance.");
        hudX = (float) cfg.get("party", "hudX", 0.0, "Where the panel is, across: 0 left edge, 1 right edge.",
                0, 1).getDouble();
        hudY = (float) cfg.get("party", "hudY", 0.32, "Where the panel is, down: 0 top edge, 1 bottom edge.",
                0, 1).getDouble();
        hudScale = (float) cfg.get("party", "hudScale", 1.0, "Size of the panel, 0.5 to 2.",
                0.5, 2).getDouble();
        mates = cfg.getBoolean("map", "party", true,
                "Heads of the party on the minimap and the big map of JourneyMap (through Navigator).");
        worldHeads = cfg.getBoolean("worldHeads", "party", true,
                "Heads of the party in the world, seen through walls, with the distance.");
        worldHeadsFrom = cfg.getInt("worldHeadsFrom", "party", 32, 0, 512,
                "The heads in the world show from this many blocks away.");
        worldHeadsScale = (float) cfg.get("party", "worldHeadsScale", 0.5,
                "Size of the heads in the world, 0.25 to 2 (1 = the size of 0.5.0).",
                0.25, 2).getDouble();
        hidePvHud = cfg.getBoolean("hidePlasmoGroupHud", "party", true,
                "The group panel of Plasmo Voice is not drawn while the player is in the voice group of his team (our panel shows them).");
        mapGrid = cfg.getBoolean("grid", "map", true,
                "Grid of the chunks on the map of the claims window.");
        mapHeadsScale = (float) cfg.get("party", "mapHeadsScale", 1.5,
                "Size of the heads on the maps, 0.5 to 3 (1 = the size of 0.5.0).",
                0.5, 3).getDouble();
        voiceAuto = cfg.getBoolean("voiceAutoJoin", "party", true,
                "The server (FineClaims 0.7+) puts you into the voice group of your team by itself: at login and when you change the team. false: you stay in the voice group you chose, the chip 'Голос' takes you back.");
        // Writes only when load added keys or comments, so a file already complete is not
        // rewritten.
        if (cfg.hasChanged()) cfg.save();
    }

    public static void setMapLayer(boolean on) { mapLayer = on; save("map", "layer", on); }
    public static void setBordersAlways(boolean on) { bordersAlways = on; save("borders", "always", on); }
    public static void setHud(boolean on) { hud = on; save("party", "hud", on); }
    /**
     * The key is "map" in category "party", not the "layer" key in category "map" used by
     * mapLayer. Each setter's category and key must match load, or it writes a key load never
     * reads.
     */
    public static void setMates(boolean on) { mates = on; save("party", "map", on); }
    public static void setWorldHeads(boolean on) { worldHeads = on; save("party", "worldHeads", on); }
    public static void setWorldHeadsFrom(int blocks) {
        worldHeadsFrom = blocks;
        // There is no int overload of save, so this does the same steps inline. The 0..512 range
        // is applied only by load, not here.
        if (cfg != null) { cfg.get("party", "worldHeadsFrom", blocks).set(blocks); cfg.save(); }
    }
    public static void setWorldHeadsScale(float scale) { worldHeadsScale = scale; save("party", "worldHeadsScale", scale); }
    public static void setHidePvHud(boolean on) { hidePvHud = on; save("party", "hidePlasmoGroupHud", on); }
    public static void setMapGrid(boolean on) { mapGrid = on; save("map", "grid", on); }
    public static void setVoiceAuto(boolean on) { voiceAuto = on; save("party", "voiceAutoJoin", on); }
    public static void setMapHeadsScale(float scale) { mapHeadsScale = scale; save("party", "mapHeadsScale", scale); }

    /** Место и размер панели одной записью */
    public static void setHudPlace(float x, float y, float scale) {
        hudX = x;
        hudY = y;
        hudScale = scale;
        if (cfg != null) {
            cfg.get("party", "hudX", 0.0).set(x);
            cfg.get("party", "hudY", 0.32).set(y);
            cfg.get("party", "hudScale", 1.0).set(scale);
            cfg.save();
        }
    }

    /**
     * Each call rewrites the whole file; before load it does nothing.
     */
    private static void save(String category, String key, float value) {
        if (cfg == null) return;
        cfg.get(category, key, value).set(value);
        cfg.save();
    }

    private static void save(String category, String key, boolean value) {
        if (cfg == null) return;
        cfg.get(category, key, value).set(value);
        cfg.save();
    }
}
