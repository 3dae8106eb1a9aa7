// Stand-in for Personalize's PlayerModelData: the models a player bought and those he wears (his file in .../players/).
package com.denr01.personalize.server;

import java.util.HashSet;
import java.util.Set;

public class PlayerModelData {
    public Set<String> Bought = new HashSet<String>();
    public Set<String> Wearing = new HashSet<String>();
}
