/*
 * Keeps each player's starred keys, text that starts with "w:" or "h:", in memory by UUID, and
 * loads them from "<uuid>.txt" in dir the first time they are asked for. After each change the
 * whole set is written back through a temp file and a rename. of() is the only place that loads or
 * caches an entry. set() adds or removes a key under a count limit. forget() drops the cached
 * entry, so the next of() reads the file again.
 */
package su.fm.fineteleport.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import su.fm.fineteleport.FineTeleport;

/** The stars of each player, one file per player. */
final class Favorites {
  /**
   * Insertion-ordered, so the saved file lists stars in the order they were added.
   */
  static final class Of {
    final Set<String> keys = new LinkedHashSet<String>();
    boolean has(String key) { return keys.contains(key); }
  }
  private final File dir;
  private final Map<UUID, Of> cache = new HashMap<UUID, Of>();

  Favorites(File dir) { this.dir = dir; }

  /**
   * A missing file, or one that can't be read, still caches an empty set, so the file isn't read
   * again until forget().
   */
  Of of(UUID id) {
    Of f = cache.get(id);
    if (f != null) return f;
    f = new Of();
    File file = new File(dir, id + ".txt");
    if (file.isFile()) try {
      for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
        line = line.trim();
        // The header line and blank lines are dropped, and so is a bare prefix: "w:" alone is
        // skipped, "h:Bob" is kept.
        if ((line.startsWith("w:") || line.startsWith("h:")) && line.length() > 2) f.keys.add(line);
      }
    } catch (IOException e) { FineTeleport.LOG.warn("FineTeleport: stars of " + id + " not read: " + e); }
    cache.put(id, f);
    return f;
  }

  /** Toggle. False when the star is new and the limit is reached. */
  boolean set(UUID id, String name, String key, boolean on, int max) {
    Of f = of(id);
    // The limit only stops a new key. With max 3 and three stars, a fourth key returns false,
    // while re-adding an existing one returns true and writes nothing.
    if (on && !f.keys.contains(key) && f.keys.size() >= max) return false;
    boolean changed = on ? f.keys.add(key) : f.keys.remove(key);
    if (changed) save(id, name, f);
    return true;
  }

  private void save(UUID id, String name, Of f) {
    List<String> lines = new ArrayList<String>();
    lines.add("# " + name + " - stars of FineTeleport (w: warp, h: home owner)");
    lines.addAll(f.keys);
    // A failed write is only logged. The set in memory and set()'s true result stay as they are.
    try {
      dir.mkdirs();
      File tmp = new File(dir, id + ".txt.tmp");
      Files.write(tmp.toPath(), lines, StandardCharsets.UTF_8);
      File file = new File(dir, id + ".txt");
      if (!tmp.renameTo(file)) { // rename failed: write the file in place
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
        tmp.delete();
      }
    } catch (IOException e) { FineTeleport.LOG.warn("FineTeleport: stars of " + name + " not written: " + e); }
  }

  void forget(UUID id) { cache.remove(id); }
}
