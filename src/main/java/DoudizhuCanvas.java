/*
 * A singleton full-screen GameCanvas runs the game on its own thread at up to about ten frames a
 * second. Each pass of the loop handles the last key pressed, routed by GameLogic.state or by the
 * open overlay. It then advances ticks, table phases or a screen transition in updateGame and
 * requests a repaint. paint first shows the 320x240 offscreen image drawn on the previous paint,
 * then clears it and redraws the current state, any overlay and the transition on top. Images and
 * animation data load on background threads: initResources during the logo, and the menu or table
 * set through switchScreen. switchScreen passes through loading state 12 until the loader sets
 * resourcesLoaded. Score, unlocked level, saved role and player count, and prop counts are kept in
 * the record store "ddz".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class DoudizhuCanvas extends GameCanvas implements Runnable {
   /**
    * Created on the first getInstance call and returned by every later call.
    */
   private static DoudizhuCanvas instance = null;
   /**
    * Every draw method paints into this buffer through offscreenGraphics, and paint copies it to
    * the screen. All coordinates in the class assume its fixed 320x240 size.
    */
   private Image offscreenImage;
   private Graphics offscreenGraphics;
   /**
    * Last key code passed to keyPressed, with 0 meaning none. The loop handles it once and resets
    * it to 0. A second press before the loop reads it replaces the first.
    */
   private int pendingKey;
   /**
    * Set by keyReleased and cleared on every pass of the loop. Any release while a direction key
    * is held on the table stops the cursor auto-repeat.
    */
   private int releasedKey;
   private Display display;
   private GameLogic game;
   private Image cursorArrow;
   private Image topBar;
   private Image deskImage;
   private Image bottomImage;
   private Image cardBack;
   private Image leftNumImage;
   private Image wordImage;
   private Image uiLord;
   private Image numberImage;
   private Image anteImage;
   private Image multipleImage;
   private Image seatImage;
   private Image chatBubbleImage;
   /**
    * Indexed by role. Slot 0 is the small name used in the result rows and slot 1 the large name
    * shown on the role select screen.
    */
   public Image[][] nameImages;
   public Image resultNumberImage;
   public Animation introAnim = null;
   public Animation titleAnim = null;
   public Animation finalAnim = null;
   /**
    * Stays -1 until the first results animation ends. drawResults then raises it by one per paint,
    * capped at playerCount, and draws that many score rows.
    */
   public byte introCount = -1;
   public boolean introStarted = false;
   public boolean finalStarted = false;
   /**
    * Counts paints after gameOver is set. The results only appear once it reaches 10, so the last
    * table state stays visible briefly.
    */
   public int finalCount = 0;
   /**
    * Nine props. propPrices, propUnlockLevel, slotPositions, propDescriptions and the prop images
    * are all indexed in parallel with it, and it is saved as raw bytes.
    */
   public byte[] propCounts = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
   public byte[] propFlags;
   /**
    * Base x and y of each of the nine prop slots. The prop menu and shop add 40 to x and subtract
    * about 50 from y before drawing the highlight and the count.
    */
   public int[][] slotPositions = new int[][]{{19, 168}, {58, 168}, {183, 168}, {220, 168}, {45, 202}, {83, 202}, {120, 202}, {159, 202}, {197, 202}};
   public Image[] propImages = null;
   public Image[] propSelectedImages = null;
   public Image propUseImage = null;
   public Image[] propNameImages = null;
   public Image propBuyImage = null;
   public Image buyNumImage = null;
   public Image arrowUpImage = null;
   public Image arrowDownImage = null;
   public Image[] backImages = null;
   public Image[] buyImages = null;
   /**
    * Price in score points of one item. A purchase costs buyCount times this, so three of a prop
    * priced 5 cost 15.
    */
   public byte[] propPrices = new byte[]{5, 5, 5, 5, 5, 5, 5, 5, 5};
   /**
    * 0 means the prop is always available. Otherwise unlockedLevel must reach this level.
    */
   public byte[] propUnlockLevel = new byte[]{0, 0, 0, 0, 0, 0, 7, 4, 11};
   /**
    * True while the quantity dialog of the shop is open. While it is open, left and right pick a
    * button and up and down change the quantity instead of moving between props.
    */
   public boolean buyingProp = false;
   /**
    * Quantity in the shop dialog, kept between 1 and 99 by the key handler. It resets to 1 after a
    * purchase or a cancel.
    */
   public byte buyCount = 1;
   /**
    * 0 when the buy button is highlighted and 1 when the back button is.
    */
   public byte buyChoice = 0;
   /**
    * Points spent in the shop and saved as an int. 900 is the value until a saved record
    * overwrites it.
    */
   public int score = 900;
   public Image[] speakerImages;
   public Image[] yesImages;
   public Image[] noImages;
   public Image musicWord;
   /**
    * Index into menuItems, wrapping from 4 to 0 and back. The menu animation action for an idle
    * item is this index times 3.
    */
   public byte mainMenuIndex = 0;
   public byte pageIndex = 0;
   public String helpText = "\u64cd\u4f5c\u8bf4\u660e\uff1a&\u5bfc\u822a\u952e\u4e0a\u4e0b\u5de6\u53f3\u8fdb\u884c\u9009\u62e9&\u4e2d\u95f4\u952e\u786e\u5b9a\u3002&\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\uff1a&\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355&\u53f3\u8f6f\u952e\uff1a&\u8c03\u51fa\u9053\u5177\u83dc\u5355\u3002&\u6a21\u5f0f\u8bf4\u660e\uff1a&\u4e09\u4eba\u6a21\u5f0f\u53ef\u7528\u724c\u578b&\u5355\u53ea\uff1a\u5f20\u724c&\u5bf9\u5b50\uff1a\u4e24\u5f20\u70b9\u6570\u4e00\u6837\u7684\u724c&\u4e09\u8fde\u5bf9\uff1a\u4e09\u5bf9\u70b9\u6570\u8fde\u7eed\u7684\u5bf9\u5b50&\u4e09\u53ea\uff1a\u4e09\u5f20\u70b9\u6570\u4e00\u6837\u7684\u724c&\u4e09\u5e26\u4e00\uff1a\u4e09\u53ea\u5e26\u4e00\u4e2a\u5355\u53ea&\u4e09\u5e26\u4e8c\uff1a\u4e09\u53ea\u5e26\u4e00\u4e2a\u5bf9\u5b50&\u53cc\u8fde\u4e09:\u4e24\u4e2a\u70b9\u6570\u8fde\u7eed\u7684\u4e09\u53ea\u6216\u8005\u4e09\u5e26\u4e00\u3001\u4e09\u5e26\u4e8c&\u70b8\u5f39\uff1a\u56db\u5f20\u540c\u70b9\u7684\u724c&\u987a\u5b50\uff1a5\u5f20\u4ee5\u4e0a\u70b9\u6570\u8fde\u7eed\u7684\u724c&\u706b\u7bad\uff1a\u5927\u9b3c\u52a0\u5c0f\u9b3c&\u56db\u4eba\u6a21\u5f0f\u53ef\u7528\u724c\u578b&\u5355\u53ea\uff1a\u5f20\u724c&\u5bf9\u5b50\uff1a\u4e24\u5f20\u70b9\u6570\u4e00\u6837\u7684\u724c&\u4e09\u8fde\u5bf9\uff1a\u4e09\u5bf9\u70b9\u6570\u8fde\u7eed\u7684\u5bf9\u5b50&\u4e09\u53ea\uff1a\u4e09\u5f20\u70b9\u6570\u4e00\u6837\u7684\u724c&\u4e09\u5e26\u4e8c\uff1a\u4e09\u53ea\u5e26\u4e00\u4e2a\u5bf9\u5b50&\u53cc\u8fde\u4e09:\u4e24\u4e2a\u70b9\u6570\u8fde\u7eed\u7684\u4e09\u53ea\u6216\u8005\u4e09\u5e26\u4e00\u3001\u4e09\u5e26\u4e8c&\u70b8\u5f39\uff1a\u56db\u5f20\u4ee5\u4e0a\u540c\u70b9\u7684\u724c&\u987a\u5b50\uff1a5\u5f20\u4ee5\u4e0a\u70b9\u6570\u8fde\u7eed\u7684\u724c&\u706b\u7bad\uff1a\u4e24\u53ea\u5927\u9b3c\u52a0\u4e24\u53ea\u5c0f\u9b3c&\u7279\u6b8a\u9053\u5177&\u6e38\u620f\u4e2d\u6709\u4e09\u79cd\u6548\u679c\u5f3a\u5927\u4ef7\u683c\u6602\u8d35\u7684\u9ad8\u7ea7\u9053\u5177\u3002&\u5b83\u4eec\u7684\u8d2d\u4e70\u53ef\u4ee5\u901a\u8fc7\u5267\u60c5\u6a21\u5f0f\u6765\u89e3\u9501";
   public String aboutText = "\u7f8e\u5973\u660e\u661f\u6597\u5730\u4e3b2\uff08\u8bed\u97f3\u7248\uff09&\u7248\u672c\u53f7:v1.0.0&\u793a\u4f8b\u5de5\u4f5c\u5ba4\u7248\u6743\u6240\u6709&\u5ba2\u670d:010-00000000&\u90ae\u7bb1:service@studio.example";
   public Image helpBg;
   public Image aboutBg;
   public Image pageArrow;
   public Image confirmBtn;
   public Image backBtn;
   public Image propBtn;
   public Image exitBtn;
   public String[] menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
   public Animation gameMenuAnim = null;
   public byte gameMenuIndex = 0;
   public boolean gameMenuMoving = false;
   public Animation roleAnim = null;
   public byte roleIndex = 0;
   public boolean roleMoving = false;
   public Image selectRoleBg = null;
   public Image[] roleCovers = null;
   public Image nameFrame = null;
   public Image[] roleImages = null;
   public Image setupBg = null;
   public Image[] setupBars = null;
   public Image[][] setupToggles = null;
   public Image[] onImages = null;
   public Image[] offImages = null;
   public byte setupIndex = 0;
   /**
    * Second setup row, flipped by the setup menu. The first row toggles Sound.enabled directly.
    */
   public boolean musicOn = false;
   public boolean effectOn = false;
   public byte selectedRole = 0;
   /**
    * -1 until a role has been chosen through the player count screen or quick start. Quick start
    * then replaces -1 with role 6 and player mode 1.
    */
   public byte savedRoleIndex = -1;
   public byte savedPlayerNum = -1;
   public Image playerNumBg = null;
   public Image[] playerNumImages = null;
   /**
    * 0 or 1, set by left and right on the player count screen. playerMode becomes this plus one.
    * Mode 2 adds seat 3 to the table layout and halves card face ids in drawCardFace.
    */
   public byte playerNumIndex;
   public Animation tipAnim = null;
   public Image menuBg = null;
   public Animation menuAnim = null;
   public boolean menuMoving = false;
   public boolean showSend = false;
   public boolean showPass = false;
   public Image sendImage;
   public Image passImage;
   public Animation backdropAnim = null;
   public Animation loadingAnim = null;
   /**
    * Highest story map the player may pick, or -1 before the story has been started. Map select
    * allows maps 0 to this value and marks it with the current flag.
    */
   public byte unlockedLevel = -1;
   public byte selectedMap = 0;
   public byte selectedDialog = 0;
   /**
    * mapNames, mapPositions, mapModes, mapBackdrops and mapOpponents are all indexed by map
    * number, twelve maps in each.
    */
   public String[] mapNames = new String[]{"\u6797\u95f4\u5947\u9047", "\u56db\u4eba\u6559\u5b66", "\u82f1\u96c4\u6551\u7f8e", "\u68a6\u4e2d\u724c\u5c40", "\u89d0\u89c1\u592a\u5e08", "\u58ee\u58eb\u53bb\u516e", "\u5c0f\u5e97\u60ca\u9b42", "\u795e\u5947\u7684\u95e8", "\u5bfb\u627e\u8d77\u6e90", "\u5c45\u7136\u662f\u4f60", "\u751f\u6b7b\u8bc0\u522b", "\u51b3\u6218\u7d2b\u7981"};
   public int[][] mapPositions = new int[][]{{74, 213}, {14, 185}, {22, 90}, {37, 29}, {128, 36}, {270, 23}, {253, 65}, {219, 114}, {275, 130}, {270, 160}, {210, 181}, {134, 151}};
   /**
    * 1 or 2, picking mapModeImages[mode - 1]. Every map with mode 2 has three pairs in
    * mapOpponents and every map with mode 1 has two.
    */
   public byte[] mapModes = new byte[]{1, 2, 1, 2, 1, 1, 1, 1, 1, 2, 2, 1};
   /**
    * Backdrop animation action used for the table when a story map is played, one of 0 to 3.
    */
   public byte[] mapBackdrops = new byte[]{0, 0, 1, 1, 2, 2, 2, 0, 3, 3, 3, 1};
   public int[][] mapOpponents = new int[][]{{6, 10, 7, 10}, {6, 15, 7, 15, 5, 15}, {3, 30, 2, 30}, {3, 30, 2, 30, 7, 30}, {4, 40, 6, 40}, {4, 50, 6, 50}, {3, 55, 6, 55}, {3, 75, 6, 75}, {0, 80, 6, 80}, {0, 90, 6, 90, 2, 90}, {0, 100, 6, 100, 2, 100}, {4, 200, 7, 200}};
   public Image mapBg = null;
   public Image[] mapFlags = null;
   public Image mapArrow = null;
   public Image[] mapModeImages = null;
   public Image mapNameFrame = null;
   public Image[] dialogFrames = null;
   public Image dialogBtn = null;
   public boolean dialogShowing = false;
   /**
    * One row per line of the dialog file, as split by splitDialogLine. Fields 0 to 3 are a
    * portrait number, a second number, a side flag and the speaker name, and fields from 4 on are
    * text chunks of at most 30 characters.
    */
   public String[][] dialogLines = null;
   /**
    * Row of dialogLines on screen. dialogLineIndex is the text chunk of that row being shown,
    * counted from field 4.
    */
   public byte dialogIndex;
   public byte dialogLineIndex;
   /**
    * Characters revealed so far by the typewriter effect. dialogTyped becomes true once the whole
    * chunk is visible or a confirm key skips ahead.
    */
   public int charCount = 0;
   public boolean dialogTyped = false;
   public Animation bonusAnim = null;
   public String introStory = "\u5728\u5f88\u4e45\u5f88\u4e45\u4ee5\u524d&\u6709\u4e2a\u5c0f\u5b69&\u4ed6\u4e0d\u542c\u5988\u5988\u8bdd&\u540e\u6765&\u4ed6\u6b7b\u4e86&\u4ed6\u5bb6\u9694\u58c1\u6709\u4e2a\u5c0f\u5973\u5b69&\u540d\u53eb\u82b1\u6728\u5170&\u540e\u6765\u6210\u4e3a\u4e86\u4e0d\u8d77\u7684\u5927\u82f1\u96c4&\u8fd9\u91cc\u5c06\u8bb2\u8ff0&\u6728\u5170\u4e00\u6bb5\u9c9c\u4e3a\u4eba\u77e5\u7684\u6545\u4e8b";
   public String endingStory = "\u6728\u5170\u6253\u8d25\u4e86\u6700\u7ec8BOSS&\u4e16\u754c\u53c8\u6062\u590d\u4e86\u548c\u5e73&\u7136\u540e\u6728\u5170\u548c\u738b\u5b50\u5e78\u798f\u7684\u751f\u6d3b\u5728\u4e00\u8d77&\u76f4\u5230\u6c38\u8fdc\u6c38\u8fdc&\u5267\u7ec8";
   public byte selectedProp = 0;
   /**
    * -1 when no prop effect is playing. Otherwise it holds the prop whose effect animation runs,
    * and all table keys are ignored until drawPropEffect applies it and resets this to -1.
    */
   public byte usingProp = -1;
   public Image propNumberImage;
   public Animation propEffectAnim = null;
   public Image logoImage = null;
   public Image logoImage1 = null;
   public static String[] propDescriptions = new String[]{"\u5f00\u5c40\u524d\u4f7f\u7528\uff0c\u5f3a\u5236\u4efb\u547d\u81ea\u5df1\u5730\u4e3b", "\u5c40\u4e2d\u4f7f\u7528\uff0c\u672c\u6b21\u6bd4\u8d5b\u4e0d\u7b97\u5206", "\u5c40\u4e2d\u4f7f\u7528\uff0c\u672c\u6b21\u6bd4\u8d5b\u7b97\u53cc\u500d\u5206", "\u6361\u5230\u4e00\u53cc\u62d6\u978b\u2026\u5f97\u5230\u4e00\u5f20\u975e\u82b1\u8272\u724c", "\u968f\u5373\u4e22\u6389\u4e09\u5f20\u724c\uff0c\u624b\u724c\u5c11\u4e8e6\u4e0d\u53ef\u7528", "\u7528\u6700\u5c0f\u7684\u724c\uff0c\u4ea4\u6362\u5176\u4ed6\u4eba\u4e00\u5f20\u724c", "\u5e95\u5206x10\uff0c\u624b\u724c\u5c0f\u4e8e15\u4e0d\u53ef\u7528", "\u6bcf\u4eba\u968f\u5373\u7ed9\u4f60\u4e00\u5f20\u724c", "\u70b8\u6389\u706b\u7bad\u4e4b\u5916\u7684\u4efb\u4f55\u724c\u578b"};
   public Animation menuCursor = null;
   /**
    * Highest bid offered in the bid bar. The bar shows 0 and each value above the current bid up
    * to this one.
    */
   public byte maxBid = 3;
   public static String[][] chatPhrases = new String[][]{{"\u5feb\u70b9\u554a", "\u597d\u6162\u54e6", "\u8717\u725b", "Zzz", "\u5929\u9ed1\u4e86", "\u8fd8\u6ca1\u597d", "\u53d7\u4e0d\u4e86", "\u51fa\u724c\u554a"}, {"\u563f\uff01", "\u770b\u724c\uff01", "\u77a7\u597d\u5427", "\u5148\u8fd9\u6837", "\u51fa\u8fd9\u5f20", "\u6162\u6162\u6765", "\u5148\u8fd9\u6837", "\u54bf\u563f\uff01"}, {"\u545c\u3002\u3002", "\u8981\u4e0d\u5230", "\u4e0d\u8981", "\u6ca1\u6cd5\u8981", "\u545c\u545c", "\u771f\u5934\u75db", "\u8981\u4e0d\u5230", "\u53ef\u6076,\u8fc7"}, {"\u770b\u62db\uff01", "\u8ba4\u8f93\u5427", "\u8f7b\u677e\u554a", "\u54c8\u54c8\u54c8", "\u56de\u5bb6\u5427", "\u56de\u5bb6\u5427", "\u8ba4\u8f93\u5427", "\u96be\u4e0d\u5230"}, {"\u54c8\u54c8\u54c8", "\u53c8\u8d62\u4e86", "\u771f\u60f3\u8f93", "\u6c42\u8d25\u554a", "\u8f7b\u677e\u554a", "\u6ca1\u60ac\u5ff5", "\u518d\u6765", "\u8fd8\u6765\u4e48"}, {"\u65e0\u654c\uff01", "\u65e0\u654c\uff01", "\u65e0\u654c\uff01", "\u65e0\u654c\uff01", "\u65e0\u654c\uff01", "\u65e0\u654c\uff01", "\u65e0\u654c\uff01", "\u65e0\u654c\uff01"}};
   /**
    * Wraps the help, about and prop texts.
    */
   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * When true, table keys are ignored and the send and pass hints are hidden every frame.
    */
   public boolean inputLocked;
   /**
    * Frames a direction key has been held on the table, used to delay auto-repeat.
    */
   private byte repeatTicks;
   /**
    * Deal steps still to run in phase 1. Each frame spends one and moves dealIndex to the next
    * player, whose shownCards goes up by one.
    */
   public int dealCount;
   public int dealIndex;
   /**
    * Pixel offsets into the vertical digit strip of multipleImage for the two multiplier digits,
    * 14 pixels per digit.
    */
   public int[] numberOffsets;
   /**
    * True until the first score bar draw, which jumps straight to the target digits instead of
    * rolling to them.
    */
   public boolean numberInit;
   public Animation cardFaceAnim;
   public boolean resourcesLoaded;
   /**
    * Screen that switchScreen is loading for. The loading state hands it to GameLogic.onLoaded
    * once resourcesLoaded is set.
    */
   public byte nextState;
   /**
    * Animation indices loaded with the menu resources. tableAnimIds holds every other index from 0
    * to 85, and both arrays are built in initResources.
    */
   public int[] menuAnimIds;
   public int[] tableAnimIds;
   public static boolean running = true;
   /**
    * Paints since the logo screen started. drawLogo switches images at 20 and leaves the logo
    * after 40.
    */
   public int logoTimer;
   /**
    * Transition state. frameIndex runs up to frameLimit + 1. columnWidth and rowHeight are the
    * band sizes, and columnStep and rowStep are the growth per frame.
    */
   private byte transitionType;
   private boolean transitioning;
   private boolean transitionReverse;
   private int frameLimit;
   private int columnWidth;
   private int rowHeight;
   private int columnStep;
   private int rowStep;
   private int frameIndex;

   /**
    * GameCanvas(false) keeps key events enabled, so keyPressed and keyReleased are called. The
    * constructor is private so instances only come from getInstance.
    */
   private DoudizhuCanvas() {
      super(false);
      this.numberInit = true;
      this.resourcesLoaded = false;
      this.nextState = 0;
      this.logoTimer = 0;
      super.setFullScreenMode(true);
      this.offscreenImage = Image.createImage(320, 240);
      this.offscreenGraphics = this.offscreenImage.getGraphics();
      this.offscreenGraphics.setFont(Utils.font);
      Sound.init();
   }

   /**
    * Called when the canvas is hidden. It stops any playing sound and opens overlay 21, the
    * continue prompt, so play is paused when the canvas returns.
    */
   public final void hideNotify() {
      running = false;
      if (Sound.enabled && Sound.current != -1) {
         Sound.stop();
      }

      this.game.showOverlay((byte)21);
   }

   public final void showNotify() {
   }

   /**
    * Each pass of the loop handles one key, then updates and repaints, and sleeps so a frame lasts
    * at least 100 ms. While a transition runs, keys are dropped instead of handled.
    */
   public final void run() {
      while(GameMidlet.alive) {
         long startTime = System.currentTimeMillis();
         if (!this.transitioning) {
            if (this.pendingKey != 0) {
               if (this.game.overlayShowing) {
                  // Overlays 10 and 11 are timed messages. Any key just closes them, while the
                  // other overlays are menus driven by the keys below.
                  if (this.game.overlayType != 10 && this.game.overlayType != 11) {
                     switch(this.pendingKey) {
                     // Negative codes are handset navigation and soft keys. Each one is paired
                     // with the keypad digit that does the same thing (2 up, 8 down, 4 left, 6
                     // right, 5 select), so either can be used.
                     case -7:
                     case -6:
                     case -5:
                     case KEY_NUM5:
                        this.game.confirmOverlay();
                        break;
                     case -4:
                     case -2:
                     case KEY_NUM6:
                     case KEY_NUM8:
                        // The overlay cursor stops at the last item instead of wrapping. The
                        // cursor animation action moves in step with the index, so the action
                        // always points at the highlighted item.
                        if (this.game.overlayIndex < this.game.overlayItemCount - 1) {
                           ++this.game.overlayIndex;
                           this.menuCursor.setAction(this.menuCursor.action + 1);
                        }
                        break;
                     case -3:
                     case -1:
                     case KEY_NUM2:
                     case KEY_NUM4:
                        if (this.game.overlayIndex > 0) {
                           --this.game.overlayIndex;
                           this.menuCursor.setAction(this.menuCursor.action - 1);
                        }
                        break;
                     default:
                        break;
                     }
                  } else {
                     this.game.overlayShowing = false;
                  }
               } else {
                  // Per-state key handling. States used here include 2 main menu, 3 table, 4 game
                  // menu, 13 prop use, 14 prop shop, 15 sound prompt, 16 help, 17 about, 18 setup,
                  // 19 role select, 20 player count and 21 map select.
                  switch(GameLogic.state) {
                  case 2:
                     // Keys are ignored while the menu slide animation plays. drawMainMenu clears
                     // menuMoving when it ends.
                     if (!this.menuMoving) {
                        switch(this.pendingKey) {
                        case -6:
                        case -5:
                        case KEY_NUM5:
                           if (this.mainMenuIndex == 0) {
                              this.setState((byte)4);
                           } else if (this.mainMenuIndex == 1) {
                              this.setState((byte)18);
                           } else if (this.mainMenuIndex == 2) {
                              this.setState((byte)16);
                           } else if (this.mainMenuIndex == 3) {
                              this.setState((byte)17);
                           } else if (this.mainMenuIndex == 4) {
                              // Exit asks for confirmation through overlay 4 instead of leaving at
                              // once.
                              this.game.showOverlay((byte)4);
                           }
                           break;
                        case -4:
                        case KEY_NUM6:
                           this.menuMoving = true;
                           // Menu animation actions come in threes per item: index*3 is idle, +1
                           // slides to the next item and +2 slides to the previous one. The slide
                           // action is chosen from the index before it changes. For example, right
                           // on item 4 plays action 13, the index wraps to 0, and drawMainMenu
                           // switches to action 0 when the slide ends.
                           this.menuAnim.setAction(this.mainMenuIndex * 3 + 1);
                           ++this.mainMenuIndex;
                           if (this.mainMenuIndex >= this.menuItems.length) {
                              this.mainMenuIndex = 0;
                           }
                           break;
                        case -3:
                        case KEY_NUM4:
                           this.menuMoving = true;
                           this.menuAnim.setAction(this.mainMenuIndex * 3 + 2);
                           --this.mainMenuIndex;
                           if (this.mainMenuIndex < 0) {
                              this.mainMenuIndex = (byte)(this.menuItems.length - 1);
                           }
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  case 3:
                     // No table key is handled while input is locked or a prop effect plays.
                     if (!this.inputLocked && this.usingProp < 0) {
                        switch(this.pendingKey) {
                        case -7:
                           // The right soft key opens the prop menu, state 13, only during phase 5
                           // with no overlay open.
                           if (!this.game.overlayShowing && !this.inputLocked && this.game.phase == 5 && this.usingProp < 0) {
                              this.setState((byte)13);
                           }
                           break;
                        case -6:
                           if (!this.game.overlayShowing && !this.inputLocked && this.game.phase == 5 && this.usingProp < 0) {
                              this.game.showOverlay((byte)20);
                           }
                           break;
                        case -5:
                        case KEY_NUM5:
                           if (!this.game.overlayShowing) {
                              this.game.playSelected();
                           }
                           break;
                        case -4:
                        case KEY_NUM6:
                           // In bidding (phase 3) the cursor jumps to the next bid that may be
                           // chosen, 0 or above currentBid, up to 3. With currentBid 1 and the
                           // cursor on 0, right moves to 2. With the cursor on 3 nothing changes.
                           switch(this.game.phase) {
                           case 3:
                              for(int i = this.game.cursor + 1; i < 4; ++i) {
                                 if (i == 0 || i > this.game.currentBid) {
                                    this.game.cursor = i;
                                    break;
                                 }
                              }
                              break;
                           case 5:
                              // heldKey 4 means right and 3 means left. The cursor moves once now,
                              // and updateGame repeats the move while the key stays held.
                              this.game.heldKey = 4;
                              this.moveCursor();
                              break;
                           case 7:
                              // In phase 7 left and right switch finalAnim between actions 1 and
                              // 0, once the final animation has started.
                              if (this.finalStarted) {
                                 this.finalAnim.setAction(0);
                              }
                              break;
                           default:
                              break;
                           }
                           break;
                        case -3:
                        case KEY_NUM4:
                           switch(this.game.phase) {
                           case 3:
                              for(int i = this.game.cursor - 1; i >= 0; --i) {
                                 if (i == 0 || i > this.game.currentBid) {
                                    this.game.cursor = i;
                                    break;
                                 }
                              }
                              break;
                           case 5:
                              this.game.heldKey = 3;
                              this.moveCursor();
                              break;
                           case 7:
                              if (this.finalStarted) {
                                 this.finalAnim.setAction(1);
                              }
                              break;
                           default:
                              break;
                           }
                           break;
                        case -2:
                        case KEY_NUM8:
                           if (!this.game.overlayShowing && this.game.phase == 5) {
                              // Down lowers the card under the cursor out of the selection and up
                              // raises it into the selection.
                              this.game.selected[this.game.cursor] = false;
                           }
                           break;
                        case -1:
                        case KEY_NUM2:
                           if (!this.game.overlayShowing && this.game.phase == 5) {
                              this.game.selected[this.game.cursor] = true;
                           }
                           break;
                        case KEY_NUM0:
                           this.game.onHotkeyZero();
                           break;
                        case KEY_NUM7:
                           this.game.selectCards(null);
                           // After the selectCards call the cursor goes back to the first card of
                           // the hand.
                           this.game.cursor = 0;
                           break;
                        case KEY_NUM9:
                           this.game.onHotkeyNine();
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  case 4:
                     if (!this.gameMenuMoving) {
                        switch(this.pendingKey) {
                        case -7:
                           this.setState((byte)2);
                           this.gameMenuIndex = 0;
                           break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                           // Game menu items: 3 opens the shop, 1 goes to role select for mode 2,
                           // 2 replays with the saved role and player count, and 0 enters the
                           // story.
                           if (this.gameMenuIndex == 3) {
                              this.setState((byte)14);
                           } else if (this.gameMenuIndex == 1) {
                              this.setState((byte)19);
                              this.game.mode = 2;
                           } else if (this.gameMenuIndex == 2) {
                              this.game.mode = 2;
                              // Quick start with no saved choice falls back to role 6 with one
                              // extra player mode.
                              if (this.savedRoleIndex == -1) {
                                 this.savedRoleIndex = 6;
                                 this.savedPlayerNum = 1;
                              }

                              this.selectedRole = this.savedRoleIndex;
                              this.game.playerMode = this.savedPlayerNum;
                              this.switchScreen((byte)3);
                           } else if (this.gameMenuIndex == 0) {
                              // The first story entry sets level 0 and plays the intro story,
                              // state 22, which moves to map select after 150 frames. Later
                              // entries go straight to map select with the highest unlocked map
                              // selected.
                              if (this.unlockedLevel == -1) {
                                 this.unlockedLevel = 0;
                                 this.setState((byte)22);
                              } else {
                                 this.game.mode = 1;
                                 this.selectedMap = this.unlockedLevel;
                                 this.setState((byte)21);
                              }
                           }
                           break;
                        case -2:
                        case KEY_NUM8:
                           this.gameMenuMoving = true;
                           this.gameMenuAnim.setAction(this.gameMenuIndex * 3 + 1);
                           ++this.gameMenuIndex;
                           if (this.gameMenuIndex >= 4) {
                              this.gameMenuIndex = 0;
                           }
                           break;
                        case -1:
                        case KEY_NUM2:
                           this.gameMenuMoving = true;
                           this.gameMenuAnim.setAction(this.gameMenuIndex * 3 + 2);
                           --this.gameMenuIndex;
                           if (this.gameMenuIndex < 0) {
                              this.gameMenuIndex = 3;
                           }
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  case 13:
                     switch(this.pendingKey) {
                     case -7:
                        this.setState((byte)3);
                        break;
                     case -6:
                     case -5:
                     case KEY_NUM5:
                        // A prop that cannot be used now is ignored. Otherwise one is taken from
                        // the stock, clamped at 0, and its effect animation starts. The effect
                        // itself is applied by drawPropEffect when that animation ends.
                        if (!this.game.canUseProp(this.selectedProp)) {
                           break;
                        }

                        --this.propCounts[this.selectedProp];
                        if (this.propCounts[this.selectedProp] < 0) {
                           this.propCounts[this.selectedProp] = 0;
                        }

                        this.usingProp = this.selectedProp;
                        if (this.propEffectAnim == null) {
                           this.propEffectAnim = new Animation();
                        }

                        // Animation 81 holds one action per prop, so the prop index selects its
                        // effect.
                        this.propEffectAnim.load(AnimationStore.animations[81], this.usingProp);
                        this.setState((byte)3);
                        break;
                     case -4:
                     case KEY_NUM6:
                        ++this.selectedProp;
                        if (this.selectedProp >= this.propCounts.length) {
                           this.selectedProp = 0;
                        }
                        break;
                     case -3:
                     case KEY_NUM4:
                        --this.selectedProp;
                        if (this.selectedProp < 0) {
                           this.selectedProp = (byte)(this.propCounts.length - 1);
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  case 14:
                     switch(this.pendingKey) {
                     case -7:
                        if (!this.buyingProp) {
                           this.setState((byte)4);
                        }
                        break;
                     case -6:
                     case -5:
                     case KEY_NUM5:
                        if (!this.buyingProp) {
                           // A prop with unlock level 0 can always be bought. Others need
                           // unlockedLevel to reach their level, so prop 6, level 7, opens once
                           // unlockedLevel is 7.
                           if (this.propUnlockLevel[this.selectedProp] == 0 || this.propUnlockLevel[this.selectedProp] <= this.unlockedLevel) {
                              this.buyingProp = true;
                              this.buyChoice = 0;
                           }
                        } else if (this.buyChoice == 1) {
                           this.buyingProp = false;
                           this.buyCount = 1;
                        } else if (this.buyCount * this.propPrices[this.selectedProp] > this.score) {
                           // For example 20 items at price 5 cost 100, which a score of 90 cannot
                           // pay, so nothing changes and a message is shown.
                           this.game.showMessage("\u79ef\u5206\u4e0d\u8db3");
                        } else if (this.propCounts[this.selectedProp] + this.buyCount > 127) {
                           // The count is saved as a byte.
                           this.game.showMessage("\u6570\u91cf\u5df2\u6ee1");
                        } else {
                           this.propCounts[this.selectedProp] += this.buyCount;
                           this.score -= this.buyCount * this.propPrices[this.selectedProp];
                           this.buyingProp = false;
                           this.buyCount = 1;
                        }
                        break;
                     case -4:
                     case KEY_NUM6:
                        if (this.buyingProp) {
                           this.buyChoice = 1;
                        } else {
                           ++this.selectedProp;
                           if (this.selectedProp >= this.propCounts.length) {
                              this.selectedProp = 0;
                           }
                        }
                        break;
                     case -3:
                     case KEY_NUM4:
                        if (this.buyingProp) {
                           this.buyChoice = 0;
                        } else {
                           --this.selectedProp;
                           if (this.selectedProp < 0) {
                              this.selectedProp = (byte)(this.propCounts.length - 1);
                           }
                        }
                        break;
                     case -2:
                     case KEY_NUM8:
                        // The quantity stays within 1 to 99, so the cost of one purchase is at
                        // most 99 times the price.
                        if (this.buyingProp && this.buyCount > 1) {
                           --this.buyCount;
                        }
                        break;
                     case -1:
                     case KEY_NUM2:
                        if (this.buyingProp && this.buyCount < 99) {
                           ++this.buyCount;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  case 15:
                     switch(this.pendingKey) {
                     case -7:
                        // Sound prompt after the logo: the right soft key turns sound off and the
                        // left one turns it on. Both go to the main menu.
                        Sound.enabled = false;
                        Sound.stop();
                        this.setState((byte)2);
                        break;
                     case -6:
                        Sound.enabled = true;
                        this.setState((byte)2);
                        break;
                     default:
                        break;
                     }
                     break;
                  case 16:
                  case 17:
                     switch(this.pendingKey) {
                     case -7:
                        // Help, about and setup return to the main menu when opened from there.
                        // Otherwise they reopen the in-game pause overlay 20.
                        if (GameLogic.previousState == 2) {
                           this.setState(GameLogic.previousState);
                        } else {
                           this.game.showOverlay((byte)20);
                        }
                        break;
                     case -4:
                     case KEY_NUM6:
                        // Seven wrapped lines make a page. With 15 lines, (15 - 1) / 7 + 1 gives 3
                        // pages, and right stops on the last one.
                        String[] lines = Utils.splitLines(GameLogic.state == 16 ? this.helpText : this.aboutText, smallFont, 170);
                        int pageCount = (lines.length - 1) / 7 + 1;
                        ++this.pageIndex;
                        if (this.pageIndex >= pageCount) {
                           this.pageIndex = (byte)(pageCount - 1);
                        }
                        break;
                     case -3:
                     case KEY_NUM4:
                        --this.pageIndex;
                        if (this.pageIndex < 0) {
                           this.pageIndex = 0;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  case 18:
                     switch(this.pendingKey) {
                     case -7:
                        if (GameLogic.previousState == 2) {
                           this.setState(GameLogic.previousState);
                        } else {
                           this.game.showOverlay((byte)20);
                        }
                        break;
                     case -6:
                     case -5:
                     case KEY_NUM5:
                        // Confirm toggles the highlighted setup row. Row 0 also stops any playing
                        // sound when it turns sound off.
                        if (this.setupIndex == 0) {
                           Sound.enabled = !Sound.enabled;
                           if (!Sound.enabled) {
                              Sound.stop();
                           }
                        } else if (this.setupIndex == 1) {
                           this.musicOn = !this.musicOn;
                        } else if (this.setupIndex == 2) {
                           this.effectOn = !this.effectOn;
                        }
                        break;
                     case -2:
                     case KEY_NUM8:
                        ++this.setupIndex;
                        if (this.setupIndex >= 3) {
                           this.setupIndex = 0;
                        }
                        break;
                     case -1:
                     case KEY_NUM2:
                        --this.setupIndex;
                        if (this.setupIndex < 0) {
                           this.setupIndex = 2;
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  case 19:
                     if (!this.roleMoving) {
                        switch(this.pendingKey) {
                        case -7:
                           this.setState((byte)4);
                           this.roleIndex = 0;
                           break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                           this.selectedRole = this.roleIndex;
                           this.setState((byte)20);
                           break;
                        case -4:
                        case KEY_NUM6:
                           this.roleMoving = true;
                           this.roleAnim.setAction(this.roleIndex * 3 + 1);
                           ++this.roleIndex;
                           // Eight roles, 0 to 7, with wrap-around in both directions.
                           if (this.roleIndex >= 8) {
                              this.roleIndex = 0;
                           }
                           break;
                        case -3:
                        case KEY_NUM4:
                           this.roleMoving = true;
                           this.roleAnim.setAction(this.roleIndex * 3 + 2);
                           --this.roleIndex;
                           if (this.roleIndex < 0) {
                              this.roleIndex = 7;
                           }
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  case 20:
                     switch(this.pendingKey) {
                     case -7:
                        this.setState((byte)19);
                        break;
                     case -6:
                     case -5:
                     case KEY_NUM5:
                        // The choice is kept in savedRoleIndex and savedPlayerNum so quick start
                        // can reuse it. It is only written to storage by saveGame.
                        this.game.playerMode = (byte)(this.playerNumIndex + 1);
                        this.switchScreen((byte)3);
                        this.savedRoleIndex = this.selectedRole;
                        this.savedPlayerNum = this.game.playerMode;
                        break;
                     case -4:
                     case KEY_NUM6:
                        this.playerNumIndex = 1;
                        break;
                     case -3:
                     case KEY_NUM4:
                        this.playerNumIndex = 0;
                        break;
                     default:
                        break;
                     }
                     break;
                  case 21:
                     switch(this.pendingKey) {
                     case -7:
                        // Back leaves map select for the game menu, but while a dialog is open it
                        // skips the dialog and starts the table.
                        if (!this.dialogShowing) {
                           this.setState((byte)4);
                        } else {
                           this.switchScreen((byte)3);
                        }
                        break;
                     case -6:
                     case -5:
                     case KEY_NUM5:
                        // Confirm loads the dialog of the selected map. The dialog only opens if
                        // the file could be read, because loadDialog leaves dialogLines null on
                        // failure.
                        if (!this.dialogShowing) {
                           this.selectedDialog = this.selectedMap;
                           this.loadDialog(this.selectedDialog);
                           this.dialogShowing = this.dialogLines != null;
                           this.dialogTyped = false;
                           this.charCount = 0;
                        } else if (!this.dialogTyped) {
                           this.dialogTyped = true;
                        } else {
                           // Text chunks start at field 4, so a row of length n has chunks 0 to n
                           // - 5. A row with 6 fields shows chunks 0 and 1 and then moves on.
                           if (this.dialogLineIndex < this.dialogLines[this.dialogIndex].length - 5) {
                              ++this.dialogLineIndex;
                           } else if (this.dialogIndex < this.dialogLines.length - 1) {
                              ++this.dialogIndex;
                              this.dialogLineIndex = 0;
                           } else {
                              this.switchScreen((byte)3);
                           }

                           this.dialogTyped = false;
                           this.charCount = 0;
                        }
                        break;
                     case -4:
                     case -2:
                     case KEY_NUM6:
                     case KEY_NUM8:
                        // Selection stays between map 0 and unlockedLevel. Resetting ticks shows
                        // the map name frame again for ten frames.
                        if (!this.dialogShowing && this.selectedMap < this.unlockedLevel) {
                           ++this.selectedMap;
                           this.game.ticks = 0;
                        }
                        break;
                     case -3:
                     case -1:
                     case KEY_NUM2:
                     case KEY_NUM4:
                        if (!this.dialogShowing && this.selectedMap > 0) {
                           --this.selectedMap;
                           this.game.ticks = 0;
                        }
                        break;
                     case KEY_NUM0:
                        if (this.dialogShowing) {
                           this.switchScreen((byte)3);
                        }
                        break;
                     default:
                        break;
                     }
                     break;
                  default:
                     break;
                  }
               }

               this.pendingKey = 0;
            }
         } else {
            this.pendingKey = 0;
         }

         // A release only matters on the table while a direction key is repeating. It stops the
         // repeat and resets its delay.
         if (this.releasedKey != 0 && GameLogic.state == 3 && this.game.heldKey != 0) {
            this.game.heldKey = 0;
            this.repeatTicks = 0;
         }

         this.releasedKey = 0;
         this.updateGame();
         this.repaint(0, 0, 320, 240);
         long frameTime = System.currentTimeMillis() - startTime;
         // Frames shorter than 100 ms sleep for the rest, so the game runs at about ten frames a
         // second. Longer frames go on without sleeping.
         if (frameTime < 100L) {
            try {
               Thread.sleep(100L - frameTime);
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Advances one frame of the current state, or of the transition when one is running.
    */
   private void updateGame() {
      if (!this.transitioning) {
         switch(GameLogic.state) {
         case 2:
         case 13:
         case 14:
         case 21:
            // ticks drives the blinking and timed effects on these screens.
            ++this.game.ticks;
            break;
         case 3:
            switch(this.game.phase) {
            // Table phases: 0 goes straight to 1, and 1 deals until dealCount is spent. Phases 2,
            // 4 and 6 call stepPhase once per player and then move on to 3, 5 and 7. Phases 3, 5
            // and 7 are the interactive ones.
            case 0:
               this.game.setPhase((byte)1);
               break;
            case 1:
               if (this.dealCount > 0) {
                  --this.dealCount;
                  this.dealIndex = this.game.nextPlayer(this.dealIndex);
                  // shownCards never goes past cardCount, so extra deal steps for a full hand
                  // change nothing.
                  if (this.game.players[this.dealIndex].shownCards < this.game.players[this.dealIndex].cardCount) {
                     ++this.game.players[this.dealIndex].shownCards;
                  }
               } else {
                  this.game.setPhase((byte)2);
               }
               break;
            case 2:
            case 4:
            case 6:
               if (!this.game.overlayShowing) {
                  this.game.stepPhase();
                  // One stepPhase per frame for each seat: with three players phaseStep goes 0, 1,
                  // 2 and the phase advances on the third frame.
                  if (this.game.phaseStep < this.game.playerCount - 1) {
                     ++this.game.phaseStep;
                  } else {
                     if (this.game.phase == 2) {
                        Sound.play(5);
                        this.game.setPhase((byte)3);
                     } else if (this.game.phase == 4) {
                        this.game.setPhase((byte)5);
                     } else if (this.game.phase == 6) {
                        this.game.setPhase((byte)7);
                     }
                     this.game.phaseStep = 0;
                  }
               }
               break;
            case 3:
            case 5:
            case 7:
               if (!this.game.overlayShowing) {
                  this.game.updateTimers();
                  this.game.updateRobots();
                  this.game.updatePlay();
               }
               break;
            default:
               break;
            }

            // a held direction key repeats the cursor move after a short delay
            if (this.game.heldKey != 0) {
               // Repeat delay: repeatTicks rises over 5 frames, about 0.5 s, and after that the
               // cursor moves every frame while the key is held.
               if (this.repeatTicks > 4) {
                  this.moveCursor();
               } else {
                  ++this.repeatTicks;
               }
            }

            // chatTimer below 0 turns random chat off. Otherwise a random player speaks every 50
            // frames, about five seconds.
            if (this.game.chatTimer >= 0) {
               ++this.game.chatTimer;
               if (this.game.chatTimer >= 50) {
                  this.game.chatTimer = 0;
                  int idx = Utils.random(this.game.playerCount);
                  this.game.players[idx].say(1);
               }
            }

            // Seat 0 is the local player, so only the other seats get their per-frame update.
            for(int i = 1; i < this.game.players.length; ++i) {
               this.game.players[i].update();
            }

            // Idle handling runs only while input is open. A locked table hides the send and pass
            // hints instead.
            if (!this.inputLocked) {
               this.game.updateIdle();
               return;
            }

            this.showSend = false;
            this.showPass = false;
            return;
         case 4:
            ++this.game.ticks;
            break;
         case 12:
            // Loading screen: once the loader finishes and the target is the table, the backdrop
            // animation is prepared and the round started. Story mode uses the level's backdrop;
            // otherwise one of 4 is picked at random.
            if (this.resourcesLoaded) {
               if (this.nextState == 3) {
                  if (this.backdropAnim == null) {
                     this.backdropAnim = new Animation();
                  }

                  this.backdropAnim.setData(AnimationStore.animations[83]);
                  if (this.game.mode == 1) {
                     // The story backdrop comes from the map whose dialog was opened.
                     this.backdropAnim.setAction(this.mapBackdrops[this.selectedDialog]);
                  } else {
                     this.backdropAnim.setAction(Utils.random(4));
                  }

                  this.game.startRound();
               }

               // Called for every target screen once loading ends, after the table extras above
               // when the target is the table.
               this.game.onLoaded(this.nextState);

               Sound.stop();
            }

            ++this.game.ticks;
            break;
         case 15:
            ++this.game.ticks;
            break;
         case 22:
            ++this.game.ticks;
            // The intro story scrolls for 150 frames, about 15 seconds, before map select opens on
            // the first map.
            if (this.game.ticks > 150) {
               this.game.mode = 1;
               this.selectedMap = this.unlockedLevel;
               this.setState((byte)21);
            }
            break;
         case 23:
            ++this.game.ticks;
            // The ending story stays for 100 frames and then loads the menus again.
            if (this.game.ticks > 100) {
               this.switchScreen((byte)2);
            }
            break;
         default:
            break;
         }
      } else if (this.frameIndex <= this.frameLimit) {
         ++this.frameIndex;
      } else if (this.transitionReverse) {
         this.transitioning = false;
         this.frameIndex = 0;
         this.frameLimit = 0;
         this.columnWidth = 0;
         this.rowHeight = 0;
         this.columnStep = 0;
         this.rowStep = 0;
      } else {
         if (GameLogic.pendingState != -1) {
            this.setState(GameLogic.pendingState);
         }

         this.startTransition(this.transitionType, true);
      }

   }

   public final void setState(byte state) {
      // The gc call lets images that switchScreen just released be reclaimed before the next set
      // loads.
      System.gc();
      // Cleared on every state change, so the loading screen waits until a loader sets it again.
      this.resourcesLoaded = false;
      switch(state) {
      // State 30 is the logo screen; the saved record and the menu resources load on a background
      // thread while the logo shows.
      case 30:
         (new Thread() {
            public final void run() {
               DoudizhuCanvas.this.initResources();
            }
         }).start();
         break;
      default:
         break;
      }

      this.game.changeState(state);
   }

   /**
    * Enters loading state 12 and starts the loader for the target. The table releases the menu
    * images and loads its own. Every other target releases the table images and loads the menu
    * set, except 15, reached from the logo before any table images exist.
    */
   public final void switchScreen(byte screen) {
      this.setState((byte)12);
      if (screen == 3) {
         this.releaseMenuImages();
         this.startTableLoader();
      } else {
         if (screen != 15) {
            this.releaseTableImages();
         }

         this.startMenuLoader();
      }

      // Read in state 12 once resourcesLoaded is set.
      this.nextState = screen;
   }

   /**
    * game must be set before the loop thread starts, because run reads it on every pass. The logo
    * images load here so the logo can show while initResources runs.
    */
   public final void init(GameLogic game, Display display) {
      this.game = game;
      this.display = display;
      this.display.setCurrent(this);
      this.logoImage = Utils.loadImage("logo");
      this.logoImage1 = Utils.loadImage("logo1");
      this.logoTimer = 0;
      (new Thread(this)).start();
   }

   /**
    * Runs on the thread started for state 30. It first loads the saved record, then splits the
    * animation indices 0..85 into two sets: menuAnimIds, which are loaded with the menu
    * resources, and tableAnimIds, which holds the other 81 and is loaded and released with the
    * table resources.
    */
   public final void initResources() {
      this.loadGame();
      this.menuAnimIds = new int[]{76, 77, 80, 82, 84};
      // Starts with all 86 animation indices, 0 to 85. The menu ones are removed so the rest can
      // form tableAnimIds.
      Vector ids = new Vector(86);

      for(int i = 0; i < 86; ++i) {
         ids.addElement(new Integer(i));
      }

      int removed = 0;

      for(int i = 0; i < this.menuAnimIds.length; ++i) {
         // Each removal shifts the later elements down by one, so the index is reduced by the
         // number already removed. For the five ids this removes at 76, 77-1=76, 80-2=78, 82-3=79
         // and 84-4=80. This only works if menuAnimIds is ascending and has no duplicates.
         ids.removeElementAt(this.menuAnimIds[i] - removed++);
      }

      // 86 indices minus the 5 menu ones leaves 81.
      this.tableAnimIds = new int[81];

      for(int i = 0; i < this.tableAnimIds.length; ++i) {
         this.tableAnimIds[i] = (Integer)ids.elementAt(i);
      }

      this.loadGameImages();
   }

   /**
    * Loads images and menu animations that stay for the whole session, since neither release
    * method clears these fields. The menu animations start on the idle action of their current
    * index.
    */
   private void loadGameImages() {
      this.propBuyImage = Utils.loadImage("propbuy");
      this.buyNumImage = Utils.loadImage("buynum");
      this.backImages = new Image[2];
      this.backImages[0] = Utils.loadImage("back0");
      this.backImages[1] = Utils.loadImage("back1");
      this.buyImages = new Image[2];
      this.buyImages[0] = Utils.loadImage("buy0");
      this.buyImages[1] = Utils.loadImage("buy1");
      this.propImages = new Image[9];
      this.propNameImages = new Image[9];

      for(int i = 0; i < this.propImages.length; ++i) {
         this.propImages[i] = Utils.loadImage("prop" + i);
         this.propNameImages[i] = Utils.loadImage("propname" + i);
      }

      this.propSelectedImages = new Image[2];

      for(int i = 0; i < this.propSelectedImages.length; ++i) {
         this.propSelectedImages[i] = Utils.loadImage("propselected" + i);
      }

      this.propUseImage = Utils.loadImage("propuse");
      this.propNumberImage = Utils.loadImage("propnumber");
      this.arrowUpImage = Utils.loadImage("arrowup");
      this.arrowDownImage = Utils.loadImage("arrowdown");
      // The flags array is created only once, so a repeat call keeps its contents.
      if (this.propFlags == null) {
         this.propFlags = new byte[9];
      }

      this.propBtn = Utils.loadImage("propbtn");
      this.exitBtn = Utils.loadImage("exitbtn");
      this.confirmBtn = Utils.loadImage("confirmbtn");
      this.backBtn = Utils.loadImage("backbtn");
      this.nameImages = new Image[8][2];

      for(int i = 0; i < 8; ++i) {
         this.nameImages[i][0] = Utils.loadImage("name" + i);
         this.nameImages[i][1] = Utils.loadImage("bigname" + i);
      }

      AnimationStore.load("animation.bin", this.menuAnimIds);
      ImagePool.load(AnimationStore.imageData);
      this.gameMenuAnim = new Animation();
      this.gameMenuAnim.load(AnimationStore.animations[76], this.gameMenuIndex * 3);
      this.roleAnim = new Animation();
      this.roleAnim.load(AnimationStore.animations[77], this.roleIndex * 3);
      this.menuAnim = new Animation();
      this.menuAnim.load(AnimationStore.animations[82], this.mainMenuIndex * 3);
      this.loadingAnim = new Animation();
      this.loadingAnim.load(AnimationStore.animations[84], 0);
   }

   /**
    * Runs on a loader thread. resourcesLoaded is set last, so the loading screen waits until every
    * image below has loaded.
    */
   public final void loadMenuImages() {
      this.speakerImages = new Image[2];
      this.speakerImages[0] = Utils.loadImage("speaker0");
      this.speakerImages[1] = Utils.loadImage("speaker1");
      this.yesImages = new Image[2];
      this.yesImages[0] = Utils.loadImage("yes0");
      this.yesImages[1] = Utils.loadImage("yes1");
      this.noImages = new Image[2];
      this.noImages[0] = Utils.loadImage("no0");
      this.noImages[1] = Utils.loadImage("no1");
      // numberImage is loaded here but also used on the table. releaseMenuImages keeps it, so it
      // stays available after the switch.
      this.numberImage = Utils.loadImage("number");
      this.musicWord = Utils.loadImage("musicword");
      Utils.loadImage("musicselect");
      this.helpBg = Utils.loadImage("helpbg");
      this.aboutBg = Utils.loadImage("aboutbg");
      this.pageArrow = Utils.loadImage("pagearrow");
      this.selectRoleBg = Utils.loadImage("selectrolebg");
      this.roleCovers = new Image[3];
      this.roleCovers[0] = Utils.loadImage("selectrolecover-1");
      this.roleCovers[1] = Utils.loadImage("selectrolecover-2");
      this.roleCovers[2] = Utils.loadImage("selectrolecover-3");
      this.nameFrame = Utils.loadImage("nameframe");
      this.roleImages = new Image[8];

      for(int i = 0; i < this.roleImages.length; ++i) {
         this.roleImages[i] = Utils.loadImage("role" + i);
      }

      this.setupBg = Utils.loadImage("setupbg");
      this.setupBars = new Image[2];

      for(int i = 0; i < this.setupBars.length; ++i) {
         this.setupBars[i] = Utils.loadImage("setupbar" + i);
      }

      this.setupToggles = new Image[3][2];

      for(int i = 0; i < this.setupToggles.length; ++i) {
         for(int j = 0; j < this.setupToggles[i].length; ++j) {
            this.setupToggles[i][j] = Utils.loadImage("setup" + i + "_" + j);
         }
      }

      this.onImages = new Image[2];
      this.offImages = new Image[2];

      for(int i = 0; i < 2; ++i) {
         this.onImages[i] = Utils.loadImage("on" + i);
         this.offImages[i] = Utils.loadImage("off" + i);
      }

      this.playerNumBg = Utils.loadImage("playernumbg");
      this.playerNumImages = new Image[2];

      for(int i = 0; i < this.playerNumImages.length; ++i) {
         this.playerNumImages[i] = Utils.loadImage("playernum" + i);
      }

      this.menuBg = Utils.loadImage("menu");
      this.sendImage = Utils.loadImage("send");
      this.passImage = Utils.loadImage("pass");
      this.mapBg = Utils.loadImage("mapbg");
      this.mapFlags = new Image[3];

      for(int i = 0; i < 3; ++i) {
         this.mapFlags[i] = Utils.loadImage("mapflag" + i);
      }

      this.mapArrow = Utils.loadImage("maparrow");
      this.mapModeImages = new Image[2];

      for(int i = 0; i < 2; ++i) {
         this.mapModeImages[i] = Utils.loadImage("mapmode" + i);
      }

      this.mapNameFrame = Utils.loadImage("mapnameframe");
      this.dialogFrames = new Image[2];

      for(int i = 0; i < 2; ++i) {
         this.dialogFrames[i] = Utils.loadImage("dialogframe" + i);
      }

      Utils.loadImage("skipdialog");
      this.dialogBtn = Utils.loadImage("dialogbtn");
      this.resourcesLoaded = true;
   }

   private void startMenuLoader() {
      (new Thread() {
         public final void run() {
            DoudizhuCanvas.this.loadMenuImages();
         }
      }).start();
   }

   /**
    * Drops references to the menu-only images so setState's gc can reclaim them before the table
    * set loads.
    */
   private void releaseMenuImages() {
      this.speakerImages = null;
      this.yesImages = null;
      this.noImages = null;
      this.musicWord = null;
      this.selectRoleBg = null;
      this.roleCovers = null;
      this.nameFrame = null;
      this.roleImages = null;
      this.playerNumBg = null;
      this.playerNumImages = null;
      this.menuBg = null;
      this.sendImage = null;
      this.passImage = null;
      this.mapBg = null;
      this.mapFlags = null;
      this.mapArrow = null;
      this.mapModeImages = null;
      this.mapNameFrame = null;
      this.dialogFrames = null;
      this.dialogBtn = null;
   }

   private void startTableLoader() {
      (new Thread() {
         public final void run() {
            DoudizhuCanvas.this.loadTableImages();
         }
      }).start();
   }

   /**
    * Runs on a loader thread and sets resourcesLoaded only after the table animations and their
    * images are in place.
    */
   public final void loadTableImages() {
      this.leftNumImage = Utils.loadImage("leftnum");
      this.wordImage = Utils.loadImage("word");
      this.uiLord = Utils.loadImage("ui_lord");
      this.cursorArrow = Utils.loadImage("else_arrow");
      this.cardBack = Utils.loadImage("card_back");
      this.anteImage = Utils.loadImage("ante");
      this.multipleImage = Utils.loadImage("multiple");
      this.seatImage = Utils.loadImage("seat");
      this.chatBubbleImage = Utils.loadImage("dialog");
      this.resultNumberImage = Utils.loadImage("resultnumber");
      this.topBar = Utils.loadImage("topbar");
      this.deskImage = Utils.loadImage("desk");
      this.bottomImage = Utils.loadImage("bottom");
      this.sendImage = Utils.loadImage("send");
      this.passImage = Utils.loadImage("pass");
      AnimationStore.load("animation.bin", this.tableAnimIds);
      ImagePool.load(AnimationStore.imageData);
      // One Animation reused for every card face drawn. drawCardFace reloads it for each card.
      this.cardFaceAnim = new Animation();
      this.resourcesLoaded = true;
   }

   /**
    * Also releases the table animations loaded from tableAnimIds. numberImage is cleared here, and
    * the menu loader then loads it again.
    */
   private void releaseTableImages() {
      this.leftNumImage = null;
      this.wordImage = null;
      this.uiLord = null;
      this.numberImage = null;
      this.cursorArrow = null;
      this.cardBack = null;
      this.anteImage = null;
      this.multipleImage = null;
      this.seatImage = null;
      this.chatBubbleImage = null;
      this.resultNumberImage = null;
      this.topBar = null;
      this.deskImage = null;
      this.bottomImage = null;
      AnimationStore.release(this.tableAnimIds);
   }

   /**
    * Only stores the code. The loop thread handles it on its next pass.
    */
   public final void keyPressed(int keyCode) {
      this.pendingKey = keyCode;
   }

   public final boolean isKeyPressed(int keyCode) {
      return this.pendingKey == keyCode;
   }

   public final void keyReleased(int keyCode) {
      this.releasedKey = keyCode;
   }

   /**
    * Wraps around the hand of seat 0: left on the first card goes to the last, and right on the
    * last goes to the first. With 17 cards, left from 0 gives 16.
    */
   private void moveCursor() {
      if (this.game.phase == 5) {
         switch(this.game.heldKey) {
         case 3:
            if (this.game.cursor > 0) {
               --this.game.cursor;
            } else {
               this.game.cursor = this.game.players[0].cardCount - 1;
            }
            break;
         case 4:
            if (this.game.cursor < this.game.players[0].cardCount - 1) {
               ++this.game.cursor;
            } else {
               this.game.cursor = 0;
            }
            break;
         default:
            break;
         }
      }

   }

   public final void paint(Graphics screenGraphics) {
      // The buffer still holds the frame drawn on the previous paint. That frame is shown first,
      // then the buffer is cleared and redrawn, so the screen lags one paint behind.
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 320, 240);
      screenGraphics.drawImage(this.offscreenImage, 0, 0, 0);
      this.offscreenGraphics.setColor(0);
      this.offscreenGraphics.fillRect(0, 0, 320, 240);
      switch(GameLogic.state) {
      case 2:
         this.drawMainMenu();
         break;
      case 3:
         // The table must be entered through switchScreen(3), which creates backdropAnim. Draw
         // order is back to front.
         this.backdropAnim.draw(this.offscreenGraphics, 160, 70, false);
         Utils.drawTopLeft(this.offscreenGraphics, this.deskImage, 0, 96);
         Utils.drawImage(this.offscreenGraphics, this.bottomImage, 0, 300, 36);
         Utils.drawImage(this.offscreenGraphics, this.propBtn, 325, 245, 40);
         Utils.drawImage(this.offscreenGraphics, this.exitBtn, 2, 236, 36);
         this.drawSeatIcons();
         this.drawScoreBar();
         this.drawBottomCards();
         this.drawCardStacks();

         for(int i = 1; i < this.game.playerCount; ++i) {
            this.game.players[i].draw(this.offscreenGraphics);
         }

         this.drawHandRow();
         // The bid bar only shows in phase 3 while bidding is open and no wait is counting down.
         if (this.game.phase == 3 && !this.game.bidFinished && this.game.waitTicks == 0) {
            this.drawBidBar();
         }

         this.drawLordIcon();
         this.drawPlayedCards();
         if (this.showSend) {
            Utils.drawImage(this.offscreenGraphics, this.sendImage, 160, 220, 3);
         } else if (this.showPass) {
            Utils.drawImage(this.offscreenGraphics, this.passImage, 160, 220, 3);
         }

         for(int i = 1; i < this.game.players.length; ++i) {
            if (this.game.players[i].chatText != null) {
               this.drawChatBubble(i, this.game.players[i].chatText);
            }
         }

         // A finished tip is drawn one last time on the frame that clears tipShowing.
         if (this.game.tipShowing) {
            if (this.tipAnim.isFinished()) {
               this.game.tipShowing = false;
            }

            this.tipAnim.draw(this.offscreenGraphics, 160, 120, false);
         }

         if (this.usingProp >= 0) {
            this.drawPropEffect();
         }

         // Results wait ten paints after the game ends before they start drawing.
         if (this.game.gameOver) {
            ++this.finalCount;
            if (this.finalCount >= 10) {
               this.drawResults();
            }
         }
         break;
      case 4:
         this.drawGameMenu();
         break;
      case 12:
         this.loadingAnim.draw(this.offscreenGraphics, 160, 190, false);
         break;
      case 13:
         this.drawPropMenu();
         break;
      case 14:
         this.drawPropShop();
         break;
      case 15:
         this.drawSoundPrompt();
         break;
      case 16:
         this.drawHelpPage();
         break;
      case 17:
         this.drawAboutPage();
         break;
      case 18:
         this.drawSetupMenu();
         break;
      case 19:
         this.drawRoleSelect();
         break;
      case 20:
         this.drawPlayerNumSelect();
         break;
      case 21:
         this.drawMapSelect();
         break;
      case 22:
         this.drawIntroStory();
         break;
      case 23:
         this.drawEndingStory();
         break;
      case 30:
         this.drawLogo();
         break;
      default:
         break;
      }

      // Overlays draw over any state and the transition bands over everything, so a transition
      // also covers an open overlay.
      if (this.game.overlayShowing) {
         this.drawDialogOverlay();
      }

      this.drawTransition();
   }

   /**
    * Card values start at 1 and map to animation ids 0 and up. In player mode 2 two values share
    * one face, so 7 and 8 both give (value - 1) >> 1 = 3. Callers pass layer 0 for normal hand
    * cards, 1 for selected ones and 2 for played cards.
    */
   private void drawCardFace(int cardValue, int x, int y, int layer) {
      int faceId = cardValue - 1;
      if (this.game.playerMode == 2) {
         faceId = cardValue - 1 >> 1;
      }

      this.cardFaceAnim.load(AnimationStore.animations[faceId], layer);
      this.cardFaceAnim.draw(this.offscreenGraphics, x, y, false);
   }

   /**
    * Draws the open overlay on top of the state. Types 10 and 11 also count their own display time
    * here.
    */
   private void drawDialogOverlay() {
      switch(this.game.overlayType) {
      case 1:
         this.menuCursor.draw(this.offscreenGraphics, 160, 120, false);
         break;
      case 2:
         this.menuCursor.draw(this.offscreenGraphics, 160, 120, false);
         Utils.drawText(this.offscreenGraphics, "\u4f7f\u7528\u5e05\u5370\uff1f", 160, 130, 16777215, 0, 17);
         break;
      case 3:
         this.menuCursor.draw(this.offscreenGraphics, 160, 120, false);
         Utils.drawText(this.offscreenGraphics, "\u786e\u8ba4\u7ed3\u675f\uff1f", 160, 130, 16777215, 0, 17);
         break;
      case 4:
         this.menuCursor.draw(this.offscreenGraphics, 160, 120, false);
         Utils.drawText(this.offscreenGraphics, "\u786e\u8ba4\u9000\u51fa\uff1f", 160, 130, 16777215, 0, 17);
         break;
      case 10:
         // Timed messages close after eleven paints, when messageTimer passes 10.
         Utils.drawText(this.offscreenGraphics, this.game.message, 160, 112, 16777215, 0, 17);
         ++this.game.messageTimer;
         if (this.game.messageTimer > 10) {
            this.game.messageTimer = 0;
            this.game.overlayShowing = false;
         }
         break;
      case 11:
         // Type 11 wraps the message at 90 pixels and draws its first two lines, so it expects at
         // least two lines back.
         String[] lines = Utils.splitLines(this.game.message, Utils.font, 90);
         Utils.drawText(this.offscreenGraphics, lines[0], 115, 102, 16777215, 0, 0);
         Utils.drawText(this.offscreenGraphics, lines[1], 115, 122, 16777215, 0, 0);
         ++this.game.messageTimer;
         if (this.game.messageTimer > 10) {
            this.game.messageTimer = 0;
            this.game.overlayShowing = false;
         }
         break;
      case 20:
         this.offscreenGraphics.setColor(0);
         this.offscreenGraphics.fillRect(0, 0, 320, 240);
         // Pause menu: the highlighted item is drawn in yellow and the others in white.
         Utils.drawText(this.offscreenGraphics, "\u7ee7\u7eed\u6e38\u620f", 160, 60, this.game.overlayIndex == 0 ? 16773120 : 16777215, 0, 17);
         Utils.drawText(this.offscreenGraphics, "\u6e38\u620f\u5e2e\u52a9", 160, 80, this.game.overlayIndex == 1 ? 16773120 : 16777215, 0, 17);
         Utils.drawText(this.offscreenGraphics, "\u8bbe\u7f6e", 160, 110, this.game.overlayIndex == 2 ? 16773120 : 16777215, 0, 17);
         Utils.drawText(this.offscreenGraphics, "\u8fd4\u56de\u4e3b\u83dc\u5355", 160, 130, this.game.overlayIndex == 3 ? 16773120 : 16777215, 0, 17);
         Utils.drawText(this.offscreenGraphics, "\u786e\u5b9a", 20, 222, 16777215, 0, 17);
         break;
      case 21:
         this.offscreenGraphics.setColor(0);
         this.offscreenGraphics.fillRect(0, 0, 320, 240);
         // Continue prompt opened by hideNotify.
         Utils.drawText(this.offscreenGraphics, "\u662f\u5426\u7ee7\u7eed?", 160, 90, 16777215, 0, 17);
         Utils.drawText(this.offscreenGraphics, "\u662f", 10, 222, 16777215, 0, 17);
         Utils.drawText(this.offscreenGraphics, "\u5426", 310, 222, 16777215, 0, 17);
         break;
      default:
         break;
      }

   }

   /**
    * Draws the top bar with the current bid and the local player's points. The multiplier is shown
    * as two rolling digits.
    */
   private void drawScoreBar() {
      Utils.drawTopLeft(this.offscreenGraphics, this.topBar, 0, 0);
      Utils.drawNumber(this.offscreenGraphics, this.numberImage, this.game.currentBid, 129, 9, 8, 0, 1, false);
      if (this.numberOffsets == null) {
         this.numberOffsets = new int[2];
         this.numberOffsets[0] = 0;
         this.numberOffsets[1] = 11;
      }

      int[] multipleDigits = new int[2];
      // A multiple under 10 gets a leading zero. From 10 the first two characters are used, so 12
      // shows as 1 and 2.
      if (this.game.multiple < 10) {
         multipleDigits[0] = 0;
         multipleDigits[1] = this.game.multiple;
      } else {
         String multipleText = Integer.toString(this.game.multiple);
         multipleDigits[0] = multipleText.charAt(0) - '0';
         multipleDigits[1] = multipleText.charAt(1) - '0';
      }

      // the two digits roll towards their target value one pixel per frame
      if (this.numberInit) {
         this.numberOffsets[0] = multipleDigits[0] * 14;
         this.numberOffsets[1] = multipleDigits[1] * 14;
         this.numberInit = false;
      } else {
         // Each digit moves one pixel per frame and only ever forward, wrapping past 140 back to
         // 0. Going from 9 at offset 126 to 0 runs 127 to 140 and then wraps to 0.
         for(int i = 0; i < 2; ++i) {
            if (this.numberOffsets[i] != multipleDigits[i] * 14) {
               ++this.numberOffsets[i];
               if (this.numberOffsets[i] > 140) {
                  this.numberOffsets[i] = 0;
               }
            }
         }
      }

      Utils.drawRegion(this.offscreenGraphics, this.multipleImage, 51, 8, 0, this.numberOffsets[0], 13, 14);
      // Once an offset is near the bottom of the strip, the part that wrapped is drawn again from
      // the top, so a digit rolling from 9 to 0 never shows a gap.
      if (this.numberOffsets[0] > this.multipleImage.getHeight() - 14) {
         Utils.drawRegion(this.offscreenGraphics, this.multipleImage, 51, 8, 0, this.numberOffsets[0] - this.multipleImage.getHeight(), 13, 14);
      }

      Utils.drawRegion(this.offscreenGraphics, this.multipleImage, 60, 8, 0, this.numberOffsets[1], 13, 14);
      if (this.numberOffsets[1] > this.multipleImage.getHeight() - 14) {
         Utils.drawRegion(this.offscreenGraphics, this.multipleImage, 60, 8, 0, this.numberOffsets[1] - this.multipleImage.getHeight(), 13, 14);
      }

      Utils.drawNumber(this.offscreenGraphics, this.numberImage, this.game.players[0].points, 49, 34, 8, 1, 0, false);
   }

   /**
    * Bottom cards show their backs during dealing and bidding (phases 1 to 3) and their faces from
    * phase 4 on. They are spaced 28 pixels apart, or 10 in player mode 2.
    */
   private void drawBottomCards() {
      int step = 28;
      if (this.game.playerMode == 2) {
         step = 10;
      }

      switch(this.game.phase) {
      case 1:
      case 2:
      case 3:
         for(int i = 0; i < this.game.bottomCards.length; ++i) {
            Utils.drawTopLeft(this.offscreenGraphics, this.cardBack, 145 + step * i, 0);
         }
         break;
      case 4:
      case 5:
      case 6:
      case 7:
         for(int i = 0; i < this.game.bottomCards.length; ++i) {
            this.drawCardFace(this.game.bottomCards[i], 145 + step * i, 0, 0);
         }
         break;
      default:
         break;
      }

   }

   private void drawSeatIcons() {
      Utils.drawImage(this.offscreenGraphics, this.seatImage, 33, 154, 33);
      Utils.drawImage(this.offscreenGraphics, this.seatImage, 284, 154, 33);
      // Seat 3 exists only in player mode 2.
      if (this.game.playerMode == 2) {
         Utils.drawImage(this.offscreenGraphics, this.seatImage, 159, 114, 33);
      }

   }

   /**
    * Bubbles sit at fixed places for seats 1 to 3. Seat 0 has no bubble here.
    */
   private void drawChatBubble(int playerIdx, String text) {
      switch(playerIdx) {
      case 1:
         Utils.drawRegionTransformed(this.offscreenGraphics, this.chatBubbleImage, 163, 135, 0, 0, 72, 41, 180);
         Utils.drawString(this.offscreenGraphics, text, 219, 151, 24, 0);
         break;
      case 2:
         Utils.drawRegion(this.offscreenGraphics, this.chatBubbleImage, 53, 78, 0, 0, 72, 41);
         Utils.drawString(this.offscreenGraphics, text, 63, 88, 0, 0);
         break;
      case 3:
         Utils.drawRegion(this.offscreenGraphics, this.chatBubbleImage, 142, 58, 0, 0, 72, 41);
         Utils.drawString(this.offscreenGraphics, text, 152, 68, 0, 0);
         break;
      default:
         break;
      }

   }

   /**
    * One result row per player, 23 pixels apart: name, bid, multiple, point change and total
    * points. Only the point change is drawn with the true flag.
    */
   private void drawPlayerInfo(int count) {
      for(int i = 0; i < count; ++i) {
         Utils.drawImage(this.offscreenGraphics, this.nameImages[this.game.players[i].roleId][0], 57, 135 + i * 23 - 4, 0);
         Utils.drawNumber(this.offscreenGraphics, this.resultNumberImage, this.game.currentBid, 118, 137 + i * 23 - 4, 8, 0, 2, false);
         Utils.drawNumber(this.offscreenGraphics, this.resultNumberImage, this.game.multiple, 158, 137 + i * 23 - 4, 8, 0, 2, false);
         Utils.drawNumber(this.offscreenGraphics, this.resultNumberImage, this.game.players[i].pointsChange, 198, 137 + i * 23 - 4, 8, 0, 2, true);
         Utils.drawNumber(this.offscreenGraphics, this.resultNumberImage, this.game.players[i].points, 240, 137 + i * 23 - 4, 8, 0, 2, false);
      }

   }

   /**
    * Result sequence: introAnim action 0, then action 1 while one score row is added per paint up
    * to playerCount, then titleAnim, an optional bonusAnim, and finally finalAnim.
    */
   private void drawResults() {
      this.introAnim.draw(this.offscreenGraphics, 160, 120, false);
      if (this.introAnim.isFinished() && this.introAnim.action == 0) {
         this.introAnim.setAction(1);
         this.introCount = 0;
         this.introStarted = true;
      }

      // Rows appear one per paint until all players are shown.
      if (this.introCount >= 0) {
         ++this.introCount;
         if (this.introCount >= this.game.playerCount) {
            this.introCount = (byte)this.game.playerCount;
         }

         this.drawPlayerInfo(this.introCount);
      }

      if (this.introStarted) {
         this.titleAnim.draw(this.offscreenGraphics, 160, 120, false);
         if (this.titleAnim.isFinished() && this.titleAnim.action == 0) {
            this.titleAnim.setAction(1);
            this.finalStarted = true;
         }

         if (this.game.showBonus) {
            this.bonusAnim.draw(this.offscreenGraphics, 160, 120, false);
            if (this.bonusAnim.isFinished() && this.bonusAnim.action == 0) {
               this.bonusAnim.setAction(1);
            }
         }
      }

      if (this.finalStarted) {
         this.finalAnim.draw(this.offscreenGraphics, 160, 120, false);
      }

   }

   /**
    * The prop takes effect only when its animation ends. Resetting usingProp then opens table
    * input again.
    */
   private void drawPropEffect() {
      this.propEffectAnim.draw(this.offscreenGraphics, 160, 180, false);
      if (this.propEffectAnim.isFinished()) {
         this.game.applyProp(this.usingProp);
         this.usingProp = -1;
      }

   }

   private void drawPropMenu() {
      Utils.drawImage(this.offscreenGraphics, this.propUseImage, 0, 0, 0);
      Utils.drawImage(this.offscreenGraphics, this.backBtn, 327, 247, 40);
      Utils.drawImage(this.offscreenGraphics, this.confirmBtn, -7, 247, 36);

      for(int i = 0; i < this.propCounts.length; ++i) {
         if (this.selectedProp == i) {
            // The highlight blinks: image 0 on two frames in every eight and image 1 on the other
            // six.
            if (this.game.ticks % 8 < 2) {
               Utils.drawImage(this.offscreenGraphics, this.propSelectedImages[0], this.slotPositions[i][0] + 40, this.slotPositions[i][1] - 50, 3);
            } else {
               Utils.drawImage(this.offscreenGraphics, this.propSelectedImages[1], this.slotPositions[i][0] + 40, this.slotPositions[i][1] - 50, 3);
            }
         }

         Utils.drawNumber(this.offscreenGraphics, this.propNumberImage, this.propCounts[i], this.slotPositions[i][0] + 8 + 40, this.slotPositions[i][1] + 7 - 52, 7, 0, 0, false);
      }

      Utils.drawImage(this.offscreenGraphics, this.propNameImages[this.selectedProp], 158, 118, 3);
      Utils.drawImage(this.offscreenGraphics, this.propImages[this.selectedProp], 160, 50, 3);
      // The description gets a suffix when canUseProp refuses the prop. It is wrapped at 160
      // pixels, one line every 18 pixels from y 182.
      String desc = this.game.canUseProp(this.selectedProp) ? propDescriptions[this.selectedProp] : propDescriptions[this.selectedProp] + "\uff08\u6682\u4e0d\u53ef\u7528\uff09";
      String[] lines = Utils.splitLines(desc, smallFont, 160);

      for(int i = 0; i < lines.length; ++i) {
         Utils.drawText(this.offscreenGraphics, lines[i], 92, 228 + i * 18 - 46, 16777215, 0, 0);
      }

   }

   private void drawPropShop() {
      Utils.drawImage(this.offscreenGraphics, this.propUseImage, 0, 0, 0);
      Utils.drawImage(this.offscreenGraphics, this.propBuyImage, 0, 0, 0);
      Utils.drawImage(this.offscreenGraphics, this.backBtn, 326, 250, 40);
      Utils.drawImage(this.offscreenGraphics, this.confirmBtn, -6, 250, 36);

      for(int i = 0; i < this.propCounts.length; ++i) {
         if (this.selectedProp == i) {
            if (this.game.ticks % 8 < 2) {
               Utils.drawImage(this.offscreenGraphics, this.propSelectedImages[0], this.slotPositions[i][0] + 40, this.slotPositions[i][1] - 49, 3);
            } else {
               Utils.drawImage(this.offscreenGraphics, this.propSelectedImages[1], this.slotPositions[i][0] + 40, this.slotPositions[i][1] - 49, 3);
            }
         }

         Utils.drawNumber(this.offscreenGraphics, this.propNumberImage, this.propCounts[i], this.slotPositions[i][0] + 8 + 40, this.slotPositions[i][1] + 7 - 49, 7, 0, 0, false);
      }

      Utils.drawImage(this.offscreenGraphics, this.propNameImages[this.selectedProp], 158, 119, 3);
      Utils.drawImage(this.offscreenGraphics, this.propImages[this.selectedProp], 160, 51, 3);
      String desc = propDescriptions[this.selectedProp];
      // Same unlock rule as the purchase check: a locked prop gets a suffix on its description.
      if (this.propUnlockLevel[this.selectedProp] > 0 && this.propUnlockLevel[this.selectedProp] > this.unlockedLevel) {
         desc = desc + "\uff08\u672a\u542f\uff09";
      }

      String[] lines = Utils.splitLines(desc, smallFont, 160);

      for(int i = 0; i < lines.length; ++i) {
         Utils.drawText(this.offscreenGraphics, lines[i], 92, 228 + i * 18 - 30, 16777215, 0, 0);
      }

      // Price of the selected prop and the score available to spend.
      Utils.drawNumber(this.offscreenGraphics, this.numberImage, this.propPrices[this.selectedProp], 68, 9, 8, 1, 0, false);
      Utils.drawNumber(this.offscreenGraphics, this.numberImage, this.score, 44, 33, 8, 1, 0, false);
      // The quantity dialog dims the shop with a translucent black fill and shows the prop, its
      // name and the current quantity.
      if (this.buyingProp) {
         Utils.fillTranslucent(this.offscreenGraphics, 0, 0, 320, 240, 1610612736);
         Utils.drawImage(this.offscreenGraphics, this.buyNumImage, 59, 55, 0);
         Utils.drawImage(this.offscreenGraphics, this.propImages[this.selectedProp], 101, 109, 3);
         Utils.drawImage(this.offscreenGraphics, this.propNameImages[this.selectedProp], 145, 94, 0);
         Utils.drawNumber(this.offscreenGraphics, this.numberImage, this.buyCount, 223, 94, 8, 1, 2, false);
         Utils.drawImage(this.offscreenGraphics, this.arrowUpImage, 217, 72, 0);
         Utils.drawImage(this.offscreenGraphics, this.arrowDownImage, 217, 116, 0);
         // The highlighted button uses the other image and is shifted by a couple of pixels.
         if (this.buyChoice == 1) {
            Utils.drawImage(this.offscreenGraphics, this.buyImages[0], 170, 137, 0);
            Utils.drawImage(this.offscreenGraphics, this.backImages[1], 209, 135, 0);
         } else {
            Utils.drawImage(this.offscreenGraphics, this.buyImages[1], 168, 135, 0);
            Utils.drawImage(this.offscreenGraphics, this.backImages[0], 211, 137, 0);
         }
      }

   }

   /**
    * Lines are wrapped at 170 pixels and shown seven per page, 22 pixels apart, with an "n/m" page
    * label. The split runs again on every frame, matching the page count the key handler computes.
    */
   private void drawHelpPage() {
      Utils.drawImage(this.offscreenGraphics, this.helpBg, 153, 120, 3);
      Utils.drawRegion(this.offscreenGraphics, this.pageArrow, 129, 200, 0, 0, 7, 7);
      Utils.drawRegion(this.offscreenGraphics, this.pageArrow, 176, 200, 7, 0, 7, 7);
      Utils.drawImage(this.offscreenGraphics, this.backBtn, 325, 245, 40);
      String[] lines = Utils.splitLines(this.helpText, smallFont, 170);
      int pageCount = (lines.length - 1) / 7 + 1;
      String pageInfo = this.pageIndex + 1 + "/" + pageCount;
      Utils.drawString(this.offscreenGraphics, pageInfo, 155, 195, 17, 0);

      for(int i = 0; i < 7; ++i) {
         if (lines.length > this.pageIndex * 7 + i) {
            Utils.drawText(this.offscreenGraphics, lines[this.pageIndex * 7 + i], 90, 30 + 22 * i, 16777215, 0, 0);
         }
      }

   }

   private void drawAboutPage() {
      Utils.drawImage(this.offscreenGraphics, this.helpBg, 153, 120, 3);
      Utils.drawImage(this.offscreenGraphics, this.aboutBg, 0, 170, 0);
      Utils.drawRegion(this.offscreenGraphics, this.pageArrow, 129, 200, 0, 0, 7, 7);
      Utils.drawRegion(this.offscreenGraphics, this.pageArrow, 176, 200, 7, 0, 7, 7);
      Utils.drawImage(this.offscreenGraphics, this.backBtn, 325, 245, 40);
      String[] lines = Utils.splitLines(this.aboutText, smallFont, 170);
      int pageCount = (lines.length - 1) / 7 + 1;
      String pageInfo = this.pageIndex + 1 + "/" + pageCount;
      Utils.drawString(this.offscreenGraphics, pageInfo, 155, 195, 17, 0);

      for(int i = 0; i < 7; ++i) {
         if (lines.length > this.pageIndex * 7 + i) {
            Utils.drawText(this.offscreenGraphics, lines[this.pageIndex * 7 + i], 90, 30 + 22 * i, 16777215, 0, 0);
         }
      }

   }

   /**
    * Three rows 26 pixels apart from y 90. Row 0 shows Sound.enabled, row 1 musicOn and row 2
    * effectOn. The highlighted row uses the second image of each pair, placed further right.
    */
   private void drawSetupMenu() {
      Utils.drawImage(this.offscreenGraphics, this.setupBg, 160, 120, 3);

      for(int i = 0; i < this.setupToggles.length; ++i) {
         int y = 90 + i * 26;
         if (i == this.setupIndex) {
            Utils.drawImage(this.offscreenGraphics, this.setupBars[1], 167, y, 3);
            Utils.drawImage(this.offscreenGraphics, this.setupToggles[i][1], 151, y, 3);
            if (i == 0 && Sound.enabled || i == 1 && this.musicOn || i == 2 && this.effectOn) {
               Utils.drawImage(this.offscreenGraphics, this.onImages[1], 193, y, 3);
            } else {
               Utils.drawImage(this.offscreenGraphics, this.offImages[1], 193, y, 3);
            }
         } else {
            Utils.drawImage(this.offscreenGraphics, this.setupBars[0], 150, y, 3);
            Utils.drawImage(this.offscreenGraphics, this.setupToggles[i][0], 134, y, 3);
            if (i == 0 && Sound.enabled || i == 1 && this.musicOn || i == 2 && this.effectOn) {
               Utils.drawImage(this.offscreenGraphics, this.onImages[0], 176, y, 3);
            } else {
               Utils.drawImage(this.offscreenGraphics, this.offImages[0], 176, y, 3);
            }
         }
      }

      Utils.drawImage(this.offscreenGraphics, this.backBtn, 325, 245, 40);
   }

   private void drawSoundPrompt() {
      this.offscreenGraphics.setColor(0);
      this.offscreenGraphics.fillRect(0, 0, 320, 240);
      // The speaker blinks: image 0 on frames where ticks % 8 is 0 or 1, image 1 otherwise.
      if (this.game.ticks % 8 != 0 && this.game.ticks % 8 != 1) {
         Utils.drawImage(this.offscreenGraphics, this.speakerImages[1], 92, 80, 0);
      } else {
         Utils.drawImage(this.offscreenGraphics, this.speakerImages[0], 92, 80, 0);
      }

      Utils.drawImage(this.offscreenGraphics, this.musicWord, 130, 95, 0);
      Utils.drawImage(this.offscreenGraphics, this.yesImages[0], 5, 235, 36);
      Utils.drawImage(this.offscreenGraphics, this.noImages[0], 315, 235, 40);
   }

   private void drawRoleSelect() {
      Utils.drawImage(this.offscreenGraphics, this.selectRoleBg, 0, 0, 0);
      Utils.drawImage(this.offscreenGraphics, this.roleImages[this.roleIndex], 170, 152, 33);
      Utils.drawImage(this.offscreenGraphics, this.nameFrame, 87, 30, 0);
      Utils.drawImage(this.offscreenGraphics, this.nameImages[this.roleIndex][1], 121, 48, 3);
      // The end of the slide is checked before this frame's draw. roleMoving is then worked out
      // from the action, which is idle when it is a multiple of 3. After the idle action is set,
      // input opens on the next frame.
      boolean moveFinished = this.roleMoving && this.roleAnim.isFinished();

      this.roleAnim.draw(this.offscreenGraphics, 160, 80, false);
      this.roleMoving = this.roleAnim.action % 3 != 0;
      if (moveFinished) {
         this.roleAnim.setAction(this.roleIndex * 3);
      }

      Utils.drawImage(this.offscreenGraphics, this.roleCovers[0], 0, 0, 0);
      Utils.drawImage(this.offscreenGraphics, this.roleCovers[1], 0, 275, 36);
      Utils.drawImage(this.offscreenGraphics, this.roleCovers[2], 0, 240, 36);
      Utils.drawImage(this.offscreenGraphics, this.backBtn, 325, 245, 40);
      Utils.drawImage(this.offscreenGraphics, this.confirmBtn, -2, 245, 36);
   }

   private void drawPlayerNumSelect() {
      Utils.drawImage(this.offscreenGraphics, this.playerNumBg, 0, 0, 0);
      Utils.drawImage(this.offscreenGraphics, this.roleImages[this.selectedRole], 164, 134, 33);
      Utils.drawImage(this.offscreenGraphics, this.playerNumImages[this.playerNumIndex], 101, 118, 0);
      Utils.drawImage(this.offscreenGraphics, this.backBtn, 325, 245, 40);
      Utils.drawImage(this.offscreenGraphics, this.confirmBtn, -2, 245, 36);
   }

   private void drawGameMenu() {
      // Same slide handling as the role screen, using gameMenuIndex and its idle action index*3.
      boolean moveFinished = this.gameMenuMoving && this.gameMenuAnim.isFinished();

      this.gameMenuAnim.draw(this.offscreenGraphics, 160, 120, false);
      this.gameMenuMoving = this.gameMenuAnim.action % 3 != 0;
      if (moveFinished) {
         this.gameMenuAnim.setAction(this.gameMenuIndex * 3);
      }

      Utils.drawImage(this.offscreenGraphics, this.backBtn, 325, 245, 40);
      Utils.drawImage(this.offscreenGraphics, this.confirmBtn, -2, 245, 36);
   }

   private void drawMainMenu() {
      Utils.drawImage(this.offscreenGraphics, this.menuBg, 0, 0, 0);
      // Unlike the other menus, menuMoving is cleared here directly when the slide ends.
      boolean moveFinished = this.menuMoving && this.menuAnim.isFinished();

      this.menuAnim.draw(this.offscreenGraphics, 160, 96, false);
      if (moveFinished) {
         this.menuAnim.setAction(this.mainMenuIndex * 3);
         this.menuMoving = false;
      }

   }

   /**
    * The first logo shows for 20 paints and the second until paint 40. The state then switches to
    * loading for the sound prompt and both images are dropped, so they are not drawn again.
    */
   private void drawLogo() {
      ++this.logoTimer;
      if (this.logoTimer > 40) {
         this.switchScreen((byte)15);
         this.logoImage = null;
         this.logoImage1 = null;
      }

      if (this.logoImage != null && this.logoTimer < 20) {
         Utils.drawImage(this.offscreenGraphics, this.logoImage, 0, 0, 0);
      } else {
         if (this.logoImage1 == null) {
            return;
         }

         Utils.drawImage(this.offscreenGraphics, this.logoImage1, 0, 0, 0);
      }

   }

   private void drawMapSelect() {
      Utils.drawImage(this.offscreenGraphics, this.mapBg, 0, 0, 0);

      // Flag 1 marks maps below unlockedLevel, flag 2 the current map and flag 0 the locked ones.
      for(int i = 0; i < this.mapNames.length; ++i) {
         if (i < this.unlockedLevel) {
            Utils.drawImage(this.offscreenGraphics, this.mapFlags[1], this.mapPositions[i][0], this.mapPositions[i][1], 36);
         } else if (i == this.unlockedLevel) {
            Utils.drawImage(this.offscreenGraphics, this.mapFlags[2], this.mapPositions[i][0], this.mapPositions[i][1], 36);
         } else {
            Utils.drawImage(this.offscreenGraphics, this.mapFlags[0], this.mapPositions[i][0], this.mapPositions[i][1], 36);
         }
      }

      // The arrow over the selected map bobs 5 pixels, higher on two frames in every eight.
      if (this.game.ticks % 8 != 0 && this.game.ticks % 8 != 1) {
         Utils.drawImage(this.offscreenGraphics, this.mapArrow, this.mapPositions[this.selectedMap][0] + 6, this.mapPositions[this.selectedMap][1] - 15, 33);
      } else {
         Utils.drawImage(this.offscreenGraphics, this.mapArrow, this.mapPositions[this.selectedMap][0] + 6, this.mapPositions[this.selectedMap][1] - 20, 33);
      }

      // The map name and mode frame show for ten frames after the selection changes or the screen
      // opens.
      if (this.game.ticks <= 10) {
         Utils.drawImage(this.offscreenGraphics, this.mapNameFrame, 160, 120, 3);
         Utils.drawText(this.offscreenGraphics, this.mapNames[this.selectedMap], (320 - this.mapNameFrame.getWidth() >> 1) + 20, (240 - this.mapNameFrame.getHeight() >> 1) + 18, 16777215, 0, 0);
         Utils.drawImage(this.offscreenGraphics, this.mapModeImages[this.mapModes[this.selectedMap] - 1], 200, 120, 3);
      }

      if (this.dialogShowing) {
         Utils.fillTranslucent(this.offscreenGraphics, 0, 0, 320, 240, 1610612736);
         Utils.drawString(this.offscreenGraphics, "\u53f3\u8f6f\u952e\u8df3\u8fc7\u5267\u60c5\u5bf9\u8bdd", 160, 50, 0, 16777215);
         // Portrait 0 means no picture, and any other value n shows roleImages[n - 1]. Side 0 puts
         // the portrait on the left and the name box on the right. Any other side swaps them.
         byte portrait = Byte.parseByte(this.dialogLines[this.dialogIndex][0]);
         Byte.parseByte(this.dialogLines[this.dialogIndex][1]);
         byte side = Byte.parseByte(this.dialogLines[this.dialogIndex][2]);
         String speakerName = this.dialogLines[this.dialogIndex][3];
         String dialogText = this.dialogLines[this.dialogIndex][4 + this.dialogLineIndex];
         if (side == 0) {
            if (portrait != 0) {
               Utils.drawImage(this.offscreenGraphics, this.roleImages[portrait - 1], 56, 152, 33);
            }

            Utils.drawImage(this.offscreenGraphics, this.dialogFrames[0], 192, 125, 0);
            Utils.drawImage(this.offscreenGraphics, this.dialogFrames[1], 2, 152, 0);
            Utils.drawText(this.offscreenGraphics, speakerName, 252, 131, 16777215, 0, 17);
         } else {
            if (portrait != 0) {
               Utils.drawImage(this.offscreenGraphics, this.roleImages[portrait - 1], 234, 152, 33);
            }

            Utils.drawImage(this.offscreenGraphics, this.dialogFrames[0], 18, 125, 0);
            Utils.drawImage(this.offscreenGraphics, this.dialogFrames[1], 2, 152, 0);
            Utils.drawText(this.offscreenGraphics, speakerName, 78, 131, 16777215, 0, 17);
         }

         // typewriter effect: reveal one more character each frame
         String displayText = dialogText;
         // The text grows by one character per frame. A 12-character chunk shows in full on the
         // 12th frame and then counts as typed.
         if (!this.dialogTyped) {
            displayText = dialogText.substring(0, this.charCount + 1);
            ++this.charCount;
            if (this.charCount >= dialogText.length()) {
               this.dialogTyped = true;
            }
         }

         // The revealed text is wrapped at 300 pixels, one line every 20 pixels from y 166.
         String[] lines = Utils.splitLines(displayText, Utils.font, 300);

         for(int i = 0; i < lines.length; ++i) {
            Utils.drawText(this.offscreenGraphics, lines[i], 10, 236 + 20 * i - 70, 16777215, 0, 0);
         }

         if (this.game.ticks % 8 != 0 && this.game.ticks % 8 != 1) {
            Utils.drawImage(this.offscreenGraphics, this.dialogBtn, 232, 311, 3);
         } else {
            Utils.drawImage(this.offscreenGraphics, this.dialogBtn, 232, 308, 3);
         }
      }

   }

   /**
    * The clip grows two pixels a frame from 50, reaching the full 240 after 95 frames, so the text
    * is revealed from the top. The full clip is restored so the overlay and transition draws are
    * not cut.
    */
   private void drawIntroStory() {
      int visibleHeight = Math.min(50 + this.game.ticks * 2, 240);
      this.offscreenGraphics.setClip(0, 0, 320, visibleHeight);
      String[] lines = Utils.splitLines(this.introStory, Utils.font, 300);

      for(int i = 0; i < lines.length; ++i) {
         Utils.drawText(this.offscreenGraphics, lines[i], 160, 10 + i * 22, 16777215, 0, 17);
      }

      this.offscreenGraphics.setClip(0, 0, 320, 240);
   }

   private void drawEndingStory() {
      int visibleHeight = Math.min(50 + this.game.ticks * 2, 240);
      this.offscreenGraphics.setClip(0, 0, 320, visibleHeight);
      String[] lines = Utils.splitLines(this.endingStory, Utils.font, 300);

      for(int i = 0; i < lines.length; ++i) {
         Utils.drawText(this.offscreenGraphics, lines[i], 160, 50 + i * 22, 16777215, 0, 17);
      }

      this.offscreenGraphics.setClip(0, 0, 320, 240);
   }

   /**
    * Centres a row of bid icons placed 32 pixels apart. With 3 options the width is 3*32 - 2 + 6 =
    * 100, so the first icon is at x 110. Each icon shows its bid value with a word, and the pass
    * option shows a word only.
    */
   private void drawBidBar() {
      int barWidth = this.game.bidOptionCount * 32 - (this.game.bidOptionCount - 1) + 6;
      int iconIdx = 0;
      int startX = 320 - barWidth >> 1;

      for(int bid = 0; bid < this.maxBid + 1; ++bid) {
         // Only 0 (pass) and bids above the current bid are offered, up to maxBid.
         if (bid == 0 || bid > this.game.currentBid) {
            int iconX = startX + iconIdx * 32;
            if (this.game.cursor == bid) {
               // The highlighted bid uses the left half of the ante image and the others use the
               // right half.
               Utils.drawRegion(this.offscreenGraphics, this.anteImage, iconX, 168, 0, 0, 43, 35);
            } else {
               Utils.drawRegion(this.offscreenGraphics, this.anteImage, iconX, 168, 43, 0, 43, 35);
            }

            if (bid > 0) {
               Utils.drawNumber(this.offscreenGraphics, this.numberImage, bid, iconX + 20, 181, 8, 0, 1, false);
               Utils.drawRegion(this.offscreenGraphics, this.wordImage, iconX + 20, 180, 26, 0, 12, 14);
            } else {
               Utils.drawRegion(this.offscreenGraphics, this.wordImage, iconX + 10, 180, 0, 0, 26, 14);
            }

            ++iconIdx;
         }
      }

   }

   /**
    * Draws the cards-left counter at a fixed place for seats 1 to 3. Any other seat draws it at 0,
    * 0.
    */
   private void drawCardsLeft(int playerIdx, int count) {
      int x = 0;
      int y = 0;
      switch(playerIdx) {
      case 1:
         x = 260;
         y = 140;
         break;
      case 2:
         x = 5;
         y = 140;
         break;
      case 3:
         x = 131;
         y = 102;
         break;
      default:
         break;
      }

      Utils.drawImage(this.offscreenGraphics, this.leftNumImage, x + 12, y, 0);
      Utils.drawNumber(this.offscreenGraphics, this.numberImage, count, x + 32, y + 12, 8, 0, 1, false);
      Utils.drawRegion(this.offscreenGraphics, this.wordImage, x + 32, y + 11, 41, 0, 11, 14);
   }

   /**
    * Marks the seat of the lord. A value outside 0 to 3 draws no icon.
    */
   private void drawLordIcon() {
      switch(this.game.lordSeat) {
      case 0:
         Utils.drawImage(this.offscreenGraphics, this.uiLord, 240, 226, 3);
         break;
      case 1:
         Utils.drawImage(this.offscreenGraphics, this.uiLord, 270, 87, 3);
         break;
      case 2:
         Utils.drawImage(this.offscreenGraphics, this.uiLord, 23, 87, 3);
         break;
      case 3:
         Utils.drawImage(this.offscreenGraphics, this.uiLord, 155, 69, 3);
         break;
      default:
         break;
      }

   }

   /**
    * Played cards are 10 pixels apart, and width = count*10 + 14. Seats 0 and 3 are centred, so
    * five cards give width 64 and x 128. Seat 1 ends at x 240 and seat 2 starts at x 60.
    */
   private void drawPlayedCards() {
      if (this.game.playedSeat != -1 && this.game.playedCards != null) {
         int width = this.game.playedCards.length * 10 + 14;
         int x = 0;
         int y = 0;
         switch(this.game.playedSeat) {
         case 0:
            x = 320 - width >> 1;
            y = 160;
            break;
         case 1:
            x = 280 - width - 40;
            y = 130;
            break;
         case 2:
            x = 60;
            y = 130;
            break;
         case 3:
            x = 320 - width >> 1;
            y = 120;
            break;
         default:
            break;
         }

         for(int i = 0; i < this.game.playedCards.length; ++i) {
            this.drawCardFace(this.game.playedCards[i], x + i * 10, y, 2);
         }

      }
   }

   private void drawCardStacks() {
      int count1;
      int count2;
      int count3 = 0;
      // While dealing, the stacks follow the cards dealt so far instead of the full hand.
      if (this.game.phase == 1) {
         count1 = this.game.players[1].shownCards;
         count2 = this.game.players[2].shownCards;
         if (this.game.playerMode == 2) {
            count3 = this.game.players[3].shownCards;
         }
      } else {
         count1 = this.game.players[1].cardCount;
         count2 = this.game.players[2].cardCount;
         if (this.game.playerMode == 2) {
            count3 = this.game.players[3].cardCount;
         }
      }

      int card1 = count1;
      int card2 = count2;
      int card3 = count3;
      // The stack animation has ten frames, so larger hands show the tallest stack while the
      // counter still shows the true number.
      if (card1 > 10) {
         card1 = 10;
      }

      if (card2 > 10) {
         card2 = 10;
      }

      if (card3 > 10) {
         card3 = 10;
      }

      Animation stack = new Animation();
      if (card1 > 0) {
         stack.load(AnimationStore.animations[54], 0);
         // Frame count - 1 is drawn. Seat 1 passes true and the other seats false, and seat 3 uses
         // action 1 instead of 0.
         stack.drawFrame(this.offscreenGraphics, card1 - 1, 180, 120, true);
      }

      if (card2 > 0) {
         stack.load(AnimationStore.animations[54], 0);
         stack.drawFrame(this.offscreenGraphics, card2 - 1, 145, 120, false);
      }

      if (card3 > 0) {
         stack.load(AnimationStore.animations[54], 1);
         stack.drawFrame(this.offscreenGraphics, card3 - 1, 160, 120, false);
      }

      this.drawCardsLeft(1, count1);
      this.drawCardsLeft(2, count2);
      if (this.game.playerMode == 2) {
         this.drawCardsLeft(3, count3);
      }

   }

   /**
    * Up to 18 cards sit in one centred row, 11 pixels apart. With 17 cards rowWidth is 202 and the
    * first card is at x 59. Selected cards are drawn 5 pixels higher with layer 1.
    */
   private void drawHandRow() {
      int handCount = this.game.phase == 1 ? this.game.players[0].shownCards : this.game.players[0].cardCount;
      if (handCount > 18) {
         // cards beyond the 18th go into a second row above the first
         int upperWidth = (handCount - 18) * 11 + 15;

         for(int i = 18; i < handCount; ++i) {
            if (this.game.selected != null && this.game.selected[i]) {
               this.drawCardFace(this.game.players[0].cards[i], 227 - upperWidth + (i - 18) * 11 + 30, 173, 1);
            } else {
               this.drawCardFace(this.game.players[0].cards[i], 227 - upperWidth + (i - 18) * 11 + 30, 178, 0);
            }
         }

         for(int i = 0; i < 18; ++i) {
            if (this.game.selected != null && this.game.selected[i]) {
               this.drawCardFace(this.game.players[0].cards[i], 14 + i * 11 + 30, 193, 1);
            } else {
               this.drawCardFace(this.game.players[0].cards[i], 14 + i * 11 + 30, 198, 0);
            }
         }

         int lift = 0;
         if (this.game.selected != null && this.game.selected[this.game.cursor]) {
            lift = -5;
         }

         // The cursor arrow shows only while the local player acts in phase 5. It rises with the
         // card under it when that card is selected.
         if (!this.game.autoPlay && this.game.waitTicks == 0 && this.game.phase == 5 && !this.game.gameOver) {
            if (this.game.cursor > 17) {
               Utils.drawTopLeft(this.offscreenGraphics, this.cursorArrow, 227 - upperWidth + (this.game.cursor - 18) * 11 - 3 + 30, lift + 198 - 20 - 17);
            } else {
               Utils.drawTopLeft(this.offscreenGraphics, this.cursorArrow, 14 + this.game.cursor * 11 - 3 + 30, lift + 198 - 17);
            }
         }

         return;
      }

      int rowWidth = handCount * 11 + 15;

      for(int i = 0; i < handCount; ++i) {
         if (this.game.selected != null && this.game.selected[i]) {
            this.drawCardFace(this.game.players[0].cards[i], (320 - rowWidth >> 1) + i * 11, 193, 1);
         } else {
            this.drawCardFace(this.game.players[0].cards[i], (320 - rowWidth >> 1) + i * 11, 198, 0);
         }
      }

      int lift = 0;
      if (this.game.selected != null && this.game.selected[this.game.cursor]) {
         lift = -5;
      }

      if (!this.game.autoPlay && this.game.waitTicks == 0 && this.game.phase == 5 && !this.game.gameOver) {
         Utils.drawTopLeft(this.offscreenGraphics, this.cursorArrow, (320 - rowWidth >> 1) + this.game.cursor * 11 - 3, lift + 198 - 17);
      }

   }

   /**
    * Sets up one of five cover patterns: 1 horizontal bands, 2 vertical bands, 3 bands rising one
    * after another, 4 the same with columns, 5 a grid. The reverse flag plays it as uncovering.
    * Fields a type does not set keep their old values.
    */
   public final void startTransition(int type, boolean reverse) {
      this.transitionType = (byte)type;
      this.transitionReverse = reverse;
      this.transitioning = true;
      this.frameIndex = 0;
      switch(type) {
      case 1:
         // Type 1 grows each 16-pixel band by 2 pixels a frame, so the screen is covered by frame
         // 8.
         this.frameLimit = 8;
         this.rowHeight = 16;
         this.rowStep = 2;
         return;
      case 2:
         this.frameLimit = 8;
         this.columnWidth = 16;
         this.columnStep = 2;
         return;
      case 3:
         this.frameLimit = 13;
         this.rowHeight = 32;
         this.rowStep = 8;
         return;
      case 4:
         this.frameLimit = 12;
         this.columnWidth = 30;
         this.columnStep = 6;
         return;
      case 5:
         this.frameLimit = 10;
         this.columnWidth = 16;
         this.columnStep = 3;
         this.rowHeight = 32;
         this.rowStep = 4;
         break;
      default:
         break;
      }

   }

   private void drawTransition() {
      if (this.transitioning) {
         boolean reverse = this.transitionReverse;
         int frame = this.frameIndex;
         switch(this.transitionType) {
         case 1: {
            int stripeCount = 240 / this.rowHeight;
            // Forward bands grow from zero at the top of each band, and reverse bands shrink from
            // full height.
            int size = reverse ? this.rowHeight - frame * this.rowStep : frame * this.rowStep;

            for(int i = 0; i < stripeCount; ++i) {
               Utils.fillRect(this.offscreenGraphics, 0, i * this.rowHeight, 320, size, 0);
            }

            return;
         }
         case 2: {
            int stripeCount = 320 / this.columnWidth;
            int size = reverse ? this.columnWidth - frame * this.columnStep : frame * this.columnStep;

            for(int i = 0; i < stripeCount; ++i) {
               Utils.fillRect(this.offscreenGraphics, i * this.columnWidth, 0, size, 240, 0);
            }

            return;
         }
         case 3: {
            int stripeCount = 240 / this.rowHeight;
            if (reverse) {
               int center = this.rowHeight >> 1;

               for(int i = 0; i < stripeCount; ++i) {
                  // Band i starts i frames after band 0. With 32-pixel bands, step 8 and seven
                  // bands, the last band starts at frame 6 and is full by frame 10.
                  int size = this.rowHeight - (frame - i) * this.rowStep;
                  Utils.fillRect(this.offscreenGraphics, 0, center + i * this.rowHeight - (size >> 1), 320, size, 0);
               }

               return;
            }

            // Forward type 3 places the bands from the bottom upwards, each growing around its
            // centre line.
            int center = 240 - (this.rowHeight >> 1);

            for(int i = 0; i < stripeCount; ++i) {
               int size = (frame - i) * this.rowStep;
               Utils.fillRect(this.offscreenGraphics, 0, center - i * this.rowHeight - (size >> 1), 320, size, 0);
            }

            return;
         }
         case 4: {
            int stripeCount = 240 / this.columnWidth;
            if (reverse) {
               int center = this.columnWidth >> 1;

               for(int i = 0; i < stripeCount; ++i) {
                  int size = this.columnWidth - (frame - i) * this.columnStep;
                  Utils.fillRect(this.offscreenGraphics, center + i * this.columnWidth - (size >> 1), 0, size, 240, 0);
               }

               return;
            }

            // Columns are placed from x 225 leftwards, one every 30 pixels, eight of them.
            int center = 240 - (this.columnWidth >> 1);

            for(int i = 0; i < stripeCount; ++i) {
               int size = (frame - i) * this.columnStep;
               Utils.fillRect(this.offscreenGraphics, center - i * this.columnWidth - (size >> 1), 0, size, 240, 0);
            }

            return;
         }
         case 5: {
            // Grid lines are centred on multiples of the band size. One extra line in each
            // direction covers the right and bottom edges.
            int columns = 320 / this.columnWidth;
            int rows = 240 / this.rowHeight;
            int columnSize;
            int rowSize;
            if (reverse) {
               columnSize = this.columnWidth - frame * this.columnStep;
               rowSize = this.rowHeight - frame * this.rowStep;
            } else {
               columnSize = frame * this.columnStep;
               rowSize = frame * this.rowStep;
            }

            for(int i = 0; i < columns + 1; ++i) {
               Utils.fillRect(this.offscreenGraphics, -1 + i * this.columnWidth - (columnSize >> 1), 0, columnSize, 240, 0);
            }

            for(int i = 0; i < rows + 1; ++i) {
               Utils.fillRect(this.offscreenGraphics, 0, -1 + i * this.rowHeight - (rowSize >> 1), 320, rowSize, 0);
            }

            return;
         }
         default:
            return;
         }
      }
   }

   /**
    * Reads /dialog/dialog<index>.txt byte by byte and splits it at LF. Each line is decoded as
    * UTF-8 only once the whole line is collected, so multi-byte characters are never cut in half.
    * trim() drops a trailing CR. On any exception the trace is printed and dialogLines is
    * dropped, so the caller shows no dialog.
    */
   private void loadDialog(int index) {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      Vector dialogTextList = new Vector();

      try {
         DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/dialog/dialog" + index + ".txt"));

         int b;
         while((b = is.read()) != -1) {
            // Byte 10 is LF. Each completed line is decoded and trimmed before it is stored.
            if (b == 10) {
               String line = new String(buf.toByteArray(), "UTF-8");
               dialogTextList.addElement(line.trim());
               buf.reset();
            } else {
               buf.write(b);
            }
         }

         // The text after the final LF becomes one more entry unless it is empty, as in a file
         // that ends in a newline.
         String lastLine = new String(buf.toByteArray(), "UTF-8").trim();
         if (lastLine.length() > 0) {
            dialogTextList.addElement(lastLine);
         }
         is.close();
         buf.close();
         // Each row is replaced by the array splitDialogLine returns, whose length depends on the
         // text.
         this.dialogLines = new String[dialogTextList.size()][5];

         for(int i = 0; i < this.dialogLines.length; ++i) {
            this.dialogLines[i] = splitDialogLine((String)dialogTextList.elementAt(i));
         }

         // A new dialog always starts at its first row and first chunk.
         this.dialogIndex = 0;
         this.dialogLineIndex = 0;
      } catch (Exception e) {
         e.printStackTrace();
         this.dialogLines = null;
      }

   }

   // splits "[a][b]...[text&text]" into its bracketed fields; the last field is split at '&' and into 30-character chunks
   private static String[] splitDialogLine(String raw) {
      // Each pass of the loop takes the text between the leading bracket and the first ']' as one
      // field. When that ']' is the last character the field is the text, which is split at '&'
      // and then into 30-character pieces. "[1][0][0][N][Hi&there]" gives 1, 0, 0, N, Hi, there. A
      // 70-character piece becomes 30, 30 and 10, while one of exactly 30 stays whole.
      Vector parts = new Vector();
      Vector result = new Vector();

      while(true) {
         int idx = raw.indexOf("]");
         String segment = raw.substring(1, idx);
         if (idx == raw.length() - 1) {
            while(segment.indexOf("&") != -1) {
               parts.addElement(segment.substring(0, segment.indexOf("&")));
               segment = segment.substring(segment.indexOf("&") + 1);
            }

            parts.addElement(segment);

            for(int i = 0; i < parts.size(); ++i) {
               String part;
               for(part = (String)parts.elementAt(i); part.length() > 30; part = part.substring(30)) {
                  result.addElement(part.substring(0, 30));
               }

               result.addElement(part);
            }

            String[] output = new String[result.size()];

            for(int i = 0; i < output.length; ++i) {
               output[i] = (String)result.elementAt(i);
            }

            return output;
         }

         result.addElement(segment);
         raw = raw.substring(idx + 1);
      }
   }

   /**
    * Record layout: an int score, then bytes for unlockedLevel, savedRoleIndex and savedPlayerNum,
    * then the nine prop counts, 16 bytes in all. The first save adds the record and later saves
    * overwrite record 1. Failures are printed and skipped.
    */
   public final void saveGame() {
      try {
         RecordStore rs = RecordStore.openRecordStore("ddz", true);
         ByteArrayOutputStream buf = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(buf);
         dos.writeInt(this.score);
         dos.writeByte(this.unlockedLevel);
         dos.writeByte(this.savedRoleIndex);
         dos.writeByte(this.savedPlayerNum);
         dos.write(this.propCounts);
         byte[] data = buf.toByteArray();
         if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
         } else {
            rs.setRecord(1, data, 0, data.length);
         }

         rs.closeRecordStore();
         buf.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Reads the record in the order saveGame writes it and returns whether a record was read.
    * Fields read before an exception keep their new values.
    */
   private boolean loadGame() {
      try {
         RecordStore rs = RecordStore.openRecordStore("ddz", true);
         if (rs.getNumRecords() == 0) {
            rs.closeRecordStore();
            return false;
         } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
            rs.closeRecordStore();
            DataInputStream inputStream = new DataInputStream(bais);
            this.score = inputStream.readInt();
            this.unlockedLevel = inputStream.readByte();
            this.savedRoleIndex = inputStream.readByte();
            this.savedPlayerNum = inputStream.readByte();
            // Fills the prop counts from the bytes that follow, nine for a record written by
            // saveGame.
            inputStream.read(this.propCounts);
            return true;
         }
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Created on the first call. All later calls return the same canvas.
    */
   public static DoudizhuCanvas getInstance() {
      if (instance == null) {
         instance = new DoudizhuCanvas();
      }

      return instance;
   }
}
