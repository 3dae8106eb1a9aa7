// Stand-in for Plasmo Voice's GroupsState: the voice group the player is in, with its permissions.
package su.plo.voice.platform.forge.network.groups;

import java.util.ArrayList;
import java.util.List;

public class GroupsState {
    public static class CurrentGroup {
        public final String name;
        public final List<String> permissions = new ArrayList<>();

        public CurrentGroup(String name, String... permissions) {
            this.name = name;
            for (String p : permissions) this.permissions.add(p);
        }
    }
}
