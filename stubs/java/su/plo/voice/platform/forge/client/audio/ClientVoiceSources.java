// Stand-in for Plasmo Voice's ClientVoiceSources: who is heard on a voice line; nobody speaks on this host.
package su.plo.voice.platform.forge.client.audio;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

public class ClientVoiceSources {
    public Set<UUID> speakingOn(UUID line) {
        // This is always empty, so no one is ever reported as speaking on any line.
        return Collections.emptySet();
    }
}
