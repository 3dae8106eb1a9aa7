// Stand-in for Bukkit's ServerOperator: whatever can be an op.
package org.bukkit.permissions;

public interface ServerOperator {
    boolean isOp();
}
