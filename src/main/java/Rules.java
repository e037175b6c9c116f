/**
 * The card rules of the help text, for three players (one deck) and four (two decks).
 *
 * A card value is 1..54, or 1..108 with two decks; its face is value - 1, or (value - 1) >> 1 with
 * two decks, so the two copies of a face sit side by side. Faces 0..51 are the ranks 3, 4, ..., K,
 * A, 2, four faces a rank; 52 is the small joker and 53 the big one. Ranks run 0 (the 3) .. 12 (the
 * 2), 13 the small joker, 14 the big joker, so a hand sorted by value is sorted by rank.
 *
 * A play is described as {type, main rank, card count}. Runs and planes take their lowest rank as
 * the main rank, the triple-with types the rank of the triple.
 */
public final class Rules {
   public static final int SINGLE = 1;
   public static final int PAIR = 2;
   public static final int TRIPLE = 3;
   public static final int TRIPLE_ONE = 4;
   public static final int TRIPLE_PAIR = 5;
   public static final int STRAIGHT = 6;
   public static final int PAIR_RUN = 7;
   public static final int PLANE = 8;
   public static final int PLANE_ONES = 9;
   public static final int PLANE_PAIRS = 10;
   public static final int BOMB = 11;
   public static final int ROCKET = 12;
   /**
    * The highest rank a run may reach: no 2 or joker in a run.
    */
   private static final int ACE = 11;

   private Rules() {
   }

   public static int rank(int value, boolean four) {
      int face = four ? value - 1 >> 1 : value - 1;
      return face < 52 ? face >> 2 : face - 39;
   }

   public static int[] counts(int[] values, boolean four) {
      int[] c = new int[15];

      for(int i = 0; i < values.length; ++i) {
         ++c[rank(values[i], four)];
      }

      return c;
   }

   /**
    * The play these cards make, or null when they make none.
    */
   public static int[] analyze(int[] values, boolean four) {
      int n = values.length;
      int[] c = counts(values, four);
      if (four ? n == 4 && c[13] == 2 && c[14] == 2 : n == 2 && c[13] == 1 && c[14] == 1) {
         return new int[]{ROCKET, 14, n};
      }

      int lo = -1;
      int hi = -1;
      int distinct = 0;
      int max = 0;

      for(int r = 0; r < 15; ++r) {
         if (c[r] > 0) {
            if (lo < 0) {
               lo = r;
            }

            hi = r;
            ++distinct;
            max = Math.max(max, c[r]);
         }
      }

      if (distinct == 1) {
         // A bomb is four of a rank; with two decks four or more.
         if (n == 4 || four && n > 4) {
            return new int[]{BOMB, lo, n};
         }

         return n <= 3 ? new int[]{n, lo, n} : null;
      }

      // Three with one is for three players only; three with a pair for both.
      if (distinct == 2 && (n == 4 && !four || n == 5)) {
         int t = c[lo] == 3 ? lo : c[hi] == 3 ? hi : -1;
         if (t >= 0) {
            return new int[]{n == 4 ? TRIPLE_ONE : TRIPLE_PAIR, t, n};
         }
      }

      if (hi <= ACE && hi - lo + 1 == distinct) {
         if (max == 1 && n >= 5) {
            return new int[]{STRAIGHT, lo, n};
         }

         if (n == distinct * 2 && max == 2 && distinct >= 3) {
            return new int[]{PAIR_RUN, lo, n};
         }

         if (n == distinct * 3 && max == 3 && distinct >= 2) {
            return new int[]{PLANE, lo, n};
         }
      }

      if (n % 4 == 0 && n >= 8) {
         int s = planeStart(c, n / 4, 1);
         if (s >= 0) {
            return new int[]{PLANE_ONES, s, n};
         }
      }

      if (n % 5 == 0 && n >= 10) {
         int s = planeStart(c, n / 5, 2);
         if (s >= 0) {
            return new int[]{PLANE_PAIRS, s, n};
         }
      }

      return null;
   }

   /**
    * The lowest rank of k consecutive triples whose other cards make k singles (kicker 1) or k
    * pairs (kicker 2), or -1.
    */
   private static int planeStart(int[] c, int k, int kicker) {
      for(int s = ACE - k + 1; s >= 0; --s) {
         boolean ok = true;

         for(int r = 0; r < 15 && ok; ++r) {
            int rest = r >= s && r < s + k ? c[r] - 3 : c[r];
            ok = rest >= 0 && (kicker == 1 || rest % 2 == 0);
         }

         if (ok) {
            return s;
         }
      }

      return -1;
   }

   /**
    * Whether play a may follow play b (null b: a leads). The rocket beats all but a rocket, a bomb
    * beats any other play, a longer bomb beats a shorter one with two decks; otherwise the same
    * type and count with a higher main rank.
    */
   public static boolean beats(int[] a, int[] b, boolean four) {
      if (a == null) {
         return false;
      } else if (b == null || a[0] == ROCKET && b[0] != ROCKET) {
         return true;
      } else if (b[0] == ROCKET) {
         return false;
      } else if (a[0] == BOMB && b[0] != BOMB) {
         return true;
      } else if (a[0] == BOMB && four && a[2] != b[2]) {
         return a[2] > b[2];
      } else {
         return a[0] == b[0] && a[2] == b[2] && a[1] > b[1];
      }
   }

   /**
    * Indices into the sorted hand of a play: with no target the lead a robot makes (the lowest
    * rank not held in a bomb, as a run, a triple with a kicker, a pair or a single; the whole hand
    * when it is one play), otherwise the lowest play that beats the target, bombs and the rocket
    * only when allowed. Null when there is none.
    */
   public static byte[] find(int[] hand, int[] target, boolean four, boolean bombs) {
      if (hand.length == 0) {
         return null;
      }

      int[] c = counts(hand, four);
      int[] want = target == null ? lead(hand, c, four) : follow(c, target, four);
      byte[] idx = want == null ? null : take(hand, want, four);
      if (idx != null && beats(analyze(values(hand, idx), four), target, four)) {
         return idx;
      }

      if (target == null || bombs) {
         // The weakest bomb that does, then the rocket.
         for(int size = 4; size <= (four ? 8 : 4); ++size) {
            for(int r = 0; r < 13; ++r) {
               if (c[r] >= size) {
                  want = new int[15];
                  want[r] = size;
                  idx = take(hand, want, four);
                  if (beats(analyze(values(hand, idx), four), target, four)) {
                     return idx;
                  }
               }
            }
         }

         want = new int[15];
         want[13] = four ? 2 : 1;
         want[14] = want[13];
         if (c[13] >= want[13] && c[14] >= want[14]) {
            return take(hand, want, four);
         }
      }

      return null;
   }

   private static int[] lead(int[] hand, int[] c, boolean four) {
      if (analyze(hand, four) != null) {
         return counts(hand, four);
      }

      for(int r = 0; r < 15; ++r) {
         if (c[r] == 0 || c[r] >= 4 || inRocket(c, r, four)) {
            continue;
         }

         int[] want = new int[15];
         int len = 0;
         while(r + len <= ACE && c[r + len] > 0 && c[r + len] < 3) {
            ++len;
         }

         if (len >= 5) {
            for(int i = 0; i < len; ++i) {
               want[r + i] = 1;
            }
         } else if (c[r] == 3) {
            want[r] = 3;
            int k = four ? -1 : kicker(c, 1, r, -1, null, four);
            if (k < 0) {
               k = kicker(c, 2, r, -1, null, four);
            }

            if (k >= 0) {
               want[k] = Math.min(c[k], 2);
            }
         } else {
            want[r] = c[r];
         }

         return want;
      }

      return null;
   }

   private static int[] follow(int[] c, int[] target, boolean four) {
      int type = target[0];
      int m = target[1];
      int n = target[2];
      int[] want = new int[15];
      if (type <= TRIPLE) {
         // First a rank held exactly so, then one broken up; never one of a bomb or the rocket.
         for(int pass = 0; pass < 2; ++pass) {
            for(int r = m + 1; r < 15; ++r) {
               if ((pass == 0 ? c[r] == n : c[r] > n && c[r] < 4) && !inRocket(c, r, four)) {
                  want[r] = n;
                  return want;
               }
            }
         }
      } else if (type == TRIPLE_ONE || type == TRIPLE_PAIR) {
         for(int r = m + 1; r < 13; ++r) {
            int k = kicker(c, type == TRIPLE_ONE ? 1 : 2, r, -1, null, four);
            if (c[r] == 3 && k >= 0) {
               want[r] = 3;
               want[k] = type == TRIPLE_ONE ? 1 : 2;
               return want;
            }
         }
      } else if (type <= PLANE_PAIRS) {
         int width = type == STRAIGHT ? 1 : type == PAIR_RUN ? 2 : 3;
         int kick = type == PLANE_ONES ? 1 : type == PLANE_PAIRS ? 2 : 0;
         int len = n / (width + kick);

         for(int s = m + 1; s + len - 1 <= ACE; ++s) {
            want = new int[15];
            boolean ok = true;

            for(int i = 0; i < len && ok; ++i) {
               ok = c[s + i] >= width && c[s + i] < 4;
               want[s + i] = width;
            }

            // One kicker for each triple, from the lowest ranks outside the run.
            for(int i = 0; i < len && ok && kick > 0; ++i) {
               int k = kicker(c, kick, s, s + len - 1, want, four);
               ok = k >= 0;
               if (ok) {
                  want[k] = kick;
               }
            }

            if (ok) {
               return want;
            }
         }
      }

      return null;
   }

   /**
    * The lowest rank, outside lo..hi (other than lo when hi is -1), not taken yet, holding at
    * least size cards and not in a bomb or the rocket, or -1.
    */
   private static int kicker(int[] c, int size, int lo, int hi, int[] taken, boolean four) {
      for(int r = 0; r < 15; ++r) {
         boolean outside = hi < 0 ? r != lo : r < lo || r > hi;
         if (outside && c[r] >= size && c[r] < 4 && !inRocket(c, r, four) && (taken == null || taken[r] == 0)) {
            return r;
         }
      }

      return -1;
   }

   private static boolean inRocket(int[] c, int r, boolean four) {
      int need = four ? 2 : 1;
      return r >= 13 && c[13] >= need && c[14] >= need;
   }

   /**
    * Picks, from the lowest card up, as many cards of each rank as want asks for.
    */
   private static byte[] take(int[] hand, int[] want, boolean four) {
      int[] left = new int[15];
      System.arraycopy(want, 0, left, 0, 15);
      byte[] picked = new byte[hand.length];
      int n = 0;

      for(int i = 0; i < hand.length; ++i) {
         int r = rank(hand[i], four);
         if (left[r] > 0) {
            --left[r];
            picked[n++] = (byte)i;
         }
      }

      byte[] idx = new byte[n];
      System.arraycopy(picked, 0, idx, 0, n);
      return idx;
   }

   public static int[] values(int[] hand, byte[] idx) {
      int[] v = new int[idx.length];

      for(int i = 0; i < idx.length; ++i) {
         v[i] = hand[idx[i]];
      }

      return v;
   }
}
