// Stand-in for MyHome's HomeList: every home in memory, by its owner's name.
package me.taylorkelly.myhome.data;

import java.util.HashMap;

public class HomeList {
    public final HashMap<String, Home> homeList = new HashMap<String, Home>();
}
