// Stand-in for FML's IConfigElement: an entry or category on a config screen.
package cpw.mods.fml.client.config;

import java.util.List;

/**
 * Lacks FML's defaults, bounds and restart flags.
 */
public interface IConfigElement {
    boolean isProperty();

    String getName();

    String getLanguageKey();

    List<IConfigElement> getChildElements();

    ConfigGuiType getType();

    boolean isList();

    Object get();

    Object[] getList();

    void set(Object value);

    void set(Object[] values);

    String[] getValidValues();
}
