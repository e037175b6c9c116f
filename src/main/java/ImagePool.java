import javax.microedition.lcdui.Image;

/**
 * The images that animation frames draw, indexed as in the image table of /animation.bin.
 */
public final class ImagePool {
   public static Image[] images = new Image[0];

   private ImagePool() {
   }

   /**
    * Loads each named image not loaded yet and drops those whose name is null.
    */
   public static synchronized void load(String[] names) {
      Image[] next = new Image[names.length];

      for(int i = 0; i < names.length; ++i) {
         if (names[i] != null) {
            next[i] = i < images.length && images[i] != null ? images[i] : Utils.loadImage(names[i]);
         }
      }

      images = next;
   }
}
