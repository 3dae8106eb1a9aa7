// Stand-in for Personalize's PlayerWearingData: what one player wears, as the client knows it.
package com.denr01.personalize.common;

import java.util.HashSet;
import java.util.Set;

public class PlayerWearingData {
    public Set<String> Wearing = new HashSet<String>();
}
