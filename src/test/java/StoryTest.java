/*
 * Drives story mode through the running MIDlet via the shared Harness: key presses move through
 * the intro, the level map, a level's dialog and its match, and canvas and GameLogic fields are
 * read to check each step. JUnit runs the tests in name order and each starts where the one before
 * left the app, so the a_ to g_ prefixes fix that order, and test b puts back the unlockedLevel it
 * raises. The last test reads every level's dialog file and runs each line through the canvas's
 * private line parser by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Story mode through the real MIDlet: intro, map, dialog, a level's match, winning it and the
 * ending; then the dialog files and their parser.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
   /**
    * Starts the MIDlet once for the class; SOFT_LEFT and then state 2 leave it on the main menu
    * that TableTest.gameMenu begins from.
    */
   @BeforeClass
   public static void start() {
      Harness.start();
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitState(2);
   }

   /**
    * From the map: opens the selected level's dialog, skips it and waits for the match.
    */
   private static void openLevel() {
      // FIRE on the map opens the selected level's dialog and NUM0 skips straight to the match,
      // state 3; seat 0 is then made landlord so the round can be won at once.
      Harness.press(Harness.FIRE);
      assertTrue(Harness.canvas.dialogShowing);
      Harness.press(DoudizhuCanvas.KEY_NUM0);
      Harness.waitState(3);
      TableTest.becomeLandlord();
   }

   /**
    * Wins the round at once, with the opponents left with these points first.
    */
   private static void winWith(int points) {
      // Seats 1 and up are the opponents, whose remaining points decide whether the level is won:
      // test d passes 100 and the level stays unwon, tests e and f pass 1 and it is won.
      for(int i = 1; i < Harness.game.playerCount; ++i) {
         Harness.game.players[i].points = points;
      }

      TableTest.winAtOnce();
   }

   @Test
   public void a_theFirstVisitPlaysTheIntroThenOpensTheMap() {
      // Game menu item 0 is story mode; with nothing unlocked it first shows state 22 and then
      // reaches the map, state 21.
      TableTest.gameMenu(0);
      assertEquals(22, GameLogic.state);
      assertEquals(0, Harness.canvas.unlockedLevel);
      Harness.waitState(21);
      assertEquals(1, Harness.game.mode);
      assertEquals(0, Harness.canvas.selectedMap);
   }

   @Test
   public void b_theMapCursorStaysWithinTheUnlockedLevels() {
      // RIGHT cannot pass unlockedLevel; raising it to 1 lets the cursor reach level 1, and a
      // second RIGHT stops there.
      Harness.press(Harness.RIGHT);
      assertEquals(0, Harness.canvas.selectedMap);
      Harness.canvas.unlockedLevel = 1;
      Harness.press(Harness.RIGHT);
      Harness.press(Harness.RIGHT);
      assertEquals(1, Harness.canvas.selectedMap);
      Harness.press(Harness.LEFT);
      assertEquals(0, Harness.canvas.selectedMap);
      // Put back so the later tests start with only level 0 open.
      Harness.canvas.unlockedLevel = 0;
   }

   @Test
   public void c_theDialogTypesAdvancesAndOpensTheLevelsMatch() {
      Harness.press(Harness.FIRE);
      assertTrue(Harness.canvas.dialogShowing);
      assertEquals(4, Harness.canvas.dialogLines.length);
      Harness.waitFor(() -> Harness.canvas.charCount > 0, 5000);
      Harness.press(Harness.FIRE);
      assertTrue(Harness.canvas.dialogTyped);
      Harness.press(Harness.FIRE);
      assertEquals(1, Harness.canvas.dialogLineIndex);
      Harness.press(Harness.FIRE);
      Harness.press(Harness.FIRE);
      assertEquals(1, Harness.canvas.dialogIndex);
      // SOFT_RIGHT skips the rest of the dialog; the level's match has three players with fixed
      // roles and points, and its backdrop comes from map 0's entry.
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitState(3);
      GameLogic g = Harness.game;
      assertEquals(3, g.playerCount);
      assertEquals(6, g.players[1].roleId);
      assertEquals(10, g.players[1].points);
      assertEquals(7, g.players[2].roleId);
      assertEquals(Harness.canvas.mapBackdrops[0], Harness.canvas.backdropAnim.action);
   }

   @Test
   public void d_leavingAnUnwonMatchReturnsToTheMapWithoutUnlocking() {
      TableTest.becomeLandlord();
      winWith(100);
      // On the results screen LEFT then FIRE leaves; since the opponents kept points, the map
      // returns with nothing unlocked and no dialog open.
      Harness.press(Harness.LEFT);
      Harness.press(Harness.FIRE);
      Harness.waitState(21);
      assertEquals(0, Harness.canvas.unlockedLevel);
      assertFalse(Harness.canvas.dialogShowing);
   }

   @Test
   public void e_winningTheLevelUnlocksAndSavesTheNext() throws Exception {
      openLevel();
      // One opponent with points left: the level goes on.
      Harness.game.players[1].points = -5;
      Harness.game.players[2].points = 50;
      TableTest.winAtOnce();
      assertEquals(0, Harness.canvas.unlockedLevel);
      // RIGHT then FIRE continues with another round of the same level, where seat 0 has to bid
      // again.
      Harness.press(Harness.RIGHT);
      Harness.press(Harness.FIRE);
      TableTest.becomeLandlord();
      winWith(1);
      // Winning unlocks level 1 and has already written it to byte 4 of record 1 in the "ddz"
      // record store before the results are left.
      assertEquals(1, Harness.canvas.unlockedLevel);
      assertEquals(1, RecordStore.openRecordStore("ddz", false).getRecord(1)[4]);
      // Leaving the results puts the map cursor on the newly opened level, with no dialog open.
      Harness.press(Harness.FIRE);
      Harness.waitState(21);
      assertEquals(1, Harness.canvas.selectedMap);
      assertFalse(Harness.canvas.dialogShowing);
   }

   @Test
   public void f_theLastLevelEndsWithTheEndingAndTheMainMenu() {
      // Jumps to level 11, the last, by setting the canvas fields directly; its first opponent
      // starts with 200 points.
      Harness.canvas.unlockedLevel = 11;
      Harness.canvas.selectedMap = 11;
      openLevel();
      assertEquals(3, Harness.game.playerCount);
      assertEquals(200, Harness.game.players[1].points);
      winWith(1);
      // Leaving a won last level shows the ending, state 23, and then the main menu, state 2.
      Harness.press(Harness.FIRE);
      Harness.waitState(23);
      Harness.waitState(2);
   }

   /**
    * splitDialogLine is private and static, so it is reached by reflection and invoked with a null
    * receiver.
    */
   private static String[] split(String line) throws Exception {
      Method m = DoudizhuCanvas.class.getDeclaredMethod("splitDialogLine", String.class);
      m.setAccessible(true);
      return (String[])m.invoke(null, line);
   }

   @Test
   public void g_everyDialogFileParsesIntoEntriesTheMapCanShow() throws Exception {
      // Each bracketed field becomes one entry, and an '&' inside a field, here the text, splits
      // it into separate entries.
      assertArrayEquals(new String[]{"1", "0", "0", "N", "Hi", "there"}, split("[1][0][0][N][Hi&there]"));
      for(int level = 0; level < 12; ++level) {
         // Reads the whole resource byte by byte and decodes it as UTF-8; a missing file makes
         // getResourceAsStream return null and the first read throw.
         InputStream in = StoryTest.class.getResourceAsStream("/dialog/dialog" + level + ".txt");
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         for(int b; (b = in.read()) != -1; ) {
            out.write(b);
         }

         String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
         // String.split drops trailing empty strings, so the required final newline adds no empty
         // line to check.
         assertTrue(text.endsWith("\n"));
         for(String line : text.split("\n")) {
            String[] entry = split(line.trim());
            assertTrue(line, entry.length >= 5);
            // Fields 0 and 1 must parse as bytes, with field 0 a portrait in 0 to 8, field 2 must
            // be 0 or 1, and each text piece from field 4 on must be non-empty.
            int portrait = Byte.parseByte(entry[0]);
            Byte.parseByte(entry[1]);
            assertTrue(line, portrait >= 0 && portrait <= 8);
            assertTrue(line, "0".equals(entry[2]) || "1".equals(entry[2]));
            for(int i = 4; i < entry.length; ++i) {
               assertNotEquals(line, "", entry[i]);
            }
         }
      }
   }
}
