// Stand-in for the FineClaims Bukkit plugin: the server side of the "FineClaims" plugin channel (every op the client
// sends, answered in the layouts its Net reads), its /fca staff command, the entered-claim titles and the party list.
package su.fm.fineclaims.plugin;

import cpw.mods.fml.common.FMLCommonHandler;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

import su.fm.finelib.price.Fmt;
import su.fm.finelib.server.SiteDonate;

public class FineClaimsPlugin extends JavaPlugin implements PluginMessageListener {
    static final String CHANNEL = "FineClaims";
    static FineClaimsPlugin instance;

    final Claims claims = new Claims();
    private int ticks;
    /** The site's balance ("Файны"); null when config.yml names no database. */
    private SiteDonate site;
    /** The site's answers, run on the server's next tick. */
    private final ConcurrentLinkedQueue<Runnable> later = new ConcurrentLinkedQueue<>();

    public FineClaimsPlugin() {
        super("FineClaims", "0.7.0");
        command("fca");
        command("team");
        command("claim");
    }

    @Override
    public void onEnable() {
        instance = this;
        getServer().getMessenger().registerOutgoingPluginChannel(this, CHANNEL);
        getServer().getMessenger().registerIncomingPluginChannel(this, CHANNEL, this);
        FMLCommonHandler.instance().bus().register(this);
        site = Eco.site(getDataFolder(), later::add);
    }

    @Override
    public void onDisable() {
        if (site != null) site.shutdown(2000);
        FMLCommonHandler.instance().bus().unregister(this);
        getServer().getMessenger().unregisterIncomingPluginChannel(this);
        getServer().getMessenger().unregisterOutgoingPluginChannel(this);
        instance = null;
    }

    // ------------------------------------------------------------------ helpers

    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private void send(Player p, Body body) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            body.write(new DataOutputStream(bytes));
            p.sendPluginMessage(this, CHANNEL, bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void message(Player p, boolean ok, String text) {
        send(p, out -> {
            out.writeByte(2);
            out.writeBoolean(ok);
            out.writeUTF(text);
        });
    }

    private Claims.Seen seen(Player p) {
        return claims.seen(p.getUniqueId(), p.getName());
    }

    private static boolean staff(Player p) {
        return p.isOp() || p.hasPermission("fineclaims.staff");
    }

    private static int cx(Player p) {
        return p.getLocation().getBlockX() >> 4;
    }

    private static int cz(Player p) {
        return p.getLocation().getBlockZ() >> 4;
    }

    private static String world(Player p) {
        return p.getWorld().getName();
    }

    private static List<long[]> chunks(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        List<long[]> l = new ArrayList<>();
        for (int i = 0; i < n; i++) l.add(new long[]{in.readInt(), in.readInt()});
        return l;
    }

    // ------------------------------------------------------------------ incoming

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            int op = in.readUnsignedByte();
            Claims.Seen s = seen(player);
            switch (op) {
                case 2:
                case 3:
                    claim(player, s, chunks(in), op == 2);
                    break;
                case 10:
                    in.readUnsignedShort();
                    in.readUTF();
                    s.voiceAuto = in.readBoolean();
                    s.client = true;
                    voice(player, s, false);
                    send(player, out -> {
                        out.writeByte(21);
                        out.writeBoolean(false);
                        out.writeInt(16);
                        out.writeByte(2);
                        out.writeInt(1000);
                    });
                    break;
                case 11:
                    s.radius = Math.max(1, Math.min(32, in.readInt()));
                    map(player);
                    break;
                case 12:
                    team(player);
                    break;
                case 13:
                    teamAction(player, s, in.readUnsignedByte(), in.readUTF());
                    break;
                case 14: {
                    int scope = in.readUnsignedByte();
                    flags(player, scope, chunks(in));
                    break;
                }
                case 15: {
                    int scope = in.readUnsignedByte();
                    List<long[]> l = chunks(in);
                    setFlag(player, scope, l, in.readUTF(), in.readUnsignedByte(), in.readUTF());
                    break;
                }
                case 16:
                    online(player);
                    break;
                case 17:
                    staffInfo(player, in.readInt(), in.readInt());
                    break;
                case 18: {
                    int fop = in.readUnsignedByte();
                    String name = in.readUTF();
                    chunkFakes(player, fop, name, chunks(in));
                    break;
                }
                case 19:
                    server(player, s, in);
                    break;
                case 20:
                    area(player, in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
                    break;
                case 21:
                    if (in.readUnsignedByte() == 2) s.voiceAuto = in.readBoolean();
                    else voice(player, s, true);
                    break;
                case 22:
                    eco(player, s, in);
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            getLogger().warning("bad FineClaims packet from " + player.getName() + ": " + e);
        }
    }

    // ------------------------------------------------------------------ map (op 11)

    private static final int OWN = 1, OTHER = 3, SERVER = 6;

    /** The kind of a claim as the viewer sees it. */
    private int kind(Claims.Chunk c, Claims.Team mine, Claims.Seen s) {
        if (c.owner.startsWith("a:")) return s.serverMode ? OWN : SERVER;
        return !s.serverMode && c.owner.equals(mine.key) ? OWN : OTHER;
    }

    private int flagsOf(Player p, Claims.Seen s, Claims.Team t) {
        boolean staff = staff(p);
        int rights = t.rights(p.getName());
        int f = 1;
        if (staff) f |= 0x02 | 0x80 | 0x1000;
        if (claims.locked(t)) f |= 0x04;
        if (s.bypass) f |= 0x08;
        if ((rights & 4) != 0) f |= 0x10;
        if ((rights & 8) != 0) f |= 0x20;
        if ((rights & 16) != 0) f |= 0x40;
        if (t.role(p.getName()) == 3) f |= 0x100;
        if (!t.solo) f |= 0x200;
        if (s.serverMode) f |= 0x800;
        return f;
    }

    /** The label of a claim owner: key, text, leader, colour, locked, tag. */
    private Object[] label(String owner) {
        if (owner.startsWith("a:")) {
            String name = owner.substring(2);
            Integer color = claims.areas.get(name);
            return new Object[]{"", name, "", color == null || color < 0 ? 0xFFC83D : color, false, ""};
        }
        Claims.Team t = claims.teams.get(owner);
        return new Object[]{t.key, t.name, t.leader, t.color, claims.locked(t), t.tag};
    }

    void map(Player p) {
        Claims.Seen s = seen(p);
        Claims.Team t = claims.team(s);
        String world = world(p);
        int cx0 = cx(p), cz0 = cz(p), r = s.radius;
        List<String> owners = new ArrayList<>();
        int side = 2 * r + 1;
        byte[] kinds = new byte[side * side];
        short[] ownerOf = new short[side * side];
        for (int z = 0; z < side; z++) {
            for (int x = 0; x < side; x++) {
                Claims.Chunk c = claims.chunk(world, cx0 - r + x, cz0 - r + z);
                int i = z * side + x;
                if (c == null) continue;
                if (!owners.contains(c.owner)) owners.add(c.owner);
                kinds[i] = (byte) (kind(c, t, s) | (c.flags.isEmpty() ? 0 : 0x40));
                ownerOf[i] = (short) owners.indexOf(c.owner);
            }
        }
        send(p, out -> {
            out.writeByte(11);
            out.writeUTF(world);
            out.writeInt(cx0);
            out.writeInt(cz0);
            out.writeByte(r);
            out.writeInt(claims.used(t.key));
            out.writeInt(claims.maxChunks(t));
            out.writeInt(claims.areasOf(t.key, null, world));
            out.writeInt(claims.maxAreas(t));
            out.writeInt(0);
            out.writeInt(flagsOf(p, s, t));
            out.writeUTF(t.key);
            out.writeUTF(t.name);
            out.writeUTF(Claims.TIER);
            out.writeShort(owners.size());
            for (String o : owners) {
                Object[] l = label(o);
                out.writeUTF((String) l[0]);
                out.writeUTF((String) l[1]);
                out.writeUTF((String) l[2]);
                out.writeInt((Integer) l[3]);
                out.writeBoolean((Boolean) l[4]);
            }
            for (int i = 0; i < kinds.length; i++) {
                out.writeByte(kinds[i]);
                out.writeShort(ownerOf[i]);
            }
            List<Player> mates = mates(p, t);
            out.writeShort(mates.size());
            for (Player m : mates) {
                out.writeUTF(m.getName());
                out.writeInt(m.getLocation().getBlockX());
                out.writeInt(m.getLocation().getBlockZ());
                out.writeShort((int) m.getLocation().getYaw());
            }
            for (String o : owners) out.writeUTF((String) label(o)[5]);
            int left = claims.maxChunks(t) - claims.used(t.key);
            out.writeUTF(left <= 2 && !t.solo ? "Осталось чанков: " + Math.max(0, left) : "");
            out.writeByte(5);
            out.writeUTF(s.penName);
            out.writeInt(s.penColor);
            out.writeByte(0);
        });
    }

    private List<Player> mates(Player p, Claims.Team t) {
        List<Player> l = new ArrayList<>();
        if (t.solo) return l;
        for (Player o : Bukkit.getOnlinePlayers())
            if (o != p && t.members.containsKey(o.getName()) && o.getWorld() == p.getWorld()) l.add(o);
        return l;
    }

    // ------------------------------------------------------------------ claim / unclaim (op 2, 3)

    private void claim(Player p, Claims.Seen s, List<long[]> list, boolean take) {
        Claims.Team t = claims.team(s);
        String world = world(p);
        Map<Long, Claims.Chunk> w = claims.world(world);
        int rights = t.rights(p.getName());
        if (take) {
            String owner = s.serverMode ? "a:" + s.penName : t.key;
            if (s.serverMode && !staff(p)) {
                message(p, false, "Серверный приват - только персоналу");
                return;
            }
            if (!s.serverMode && (rights & 4) == 0) {
                message(p, false, "Занимать чанки команды вам не разрешено");
                return;
            }
            Set<Long> add = new LinkedHashSet<>();
            for (long[] c : list) {
                long k = Claims.pack((int) c[0], (int) c[1]);
                if (w.containsKey(k)) {
                    message(p, false, "Чанк " + c[0] + ", " + c[1] + " уже занят");
                    return;
                }
                add.add(k);
            }
            if (!s.serverMode && !s.bypass) {
                int max = claims.maxChunks(t), used = claims.used(t.key);
                if (used + add.size() > max) {
                    message(p, false, "Не хватает лимита: занято " + used + " из " + max + ", выделено " + add.size());
                    return;
                }
                int areas = claims.areasOf(t.key, add, world), maxAreas = claims.maxAreas(t);
                if (areas > maxAreas) {
                    message(p, false, "Участков было бы " + areas + " при лимите " + maxAreas
                            + ": занимайте рядом со своими чанками");
                    return;
                }
            }
            if (s.serverMode) claims.areas.putIfAbsent(s.penName, s.penColor);
            for (long k : add) w.put(k, new Claims.Chunk(owner));
            message(p, true, "Занято чанков: " + add.size());
        } else {
            int n = 0;
            for (long[] c : list) {
                long k = Claims.pack((int) c[0], (int) c[1]);
                Claims.Chunk ch = w.get(k);
                if (ch == null) continue;
                boolean mine = ch.owner.equals(t.key) && (rights & 8) != 0;
                boolean server = ch.owner.startsWith("a:") && s.serverMode;
                if (mine || server || staff(p) && s.bypass) {
                    w.remove(k);
                    n++;
                }
            }
            message(p, n > 0, n > 0 ? "Освобождено чанков: " + n : "Нечего освобождать");
        }
        refreshAll();
    }

    /** Fresh map and team to every player with the client, after a change that others may see. */
    private void refreshAll() {
        for (Player o : Bukkit.getOnlinePlayers()) {
            Claims.Seen os = claims.seen(o.getName());
            if (os != null && os.client) {
                map(o);
                team(o);
                voice(o, os, false);
            }
        }
    }

    // ------------------------------------------------------------------ voice

    /**
     * Puts the player into his team's Plasmo Voice group (out of any group when solo): on request, or by itself
     * while he keeps voice auto on. Plasmo's own server-to-client sync is stood in for by setting the group of the
     * host's client when he is its player.
     */
    private void voice(Player p, Claims.Seen s, boolean asked) {
        if (!asked && !s.voiceAuto) return;
        Claims.Team t = claims.team(s);
        su.plo.voice.platform.forge.network.groups.GroupsState.CurrentGroup g = t.solo ? null
                : new su.plo.voice.platform.forge.network.groups.GroupsState.CurrentGroup("Команда " + t.name,
                        "fineclaims.team." + t.key);
        if (asked) message(p, !t.solo, t.solo ? "Вы не в команде" : "Вы в голосовой группе команды «" + t.name + "»");
        EntityPlayerMP client = standin.Net.linked;
        if (client == null || !client.func_70005_c_().equals(p.getName())) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.func_71410_x();
        mc.func_152344_a(() -> su.plo.voice.platform.forge.client.groups.ClientGroups.get().set(g));
    }

    // ------------------------------------------------------------------ team (op 12, 13)

    void team(Player p) {
        Claims.Seen s = seen(p);
        Claims.Team t = claims.team(s);
        String name = p.getName();
        long now = System.currentTimeMillis();
        s.incoming.removeIf(i -> i.until <= now || !claims.teams.containsKey(i.key));
        send(p, out -> {
            out.writeByte(12);
            out.writeUTF(t.key);
            out.writeBoolean(t.solo);
            out.writeUTF(t.solo ? "" : t.name);
            out.writeInt(t.color);
            out.writeUTF(t.leader);
            out.writeByte(t.role(name) == 3 ? 2 : 1);
            out.writeByte(t.options);
            out.writeInt(Claims.SIZE_LIMIT);
            out.writeUTF(Claims.TIER);
            out.writeInt(claims.used(t.key));
            out.writeInt(claims.maxChunks(t));
            out.writeInt(claims.areasOf(t.key, null, world(p)));
            out.writeInt(claims.maxAreas(t));
            out.writeBoolean(claims.locked(t));
            out.writeShort(t.members.size());
            for (Map.Entry<String, Integer> m : t.members.entrySet()) {
                out.writeUTF(m.getKey());
                out.writeBoolean(Bukkit.getPlayerExact(m.getKey()) != null);
                out.writeUTF(Claims.TIER);
                out.writeBoolean(m.getValue() == 3);
            }
            out.writeShort(t.fakes.size());
            for (String f : t.fakes) out.writeUTF(f);
            out.writeShort(t.invited.size());
            for (String i : t.invited) out.writeUTF(i);
            out.writeShort(s.incoming.size());
            for (Claims.Invite i : s.incoming) {
                out.writeUTF(i.key);
                out.writeUTF(claims.teams.get(i.key).name);
                out.writeUTF(i.inviter);
                out.writeInt((int) ((i.until - now) / 1000));
            }
            out.writeShort(KNOWN_FAKES.length / 2);
            for (String f : KNOWN_FAKES) out.writeUTF(f);
            // v3 tail
            out.writeUTF(t.tag);
            out.writeByte(t.solo ? 0 : t.role(name));
            out.writeInt(t.rights(name));
            for (Integer role : t.members.values()) out.writeByte(role);
            out.writeByte(Claims.TAG_MAX);
            out.writeUTF("A-Z, a-z, 0-9, А-Я, а-я");
            int withFakes = 0;
            for (Map<Long, Claims.Chunk> w : claims.worlds.values())
                for (Claims.Chunk c : w.values()) if (c.owner.equals(t.key) && !c.fakes.isEmpty()) withFakes++;
            out.writeInt(withFakes);
            out.writeBoolean(true);
            eco(out, p, s, t);
        });
    }

    /** Fake players of mods known to the server: name, description. */
    private static final String[] KNOWN_FAKES = {
            "[BuildCraft]", "Карьеры и роботы BuildCraft",
            "[IC2]", "Машины IndustrialCraft",
            "[Golem]", "Големы Thaumcraft"};

    private static boolean validName(String n) {
        return n.length() >= 3 && n.length() <= 24;
    }

    private String teamAction(Player p, Claims.Seen s, int action, String arg) {
        Claims.Team t = claims.team(s);
        String me = p.getName();
        int rights = t.rights(me);
        String price = "0";
        if (action == 18 || action == 19) {
            int nl = arg.indexOf('\n');
            price = nl < 0 ? "0" : arg.substring(0, nl);
            arg = nl < 0 ? arg : arg.substring(nl + 1);
        }
        String result;
        boolean ok = true;
        switch (action) {
            case 1: {
                if (!t.solo) { ok = false; result = "Вы уже в команде «" + t.name + "»"; break; }
                if (!validName(arg)) { ok = false; result = "Название - от 3 до 24 символов"; break; }
                if (claims.teamByName(arg) != null) { ok = false; result = "Команда «" + arg + "» уже есть"; break; }
                Claims.Team nt = new Claims.Team(claims.newTeamKey(), false, arg, me);
                claims.teams.put(nt.key, nt);
                claims.join(s, nt, 3);
                result = "Команда «" + arg + "» создана";
                break;
            }
            case 2: {
                Player target = Bukkit.getPlayerExact(arg);
                Claims.Seen ts = target == null ? null : seen(target);
                if (t.solo || (rights & 1) == 0) { ok = false; result = "Звать в команду вам не разрешено"; break; }
                if (ts == null || !claims.team(ts).solo) { ok = false; result = arg + " не может вступить"; break; }
                if (t.members.size() + t.invited.size() >= Claims.SIZE_LIMIT) { ok = false; result = "В команде нет мест"; break; }
                if (!t.invited.contains(target.getName())) t.invited.add(target.getName());
                ts.incoming.removeIf(i -> i.key.equals(t.key));
                ts.incoming.add(new Claims.Invite(t.key, me, System.currentTimeMillis() + 300_000L));
                target.sendMessage(me + " зовёт вас в команду «" + t.name + "»");
                result = "Приглашение отправлено: " + target.getName();
                break;
            }
            case 3: {
                Claims.Invite inv = null;
                for (Claims.Invite i : s.incoming) if (i.key.equals(arg) && i.until > System.currentTimeMillis()) inv = i;
                Claims.Team nt = claims.teams.get(arg);
                if (inv == null || nt == null) { ok = false; result = "Приглашение не найдено"; break; }
                if (!t.solo) { ok = false; result = "Сначала покиньте команду «" + t.name + "»"; break; }
                if (nt.members.size() >= Claims.SIZE_LIMIT) { ok = false; result = "В команде нет мест"; break; }
                claims.join(s, nt, 1);
                result = "Вы вступили в команду «" + nt.name + "»";
                break;
            }
            case 4: {
                String key = arg;
                s.incoming.removeIf(i -> i.key.equals(key));
                Claims.Team nt = claims.teams.get(key);
                if (nt != null) nt.invited.remove(me);
                result = "Приглашение отклонено";
                break;
            }
            case 5: {
                int role = t.role(arg);
                if (t.solo || (rights & 2) == 0 || role == 0 || role >= t.role(me)) { ok = false; result = "Исключить " + arg + " нельзя"; break; }
                t.members.remove(arg);
                t.ids.remove(arg);
                result = arg + " исключён из команды";
                break;
            }
            case 6: {
                if (t.solo) { ok = false; result = "Вы не в команде"; break; }
                if (t.role(me) == 3 && t.members.size() > 1) { ok = false; result = "Сначала передайте главенство"; break; }
                if (t.members.size() == 1) claims.disband(t);
                else {
                    t.members.remove(me);
                    t.ids.remove(me);
                }
                result = "Вы покинули команду «" + t.name + "»";
                break;
            }
            case 7: {
                if (t.solo || t.role(me) != 3 || t.role(arg) == 0 || arg.equals(me)) { ok = false; result = "Передать главенство нельзя"; break; }
                t.members.put(me, 2);
                t.members.put(arg, 3);
                t.leader = arg;
                result = "Глава команды теперь " + arg;
                break;
            }
            case 8: {
                if (t.solo || (rights & 4096) == 0) { ok = false; result = "Распустить команду может только глава"; break; }
                claims.disband(t);
                result = "Команда «" + t.name + "» распущена";
                break;
            }
            case 9:
            case 18: {
                if (t.solo || (rights & 64) == 0 || !validName(arg)) { ok = false; result = "Переименовать нельзя: название - от 3 до 24 символов"; break; }
                if (action == 18 && !price.equals(Eco.RENAME_PRICE) && new BigDecimal(price).signum() > 0) { ok = false; result = "Цена изменилась: " + Eco.RENAME_PRICE; break; }
                if (action == 18 && !Eco.charge(p, Eco.RENAME_PRICE)) { ok = false; result = "Не хватает фаников"; break; }
                t.name = arg;
                result = "Команда теперь называется «" + arg + "»";
                break;
            }
            case 10: {
                int i;
                try {
                    i = Integer.parseInt(arg);
                } catch (NumberFormatException e) {
                    i = -1;
                }
                if ((rights & 256) == 0 || i < 0 || i >= Claims.COLORS.length) { ok = false; result = "Цвет не сменить"; break; }
                t.color = Claims.COLORS[i];
                result = "Цвет команды изменён";
                break;
            }
            case 11:
            case 12: {
                if ((rights & 32) == 0 || arg.trim().isEmpty()) { ok = false; result = "Механизмы вам менять не разрешено"; break; }
                if (action == 11 && !t.fakes.contains(arg)) t.fakes.add(arg);
                if (action == 12) t.fakes.remove(arg);
                result = (action == 11 ? "Разрешён: " : "Убран: ") + arg;
                break;
            }
            case 13: {
                String[] kv = arg.split("=", 2);
                int bit = kv[0].equals("claim") ? 1 : kv[0].equals("unclaim") ? 2 : kv[0].equals("flags") ? 4
                        : kv[0].equals("fakes") ? 8 : kv[0].equals("veins") ? 16 : 0;
                if ((rights & 512) == 0 || bit == 0 || kv.length < 2) { ok = false; result = "Настройку не сменить"; break; }
                t.options = kv[1].equals("1") ? t.options | bit : t.options & ~bit;
                result = "Настройка сохранена";
                break;
            }
            case 14: {
                t.invited.remove(arg);
                Claims.Seen ts = claims.seen(arg);
                if (ts != null) ts.incoming.removeIf(i -> i.key.equals(t.key));
                result = "Приглашение отозвано: " + arg;
                break;
            }
            case 15:
            case 16: {
                int role = t.role(arg);
                if (t.solo || (rights & 1024) == 0 || role == 0 || role == 3) { ok = false; result = "Роль не сменить"; break; }
                t.members.put(arg, action == 15 ? 2 : 1);
                result = arg + (action == 15 ? " теперь офицер" : " теперь участник");
                break;
            }
            case 17:
            case 19: {
                String tag = arg.equals("-") ? "" : arg;
                if (t.solo || (rights & 128) == 0 || tag.length() > Claims.TAG_MAX || !tag.matches("[A-Za-z0-9А-Яа-яЁё]*")) {
                    ok = false;
                    result = "Тег - до " + Claims.TAG_MAX + " букв или цифр";
                    break;
                }
                if (action == 19 && !t.tagUnlocked && !tag.isEmpty()) {
                    if (!Eco.charge(p, Eco.TAG_PRICE)) { ok = false; result = "Не хватает фаников"; break; }
                    t.tagUnlocked = true;
                }
                t.tag = tag;
                result = tag.isEmpty() ? "Тег снят" : "Тег команды: [" + tag + "]";
                break;
            }
            default:
                ok = false;
                result = "Неизвестное действие " + action;
        }
        message(p, ok, result);
        refreshAll();
        return (ok ? "§a" : "§c") + result;
    }

    // ------------------------------------------------------------------ online (op 16)

    private void online(Player p) {
        Claims.Team mine = claims.team(seen(p));
        List<Player> all = new ArrayList<>(Bukkit.getOnlinePlayers());
        send(p, out -> {
            out.writeByte(13);
            out.writeShort(all.size() - 1);
            for (Player o : all) {
                if (o == p) continue;
                Claims.Team t = claims.team(seen(o));
                out.writeUTF(o.getName());
                out.writeUTF(t.solo ? "" : t.name);
                out.writeBoolean(t.solo && !mine.solo);
            }
        });
    }

    // ------------------------------------------------------------------ flags (op 14, 15)

    private List<Long> own(Player p, List<long[]> list) {
        Claims.Team t = claims.team(seen(p));
        Map<Long, Claims.Chunk> w = claims.world(world(p));
        List<Long> l = new ArrayList<>();
        for (long[] c : list) {
            long k = Claims.pack((int) c[0], (int) c[1]);
            Claims.Chunk ch = w.get(k);
            if (ch != null && ch.owner.equals(t.key)) l.add(k);
        }
        return l;
    }

    private void flags(Player p, int scope, List<long[]> list) {
        Claims.Seen s = seen(p);
        Claims.Team t = claims.team(s);
        boolean canEdit = (t.rights(p.getName()) & 16) != 0 || s.bypass;
        List<Long> keys = own(p, list);
        Map<Long, Claims.Chunk> w = claims.world(world(p));
        send(p, out -> {
            out.writeByte(14);
            out.writeByte(scope);
            out.writeShort(keys.size());
            out.writeBoolean(canEdit);
            out.writeShort(Flags.ALL.size());
            for (Flags.Flag f : Flags.ALL) {
                String value;
                boolean mixed = false;
                if (scope == 1) {
                    Set<String> vs = new LinkedHashSet<>();
                    for (long k : keys) vs.add(String.valueOf(w.get(k).flags.get(f.name)));
                    mixed = vs.size() > 1;
                    value = vs.size() == 1 ? w.get(keys.get(0)).flags.get(f.name) : null;
                } else {
                    value = t.flags.get(f.name);
                }
                out.writeUTF(f.name);
                out.writeByte(f.type);
                out.writeBoolean(canEdit && (!f.staffOnly || staff(p)));
                out.writeBoolean(value != null);
                out.writeUTF(value == null ? "" : value);
                out.writeBoolean(mixed);
                String inherited = scope == 1 ? t.flags.get(f.name) : null;
                out.writeBoolean(inherited != null);
                out.writeUTF(inherited == null ? "" : inherited);
                out.writeBoolean(!f.group.isEmpty());
                if (!f.group.isEmpty()) {
                    String g = t.groups.get(f.name);
                    out.writeUTF(g == null ? "" : g);
                    out.writeUTF(f.group);
                }
                out.writeShort(f.values.size());
                for (String v : f.values) out.writeUTF(v);
            }
        });
    }

    private void setFlag(Player p, int scope, List<long[]> list, String name, int op, String value) {
        Claims.Seen s = seen(p);
        Claims.Team t = claims.team(s);
        Flags.Flag f = Flags.get(name);
        if (f == null || ((t.rights(p.getName()) & 16) == 0 && !s.bypass) || f.staffOnly && !staff(p)) {
            message(p, false, "Флаг " + name + " вам менять нельзя");
            return;
        }
        Location l = p.getLocation();
        String here = world(p) + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
        String v = op == 1 ? Flags.check(f, value, here) : value;
        if (op == 1 && v == null) {
            message(p, false, "Флаг " + name + " не принимает «" + value + "»");
            return;
        }
        List<Long> keys = own(p, list);
        if (scope == 1 && keys.isEmpty()) {
            message(p, false, "Выделите свои чанки");
            return;
        }
        if (op == 2) {
            t.groups.put(name, v);
        } else if (scope == 1) {
            for (long k : keys) {
                Map<String, String> m = claims.world(world(p)).get(k).flags;
                if (op == 0) m.remove(name); else m.put(name, v);
            }
        } else if (op == 0) {
            t.flags.remove(name);
        } else {
            t.flags.put(name, v);
        }
        flags(p, scope, list);
        map(p);
    }

    // ------------------------------------------------------------------ staff info (op 17)

    private static final SimpleDateFormat DATE = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT);

    private void staffInfo(Player p, int cx, int cz) {
        List<String> lines = new ArrayList<>();
        if (!staff(p)) {
            lines.add("§cТолько для персонала");
        } else {
            Claims.Chunk c = claims.chunk(world(p), cx, cz);
            lines.add("§fЧанк " + cx + ", " + cz + " §7(" + world(p) + ")");
            if (c == null) {
                lines.add("§7Свободен");
            } else if (c.owner.startsWith("a:")) {
                lines.add("§6Территория сервера «" + c.owner.substring(2) + "»");
            } else {
                Claims.Team t = claims.teams.get(c.owner);
                lines.add(t.solo ? "§fПриват игрока " + t.leader : "§fКоманда «" + t.name + "», глава " + t.leader);
                lines.add("§7Участники: " + String.join(", ", t.members.keySet()));
                lines.add("§7Чанков: " + claims.used(t.key) + " из " + claims.maxChunks(t));
            }
            if (c != null) lines.add("§7Занят " + DATE.format(new Date(c.at)));
        }
        send(p, out -> {
            out.writeByte(17);
            out.writeShort(lines.size());
            for (String l : lines) out.writeUTF(l);
        });
    }

    // ------------------------------------------------------------------ chunk fakes (op 18)

    private void chunkFakes(Player p, int op, String name, List<long[]> list) {
        Claims.Team t = claims.team(seen(p));
        List<Long> keys = own(p, list);
        Map<Long, Claims.Chunk> w = claims.world(world(p));
        if (op != 0) {
            if ((t.rights(p.getName()) & 32) == 0 || name.trim().isEmpty()) {
                message(p, false, "Механизмы вам менять не разрешено");
            } else {
                for (long k : keys) {
                    if (op == 1) w.get(k).fakes.add(name); else w.get(k).fakes.remove(name);
                }
                message(p, true, (op == 1 ? "Разрешён в чанках (" : "Убран из чанков (") + keys.size() + "): " + name);
            }
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (long k : keys) for (String f : w.get(k).fakes) counts.merge(f, 1, Integer::sum);
        send(p, out -> {
            out.writeByte(18);
            out.writeShort(keys.size());
            out.writeShort(counts.size());
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeShort(e.getValue());
            }
        });
        if (op != 0) team(p);
    }

    // ------------------------------------------------------------------ server claims (op 19)

    private void server(Player p, Claims.Seen s, DataInputStream in) throws IOException {
        int sub = in.readUnsignedByte();
        if (!staff(p)) {
            message(p, false, "Серверный приват - только персоналу");
            return;
        }
        switch (sub) {
            case 1:
                s.serverMode = in.readUnsignedByte() != 0;
                message(p, true, s.serverMode ? "Режим сервера: чанки занимаются за сервер" : "Режим сервера выключен");
                break;
            case 2:
                s.penName = in.readUTF().trim();
                s.penColor = in.readInt();
                if (s.penName.isEmpty()) s.penName = "Спавн";
                message(p, true, "Перо: «" + s.penName + "»");
                break;
            case 3: {
                int n = 0;
                Map<Long, Claims.Chunk> w = claims.world(world(p));
                claims.areas.put(s.penName, s.penColor);
                for (long[] c : chunks(in)) {
                    Claims.Chunk ch = w.get(Claims.pack((int) c[0], (int) c[1]));
                    if (ch != null && ch.owner.startsWith("a:")) {
                        ch.owner = "a:" + s.penName;
                        n++;
                    }
                }
                message(p, n > 0, "Названо «" + s.penName + "»: " + n + " чанков");
                break;
            }
            case 4:
            case 5: {
                int r = Math.max(0, Math.min(5, in.readInt()));
                Map<Long, Claims.Chunk> w = claims.world(world(p));
                List<Long> free = new ArrayList<>();
                for (int x = cx(p) - r; x <= cx(p) + r; x++)
                    for (int z = cz(p) - r; z <= cz(p) + r; z++)
                        if (!w.containsKey(Claims.pack(x, z))) free.add(Claims.pack(x, z));
                if (sub == 4) {
                    s.square = r;
                    s.squareAt = System.currentTimeMillis();
                    message(p, true, "Квадрат " + (2 * r + 1) + "x" + (2 * r + 1) + ": свободно " + free.size()
                            + " чанков. Нажмите ещё раз, чтобы занять за сервер");
                } else if (s.square != r || System.currentTimeMillis() - s.squareAt > 30_000L) {
                    message(p, false, "Сначала посчитайте квадрат");
                } else {
                    claims.areas.putIfAbsent(s.penName, s.penColor);
                    for (long k : free) w.put(k, new Claims.Chunk("a:" + s.penName));
                    s.square = -1;
                    message(p, true, "Занято за сервер «" + s.penName + "»: " + free.size() + " чанков");
                }
                break;
            }
            default:
                return;
        }
        refreshAll();
    }

    // ------------------------------------------------------------------ area (op 20)

    private void area(Player p, int seq, int x0, int z0, int x1, int z1) {
        Claims.Seen s = seen(p);
        Claims.Team t = claims.team(s);
        String world = world(p);
        int w = Math.min(256, x1 - x0 + 1), h = Math.min(256, z1 - z0 + 1);
        List<String> owners = new ArrayList<>();
        List<int[]> cells = new ArrayList<>();
        for (int dz = 0; dz < h; dz++) {
            for (int dx = 0; dx < w; dx++) {
                Claims.Chunk c = claims.chunk(world, x0 + dx, z0 + dz);
                if (c == null) continue;
                if (!owners.contains(c.owner)) owners.add(c.owner);
                cells.add(new int[]{dx, dz, owners.indexOf(c.owner)});
            }
        }
        send(p, out -> {
            out.writeByte(20);
            out.writeInt(seq);
            out.writeUTF(world);
            out.writeInt(x0);
            out.writeInt(z0);
            out.writeInt(x0 + w - 1);
            out.writeInt(z0 + h - 1);
            out.writeByte(0);
            out.writeByte(1);
            out.writeBoolean(true);
            out.writeInt(16);
            out.writeInt(cx(p));
            out.writeInt(cz(p));
            out.writeByte(2);
            out.writeShort(owners.size());
            for (String o : owners) {
                Object[] l = label(o);
                boolean area = o.startsWith("a:");
                Claims.Team ot = area ? null : claims.teams.get(o);
                boolean mine = !area && o.equals(t.key);
                out.writeUTF(area ? o : "t:" + o);
                out.writeByte(area ? SERVER : mine ? OWN : OTHER);
                out.writeUTF((String) l[1]);
                out.writeUTF((String) l[2]);
                out.writeInt((Integer) l[3]);
                out.writeByte(((Boolean) l[4] ? 1 : 0) | (ot != null && ot.solo ? 2 : 0) | (mine ? 4 : 0));
                out.writeUTF((String) l[5]);
            }
            out.writeInt(cells.size());
            for (int[] c : cells) {
                out.writeByte(c[0]);
                out.writeByte(c[1]);
                out.writeShort(c[2]);
            }
        });
    }

    // ------------------------------------------------------------------ economy (op 22, 24, team tail)

    private void eco(DataOutputStream out, Player p, Claims.Seen s, Claims.Team t) throws IOException {
        boolean buyer = t.role(p.getName()) == 3;
        boolean coinsOn = Eco.coins(p) != null;
        int bits = (claims.donateOff ? 0x10 : 1) | (coinsOn ? 2 : 0) | (buyer ? 4 : 0) | (staff(p) ? 8 : 0) | 0x20
                | (t.tagUnlocked ? 0x40 : 0);
        out.writeByte(bits);
        out.writeUTF(Eco.DONATE_PRICE);
        out.writeInt(Eco.DONATE_MIN);
        out.writeInt(Eco.DONATE_MAX);
        out.writeInt(Eco.DONATE_DAYS);
        out.writeInt(Eco.DONATE_PER_AREA);
        out.writeUTF(Eco.CURRENCY);
        out.writeInt(Eco.COIN_CHUNKS);
        out.writeUTF(Eco.COIN_PRICE);
        out.writeInt(Eco.COIN_DAYS);
        out.writeInt(Eco.COIN_MAX);
        out.writeInt(Eco.COIN_PER_AREA);
        out.writeUTF(t.tagUnlocked ? "0" : Eco.TAG_PRICE);
        out.writeUTF(Eco.RENAME_PRICE);
        out.writeUTF(Eco.COIN_NAMES);
        out.writeInt(Claims.BASE_CHUNKS);
        out.writeInt(Claims.BASE_AREAS);
        out.writeInt(claims.bought(t, true));
        out.writeInt(Claims.perArea(claims.bought(t, true), Eco.DONATE_PER_AREA));
        out.writeInt(claims.bought(t, false));
        out.writeInt(Claims.perArea(claims.bought(t, false), Eco.COIN_PER_AREA));
        out.writeUTF(t.leader);
        Claims.Seen leader = claims.seen(t.leader);
        List<Claims.Buy> buys = new ArrayList<>();
        if (leader != null) for (Claims.Buy b : leader.buys) if (b.until > System.currentTimeMillis()) buys.add(b);
        out.writeShort(buys.size());
        for (Claims.Buy b : buys) {
            out.writeByte(b.donate ? 0 : 1);
            out.writeInt(b.chunks);
            out.writeLong(b.at);
            out.writeLong(b.until);
            out.writeUTF(b.price);
        }
        int idleDonate = 0, idleCoins = 0;
        if (!buyer) for (Claims.Buy b : s.buys) if (b.until > System.currentTimeMillis()) {
            if (b.donate) idleDonate += b.chunks; else idleCoins += b.chunks;
        }
        out.writeInt(idleDonate);
        out.writeInt(idleCoins);
    }

    /** The coins and the team leader's site balance (state 2 with the amount, 0 when it is not known). */
    private void balance(Player p) {
        String coins = Eco.coins(p);
        if (site == null) balance(p, coins, null);
        else site.balance(claims.team(seen(p)).leader, false, v -> balance(p, coins, v));
    }

    private void balance(Player p, String coins, BigDecimal donate) {
        send(p, out -> {
            out.writeByte(24);
            out.writeBoolean(coins != null);
            out.writeUTF(coins == null ? "" : coins);
            out.writeByte(donate == null ? 0 : 2);
            out.writeUTF(donate == null ? "" : Fmt.plain(donate));
        });
    }

    private void eco(Player p, Claims.Seen s, DataInputStream in) throws IOException {
        int sub = in.readUnsignedByte();
        Claims.Team t = claims.team(s);
        if (sub == 1) {
            balance(p);
            return;
        }
        if (sub == 4) {
            if (!staff(p)) {
                message(p, false, "Только для персонала");
                return;
            }
            claims.donateOff = in.readUnsignedByte() == 0;
            message(p, true, claims.donateOff ? "Покупки за Файны выключены" : "Покупки за Файны включены");
            refreshAll();
            return;
        }
        int chunks = in.readInt();
        String price = in.readUTF();
        if (t.role(p.getName()) != 3) {
            message(p, false, "Покупает глава команды: " + t.leader);
            return;
        }
        if (sub == 2) {
            BigDecimal amount = SiteDonate.parse(price);
            if (claims.donateOff || site == null) {
                message(p, false, claims.donateOff ? "Покупки за Файны выключены"
                        : "Не удалось списать Файны: сайт недоступен");
            } else if (chunks < Eco.DONATE_MIN || amount == null
                    || amount.compareTo(new BigDecimal(Eco.DONATE_PRICE).multiply(BigDecimal.valueOf(chunks))) != 0) {
                message(p, false, "Цена изменилась, откройте окно заново");
            } else if (claims.bought(t, true) + chunks > Eco.DONATE_MAX) {
                message(p, false, "Больше " + Eco.DONATE_MAX + " чанков за Файны одновременно нельзя");
            } else {
                String op = Long.toString(System.currentTimeMillis(), 36) + "-" + p.getName();
                site.charge(op, p.getName(), amount, "чанки привата: " + chunks, (code, bal) -> {
                    if (code == SiteDonate.OK) {
                        s.buys.add(new Claims.Buy(true, chunks, Eco.DONATE_DAYS, price));
                        message(p, true, "Куплено: +" + chunks + " чанков на " + Eco.DONATE_DAYS + " дн.");
                    } else {
                        message(p, false, code == SiteDonate.NOT_ENOUGH ? "Не хватает Файнов"
                                : "Не удалось списать Файны: сайт недоступен");
                    }
                    balance(p);
                    refreshAll();
                });
            }
            return;
        }
        int active = claims.bought(t, false);
        if (chunks != Eco.COIN_CHUNKS || !price.equals(Eco.COIN_PRICE)) {
            message(p, false, "Цена изменилась, откройте окно заново");
        } else if (active + chunks > Eco.COIN_MAX) {
            message(p, false, "Пакет уже действует");
        } else if (!Eco.charge(p, price)) {
            message(p, false, "Не хватает фаников");
        } else {
            s.buys.add(new Claims.Buy(false, chunks, Eco.COIN_DAYS, price));
            message(p, true, "Куплено: +" + chunks + " чанков на " + Eco.COIN_DAYS + " дн.");
        }
        balance(p);
        refreshAll();
    }

    // ------------------------------------------------------------------ /fca

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player && command.getName().equals("claim")) {
            Player p = (Player) sender;
            List<long[]> here = new ArrayList<>();
            here.add(new long[]{cx(p), cz(p)});
            claim(p, seen(p), here, true);
            return true;
        }
        if (sender instanceof Player && command.getName().equals("team")) {
            team((Player) sender, args);
            return true;
        }
        if (!(sender instanceof Player) || !staff((Player) sender)) {
            sender.sendMessage("§cКоманды /fca - только для персонала");
            return true;
        }
        Player p = (Player) sender;
        Claims.Seen s = seen(p);
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "bypass":
                s.bypass = !s.bypass;
                p.sendMessage(s.bypass ? "§eОбход лимитов и чужих приватов включён" : "§aОбход выключен");
                map(p);
                return true;
            case "act":
                if (args.length > 1 && args[1].equalsIgnoreCase("off")) {
                    p.sendMessage("§aВы действуете за себя");
                    map(p);
                    return true;
                }
                p.sendMessage("§7/fca act off - действовать за себя");
                return true;
            case "tpc":
                if (args.length < 4) {
                    p.sendMessage("§c/fca tpc <мир> <x чанка> <z чанка>");
                    return true;
                }
                try {
                    int x = Integer.parseInt(args[2]), z = Integer.parseInt(args[3]);
                    org.bukkit.World w = Bukkit.getWorld(args[1]);
                    if (w == null) {
                        p.sendMessage("§cНет мира " + args[1]);
                        return true;
                    }
                    p.teleport(new Location(w, (x << 4) + 8.5, p.getLocation().getY(), (z << 4) + 8.5));
                    p.sendMessage("§aЧанк " + x + ", " + z);
                } catch (NumberFormatException e) {
                    p.sendMessage("§c/fca tpc <мир> <x чанка> <z чанка>");
                }
                return true;
            default:
                p.sendMessage("§7/fca bypass - обход лимитов; /fca act off; /fca tpc <мир> <x> <z>");
                return true;
        }
    }

    /** /team create|invite|accept|leave: the team actions typed in chat; the answer comes as a chat line. */
    private void team(Player p, String[] args) {
        Claims.Seen s = seen(p);
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        String arg = args.length > 1 ? String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length)) : "";
        int action = sub.equals("create") ? 1 : sub.equals("invite") ? 2 : sub.equals("accept") ? 3 : sub.equals("leave") ? 6 : 0;
        if (action == 0 && s.client) {
            // With the mod on the client, the bare command opens the team tab of the claims window.
            send(p, out -> {
                out.writeByte(16);
                out.writeByte(1);
            });
            return;
        }
        if (action == 0) {
            p.sendMessage("§7/team create <название>, /team invite <игрок>, /team accept <команда>, /team leave");
            return;
        }
        if (action == 3) {
            Claims.Team t = claims.teamByName(arg);
            for (Claims.Invite i : s.incoming) if (t == null && (arg.isEmpty() || i.inviter.equalsIgnoreCase(arg))) t = claims.teams.get(i.key);
            arg = t == null ? "" : t.key;
        }
        p.sendMessage(teamAction(p, s, action, arg));
    }

    // ------------------------------------------------------------------ API (su.fm.fineclaims.api.FineClaimsServer)

    public static Map<String, Object> profile(java.util.UUID id, String name) {
        FineClaimsPlugin pl = instance;
        if (pl == null) return null;
        Claims.Seen s = pl.claims.seen(id, name);
        Claims.Team t = pl.claims.team(s);
        Map<String, Object> m = new java.util.HashMap<>();
        int role = t.role(name);
        m.put("team", !t.solo);
        m.put("solo", t.solo);
        m.put("name", t.name);
        m.put("tag", t.tag);
        m.put("color", t.color);
        m.put("leader", t.leader);
        m.put("role", role == 3 ? "leader" : role == 2 ? "officer" : "member");
        m.put("members", t.members.size());
        m.put("sizeLimit", Claims.SIZE_LIMIT);
        m.put("chunks", pl.claims.used(t.key));
        m.put("chunksLimit", pl.claims.maxChunks(t));
        m.put("areas", pl.claims.areasOf(t.key, null, "world"));
        m.put("areasLimit", pl.claims.maxAreas(t));
        m.put("tierTitle", Claims.TIER);
        m.put("locked", pl.claims.locked(t));
        return m;
    }

    public static Map<String, Object> party(java.util.UUID id) {
        FineClaimsPlugin pl = instance;
        if (pl == null) return null;
        Map<String, Object> m = new java.util.HashMap<>();
        List<java.util.UUID> members = new ArrayList<>();
        for (Claims.Seen s : pl.claims.players.values()) {
            if (!s.id.equals(id)) continue;
            Claims.Team t = pl.claims.team(s);
            if (!t.solo) members.addAll(t.ids.values());
        }
        m.put("members", members);
        return m;
    }

    // ------------------------------------------------------------------ ticks: titles and party

    @SubscribeEvent
    public void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        ticks++;
        for (Runnable r; (r = later.poll()) != null; ) r.run();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Claims.Seen s = claims.seen(p.getName());
            if (s == null || !s.client) continue;
            enter(p, s);
            if (ticks % 20 == 0) party(p, s);
        }
    }

    private void enter(Player p, Claims.Seen s) {
        Claims.Chunk c = claims.chunk(world(p), cx(p), cz(p));
        String id = c == null ? "" : c.owner;
        if (s.standing == null) {
            s.standing = id;
            return;
        }
        if (id.equals(s.standing)) return;
        s.standing = id;
        String text;
        int rgb, kind;
        if (c == null) {
            text = "Свободная земля";
            rgb = 0x8A8A96;
            kind = 0;
        } else {
            Object[] l = label(c.owner);
            Claims.Team mine = claims.team(s);
            kind = kind(c, mine, s);
            rgb = (Integer) l[3];
            text = kind == SERVER ? "Территория сервера «" + l[1] + "»"
                    : kind == OWN ? (mine.solo ? "Ваш приват" : "Приват команды «" + l[1] + "»")
                    : claims.teams.get(c.owner).solo ? "Приват игрока " + l[1] : "Команда «" + l[1] + "»";
        }
        send(p, out -> {
            out.writeByte(15);
            out.writeUTF(text);
            out.writeInt(rgb);
            out.writeByte(kind);
        });
    }

    private void party(Player p, Claims.Seen s) {
        Claims.Team t = claims.team(s);
        List<Player> mates = new ArrayList<>();
        if (!t.solo) for (Player o : Bukkit.getOnlinePlayers()) if (o != p && t.members.containsKey(o.getName())) mates.add(o);
        MinecraftServer server = MinecraftServer.func_71276_C();
        send(p, out -> {
            out.writeByte(22);
            out.writeByte(mates.size());
            for (Player m : mates) {
                EntityPlayerMP e = server.func_71203_ab().func_152612_a(m.getName());
                Location l = m.getLocation();
                out.writeLong(m.getUniqueId().getMostSignificantBits());
                out.writeLong(m.getUniqueId().getLeastSignificantBits());
                out.writeUTF(m.getName());
                out.writeInt(e == null ? 0 : e.field_71093_bK);
                out.writeFloat((float) l.getX());
                out.writeFloat((float) l.getY());
                out.writeFloat((float) l.getZ());
                out.writeFloat(e == null ? 20F : e.func_110143_aJ());
                out.writeFloat(e == null ? 20F : e.func_110138_aP());
            }
        });
    }
}
