/*
 * Stand-in for the Bukkit server's Listener (Minecraft itself is not rebuilt).
 */
package org.bukkit.event;

public interface Listener {
}
