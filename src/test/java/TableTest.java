/*
 * Plays rounds at the table through the running MIDlet, then tests bidding, settling and robot
 * choices by setting GameLogic fields and calling its methods through Harness. The static helpers,
 * which StoryTest also uses, walk the menus and force the state: gameMenu and freePlay start a
 * round, bidFirst and becomeLandlord make seat 0 the landlord who leads, and winAtOnce ends a
 * round on seat 0's turn. Tests run in name order and share one game, so each relies on the phase,
 * seat and flags the previous one left, such as autoPlay, turned on in d and off in e. From h on,
 * table sets up rounds directly instead of playing them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A round at the table, through the real MIDlet; then the bid order and settling.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableTest {
   @BeforeClass
   public static void start() {
      Harness.start();
      Harness.press(Harness.SOFT_LEFT);
      Harness.waitState(2);
   }

   /**
    * Main menu, then the game menu item, and its confirm.
    */
   static void gameMenu(int item) {
      // FIRE on the main menu opens the game menu, state 4; DOWN moves its index one item per
      // press, and each press waits for the menu's move animation to end before the index is read
      // again.
      Harness.press(Harness.FIRE);
      Harness.waitState(4);

      while(Harness.canvas.gameMenuIndex != item) {
         Harness.press(Harness.DOWN);
         Harness.waitFor(() -> !Harness.canvas.gameMenuMoving, 5000);
      }

      Harness.press(Harness.FIRE);
   }

   /**
    * Free play from the main menu: the first role, then three or four players.
    */
   static void freePlay(boolean four) {
      gameMenu(1);
      Harness.waitState(19);
      // State 19 is the role choice, where FIRE takes the first role; state 20 is the player
      // count, where RIGHT switches to four players before FIRE starts the round.
      Harness.press(Harness.FIRE);
      assertEquals(20, GameLogic.state);
      if (four) {
         Harness.press(Harness.RIGHT);
      }

      Harness.press(Harness.FIRE);
      Harness.waitState(3);
   }

   /**
    * Waits for bidding and makes seat 0 the first bidder while the opening pause runs.
    */
   static void bidFirst() {
      Harness.waitFor(() -> Harness.game.phase == 3, 30000);
      Harness.set(Harness.game, "turn", 0);
      // Input unlocks once seat 0 may press keys; test b shows that the bid cursor then rests on
      // 1.
      Harness.waitFor(() -> !Harness.canvas.inputLocked, 5000);
   }

   /**
    * Seat 0 bids 3 and leads.
    */
   static void becomeLandlord() {
      bidFirst();
      // The bid cursor starts on 1, so two RIGHTs reach 3, and a bid of 3 ends bidding at once
      // with seat 0 as landlord; phase 5 is play.
      Harness.press(Harness.RIGHT);
      Harness.press(Harness.RIGHT);
      Harness.press(Harness.FIRE);
      Harness.waitFor(() -> !Harness.canvas.inputLocked && Harness.game.phase == 5, 10000);
   }

   /**
    * On seat 0's turn: leaves it one card and plays it, which ends the round.
    */
   static void winAtOnce() {
      Harness.waitFor(() -> !Harness.canvas.inputLocked && Harness.game.phase == 5, 60000);
      // One card, value 1, the lowest 3; clearing lastPlay makes this a lead so the single is
      // legal, and marking it selected lets FIRE play the last card and end the round.
      Harness.game.players[0].setCards(new int[]{1});
      Harness.set(Harness.game, "lastPlay", null);
      Harness.set(Harness.game, "selected", new boolean[]{true});
      Harness.press(Harness.FIRE);
      // finalStarted marks the results screen; waiting for input to unlock lets the caller press
      // its keys there.
      Harness.waitFor(() -> Harness.canvas.finalStarted && !Harness.canvas.inputLocked, 30000);
   }

   @Test
   public void a_threePlayersDealOneDeckOneCardAFrame() {
      freePlay(false);
      assertEquals(3, Harness.game.playerCount);
      // Dealing shows one card per frame, so partway through phase 1 seat 0 shows some but not all
      // of its 17.
      Harness.waitFor(() -> Harness.game.phase == 1 && Harness.game.players[0].shownCards > 0, 10000);
      assertTrue(Harness.game.players[0].shownCards < 17);
      Harness.waitFor(() -> Harness.game.phase >= 2, 10000);
      // seen covers indices 0 to 54, the one-deck value range, so any value dealt twice fails the
      // check.
      boolean[] seen = new boolean[55];
      for(int s = 0; s < 3; ++s) {
         assertEquals(17, Harness.game.players[s].cardCount);
         for(int v : Harness.game.players[s].cards) {
            assertFalse(seen[v]);
            seen[v] = true;
         }
      }

      // The 3 bottom cards plus 3 × 17 dealt make the 54-card deck.
      assertEquals(3, Harness.game.bottomCards.length);
   }

   @Test
   public void b_bidCursorSkipsToHigherBidsAndThreeEndsBidding() {
      bidFirst();
      // The cursor starts on bid 1; LEFT reaches 0, and RIGHT stops at 3 however often it is
      // pressed.
      assertEquals(1, Harness.game.cursor);
      Harness.press(Harness.LEFT);
      assertEquals(0, Harness.game.cursor);
      for(int i = 0; i < 4; ++i) {
         Harness.press(Harness.RIGHT);
      }

      assertEquals(3, Harness.game.cursor);
      Harness.press(Harness.FIRE);
      assertEquals(3, Harness.game.currentBid);
      // A bid of 3 ends bidding; seat 0 becomes landlord and takes the 3 bottom cards, 17 + 3 =
      // 20.
      Harness.waitFor(() -> Harness.game.phase == 5, 10000);
      assertEquals(0, Harness.game.lordSeat);
      assertEquals(20, Harness.game.players[0].cardCount);
   }

   @Test
   public void c_localPlayHintsClearsRefusesPlaysAndPasses() {
      GameLogic g = Harness.game;
      Harness.waitFor(() -> !Harness.canvas.inputLocked, 10000);
      // NUM0 asks for a hint, which shows the send button; NUM7 clears the selection and hides it.
      Harness.press(DoudizhuCanvas.KEY_NUM0);
      assertTrue(Harness.canvas.showSend);
      assertNotNull(Harness.canvas.sendImage);
      Harness.press(DoudizhuCanvas.KEY_NUM7);
      assertFalse(Harness.canvas.showSend);
      // An illegal selection: the lowest and the highest card.
      Harness.press(Harness.UP);
      Harness.press(Harness.LEFT);
      // NUM7 left the cursor on card 0, so LEFT wraps it to 19, the last of the landlord's 20
      // cards.
      assertEquals(19, g.cursor);
      Harness.press(Harness.UP);
      Harness.press(Harness.FIRE);
      assertTrue(g.overlayShowing);
      // The refused play shows overlay 10 and leaves all 20 cards in hand.
      assertEquals(10, g.overlayType);
      assertEquals(20, g.players[0].cardCount);
      Harness.waitFor(() -> !g.overlayShowing, 5000);
      Harness.press(DoudizhuCanvas.KEY_NUM7);
      // UP raises the card under the cursor and DOWN lowers it again.
      assertEquals(0, g.cursor);
      Harness.press(Harness.UP);
      Harness.press(Harness.DOWN);
      assertFalse(g.selected[0]);
      Harness.press(Harness.UP);
      int lowest = g.players[0].cards[0];
      // A single is a legal lead, so the lowest card leaves the hand and shows as the played card.
      Harness.press(Harness.FIRE);
      assertEquals(19, g.players[0].cardCount);
      assertEquals(lowest, g.playedCards[0]);
      // The next time seat 0 follows a robot's play, confirm with nothing raised passes.
      Harness.waitFor(() -> !Harness.canvas.inputLocked && g.playedSeat > 0, 60000);
      assertTrue(Harness.canvas.showPass);
      assertNotNull(Harness.canvas.passImage);
      int cards = g.players[0].cardCount;
      // FIRE with nothing raised passes: the hand keeps its size and input locks again.
      Harness.press(Harness.FIRE);
      assertEquals(cards, g.players[0].cardCount);
      assertTrue(Harness.canvas.inputLocked);
   }

   @Test
   public void d_autoPlayFinishesTheRoundSettlesAndContinues() {
      GameLogic g = Harness.game;
      Harness.waitFor(() -> !Harness.canvas.inputLocked, 60000);
      // NUM9 turns on autoPlay, which plays seat 0's turns to the end of the round; phase 7
      // follows settling.
      Harness.press(DoudizhuCanvas.KEY_NUM9);
      assertTrue(g.autoPlay);
      Harness.waitFor(() -> g.phase == 7, 180000);
      int sum = 0;
      for(Player p : g.players) {
         sum += p.pointsChange;
      }

      // Settling only moves points between seats, so the changes sum to zero, and the canvas score
      // follows seat 0's points.
      assertEquals(0, sum);
      assertEquals(Harness.canvas.score, g.players[0].points);
      Harness.waitFor(() -> Harness.canvas.finalStarted && !Harness.canvas.inputLocked, 30000);
      // RIGHT selects finalAnim action 0, continue, so FIRE starts another round instead of ending
      // the game.
      Harness.press(Harness.RIGHT);
      assertEquals(0, Harness.canvas.finalAnim.action);
      Harness.press(Harness.FIRE);
      assertFalse(g.gameOver);
      Harness.waitFor(() -> g.phase >= 1, 5000);
   }

   @Test
   public void e_pauseMenuOpensHelpAndSetupAndReturnsToTheRound() {
      GameLogic g = Harness.game;
      // autoPlay is still on from test d and would otherwise take seat 0's turns.
      g.autoPlay = false;
      becomeLandlord();
      // SOFT_LEFT opens the pause menu; its second item opens state 16, from which SOFT_RIGHT
      // returns with overlay 20, and two items further down opens state 18, from which SOFT_RIGHT
      // and FIRE resume the round in state 3 with no overlay left.
      Harness.press(Harness.SOFT_LEFT);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      assertEquals(16, GameLogic.state);
      Harness.press(Harness.SOFT_RIGHT);
      assertEquals(20, g.overlayType);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      assertEquals(18, GameLogic.state);
      Harness.press(Harness.SOFT_RIGHT);
      Harness.press(Harness.FIRE);
      assertEquals(3, GameLogic.state);
      assertFalse(g.overlayShowing);
   }

   @Test
   public void f_resultsLeaveGoesToTheGameMenu() {
      // This round's win ends the game; LEFT selects finalAnim action 1, which leads to the game
      // menu, state 4, and SOFT_RIGHT there goes back to state 2.
      winAtOnce();
      assertTrue(Harness.game.gameOver);
      Harness.press(Harness.LEFT);
      assertEquals(1, Harness.canvas.finalAnim.action);
      Harness.press(Harness.FIRE);
      Harness.waitState(4);
      Harness.press(Harness.SOFT_RIGHT);
      assertEquals(2, GameLogic.state);
   }

   @Test
   public void g_fourPlayersDealTwoDecksLeaveAndQuickStartRemembersTheChoice() {
      freePlay(true);
      Harness.waitFor(() -> Harness.game.phase >= 2, 20000);
      assertEquals(4, Harness.game.playerCount);
      for(int s = 0; s < 4; ++s) {
         // Two decks, 108 cards: 4 × 25 dealt plus 8 at the bottom.
         assertEquals(25, Harness.game.players[s].cardCount);
      }

      assertEquals(8, Harness.game.bottomCards.length);
      leaveRound();
      // Quick start, game menu item 2, opens a round with four players again.
      Harness.game.playerMode = 1;
      gameMenu(2);
      Harness.waitState(3);
      assertEquals(4, Harness.game.playerCount);
      leaveRound();
   }

   /**
    * Back to the main menu through the pause menu and "确认结束？".
    */
   private static void leaveRound() {
      becomeLandlord();
      pauseToMainMenu();
   }

   /**
    * On seat 0's turn in play: the pause menu's last item and yes.
    */
   static void pauseToMainMenu() {
      // The pause menu's last item is three DOWNs away; it asks for confirmation as overlay 3, and
      // FIRE confirms.
      Harness.press(Harness.SOFT_LEFT);
      for(int i = 0; i < 3; ++i) {
         Harness.press(Harness.DOWN);
      }

      Harness.press(Harness.FIRE);
      assertEquals(3, Harness.game.overlayType);
      Harness.press(Harness.FIRE);
      Harness.waitState(2);
   }

   /**
    * A three-player table set up on the main menu, where the loop leaves the round alone.
    */
   private static GameLogic table(int lord, int bid, int multiple) {
      GameLogic g = Harness.game;
      g.mode = 2;
      g.playerMode = 1;
      // The fields are set after startRound, so the round it starts keeps the landlord, bid and
      // multiple passed in.
      g.startRound();
      g.lordSeat = lord;
      g.currentBid = bid;
      g.multiple = multiple;
      return g;
   }

   @Test
   public void h_biddingGoesRoundOnceAndAllPassDealsAgain() {
      GameLogic g = table(-1, 0, 1);
      g.setPhase((byte)3);
      // bid takes a seat and an amount, 0 being a pass; after seat 1 bids 1 the turn moves to seat
      // 2, and once the other two have passed, bidding ends with seat 1 as landlord at its bid of
      // 1.
      Harness.call("bid", 1, 1);
      assertEquals(2, Harness.get(g, "turn"));
      assertEquals(3, g.bidOptionCount);
      Harness.call("bid", 2, 0);
      assertFalse(g.bidFinished);
      Harness.call("bid", 0, 0);
      assertTrue(g.bidFinished);
      assertEquals(1, g.lordSeat);
      assertEquals(1, g.currentBid);
      g.setPhase((byte)3);
      // A bid of 3 ends bidding at once.
      Harness.call("bid", 2, 3);
      assertTrue(g.bidFinished);
      assertEquals(2, g.lordSeat);
      g.setPhase((byte)3);
      // When all three pass, phase 1 starts again with a new deal of 17 each.
      Harness.call("bid", 0, 0);
      Harness.call("bid", 1, 0);
      Harness.call("bid", 2, 0);
      assertEquals(1, g.phase);
      assertEquals(17, g.players[2].cardCount);
   }

   @Test
   public void i_settlingPaysBidTimesMultipleAndASpringDoubles() {
      // Each farmer pays bid × multiple = 2 × 2 = 4 and the winning landlord takes both, 8; seat 0
      // having played once rules out a spring, so no bonus shows.
      GameLogic g = table(1, 2, 2);
      Harness.set(g, "winner", 1);
      g.players[0].plays = 1;
      g.setPhase((byte)6);
      assertEquals(-4, g.players[0].pointsChange);
      assertEquals(-4, g.players[2].pointsChange);
      assertEquals(8, g.players[1].pointsChange);
      assertFalse(g.showBonus);
      // The farmers win: the landlord pays each.
      g = table(1, 3, 1);
      Harness.set(g, "winner", 2);
      // The landlord played twice, so again no spring; each farmer gets 3 × 1 = 3 and the landlord
      // pays 6.
      g.players[1].plays = 2;
      g.setPhase((byte)6);
      assertEquals(3, g.players[0].pointsChange);
      assertEquals(-6, g.players[1].pointsChange);
      // A spring: the farmers played nothing.
      g = table(1, 1, 1);
      Harness.set(g, "winner", 1);
      // The farmers played nothing, so the landlord's win doubles multiple to 2 and each farmer
      // pays 1 × 2 = 2, 4 in all.
      g.players[1].plays = 5;
      g.setPhase((byte)6);
      assertTrue(g.showBonus);
      assertEquals(2, g.multiple);
      assertEquals(4, g.players[1].pointsChange);
      // Stepping phaseStep through 0 to 2 applies the changes to the points: the landlord's +4 and
      // seat 0's -2.
      for(int s = 0; s < 3; ++s) {
         g.phaseStep = s;
         g.stepPhase();
      }

      assertEquals(1004, g.players[1].points);
      assertEquals(Harness.canvas.score - 2, g.players[0].points);
   }

   @Test
   public void j_robotsLeaveAPartnersPlayAndBombOnlyWhenNeeded() {
      GameLogic g = table(0, 1, 1);
      // Ranks r = value / 4 with one deck: 21 is a 8, 25 a 9, 49 a 2, 9..12 the four 5s.
      g.setPhase((byte)5);
      // Seat 2 is seat 1's partner against landlord seat 0; its 8, value 21, could be beaten by
      // the 9, value 25, yet the robot keeps both cards.
      Harness.set(g, "lastPlay", Rules.analyze(new int[]{21}, false));
      Harness.set(g, "lastPlaySeat", 2);
      g.players[1].setCards(new int[]{25, 30});
      Harness.call("robotPlay", 1);
      assertEquals(2, g.players[1].cardCount);
      g.players[1].setCards(new int[]{25});
      Harness.set(g, "lastPlay", Rules.analyze(new int[]{21}, false));
      // lastPlay is set again so this call follows the same 8; with a single card left the robot
      // plays it and goes out.
      Harness.call("robotPlay", 1);
      assertEquals(0, g.players[1].cardCount);
      // Against the landlord's 2 a bomb waits until the landlord is close to going out.
      int[] lord = new int[17];
      for(int i = 0; i < 17; ++i) {
         lord[i] = 13 + i;
      }

      g.players[0].setCards(lord);
      // Seat 1 holds the four cards of rank 2, values 9 to 12, and one more card.
      g.players[1].setCards(new int[]{9, 10, 11, 12, 30});
      Harness.set(g, "lastPlay", Rules.analyze(new int[]{49}, false));
      Harness.set(g, "lastPlaySeat", 0);
      Harness.call("robotPlay", 1);
      assertEquals(5, g.players[1].cardCount);
      // With three cards left to the landlord the robot bombs the 2, keeping one card, and the
      // bomb doubles multiple from 1 to 2.
      g.players[0].setCards(new int[]{1, 2, 3});
      Harness.set(g, "lastPlay", Rules.analyze(new int[]{49}, false));
      Harness.call("robotPlay", 1);
      assertEquals(1, g.players[1].cardCount);
      assertEquals(2, g.multiple);
   }
}
