/*
 * Runs a Bukkit plugin that, once a player has joined, broadcasts a random line from a text file
 * as chat from a numbered villager at randomized intervals, and appends each broadcast to a dated
 * CSV log. onEnable reads or creates the properties file through getProperties and saveProperties,
 * loads the message file into the static gibberish array through addGibberish, and starts ticking
 * only if at least one line was loaded. ticking reschedules itself every 5 seconds and calls
 * onTick, which broadcasts when gibbering is true and the current second has passed nextTime.
 * onPlayerJoin turns gibbering on and can push nextTime forward, so it and onTick share the timing
 * state.
 */
package BelriVia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandExecutor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class MyPlugin extends JavaPlugin implements Listener, CommandExecutor {

   /**
    * All state is static, so it lives as long as the loaded class; onEnable resets the message
    * count and the gibbering flag so that a re-enable starts with an empty list.
    */
   private static Logger logger  = null;
   private static PluginDescriptionFile pdfFile  = null;
   private static Properties props = new Properties();
   /**
    * Caps the number of stored lines; the array has one extra slot because slot 0 is never used.
    */
   final static int MAX_GIBBERISH = 1000;
   private static String gibberishFileName = null;
   private static String propertiesFileName = null;
   // gibberish is indexed from 1 to countGibberish
   private static String [] gibberish = new String[MAX_GIBBERISH+1];
   /**
    * Number of filled slots; valid messages are gibberish[1] through gibberish[countGibberish].
    */
   private static int countGibberish = 0;
   /**
    * Stays false until a player joins while at least one message is loaded; onTick does nothing
    * until then.
    */
   private static boolean gibbering = false;
   /**
    * Epoch time in seconds after which onTick may broadcast; 0 means the first tick after
    * gibbering starts can broadcast at once unless a join moved it.
    */
   private static long nextTime = 0;
   /**
    * Name of the most recent joiner, compared case-insensitively so that the same player rejoining
    * does not reset the post-join delay.
    */
   private static String lastPlayerName = " ";
   /**
    * Mean minutes between broadcasts; these defaults are what saveProperties writes when no
    * properties file exists.
    */
   private static int frequency = 60;
   /**
    * Minutes after a new player joins before the next broadcast; 0 turns this off.
    */
   private static int afterJoin = 2;
   /**
    * Half-width in minutes of the random spread around frequency; getProperties keeps it below
    * frequency.
    */
   private static int giveOrTake = 10;
   /**
    * RESET means no color is applied to the villager name.
    */
   private static ChatColor nameColor = ChatColor.RESET;

   @Override
   public void onEnable() {

      logger = Logger.getLogger("Minecraft");
      pdfFile = this.getDescription();
      // Registering this instance is what makes onPlayerJoin receive join events.
      getServer().getPluginManager().registerEvents(this, this);
      
      // Both files are named after the plugin and sit in the server's working directory, not in
      // the plugin data folder.
      propertiesFileName  = pdfFile.getName()+".properties";
      gibberishFileName   = pdfFile.getName()+".txt";
      
      // Must run before the log lines below, which report the values it parses and clamps.
      getProperties(propertiesFileName);
      logger.info("["+pdfFile.getName()+"] "+"Frequency of villager gibberish is "+frequency+" minutes, give or take "+giveOrTake+" minutes. ");
      if (afterJoin > 0)
         logger.info("["+pdfFile.getName()+"] "+"Villager gibberish will also occur "+afterJoin+" minutes after a player joins the game.  ");
      // Uses the same names as saveProperties, so the log shows what the properties file would
      // hold; RESET logs nothing.
      if (nameColor == ChatColor.AQUA)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'lightaqua'. ");
      else if (nameColor == ChatColor.BLACK)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'black'. ");
      else if (nameColor == ChatColor.BLUE)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'lightblue'. ");
      else if (nameColor == ChatColor.DARK_AQUA)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'darkaqua'. ");
      else if (nameColor == ChatColor.DARK_BLUE)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'darkblue'. ");
      else if (nameColor == ChatColor.DARK_GRAY)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'darkgray'. ");
      else if (nameColor == ChatColor.DARK_GREEN)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'darkgreen'. ");
      else if (nameColor == ChatColor.DARK_PURPLE)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'darkpurple'. ");
      else if (nameColor == ChatColor.DARK_RED)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'darkred'. ");
      else if (nameColor == ChatColor.GOLD)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'darkyellow'. ");
      else if (nameColor == ChatColor.GRAY)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'lightgray'. ");
      else if (nameColor == ChatColor.GREEN)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'lightgreen'. ");
      else if (nameColor == ChatColor.LIGHT_PURPLE)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'lightpurple'. ");
      else if (nameColor == ChatColor.RED)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'lightred'. ");
      else if (nameColor == ChatColor.WHITE)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'white'. ");
      else if (nameColor == ChatColor.YELLOW)
         logger.info("["+pdfFile.getName()+"] "+"Name color is 'lightyellow'. ");

      String inputLine = null;
      countGibberish = 0;
      gibbering = false;
      File file = new File(gibberishFileName);
      FileReader fileReader = null;
      BufferedReader bufferedReader = null;

      // Only an existing file is read; a missing one is replaced by a sample below.
      if (file.exists()) {
         try {
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            inputLine = bufferedReader.readLine();
            while (inputLine != null) {
               // Empty lines are skipped, but a line of only spaces is kept and stored as an empty
               // string after trimming.
               if (inputLine.length() > 0) {
                  addGibberish(inputLine);
               }
               inputLine = bufferedReader.readLine();
            }
            bufferedReader.close();
         } catch (FileNotFoundException oops) {
            logger.warning("["+pdfFile.getName()+"] We could not find file '"+gibberishFileName+"' containing your villager's gibberish.  This is not a critical problem, only that your players won't get random gibberish messages during the day.");
         } catch (IOException oops) {
            logger.warning("["+pdfFile.getName()+"] We could not find file '"+gibberishFileName+"' containing your villager's gibberish.  This is not a critical problem, only that your players won't get random gibberish messages during the day.");
         } finally {
            if (bufferedReader != null) {
               try {
                  bufferedReader.close();
                  logger.info("["+pdfFile.getName()+"] "+"Loaded villager gibberish file, '"+gibberishFileName+"'. ");
               } catch (IOException oops) {
                  oops.printStackTrace(System.err);
               }
            }
         }
      } else {
         // The sample lines are written but not loaded, so countGibberish stays 0 and no timer
         // starts until the plugin is enabled again.
         FileOutputStream fileOutputStream = null;
         try {
            file.delete();
            fileOutputStream = new FileOutputStream(file);
            writeLine(fileOutputStream, "There are 10 types of people in the world: those who understand binary, and those who don't. ");
            writeLine(fileOutputStream, "I can't make purple cats, but I can make cats purple. ");
            writeLine(fileOutputStream, "I got a zombie army and you can't harm me! ");
         } catch (FileNotFoundException oops) {
            logger.warning("["+pdfFile.getName()+"] We could not create file '"+gibberishFileName+"' containing sample gibberish.  This is not a critical problem, only that your players won't get random gibberish messages during the day.");
         } catch (IOException oops) {
            logger.warning("["+pdfFile.getName()+"] We could not create file '"+gibberishFileName+"' containing sample gibberish.  This is not a critical problem, only that your players won't get random gibberish messages during the day.");
         } finally {
            if (fileOutputStream != null) {
               try {
                  fileOutputStream.close();
                  logger.info("["+pdfFile.getName()+"] "+"We could not find file '"+gibberishFileName+"' containing your villager's gibberish, so we created a sample gibberish file. ");
               } catch (IOException oops) {
                  oops.printStackTrace(System.err);
               }
            }
         }
      }
      // Without at least one message, onTick would index an empty slot, so the timer is never
      // started in that case.
      if (countGibberish > 0) ticking();
   }

   /**
    * Appends the platform line separator and writes the text with the default charset; write
    * errors go to the caller.
    */
   private void writeLine(FileOutputStream fileStream, String output) throws IOException {
      String EOL  = System.getProperty("line.separator");
      byte dataout [] = null;
      output = output + EOL;
      dataout = output.getBytes();
      fileStream.write(dataout, 0, dataout.length);
   }

   /**
    * Loads the key/value file into props; a missing file is created from the current defaults, and
    * then each known key is parsed and clamped into its field.
    */
   private void getProperties(String propertiesFileName) {

      InputStream input = null;
      try {
         input = new FileInputStream(propertiesFileName);
         props.load(input);
      } catch (FileNotFoundException ok) {
         // file does not exist.  .. That's expected.
         saveProperties(propertiesFileName);
      } catch (IOException oops) {
         logger.severe("["+pdfFile.getName()+"] Error reading properties file '"+propertiesFileName+"'. ");
         oops.printStackTrace(System.err);
      } finally {
         if (input != null) {
            try {
               input.close();
            } catch (IOException oops) {
               oops.printStackTrace(System.err);
            }
         }
      }

      // A key that is absent or not an integer leaves the field at its current value; isNumeric is
      // checked first so toInteger never has to fall back to 0 here.
      if (props.getProperty("FREQUENCY") != null) {
         if (isNumeric(props.getProperty("FREQUENCY"))) {
            frequency = toInteger(props.getProperty("FREQUENCY"));
            // Keeps the interval at least one minute.
            if (frequency < 1) frequency = 1;
         }
      }
      
      if (props.getProperty("GIVEORTAKE") != null) {
         if (isNumeric(props.getProperty("GIVEORTAKE"))) {
            giveOrTake = toInteger(props.getProperty("GIVEORTAKE"));
            if (giveOrTake < 0) giveOrTake = 0;
         }
      }
      // Runs after both values are read so the clamp holds whatever order they appear in: with
      // frequency 5 and GIVEORTAKE 8, giveOrTake becomes 4 and the shortest delay is 1 minute.
      if (giveOrTake >= frequency) giveOrTake = (frequency-1);

      if (props.getProperty("AFTERJOIN") != null) {
         if (isNumeric(props.getProperty("AFTERJOIN"))) {
            afterJoin = toInteger(props.getProperty("AFTERJOIN"));
            if (afterJoin < 0) afterJoin = 0;
         }
      }
      
      if (props.getProperty("NAMECOLOR") != null) {
         // An empty value skips all matching and keeps the current color.
         if (props.getProperty("NAMECOLOR").length() > 0) {
             // Blank or space-only values choose no color; the trimmed checks catch values such as
             // a tab or several spaces.
             if (props.getProperty("NAMECOLOR").equalsIgnoreCase("")) {
                nameColor = ChatColor.RESET;
             } else if (props.getProperty("NAMECOLOR").equalsIgnoreCase(" ")) {
                nameColor = ChatColor.RESET;
             } else if (props.getProperty("NAMECOLOR").trim().equalsIgnoreCase("")) {
                nameColor = ChatColor.RESET;
             } else if (props.getProperty("NAMECOLOR").trim().equalsIgnoreCase(" ")) {
                nameColor = ChatColor.RESET;
             } else if (props.getProperty("NAMECOLOR").contains("black")) {
                nameColor = ChatColor.BLACK;
             } else if (props.getProperty("NAMECOLOR").contains("darkaqua")) {
                nameColor = ChatColor.DARK_AQUA;
             } else if (props.getProperty("NAMECOLOR").contains("darkblue")) {
                nameColor = ChatColor.DARK_BLUE;
             } else if (props.getProperty("NAMECOLOR").contains("darkgray")) {
                nameColor = ChatColor.DARK_GRAY;
             } else if (props.getProperty("NAMECOLOR").contains("darkgreen")) {
                nameColor = ChatColor.DARK_GREEN;
             } else if (props.getProperty("NAMECOLOR").contains("darkpurple")) {
                nameColor = ChatColor.DARK_PURPLE;
             } else if (props.getProperty("NAMECOLOR").contains("darkred")) {
                nameColor = ChatColor.DARK_RED;
             } else if (props.getProperty("NAMECOLOR").contains("darkyellow")) {
                nameColor = ChatColor.GOLD;
             } else if (props.getProperty("NAMECOLOR").contains("lightaqua")) {
                nameColor = ChatColor.AQUA;
             } else if (props.getProperty("NAMECOLOR").contains("lightblue")) {
                nameColor = ChatColor.BLUE;
             } else if (props.getProperty("NAMECOLOR").contains("lightgray")) {
                nameColor = ChatColor.GRAY;
             } else if (props.getProperty("NAMECOLOR").contains("lightgreen")) {
                nameColor = ChatColor.GREEN;
             } else if (props.getProperty("NAMECOLOR").contains("lightpurple")) {
                nameColor = ChatColor.LIGHT_PURPLE;
             } else if (props.getProperty("NAMECOLOR").contains("lightred")) {
                nameColor = ChatColor.RED;
             } else if (props.getProperty("NAMECOLOR").contains("lightyellow")) {
                nameColor = ChatColor.YELLOW;
             } else if (props.getProperty("NAMECOLOR").contains("white")) {
                nameColor = ChatColor.WHITE;
             } else if (props.getProperty("NAMECOLOR").contains("aqua")) {
                nameColor = ChatColor.AQUA;
             } else if (props.getProperty("NAMECOLOR").contains("blue")) {
                nameColor = ChatColor.BLUE;
             } else if (props.getProperty("NAMECOLOR").contains("gray")) {
                nameColor = ChatColor.GRAY;
             } else if (props.getProperty("NAMECOLOR").contains("green")) {
                nameColor = ChatColor.GREEN;
             } else if (props.getProperty("NAMECOLOR").contains("purple")) {
                nameColor = ChatColor.LIGHT_PURPLE;
             } else if (props.getProperty("NAMECOLOR").contains("red")) {
                nameColor = ChatColor.RED;
             } else if (props.getProperty("NAMECOLOR").contains("yellow")) {
                nameColor = ChatColor.YELLOW;
             } else if (props.getProperty("NAMECOLOR").contains("gold")) {
        // Aliases accepted besides the names the warning lists; for example, grey maps like gray
        // and cyan like aqua.
        nameColor = ChatColor.GOLD;
     } else if (props.getProperty("NAMECOLOR").contains("violet")) {
        nameColor = ChatColor.LIGHT_PURPLE;
     } else if (props.getProperty("NAMECOLOR").contains("grey")) {
        nameColor = ChatColor.GRAY;
     } else if (props.getProperty("NAMECOLOR").contains("cyan")) {
        nameColor = ChatColor.AQUA;
     } else if (props.getProperty("NAMECOLOR").contains("magenta")) {
        nameColor = ChatColor.LIGHT_PURPLE;
             } else {
                // Any value not matched above, including upper-case names such as Black, lands
                // here and falls back to no color.
                logger.warning("["+pdfFile.getName()+"] "+"Color '"+props.getProperty("NAMECOLOR")+"' is not a valid color name.  Valid colors are: black, darkaqua, darkblue, darkgray, darkgreen, darkpurple, darkred, darkyellow, lightaqua, lightblue, lightgray, lightgreen, lightpurple, lightred, lightyellow, and white. ");
                nameColor = ChatColor.RESET;
             }
         }
      }
}
   
   /**
    * Writes the current field values into props and then to disk, overwriting the file; it is only
    * reached when the file could not be opened for reading.
    */
   private void saveProperties(String propertiesFileName) {
      OutputStream output = null;
      try {
         output = new FileOutputStream(propertiesFileName);
         props.setProperty("FREQUENCY", Integer.toString(frequency)); 
         props.setProperty("GIVEORTAKE", Integer.toString(giveOrTake)); 
         props.setProperty("AFTERJOIN", Integer.toString(afterJoin));
       // The names written here must be ones the parser in getProperties maps back to the same
       // color, so a saved file reloads unchanged; RESET is written as a single space, which the
       // blank checks there treat as no color.
       if (nameColor == ChatColor.AQUA) {
          props.setProperty("NAMECOLOR", "lightaqua");
       } else if (nameColor == ChatColor.BLACK) {
          props.setProperty("NAMECOLOR", "black");
       } else if (nameColor == ChatColor.BLUE) {
          props.setProperty("NAMECOLOR", "lightblue");
       } else if (nameColor == ChatColor.DARK_AQUA) {
          props.setProperty("NAMECOLOR", "darkaqua");
       } else if (nameColor == ChatColor.DARK_BLUE) {
          props.setProperty("NAMECOLOR", "darkblue");
       } else if (nameColor == ChatColor.DARK_GRAY) {
          props.setProperty("NAMECOLOR", "darkgray");
       } else if (nameColor == ChatColor.DARK_GREEN) {
          props.setProperty("NAMECOLOR", "darkgreen");
       } else if (nameColor == ChatColor.DARK_PURPLE) {
          props.setProperty("NAMECOLOR", "darkpurple");
       } else if (nameColor == ChatColor.DARK_RED) {
          props.setProperty("NAMECOLOR", "darkred");
       } else if (nameColor == ChatColor.GOLD) {
          props.setProperty("NAMECOLOR", "darkyellow");
       } else if (nameColor == ChatColor.GRAY) {
          props.setProperty("NAMECOLOR", "lightgray");
       } else if (nameColor == ChatColor.GREEN) {
          props.setProperty("NAMECOLOR", "lightgreen");
       } else if (nameColor == ChatColor.LIGHT_PURPLE) {
          props.setProperty("NAMECOLOR", "lightpurple");
       } else if (nameColor == ChatColor.RED) {
          props.setProperty("NAMECOLOR", "lightred");
       } else if (nameColor == ChatColor.WHITE) {
          props.setProperty("NAMECOLOR", "white");
       } else if (nameColor == ChatColor.YELLOW) {
          props.setProperty("NAMECOLOR", "lightyellow");
       } else {
          props.setProperty("NAMECOLOR", " ");
       }
         // Properties.store adds a timestamp comment line of its own even though the comment
         // argument is null.
         props.store(output, null);
      } catch (IOException oops) {
         logger.severe("["+pdfFile.getName()+"] Error writing properties file '"+propertiesFileName+"'. ");
         oops.printStackTrace(System.err);
      }
      finally {
         if (output != null) {
            try {
               output.close();
            } catch (IOException oops) {
               oops.printStackTrace(System.err);
            }
         }
      }
   }

   /**
    * Fills slots from 1 upward and trims each stored line; each line past the cap is dropped and
    * logs its own error.
    */
   private void addGibberish(String message) {
      if (countGibberish < MAX_GIBBERISH) {
         countGibberish++;
         gibberish[countGibberish] = message.trim();
      } else {
         logger.severe("["+pdfFile.getName()+"] There is too much gibberish in '"+gibberishFileName+"'.  Maximum "+MAX_GIBBERISH+" lines of gibberish allowed. ");
      }
   }

   /**
    * A one-shot task that schedules the next one from inside run, so ticks continue every 100
    * ticks for as long as the plugin's tasks are not cancelled.
    */
   public void ticking() {
      // A sync task runs on the main server thread, as join events do, so onTick and onPlayerJoin
      // share the static fields without locking.
      getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable() {
         @Override
         public void run() {
            onTick();
            ticking();
         }
      }, 100L); // call in 100 ticks, which is 5 seconds
   }
   
   /**
    * Called every 5 seconds; broadcasts at most once per call and then sets nextTime to the next
    * due time.
    */
   private void onTick() {
      Random random = new Random();
      long timeNow = 0;
      int villagerNumber = 0;
      String message = null;
      String villager = null;

      // Seconds, matching the unit of nextTime and the minute-to-second conversions.
      timeNow = System.currentTimeMillis()/1000;
      if (gibbering && (timeNow > nextTime)) {
         // nextInt(countGibberish) gives 0 to countGibberish-1, so adding 1 selects a slot from 1
         // to countGibberish; with 3 messages the villager number is 1, 2 or 3.
         if (countGibberish > 1)
            villagerNumber = random.nextInt(countGibberish)+1;
         else
            villagerNumber = 1;
         message = gibberish[villagerNumber];
         villager = "Villager #"+villagerNumber;
         // The displayed number is the slot index, so the same line always comes from the same
         // villager number.
         getServer().broadcastMessage("<"+nameColor+"Villager #"+villagerNumber+ChatColor.RESET+"> "+message+" ");
         logMessage(villager, message);
         final int baseMinutes = frequency - giveOrTake;
         // nextInt(2*giveOrTake) is 0 to 2*giveOrTake-1; with frequency 60 and giveOrTake 10, base
         // is 50 and the delay is 50 to 69 minutes, that is 3000 to 4140 seconds. The guard avoids
         // nextInt(0), which throws.
         final int jitterMinutes = (giveOrTake > 0) ? random.nextInt(giveOrTake*2) : 0;
         final int delaySeconds = (baseMinutes+jitterMinutes)*60;
         nextTime = timeNow + delaySeconds;
      }
   }

   /**
    * Trims before parsing, so surrounding spaces do not count against the value; text must not be
    * null, which the callers check first.
    */
   private boolean isNumeric(String text) {
      try {
         Integer.parseInt(text.trim());
      } catch (NumberFormatException oops) {
         return false;
      }
      return true;
   }

   /**
    * Returns 0 after logging when the text does not parse, which a caller cannot tell apart from a
    * real 0.
    */
   private int toInteger(String text) {
      int number = 0;
      try {
         number = Integer.parseInt( text.trim() );
      } catch (NumberFormatException oops) {
         logger.warning("["+pdfFile.getName()+"] We tried to convert '"+text+"' to a number; it didn't end well.  ");
         logger.warning("["+pdfFile.getName()+"] "+oops.getMessage());
         oops.printStackTrace(System.err);
         number = 0;
      }
      return number;
   }

        
   
   /**
    * Starts broadcasts once a player joins while messages are loaded and, for a newly joined name,
    * postpones the next one by afterJoin minutes.
    */
   @EventHandler
   public void onPlayerJoin(PlayerJoinEvent event) {
      Player player = event.getPlayer();
      if (countGibberish > 0) gibbering = true;

      if (afterJoin > 0) {
         long timeNow = 0;
         timeNow = System.currentTimeMillis()/1000;
         // Only a name different from the previous joiner resets the timer; if the same player
         // joins twice in a row, the pending time stays as it was.
         if (! lastPlayerName.equalsIgnoreCase(player.getName()))
            nextTime = timeNow + (afterJoin*60);
         lastPlayerName = player.getName();
      }
   }

   /**
    * Appends one CSV row per broadcast to a file named by the local date, so a new file starts
    * each day.
    */
   private void logMessage (String villager, String message) {
      long currentUnixTime = 0;
      SimpleDateFormat mySdfDate = null;
      SimpleDateFormat mySdfTime = null;
      Date messageDateTime = null;
      String messagePrettyDate = null;
      String messagePrettyTime = null;
      boolean logExists = false;

      currentUnixTime = System.currentTimeMillis();
      // Both formats use the JVM default time zone, so the file date and the time column follow
      // the server clock.
      mySdfDate = new SimpleDateFormat("yyyy-MM-dd");
      mySdfTime = new SimpleDateFormat("HH:mm:ss");
      messageDateTime = new Date(currentUnixTime);
      messagePrettyDate = mySdfDate.format(messageDateTime);
      messagePrettyTime = mySdfTime.format(messageDateTime);
      
      String logFileName = null;
      File logFile = null;
      logFileName = "FredashayChatLog-" + messagePrettyDate + ".csv";
      FileOutputStream logStream = null;
      logFile = new File(logFileName);

      try {
         logExists = false;
         // Checked before the stream is opened, since opening in append mode creates the file and
         // it would then always exist.
         if (logFile.exists()) logExists = true;
         logStream = new FileOutputStream(logFile, true);
         if (! logExists) {
            // The header is written only into a new file so that each daily file has exactly one
            // header row.
            writeLogLine(logStream, "Timestamp, Date, Time, Player Name, Player IP, Game World Location, Chat Message, ; ");
         }
         // The player IP column holds the server address and the location column a fixed text,
         // because the speaker is not a real player.
         writeLogLine(logStream,
              currentUnixTime+", "
              + messagePrettyDate+", "
              + messagePrettyTime+", "
              + villager+", "
              + getServer().getIp()+", "
              + "Villager Village"+","
              + "\""+message.replaceAll("\"", "''")+"\",; "
            );
         logStream.close();
      } catch (IOException oops) {
         logger.severe("["+pdfFile.getName()+"] Error writing Chat Log file '"+logFileName+"'. ");
         oops.printStackTrace(System.err);
      }
   }
   
   /**
    * Any write error is logged and swallowed here, so the IOException in the signature never
    * reaches logMessage from a write.
    */
   private void writeLogLine(FileOutputStream fileStream, String output) throws IOException {
      try {
         String newline  = System.getProperty("line.separator");
         output = output + newline;
         byte dataout [] = output.getBytes();
         fileStream.write(dataout, 0, dataout.length);
      } catch (IOException oops) {
         logger.severe("["+pdfFile.getName()+"] Error writing file. ");
         oops.printStackTrace(System.err);
      }
   }

}
