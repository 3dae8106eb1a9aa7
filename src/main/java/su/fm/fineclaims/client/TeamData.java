package su.fm.fineclaims.client;

import java.util.ArrayList;
import java.util.List;

/**
 * The player's team, as the server last sent it.
 */
public final class TeamData {
    /**
     * Role values rise with rank, from 0 for no team to 3 for the leader.
     */
    public static final int NONE = 0, MEMBER = 1, OFFICER = 2, LEADER = 3;

    /**
     * One team invitation sent to this player.
     */
    public static final class Invite {
        /** The inviting team's key. */
        public String key;
        public String name;
        public String inviter;
        /** When it runs out. */
        public long until;
    }

    public static final class Member {
        public String name;
        /** One of NONE, MEMBER, OFFICER, LEADER. */
        public int role = MEMBER;
        public String tier;
        public boolean online;
        public boolean leader;
    }

    /** A player online, as offered for an invitation. */
    public static final class Online {
        public String name;
        /** The team he is on when there is one. */
        public String team;
        public boolean invitable;
    }

    /** Right bits, tested by may(). */
    public static final int INVITE = 1, KICK = 2, CLAIM = 4, UNCLAIM = 8, FLAGS = 16, FAKES = 32,
            RENAME = 64, TAG = 128, COLOR = 256, OPTIONS = 512, OFFICERS = 1024, TRANSFER = 2048, DISBAND = 4096;

    public static final class Fake {
        public String name;
        public String description;
    }

    public String key = "";
    public String name = "";
    public String leader = "";
    public String tier = "";
    public boolean solo = true;
    /** The leader flag from the snapshot; may() falls back to it when no rights came. */
    public boolean isLeader;
    public int color;
    /** The team option bits:
     *  1 claim · 2 unclaim · 4 flags · 8 fakes · 16 shared veins */
    public int options;
    public int sizeLimit;
    public int usedChunks;
    public int maxChunks;
    public int usedAreas;
    public int maxAreas;
    public boolean locked;
    public final List<Member> members = new ArrayList<>();
    public final List<String> fakes = new ArrayList<>();
    public final List<String> invited = new ArrayList<>();
    /** The invitations sent to this player, each with the key that answers it. */
    public final List<Invite> incoming = new ArrayList<>();
    /** The player's own fakes by name. */
    public final List<Fake> known = new ArrayList<>();
    /** When this snapshot came in. */
    public long receivedAt;

    /** Players online, each with his team if he has one. */
    public final List<Online> online = new ArrayList<>();
    public long onlineAt;

    /** Fake counts by name over the team's chunks, and when they came in. */
    public static final class ChunkFakes {
        public int chunks;
        public final List<String> names = new ArrayList<>();
        /**
         * Parallel to names: the count at an index belongs to the name at that index.
         */
        public final List<Integer> counts = new ArrayList<>();
        public long receivedAt;
    }

    public final ChunkFakes chunkFakes = new ChunkFakes();

    /**
     * The economy, as the server last sent it. Prices and balances are strings the server has
     * already formatted.
     */
    public static final class Eco {
        public boolean v6;
        /** Flag bits, read by the methods below. */
        public int bits;

        /** One purchase of chunks. */
        public static final class Buy {
            public boolean donate;
            public int chunks;
            public long at;
            /** When it runs out. */
            public long until;
            public String price = "";
        }

        /** The donation's price, package limits and duration. */
        public String donatePrice = "0";
        public String currency = "F";
        public int donateMin;
        public int donateMax;
        public int donateDays;
        public int donatePerArea;
        public int coinChunks;
        public int coinDays;
        public int coinMax;
        public int coinPerArea;
        /** Formatted prices. */
        public String coinPrice = "0";
        public String tagPrice = "0";
        public String renamePrice = "0";
        /**
         * Three forms of the coin name, in Russian order: for one, for a few, for many.
         */
        public String[] coinNames = {"фаник", "фаника", "фаников"};
        public int baseChunks;
        public int baseAreas;
        public int donateChunks;
        public int donateAreas;
        public int coinBonus;
        public int coinAreas;
        public String owner = "";
        public final List<Buy> buys = new ArrayList<>();
        public int idleDonate;
        public int idleCoins;

        /** The team's coin balance and its donate balance, as of balanceAt. */
        public String coins = "";
        public String donate = "";
        public int donateState;
        public long balanceAt;

        public boolean donateOn() { return (bits & 1) != 0; }
        public boolean coinsOn() { return (bits & 2) != 0; }
        public boolean leader() { return (bits & 4) != 0; }
        public boolean staff() { return (bits & 8) != 0; }
        public boolean staffOff() { return (bits & 0x10) != 0; }
        public boolean configured() { return (bits & 0x20) != 0; }
        public boolean tagUnlocked() { return (bits & 0x40) != 0; }
        /**
         * Each flag is one bit, from 0x01 to 0x80.
         */
        public boolean emoji() { return (bits & 0x80) != 0; }

        /** The donate chunks there are from packages still running. */
        public int activeDonate() {
            int n = 0;
            // Checked against the local clock on every call, so a package drops out once its until
            // passes, with no new snapshot.
            for (Buy b : buys) if (b.donate && b.until > System.currentTimeMillis()) n += b.chunks;
            return n;
        }

        /** When the coins run out: the latest coin purchase that still runs. */
        public long coinsUntil() {
            long u = 0;
            // 0 when no coin purchase is still running.
            for (Buy b : buys) if (!b.donate && b.until > System.currentTimeMillis()) u = Math.max(u, b.until);
            return u;
        }
    }

    public final Eco eco = new Eco();

    public String tag = "";
    /**
     * NONE until a snapshot gives a role.
     */
    public int myRole = NONE;
    /** -1 = the snapshot carried no rights: may() falls back to isLeader then. */
    public int rights = -1;
    /**
     * The tag length limit until the server sends one.
     */
    public int tagMax = 4;
    public String tagChars = "";
    /** How many chunks of this team hold fakes. */
    public int chunksWithFakes;
    public boolean officers = true;
    public boolean v3;

    /** Whether this player may use the given right; without rights sent, only the leader may. */
    public boolean may(int right) {
        // With rights sent, one matching bit of the argument is enough: may(INVITE | KICK) holds
        // with either right.
        return rights < 0 ? isLeader : (rights & right) != 0;
    }

    /** Bit 16 -- veins are shared within the team. */
    public boolean shareVeins() {
        return (options & 16) != 0;
    }

    /** Bit 8 -- members may make fakes. */
    public boolean membersFakes() {
        // Option bit 8, not the FAKES right bit 32. Options and rights are separate bit sets.
        return (options & 8) != 0;
    }

    /** Bit 1 -- members may claim land. */
    public boolean membersClaim() {
        return (options & 1) != 0;
    }

    /** Bit 2 -- members may unclaim land. */
    public boolean membersUnclaim() {
        return (options & 2) != 0;
    }

    /** Bit 4 -- members may write flags */
    public boolean membersFlags() {
        return (options & 4) != 0;
    }
}
