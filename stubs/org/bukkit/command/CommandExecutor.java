/*
 * Stand-in for the Bukkit server's CommandExecutor (Minecraft itself is not rebuilt).
 * BelriVia declares it and handles no command, so it holds no member.
 */
package org.bukkit.command;

public interface CommandExecutor {
}
