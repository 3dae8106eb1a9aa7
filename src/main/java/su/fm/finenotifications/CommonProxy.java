package su.fm.finenotifications;

import cpw.mods.fml.common.event.FMLPreInitializationEvent;

/**
 * Server-side no-op. Only the client overrides it to show notifications; this
 * class exists so a dedicated server never loads client-only classes.
 * {@link #serverVersion} is fed from the handshake (see
 * {@link FineNotifications#checkRemote}).
 */
public class CommonProxy {

    public void preInit(FMLPreInitializationEvent event) {
    }

    /** Shows a notice on the client. */
    public void show(Notice notice) {
    }

    /** Shows/updates a request card on the client. */
    public void showRequest(RequestMessages.Show message) {
    }

    /** Removes a request card on the client. */
    public void dismissRequest(int id) {
    }

    /** Caches an icon png pushed by the server so {@code file:name} icons resolve from it (client only). */
    public void iconFile(String name, byte[] png) {
    }

    /** The server's FineNotifications version, as reported in the handshake. */
    public void serverVersion(String version) {
    }
}
