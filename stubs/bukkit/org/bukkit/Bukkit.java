// Stand-in for Bukkit's Bukkit: the static door to the server.
package org.bukkit;

public final class Bukkit {
}
