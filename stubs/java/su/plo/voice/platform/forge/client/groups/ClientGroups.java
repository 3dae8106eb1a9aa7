// Stand-in for Plasmo Voice's ClientGroups: the client's current voice group, set when the server moves the
// player into a group or out of it.
package su.plo.voice.platform.forge.client.groups;

import java.util.UUID;

import su.plo.voice.platform.forge.network.groups.GroupsState;

public class ClientGroups {
    /** The id of the group voice line. */
    public static final UUID LINE_ID = UUID.nameUUIDFromBytes("plasmovoice:groups".getBytes());
    private static final ClientGroups INSTANCE = new ClientGroups();
    private volatile GroupsState.CurrentGroup current;

    public static ClientGroups get() {
        return INSTANCE;
    }

    public GroupsState.CurrentGroup current() {
        return current;
    }

    /** The server put the player into this group (null: out of any group). */
    public void set(GroupsState.CurrentGroup group) {
        current = group;
    }
}
