// Stand-in for the FineClaims plugin's state: teams (a solo team per player), claimed chunks, server areas, flags
// and fakes, kept in memory, with the rules the client's actions go through.
package su.fm.fineclaims.plugin;

import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Claims {
    /** Rights of a role (team rights bits: invite 1 ... disband 4096). */
    static final int ALL = 8191, OFFICER = 511;
    /** Limits of the only rank here. */
    static final int BASE_CHUNKS = 16, BASE_AREAS = 2, SIZE_LIMIT = 8, TAG_MAX = 4;
    static final String TIER = "Игрок";
    static final int[] COLORS = {
            0x4CE07F, 0x5AA8FF, 0xFFB347, 0xC77DFF, 0xFF6B9A, 0x3FD0C9,
            0xE0D84C, 0xFF7A45, 0x9AD94C, 0x7C8CFF, 0xD9534F, 0xB0B0C0,
            0x2FA36B, 0xB8860B, 0x8F5BD9, 0x5BC0DE};

    static final class Team {
        final String key;
        final boolean solo;
        String name, leader, tag = "";
        int color = COLORS[0];
        /** Options: 1 claim, 2 unclaim, 4 flags, 8 fakes, 16 veins (what members may do). */
        int options = 1 | 2;
        boolean tagUnlocked;
        /** Member names with their role: 3 leader, 2 officer, 1 member. */
        final Map<String, Integer> members = new LinkedHashMap<>();
        final Map<String, UUID> ids = new HashMap<>();
        final List<String> fakes = new ArrayList<>();
        final List<String> invited = new ArrayList<>();
        final Map<String, String> flags = new LinkedHashMap<>();
        final Map<String, String> groups = new HashMap<>();

        Team(String key, boolean solo, String name, String leader) {
            this.key = key;
            this.solo = solo;
            this.name = name;
            this.leader = leader;
        }

        int role(String player) {
            Integer r = members.get(player);
            return r == null ? 0 : r;
        }

        int rights(String player) {
            int role = role(player);
            if (solo || role == 3) return ALL;
            if (role == 2) return OFFICER;
            // A member's rights are the team's options: claim 4, unclaim 8, flags 16, fakes 32.
            return ((options & 1) != 0 ? 4 : 0) | ((options & 2) != 0 ? 8 : 0)
                    | ((options & 4) != 0 ? 16 : 0) | ((options & 8) != 0 ? 32 : 0);
        }
    }

    static final class Chunk {
        /** The team key, or "a:" and the name of a server area. */
        String owner;
        final long at = System.currentTimeMillis();
        final Map<String, String> flags = new LinkedHashMap<>();
        final Set<String> fakes = new LinkedHashSet<>();

        Chunk(String owner) {
            this.owner = owner;
        }
    }

    static final class Invite {
        final String key, inviter;
        final long until;

        Invite(String key, String inviter, long until) {
            this.key = key;
            this.inviter = inviter;
            this.until = until;
        }
    }

    static final class Buy {
        final boolean donate;
        final int chunks;
        final long at, until;
        final String price;

        Buy(boolean donate, int chunks, long days, String price) {
            this.donate = donate;
            this.chunks = chunks;
            this.at = System.currentTimeMillis();
            this.until = at + days * 86_400_000L;
            this.price = price;
        }
    }

    /** What the plugin keeps of a player. */
    static final class Seen {
        final UUID id;
        final String name;
        boolean client, bypass, serverMode, voiceAuto = true;
        int radius = 12;
        String penName = "Спавн";
        int penColor = -1;
        int square = -1;
        long squareAt;
        /** The owner of the chunk he stood in at the last tick, for the entered-claim title. */
        String standing;
        final List<Invite> incoming = new ArrayList<>();
        final List<Buy> buys = new ArrayList<>();

        Seen(UUID id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    final Map<String, Team> teams = new LinkedHashMap<>();
    final Map<String, Seen> players = new HashMap<>();
    /** Per world name: chunk (packed x, z) to claim. */
    final Map<String, Map<Long, Chunk>> worlds = new HashMap<>();
    /** Server areas: name to colour. */
    final Map<String, Integer> areas = new LinkedHashMap<>();
    boolean donateOff;
    private int nextTeam = 1;

    static long pack(int cx, int cz) {
        return ((long) cx << 32) | (cz & 0xFFFFFFFFL);
    }

    static int ux(long c) {
        return (int) (c >> 32);
    }

    static int uz(long c) {
        return (int) c;
    }

    Seen seen(UUID id, String name) {
        Seen s = players.get(name.toLowerCase());
        if (s == null) {
            s = new Seen(id, name);
            players.put(name.toLowerCase(), s);
        }
        return s;
    }

    Seen seen(String name) {
        return players.get(name.toLowerCase());
    }

    /** The player's team: the one he is a member of, else his solo team (made on first use). */
    Team team(Seen p) {
        for (Team t : teams.values()) if (!t.solo && t.members.containsKey(p.name)) return t;
        String key = "p:" + p.id;
        Team t = teams.get(key);
        if (t == null) {
            t = new Team(key, true, p.name, p.name);
            t.members.put(p.name, 3);
            t.ids.put(p.name, p.id);
            teams.put(key, t);
        }
        return t;
    }

    Team teamByName(String name) {
        for (Team t : teams.values()) if (!t.solo && t.name.equalsIgnoreCase(name)) return t;
        return null;
    }

    Map<Long, Chunk> world(String name) {
        return worlds.computeIfAbsent(name, k -> new HashMap<>());
    }

    Chunk chunk(String world, int cx, int cz) {
        return world(world).get(pack(cx, cz));
    }

    List<Long> chunksOf(String world, String owner) {
        List<Long> out = new ArrayList<>();
        for (Map.Entry<Long, Chunk> e : world(world).entrySet()) if (e.getValue().owner.equals(owner)) out.add(e.getKey());
        return out;
    }

    int used(String owner) {
        int n = 0;
        for (Map<Long, Chunk> w : worlds.values()) for (Chunk c : w.values()) if (c.owner.equals(owner)) n++;
        return n;
    }

    /** Areas: groups of the owner's chunks that touch by a side, counted over all worlds. */
    int areasOf(String owner, Set<Long> plus, String plusWorld) {
        int n = 0;
        for (String wn : unionWorlds(plusWorld)) {
            Set<Long> cells = new HashSet<>(chunksOf(wn, owner));
            if (wn.equals(plusWorld) && plus != null) cells.addAll(plus);
            Set<Long> seenCells = new HashSet<>();
            for (Long c : cells) {
                if (!seenCells.add(c)) continue;
                n++;
                Deque<Long> todo = new ArrayDeque<>();
                todo.add(c);
                while (!todo.isEmpty()) {
                    long d = todo.poll();
                    for (long nb : new long[]{pack(ux(d) + 1, uz(d)), pack(ux(d) - 1, uz(d)), pack(ux(d), uz(d) + 1), pack(ux(d), uz(d) - 1)})
                        if (cells.contains(nb) && seenCells.add(nb)) todo.add(nb);
                }
            }
        }
        return n;
    }

    private Set<String> unionWorlds(String w) {
        Set<String> s = new LinkedHashSet<>(worlds.keySet());
        s.add(w);
        return s;
    }

    /** Chunks bought by the team's leader and still running. */
    int bought(Team t, boolean donate) {
        Seen leader = seen(t.leader);
        int n = 0;
        if (leader != null) for (Buy b : leader.buys) if (b.donate == donate && b.until > System.currentTimeMillis()) n += b.chunks;
        return n;
    }

    static int perArea(int chunks, int per) {
        return per <= 0 ? 0 : chunks / per;
    }

    int maxChunks(Team t) {
        return BASE_CHUNKS + bought(t, true) + bought(t, false);
    }

    int maxAreas(Team t) {
        return BASE_AREAS + perArea(bought(t, true), Eco.DONATE_PER_AREA);
    }

    boolean locked(Team t) {
        return used(t.key) > maxChunks(t);
    }

    /** Makes p a member of t, with his own claims going to the team. */
    void join(Seen p, Team t, int role) {
        Team solo = team(p);
        t.members.put(p.name, role);
        t.ids.put(p.name, p.id);
        if (solo.solo) move(solo.key, t.key);
        p.incoming.removeIf(i -> i.key.equals(t.key));
        t.invited.remove(p.name);
    }

    void move(String from, String to) {
        for (Map<Long, Chunk> w : worlds.values()) for (Chunk c : w.values()) if (c.owner.equals(from)) c.owner = to;
    }

    /** The team ends: its members go solo and its chunks are freed. */
    void disband(Team t) {
        teams.remove(t.key);
        for (Map<Long, Chunk> w : worlds.values()) w.values().removeIf(c -> c.owner.equals(t.key));
        for (Seen s : players.values()) s.incoming.removeIf(i -> i.key.equals(t.key));
    }

    String newTeamKey() {
        return "t" + nextTeam++;
    }

}
