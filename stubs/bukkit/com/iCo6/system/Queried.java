// Stand-in for iConomy 6's Queried: the open minidb store that its account queries read.
package com.iCo6.system;

import com.iCo6.IO.mini.Mini;

public class Queried {
    static public Mini database;
}
