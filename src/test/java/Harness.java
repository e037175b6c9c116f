import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator's headless host and drives it with keys.
 */
final class Harness {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
   static DoudizhuCanvas canvas;
   static GameLogic game;

   private Harness() {
   }

   /**
    * Starts the MIDlet and waits for the sound prompt (15) that follows the logo and loading.
    */
   static synchronized void start() {
      if (canvas == null) {
         new Thread(() -> Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "320", "240", "GameMidlet"})).start();
         waitFor(() -> GameLogic.state == 15, 60000);
         canvas = DoudizhuCanvas.getInstance();
         game = (GameLogic)get(canvas, "game");
         settle();
      }
   }

   /**
    * Waits until no transition runs.
    */
   static void settle() {
      waitFor(() -> !(Boolean)get(canvas, "transitioning") && GameLogic.pendingState == -1, 30000);
   }

   /**
    * Presses and releases a key, and waits until the loop has handled it and drawn a frame.
    */
   static void press(int key) {
      canvas.keyPressed(key);
      canvas.keyReleased(key);
      waitFor(() -> (Integer)get(canvas, "pendingKey") == 0, 5000);
      sleep(150);
   }

   /**
    * Waits for a state change and the transition that brings it.
    */
   static void waitState(int state) {
      waitFor(() -> GameLogic.state == state, 60000);
      settle();
   }

   static void waitFor(BooleanSupplier condition, long millis) {
      long end = System.currentTimeMillis() + millis;
      while(!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out in state " + GameLogic.state);
         }

         sleep(20);
      }
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   static Object get(Object target, String name) {
      try {
         Field f = target.getClass().getDeclaredField(name);
         f.setAccessible(true);
         return f.get(target);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   /**
    * Calls a private method of GameLogic with int arguments.
    */
   static Object call(String name, int... args) {
      try {
         Class<?>[] types = new Class<?>[args.length];
         Object[] values = new Object[args.length];
         for(int i = 0; i < args.length; ++i) {
            types[i] = int.class;
            values[i] = args[i];
         }

         Method m = GameLogic.class.getDeclaredMethod(name, types);
         m.setAccessible(true);
         return m.invoke(game, values);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   static void set(Object target, String name, Object value) {
      try {
         Field f = target.getClass().getDeclaredField(name);
         f.setAccessible(true);
         f.set(target, value);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }
}
