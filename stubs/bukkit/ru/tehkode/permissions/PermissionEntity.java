// Stand-in for PermissionsEx's PermissionEntity: a user or a group with its nodes (global and per world) and
// options. A node may end in * (matches what it starts with) or start with - (refuses); the first match wins.
package ru.tehkode.permissions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class PermissionEntity {
    protected final String name;
    protected final PermissionManager manager;
    /** Nodes by world ("" = every world). */
    protected final Map<String, List<String>> permissions = new LinkedHashMap<String, List<String>>();
    /** Timed nodes by world: node -> end (ms). */
    protected final Map<String, Map<String, Long>> timed = new LinkedHashMap<String, Map<String, Long>>();
    protected final Map<String, String> options = new LinkedHashMap<String, String>();

    protected PermissionEntity(String name, PermissionManager manager) {
        this.name = name;
        this.manager = manager;
    }

    public String getName() { return name; }

    private static String worldKey(String world) { return world == null ? "" : world; }

    public void addPermission(String permission) { addPermission(permission, null); }

    public void addPermission(String permission, String world) {
        List<String> l = permissions.computeIfAbsent(worldKey(world), k -> new ArrayList<String>());
        if (!l.contains(permission)) l.add(0, permission);
        manager.changed(this);
    }

    public void removePermission(String permission) { removePermission(permission, null); }

    public void removePermission(String permission, String world) {
        List<String> l = permissions.get(worldKey(world));
        if (l != null) l.remove(permission);
        Map<String, Long> t = timed.get(worldKey(world));
        if (t != null) t.remove(permission);
        manager.changed(this);
    }

    /** A node for so many seconds (kept in memory only, as PermissionsEx does). */
    public void addTimedPermission(String permission, String world, int lifeTime) {
        timed.computeIfAbsent(worldKey(world), k -> new LinkedHashMap<String, Long>())
                .put(permission, System.currentTimeMillis() + lifeTime * 1000L);
        manager.changed(this);
    }

    public String getOption(String option) { return getOption(option, null, null); }

    /**
     * The world argument is ignored, because options are held for every world at once;
     * PermissionsEx also keeps options per world.
     */
    public String getOption(String option, String world, String defaultValue) {
        String v = options.get(option);
        return v != null ? v : defaultValue;
    }

    public void setOption(String option, String value) {
        if (value == null || value.isEmpty()) options.remove(option); else options.put(option, value);
        manager.changed(this);
    }

    /** The entity's own answer for the node in the world: true, false (a -node), or null when no node matches. */
    protected Boolean own(String node, String world) {
        long now = System.currentTimeMillis();
        for (String wld : new String[]{worldKey(world), ""}) {
            Map<String, Long> t = timed.get(wld);
            if (t != null) {
                t.values().removeIf(end -> end <= now);
                for (String p : t.keySet()) if (matches(p, node)) return !p.startsWith("-");
            }
            for (String p : permissions.getOrDefault(wld, new ArrayList<String>())) if (matches(p, node)) return !p.startsWith("-");
            if (wld.isEmpty()) break;
        }
        return null;
    }

    static boolean matches(String expression, String node) {
        String e = expression.startsWith("-") ? expression.substring(1) : expression;
        if (e.equalsIgnoreCase(node)) return true;
        // Only * acts as a wildcard here; PermissionsEx's matcher also reads regular-expression
        // forms in a node.
        return e.contains("*") && Pattern.compile(Pattern.quote(e).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE)
                .matcher(node).matches();
    }

    public void save() { manager.save(); }
}
