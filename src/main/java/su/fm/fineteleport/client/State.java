package su.fm.fineteleport.client;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import su.fm.fineteleport.net.Proto;

/** Снимок состояния от сервера: что показывать и что игроку позволено. */
final class State {

  /**
   * The welcome, players and groups fields keep their defaults unless the warp arrived with
   * WF_MODIFY.
   */
  static final class Warp {
    String name;
    String owner;
    String world;
    String welcome = "";
    int flags;
    int x;
    int y;
    int z;
    int visits;
    List<String> players = java.util.Collections.emptyList();
    List<String> groups = java.util.Collections.emptyList();

    /**
     * True if any bit of f is set. For example, is(0x11) is true with only 0x01 set, so pass
     * single bits.
     */
    boolean is(int f) {
      return (flags & f) != 0;
    }
  }

  /** Свой дом. */
  static final class Home {
    String world = "";
    String welcome = "";
    int x;
    int y;
    int z;
    boolean pub;
    List<String> invited = java.util.Collections.emptyList();
  }

  /** Чужой дом, доступный игроку; мир и координаты приходят только при флаге 16. */
  static final class HomeRef {
    String owner;
    String world = "";
    int flags;
    int x;
    int y;
    int z;

    boolean is(int f) {
      return (flags & f) != 0;
    }
  }

  /** Дополнительная строка меню от сервера. */
  static final class Extra {
    String id;
    String title;
    String tooltip;
    boolean close;
  }

  /** Строка подменю «Игроки». */
  static final class Player {
    String name;
    int flags;
    int left;
    boolean is(int f) { return (flags & f) != 0; }
  }

  /** Строка списка недавних. */
  static final class Recent {
    String name;
    int age;
  }

  /** Версия протокола снимка. */
  int version;
  /**
   * The client clock in ms, set by TpClient after read(). It is not sent by the server.
   */
  long receivedAt;        // когда пришёл снимок
  String me = "";
  String world = "";
  /**
   * These defaults stay only when read() returns early on an unknown version.
   */
  int nameMax = 32;
  int welcomeMax = 100;
  int favoritesMax = 200;
  int wflags;
  int wperms;
  String woff = "";
  int total;
  /**
   * -1 survives only if read() stops before the limits. Version 1 always overwrites it.
   */
  int totalMax = -1;
  int pub;
  int pubMax = -1;
  int priv;
  int privMax = -1;
  String limitNote = "";
  String timersNote = "";
  String feesNote = "";
  final List<Warp> warps = new ArrayList<>();

  // приглашение в варп
  String offerWarp = "";
  String offerFrom = "";

  int hflags;
  int hperms;
  String hoff = "";
  Home home;            // null — дома нет
  String homeNote = "";
  final List<HomeRef> homes = new ArrayList<>();

  List<String> online = java.util.Collections.emptyList();
  List<String> groups = java.util.Collections.emptyList();
  final List<Extra> extras = new ArrayList<>();

  // подменю «Игроки» — старый сервер этих полей не шлёт
  int pflags;
  int pperms;
  int cancelSeconds;
  String poff = "";
  /**
   * Stays true for servers whose snapshot ends before the players block.
   */
  boolean accepting = true;
  String inFrom = "";
  boolean inHere;
  int inLeft;
  final List<Player> players = new ArrayList<>();

  // подменю «Назад»
  int bflags;
  String boff = "";
  String bNoRight = "";
  String bNote = "";
  String bWorld = "";
  int bx;
  int by;
  int bz;
  int recentMax;
  final List<Recent> recents = new ArrayList<>();

  // авто-принятие
  int aflags;
  int autoMax;
  List<String> autoNames = java.util.Collections.emptyList();

  List<String> mates = java.util.Collections.emptyList();

  boolean a(int flag) {
    return (aflags & flag) != 0;
  }

  boolean autoListed(String name) {
    // Case-insensitive like mate(): "Steve" matches "steve".
    for (String n : autoNames) if (n.equalsIgnoreCase(name)) return true;  return false;
  }

  boolean mate(String name) {
    for (String n : mates) if (n.equalsIgnoreCase(name)) return true;
    return false;
  }

  /** Принимается ли запрос этого игрока сам: авто-принятие включено, и он в списке или (при флагах 4 и 2) в {@link #mates}. */
  boolean autoFrom(String name) {
  // && binds tighter than ||. A listed name passes on AU_ON alone, while a mate also needs AU_TEAMS
  // and AU_MATES. For example, aflags 7 accepts both, and aflags 3 accepts only listed names.
  return a(Proto.AU_ON) && (autoListed(name) || a(Proto.AU_MATES) && a(Proto.AU_TEAMS) && mate(name));
  }

/**
 * The same test as b(Proto.B_ON).
 */
boolean backOn() { return (bflags & Proto.B_ON) != 0; }
  boolean b(int flag) { return (bflags & flag) != 0; }

  /** Варпы включены на сервере. */
  boolean warpsOn() {
    return (wflags & Proto.S_WARPS) != 0;
  }

  /** Дома включены на сервере. */
  boolean homesOn() {
    // Homes use S_HOMES, which is bit 2, while warps and players use bit 1.
    return (hflags & Proto.S_HOMES) != 0;
  }

  /** Право на операцию с варпами. */
  boolean w(int right) {
    return (wperms & right) != 0;
  }

  /** Право на операцию с домами. */
  boolean h(int right) {
    return (hperms & right) != 0;
  }

  /** Запросы к игрокам включены. */
  boolean playersOn() {
    return (pflags & Proto.S_P_ON) != 0;
  }

  /** Право на запросы к игрокам. */
  boolean p(int right) {
    return (pperms & right) != 0;
  }

  Player player(String name) {
    for (Player p : players) if (p.name.equals(name)) return p;
    return null;
  }

  Warp warp(String name) {
    for (Warp w : warps) if (w.name.equals(name)) return w;
    return null;
  }

  HomeRef homeOf(String owner) {
    for (HomeRef h : homes) if (h.owner.equals(owner)) return h;
    return null;
  }

  /** Разбор снимка. Непонятную версию отдаём как есть, не читая дальше. */
  static State read(ByteBuf in) {
    State s = new State();
    // readShort sign-extends, so 0xFFFF arrives as -1.
    s.version = in.readShort();
    // Any other version returns with only version set. The rest of the buffer is left unread.
    if (s.version != Proto.VERSION) return s;
    in.readLong();    // метка времени сервера не используется
    s.me = Proto.str(in);
    s.world = Proto.str(in);
    // Fields are read in exactly the server's write order. One field off shifts every later read.
    s.nameMax = in.readShort();
    s.welcomeMax = in.readShort();
    s.favoritesMax = in.readShort();
    s.wflags = in.readInt();
    s.woff = Proto.str(in);
    s.wperms = in.readInt();
    s.total = in.readShort();
    s.totalMax = in.readShort();
    s.pub = in.readShort();
    s.pubMax = in.readShort();
    s.priv = in.readShort();
    s.privMax = in.readShort();
    s.limitNote = Proto.str(in);
    s.timersNote = Proto.str(in);
    s.feesNote = Proto.str(in);

    // The count is a varint. Each entry is a fixed part plus the optional settings block.
    int n = Proto.varint(in);
    for (int i = 0; i < n; i++) {
      Warp w = new Warp();
      w.name = Proto.str(in);
      w.owner = Proto.str(in);
      w.flags = in.readShort();
      w.world = Proto.str(in);
      w.x = in.readInt();
      w.y = in.readInt();
      w.z = in.readInt();
      w.visits = in.readInt();
      // блок настроек приходит только при флаге 16
      if (w.is(Proto.WF_MODIFY)) {
        w.welcome = Proto.str(in);
        w.players = Proto.strs(in);
        w.groups = Proto.strs(in);
      }
      s.warps.add(w);
    }

    s.offerWarp = Proto.str(in);
    s.offerFrom = Proto.str(in);
    s.hflags = in.readInt();
    s.hoff = Proto.str(in);
    s.hperms = in.readInt();
    // A false here leaves home null, which means no home.
    if (in.readBoolean()) {
      Home h = new Home();
      h.world = Proto.str(in);
      h.x = in.readInt();
      h.y = in.readInt();
      h.z = in.readInt();
      h.pub = in.readBoolean();
      h.invited = Proto.strs(in);
      h.welcome = Proto.str(in);
      s.home = h;
    }
    s.homeNote = Proto.str(in);

    int m = Proto.varint(in);
    for (int i = 0; i < m; i++) {
      HomeRef r = new HomeRef();
      r.owner = Proto.str(in);
      r.flags = in.readShort();
      // The same rule as for warps, on HF_COORDS. Without it, world stays "" and the coordinates
      // stay 0.
      if (r.is(Proto.HF_COORDS)) {
        r.world = Proto.str(in);
        r.x = in.readInt();
        r.y = in.readInt();
        r.z = in.readInt();
      }
      s.homes.add(r);
    }

    s.online = Proto.strs(in);
    s.groups = Proto.strs(in);

    int e = Proto.varint(in);
    for (int i = 0; i < e; i++) {
      Extra x = new Extra();
      x.id = Proto.str(in);
      x.title = Proto.str(in);
      x.tooltip = Proto.str(in);
      x.close = in.readBoolean();
      s.extras.add(x);
    }

    // сервер 1.0 здесь заканчивает: ни запросов к игрокам, ни «Назад»
    if (!in.isReadable()) {
      // These notes let the submenus say why they are off.
      s.poff = "На сервере FineTeleport 1.0: запросов на телепорт в окне ещё нет.";
      s.boff = "На сервере FineTeleport 1.0: кнопки «Назад» ещё нет.";
      return s;
    }
    s.pflags = in.readInt();
    s.poff = Proto.str(in);
    s.pperms = in.readInt();
    s.cancelSeconds = in.readInt();
    s.accepting = in.readBoolean();
    s.inFrom = Proto.str(in);
    s.inHere = in.readBoolean();
    s.inLeft = in.readInt();
    int np = Proto.varint(in);
    for (int i = 0; i < np; i++) {
      Player p = new Player();
      p.name = Proto.str(in);
      p.flags = in.readShort();
      p.left = in.readInt();
      s.players.add(p);
    }

    // сервер 1.1 здесь заканчивает: «Назад» ещё нет
    if (!in.isReadable()) {
      s.boff = "На сервере FineTeleport 1.1: кнопки «Назад» ещё нет.";
      return s;
    }
    s.bflags = in.readInt();
    s.boff = Proto.str(in);
    s.bNoRight = Proto.str(in);
    s.bNote = Proto.str(in);
    s.bWorld = Proto.str(in);
    s.bx = in.readInt();
    s.by = in.readInt();
    s.bz = in.readInt();
    // readShort, so recentMax is at most 32767.
    s.recentMax = in.readShort();
    int nr = Proto.varint(in);
    for (int i = 0; i < nr; i++) {
      Recent r = new Recent();
      r.name = Proto.str(in);
      r.age = in.readInt();
      s.recents.add(r);
    }

    // старый сервер без авто-принятия здесь заканчивает
    if (!in.isReadable()) return s;
    s.aflags = in.readInt();
    s.autoMax = in.readShort();
    s.autoNames = Proto.strs(in);
    s.mates = Proto.strs(in);
    return s;
  }

}
