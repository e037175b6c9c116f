import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Plays one AnimationStore entry: the current action's frames, one per draw, looping.
 */
public final class Animation {
   public int action;
   private short[][][] data;
   private int frame;
   private boolean finished;

   public final void load(short[][][] entry, int action) {
      this.setData(entry);
      this.setAction(action);
   }

   public final void setData(short[][][] entry) {
      this.data = entry;
      this.frame = 0;
      this.finished = false;
   }

   /**
    * Starts the action again from its first frame.
    */
   public final void setAction(int action) {
      this.action = action;
      this.frame = 0;
      this.finished = false;
   }

   /**
    * Draws the current frame, then moves to the next; after the last it starts over.
    */
   public final void draw(Graphics g, int x, int y, boolean flipped) {
      this.drawFrame(g, this.frame, x, y, flipped);
      if (this.data != null && this.action >= 0 && this.action < this.data.length) {
         if (this.frame >= this.data[this.action].length - 1) {
            this.finished = true;
            this.frame = 0;
         } else {
            ++this.frame;
         }
      }
   }

   /**
    * Draws the given frame of the current action; flipped mirrors it around x.
    */
   public final void drawFrame(Graphics g, int frame, int x, int y, boolean flipped) {
      if (this.data == null || this.action < 0 || this.action >= this.data.length || frame >= this.data[this.action].length) {
         return;
      }

      short[] parts = this.data[this.action][frame];
      Image[] images = ImagePool.images;

      for(int p = 0; p < parts.length; p += 7) {
         Image img = parts[p] < images.length ? images[parts[p]] : null;
         if (img != null) {
            int w = parts[p + 3];
            int px = flipped ? x - parts[p + 5] - w : x + parts[p + 5];
            g.drawRegion(img, parts[p + 1], parts[p + 2], w, parts[p + 4], flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, px, y + parts[p + 6], 0);
         }
      }
   }

   /**
    * True once the last frame of the action has been drawn.
    */
   public final boolean isFinished() {
      return this.finished;
   }
}
