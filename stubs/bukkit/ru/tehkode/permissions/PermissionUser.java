// Stand-in for PermissionsEx's PermissionUser: a player's own nodes, options and groups (the default groups
// when he has none); his own nodes are asked first, then his groups'.
package ru.tehkode.permissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PermissionUser extends PermissionEntity {
    /** Groups by world ("" = every world). */
    protected final Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
    /** Timed groups: "world\0group" -> end (ms), kept in memory only. */
    protected final Map<String, Long> timedGroups = new LinkedHashMap<String, Long>();

    public PermissionUser(String name, PermissionManager manager) {
        super(name, manager);
    }

    private static String worldKey(String world) { return world == null ? "" : world; }

    public String[] getGroupsNames(String world) {
        List<String> out = new ArrayList<String>();
        for (String wld : worldKey(world).isEmpty() ? new String[]{""} : new String[]{worldKey(world), ""})
            for (String g : groups.getOrDefault(wld, new ArrayList<String>())) if (!out.contains(g)) out.add(g);
        long now = System.currentTimeMillis();
        timedGroups.values().removeIf(end -> end <= now);
        for (String k : timedGroups.keySet()) {
            String[] wg = k.split("\0", 2);
            if ((wg[0].isEmpty() || wg[0].equals(worldKey(world))) && !out.contains(wg[1])) out.add(wg[1]);
        }
        if (out.isEmpty()) for (PermissionGroup g : manager.getDefaultGroups()) out.add(g.getName());
        return out.toArray(new String[0]);
    }

    public PermissionGroup[] getGroups(String world) {
        List<PermissionGroup> out = new ArrayList<PermissionGroup>();
        for (String g : getGroupsNames(world)) out.add(manager.getGroup(g));
        return out.toArray(new PermissionGroup[0]);
    }

    public boolean inGroup(String group, String world) {
        for (String g : getGroupsNames(world)) if (g.equalsIgnoreCase(group)) return true;
        return false;
    }

    public void addGroup(String group, String world) {
        manager.getGroup(group);
        List<String> l = groups.computeIfAbsent(worldKey(world), k -> new ArrayList<String>());
        if (!l.contains(group)) l.add(group);
        manager.changed(this);
    }

    public void addGroup(String group, String world, long lifetime) {
        if (lifetime <= 0) {
            addGroup(group, world);
            return;
        }
        manager.getGroup(group);
        timedGroups.put(worldKey(world) + "\0" + group, System.currentTimeMillis() + lifetime * 1000L);
        manager.changed(this);
    }

    public void removeGroup(String group, String world) {
        List<String> l = groups.get(worldKey(world));
        if (l != null) l.removeIf(g -> g.equalsIgnoreCase(group));
        timedGroups.remove(worldKey(world) + "\0" + group);
        manager.changed(this);
    }

    /** true, false (refused by a -node), or null when neither the user nor his groups name the node. */
    public Boolean explicit(String permission, String world) {
        Boolean own = own(permission, world);
        if (own != null) return own;
        // Only the user's own groups are asked, not their parent groups, unlike PermissionsEx,
        // where a group inherits its parents' nodes.
        for (PermissionGroup g : getGroups(world)) {
            Boolean b = g.own(permission, world);
            if (b != null) return b;
        }
        return null;
    }

    public boolean has(String permission, String world) {
        Boolean b = explicit(permission, world);
        return b != null && b;
    }

    @Override
    public String getOption(String option, String world, String defaultValue) {
        String v = options.get(option);
        if (v != null) return v;
        // Options likewise come only from the user's own groups, not from their parents.
        for (PermissionGroup g : getGroups(world)) {
            v = g.getOption(option, world, null);
            if (v != null) return v;
        }
        return defaultValue;
    }
}
