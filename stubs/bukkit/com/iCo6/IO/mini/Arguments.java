// Stand-in for iConomy 6's minidb record: the values of one account by key (balance, status).
package com.iCo6.IO.mini;

import java.util.HashMap;
import java.util.Map;

public class Arguments {
    private final Map<String, String> values = new HashMap<String, String>();

    public void setValue(String name, String value) { values.put(name, value); }

    public String getValue(String name) { return values.get(name); }
}
