// Stand-in for FML's FMLControlledNamespacedRegistry: a real name <-> id <-> object registry.
package cpw.mods.fml.common.registry;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FMLControlledNamespacedRegistry<I> implements Iterable<I> {
    private final Map<String, I> byName = new HashMap<String, I>();
    private final Map<Object, String> names = new HashMap<Object, String>();
    private final TreeMap<Integer, I> byId = new TreeMap<Integer, I>();
    private final Map<Object, Integer> ids = new HashMap<Object, Integer>();

    /** Names without a namespace are taken as minecraft's. */
    private static String full(String name) {
        return name.indexOf(':') < 0 ? "minecraft:" + name : name;
    }

    /** addObject: registers the object under the id and name. */
    public void func_148756_a(int id, String name, Object thing) {
        if (byName.containsKey(full(name))) throw new IllegalArgumentException("name taken: " + name);
        if (byId.containsKey(id)) throw new IllegalArgumentException("id taken: " + id);
        @SuppressWarnings("unchecked") I t = (I) thing;
        byName.put(full(name), t);
        names.put(thing, full(name));
        byId.put(id, t);
        ids.put(thing, id);
    }

    /** getObject by "modid:name"; null when unknown. */
    public I func_82594_a(String name) {
        return name == null ? null : byName.get(full(name));
    }

    /** getNameForObject; null when not registered. */
    public String func_148750_c(Object thing) {
        return names.get(thing);
    }

    /** getKeys: the registered names, in id order. */
    public Set<String> func_148742_b() {
        Set<String> keys = new LinkedHashSet<String>();
        for (I thing : byId.values()) keys.add(names.get(thing));
        return keys;
    }

    /** getIDForObject; -1 when not registered. */
    public int func_148757_b(Object thing) {
        Integer id = ids.get(thing);
        return id == null ? -1 : id;
    }

    /** getObjectById; null when the id is free. */
    public I func_148754_a(int id) {
        return byId.get(id);
    }

    /** The first free id at or above {@code from}. */
    int freeId(int from) {
        while (byId.containsKey(from)) from++;
        return from;
    }

    /** The registered objects, in id order. */
    @Override
    public Iterator<I> iterator() {
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
