import javax.microedition.lcdui.Graphics;

/**
 * One seat at the table: 0 the local player at the bottom, 1 right, 2 left, 3 top.
 */
public final class Player {
   /**
    * The hand, sorted by value and so by rank.
    */
   public int[] cards = new int[0];
   public int cardCount = 0;
   /**
    * Cards revealed so far while dealing.
    */
   public byte shownCards = 0;
   public int points;
   public int pointsChange = 0;
   public int roleId;
   public String chatText = null;
   /**
    * Plays made this round, for the spring.
    */
   public int plays = 0;
   private final int seat;
   private int chatTicks = 0;
   private Animation figure = null;

   public Player(int seat, int roleId, int points) {
      this.seat = seat;
      this.roleId = roleId;
      this.points = points;
   }

   /**
    * Shows the role's phrase of a DoudizhuCanvas.chatPhrases group for about two seconds.
    */
   public final void say(int group) {
      this.chatText = DoudizhuCanvas.chatPhrases[group][this.roleId];
      this.chatTicks = 20;
   }

   /**
    * The chat countdown, once a frame.
    */
   public final void update() {
      if (this.chatTicks > 0 && --this.chatTicks == 0) {
         this.chatText = null;
      }
   }

   /**
    * The role's figure (animation 55 + roleId) at the seat; the right seat faces left.
    */
   public final void draw(Graphics g) {
      if (this.figure == null) {
         this.figure = new Animation();
         this.figure.load(AnimationStore.animations[55 + this.roleId], 0);
      }

      if (this.seat == 1) {
         this.figure.draw(g, 290, 138, true);
      } else if (this.seat == 2) {
         this.figure.draw(g, 30, 138, false);
      } else if (this.seat == 3) {
         this.figure.draw(g, 160, 100, false);
      }
   }

   public final void setCards(int[] values) {
      this.cards = values;
      this.cardCount = values.length;

      // Insertion sort by value.
      for(int i = 1; i < values.length; ++i) {
         int v = values[i];
         int j = i - 1;
         while(j >= 0 && values[j] > v) {
            values[j + 1] = values[j];
            --j;
         }

         values[j + 1] = v;
      }
   }

   public final void add(int value) {
      int[] next = new int[this.cardCount + 1];
      System.arraycopy(this.cards, 0, next, 0, this.cardCount);
      next[this.cardCount] = value;
      this.setCards(next);
   }

   /**
    * Removes the cards at these indices and returns their values, sorted.
    */
   public final int[] take(byte[] indices) {
      boolean[] gone = new boolean[this.cardCount];
      int[] taken = new int[indices.length];

      for(int i = 0; i < indices.length; ++i) {
         gone[indices[i]] = true;
      }

      int[] rest = new int[this.cardCount - indices.length];
      int r = 0;
      int t = 0;

      for(int i = 0; i < this.cardCount; ++i) {
         if (gone[i]) {
            taken[t++] = this.cards[i];
         } else {
            rest[r++] = this.cards[i];
         }
      }

      this.setCards(rest);
      return taken;
   }
}
