// Stand-in for Forge 1.7.10's ConfigElement: a category or an entry of a Configuration as FML's config screen lists it.
package net.minecraftforge.common.config;

import cpw.mods.fml.client.config.ConfigGuiType;
import cpw.mods.fml.client.config.IConfigElement;

import java.util.ArrayList;
import java.util.List;

public class ConfigElement implements IConfigElement {
    private final ConfigCategory category;
    private final Property prop;

    public ConfigElement(ConfigCategory category) {
        this.category = category;
        this.prop = null;
    }

    ConfigElement(Property prop) {
        this.category = null;
        this.prop = prop;
    }

    public boolean isProperty() { return prop != null; }

    public String getName() { return prop != null ? prop.getName() : category.getName(); }

    public String getLanguageKey() { return prop != null ? prop.langKey : category.langKey; }

    /** For a category: its child categories, then its entries; null for an entry. */
    public List<IConfigElement> getChildElements() {
        if (prop != null) return null;
        List<IConfigElement> l = new ArrayList<IConfigElement>();
        for (ConfigCategory c : category.getChildren()) l.add(new ConfigElement(c));
        for (Property p : category.values()) l.add(new ConfigElement(p));
        return l;
    }

    public ConfigGuiType getType() {
        if (prop == null) return ConfigGuiType.CONFIG_CATEGORY;
        switch (prop.getType()) {
            case BOOLEAN: return ConfigGuiType.BOOLEAN;
            case INTEGER: return ConfigGuiType.INTEGER;
            case DOUBLE: return ConfigGuiType.DOUBLE;
            // Every other type shows as a string, unlike Forge, which maps colour and mod-id
            // entries to their own kinds.
            default: return ConfigGuiType.STRING;
        }
    }

    public boolean isList() { return prop != null && prop.isList(); }

    /** The value typed as the entry is: Boolean, Integer, Double or String. */
    public Object get() { return prop == null || prop.isList() ? null : typed(prop.getString()); }

    public Object[] getList() { return prop == null || !prop.isList() ? null : typed(prop.getStringList()); }

    public void set(Object value) { if (prop != null) prop.set(String.valueOf(value)); }

    public void set(Object[] values) {
        if (prop == null) return;
        String[] s = new String[values.length];
        for (int i = 0; i < s.length; i++) s[i] = String.valueOf(values[i]);
        prop.set(s);
    }

    public String[] getValidValues() { return prop == null ? null : prop.validValues; }

    private Object typed(String v) {
        if (v == null) return null;
        try {
            switch (prop.getType()) {
                case BOOLEAN: return Boolean.parseBoolean(v);
                case INTEGER: return Integer.parseInt(v);
                case DOUBLE: return Double.parseDouble(v);
                default: return v;
            }
        } catch (NumberFormatException e) {
            return v;
        }
    }

    private Object[] typed(String[] v) {
        if (v == null) return null;
        Object[] o = new Object[v.length];
        for (int i = 0; i < v.length; i++) o[i] = typed(v[i]);
        return o;
    }
}
