/*
 * Checks Rules through its public entry points: analyze turns card values into a {type, key rank,
 * card count} triple or null, beats compares two such triples, and find picks the hand indices a
 * robot or the hint would play, which values maps back to card values. Every case builds its cards
 * with cards(), so the tests rely on that encoding matching the one Rules decodes. The four flag
 * switches both the encoding and the two-deck rules for each call.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The combinations of the help text, what beats what, and the plays the robots and the hint find.
 * Ranks: 0 is the 3, 11 the A, 12 the 2, 13 and 14 the jokers.
 */
public class RulesTest {
   /**
    * Card values for ranks: one deck (three players), or two (four players, the copies in turn).
    */
   private static int[] cards(boolean four, int... ranks) {
      // Counts how many copies of each rank have been handed out so far, so repeated ranks get
      // distinct suits or deck copies.
      int[] used = new int[15];
      int[] v = new int[ranks.length];
      for(int i = 0; i < ranks.length; ++i) {
         int r = ranks[i];
         int n = used[r]++;
         // Ranks below 13 take four faces each, r * 4 plus the suit; with two decks each face is
         // used twice, so n / 2 picks the suit. Jokers follow the 52 faces: rank 13 becomes face
         // 52 and rank 14 face 53.
         int face = r < 13 ? r * 4 + (four ? n / 2 : n) : r + 39;
         // One deck: value is face + 1, so the first card of rank 5 is 5 * 4 + 1 = 21 and the
         // jokers are 53 and 54. Two decks: the two copies of a face sit next to each other at
         // face * 2 + 1 and face * 2 + 2, so the eight rank-0 cards are 1 to 8 and the jokers 105
         // to 108.
         v[i] = four ? face * 2 + 1 + n % 2 : face + 1;
      }

      return v;
   }

   /**
    * Analyzes the cards for these ranks under the chosen deck rules; null means the selection is
    * not a legal play.
    */
   private static int[] play(boolean four, int... ranks) {
      return Rules.analyze(cards(four, ranks), four);
   }

   @Test
   public void threePlayerCombinations() {
      // The middle number is the key rank: the triple's rank for the triple-with-kicker types, the
      // lowest rank for runs and planes, and 14 for the rocket.
      assertArrayEquals(new int[]{Rules.SINGLE, 5, 1}, play(false, 5));
      assertArrayEquals(new int[]{Rules.PAIR, 12, 2}, play(false, 12, 12));
      assertArrayEquals(new int[]{Rules.TRIPLE, 0, 3}, play(false, 0, 0, 0));
      assertArrayEquals(new int[]{Rules.TRIPLE_ONE, 4, 4}, play(false, 4, 4, 9, 4));
      assertArrayEquals(new int[]{Rules.TRIPLE_PAIR, 4, 5}, play(false, 1, 4, 4, 1, 4));
      assertArrayEquals(new int[]{Rules.STRAIGHT, 7, 5}, play(false, 7, 8, 9, 10, 11));
      assertArrayEquals(new int[]{Rules.PAIR_RUN, 2, 6}, play(false, 2, 2, 3, 3, 4, 4));
      assertArrayEquals(new int[]{Rules.PLANE, 5, 6}, play(false, 5, 5, 5, 6, 6, 6));
      assertArrayEquals(new int[]{Rules.PLANE_ONES, 5, 8}, play(false, 5, 5, 5, 6, 6, 6, 0, 9));
      assertArrayEquals(new int[]{Rules.PLANE_PAIRS, 5, 10}, play(false, 5, 5, 5, 6, 6, 6, 0, 0, 9, 9));
      assertArrayEquals(new int[]{Rules.BOMB, 3, 4}, play(false, 3, 3, 3, 3));
      assertArrayEquals(new int[]{Rules.ROCKET, 14, 2}, play(false, 13, 14));
   }

   @Test
   public void illegalSelections() {
      // Runs may not wrap past the A into the 3, may not hold the 2, and need five singles or
      // three pairs; four with two singles and planes of non-adjacent or 2-rank triples are
      // refused too.
      assertNull(play(false, 10, 11, 12, 0, 1));
      assertNull(play(false, 8, 9, 10, 11, 12));
      assertNull(play(false, 1, 2, 3, 4));
      assertNull(play(false, 2, 2, 3, 3));
      assertNull(play(false, 2, 2, 5, 5, 6, 6));
      assertNull(play(false, 4, 4, 4, 4, 9, 10));
      assertNull(play(false, 5, 5, 5, 7, 7, 7));
      assertNull(play(false, 11, 11, 11, 12, 12, 12));
   }

   @Test
   public void fourPlayerCombinations() {
      // With two decks a triple takes only a pair, two big jokers make an ordinary pair, the
      // rocket needs all four jokers, and a bomb may be longer than four, here six of rank 2.
      assertNull(play(true, 4, 4, 4, 9));
      assertArrayEquals(new int[]{Rules.TRIPLE_PAIR, 4, 5}, play(true, 4, 4, 4, 9, 9));
      assertArrayEquals(new int[]{Rules.PAIR, 14, 2}, play(true, 14, 14));
      assertNull(play(true, 13, 14));
      assertArrayEquals(new int[]{Rules.BOMB, 2, 6}, play(true, 2, 2, 2, 2, 2, 2));
      assertArrayEquals(new int[]{Rules.ROCKET, 14, 4}, play(true, 13, 13, 14, 14));
   }

   @Test
   public void whatBeatsWhat() {
      // Plain plays beat only the same type and length with a higher key rank; an equal rank does
      // not beat.
      assertTrue(Rules.beats(play(false, 6), play(false, 5), false));
      assertFalse(Rules.beats(play(false, 5), play(false, 5), false));
      assertFalse(Rules.beats(play(false, 9, 9), play(false, 5), false));
      assertFalse(Rules.beats(play(false, 1, 2, 3, 4, 5, 6), play(false, 0, 1, 2, 3, 4), false));
      // A bomb beats any non-bomb and the rocket beats a bomb, not the reverse.
      assertTrue(Rules.beats(play(false, 0, 0, 0, 0), play(false, 7, 8, 9, 10, 11), false));
      assertTrue(Rules.beats(play(false, 13, 14), play(false, 12, 12, 12, 12), false));
      assertFalse(Rules.beats(play(false, 12, 12, 12, 12), play(false, 13, 14), false));
      // Two decks: the longer bomb wins, then the higher.
      assertTrue(Rules.beats(play(true, 0, 0, 0, 0, 0), play(true, 12, 12, 12, 12), true));
      assertFalse(Rules.beats(play(true, 12, 12, 12, 12), play(true, 0, 0, 0, 0, 0), true));
      assertTrue(Rules.beats(play(true, 12, 12, 12, 12), play(true, 0, 0, 0, 0), true));
      // Even an eight-card bomb loses to the four-joker rocket.
      assertTrue(Rules.beats(play(true, 13, 13, 14, 14), play(true, 5, 5, 5, 5, 5, 5, 5, 5), true));
      // A second rocket (prop 3) does not beat the first.
      assertFalse(Rules.beats(play(false, 13, 14), play(false, 13, 14), false));
   }

   /**
    * Runs find on the hand and turns the returned byte indices into card values; a null target
    * asks for a lead, and bombs is the flag that, when following, lets a bomb or the rocket
    * answer.
    */
   private static int[] found(boolean four, int[] hand, int[] target, boolean bombs) {
      byte[] idx = Rules.find(hand, target, four, bombs);
      return idx == null ? null : Rules.values(hand, idx);
   }

   @Test
   public void robotsLeadLowAndKeepBombsAndTheRocket() {
      int[] hand = cards(false, 0, 1, 1, 2, 2, 2, 5, 5, 5, 5, 13, 14);
      // Leading picks the lowest single, rank 0, while the bomb of rank 5 and the rocket stay in
      // hand.
      assertArrayEquals(cards(false, 0), found(false, hand, null, false));
      hand = cards(false, 2, 2, 2, 6, 9, 9);
      // The triple of rank 2 leads with the single 6 as its kicker, not the pair of 9s.
      assertArrayEquals(cards(false, 2, 2, 2, 6), found(false, hand, null, false));
      hand = cards(false, 3, 4, 5, 6, 7, 7, 12);
      assertArrayEquals(cards(false, 3, 4, 5, 6, 7), found(false, hand, null, false));
      hand = cards(false, 8, 8, 8, 8, 13, 14);
      // With only a bomb and the rocket left, the bomb is led even though bombs is false.
      assertArrayEquals(cards(false, 8, 8, 8, 8), found(false, hand, null, false));
      // The whole hand when it is one play.
      hand = cards(false, 9, 9, 9, 3, 3);
      assertArrayEquals(hand, found(false, hand, null, false));
      // A triple whose kicker rank is a triple too leads with a pair of it, not with the rocket.
      hand = cards(false, 0, 0, 0, 2, 2, 2, 6);
      assertArrayEquals(cards(false, 0, 0, 0, 2, 2), found(false, hand, null, true));
      hand = cards(false, 0, 0, 0, 2, 2, 2, 6, 13, 14);
      assertArrayEquals(cards(false, 0, 0, 0, 2, 2), found(false, hand, null, false));
      hand = cards(true, 0, 0, 0, 1, 3, 3, 3, 4, 5, 8, 9);
      // With two decks a triple cannot take a single, so its kicker is a pair taken from the
      // triple of rank 3.
      assertArrayEquals(cards(true, 0, 0, 0, 3, 3), found(true, hand, null, true));
   }

   @Test
   public void followingTakesTheLowestPlayThatBeats() {
      int[] hand = cards(false, 0, 4, 4, 6, 9, 9, 9, 10, 10, 10, 11, 11, 11, 11, 13, 14);
      // Following picks the lowest play of the same shape that beats the target, here 6 over 5 and
      // the pair of 4s over the pair of 3s.
      assertArrayEquals(cards(false, 6), found(false, hand, play(false, 5), false));
      assertArrayEquals(cards(false, 4, 4), found(false, hand, play(false, 3, 3), false));
      // Kickers are the lowest spare cards: the 0 for the triple, and for the plane the 0 and one
      // card of the pair of 4s.
      assertArrayEquals(cards(false, 0, 9, 9, 9), found(false, hand, play(false, 8, 8, 8, 1), false));
      assertArrayEquals(cards(false, 0, 4, 9, 9, 9, 10, 10, 10), found(false, hand, play(false, 2, 2, 2, 3, 3, 3, 7, 8), false));
      // A single 2 can only be beaten by a bomb, so nothing is found unless bombs is true, and
      // then the bomb of rank 11 comes before the rocket.
      assertNull(found(false, hand, play(false, 12), false));
      assertArrayEquals(cards(false, 11, 11, 11, 11), found(false, hand, play(false, 12), true));
      // Against a bomb of 2s only the rocket is higher.
      assertArrayEquals(cards(false, 13, 14), found(false, hand, play(false, 12, 12, 12, 12), true));
      hand = cards(true, 3, 3, 3, 3, 3, 7, 7, 7, 7);
      // The five-card bomb beats the four 9s by its length, which the four 7s could not.
      assertArrayEquals(cards(true, 3, 3, 3, 3, 3), found(true, hand, play(true, 9, 9, 9, 9), true));
      // A joker as the kicker, when it is not part of a held rocket.
      hand = cards(false, 2, 2, 2, 13);
      assertArrayEquals(hand, found(false, hand, play(false, 1, 1, 1, 0), true));
      hand = cards(true, 2, 2, 2, 13, 13);
      assertArrayEquals(hand, found(true, hand, play(true, 1, 1, 1, 0, 0), true));
   }
}
