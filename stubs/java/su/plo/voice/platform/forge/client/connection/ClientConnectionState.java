// Stand-in for Plasmo Voice's ClientConnectionState: the voice connection and its sources.
package su.plo.voice.platform.forge.client.connection;

import su.plo.voice.platform.forge.client.audio.ClientVoiceSources;

public class ClientConnectionState {
    private final ClientVoiceSources sources = new ClientVoiceSources();

    public ClientVoiceSources getSources() {
        return sources;
    }
}
