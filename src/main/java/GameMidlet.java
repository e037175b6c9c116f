import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game logic, hands it to the canvas and shows the logo (state 30).
 */
public final class GameMidlet extends MIDlet {
   /**
    * The canvas loop runs while this is true.
    */
   public static boolean alive = true;
   private GameLogic game = null;

   protected final void startApp() {
      if (this.game == null) {
         alive = true;
         this.game = new GameLogic(this);
         DoudizhuCanvas.getInstance().init(this.game, Display.getDisplay(this));
         DoudizhuCanvas.getInstance().setState((byte)30);
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      DoudizhuCanvas.getInstance().saveGame();
   }

   /**
    * The confirmed exit: saves, ends the canvas loop and closes the MIDlet.
    */
   public final void exit() {
      DoudizhuCanvas.getInstance().saveGame();
      alive = false;
      this.notifyDestroyed();
   }
}
