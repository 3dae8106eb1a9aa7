// Stand-in for Personalize's proxy; the server side has nothing of its own to set up.
package com.denr01.personalize;

public class CommonProxy {
    public void init() {
    }
}
