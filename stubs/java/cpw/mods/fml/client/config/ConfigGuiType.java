// Stand-in for FML's ConfigGuiType: the kind of a config screen entry.
package cpw.mods.fml.client.config;

/**
 * Lacks FML's COLOR and MOD_ID kinds.
 */
public enum ConfigGuiType {
    BOOLEAN, INTEGER, DOUBLE, STRING, CONFIG_CATEGORY
}
