/**
 * The game's state machine, overlays, rounds at the table, robots, props and story levels. All of
 * it runs on the canvas loop thread.
 */
public final class GameLogic {
   public static byte state = 0;
   public static byte previousState = 0;
   /**
    * The state a covering transition leads to, -1 for none.
    */
   public static byte pendingState = -1;
   private final GameMidlet midlet;
   private final DoudizhuCanvas canvas;
   /**
    * Frames spent on the current screen.
    */
   public int ticks = 0;
   public boolean overlayShowing = false;
   public byte overlayType = 0;
   public int overlayIndex = 0;
   public int overlayItemCount = 0;
   public String message = null;
   public int messageTimer = 0;
   /**
    * 1 story mode, 2 free play.
    */
   public byte mode = 2;
   /**
    * 1 three players with one deck, 2 four players with two decks.
    */
   public byte playerMode = 1;
   public int playerCount = 3;
   public Player[] players = new Player[0];
   public byte phase = 0;
   public int phaseStep = 0;
   public int[] bottomCards = new int[0];
   public int currentBid = 0;
   public int bidOptionCount = 4;
   public boolean bidFinished = false;
   /**
    * The bid option in phase 3, the card in the hand in phase 5.
    */
   public int cursor = 0;
   /**
    * 3 left or 4 right while a direction key is held, else 0.
    */
   public int heldKey = 0;
   public boolean[] selected = null;
   /**
    * A pause before the next move; it hides the bid bar and the cursor.
    */
   public int waitTicks = 0;
   /**
    * Idle chatter counter, -1 while it is off.
    */
   public int chatTimer = -1;
   public int lordSeat = -1;
   public int[] playedCards = null;
   public int playedSeat = -1;
   public int multiple = 1;
   public boolean tipShowing = false;
   public boolean autoPlay = false;
   public boolean gameOver = false;
   /**
    * A spring: the losers played nothing.
    */
   public boolean showBonus = false;
   private int turn = 0;
   private int bidSeat = -1;
   private int bids = 0;
   /**
    * The play to beat, null when the seat on turn leads.
    */
   private int[] lastPlay = null;
   private int lastPlaySeat = 0;
   private int winner = -1;
   private int idleTicks = 0;
   private boolean levelWon = false;

   public GameLogic(GameMidlet midlet) {
      this.midlet = midlet;
      this.canvas = DoudizhuCanvas.getInstance();
   }

   public final void changeState(byte s) {
      previousState = state;
      state = s;
      this.ticks = 0;
      pendingState = -1;
      if (s == 16 || s == 17) {
         this.canvas.pageIndex = 0;
      } else if (s == 21) {
         this.canvas.dialogShowing = false;
      }

      this.playMusic();
   }

   /**
    * The menu music on the main menu, the table music at the table.
    */
   private void playMusic() {
      if (state == 2 || state == 3) {
         Sound.play(state == 2 ? 0 : 1);
      }
   }

   /**
    * Called by the loading screen once loading ends: covers the screen, and the canvas then
    * switches to next and reveals it.
    */
   public final void onLoaded(byte next) {
      pendingState = next;
      this.canvas.startTransition(1 + Utils.random(5), false);
   }

   /**
    * Types: 2 use the landlord prop, 3 leave the round, 4 quit, 20 pause menu, 21 continue after
    * an interruption.
    */
   public final void showOverlay(byte type) {
      this.overlayType = type;
      this.overlayShowing = true;
      this.overlayIndex = 0;
      this.overlayItemCount = type == 20 ? 4 : type == 21 ? 1 : 2;
      if (this.canvas.menuCursor == null) {
         this.canvas.menuCursor = new Animation();
      }

      this.canvas.menuCursor.load(AnimationStore.animations[80], 0);
   }

   /**
    * The right soft key says no or back; the other confirm keys take the item under the cursor,
    * where item 0 is yes.
    */
   public final void confirmOverlay() {
      boolean back = this.canvas.isKeyPressed(-7);
      boolean yes = !back && this.overlayIndex == 0;
      this.overlayShowing = false;
      switch(this.overlayType) {
      case 2:
         if (yes) {
            this.startProp(0);
         }
         break;
      case 3:
         if (yes) {
            this.canvas.switchScreen((byte)2);
         }
         break;
      case 4:
         if (yes) {
            this.midlet.exit();
         }
         break;
      case 20:
         if (back || this.overlayIndex == 0) {
            if (state != 3) {
               this.canvas.setState((byte)3);
            }
         } else if (this.overlayIndex == 1) {
            this.canvas.setState((byte)16);
         } else if (this.overlayIndex == 2) {
            this.canvas.setState((byte)18);
         } else {
            this.showOverlay((byte)3);
         }
         break;
      case 21:
         if (back) {
            this.midlet.exit();
         } else {
            DoudizhuCanvas.running = true;
            this.playMusic();
         }
         break;
      default:
         break;
      }
   }

   /**
    * A timed message: type 10 when it fits one line of width 90, else 11.
    */
   public final void showMessage(String text) {
      this.message = text;
      this.messageTimer = 0;
      this.overlayType = (byte)(Utils.splitLines(text, Utils.font, 90).length > 1 ? 11 : 10);
      this.overlayShowing = true;
   }

   public final int nextPlayer(int seat) {
      return (seat + 1) % this.playerCount;
   }

   private boolean four() {
      return this.playerMode == 2;
   }

   /**
    * Seats the players for a new table: seat 0 is the selected role with the canvas's score; story
    * mode takes the opponents from the level's mapOpponents, free play picks other roles.
    */
   public final void startRound() {
      int level = this.canvas.selectedDialog;
      if (this.mode == 1) {
         this.playerMode = this.canvas.mapModes[level];
      }

      this.playerCount = this.four() ? 4 : 3;
      this.players = new Player[this.playerCount];
      this.players[0] = new Player(0, this.canvas.selectedRole, this.canvas.score);
      int role = this.canvas.selectedRole;

      for(int i = 1; i < this.playerCount; ++i) {
         if (this.mode == 1) {
            this.players[i] = new Player(i, this.canvas.mapOpponents[level][2 * i - 2], this.canvas.mapOpponents[level][2 * i - 1]);
         } else {
            role = (role + 1 + Utils.random(2)) % 8;
            if (role == this.canvas.selectedRole) {
               role = (role + 1) % 8;
            }

            this.players[i] = new Player(i, role, 1000);
         }
      }

      this.autoPlay = false;
      this.resetRound();
   }

   /**
    * Clears the round, the players' points kept, and the canvas's result fields.
    */
   private void resetRound() {
      this.phase = 0;
      this.phaseStep = 0;
      this.currentBid = 0;
      this.bidFinished = false;
      this.lordSeat = -1;
      this.playedCards = null;
      this.playedSeat = -1;
      this.lastPlay = null;
      this.multiple = 1;
      this.tipShowing = false;
      this.gameOver = false;
      this.showBonus = false;
      this.levelWon = false;
      this.waitTicks = 0;
      this.chatTimer = -1;
      this.selected = null;
      this.cursor = 0;
      this.heldKey = 0;
      this.winner = -1;

      for(int i = 0; i < this.playerCount; ++i) {
         this.players[i].setCards(new int[0]);
         this.players[i].shownCards = 0;
         this.players[i].pointsChange = 0;
         this.players[i].plays = 0;
      }

      this.canvas.introCount = -1;
      this.canvas.introStarted = false;
      this.canvas.finalStarted = false;
      this.canvas.finalCount = 0;
      this.canvas.numberInit = true;
      this.canvas.usingProp = -1;
      this.canvas.propFlags = new byte[9];
      this.canvas.inputLocked = true;
      this.canvas.showSend = false;
      this.canvas.showPass = false;
   }

   /**
    * Phases: 0 start, 1 deal, 2 hands ready, 3 bid, 4 the landlord takes the bottom cards, 5 play,
    * 6 settle, 7 results.
    */
   public final void setPhase(byte p) {
      this.phase = p;
      this.phaseStep = 0;
      this.canvas.inputLocked = true;
      switch(p) {
      case 1:
         this.deal();
         break;
      case 3:
         this.currentBid = 0;
         this.bids = 0;
         this.bidSeat = -1;
         this.bidFinished = false;
         this.bidOptionCount = this.canvas.maxBid + 1;
         this.cursor = 1;
         this.turn = Utils.random(this.playerCount);
         this.waitTicks = 5;
         if (this.canvas.propCounts[0] > 0) {
            this.showOverlay((byte)2);
         }
         break;
      case 4:
         Player lord = this.players[this.lordSeat];

         for(int i = 0; i < this.bottomCards.length; ++i) {
            lord.add(this.bottomCards[i]);
         }
         break;
      case 5:
         this.turn = this.lordSeat;
         this.lastPlay = null;
         this.lastPlaySeat = this.lordSeat;
         this.cursor = 0;
         this.resetSelection();
         this.chatTimer = 0;
         this.waitTicks = 5;
         break;
      case 6:
         this.settle();
         break;
      case 7:
         this.showResults();
         break;
      default:
         break;
      }
   }

   /**
    * Once per player in phases 2, 4 and 6: shows the seat's whole hand, and in phase 6 adds its
    * points change.
    */
   public final void stepPhase() {
      Player p = this.players[this.phaseStep];
      p.shownCards = (byte)p.cardCount;
      if (this.phase == 6) {
         p.points += p.pointsChange;
      }
   }

   private void deal() {
      int total = this.four() ? 108 : 54;
      int hand = this.four() ? 25 : 17;
      int[] deck = new int[total];

      for(int i = 0; i < total; ++i) {
         deck[i] = i + 1;
      }

      for(int i = total - 1; i > 0; --i) {
         int j = Utils.random(i + 1);
         int v = deck[i];
         deck[i] = deck[j];
         deck[j] = v;
      }

      for(int s = 0; s < this.playerCount; ++s) {
         int[] cards = new int[hand];
         System.arraycopy(deck, s * hand, cards, 0, hand);
         this.players[s].setCards(cards);
         this.players[s].shownCards = 0;
      }

      this.bottomCards = new int[total - hand * this.playerCount];
      System.arraycopy(deck, hand * this.playerCount, this.bottomCards, 0, this.bottomCards.length);
      this.selected = null;
      this.cursor = 0;
      this.lordSeat = -1;
      this.currentBid = 0;
      this.canvas.dealCount = hand * this.playerCount;
      this.canvas.dealIndex = this.playerCount - 1;
   }

   public final void updateTimers() {
      if (this.waitTicks > 0) {
         --this.waitTicks;
      }
   }

   /**
    * The seat on turn moves once its pause is over when it is a robot, or seat 0 in auto-play.
    */
   public final void updateRobots() {
      if (this.waitTicks > 0 || this.canvas.usingProp >= 0 || this.turn == 0 && !this.autoPlay) {
         return;
      }

      if (this.phase == 3 && !this.bidFinished) {
         this.bid(this.turn, this.robotBid(this.players[this.turn]));
      } else if (this.phase == 5 && this.winner < 0) {
         this.robotPlay(this.turn);
      }
   }

   /**
    * Moves the round on once its pause is over, and locks the keys unless seat 0 is to act.
    */
   public final void updatePlay() {
      if (this.waitTicks == 0 && this.canvas.usingProp < 0) {
         if (this.phase == 3 && this.bidFinished) {
            this.setPhase((byte)4);
         } else if (this.phase == 5 && this.winner >= 0) {
            this.setPhase((byte)6);
         }
      }

      boolean mine = this.turn == 0 && (this.waitTicks == 0 || this.autoPlay);
      if (this.phase == 7) {
         this.canvas.inputLocked = !this.canvas.finalStarted;
      } else if (this.phase == 3) {
         this.canvas.inputLocked = !mine || this.bidFinished;
      } else if (this.phase == 5) {
         this.canvas.inputLocked = !mine || this.winner >= 0;
      }
   }

   /**
    * While seat 0 may act: the send and pass hints, and a robot's nag after a long wait.
    */
   public final void updateIdle() {
      boolean myTurn = this.phase == 5 && this.turn == 0 && !this.autoPlay && this.selected != null;
      byte[] idx = myTurn ? this.selectedIndices() : new byte[0];
      this.canvas.showSend = idx.length > 0 && this.canPlay(idx);
      this.canvas.showPass = myTurn && idx.length == 0 && this.lastPlay != null;
      if (this.phase != 7 && ++this.idleTicks >= 100) {
         this.idleTicks = 0;
         this.players[1 + Utils.random(this.playerCount - 1)].say(0);
      }
   }

   /**
    * Confirm at the table: bids the cursor (phase 3); plays the raised cards, or passes when none
    * is raised and seat 0 does not lead (phase 5); continues or leaves after the results (7).
    */
   public final void playSelected() {
      if (this.phase == 3) {
         if (this.turn == 0 && !this.bidFinished && this.waitTicks == 0 && !this.autoPlay) {
            this.bid(0, this.cursor);
         }
      } else if (this.phase == 5) {
         if (this.turn != 0 || this.waitTicks > 0 || this.autoPlay || this.winner >= 0 || this.selected == null) {
            return;
         }

         byte[] idx = this.selectedIndices();
         if (idx.length == 0) {
            if (this.lastPlay != null) {
               this.pass(0);
            }
         } else if (!this.canPlay(idx)) {
            this.showMessage("\u4e0d\u7b26\u5408\u51fa\u724c\u89c4\u5219");
         } else {
            this.play(0, idx);
         }
      } else if (this.phase == 7 && this.canvas.finalStarted) {
         this.endRound(this.canvas.finalAnim.action == 0);
      }
   }

   /**
    * Raises exactly the cards at these indices; null lowers all.
    */
   public final void selectCards(byte[] indices) {
      if (this.selected == null) {
         return;
      }

      for(int i = 0; i < this.selected.length; ++i) {
         this.selected[i] = false;
      }

      for(int i = 0; indices != null && i < indices.length; ++i) {
         this.selected[indices[i]] = true;
      }
   }

   /**
    * Key 0, the hint: raises the lowest legal play, or nothing when there is none.
    */
   public final void onHotkeyZero() {
      if (this.phase == 5 && this.turn == 0) {
         this.selectCards(Rules.find(this.players[0].cards, this.lastPlay, this.four(), true));
      }
   }

   /**
    * Key 9 turns auto-play on and off.
    */
   public final void onHotkeyNine() {
      this.autoPlay = !this.autoPlay;
   }

   /**
    * Whether seat 0's cards at these indices make a play that may follow the one on the table.
    */
   private boolean canPlay(byte[] idx) {
      return Rules.beats(Rules.analyze(Rules.values(this.players[0].cards, idx), this.four()), this.lastPlay, this.four());
   }

   private byte[] selectedIndices() {
      int n = 0;

      for(int i = 0; i < this.selected.length; ++i) {
         if (this.selected[i]) {
            ++n;
         }
      }

      byte[] idx = new byte[n];
      n = 0;

      for(int i = 0; i < this.selected.length; ++i) {
         if (this.selected[i]) {
            idx[n++] = (byte)i;
         }
      }

      return idx;
   }

   private void resetSelection() {
      int n = this.players[0].cardCount;
      this.selected = n > 0 ? new boolean[n] : null;
      if (this.cursor >= n) {
         this.cursor = Math.max(0, n - 1);
      }
   }

   /**
    * A robot bids by hand strength: twos, jokers and bombs.
    */
   private int robotBid(Player p) {
      int[] c = Rules.counts(p.cards, this.four());
      int strength = c[12] + 2 * c[13] + 3 * c[14] + c[11] / 2;

      for(int r = 0; r < 13; ++r) {
         if (c[r] >= 4) {
            strength += 3;
         }
      }

      int base = this.four() ? 7 : 4;
      int value = strength >= base + 4 ? 3 : strength >= base + 2 ? 2 : strength >= base ? 1 : 0;
      return value > this.currentBid ? value : 0;
   }

   /**
    * A bid of 0 passes. A bid of maxBid ends bidding, and so does the last seat's turn; when
    * all passed the cards are dealt again.
    */
   private void bid(int seat, int value) {
      if (value > this.currentBid) {
         this.currentBid = value;
         this.bidSeat = seat;
      }

      if (seat != 0) {
         this.players[seat].say(value > 0 ? 1 : 2);
      }

      ++this.bids;
      if (this.currentBid < this.canvas.maxBid && this.bids < this.playerCount) {
         this.turn = this.nextPlayer(seat);
         this.bidOptionCount = this.canvas.maxBid - this.currentBid + 1;
         this.cursor = this.currentBid + 1;
         this.waitTicks = 8;
      } else if (this.currentBid == 0) {
         this.setPhase((byte)1);
      } else {
         this.lordSeat = this.bidSeat;
         this.bidFinished = true;
         this.waitTicks = 5;
      }
   }

   /**
    * Leads low; follows with the lowest play that beats, a bomb only when the seat that played is
    * close to going out or the bomb ends the hand, and leaves a partner farmer's play standing.
    */
   private void robotPlay(int seat) {
      Player p = this.players[seat];
      byte[] idx = Rules.find(p.cards, this.lastPlay, this.four(), this.lastPlay == null);
      if (this.lastPlay != null) {
         boolean partner = seat != this.lordSeat && this.lastPlaySeat != this.lordSeat;
         if (idx == null && !partner) {
            idx = Rules.find(p.cards, this.lastPlay, this.four(), true);
            if (idx != null && this.players[this.lastPlaySeat].cardCount > 5 && idx.length != p.cardCount) {
               idx = null;
            }
         }

         if (partner && idx != null && idx.length != p.cardCount) {
            idx = null;
         }
      }

      if (idx == null) {
         this.pass(seat);
      } else {
         this.play(seat, idx);
      }
   }

   private void play(int seat, byte[] idx) {
      Player p = this.players[seat];
      int[] values = p.take(idx);
      int[] combo = Rules.analyze(values, this.four());
      this.lastPlay = combo;
      this.lastPlaySeat = seat;
      this.playedCards = values;
      this.playedSeat = seat;
      ++p.plays;
      boolean strong = combo[0] >= Rules.BOMB;
      if (strong) {
         this.multiple *= 2;
      }

      // The tip: action 0 a bomb, 1 the rocket, 2 a run.
      if (strong || combo[0] >= Rules.STRAIGHT) {
         if (this.canvas.tipAnim == null) {
            this.canvas.tipAnim = new Animation();
         }

         this.canvas.tipAnim.load(AnimationStore.animations[63], combo[0] == Rules.BOMB ? 0 : combo[0] == Rules.ROCKET ? 1 : 2);
         this.tipShowing = true;
      }

      Sound.play(strong ? 3 : 2);
      if (seat != 0) {
         p.say(strong ? 3 : 1);
      }

      if (p.cardCount == 0) {
         this.winner = seat;
      } else {
         this.turn = this.nextPlayer(seat);
      }

      this.endTurn(seat);
   }

   private void pass(int seat) {
      if (seat != 0) {
         this.players[seat].say(2);
      }

      this.turn = this.nextPlayer(seat);
      // All the others passed: the table clears and the last player leads.
      if (this.turn == this.lastPlaySeat) {
         this.lastPlay = null;
         this.playedCards = null;
         this.playedSeat = -1;
      }

      this.endTurn(seat);
   }

   private void endTurn(int seat) {
      this.waitTicks = 8;
      this.idleTicks = 0;
      if (seat == 0) {
         this.resetSelection();
      }
   }

   /**
    * Each farmer pays the landlord bid x multiple, or is paid it; a spring doubles the multiple.
    * Prop 1 cancels the score, prop 2 doubles it, prop 6 multiplies it by ten.
    */
   private void settle() {
      this.chatTimer = -1;
      boolean lordWins = this.winner == this.lordSeat;
      this.showBonus = true;

      for(int s = 0; s < this.playerCount; ++s) {
         if ((s == this.lordSeat) != lordWins && this.players[s].plays > 0) {
            this.showBonus = false;
         }
      }

      if (this.showBonus) {
         this.multiple *= 2;
      }

      byte[] props = this.canvas.propFlags;
      int stake = props[1] != 0 ? 0 : this.currentBid * this.multiple * (props[2] != 0 ? 2 : 1) * (props[6] != 0 ? 10 : 1);
      this.players[this.lordSeat].pointsChange = 0;

      for(int s = 0; s < this.playerCount; ++s) {
         if (s != this.lordSeat) {
            this.players[s].pointsChange = lordWins ? -stake : stake;
            this.players[this.lordSeat].pointsChange -= this.players[s].pointsChange;
         }
      }
   }

   /**
    * Sets up the results the canvas draws, takes seat 0's points into the score, moves story mode
    * on when every opponent's points are gone, and saves.
    */
   private void showResults() {
      boolean won = this.winner == this.lordSeat ? this.lordSeat == 0 : this.lordSeat != 0;
      this.canvas.introAnim = this.resultAnim(this.canvas.introAnim, 64);
      this.canvas.titleAnim = this.resultAnim(this.canvas.titleAnim, won ? 65 : 66);
      this.canvas.bonusAnim = this.resultAnim(this.canvas.bonusAnim, 67);
      this.canvas.finalAnim = this.resultAnim(this.canvas.finalAnim, 68);
      this.gameOver = true;
      if (this.winner != 0) {
         this.players[this.winner].say(4);
      }

      Sound.play(4);
      this.canvas.score = this.players[0].points;
      if (this.mode == 1) {
         this.levelWon = true;

         for(int i = 1; i < this.playerCount; ++i) {
            this.levelWon &= this.players[i].points <= 0;
         }

         int level = this.canvas.selectedDialog;
         if (this.levelWon && level == this.canvas.unlockedLevel && level < this.canvas.mapNames.length - 1) {
            ++this.canvas.unlockedLevel;
         }
      }

      this.canvas.saveGame();
   }

   private Animation resultAnim(Animation anim, int id) {
      if (anim == null) {
         anim = new Animation();
      }

      anim.load(AnimationStore.animations[id], 0);
      return anim;
   }

   /**
    * After the results: a won story level opens the map at the next level, or the ending after
    * the last; otherwise continue deals again at the same table and leave goes back to the map or
    * the game menu.
    */
   private void endRound(boolean continuing) {
      if (this.mode == 1 && this.levelWon) {
         if (this.canvas.selectedDialog == this.canvas.mapNames.length - 1) {
            this.canvas.switchScreen((byte)23);
         } else {
            this.canvas.selectedMap = this.canvas.unlockedLevel;
            this.canvas.switchScreen((byte)21);
         }
      } else if (continuing) {
         this.resetRound();
      } else {
         this.canvas.switchScreen((byte)(this.mode == 1 ? 21 : 4));
      }
   }

   /**
    * Props are used by seat 0 on its turn in play, one a count; 0 only before bidding (overlay 2),
    * 1, 2 and 6 once a round, 4 not under 6 cards, 6 not under 15, 8 only against a play on the
    * table that is not the rocket.
    */
   public final boolean canUseProp(int i) {
      if (this.canvas.propCounts[i] <= 0 || this.phase != 5 || this.turn != 0 || this.canvas.usingProp >= 0) {
         return false;
      }

      int cards = this.players[0].cardCount;
      switch(i) {
      case 0:
         return false;
      case 1:
      case 2:
         return this.canvas.propFlags[i] == 0;
      case 4:
         return cards >= 6;
      case 6:
         return this.canvas.propFlags[i] == 0 && cards >= 15;
      case 8:
         return this.lastPlay != null && this.lastPlay[0] != Rules.ROCKET;
      default:
         return true;
      }
   }

   /**
    * Uses one prop 0 (before bidding) and plays its effect; applyProp follows when it ends.
    */
   private void startProp(int i) {
      --this.canvas.propCounts[i];
      this.canvas.usingProp = (byte)i;
      if (this.canvas.propEffectAnim == null) {
         this.canvas.propEffectAnim = new Animation();
      }

      this.canvas.propEffectAnim.load(AnimationStore.animations[81], i);
   }

   /**
    * The nine effects, as DoudizhuCanvas.propDescriptions words them.
    */
   public final void applyProp(int i) {
      Player me = this.players[0];
      switch(i) {
      case 0:
         this.bidSeat = 0;
         this.lordSeat = 0;
         this.currentBid = Math.max(this.currentBid, 1);
         this.bidFinished = true;
         this.waitTicks = 5;
         break;
      case 1:
      case 2:
      case 6:
         this.canvas.propFlags[i] = 1;
         break;
      case 3:
         me.add(this.four() ? 105 + Utils.random(4) : 53 + Utils.random(2));
         break;
      case 4:
         for(int n = 0; n < 3; ++n) {
            me.take(new byte[]{(byte)Utils.random(me.cardCount)});
         }
         break;
      case 5: {
         Player other = this.players[1 + Utils.random(this.playerCount - 1)];
         int j = Utils.random(other.cardCount);
         int lowest = me.cards[0];
         me.cards[0] = other.cards[j];
         other.cards[j] = lowest;
         me.setCards(me.cards);
         other.setCards(other.cards);
         break;
      }
      case 7:
         for(int s = 1; s < this.playerCount; ++s) {
            if (this.players[s].cardCount > 1) {
               me.add(this.players[s].take(new byte[]{(byte)Utils.random(this.players[s].cardCount)})[0]);
            }
         }
         break;
      case 8:
         // The play on the table is beaten: seat 0 leads.
         this.lastPlay = null;
         this.lastPlaySeat = 0;
         this.playedCards = null;
         this.playedSeat = -1;
         break;
      default:
         break;
      }

      if (this.phase == 5) {
         this.resetSelection();
      }

      this.canvas.saveGame();
   }
}
