/*
 * Starts the MIDlet, turns sound off at the prompt, sets a known score and quits through the main
 * menu's exit overlay (type 4), then reads that score back from the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Quitting from the main menu, through the real MIDlet.
 */
public class ExitTest {
   @Test
   public void soundOffThenExitYesSavesAndClosesTheMidlet() throws Exception {
      Harness.start();
      Harness.press(Harness.SOFT_RIGHT);
      Harness.waitState(2);
      assertFalse(Sound.enabled);
      Harness.canvas.score = 1234;
      Harness.press(Harness.LEFT);
      Harness.waitFor(() -> !Harness.canvas.menuMoving, 5000);
      Harness.press(Harness.FIRE);
      assertEquals(4, Harness.game.overlayType);
      Harness.press(Harness.FIRE);
      assertFalse(GameMidlet.alive);
      byte[] record = RecordStore.openRecordStore("ddz", false).getRecord(1);
      // The score is the first four bytes of record 1, high byte first: 1234 is stored as 0, 0, 4,
      // 210.
      assertEquals(1234, (record[0] & 255) << 24 | (record[1] & 255) << 16 | (record[2] & 255) << 8 | record[3] & 255);
   }
}
