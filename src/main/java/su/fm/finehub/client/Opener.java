package su.fm.finehub.client;

/**
 * Something that can open a tab.
 */
interface Opener {

    /** Outcome of an open attempt. */
    enum Result {
        /** Opened. */
        SHOWN,
        /** Not now: worth a later retry. */
        LATER,
        /** The opener cannot produce this tab. */
        NO
    }

    /** Tries to open this tab. */
    Result open(Tab tab) throws Exception;

    /** Human-readable description of this opener. */
    String describe();
}
