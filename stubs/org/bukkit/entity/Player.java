/*
 * Stand-in for the Bukkit server's Player (Minecraft itself is not rebuilt): a player is its name.
 */
package org.bukkit.entity;

public interface Player {
   String getName();
}
