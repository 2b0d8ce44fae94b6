/*
 * Stand-in for the Bukkit server's JavaPlugin (Minecraft itself is not rebuilt): the class a
 * plug-in extends; the server that loads it hands it the server and its description.
 */
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {
   private Server server = null;
   private PluginDescriptionFile description = null;

   public final void initialize(Server server, PluginDescriptionFile description) {
      this.server = server;
      this.description = description;
   }

   public final Server getServer() {
      return server;
   }

   public final PluginDescriptionFile getDescription() {
      return description;
   }

   public void onEnable() {
   }
}
