import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays /sound<id>.wav through MMAPI. Ids 0 and 1 are background music (menus and table) and
 * loop; the others are sound effects (2 a play, 3 a bomb or rocket, 4 the result, 5 bidding
 * starts). Music plays only while musicOn, effects only while effectOn, nothing while !enabled or
 * while the canvas is not running.
 */
public final class Sound {
   public static boolean enabled = false;
   /**
    * The id last started, -1 when nothing plays.
    */
   public static int current = -1;
   private static Player music = null;
   private static Player effect = null;

   private Sound() {
   }

   public static void init() {
      current = -1;
   }

   public static void play(int id) {
      DoudizhuCanvas canvas = DoudizhuCanvas.getInstance();
      boolean isMusic = id < 2;
      if (!enabled || !DoudizhuCanvas.running || !(isMusic ? canvas.musicOn : canvas.effectOn)) {
         // Music that has been switched off stops at the next request for it.
         if (isMusic) {
            stop();
         }

         return;
      }

      if (isMusic && music != null && current == id) {
         return;
      }

      try {
         Player p = Manager.createPlayer(Sound.class.getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
         if (isMusic) {
            stop();
            p.setLoopCount(-1);
            music = p;
         } else {
            close(effect);
            effect = p;
         }

         p.start();
         current = id;
      } catch (Throwable e) {
         // No audio device: the game goes on in silence.
         current = -1;
      }
   }

   public static void stop() {
      close(music);
      close(effect);
      music = null;
      effect = null;
      current = -1;
   }

   private static void close(Player p) {
      if (p != null) {
         try {
            p.close();
         } catch (Throwable e) {
         }
      }
   }
}
