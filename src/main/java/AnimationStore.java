import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the animation entries read from /animation.bin, each an array of actions, each action an
 * array of frames, each frame the parts it draws, seven shorts a part: image, sx, sy, w, h, dx, dy
 * (the w x h region at sx, sy of the image, drawn with its top left at dx, dy from the point the
 * animation is drawn at).
 *
 * File format, all numbers big-endian:
 *   u2 imageCount, then imageCount names (writeUTF), each the resource /name.png;
 *   u2 entryCount (86), then for each entry id in order: s4 byteLength and the entry:
 *     u1 actionCount; for each action: u1 frameCount; for each frame: u1 partCount;
 *     for each part: u1 image index, then s2 sx, sy, w, h, dx, dy.
 */
public final class AnimationStore {
   public static short[][][][] animations = new short[86][][][];
   /**
    * Per image of the file's table: its name while a loaded entry draws it, otherwise null.
    */
   public static String[] imageData = new String[0];
   private static String[] imageNames = new String[0];

   private AnimationStore() {
   }

   /**
    * Reads the entries with these ids from /file, leaving the others as they are.
    */
   public static synchronized void load(String file, int[] ids) {
      try {
         InputStream in = AnimationStore.class.getResourceAsStream("/" + file);
         DataInputStream is = new DataInputStream(in);
         imageNames = new String[is.readUnsignedShort()];

         for(int i = 0; i < imageNames.length; ++i) {
            imageNames[i] = is.readUTF();
         }

         int count = is.readUnsignedShort();

         for(int id = 0; id < count; ++id) {
            byte[] bytes = new byte[is.readInt()];
            is.readFully(bytes);
            if (contains(ids, id)) {
               animations[id] = parse(new DataInputStream(new ByteArrayInputStream(bytes)));
            }
         }

         is.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      updateImageData();
   }

   /**
    * Drops the entries with these ids.
    */
   public static synchronized void release(int[] ids) {
      for(int i = 0; i < ids.length; ++i) {
         animations[ids[i]] = null;
      }

      updateImageData();
   }

   private static short[][][] parse(DataInputStream is) throws IOException {
      short[][][] entry = new short[is.readUnsignedByte()][][];

      for(int a = 0; a < entry.length; ++a) {
         entry[a] = new short[is.readUnsignedByte()][];

         for(int f = 0; f < entry[a].length; ++f) {
            short[] parts = new short[is.readUnsignedByte() * 7];

            for(int p = 0; p < parts.length; ++p) {
               parts[p] = p % 7 == 0 ? (short)is.readUnsignedByte() : is.readShort();
            }

            entry[a][f] = parts;
         }
      }

      return entry;
   }

   private static void updateImageData() {
      String[] data = new String[imageNames.length];

      for(int id = 0; id < animations.length; ++id) {
         short[][][] entry = animations[id];

         for(int a = 0; entry != null && a < entry.length; ++a) {
            for(int f = 0; f < entry[a].length; ++f) {
               for(int p = 0; p < entry[a][f].length; p += 7) {
                  data[entry[a][f][p]] = imageNames[entry[a][f][p]];
               }
            }
         }
      }

      imageData = data;
   }

   private static boolean contains(int[] ids, int id) {
      for(int i = 0; i < ids.length; ++i) {
         if (ids[i] == id) {
            return true;
         }
      }

      return false;
   }
}
