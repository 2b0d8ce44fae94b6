package BelriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Each test runs in the server's folder, target/server, which it empties first; every start of
// the stand-in server loads the plug-in afresh from target/classes, as from its jar.
public class MyPluginTest {

   private static final Logger minecraft = Logger.getLogger("Minecraft");
   private final List<LogRecord> logged = new ArrayList<>();
   private final Handler logHandler = new Handler() {
      @Override
      public void publish(LogRecord record) {
         logged.add(record);
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
   };
   private final ByteArrayOutputStream console = new ByteArrayOutputStream();
   private PrintStream systemOut = null;
   private Server server = null;

   @BeforeEach
   public void emptyServerFolder() {
      for (File file : new File(".").listFiles()) file.delete();
      minecraft.addHandler(logHandler);
      systemOut = System.out;
      System.setOut(new PrintStream(console, true, StandardCharsets.UTF_8));
   }

   @AfterEach
   public void stopServer() throws Exception {
      if (server != null) server.stop();
      System.setOut(systemOut);
      minecraft.removeHandler(logHandler);
   }

   // writes the plug-in's files (null: none) and starts a new server with the plug-in
   private void start(String properties, String gibberish) throws Exception {
      if (server != null) server.stop();
      logged.clear();
      if (properties != null) Files.writeString(Path.of("BelriVia.properties"), properties);
      if (gibberish != null) Files.writeString(Path.of("BelriVia.txt"), gibberish);
      server = new Server();
      server.load(new File("../classes"));
   }

   private boolean wasLogged(Level level, String text) {
      return logged.stream().anyMatch(record -> record.getLevel() == level && record.getMessage().contains(text));
   }

   // a join, then one 100-tick check of the plug-in; what the console showed meanwhile
   private String joinAndWaitForCheck() throws Exception {
      server.command("join Alex");
      Thread.sleep(5500);
      return console.toString(StandardCharsets.UTF_8);
   }

   @Test
   public void firstStartWritesDefaultSettingsAndSampleGibberish() throws Exception {
      start(null, null);
      List<String> settings = Files.readAllLines(Path.of("BelriVia.properties"));
      assertTrue(settings.containsAll(List.of("FREQUENCY=60", "GIVEORTAKE=10", "AFTERJOIN=2", "NAMECOLOR=\\ ")), settings.toString());
      assertEquals(List.of("There are 10 types of people in the world: those who understand binary, and those who don't. ",
            "I can't make purple cats, but I can make cats purple. ",
            "I got a zombie army and you can't harm me! "), Files.readAllLines(Path.of("BelriVia.txt")));
      assertEquals("", joinAndWaitForCheck());
   }

   @Test
   public void enableReportsTheSettingsRead() throws Exception {
      start("FREQUENCY=30\nGIVEORTAKE=5\nAFTERJOIN=3\nNAMECOLOR=lightgreen\n", null);
      assertTrue(wasLogged(Level.INFO, "[BelriVia] Frequency of villager gibberish is 30 minutes, give or take 5 minutes. "));
      assertTrue(wasLogged(Level.INFO, "[BelriVia] Villager gibberish will also occur 3 minutes after a player joins the game. "));
      assertTrue(wasLogged(Level.INFO, "[BelriVia] Name color is 'lightgreen'. "));
   }

   // blank lines are skipped and lines trimmed, so villager N speaks "line N"
   @Test
   public void joinBringsABroadcastAtTheNextCheck() throws Exception {
      start("FREQUENCY=1\nGIVEORTAKE=0\nAFTERJOIN=0\nNAMECOLOR=darkred\n", "  line 1  \n\n\tline 2 \n");
      String shown = joinAndWaitForCheck();
      assertTrue(shown.matches("<\u00a74Villager #([12])\u00a7r> line \\1 \\R"), shown);
   }

   @Test
   public void broadcastIsAddedToTheDaysChatLog() throws Exception {
      Files.writeString(Path.of("server.properties"), "server-ip=localhost\n");
      start("FREQUENCY=1\nGIVEORTAKE=0\nAFTERJOIN=0\n", "He said \"hrm\".\n");
      joinAndWaitForCheck();
      String today = LocalDate.now().toString();
      List<String> log = Files.readAllLines(Path.of("FredashayChatLog-"+today+".csv"));
      assertEquals(2, log.size());
      assertEquals("Timestamp, Date, Time, Player Name, Player IP, Game World Location, Chat Message, ; ", log.get(0));
      assertTrue(log.get(1).matches("\\d+, "+today+", \\d\\d:\\d\\d:\\d\\d, Villager #1, localhost, Villager Village,\"He said ''hrm''.\",; "), log.get(1));
   }

   @Test
   public void joinWithAfterJoinBringsNoBroadcastAtTheNextCheck() throws Exception {
      start("FREQUENCY=1\nGIVEORTAKE=0\nAFTERJOIN=1\n", "Hrm.\n");
      assertEquals("", joinAndWaitForCheck());
   }

   @Test
   public void nameColorTakesNamesAndAliasesAndWarnsOfUnknownOnes() throws Exception {
      List<String[]> named = new ArrayList<>();
      for (String name : "black darkaqua darkblue darkgray darkgreen darkpurple darkred darkyellow lightaqua lightblue lightgray lightgreen lightpurple lightred lightyellow white".split(" ")) {
         named.add(new String[] {name, name});
      }
      named.addAll(List.of(new String[] {"grey", "lightgray"}, new String[] {"violet", "lightpurple"}, new String[] {"gold", "darkyellow"},
            new String[] {"cyan", "lightaqua"}, new String[] {"magenta", "lightpurple"}));
      for (String[] color : named) {
         start("NAMECOLOR="+color[0]+"\n", null);
         assertTrue(wasLogged(Level.INFO, "[BelriVia] Name color is '"+color[1]+"'. "), color[0]);
      }

      start("NAMECOLOR=\\ \n", null);
      assertFalse(wasLogged(Level.INFO, "Name color"));
      assertFalse(wasLogged(Level.WARNING, "Color"));

      start("NAMECOLOR=pink\n", null);
      assertFalse(wasLogged(Level.INFO, "Name color"));
      assertTrue(wasLogged(Level.WARNING, "[BelriVia] Color 'pink' is not a valid color name."));
   }

   @Test
   public void numbersOutOfRangeAreMendedAndTextLeavesTheDefault() throws Exception {
      start("FREQUENCY=-5\nGIVEORTAKE=0\nAFTERJOIN=-3\n", null);
      assertTrue(wasLogged(Level.INFO, "Frequency of villager gibberish is 1 minutes, give or take 0 minutes. "));
      assertFalse(wasLogged(Level.INFO, "after a player joins"));

      start("FREQUENCY=5\nGIVEORTAKE=9\nAFTERJOIN=often\n", null);
      assertTrue(wasLogged(Level.INFO, "Frequency of villager gibberish is 5 minutes, give or take 4 minutes. "));
      assertTrue(wasLogged(Level.INFO, "Villager gibberish will also occur 2 minutes after a player joins the game. "));
   }

   // blank lines don't count, so one line over the most allowed is one complaint
   @Test
   public void tooMuchGibberishKeepsTheFirstThousandLines() throws Exception {
      start(null, "Hrm.\n\n".repeat(1001));
      assertEquals(1, logged.stream().filter(record -> record.getLevel() == Level.SEVERE
            && record.getMessage().contains("There is too much gibberish in 'BelriVia.txt'.  Maximum 1000 lines")).count());
   }
}
