// Stand-in for the FineClaims plugin's server API that other plugins and mods call by reflection: a player's
// profile view (his team and limits) and his party.
package su.fm.fineclaims.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import su.fm.fineclaims.plugin.FineClaimsPlugin;

public final class FineClaimsServer {
    private FineClaimsServer() {
    }

    /** The team and limits of the player, for a profile; null while the plugin is not enabled. */
    public static Map<String, Object> profile(UUID id, String name) {
        return FineClaimsPlugin.profile(id, name);
    }

    /** The player's party: "members" holds the ids of his team's members, himself included (none when solo). */
    public static Map<String, Object> party(UUID id) {
        return FineClaimsPlugin.party(id);
    }
}
