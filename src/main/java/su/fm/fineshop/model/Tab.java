package su.fm.fineshop.model;

import java.util.ArrayList;
import java.util.List;

/** Вкладка витрины; лоты в порядке списка */
public final class Tab {
    public int id;
    public String name = "";
    /** предмет-иконка вкладки */
    public String icon = "minecraft:chest";
    /** скрытая вкладка */
    public boolean hidden;
    public List<Lot> lots = new ArrayList<Lot>();

    /** копия без лотов */
    public Tab copyHead() {
        // Only the head is copied; the new tab has its own empty lots list and shares no Lot.
        Tab t = new Tab();
        t.id = id;
        t.name = name;
        t.icon = icon;
        t.hidden = hidden;
        return t;
    }
}
