import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static drawing, loading and text helpers for the canvas.
 */
public final class Utils {
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   private static final Random rand = new Random();

   private Utils() {
   }

   /**
    * Loads /name.png, or returns null when it cannot be read.
    */
   public static Image loadImage(String name) {
      try {
         return Image.createImage("/" + name + ".png");
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * A number in 0..n-1.
    */
   public static int random(int n) {
      return rand.nextInt(n);
   }

   /**
    * Breaks at every '&' and wraps each piece to width. Always returns at least one line.
    */
   public static String[] splitLines(String text, Font f, int width) {
      Vector lines = new Vector();
      int start = 0;

      while(true) {
         int end = text.indexOf('&', start);
         String piece = end == -1 ? text.substring(start) : text.substring(start, end);
         // Adds the piece in as many lines as width needs, at least one character a line.
         while(f.stringWidth(piece) > width && piece.length() > 1) {
            int n = piece.length() - 1;
            while(n > 1 && f.substringWidth(piece, 0, n) > width) {
               --n;
            }

            lines.addElement(piece.substring(0, n));
            piece = piece.substring(n);
         }

         lines.addElement(piece);
         if (end == -1) {
            break;
         }

         start = end + 1;
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
      if (img != null) {
         g.drawImage(img, x, y, anchor);
      }
   }

   public static void drawTopLeft(Graphics g, Image img, int x, int y) {
      drawImage(g, img, x, y, 0);
   }

   /**
    * Shows the w x h window of img at sx, sy, placed at x, y. The window may run past the image's
    * edges: it clips to x, y, w, h and draws the whole image at x - sx, y - sy.
    */
   public static void drawRegion(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
      if (img == null) {
         return;
      }

      int cx = g.getClipX();
      int cy = g.getClipY();
      int cw = g.getClipWidth();
      int ch = g.getClipHeight();
      g.clipRect(x, y, w, h);
      g.drawImage(img, x - sx, y - sy, 0);
      g.setClip(cx, cy, cw, ch);
   }

   /**
    * The same window as drawRegion, rotated by degrees (0, 90, 180 or 270), with its top left at
    * x, y. The window is cut to the image's bounds.
    */
   public static void drawRegionTransformed(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int degrees) {
      if (img == null) {
         return;
      }

      w = Math.min(w, img.getWidth() - sx);
      h = Math.min(h, img.getHeight() - sy);
      int transform = degrees == 90 ? Sprite.TRANS_ROT90 : degrees == 180 ? Sprite.TRANS_ROT180 : degrees == 270 ? Sprite.TRANS_ROT270 : Sprite.TRANS_NONE;
      g.drawRegion(img, sx, sy, w, h, transform, x, y, 0);
   }

   /**
    * Digits are cut from a strip of twelve cells, digitWidth wide: 0..9, then '+' and '-'. gap
    * (0 or 1) is the number of pixels left between digits. align 0 starts the number at x, 1 ends
    * it at x, 2 centres it on x. A negative value always shows '-'; signed adds '+' to a positive
    * one.
    */
   public static void drawNumber(Graphics g, Image img, int value, int x, int y, int digitWidth, int gap, int align, boolean signed) {
      if (img == null) {
         return;
      }

      String digits = Integer.toString(Math.abs(value));
      int sign = value < 0 ? 11 : signed && value > 0 ? 10 : -1;
      int count = digits.length() + (sign == -1 ? 0 : 1);
      int step = digitWidth + gap;
      int width = count * step - gap;
      if (align == 1) {
         x -= width;
      } else if (align == 2) {
         x -= width >> 1;
      }

      if (sign != -1) {
         drawRegion(g, img, x, y, sign * digitWidth, 0, digitWidth, img.getHeight());
         x += step;
      }

      for(int i = 0; i < digits.length(); ++i) {
         drawRegion(g, img, x + i * step, y, (digits.charAt(i) - '0') * digitWidth, 0, digitWidth, img.getHeight());
      }
   }

   /**
    * Text in color with a one-pixel border in borderColor.
    */
   public static void drawText(Graphics g, String text, int x, int y, int color, int borderColor, int anchor) {
      g.setFont(font);
      g.setColor(borderColor);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   public static void drawString(Graphics g, String text, int x, int y, int anchor, int color) {
      g.setFont(font);
      g.setColor(color);
      g.drawString(text, x, y, anchor);
   }

   public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
      g.setColor(color);
      g.fillRect(x, y, w, h);
   }

   /**
    * Blends argb, alpha included, over the area.
    */
   public static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
      int[] rgb = new int[w * h];

      for(int i = 0; i < rgb.length; ++i) {
         rgb[i] = argb;
      }

      g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, 0);
   }
}
