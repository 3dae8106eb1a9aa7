// Stand-in for LWJGL's Sys: there is no browser here, so the host keeps the links the game asked it to open.
package org.lwjgl;

import java.util.ArrayList;
import java.util.List;

public final class Sys {
    /** Host: the links asked to be opened, in order. */
    public static final List<String> opened = new ArrayList<String>();

    /**
     * This stub only records the link; LWJGL tries to open it in a browser.
     */
    public static boolean openURL(String url) {
        synchronized (opened) {
            opened.add(url);
        }
        return false;
    }
}
