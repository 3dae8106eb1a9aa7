/*
 * Connects, at construction, to a homes plugin by reflection: it reads the plugin's home map,
 * permission checks and settings. When a step fails, it stores the reason in off. write() sends
 * one player's homes section: flags, rights bits, the player's own home, a timers and cost text,
 * then other owners' homes, sorted, filtered and capped, with flags and optional coordinates for
 * each. act() runs one of the plugin's commands as the player through Runner. It then judges
 * success by reading the plugin's home data again, and uses the plugin's translated lines only to
 * build the failure text.
 */
package su.fm.fineteleport.server;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import net.minecraft.entity.player.EntityPlayerMP;

import su.fm.finelib.server.Refl;
import su.fm.fineteleport.FineTeleport;
import su.fm.fineteleport.net.Proto;

/** Bridge to the homes plugin. Its data is only read; every change goes through its command executor,
 *  as the player's own command. Lines that match none of its bundle's texts are shown as they come. */
final class Homes {
  private final ServerConfig cfg;
  private final Texts texts;

  /**
   * plugin is null whenever homes are off, and every failing step in connect() clears it, so on()
   * stays false.
   */
  private Object plugin, command;
  private Class<?> permissions, settings, warmUp;
  private Messages messages = new Messages();
  /**
   * Empty after a successful connect. If the plugin is disabled later, write() and act() fall back
   * to the fail.no_plugin text.
   */
  private String off = "";

  Homes(ServerConfig cfg, Texts texts) { this.cfg = cfg; this.texts = texts; connect(); }

  private void connect() {
    if (!cfg.homes) { off = "Дома на этом сервере выключены."; return; }
    plugin = Bk.plugin(cfg.homePlugin);
    if (plugin == null) { off = texts.get("fail.no_plugin", "plugin", cfg.homePlugin); return; }
    command = Bk.command(plugin, cfg.homeCommand);
    if (command == null) {
      off = "У плагина " + cfg.homePlugin + " нет команды /" + cfg.homeCommand + ".";
      plugin = null; return;
    }
    // The plugin's classes are looked up through its own class loader. A missing class throws, and
    // homes are switched off with a version message.
    ClassLoader loader = plugin.getClass().getClassLoader();
    try {
      permissions = Refl.type("me.taylorkelly.myhome.permissions.HomePermissions", loader);
      settings = Refl.type("me.taylorkelly.myhome.HomeSettings", loader);
      warmUp = Refl.type("me.taylorkelly.myhome.timers.WarmUp", loader);
    } catch (RuntimeException e) {
      off = cfg.homePlugin + " не той версии (нужен MyHome 2.3.1).";
      plugin = null; FineTeleport.LOG.warn("FineTeleport: homes off: " + e); return;
    }
    try { // its bundle's texts become the patterns, ours under "myhome." the templates
      Class<?> lm = Refl.type("me.taylorkelly.myhome.locale.LocaleManager", loader);
      Object bundle = Refl.getStatic(lm, "locResBundle");
      Map<String, String> raw = new LinkedHashMap<String, String>();
      if (bundle instanceof ResourceBundle) {
        Enumeration<String> keys = ((ResourceBundle) bundle).getKeys();
        while (keys.hasMoreElements()) {
          String key = keys.nextElement();
          raw.put(key, Refl.string(Refl.callStatic(lm, "getString", key)));
        }
      }
      // Patterns are built in the double-brace mode, not as MessageFormat, so {{Name}}-like groups
      // in its texts become wildcards.
      messages = Messages.of(raw, texts.withPrefix("myhome."), false);
    } catch (RuntimeException e) { // without them the lines go through as they come
      FineTeleport.LOG.warn("FineTeleport: MyHome's texts not read, its lines are shown as they come: " + e);
    }
    // Cleared only here, after every step. A failure to read the texts leaves homes on.
    off = "";
    FineTeleport.LOG.info("FineTeleport: homes of " + cfg.homePlugin + " "
        + Refl.call(Refl.call(plugin, "getDescription"), "getVersion") + ", " + homes().size()
        + " homes in memory, " + messages.size() + " of its messages known");
  }

  /**
   * Checks the plugin's enabled state on every call, so a plugin disabled after connect() turns
   * homes off without reconnecting.
   */
  boolean on() { return plugin != null && Refl.bool(Refl.call(plugin, "isEnabled")); }

  /** plugin.homeList.homeList: owner -> home. The home's owner is the key of this map. */
  private Map<?, ?> homes() {
    Object list = Refl.get(plugin, "homeList");
    Object map = Refl.get(list, "homeList");
    // If the field is not a Map, an empty map is used, so home(), owners() and write() see no
    // homes.
    return map instanceof Map ? (Map<?, ?>) map : Collections.emptyMap();
  }

  /** The home of a player, null when he has none. */
  private Object home(String owner) { return homes().get(owner); }

  /**
   * Any reflection failure counts as a missing permission.
   */
  private boolean perm(String method, Object bp) {
    try { return Refl.bool(Refl.callStatic(permissions, method, bp)); } catch (RuntimeException e) { return false; }
  }

  private Object setting(String name) {
    try { return Refl.getStatic(settings, name); } catch (RuntimeException e) { return null; }
  }

  /** Rights bits: its own permission checks plus its switches. */
  int rights(Object bp) {
    int r = 0;
    r |= perm("home", bp) ? Proto.H_R_HOME : 0;
    r |= perm("set", bp) ? Proto.H_R_SET : 0;
    r |= perm("delete", bp) ? Proto.H_R_DELETE : 0;
    r |= perm("list", bp) ? Proto.H_R_LIST : 0;
    r |= perm("homeOthers", bp) ? Proto.H_R_OTHERS : 0;
    r |= perm("invite", bp) ? Proto.H_R_INVITE : 0;
    r |= perm("uninvite", bp) ? Proto.H_R_UNINVITE : 0;
    r |= perm("canPublic", bp) ? Proto.H_R_PUBLIC : 0;
    r |= perm("canPrivate", bp) ? Proto.H_R_PRIVATE : 0;
    r |= perm("adminAnyHome", bp) ? Proto.H_R_ANY : 0;
    r |= perm("adminDeleteHome", bp) ? Proto.H_R_CLEAR : 0;
    r |= perm("adminListHome", bp) ? Proto.H_R_LIST_ALL : 0;
    r |= Refl.bool(setting("compassPointer")) ? Proto.H_R_COMPASS : 0;
    r |= Refl.bool(setting("allowSetHome")) ? Proto.H_R_SET_ALLOWED : 0;
    // H_R_BED_ONLY is set only when bedsCanSethome is 2 and the player lacks bedBypass.
    if (Refl.integer(setting("bedsCanSethome")) == 2 && !perm("bedBypass", bp)) r |= Proto.H_R_BED_ONLY;
    return r;
  }

  /**
   * Returns a copy. A value that is not a List gives an empty list.
   */
  private static List<String> invited(Object home) {
    Object perms = Refl.get(home, "permissions");
    return perms instanceof List ? new ArrayList<String>((List) perms) : new ArrayList<String>();
  }

  private static boolean isPublic(Object home) {
    // Only the value 1 is public; any other number counts as private.
    return Refl.integer(Refl.get(home, "publicAll")) == 1;
  }

  /** Writes the homes section for the player. */
  void write(ByteBuf out, EntityPlayerMP p, Object bp, Favorites.Of fav) {
    // Even when off, the section keeps the full layout: zero flags, the reason, zero rights, no
    // own home, empty timers text and zero entries. The reader can then parse it the same way.
    if (!on()) {
      out.writeInt(0); Proto.str(out, off.isEmpty() ? texts.get("fail.no_plugin", "plugin", cfg.homePlugin) : off);
      out.writeInt(0); out.writeBoolean(false); Proto.str(out, ""); Proto.varint(out, 0);
      return;
    }
    String me = p.func_70005_c_();
    int rights = rights(bp);
    // S_HOMES is always set. The reason text below is then empty.
    int flags = Proto.S_HOMES;
    String timers = "";
    // Timers text is built when warm-up or cooldown is positive, or when timerByPerms is set. For
    // example, warmUp 3 and coolDown 0 set S_HOME_TIMERS and put 3 and 0 into the text.
    int warm = Refl.integer(setting("warmUp")), cool = Refl.integer(setting("coolDown"));
    if (warm > 0 || cool > 0 || Refl.bool(setting("timerByPerms"))) {
      flags |= Proto.S_HOME_TIMERS;
      timers = "Задержка перед телепортом домой " + warm + " с, откат " + cool + " с"
          + (Refl.bool(setting("timerByPerms")) ? " (или по рангу)." : ".");
    }
    if (Refl.bool(setting("eConomyEnabled"))) {
      flags |= Proto.S_HOME_ECONOMY;
      // The cost text is appended after a space to any timers text, so both go out as the one
      // string written later.
      timers = (timers.isEmpty() ? "" : timers + " ")
          + "Телепорт домой стоит " + Refl.integer(setting("homeCost"))
          + ", установка - " + Refl.integer(setting("setHomeCost")) + ".";
    }
    // Write order is the wire format: flags, empty reason, rights, own-home flag and fields,
    // timers text, count, entries.
    out.writeInt(flags);
    Proto.str(out, "");
    out.writeInt(rights);

    Map<?, ?> homes = homes();
    Object mine = homes.get(me);
    String world = Warps.world(bp);
    out.writeBoolean(mine != null);
    if (mine != null) {
      Proto.str(out, Refl.string(Refl.get(mine, "world")));
      // Floored rather than cast, so -0.5 becomes -1, not 0.
      out.writeInt((int) Math.floor(Refl.dbl(Refl.get(mine, "x"))));
      out.writeInt((int) Math.floor(Refl.dbl(Refl.get(mine, "y"))));
      out.writeInt((int) Math.floor(Refl.dbl(Refl.get(mine, "z"))));
      out.writeBoolean(isPublic(mine));
      Proto.strs(out, invited(mine));
      Proto.str(out, Refl.string(Refl.get(mine, "welcomeMessage")));
    }
    Proto.str(out, timers);

    boolean all = (rights & Proto.H_R_LIST_ALL) != 0;
    // adminListHome alone also opens the list.
    boolean list = (rights & (Proto.H_R_LIST | Proto.H_R_OTHERS)) != 0 || all;
    // Coordinates of others' homes need both the config switch and adminAnyHome.
    boolean coords = cfg.homeCoordsToAdmins && (rights & Proto.H_R_ANY) != 0;
    List<Object[]> shown = new ArrayList<Object[]>();
    if (list) {
      // Sorted by owner ignoring case, so list order doesn't depend on the plugin's map order.
      Map<String, Object> sorted = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
      for (Map.Entry<?, ?> e : homes.entrySet()) sorted.put(String.valueOf(e.getKey()), e.getValue());
      for (Map.Entry<String, Object> e : sorted.entrySet()) {
        String owner = e.getKey();
        if (owner.equals(me)) continue; // his own is written above
        Object h = e.getValue();
        boolean pub = isPublic(h);
        boolean inv = invited(h).contains(me);
        // Kept when public, when the viewer is invited, or when the viewer has the list-all right.
        // A private home with no invite is shown only to list-all viewers.
        if (!pub && !inv && !all) continue;
        // HF_FAVORITE is the star on "h:" + owner, and HF_ADMIN marks a home visible only through
        // the admin right.
        int f = (pub ? Proto.HF_PUBLIC : 0) | (inv ? Proto.HF_INVITED : 0) | (fav.has("h:" + owner) ? Proto.HF_FAVORITE : 0)
            | ((!pub && !inv) ? Proto.HF_ADMIN : 0) | (coords ? Proto.HF_COORDS : 0);
        // Compared with the viewer's world from Warps.world, only when coordinates go out.
        if (coords && Refl.string(Refl.get(h, "world")).equals(world)) f |= Proto.HF_SAME_WORLD;
        shown.add(new Object[] { owner, Integer.valueOf(f), h });
        // Only kept entries count toward homeListLimit; skipped ones don't.
        if (shown.size() >= cfg.homeListLimit) break;
      }
    }
    Proto.varint(out, shown.size());
    for (Object[] s : shown) {
      Proto.str(out, (String) s[0]);
      int f = ((Integer) s[1]).intValue();
      // Only the low 16 bits of the flags are written.
      out.writeShort(f);
      // Coordinates follow only entries that carry HF_COORDS, matching the reader.
      if ((f & Proto.HF_COORDS) != 0) {
        Object h = s[2];
        Proto.str(out, Refl.string(Refl.get(h, "world")));
        out.writeInt((int) Math.floor(Refl.dbl(Refl.get(h, "x"))));
        out.writeInt((int) Math.floor(Refl.dbl(Refl.get(h, "y"))));
        out.writeInt((int) Math.floor(Refl.dbl(Refl.get(h, "z"))));
      }
    }
  }

  private Runner.Outcome run(Object bp, String[] args, boolean echo) {
    // Echo is on when the caller asks for it or when homeEcho is set.
    return Runner.run(command, cfg.homeCommand, bp, args, cfg.homeEvent, echo || cfg.homeEcho, "en_US", null);
  }

  /** The answer of a refused command. What it said itself, run through the map of its texts. */
  private String failText(Runner.Outcome o) {
    // A cancelled command gets the cancellation text, whatever lines it produced.
    if (o.cancelled) return texts.get("fail.cancelled", "command", cfg.homeCommand);
    StringBuilder b = new StringBuilder();
    for (Messages.Line l : messages.translate(o.messages, null)) {
      // Lines emptied by an empty template are skipped. If nothing remains, the fail.no_answer
      // text is used.
      if (l.text.isEmpty()) continue;
      if (b.length() > 0) b.append('\n');
      b.append(l.text);
    }
    return b.length() > 0 ? b.toString() : texts.get("fail.no_answer", "plugin", cfg.homePlugin);
  }

  private boolean warming(Object bp) {
    // A reflection failure counts as not warming up.
    try { return Refl.bool(Refl.callStatic(warmUp, "isWarming", bp)); } catch (RuntimeException e) { return false; }
  }

  /** One command. {@code logLine[0]} gets the command line for the log. */
  Result act(EntityPlayerMP p, Object bp, byte op, String text, String name, int flags, String[] logLine) {
    if (!on()) return Result.fail(off.isEmpty() ? texts.get("fail.no_plugin", "plugin", cfg.homePlugin) : off);
    String me = p.func_70005_c_();
    // Read before the command, so set, delete and invite can compare before and after.
    Object mine = home(me);
    switch (op) {
      case Proto.H_GO: {
        // the arguments are built here, the client only names the owner
        String owner = text == null ? "" : text.trim();
        // An empty name or the player's own name means the own home, sent with no arguments.
        boolean own = owner.isEmpty() || owner.equals(me);
        if (!own && !Warps.PLAYER.matcher(owner).matches()) return Result.fail(texts.get("fail.bad_player"));
        if (!own && home(owner) == null) return Result.fail(texts.get("fail.no_home", "target", owner));
        String[] args = own ? new String[0] : new String[] { owner };
        // Position and dimension are saved before the command so a teleport can be detected.
        double x = p.field_70165_t, y = p.field_70163_u, z = p.field_70161_v; int dim = p.field_71093_bK;
        logLine[0] = Runner.line(cfg.homeCommand, args);
        Runner.Outcome o = run(bp, args, cfg.homeEchoTeleport);
        // Success means the dimension changed or func_70092_e from the saved position gives more
        // than 0.25. The plugin's output is not consulted.
        if (p.field_71093_bK != dim || p.func_70092_e(x, y, z) > 0.25) {
          return new Result(true, own ? texts.get("ok.h_go") : texts.get("ok.h_go_other", "target", owner), true, own ? "" : owner);
        }
        // When nothing moved but a warm-up is running, the result is ok. With warmUp 5 it says to
        // wait 5 seconds; with 0 it passes on the plugin's own answer.
        if (warming(bp)) {
          int secs = Refl.integer(setting("warmUp"));
          String t = failText(o);
          return Result.ok(secs > 0 ? texts.get("ok.warmup", "seconds", String.valueOf(secs)) : t);
        }
        return Result.fail(failText(o));
      }
      case Proto.H_SET: {
        String[] args = new String[] { "set" };
        logLine[0] = Runner.line(cfg.homeCommand, args);
        Runner.Outcome o = run(bp, args, false);
        Object now = home(me);
        // Success only when the home now lies within 0.01 of the player's x and z, in the same
        // world. y is not compared. Having no home before gives ok.h_set, otherwise ok.h_move.
        boolean ok = now != null
            && Math.abs(Refl.dbl(Refl.get(now, "x")) - p.field_70165_t) < 0.01
            && Math.abs(Refl.dbl(Refl.get(now, "z")) - p.field_70161_v) < 0.01
            && Refl.string(Refl.get(now, "world")).equals(Warps.world(bp));
        return ok ? Result.ok(texts.get(mine == null ? "ok.h_set" : "ok.h_move")) : Result.fail(failText(o));
      }
      case Proto.H_DELETE: {
        String[] args = new String[] { "delete" };
        logLine[0] = Runner.line(cfg.homeCommand, args);
        Runner.Outcome o = run(bp, args, false);
        // Succeeds only when a home existed before and none exists after.
        return (mine != null && home(me) == null) ? Result.ok(texts.get("ok.h_delete")) : Result.fail(failText(o));
      }
      case Proto.H_PUBLIC: {
        boolean pub = (flags & Proto.A_ON) != 0;
        String[] args = new String[] { pub ? "public" : "private" };
        logLine[0] = Runner.line(cfg.homeCommand, args);
        Runner.Outcome o = run(bp, args, false);
        Object now = home(me);
        // Judged by the home's new state equal to the one asked for.
        return (now != null && isPublic(now) == pub)
            ? Result.ok(texts.get(pub ? "ok.h_public" : "ok.h_private")) : Result.fail(failText(o));
      }
      case Proto.H_INVITE:
      case Proto.H_UNINVITE: {
        boolean invite = op == Proto.H_INVITE;
        String target = name == null ? "" : name.trim();
        if (!Warps.PLAYER.matcher(target).matches()) return Result.fail(texts.get("fail.bad_player"));
        // Judged by the size of the invited list. For example, 2 before and 3 after means invite
        // ok. Inviting someone already invited leaves the size unchanged and gives the failure
        // text. With no home afterwards, after equals before, which also fails.
        int before = mine == null ? 0 : invited(mine).size();
        String[] args = new String[] { invite ? "invite" : "uninvite", target };
        logLine[0] = Runner.line(cfg.homeCommand, args);
        Runner.Outcome o = run(bp, args, false);
        Object now = home(me);
        int after = now == null ? before : invited(now).size();
        boolean ok = invite ? after > before : after < before;
        return ok ? Result.ok(texts.get(invite ? "ok.h_invite" : "ok.h_uninvite", "target", target)) : Result.fail(failText(o));
      }
      case Proto.H_POINT: {
        String[] args = new String[] { "point" };
        logLine[0] = Runner.line(cfg.homeCommand, args);
        Runner.Outcome o = run(bp, args, false);
        // The result can't be read back from data, so success means the player has a home,
        // compassPointer is on and the command printed nothing.
        return mine != null && Refl.bool(setting("compassPointer")) && o.messages.isEmpty()
            ? Result.ok(texts.get("ok.h_point")) : Result.fail(failText(o));
      }
      case Proto.H_CLEAR: {
        String owner = text == null ? "" : text.trim();
        if (!Warps.PLAYER.matcher(owner).matches()) return Result.fail(texts.get("fail.bad_player"));
        // Checked before running, so an unknown owner gets fail.no_home and no command is run.
        if (home(owner) == null) return Result.fail(texts.get("fail.no_home", "target", owner));
        String[] args = new String[] { "clear", owner };
        logLine[0] = Runner.line(cfg.homeCommand, args);
        Runner.Outcome o = run(bp, args, false);
        return home(owner) == null ? Result.ok(texts.get("ok.h_clear", "target", owner)) : Result.fail(failText(o));
      }
      default:
        // An unknown op runs no command and leaves logLine unset.
        return Result.fail(texts.get("fail.generic"));
    }
  }

  /** Every owner. */
  Collection<String> owners() {
    // A list of owners as strings, copied at call time.
    List<String> out = new ArrayList<String>();
    for (Object k : homes().keySet()) out.add(String.valueOf(k));
    return out;
  }
}
