/*
 * Plays a round with keys to test the prop offered at bidding and the in-round prop menu. Later
 * tests set seat 0 up as a leading landlord with a chosen hand to check what canUseProp refuses
 * and what applyProp does to points and hands. The run ends in the prop shop, then quits the
 * MIDlet and reloads its record, so that test must sort last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The prop menu in a round and the prop shop, through the real MIDlet; then each prop's effect and
 * the conditions that refuse it. The last test quits the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PropTest {
   @BeforeClass
   public static void start() {
      Harness.start();
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitState(2);
   }

   @Test
   public void a_landlordPropIsOfferedWhenBiddingStarts() {
      // One prop 0 stocked before the round is offered in overlay 2; FIRE spends it, and the round
      // reaches phase 5 with seat 0 as landlord on 20 cards.
      Harness.canvas.propCounts[0] = 1;
      TableTest.freePlay(false);
      Harness.waitFor(() -> Harness.game.overlayShowing && Harness.game.overlayType == 2, 30000);
      Harness.press(Harness.FIRE);
      assertEquals(0, Harness.canvas.propCounts[0]);
      Harness.waitFor(() -> Harness.game.phase == 5, 20000);
      assertEquals(0, Harness.game.lordSeat);
      assertEquals(20, Harness.game.players[0].cardCount);
   }

   @Test
   public void b_propMenuUsesAPropAndItsEffectFollows() {
      Harness.canvas.propCounts[2] = 1;
      Harness.waitFor(() -> !Harness.canvas.inputLocked, 20000);
      Harness.press(Harness.SOFT_RIGHT);
      assertEquals(13, GameLogic.state);
      // No prop 0 in hand: confirm does nothing.
      Harness.press(Harness.FIRE);
      assertEquals(13, GameLogic.state);
      Harness.press(Harness.RIGHT);
      Harness.press(Harness.RIGHT);
      assertEquals(2, Harness.canvas.selectedProp);
      Harness.press(Harness.FIRE);
      assertEquals(3, GameLogic.state);
      assertEquals(0, Harness.canvas.propCounts[2]);
      Harness.waitFor(() -> Harness.canvas.usingProp == -1, 10000);
      assertEquals(1, Harness.canvas.propFlags[2]);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.press(Harness.SOFT_RIGHT);
      assertEquals(3, GameLogic.state);
      TableTest.pauseToMainMenu();
   }

   /**
    * Seat 0 the landlord on turn, leading, with a known hand, set up on the main menu where the
    * loop leaves the round alone.
    */
   private static GameLogic myTurn(int[] hand) {
      GameLogic g = Harness.game;
      g.mode = 2;
      g.playerMode = 1;
      g.startRound();
      g.lordSeat = 0;
      g.currentBid = 1;
      g.players[0].setCards(hand);
      // Values 40..44 and 45..49 are ranks 9, 9, 10, 10, 10 and 11, 11, 11, 11, 12 with one deck.
      g.players[1].setCards(new int[]{40, 41, 42, 43, 44});
      g.players[2].setCards(new int[]{45, 46, 47, 48, 49});
      g.setPhase((byte)5);
      java.util.Arrays.fill(Harness.canvas.propCounts, (byte)1);
      return g;
   }

   private static int[] range(int from, int count) {
      // Consecutive values from from: range(1, 5) holds faces 0..4, which are ranks 0, 0, 0, 0, 1;
      // range(1, 15) reaches rank 3.
      int[] v = new int[count];
      for(int i = 0; i < count; ++i) {
         v[i] = from + i;
      }

      return v;
   }

   @Test
   public void c_propsAreRefusedOutOfTurnWithoutStockAndUnderTheirLimits() {
      GameLogic g = myTurn(range(1, 5));
      // With this five-card hand leading, props 0, 4, 6 and 8 are refused; prop 3 is allowed until
      // its stock is zeroed, and prop 1 is allowed only once.
      assertFalse(g.canUseProp(0));
      assertFalse(g.canUseProp(4));
      assertFalse(g.canUseProp(6));
      assertFalse(g.canUseProp(8));
      assertTrue(g.canUseProp(3));
      Harness.canvas.propCounts[3] = 0;
      assertFalse(g.canUseProp(3));
      g.applyProp(1);
      assertFalse(g.canUseProp(1));
      // Values 53 and 54 are the two jokers, a rocket, after which prop 8 is refused; once the
      // turn moves to seat 1, prop 2 is refused too.
      Harness.set(g, "lastPlay", Rules.analyze(new int[]{53, 54}, false));
      assertFalse(g.canUseProp(8));
      Harness.set(g, "turn", 1);
      assertFalse(g.canUseProp(2));
      // Fifteen cards make props 4 and 6 usable; in phase 3, prop 2 is refused.
      g = myTurn(range(1, 15));
      assertTrue(g.canUseProp(4));
      assertTrue(g.canUseProp(6));
      Harness.canvas.propCounts[0] = 0;
      g.setPhase((byte)3);
      assertFalse(g.canUseProp(2));
   }

   private static void settle(GameLogic g) {
      // Seat 0 wins, and a play by seat 1 keeps the round from counting as a spring before phase 6
      // scores it.
      Harness.set(g, "winner", 0);
      g.players[1].plays = 1;
      g.setPhase((byte)6);
   }

   @Test
   public void d_scoreProps() {
      GameLogic g = myTurn(range(1, 5));
      g.applyProp(1);
      settle(g);
      // Prop 1 leaves seat 0's change at 0; props 2 and 6 together make it 40.
      assertEquals(0, g.players[0].pointsChange);
      g = myTurn(range(1, 5));
      g.applyProp(2);
      g.applyProp(6);
      settle(g);
      assertEquals(40, g.players[0].pointsChange);
   }

   @Test
   public void e_handProps() {
      GameLogic g = myTurn(range(1, 8));
      // The hand holds ranks 0, 0, 0, 0, 1, 1, 1, 1. Prop 3 adds a joker, which sorts last, making
      // 9 cards; prop 4 then removes three.
      g.applyProp(3);
      assertEquals(9, g.players[0].cardCount);
      assertTrue(Rules.rank(g.players[0].cards[8], false) >= 13);
      g.applyProp(4);
      assertEquals(6, g.players[0].cardCount);
      g = myTurn(range(1, 8));
      // Prop 5 keeps eight cards but moves value 1 to seat 1 or 2; prop 7 takes one card from each
      // of those seats.
      g.applyProp(5);
      assertEquals(8, g.players[0].cardCount);
      assertTrue(g.players[0].cards[0] != 1);
      int[] others = new int[10];
      System.arraycopy(g.players[1].cards, 0, others, 0, 5);
      System.arraycopy(g.players[2].cards, 0, others, 5, 5);
      assertTrue(java.util.Arrays.toString(others), java.util.Arrays.stream(others).anyMatch(v -> v == 1));
      g.applyProp(7);
      assertEquals(10, g.players[0].cardCount);
      assertEquals(4, g.players[1].cardCount);
      assertEquals(4, g.players[2].cardCount);
   }

   @Test
   public void f_theBeatPropLetsSeatZeroLead() {
      GameLogic g = myTurn(range(1, 5));
      // Values 49..52 are the four 2s, a bomb, played by seat 2; unlike a rocket, prop 8 may
      // answer it, which clears the last play so seat 0 leads.
      Harness.set(g, "lastPlay", Rules.analyze(new int[]{49, 50, 51, 52}, false));
      Harness.set(g, "lastPlaySeat", 2);
      assertTrue(g.canUseProp(8));
      g.applyProp(8);
      assertEquals(null, Harness.get(g, "lastPlay"));
      assertEquals(-1, g.playedSeat);
   }

   @Test
   public void z_shopBuysWithinScoreAndLockAndTheRecordKeepsIt() throws Exception {
      java.util.Arrays.fill(Harness.canvas.propCounts, (byte)0);
      Harness.canvas.score = 12;
      Harness.canvas.selectedProp = 0;
      TableTest.gameMenu(3);
      assertEquals(14, GameLogic.state);
      Harness.press(Harness.FIRE);
      assertTrue(Harness.canvas.buyingProp);
      Harness.press(Harness.UP);
      assertEquals(2, Harness.canvas.buyCount);
      // Two of prop 0 take the score from 12 to 2, so each costs 5.
      Harness.press(Harness.FIRE);
      assertEquals(2, Harness.canvas.score);
      assertEquals(2, Harness.canvas.propCounts[0]);
      // Buying again with 2 left shows overlay 10 and buys nothing; RIGHT and FIRE then leave
      // buying.
      Harness.press(Harness.FIRE);
      Harness.press(Harness.FIRE);
      assertEquals(10, Harness.game.overlayType);
      assertEquals(2, Harness.canvas.propCounts[0]);
      Harness.waitFor(() -> !Harness.game.overlayShowing, 5000);
      Harness.press(Harness.RIGHT);
      Harness.press(Harness.FIRE);
      assertFalse(Harness.canvas.buyingProp);
      // Prop 6 unlocks at story level 7.
      Harness.canvas.selectedProp = 6;
      Harness.press(Harness.FIRE);
      assertFalse(Harness.canvas.buyingProp);
      assertEquals(14, GameLogic.state);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.press(Harness.SOFT_RIGHT);
      assertEquals(2, GameLogic.state);
      // Quit, then read the record back as the next start does.
      Harness.press(Harness.LEFT);
      Harness.waitFor(() -> !Harness.canvas.menuMoving, 5000);
      Harness.press(Harness.FIRE);
      Harness.press(Harness.FIRE);
      assertFalse(GameMidlet.alive);
      // Zeroed so that loadGame must restore both values from the record.
      Harness.canvas.score = 0;
      Harness.canvas.propCounts[0] = 0;
      Method load = DoudizhuCanvas.class.getDeclaredMethod("loadGame");
      load.setAccessible(true);
      assertTrue((Boolean)load.invoke(Harness.canvas));
      assertEquals(2, Harness.canvas.score);
      assertEquals(2, Harness.canvas.propCounts[0]);
   }
}
