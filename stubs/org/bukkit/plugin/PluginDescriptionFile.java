/*
 * Stand-in for the Bukkit server's PluginDescriptionFile (Minecraft itself is not rebuilt):
 * a plug-in's plugin.yml, read as plain "key: value" lines.
 */
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PluginDescriptionFile {
   private final Properties entries = new Properties();

   public PluginDescriptionFile(InputStream pluginYml) throws IOException {
      entries.load(pluginYml);
   }

   public String getName() {
      return entries.getProperty("name");
   }

   public String getMain() {
      return entries.getProperty("main");
   }
}
