// Stand-in for PermissionsEx's PermissionManager: every user and group, loaded from and saved to the backend.
package ru.tehkode.permissions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.entity.Player;
import ru.tehkode.permissions.backends.FileBackend;

public class PermissionManager {
    private final FileBackend backend;
    private final Map<String, PermissionUser> users = new LinkedHashMap<String, PermissionUser>();
    private final Map<String, PermissionGroup> groups = new LinkedHashMap<String, PermissionGroup>();

    public PermissionManager(FileBackend backend) {
        this.backend = backend;
    }

    public synchronized PermissionUser getUser(String name) {
        return users.computeIfAbsent(name.toLowerCase(), k -> new PermissionUser(name, this));
    }

    public PermissionUser getUser(Player player) { return getUser(player.getName()); }

    public synchronized PermissionGroup getGroup(String name) {
        return groups.computeIfAbsent(name.toLowerCase(), k -> new PermissionGroup(name, this));
    }

    public synchronized PermissionGroup[] getGroups() { return groups.values().toArray(new PermissionGroup[0]); }

    public synchronized List<PermissionGroup> getDefaultGroups() {
        List<PermissionGroup> out = new ArrayList<PermissionGroup>();
        for (PermissionGroup g : groups.values()) if (g.isDefault) out.add(g);
        return out;
    }

    /** An entity changed: written out at once, as the file backend of PermissionsEx does. */
    void changed(PermissionEntity entity) {
        save();
    }

    @SuppressWarnings("unchecked")
    public synchronized void load() throws IOException {
        Map<String, Object> root = backend.load();
        Map<String, Object> g = (Map<String, Object>) root.getOrDefault("groups", new LinkedHashMap<String, Object>());
        for (Map.Entry<String, Object> e : g.entrySet()) {
            PermissionGroup group = new PermissionGroup(e.getKey(), this);
            Map<String, Object> m = (Map<String, Object>) e.getValue();
            group.isDefault = "true".equals(m.get("default"));
            // Only a group's permissions, options and per-world permissions are read.
            // PermissionsEx's inheritance key, which gives a group its parents' nodes, is not read
            // here.
            read(group, m);
            groups.put(e.getKey().toLowerCase(), group);
        }
        if (groups.isEmpty()) getGroup("default").isDefault = true;
        Map<String, Object> u = (Map<String, Object>) root.getOrDefault("users", new LinkedHashMap<String, Object>());
        for (Map.Entry<String, Object> e : u.entrySet()) {
            PermissionUser user = new PermissionUser(e.getKey(), this);
            Map<String, Object> m = (Map<String, Object>) e.getValue();
            read(user, m);
            user.groups.put("", list(m.get("group")));
            Map<String, Object> worlds = (Map<String, Object>) m.getOrDefault("worlds", new LinkedHashMap<String, Object>());
            for (Map.Entry<String, Object> w : worlds.entrySet())
                user.groups.put(w.getKey(), list(((Map<String, Object>) w.getValue()).get("group")));
            users.put(e.getKey().toLowerCase(), user);
        }
    }

    /** A list of the file, copied; a key without items reads as an empty list. */
    @SuppressWarnings("unchecked")
    private static List<String> list(Object v) {
        return v instanceof List ? new ArrayList<String>((List<String>) v) : new ArrayList<String>();
    }

    @SuppressWarnings("unchecked")
    private static void read(PermissionEntity entity, Map<String, Object> m) {
        entity.permissions.put("", list(m.get("permissions")));
        for (Map.Entry<String, Object> o : ((Map<String, Object>) m.getOrDefault("options", new LinkedHashMap<String, Object>())).entrySet())
            entity.options.put(o.getKey(), String.valueOf(o.getValue()));
        Map<String, Object> worlds = (Map<String, Object>) m.getOrDefault("worlds", new LinkedHashMap<String, Object>());
        for (Map.Entry<String, Object> w : worlds.entrySet())
            entity.permissions.put(w.getKey(), list(((Map<String, Object>) w.getValue()).get("permissions")));
    }

    public synchronized void save() {
        // The file is rebuilt from memory alone, so any key that load does not read, such as
        // inheritance, is gone from the file after the next save.
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        Map<String, Object> g = new LinkedHashMap<String, Object>();
        for (PermissionGroup group : groups.values()) {
            Map<String, Object> m = write(group);
            if (group.isDefault) m.put("default", "true");
            g.put(group.getName(), m);
        }
        root.put("groups", g);
        Map<String, Object> u = new LinkedHashMap<String, Object>();
        for (PermissionUser user : users.values()) {
            Map<String, Object> m = write(user);
            for (Map.Entry<String, List<String>> e : user.groups.entrySet()) {
                if (e.getValue().isEmpty()) continue;
                if (e.getKey().isEmpty()) m.put("group", new ArrayList<String>(e.getValue()));
                else world(m, e.getKey()).put("group", new ArrayList<String>(e.getValue()));
            }
            if (!m.isEmpty()) u.put(user.getName(), m);
        }
        root.put("users", u);
        try {
            backend.save(root);
        } catch (IOException e) {
            throw new RuntimeException("PermissionsEx: permissions.yml not saved", e);
        }
    }

    private static Map<String, Object> write(PermissionEntity entity) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, List<String>> e : entity.permissions.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            if (e.getKey().isEmpty()) m.put("permissions", new ArrayList<String>(e.getValue()));
            else world(m, e.getKey()).put("permissions", new ArrayList<String>(e.getValue()));
        }
        if (!entity.options.isEmpty()) m.put("options", new LinkedHashMap<String, Object>(entity.options));
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> world(Map<String, Object> m, String world) {
        Map<String, Object> worlds = (Map<String, Object>) m.computeIfAbsent("worlds", k -> new LinkedHashMap<String, Object>());
        return (Map<String, Object>) worlds.computeIfAbsent(world, k -> new LinkedHashMap<String, Object>());
    }
}
