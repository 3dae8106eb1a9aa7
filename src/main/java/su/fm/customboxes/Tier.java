package su.fm.customboxes;

/**
 * How rare a reward is, derived from the chance of its entry.
 */
public enum Tier {

    /**
     * Order matters: of() takes the first tier whose upTo is not below the chance, so upTo must
     * rise down the list.
     */
    LEGENDARY("\u041b\u0435\u0433\u0435\u043d\u0434\u0430\u0440\u043d\u043e\u0435", 0xFFB030, 0.01d),
    EPIC("\u042d\u043f\u0438\u0447\u0435\u0441\u043a\u043e\u0435", 0xB45CFF, 0.05d),
    RARE("\u0420\u0435\u0434\u043a\u043e\u0435", 0x4C8BF5, 0.15d),
    UNCOMMON("\u041d\u0435\u043e\u0431\u044b\u0447\u043d\u043e\u0435", 0x5AC85A, 0.35d),
    /**
     * Above 1.0, so a chance of 1.0 still counts as COMMON.
     */
    COMMON("\u041e\u0431\u044b\u0447\u043d\u043e\u0435", 0xA8ADB8, 1.01d);

    public final String title;
    public final int color;
    /** The highest chance that still counts as this tier. */
    public final double upTo;

    Tier(String title, int color, double upTo) {
        this.title = title;
        this.color = color;
        this.upTo = upTo;
    }

    public static Tier of(double chance) {
        // A chance of 0.03 is above 0.01 and at most 0.05, so it is EPIC.
        for (Tier tier : values()) if (chance <= tier.upTo) return tier;
        // Reached only for a chance above 1.01 or NaN.
        return COMMON;
    }
}
