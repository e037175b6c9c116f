/*
 * Drives one running MIDlet through its sound prompt, main menu, setup, help pages and the exit
 * and interruption overlays, and checks text splitting. The tests run in name order on that shared
 * MIDlet, each starting where the last one ended, mostly on the main menu (state 2). The z_ test
 * quits the MIDlet, so it must sort last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the menu screens, through the real MIDlet. The last test quits it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   @BeforeClass
   public static void start() {
      Harness.start();
   }

   /**
    * Waits out the menu's movement so the next press and index check see the settled item.
    */
   private static void moveMenu(int key) {
      Harness.press(key);
      Harness.waitFor(() -> !Harness.canvas.menuMoving, 5000);
   }

   /**
    * Moves the main menu to item and confirms it.
    */
   private static void open(int item) {
      // Steps only rightwards, wrapping after the last item: going from item 3 to item 1 takes
      // three presses (4, 0, 1).
      while(Harness.canvas.mainMenuIndex != item) {
         moveMenu(Harness.RIGHT);
      }

      Harness.press(Harness.FIRE);
   }

   @Test
   public void a_soundPromptLeftSoftKeyTurnsSoundOnAndOpensMainMenu() {
      assertEquals(15, GameLogic.state);
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitState(2);
      assertTrue(Sound.enabled);
   }

   @Test
   public void b_mainMenuMovesThroughFiveItemsAndOpensEach() {
      // Starting from item 0, LEFT wraps to the last item, 4, and RIGHT wraps back.
      moveMenu(Harness.LEFT);
      assertEquals(4, Harness.canvas.mainMenuIndex);
      moveMenu(Harness.RIGHT);
      assertEquals(0, Harness.canvas.mainMenuIndex);
      // Item 4, the exit overlay, is left to the e_ test.
      int[] screens = {4, 18, 16, 17};

      for(int item = 0; item < screens.length; ++item) {
         open(item);
         assertEquals(screens[item], GameLogic.state);
         Harness.press(Harness.SOFT_RIGHT);
         assertEquals(2, GameLogic.state);
      }
   }

   @Test
   public void c_setupTogglesSoundMusicAndEffect() {
      open(1);
      // Each FIRE flips the setting of the row under the cursor; the first row is flipped twice so
      // that sound ends up on.
      Harness.press(Harness.FIRE);
      assertFalse(Sound.enabled);
      Harness.press(Harness.FIRE);
      assertTrue(Sound.enabled);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      assertTrue(Harness.canvas.musicOn);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      assertTrue(Harness.canvas.effectOn);
      // The cursor wraps over three rows: DOWN from row 2 gives 0, and UP gives 2 again.
      Harness.press(Harness.DOWN);
      assertEquals(0, Harness.canvas.setupIndex);
      Harness.press(Harness.UP);
      assertEquals(2, Harness.canvas.setupIndex);
      Harness.press(Harness.SOFT_RIGHT);
      assertEquals(2, GameLogic.state);
   }

   @Test
   public void d_helpPagesClampAtBothEnds() {
      open(2);
      // Seven lines a page, rounded up: 15 lines give 14 / 7 + 1 = 3 pages.
      int pages = (Utils.splitLines(Harness.canvas.helpText, DoudizhuCanvas.smallFont, 170).length - 1) / 7 + 1;
      assertTrue(pages > 1);
      Harness.press(Harness.LEFT);
      assertEquals(0, Harness.canvas.pageIndex);

      for(int i = 0; i < pages + 1; ++i) {
         Harness.press(Harness.RIGHT);
      }

      assertEquals(pages - 1, Harness.canvas.pageIndex);
      Harness.press(Harness.SOFT_RIGHT);
      // Item 3 opens at page 0 and has only one page, so RIGHT leaves it there.
      open(3);
      assertEquals(0, Harness.canvas.pageIndex);
      Harness.press(Harness.RIGHT);
      assertEquals(0, Harness.canvas.pageIndex);
      Harness.press(Harness.SOFT_RIGHT);
      assertEquals(2, GameLogic.state);
   }

   @Test
   public void e_exitNoStaysAndTheCursorClamps() {
      open(4);
      assertTrue(Harness.game.overlayShowing);
      assertEquals(4, Harness.game.overlayType);
      // Two RIGHT presses show that the index stops at 1 rather than wrapping; FIRE on it closes
      // the overlay and keeps the MIDlet alive.
      Harness.press(Harness.RIGHT);
      Harness.press(Harness.RIGHT);
      assertEquals(1, Harness.game.overlayIndex);
      assertEquals(1, Harness.canvas.menuCursor.action);
      Harness.press(Harness.FIRE);
      assertFalse(Harness.game.overlayShowing);
      assertTrue(GameMidlet.alive);
      assertEquals(2, GameLogic.state);
   }

   @Test
   public void f_interruptionAsksToContinueAndLeftSoftKeyResumes() {
      Harness.canvas.hideNotify();
      assertEquals(21, Harness.game.overlayType);
      assertFalse(DoudizhuCanvas.running);
      Harness.press(Harness.SOFT_LEFT);
      assertFalse(Harness.game.overlayShowing);
      assertTrue(DoudizhuCanvas.running);
   }

   @Test
   public void g_textBreaksAtEveryAmpersandAndWrapsToWidth() {
      // Adjacent ampersands give an empty line, empty text gives one empty line, and six equal
      // characters at the width of two give three lines.
      assertArrayEquals(new String[]{"a", "", "b"}, Utils.splitLines("a&&b", Utils.font, 100));
      assertArrayEquals(new String[]{""}, Utils.splitLines("", Utils.font, 100));
      String[] lines = Utils.splitLines("\u4e00\u4e00\u4e00\u4e00\u4e00\u4e00", Utils.font, Utils.font.stringWidth("\u4e00\u4e00"));
      assertArrayEquals(new String[]{"\u4e00\u4e00", "\u4e00\u4e00", "\u4e00\u4e00"}, lines);
   }

   @Test
   public void z_interruptionRightSoftKeyQuits() {
      Harness.canvas.hideNotify();
      Harness.press(Harness.SOFT_RIGHT);
      assertFalse(GameMidlet.alive);
   }
}
