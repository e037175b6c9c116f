/*
 * Runs the whole game screen as one MIDP GameCanvas singleton. A thread started by attach loops
 * about every 100 ms: it handles the last pressed key for the current GameState scene, advances
 * per-scene timers and the card-table phases in update, and asks for a repaint. paint shows the
 * frame composed on the previous pass and then composes the next one into a 240x320 off-screen
 * buffer. It picks one draw method per scene from GameState.scene and lays popups and a screen
 * transition on top. Scene changes go through changeState, or through switchScene, which shows a
 * loading scene while a background thread swaps the menu image set for the table image set (or
 * back) and sets ready when it is done. Coins, unlocked story level, last role and player count,
 * and prop counts are kept in one RecordStore record, written by saveRecord and read at startup by
 * loadGameResources.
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

/**
 * Key state, image sets, prop shop data, story map data and transition state all live in this one
 * object and are shared by the loop thread, the paint callback and the loader threads started by
 * changeState and switchScene.
 */
public final class DoudizhuCanvas extends GameCanvas implements Runnable {
   /**
    * Created on the first call to getInstance; the constructor is private, so that call is the
    * only way to get the canvas.
    */
   private static DoudizhuCanvas instance = null;
   /**
    * Off-screen frame that paint composes into and shows on the following paint; it is fixed at
    * 240x320, the size every coordinate in the draw methods assumes.
    */
   private Image buffer;
   private Graphics bufferGraphics;
   /**
    * Last key reported by keyPressed, or 0 once run has handled it; a second press before the next
    * frame overwrites one that has not been handled yet.
    */
   private int keyCode;
   /**
    * Set by keyReleased; run uses it only to stop cursor auto-repeat on the table, and clears it
    * on every frame.
    */
   private int releasedKeyCode;
   private Display display;
   private GameState gameState;
   private Image cursorArrowImage;
   private Image topBarImage;
   private Image deskImage;
   private Image bottomImage;
   private Image cardBackImage;
   private Image leftNumImage;
   private Image wordImage;
   private Image uiLordImage;
   private Image numberImage;
   private Image anteImage;
   private Image multipleImage;
   private Image seatImage;
   private Image chatBubbleImage;
   public Image[][] roleNameImages;
   public Image resultNumberImage;
   public Animation startEffect = null;
   public Animation hitEffect = null;
   public Animation winEffect = null;
   /**
    * Number of result rows drawPlayerList shows: -1 until the start effect's first clip ends, then
    * one more per painted frame, capped at the seat count.
    */
   public byte effectIndex = -1;
   /**
    * Set when result rows start to appear; it lets drawResults draw hitEffect and the bonus
    * effect.
    */
   public boolean effectActive = false;
   /**
    * Set once hitEffect's first clip has ended; it shows winEffect and lets the table's direction
    * keys switch winEffect between frames 0 and 1 in phase 7.
    */
   public boolean effectDone = false;
   /**
    * Counts painted frames while gameState.effectsPending is set; the results appear from the
    * tenth frame on.
    */
   public int frameCounter = 0;
   /**
    * Owned count of each of the nine props, indexed like propDescriptions, propPrices,
    * propRequiredLevels and slotPositions; saveRecord writes these bytes as they are and
    * loadRecord reads them back.
    */
   public byte[] propCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0};
   public byte[] propFlags;
   /**
    * Centre of each prop's slot on the shop and buy screens, one x/y pair per prop; the owned
    * count is drawn 8 px right and 7 px below it.
    */
   public int[][] slotPositions = {
      {19, 168}, {58, 168}, {183, 168}, {220, 168}, {45, 202}, {83, 202}, {120, 202}, {159, 202}, {197, 202}
   };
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
    * Coins per unit; a purchase costs buyQuantity times this value.
    */
   public byte[] propPrices = {5, 5, 5, 5, 5, 5, 5, 5, 5};
   /**
    * Story level needed before a prop can be bought: 0 means no requirement, otherwise
    * unlockedLevel must be at least this value. For example, prop 8 needs 11, the last map level.
    */
   public byte[] propRequiredLevels = {0, 0, 0, 0, 0, 0, 7, 4, 11};
   /**
    * True while the quantity overlay of the buy screen is open; keys then change the quantity and
    * the buy/back choice instead of the selected prop.
    */
   public boolean propBuyMode = false;
   /**
    * Units to buy, kept between 1 and 99 by the key handler and set back to 1 after a purchase or
    * a cancel.
    */
   public byte buyQuantity = 1;
   /**
    * 0 when the buy button is highlighted, 1 when the back button is; the two horizontal key
    * groups pick it while buy mode is open.
    */
   public byte buyOption = 0;
   /**
    * Coin balance charged by the buy screen and stored by saveRecord; 900 stays in place when
    * loadRecord finds no saved record.
    */
   public int coins = 900;
   public Image[] speakerImages;
   public Image[] yesImages;
   public Image[] noImages;
   public Image musicWordImage;
   /**
    * Highlighted main menu entry, 0 to menuItems.length - 1; menuAnim rests on frame menuIndex * 3
    * for it.
    */
   public byte menuIndex = 0;
   /**
    * Current page of the help or about text; each page holds seven wrapped lines.
    */
   public byte textPage = 0;
   /**
    * Help text drawn by drawHelp: wrapped to 170 px with smallFont and paged seven lines at a
    * time, the same wrapping the key handler uses to count pages.
    */
   public String helpText = "操作说明：&数字键2和数字键4进行选择&数字键5确定。&游戏中左软键：&调出系统菜单&右软键：&调出道具菜单。&模式说明：&三人模式可用牌型&单只：张牌&对子：两张点数一样的牌&三连对：三对点数连续的对子&三只：三张点数一样的牌&三带一：三只带一个单只&三带二：三只带一个对子&双连三:两个点数连续的三只或者三带一、三带二&炸弹：四张同点的牌&顺子：5张以上点数连续的牌&火箭：大鬼加小鬼&四人模式可用牌型&单只：张牌&对子：两张点数一样的牌&三连对：三对点数连续的对子&三只：三张点数一样的牌&三带二：三只带一个对子&双连三:两个点数连续的三只或者三带一、三带二&炸弹：四张以上同点的牌&顺子：5张以上点数连续的牌&火箭：两只大鬼加两只小鬼&特殊道具&游戏中有三种效果强大价格昂贵的高级道具。&它们的购买可以通过剧情模式来解锁";
   public String aboutText = "美女明星斗地主2（语音版）&版本号:v1.0.0&示例工作室版权所有&客服:010-55500000&service@邮箱:service@game.example";
   public Image helpBgImage;
   public Image aboutBgImage;
   public Image pageArrowImage;
   public Image confirmBtnImage;
   public Image backBtnImage;
   public Image propBtnImage;
   public Image exitBtnImage;
   public String[] menuItems = {"开始游戏", "游戏设置", "帮助", "关于", "退出游戏"};
   /**
    * Start menu animation; for each of the four entries, frame i * 3 is the resting pose, i * 3 +
    * 1 the clip played when moving down and i * 3 + 2 the clip played when moving up.
    */
   public Animation startAnim = null;
   public byte startIndex = 0;
   /**
    * True while a start menu move clip plays; keys are ignored until drawStartMenu sees a resting
    * frame again.
    */
   public boolean startMoving = false;
   /**
    * Role select animation with the same three-frames-per-entry layout as startAnim, over eight
    * roles.
    */
   public Animation settingsAnim = null;
   public byte settingsIndex = 0;
   public boolean settingsMoving = false;
   public Image roleBgImage = null;
   public Image[] roleCoverImages = null;
   public Image nameFrameImage = null;
   public Image[] roleImages = null;
   public Image setupBgImage = null;
   public Image[] setupBarImages = null;
   public Image[][] setupImages = null;
   public Image[] onImages = null;
   public Image[] offImages = null;
   /**
    * Highlighted setup row: 0 sound, 1 musicOn, 2 vibrateOn; it wraps within 0 to 2.
    */
   public byte setupIndex = 0;
   /**
    * musicOn and vibrateOn are toggled in the setup screen and are not part of the saved record.
    */
   public boolean musicOn = false;
   public boolean vibrateOn = false;
   public byte selectedRole = 0;
   /**
    * Role and play mode of the last free-play match, -1 until one is chosen; quick start reuses
    * them (role 6 and play mode 1 while still -1), and saveRecord stores them.
    */
   public byte lastRole = -1;
   public byte lastPlayerCount = -1;
   public Image playerNumBgImage = null;
   public Image[] playerNumImages = null;
   /**
    * 0 or 1 on the player-count screen; playMode becomes this value plus one.
    */
   public byte playerNumIndex;
   public Animation effectAnim = null;
   public Image menuImage = null;
   public Animation menuAnim = null;
   /**
    * True while the main menu move clip plays; drawMainMenu clears it when the clip ends, and keys
    * are ignored until then.
    */
   public boolean menuMoving = false;
   /**
    * When set, the table shows the send or pass image in the middle; update clears both on frames
    * where waiting is set.
    */
   public boolean sendPressed = false;
   public boolean passPressed = false;
   public Image sendImage;
   public Image passImage;
   /**
    * Table background, loaded when the loading scene hands over to the table.
    */
   public Animation backdropAnim = null;
   public Animation loadingAnim = null;
   /**
    * Highest story level reached, -1 before the story was first started; map selection cannot pass
    * it, and it unlocks props with a required level.
    */
   public byte unlockedLevel = -1;
   /**
    * Level under the map arrow, kept between 0 and unlockedLevel.
    */
   public byte mapSelection = 0;
   /**
    * Level whose dialog was last opened on the map; update reads it to pick the story backdrop.
    */
   public byte dialogLevel = 0;
   /**
    * mapNames, mapPositions, mapModes and levelBackdrops each hold twelve entries indexed by story
    * level: name, flag position, mode image number (mapModeImages[mode - 1]) and backdrop frame.
    */
   public String[] mapNames = {"林间奇遇", "四人教学", "英雄救美", "梦中牌局", "觐见太师", "壮士去兮", "小店惊魂", "神奇的门", "寻找起源", "居然是你", "生死诀别", "决战紫禁"};
   public int[][] mapPositions = {
      {56, 289}, {10, 247}, {17, 122}, {27, 41}, {97, 48}, {202, 40}, {190, 90}, {146, 151}, {206, 173}, {205, 213}, {158, 240}, {101, 199}
   };
   public byte[] mapModes = {1, 2, 1, 2, 1, 1, 1, 1, 1, 2, 2, 1};
   public byte[] levelBackdrops = {0, 0, 1, 1, 2, 2, 2, 0, 3, 3, 3, 1};
   public int[][] levelScores = {
      {6, 10, 7, 10}, {6, 15, 7, 15, 5, 15}, {3, 30, 2, 30}, {3, 30, 2, 30, 7, 30}, {4, 40, 6, 40}, {4, 50, 6, 50}, {3, 55, 6, 55}, {3, 75, 6, 75}, {0, 80, 6, 80}, {0, 90, 6, 90, 2, 90}, {0, 100, 6, 100, 2, 100}, {4, 200, 7, 200}
   };
   public Image mapBgImage = null;
   public Image[] mapFlagImages = null;
   public Image mapArrowImage = null;
   public Image[] mapModeImages = null;
   public Image mapNameFrameImage = null;
   public Image[] dialogFrameImages = null;
   public Image skipDialogImage = null;
   public Image dialogBtnImage = null;
   public boolean dialogActive = false;
   /**
    * Parsed dialog for dialogLevel, one row per file line. Fields 0 to 3 are the portrait, a value
    * that is parsed but not kept, the side and the speaker name; each later entry is one page of
    * at most 30 characters. Null when no dialog is loaded.
    */
   public String[][] dialogLines = null;
   /**
    * Current row and page within dialogLines, both reset to 0 by loadDialog.
    */
   public byte dialogIndex;
   public byte dialogSubIndex;
   /**
    * Characters of the current page shown so far by the typewriter effect; reset to 0 for every
    * new page.
    */
   public int typedCharCount = 0;
   /**
    * True once the whole page is shown, either by typing to the end or by a confirm press that
    * skips the typing.
    */
   public boolean typingDone = false;
   public Animation bonusEffect = null;
   /**
    * Intro text wrapped and revealed by drawIntro; introText and endingText use the same drawing.
    */
   public String introText = "在很久很久以前&有个小孩&他不听妈妈话&后来&他死了&他家隔壁有个小女孩&名叫花木兰&后来成为了不起的大英雄&这里将讲述&木兰一段鲜为人知的故事";
   public String endingText = "木兰打败了最终BOSS&世界又恢复了和平&然后木兰和王子幸福的生活在一起&直到永远永远&剧终";
   /**
    * Prop highlighted in the shop and buy screens, 0 to 8, wrapping at both ends.
    */
   public byte selectedProp = 0;
   /**
    * Prop whose use animation is running on the table, or -1; while it is set, table keys are
    * ignored.
    */
   public byte usingProp = -1;
   public Image propNumberImage;
   /**
    * Created on the first prop use and reloaded with the used prop's frame each time.
    */
   public Animation propUseAnim = null;
   public Image logoImage = null;
   public Image logoImage1 = null;
   /**
    * Text shown under the selected prop, indexed like propCounts.
    */
   public static String[] propDescriptions = {
      "开局前使用，强制任命自己地主",
      "局中使用，本次比赛不算分",
      "局中使用，本次比赛算双倍分",
      "捡到一双拖鞋…得到一张非花色牌",
      "随即丢掉三张牌，手牌少于6不可用",
      "用最小的牌，交换其他人一张牌",
      "底分x10，手牌小于15不可用",
      "每人随即给你一张牌",
      "炸掉火箭之外的任何牌型"
   };
   /**
    * Popup frame that follows popupIndex while a popup is shown.
    */
   public Animation popupAnim = null;
   /**
    * Highest bid drawBidBar offers; its slots cover bids 0 to maxBid.
    */
   public byte maxBid = 3;
   public static String[][] chatPhrases = {
      {"快点啊", "好慢哦", "蜗牛", "Zzz", "天黑了", "还没好", "受不了", "出牌啊"},
      {"嘿！", "看牌！", "瞧好吧", "先这样", "出这张", "慢慢来", "先这样", "哟嘿！"},
      {"呜。。", "要不到", "不要", "没法要", "呜呜", "真头痛", "要不到", "可恶,过"},
      {"看招！", "认输吧", "轻松啊", "哈哈哈", "回家吧", "回家吧", "认输吧", "难不到"},
      {"哈哈哈", "又赢了", "真想输", "求败啊", "轻松啊", "没悬念", "再来", "还来么"},
      {"无敌！", "无敌！", "无敌！", "无敌！", "无敌！", "无敌！", "无敌！", "无敌！"}
   };
   /**
    * Font used to wrap help, about and prop texts, so page counts and line breaks match what is
    * drawn.
    */
   public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * While set, update skips gameState.nextTurn and table keys are ignored.
    */
   public boolean waiting;
   /**
    * Frames the current direction key has been held on the table; cleared on release in run.
    */
   private byte repeatTimer;
   /**
    * Deal animation state for phase 1: each frame uses up one pending step, moves currentSeat to
    * the next seat and shows one more of that seat's cards.
    */
   public int pendingPlays;
   public int currentSeat;
   /**
    * Current pixel offsets into the multiplier digit strip for the tens and units digits; a digit
    * d rests at d * 14.
    */
   public int[] numberScroll;
   /**
    * True until drawTopBar first runs, so the multiplier appears at its value instead of rolling
    * there.
    */
   public boolean needsInit;
   public Animation cardFaceAnim;
   /**
    * Cleared by every changeState and set by the loader threads when their images are in place;
    * the loading scene waits for it.
    */
   public boolean ready;
   /**
    * Scene that the loading scene hands over to, recorded by switchScene.
    */
   public byte pendingState;
   /**
    * Resource ids kept for the menu animations; deckIds holds every other id, used by the table.
    */
   public int[] reservedIds;
   public int[] deckIds;
   /**
    * Cleared by hideNotify; nothing in this class sets it back.
    */
   public static boolean visible = true;
   /**
    * Painted-frame counter of the splash screen, reset in attach.
    */
   public int splashTimer;
   /**
    * Pattern of the running transition, 1 to 5, kept so the uncovering half uses the same pattern
    * as the covering half.
    */
   private byte transitionType;
   /**
    * While set, run drops keys and update advances only the transition.
    */
   private boolean transitioning;
   /**
    * False while bars grow to cover the screen, true while they shrink to uncover it.
    */
   private boolean transitionReverse;
   private int transitionSteps;
   /**
    * Spacing of the vertical bands in types 2, 4 and 5; transitionCellWidth is the spacing of the
    * horizontal bands in types 1, 3 and 5.
    */
   private int transitionCellHeight;
   private int transitionCellWidth;
   /**
    * Pixels a vertical or horizontal band grows or shrinks per step.
    */
   private int transitionStepH;
   private int transitionStepW;
   /**
    * Frames elapsed in the current half of a transition; update lets it reach transitionSteps + 1.
    */
   private int transitionProgress;

   /**
    * super(false) keeps key events flowing to keyPressed and keyReleased, the only input path run
    * reads.
    */
   private DoudizhuCanvas() {
      super(false);
      this.needsInit = true;
      this.ready = false;
      this.pendingState = 0;
      this.splashTimer = 0;
      this.setFullScreenMode(true);
      // Every draw method targets this 240x320 image, not the device screen, so layouts do not
      // depend on the display size.
      this.buffer = Image.createImage(240, 320);
      this.bufferGraphics = this.buffer.getGraphics();
      this.bufferGraphics.setFont(DrawUtil.font);
      // Sound must be set up before the first scene tries to play or stop anything.
      SoundPlayer.init();
   }

   /**
    * Called by the platform when the canvas is hidden: it clears visible, stops any sound that is
    * playing and requests state 21 from GameState.
    */
   public final void hideNotify() {
      visible = false;
      if (SoundPlayer.soundEnabled && SoundPlayer.currentSound != -1) {
         SoundPlayer.stop();
      }

      this.gameState.requestState((byte)21);
   }

   public final void showNotify() {}

   /**
    * Body of the loop thread started by attach. Each pass handles at most one key, runs update,
    * asks for a repaint and sleeps the rest of a 100 ms frame, so counts in frames run at about
    * ten per second. Example: a pass that took 30 ms sleeps 70 ms; one that took 100 ms or more
    * does not sleep.
    */
   public final void run() {
      while (GameMidlet.running) {
         long startTime = System.currentTimeMillis();
         if (!this.transitioning) {
            if (this.keyCode != 0) {
               // While a message is up, keys go only to it. Types 10 and 11 are timed notices that
               // any key closes; the others are dismissed with the confirm group or walked through
               // with popupIndex.
               if (this.gameState.messageActive) {
                  if (this.gameState.messageType != 10 && this.gameState.messageType != 11) {
                     switch (this.keyCode) {
                        case -7:
                        case -6:
                        case -5:
                        case KEY_NUM5:
                           this.gameState.dismiss();
                           break;
                        case -4:
                        case -2:
                        case KEY_NUM6:
                        case KEY_NUM8:
                           // popupIndex stays within 0 to popupCount - 1, and popupAnim moves one
                           // frame with it, so the popup frame follows the highlighted entry.
                           if (this.gameState.popupIndex < this.gameState.popupCount - 1) {
                              this.gameState.popupIndex++;
                              this.popupAnim.play(this.popupAnim.frame + 1);
                           }
                           break;
                        case -3:
                        case -1:
                        case KEY_NUM2:
                        case KEY_NUM4:
                           if (this.gameState.popupIndex > 0) {
                              this.gameState.popupIndex--;
                              this.popupAnim.play(this.popupAnim.frame - 1);
                           }
                           break;
                        default:
                           break;
                     }
                  } else {
                     this.gameState.messageActive = false;
                  }
               } else {
                  // Scene numbers match the draw methods chosen in paint: 2 main menu, 3 table, 4
                  // start menu, 13 prop shop, 14 prop buy, 15 sound prompt, 16 help, 17 about, 18
                  // setup, 19 role select, 20 player count, 21 story map.
                  switch (GameState.scene) {
                     case 2:
                        if (!this.menuMoving) {
                           switch (this.keyCode) {
                              case -6:
                              case -5:
                              case KEY_NUM5:
                                 // Entries 0 to 3 open the start menu, setup, help and about
                                 // scenes; the last entry requests state 4 from GameState instead
                                 // of changing scene here.
                                 if (this.menuIndex == 0) {
                                    this.changeState((byte)4);
                                 } else if (this.menuIndex == 1) {
                                    this.changeState((byte)18);
                                 } else if (this.menuIndex == 2) {
                                    this.changeState((byte)16);
                                 } else if (this.menuIndex == 3) {
                                    this.changeState((byte)17);
                                 } else if (this.menuIndex == 4) {
                                    this.gameState.requestState((byte)4);
                                 }
                                 break;
                              case -4:
                              case KEY_NUM6:
                                 this.menuMoving = true;
                                 // The move clip is chosen from the index before it changes: from
                                 // index 4, frame 13 plays and the index wraps to 0.
                                 this.menuAnim.play(this.menuIndex * 3 + 1);
                                 this.menuIndex++;
                                 if (this.menuIndex >= this.menuItems.length) {
                                    this.menuIndex = 0;
                                 }
                                 break;
                              case -3:
                              case KEY_NUM4:
                                 this.menuMoving = true;
                                 this.menuAnim.play(this.menuIndex * 3 + 2);
                                 this.menuIndex--;
                                 if (this.menuIndex < 0) {
                                    this.menuIndex = (byte)(this.menuItems.length - 1);
                                 }
                                 break;
                              default:
                                 break;
                           }
                        }
                        break;
                     case 3:
                        // Both soft-key codes below additionally need phase 5 and no message, so
                        // the shop and the in-game menu open only while cards are being played.
                        if (!this.waiting && this.usingProp < 0) {
                           switch (this.keyCode) {
                              case -7:
                                 if (!this.gameState.messageActive && !this.waiting && this.gameState.phase == 5 && this.usingProp < 0) {
                                    // Opens the in-game prop shop, scene 13.
                                    this.changeState((byte)13);
                                 }
                                 break;
                              case -6:
                                 if (!this.gameState.messageActive && !this.waiting && this.gameState.phase == 5 && this.usingProp < 0) {
                                    this.gameState.requestState((byte)20);
                                 }
                                 break;
                              case -5:
                              case KEY_NUM5:
                                 if (!this.gameState.messageActive) {
                                    // GameState decides what the confirm key means in the current
                                    // phase.
                                    this.gameState.play();
                                 }
                                 break;
                              case -4:
                              case KEY_NUM6:
                                 switch (this.gameState.phase) {
                                    case 3:
                                       for (int bid = this.gameState.cursor + 1; bid < 4; bid++) {
                                          // Apart from 0, only bids above the current baseScore
                                          // are offered. With baseScore 2 the cursor moves between
                                          // 0 and 3 only. The bound 4 matches the maxBid + 1
                                          // slots drawn by drawBidBar.
                                          if (bid == 0 || bid > this.gameState.baseScore) {
                                             this.gameState.cursor = bid;
                                             break;
                                          }
                                       }
                                       break;
                                    case 5:
                                       // cursorDir records the held direction so update can repeat
                                       // the move; run clears it when the key is released.
                                       this.gameState.cursorDir = 4;
                                       this.moveSelection();
                                       break;
                                    case 7:
                                       // After the result effects end, the two horizontal key
                                       // groups pick frame 0 or 1 of winEffect.
                                       if (this.effectDone) {
                                          this.winEffect.play(0);
                                       }
                                       break;
                                    default:
                                       break;
                                 }
                                 break;
                              case -3:
                              case KEY_NUM4:
                                 switch (this.gameState.phase) {
                                    case 3:
                                       for (int bid = this.gameState.cursor - 1; bid >= 0; bid--) {
                                          if (bid == 0 || bid > this.gameState.baseScore) {
                                             this.gameState.cursor = bid;
                                             break;
                                          }
                                       }
                                       break;
                                    case 5:
                                       this.gameState.cursorDir = 3;
                                       this.moveSelection();
                                       break;
                                    case 7:
                                       if (this.effectDone) {
                                          this.winEffect.play(1);
                                       }
                                       break;
                                    default:
                                       break;
                                 }
                                 break;
                              case -2:
                              case KEY_NUM8:
                                 if (!this.gameState.messageActive && this.gameState.phase == 5) {
                                    // Down unselects and up selects the card under the cursor;
                                    // drawHand draws selected cards 5 px higher.
                                    this.gameState.selected[this.gameState.cursor] = false;
                                 }
                                 break;
                              case -1:
                              case KEY_NUM2:
                                 if (!this.gameState.messageActive && this.gameState.phase == 5) {
                                    this.gameState.selected[this.gameState.cursor] = true;
                                 }
                                 break;
                              default:
                                 break;
                           }
                        }
                        break;
                     case 4:
                        if (!this.startMoving) {
                           switch (this.keyCode) {
                              case -7:
                                 // -7 returns to the main menu and resets the highlight to the
                                 // first entry.
                                 this.changeState((byte)2);
                                 this.startIndex = 0;
                                 break;
                              case -6:
                              case -5:
                              case KEY_NUM5:
                                 // Entry 3 opens the prop buy screen, 1 free play through role
                                 // select, 2 a quick free-play match with the last role and player
                                 // count, and 0 story mode.
                                 if (this.startIndex == 3) {
                                    this.changeState((byte)14);
                                 } else if (this.startIndex == 1) {
                                    this.changeState((byte)19);
                                    this.gameState.startMode = 2;
                                 } else if (this.startIndex == 2) {
                                    this.gameState.startMode = 2;
                                    // With no earlier free-play match, quick start uses role 6 in
                                    // play mode 1.
                                    if (this.lastRole == -1) {
                                       this.lastRole = 6;
                                       this.lastPlayerCount = 1;
                                    }

                                    this.selectedRole = this.lastRole;
                                    this.gameState.playMode = this.lastPlayerCount;
                                    this.switchScene((byte)3);
                                 } else if (this.startIndex == 0) {
                                    // The first story start unlocks level 0 and shows the intro,
                                    // scene 22, which moves on to the map by itself; later starts
                                    // open the map at the highest unlocked level.
                                    if (this.unlockedLevel == -1) {
                                       this.unlockedLevel = 0;
                                       this.changeState((byte)22);
                                    } else {
                                       this.gameState.startMode = 1;
                                       this.mapSelection = this.unlockedLevel;
                                       this.changeState((byte)21);
                                    }
                                 }
                                 break;
                              case -2:
                              case KEY_NUM8:
                                 this.startMoving = true;
                                 this.startAnim.play(this.startIndex * 3 + 1);
                                 this.startIndex++;
                                 if (this.startIndex >= 4) {
                                    this.startIndex = 0;
                                 }
                                 break;
                              case -1:
                              case KEY_NUM2:
                                 this.startMoving = true;
                                 this.startAnim.play(this.startIndex * 3 + 2);
                                 this.startIndex--;
                                 if (this.startIndex < 0) {
                                    this.startIndex = 3;
                                 }
                                 break;
                              default:
                                 break;
                           }
                        }
                        break;
                     case 13:
                        switch (this.keyCode) {
                           case -7:
                              this.changeState((byte)3);
                              break;
                           case -6:
                           case -5:
                           case KEY_NUM5:
                              // Nothing happens when hasProp refuses the selected prop; otherwise
                              // one unit is used up before its animation runs.
                              if (!this.gameState.hasProp(this.selectedProp)) {
                                 break;
                              }

                              this.propCounts[this.selectedProp]--;
                              if (this.propCounts[this.selectedProp] < 0) {
                                 this.propCounts[this.selectedProp] = 0;
                              }

                              // usingProp blocks table keys until drawUseProp sees the animation
                              // end and applies the prop through gameState.useProp.
                              this.usingProp = this.selectedProp;
                              if (this.propUseAnim == null) {
                                 this.propUseAnim = new Animation();
                              }

                              // The prop use animation holds one frame per prop, so the prop index
                              // is also the frame.
                              this.propUseAnim.load(ResourceTable.animIds[81], this.usingProp);
                              this.changeState((byte)3);
                              break;
                           case -4:
                           case KEY_NUM6:
                              this.selectedProp++;
                              if (this.selectedProp >= this.propCounts.length) {
                                 this.selectedProp = 0;
                              }
                              break;
                           case -3:
                           case KEY_NUM4:
                              this.selectedProp--;
                              if (this.selectedProp < 0) {
                                 this.selectedProp = (byte)(this.propCounts.length - 1);
                              }
                              break;
                           default:
                              break;
                        }
                        break;
                     case 14:
                        switch (this.keyCode) {
                           case -7:
                              if (!this.propBuyMode) {
                                 this.changeState((byte)4);
                              }
                              break;
                           case -6:
                           case -5:
                           case KEY_NUM5:
                              if (!this.propBuyMode) {
                                 // A locked prop keeps the screen in browse mode, and drawPropBuy
                                 // shows its lock note. Example: prop 7 needs level 4, so with
                                 // unlockedLevel 3 confirm does nothing.
                                 if (this.propRequiredLevels[this.selectedProp] == 0 || this.propRequiredLevels[this.selectedProp] <= this.unlockedLevel) {
                                    this.propBuyMode = true;
                                    this.buyOption = 0;
                                 }
                              } else if (this.buyOption == 1) {
                                 this.propBuyMode = false;
                                 this.buyQuantity = 1;
                              } else if (this.buyQuantity * this.propPrices[this.selectedProp] > this.coins) {
                                 this.gameState.showMessage("积分不足");
                              } else if (this.propCounts[this.selectedProp] + this.buyQuantity > 127) {
                                 // The count is saved as a byte.
                                 this.gameState.showMessage("数量已满");
                              } else {
                                 this.propCounts[this.selectedProp] += this.buyQuantity;
                                 this.coins -= this.buyQuantity * this.propPrices[this.selectedProp];
                                 this.propBuyMode = false;
                                 this.buyQuantity = 1;
                              }
                              break;
                           case -4:
                           case KEY_NUM6:
                              if (this.propBuyMode) {
                                 this.buyOption = 1;
                              } else {
                                 this.selectedProp++;
                                 if (this.selectedProp >= this.propCounts.length) {
                                    this.selectedProp = 0;
                                 }
                              }
                              break;
                           case -3:
                           case KEY_NUM4:
                              if (this.propBuyMode) {
                                 this.buyOption = 0;
                              } else {
                                 this.selectedProp--;
                                 if (this.selectedProp < 0) {
                                    this.selectedProp = (byte)(this.propCounts.length - 1);
                                 }
                              }
                              break;
                           case -2:
                           case KEY_NUM8:
                              // Quantity stays between 1 and 99; the up group raises it and the
                              // down group lowers it.
                              if (this.propBuyMode && this.buyQuantity > 1) {
                                 this.buyQuantity--;
                              }
                              break;
                           case -1:
                           case KEY_NUM2:
                              if (this.propBuyMode && this.buyQuantity < 99) {
                                 this.buyQuantity++;
                              }
                              break;
                           default:
                              break;
                        }
                        break;
                     case 15:
                        switch (this.keyCode) {
                           case -7:
                              // Sound prompt shown after the logo: -7 turns sound off and stops
                              // playback, -6 turns it on, and both lead to the main menu.
                              SoundPlayer.soundEnabled = false;
                              SoundPlayer.stop();
                              this.changeState((byte)2);
                              break;
                           case -6:
                              SoundPlayer.soundEnabled = true;
                              this.changeState((byte)2);
                              break;
                           default:
                              break;
                        }
                        break;
                     case 16:
                     case 17:
                        switch (this.keyCode) {
                           case -7:
                              // Back returns to the main menu when the screen was opened from it;
                              // from anywhere else it requests state 20 from GameState.
                              if (GameState.previousScene == 2) {
                                 this.changeState(GameState.previousScene);
                              } else {
                                 this.gameState.requestState((byte)20);
                              }
                              break;
                           case -4:
                           case KEY_NUM6:
                              // Wraps with the same text, font and width as drawHelp and
                              // drawAbout, so the page count matches what is drawn. Example: 20
                              // lines give (20 - 1) / 7 + 1 = 3 pages, so textPage stops at 2.
                              String[] lines = DrawUtil.wrap(GameState.scene == 16 ? this.helpText : this.aboutText, smallFont, 170);
                              int pageCount = (lines.length - 1) / 7 + 1;
                              this.textPage++;
                              if (this.textPage >= pageCount) {
                                 this.textPage = (byte)(pageCount - 1);
                              }
                              break;
                           case -3:
                           case KEY_NUM4:
                              this.textPage--;
                              if (this.textPage < 0) {
                                 this.textPage = 0;
                              }
                              break;
                           default:
                              break;
                        }
                        break;
                     case 18:
                        switch (this.keyCode) {
                           case -7:
                              if (GameState.previousScene == 2) {
                                 this.changeState(GameState.previousScene);
                              } else {
                                 this.gameState.requestState((byte)20);
                              }
                              break;
                           case -6:
                           case -5:
                           case KEY_NUM5:
                              // Row 0 toggles the global sound flag and stops playback when it
                              // goes off; rows 1 and 2 toggle plain fields of this class.
                              if (this.setupIndex == 0) {
                                 SoundPlayer.soundEnabled = !SoundPlayer.soundEnabled;
                                 if (!SoundPlayer.soundEnabled) {
                                    SoundPlayer.stop();
                                 }
                              } else if (this.setupIndex == 1) {
                                 this.musicOn = !this.musicOn;
                              } else if (this.setupIndex == 2) {
                                 this.vibrateOn = !this.vibrateOn;
                              }
                              break;
                           case -2:
                           case KEY_NUM8:
                              this.setupIndex++;
                              if (this.setupIndex >= 3) {
                                 this.setupIndex = 0;
                              }
                              break;
                           case -1:
                           case KEY_NUM2:
                              this.setupIndex--;
                              if (this.setupIndex < 0) {
                                 this.setupIndex = 2;
                              }
                              break;
                           default:
                              break;
                        }
                        break;
                     case 19:
                        if (!this.settingsMoving) {
                           switch (this.keyCode) {
                              case -7:
                                 this.changeState((byte)4);
                                 this.settingsIndex = 0;
                                 break;
                              case -6:
                              case -5:
                              case KEY_NUM5:
                                 // Confirm fixes the highlighted role and moves on to the
                                 // player-count screen.
                                 this.selectedRole = this.settingsIndex;
                                 this.changeState((byte)20);
                                 break;
                              case -4:
                              case KEY_NUM6:
                                 this.settingsMoving = true;
                                 this.settingsAnim.play(this.settingsIndex * 3 + 1);
                                 this.settingsIndex++;
                                 if (this.settingsIndex >= 8) {
                                    this.settingsIndex = 0;
                                 }
                                 break;
                              case -3:
                              case KEY_NUM4:
                                 this.settingsMoving = true;
                                 this.settingsAnim.play(this.settingsIndex * 3 + 2);
                                 this.settingsIndex--;
                                 if (this.settingsIndex < 0) {
                                    this.settingsIndex = 7;
                                 }
                                 break;
                              default:
                                 break;
                           }
                        }
                        break;
                     case 20:
                        switch (this.keyCode) {
                           case -7:
                              this.changeState((byte)19);
                              break;
                           case -6:
                           case -5:
                           case KEY_NUM5:
                              // playMode 1 or 2; mode 2 adds the third opponent seat and halves
                              // card values when faces are drawn.
                              this.gameState.playMode = (byte)(this.playerNumIndex + 1);
                              this.switchScene((byte)3);
                              // Remembered for quick start and for the saved record.
                              this.lastRole = this.selectedRole;
                              this.lastPlayerCount = this.gameState.playMode;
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
                        switch (this.keyCode) {
                           case -7:
                              if (!this.dialogActive) {
                                 this.changeState((byte)4);
                              }
                              break;
                           case -6:
                           case -5:
                           case KEY_NUM5:
                              // The first confirm on the map loads the selected level's dialog; if
                              // loading fails, dialogLines is null and the map stays as it was.
                              if (!this.dialogActive) {
                                 this.dialogLevel = this.mapSelection;
                                 this.loadDialog(this.dialogLevel);
                                 this.dialogActive = this.dialogLines != null;
                                 this.typingDone = false;
                                 this.typedCharCount = 0;
                              } else if (!this.typingDone) {
                                 this.typingDone = true;
                              } else {
                                 // Each row has four header fields before its pages, so length - 5
                                 // is the last page index. Example: a row of 6 entries has pages 0
                                 // and 1; confirm on page 0 goes to page 1, on page 1 to the next
                                 // row, and after the last row the match starts.
                                 if (this.dialogSubIndex < this.dialogLines[this.dialogIndex].length - 5) {
                                    this.dialogSubIndex++;
                                 } else if (this.dialogIndex < this.dialogLines.length - 1) {
                                    this.dialogIndex++;
                                    this.dialogSubIndex = 0;
                                 } else {
                                    this.switchScene((byte)3);
                                 }

                                 this.typingDone = false;
                                 this.typedCharCount = 0;
                              }
                              break;
                           case -4:
                           case -2:
                           case KEY_NUM6:
                           case KEY_NUM8:
                              // Selection cannot pass unlockedLevel; resetting timer makes drawMap
                              // show the level's name frame again for ten frames.
                              if (!this.dialogActive && this.mapSelection < this.unlockedLevel) {
                                 this.mapSelection++;
                                 this.gameState.timer = 0;
                              }
                              break;
                           case -3:
                           case -1:
                           case KEY_NUM2:
                           case KEY_NUM4:
                              if (!this.dialogActive && this.mapSelection > 0) {
                                 this.mapSelection--;
                                 this.gameState.timer = 0;
                              }
                              break;
                           // KEY_NUM0 skips whatever dialog is left and starts the match.
                           case KEY_NUM0:
                              if (this.dialogActive) {
                                 this.switchScene((byte)3);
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

               this.keyCode = 0;
            }
         } else {
            // keys pressed during a transition are discarded
            this.keyCode = 0;
         }

         // Any key release on the table ends cursor auto-repeat; releases in other scenes are
         // dropped.
         if (this.releasedKeyCode != 0 && GameState.scene == 3 && this.gameState.cursorDir != 0) {
            this.gameState.cursorDir = 0;
            this.repeatTimer = 0;
         }

         this.releasedKeyCode = 0;
         // update runs before repaint, so paint draws this frame's state; paint itself also
         // advances animations and some counters.
         this.update();
         this.repaint(0, 0, 240, 320);
         long elapsed = System.currentTimeMillis() - startTime;
         if (elapsed < 100L) {
            try {
               Thread.sleep(100L - elapsed);
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Per-frame logic apart from input. Menu-like scenes only count gameState.timer, which drives
    * blinking and timed changes in their draw methods. The table runs its phase machine, and the
    * loading, intro and ending scenes move on when ready or when their timers expire. While a
    * transition runs, only the transition advances.
    */
   private void update() {
      if (!this.transitioning) {
         switch (GameState.scene) {
            case 2:
            case 4:
            case 13:
            case 14:
            case 15:
            case 21:
               this.gameState.timer++;
               return;
            case 3:
               switch (this.gameState.phase) {
                  case 0:
                     // Phase 0 starts the deal at once.
                     this.gameState.enterPhase((byte)1);
                     break;
                  case 1:
                     // Phase 1 is the deal animation: one card is revealed per frame, seat after
                     // seat, until pendingPlays runs out.
                     if (this.pendingPlays > 0) {
                        this.pendingPlays--;
                        this.currentSeat = this.gameState.nextSeat(this.currentSeat);
                        if (this.gameState.players[this.currentSeat].shownCount < this.gameState.players[this.currentSeat].totalCount) {
                           this.gameState.players[this.currentSeat].shownCount++;
                        }
                        break;
                     }

                     this.gameState.enterPhase((byte)2);
                     break;
                  case 2:
                  case 4:
                  case 6:
                     // Phases 2, 4 and 6 give each seat one tick, one seat per frame, then move to
                     // the next phase (2 to 3 with sound 5, 4 to 5, 6 to 7) and reset turnIndex.
                     // Example: with three seats, phase 2 lasts three frames.
                     if (!this.gameState.messageActive) {
                        this.gameState.tick();
                        if (this.gameState.turnIndex < this.gameState.seats - 1) {
                           this.gameState.turnIndex++;
                           break;
                        }

                        if (this.gameState.phase == 2) {
                           SoundPlayer.play(5);
                           this.gameState.enterPhase((byte)3);
                        } else if (this.gameState.phase == 4) {
                           this.gameState.enterPhase((byte)5);
                        } else if (this.gameState.phase == 6) {
                           this.gameState.enterPhase((byte)7);
                        }

                        this.gameState.turnIndex = 0;
                     }
                     break;
                  case 3:
                  case 5:
                  case 7:
                     // Phases 3, 5 and 7 step the deal, settle and end the turn on every frame
                     // without a message.
                     if (!this.gameState.messageActive) {
                        this.gameState.dealStep();
                        this.gameState.settle();
                        this.gameState.endTurn();
                     }
                     break;
                  default:
                     break;
               }

               // holding a direction key repeats the cursor move after a short delay
               if (this.gameState.cursorDir != 0) {
                  // Example: a press moves the cursor once, repeatTimer counts from 1 to 5 over
                  // the next five frames, and from the sixth frame the cursor moves every frame
                  // until the key is released.
                  if (this.repeatTimer > 4) {
                     this.moveSelection();
                  } else {
                     this.repeatTimer++;
                  }
               }

               // A negative autoTimer turns this off; otherwise every 50 frames a random seat gets
               // a bonus of 1.
               if (this.gameState.autoTimer >= 0) {
                  this.gameState.autoTimer++;
                  if (this.gameState.autoTimer >= 50) {
                     this.gameState.autoTimer = 0;
                     int seat = DrawUtil.randomInt(this.gameState.seats);
                     this.gameState.players[seat].addBonus(1);
                  }
               }

               // Seat 0 is the hand drawn by drawHand; only the other players are ticked here.
               for (int i = 1; i < this.gameState.players.length; i++) {
                  this.gameState.players[i].tick();
               }

               // nextTurn runs only while waiting is false; frames spent waiting clear the send
               // and pass images instead.
               if (!this.waiting) {
                  this.gameState.nextTurn();
                  return;
               }

               this.sendPressed = false;
               this.passPressed = false;
               return;
            case 12:
               // ready is set by the loader thread that switchScene started; until then the
               // loading animation keeps playing.
               if (this.ready) {
                  if (this.pendingState == 3) {
                     if (this.backdropAnim == null) {
                        this.backdropAnim = new Animation();
                     }

                     this.backdropAnim.load(ResourceTable.animIds[83]);
                     // Story matches show the backdrop chosen for the level in levelBackdrops; free
                     // play shows a random one of four.
                     if (this.gameState.startMode == 1) {
                        this.backdropAnim.play(this.levelBackdrops[this.dialogLevel]);
                     } else {
                        this.backdropAnim.play(DrawUtil.randomInt(4));
                     }

                     this.gameState.clearState();
                  }

                  // Only the table target gets the backdrop and the cleared game state; every
                  // target then goes through showResult with the scene switchScene recorded.
                  this.gameState.showResult(this.pendingState);

                  SoundPlayer.stop();
               }

               this.gameState.timer++;
               return;
            case 22:
               this.gameState.timer++;
               // The intro stays 150 frames, about 15 seconds at the loop's pace, then story mode
               // opens the map at the highest unlocked level.
               if (this.gameState.timer > 150) {
                  this.gameState.startMode = 1;
                  this.mapSelection = this.unlockedLevel;
                  this.changeState((byte)21);
               }
               return;
            case 23:
               this.gameState.timer++;
               // The ending shows for 100 frames; then the menu image set is loaded and the main
               // menu follows.
               if (this.gameState.timer > 100) {
                  this.switchScene((byte)2);
               }
               return;
            default:
               return;
         }
      }

      // One half of a transition lasts transitionSteps + 1 frames, since progress keeps growing
      // while it is not above transitionSteps.
      if (this.transitionProgress <= this.transitionSteps) {
         this.transitionProgress++;
         return;
      }

      // The end of the uncovering half ends the transition and clears its geometry.
      if (this.transitionReverse) {
         this.transitioning = false;
         this.transitionProgress = 0;
         this.transitionSteps = 0;
         this.transitionCellHeight = 0;
         this.transitionCellWidth = 0;
         this.transitionStepH = 0;
         this.transitionStepW = 0;
         return;
      }

      // At full cover the pending scene, if any, is applied, and the same pattern then runs in
      // reverse to uncover it.
      if (GameState.pendingScene != -1) {
         this.changeState(GameState.pendingScene);
      }

      this.startTransition(this.transitionType, true);
   }

   /**
    * Every scene change passes through here. It clears ready so the loading scene waits for fresh
    * images, and for scene 30 it starts loadGameResources on its own thread before GameState
    * switches scene.
    */
   public final void changeState(byte state) {
      System.gc();
      this.ready = false;
      switch (state) {
         case 30:
            new Thread() {
               public final void run() {
                  DoudizhuCanvas.this.loadGameResources();
               }
            }.start();
            break;
         default:
            break;
      }

      this.gameState.setState(state);
   }

   /**
    * Enters the loading scene 12 and starts a thread that loads the image set for the target: the
    * table, 3, needs the game set and every other target the menu set. update hands over to
    * pendingState once that thread sets ready.
    */
   public final void switchScene(byte pendingState) {
      this.changeState((byte)12);
      if (pendingState != 3) {
         // Target 15 is the sound prompt right after the logo, when no game images have been
         // loaded yet.
         if (pendingState != 15) {
            this.releaseGameImages();
         }

         this.loadMenuImagesAsync();
      } else {
         this.releaseMenuImages();
         this.loadGameImagesAsync();
      }

      this.pendingState = pendingState;
   }

   /**
    * Binds the shared GameState and display, makes this canvas current, loads both splash images
    * and starts the loop thread; run and paint both read the gameState set here.
    */
   public final void attach(GameState gameState, Display display) {
      this.gameState = gameState;
      this.display = display;
      this.display.setCurrent(this);
      this.logoImage = DrawUtil.loadImage("logo");
      this.logoImage1 = DrawUtil.loadImage("logo1");
      this.splashTimer = 0;
      new Thread(this).start();
   }

   /**
    * Runs on the thread started by changeState(30). It reads the saved record first, then splits
    * resource ids 0 to 85 into the five kept for menu animations and the rest, then loads the prop
    * and menu resources.
    */
   public final void loadGameResources() {
      this.loadRecord();
      this.reservedIds = new int[]{76, 77, 80, 82, 84};
      Vector ids = new Vector(86);

      for (int i = 0; i < 86; i++) {
         ids.addElement(new Integer(i));
      }

      // every resource id that is not reserved for the menus belongs to the game table
      int removed = 0;

      for (int i = 0; i < this.reservedIds.length; i++) {
         // Each removal shifts the later ids left by one, so the index is lowered by the number of
         // removals already made; this needs reservedIds in ascending order. Example: once 76 is
         // removed, id 77 sits at index 76.
         ids.removeElementAt(this.reservedIds[i] - removed++);
      }

      // 86 ids minus the 5 reserved leave exactly 81.
      this.deckIds = new int[81];

      for (int i = 0; i < this.deckIds.length; i++) {
         this.deckIds[i] = ((Integer)ids.elementAt(i)).intValue();
      }

      this.loadPropImages();
   }

   /**
    * Loads the prop shop images, role name images and the reserved menu animations. Neither
    * release method clears these, so they stay loaded for the rest of the run.
    */
   private void loadPropImages() {
      this.propBuyImage = DrawUtil.loadImage("propbuy");
      this.buyNumImage = DrawUtil.loadImage("buynum");
      this.backImages = new Image[2];
      this.backImages[0] = DrawUtil.loadImage("back0");
      this.backImages[1] = DrawUtil.loadImage("back1");
      this.buyImages = new Image[2];
      this.buyImages[0] = DrawUtil.loadImage("buy0");
      this.buyImages[1] = DrawUtil.loadImage("buy1");
      this.propImages = new Image[9];
      this.propNameImages = new Image[9];

      for (int i = 0; i < this.propImages.length; i++) {
         this.propImages[i] = DrawUtil.loadImage(new StringBuffer().append("prop").append(i).toString());
         this.propNameImages[i] = DrawUtil.loadImage(new StringBuffer().append("propname").append(i).toString());
      }

      this.propSelectedImages = new Image[2];

      for (int i = 0; i < this.propSelectedImages.length; i++) {
         this.propSelectedImages[i] = DrawUtil.loadImage(new StringBuffer().append("propselected").append(i).toString());
      }

      this.propUseImage = DrawUtil.loadImage("propuse");
      this.propNumberImage = DrawUtil.loadImage("propnumber");
      this.arrowUpImage = DrawUtil.loadImage("arrowup");
      this.arrowDownImage = DrawUtil.loadImage("arrowdown");
      // Created only once, so flags set earlier survive a reload.
      if (this.propFlags == null) {
         this.propFlags = new byte[9];
      }

      this.propBtnImage = DrawUtil.loadImage("propbtn");
      this.exitBtnImage = DrawUtil.loadImage("exitbtn");
      this.confirmBtnImage = DrawUtil.loadImage("confirmbtn");
      this.backBtnImage = DrawUtil.loadImage("backbtn");
      this.roleNameImages = new Image[8][2];

      for (int i = 0; i < 8; i++) {
         this.roleNameImages[i][0] = DrawUtil.loadImage(new StringBuffer().append("name").append(i).toString());
         this.roleNameImages[i][1] = DrawUtil.loadImage(new StringBuffer().append("bigname").append(i).toString());
      }

      // Loads the table entries for the reserved ids before the animations below look them up
      // through ResourceTable.animIds.
      ResourceTable.load("a", this.reservedIds);
      ResourceLoader.load(ResourceTable.table);
      this.startAnim = new Animation();
      // Each animation starts on the resting frame of the index it currently holds.
      this.startAnim.load(ResourceTable.animIds[76], this.startIndex * 3);
      this.settingsAnim = new Animation();
      this.settingsAnim.load(ResourceTable.animIds[77], this.settingsIndex * 3);
      this.menuAnim = new Animation();
      this.menuAnim.load(ResourceTable.animIds[82], this.menuIndex * 3);
      this.loadingAnim = new Animation();
      this.loadingAnim.load(ResourceTable.animIds[84], 0);
   }

   /**
    * Runs on a loader thread. ready is set only after the last image, so the loading scene does
    * not hand over to a menu scene while images are still missing.
    */
   public final void loadMenuImages() {
      this.speakerImages = new Image[2];
      this.speakerImages[0] = DrawUtil.loadImage("speaker0");
      this.speakerImages[1] = DrawUtil.loadImage("speaker1");
      this.yesImages = new Image[2];
      this.yesImages[0] = DrawUtil.loadImage("yes0");
      this.yesImages[1] = DrawUtil.loadImage("yes1");
      this.noImages = new Image[2];
      this.noImages[0] = DrawUtil.loadImage("no0");
      this.noImages[1] = DrawUtil.loadImage("no1");
      // numberImage is loaded here and cleared by releaseGameImages; releaseMenuImages leaves it,
      // so the table's top bar and bid bar can still use it.
      this.numberImage = DrawUtil.loadImage("number");
      this.musicWordImage = DrawUtil.loadImage("musicword");
      DrawUtil.loadImage("musicselect");
      this.helpBgImage = DrawUtil.loadImage("helpbg");
      this.aboutBgImage = DrawUtil.loadImage("aboutbg");
      this.pageArrowImage = DrawUtil.loadImage("pagearrow");
      this.roleBgImage = DrawUtil.loadImage("selectrolebg");
      this.roleCoverImages = new Image[3];
      this.roleCoverImages[0] = DrawUtil.loadImage("selectrolecover-1");
      this.roleCoverImages[1] = DrawUtil.loadImage("selectrolecover-2");
      this.roleCoverImages[2] = DrawUtil.loadImage("selectrolecover-3");
      this.nameFrameImage = DrawUtil.loadImage("nameframe");
      this.roleImages = new Image[8];

      for (int i = 0; i < this.roleImages.length; i++) {
         this.roleImages[i] = DrawUtil.loadImage(new StringBuffer().append("role").append(i).toString());
      }

      this.setupBgImage = DrawUtil.loadImage("setupbg");
      this.setupBarImages = new Image[2];

      for (int i = 0; i < this.setupBarImages.length; i++) {
         this.setupBarImages[i] = DrawUtil.loadImage(new StringBuffer().append("setupbar").append(i).toString());
      }

      this.setupImages = new Image[3][2];

      for (int i = 0; i < this.setupImages.length; i++) {
         for (int j = 0; j < this.setupImages[i].length; j++) {
            this.setupImages[i][j] = DrawUtil.loadImage(new StringBuffer().append("setup").append(i).append("_").append(j).toString());
         }
      }

      this.onImages = new Image[2];
      this.offImages = new Image[2];

      for (int i = 0; i < 2; i++) {
         this.onImages[i] = DrawUtil.loadImage(new StringBuffer().append("on").append(i).toString());
         this.offImages[i] = DrawUtil.loadImage(new StringBuffer().append("off").append(i).toString());
      }

      this.playerNumBgImage = DrawUtil.loadImage("playernumbg");
      this.playerNumImages = new Image[2];

      for (int i = 0; i < this.playerNumImages.length; i++) {
         this.playerNumImages[i] = DrawUtil.loadImage(new StringBuffer().append("playernum").append(i).toString());
      }

      this.menuImage = DrawUtil.loadImage("menu");
      this.sendImage = DrawUtil.loadImage("send");
      this.passImage = DrawUtil.loadImage("pass");
      this.mapBgImage = DrawUtil.loadImage("mapbg");
      this.mapFlagImages = new Image[3];

      for (int i = 0; i < 3; i++) {
         this.mapFlagImages[i] = DrawUtil.loadImage(new StringBuffer().append("mapflag").append(i).toString());
      }

      this.mapArrowImage = DrawUtil.loadImage("maparrow");
      this.mapModeImages = new Image[2];

      for (int i = 0; i < 2; i++) {
         this.mapModeImages[i] = DrawUtil.loadImage(new StringBuffer().append("mapmode").append(i).toString());
      }

      this.mapNameFrameImage = DrawUtil.loadImage("mapnameframe");
      this.dialogFrameImages = new Image[2];

      for (int i = 0; i < 2; i++) {
         this.dialogFrameImages[i] = DrawUtil.loadImage(new StringBuffer().append("dialogframe").append(i).toString());
      }

      this.skipDialogImage = DrawUtil.loadImage("skipdialog");
      this.dialogBtnImage = DrawUtil.loadImage("dialogbtn");
      this.ready = true;
   }

   private void loadMenuImagesAsync() {
      new Thread() {
         public final void run() {
            DoudizhuCanvas.this.loadMenuImages();
         }
      }.start();
   }

   /**
    * Drops menu-only images before the table set loads. numberImage and the help, about and setup
    * images are kept, since those screens can also be opened from outside the main menu.
    */
   private void releaseMenuImages() {
      this.speakerImages = null;
      this.yesImages = null;
      this.noImages = null;
      this.musicWordImage = null;
      this.roleBgImage = null;
      this.roleCoverImages = null;
      this.nameFrameImage = null;
      this.roleImages = null;
      this.playerNumBgImage = null;
      this.playerNumImages = null;
      this.menuImage = null;
      this.sendImage = null;
      this.passImage = null;
      this.mapBgImage = null;
      this.mapFlagImages = null;
      this.mapArrowImage = null;
      this.mapModeImages = null;
      this.mapNameFrameImage = null;
      this.dialogFrameImages = null;
      this.skipDialogImage = null;
      this.dialogBtnImage = null;
   }

   private void loadGameImagesAsync() {
      new Thread() {
         public final void run() {
            DoudizhuCanvas.this.loadGameImages();
         }
      }.start();
   }

   /**
    * Loads the table images and the resource entries for deckIds, then sets ready. sendImage and
    * passImage are loaded again because releaseMenuImages cleared them.
    */
   public final void loadGameImages() {
      this.leftNumImage = DrawUtil.loadImage("leftnum");
      this.wordImage = DrawUtil.loadImage("word");
      this.uiLordImage = DrawUtil.loadImage("ui_lord");
      this.cursorArrowImage = DrawUtil.loadImage("else_arrow");
      this.cardBackImage = DrawUtil.loadImage("card_back");
      this.anteImage = DrawUtil.loadImage("ante");
      this.multipleImage = DrawUtil.loadImage("multiple");
      this.seatImage = DrawUtil.loadImage("seat");
      this.chatBubbleImage = DrawUtil.loadImage("dialog");
      this.resultNumberImage = DrawUtil.loadImage("resultnumber");
      this.topBarImage = DrawUtil.loadImage("topbar");
      this.deskImage = DrawUtil.loadImage("desk");
      this.bottomImage = DrawUtil.loadImage("bottom");
      this.sendImage = DrawUtil.loadImage("send");
      this.passImage = DrawUtil.loadImage("pass");
      // Loads the card and table animations that drawCardFace and drawCardCounts reach through
      // ResourceTable.animIds.
      ResourceTable.load("a", this.deckIds);
      ResourceLoader.load(ResourceTable.table);
      // One shared Animation is reloaded for every card face drawn.
      this.cardFaceAnim = new Animation();
      this.ready = true;
   }

   private void releaseGameImages() {
      this.leftNumImage = null;
      this.wordImage = null;
      this.uiLordImage = null;
      this.numberImage = null;
      this.cursorArrowImage = null;
      this.cardBackImage = null;
      this.anteImage = null;
      this.multipleImage = null;
      this.seatImage = null;
      this.chatBubbleImage = null;
      this.resultNumberImage = null;
      this.topBarImage = null;
      this.deskImage = null;
      this.bottomImage = null;
      // Frees the table's resource entries so the menu set can load in their place.
      ResourceTable.release(this.deckIds);
   }

   public final void keyPressed(int keyCode) {
      // Only the latest press is kept; run handles it on its next pass.
      this.keyCode = keyCode;
   }

   /**
    * True only while the key is the one still waiting in keyCode; it turns false once run has
    * handled it.
    */
   public final boolean isKeyDown(int key) {
      return this.keyCode == key;
   }

   public final void keyReleased(int releasedKeyCode) {
      this.releasedKeyCode = releasedKeyCode;
   }

   /**
    * Moves the hand cursor one card left (cursorDir 3) or right (4), wrapping at both ends;
    * outside phase 5 it does nothing. Example: with 17 cards, right from index 16 goes to 0 and
    * left from 0 goes to 16.
    */
   private void moveSelection() {
      if (this.gameState.phase == 5) {
         switch (this.gameState.cursorDir) {
            case 3:
               if (this.gameState.cursor > 0) {
                  this.gameState.cursor--;
                  return;
               }

               this.gameState.cursor = this.gameState.players[0].totalCount - 1;
               return;
            case 4:
               if (this.gameState.cursor < this.gameState.players[0].totalCount - 1) {
                  this.gameState.cursor++;
                  return;
               }

               this.gameState.cursor = 0;
               break;
            default:
               break;
         }
      }
   }

   public final void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      // the screen shows the frame composed in the previous pass
      graphics.drawImage(this.buffer, 0, 0, 0);
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.fillRect(0, 0, 240, 320);
      // The buffer is cleared before each scene draws, so nothing from the last frame shows
      // through.
      switch (GameState.scene) {
         case 2:
            this.drawMainMenu();
            break;
         case 3:
            // Table layers from back to front: backdrop, desk, bottom bar and buttons, seats, top
            // bar, extra cards, card counts, opponents, the hand, bid bar, lord icon, played cards
            // and overlays; later calls cover earlier ones.
            this.backdropAnim.draw(this.bufferGraphics, 120, 160, false);
            DrawUtil.drawImage(this.bufferGraphics, this.deskImage, 0, 126);
            DrawUtil.drawImage(this.bufferGraphics, this.bottomImage, 0, 320, 36);
            DrawUtil.drawImage(this.bufferGraphics, this.propBtnImage, 245, 325, 40);
            DrawUtil.drawImage(this.bufferGraphics, this.exitBtnImage, 5, 312, 36);
            this.drawSeats();
            this.drawTopBar();
            this.drawBottomCards();
            this.drawCardCounts();

            for (int i = 1; i < this.gameState.seats; i++) {
               this.gameState.players[i].draw(this.bufferGraphics);
            }

            this.drawHand();
            switch (this.gameState.phase) {
               case 3:
                  // The bid bar shows only in phase 3, when bidHidden is not set and no deal step
                  // is running.
                  if (!this.gameState.bidHidden && this.gameState.dealPhase == 0) {
                     this.drawBidBar();
                  }
                  break;
               default:
                  break;
            }

            this.drawLordIcon();
            this.drawPlayedCards();
            if (this.sendPressed) {
               DrawUtil.drawImage(this.bufferGraphics, this.sendImage, 120, 220, 3);
            } else if (this.passPressed) {
               DrawUtil.drawImage(this.bufferGraphics, this.passImage, 120, 220, 3);
            }

            for (int i = 1; i < this.gameState.players.length; i++) {
               if (this.gameState.players[i].speech != null) {
                  this.drawSpeech(i, this.gameState.players[i].speech);
               }
            }

            // effectAnim is still drawn on the frame where it reports finished; effectPlaying is
            // already false for the next frame.
            if (this.gameState.effectPlaying) {
               if (this.effectAnim.isFinished()) {
                  this.gameState.effectPlaying = false;
               }

               this.effectAnim.draw(this.bufferGraphics, 120, 160, false);
            }

            if (this.usingProp >= 0) {
               this.drawUseProp();
            }

            // Results wait ten painted frames after effectsPending is set; frameCounter is not
            // reset here.
            if (this.gameState.effectsPending) {
               this.frameCounter++;
               if (this.frameCounter >= 10) {
                  this.drawResults();
               }
            }
            break;
         case 4:
            this.drawStartMenu();
            break;
         case 12:
            this.loadingAnim.draw(this.bufferGraphics, 120, 230, false);
            break;
         case 13:
            this.drawPropShop();
            break;
         case 14:
            this.drawPropBuy();
            break;
         case 15:
            this.drawSoundScreen();
            break;
         case 16:
            this.drawHelp();
            break;
         case 17:
            this.drawAbout();
            break;
         case 18:
            this.drawSetup();
            break;
         case 19:
            this.drawRoleSelect();
            break;
         case 20:
            this.drawPlayerNumber();
            break;
         case 21:
            this.drawMap();
            break;
         case 22:
            this.drawIntro();
            break;
         case 23:
            this.drawEnding();
            break;
         case 30:
            this.drawLogo();
            break;
         default:
            break;
      }

      // The popup is drawn after the scene, so it covers it.
      if (this.gameState.messageActive) {
         this.drawPopup();
      }

      // The transition is drawn last, so its bars cover the scene and any popup.
      this.drawTransition();
   }

   /**
    * Card values start at 1. In play mode 2, two consecutive values share one face: cards 7 and 8
    * both use animation 3, while in mode 1 card 7 uses animation 6. Callers pass frame 0 for
    * resting cards, 1 for raised hand cards and 2 for played cards.
    */
   private void drawCardFace(int card, int x, int y, int frame) {
      int index = card - 1;
      if (this.gameState.playMode == 2) {
         index = card - 1 >> 1;
      }

      this.cardFaceAnim.load(ResourceTable.animIds[index], frame);
      this.cardFaceAnim.draw(this.bufferGraphics, x, y, false);
   }

   /**
    * Types 1 to 4 draw popupAnim, with a question for 2 to 4. Types 10 and 11 are notices that
    * close themselves after 11 painted frames. Types 20 and 21 cover the screen with a text menu
    * whose highlight follows popupIndex.
    */
   private void drawPopup() {
      switch (this.gameState.messageType) {
         case 1:
            this.popupAnim.draw(this.bufferGraphics, 120, 160, false);
            break;
         case 2:
            this.popupAnim.draw(this.bufferGraphics, 120, 160, false);
            DrawUtil.drawText(this.bufferGraphics, "使用帅印？", 120, 170, 16777215, 0, 17);
            break;
         case 3:
            this.popupAnim.draw(this.bufferGraphics, 120, 160, false);
            DrawUtil.drawText(this.bufferGraphics, "确认结束？", 120, 170, 16777215, 0, 17);
            break;
         case 4:
            this.popupAnim.draw(this.bufferGraphics, 120, 160, false);
            DrawUtil.drawText(this.bufferGraphics, "确认退出？", 120, 170, 16777215, 0, 17);
            break;
         case 10:
            DrawUtil.drawText(this.bufferGraphics, this.gameState.popupText, 120, 152, 16777215, 0, 17);
            this.gameState.popupTimer++;
            if (this.gameState.popupTimer > 10) {
               this.gameState.popupTimer = 0;
               this.gameState.messageActive = false;
            }
            break;
         case 11:
            // Wraps the notice at 90 px; only the first two lines are drawn.
            String[] lines = DrawUtil.wrap(this.gameState.popupText, DrawUtil.font, 90);
            DrawUtil.drawText(this.bufferGraphics, lines[0], 75, 142, 16777215, 0, 0);
            DrawUtil.drawText(this.bufferGraphics, lines[1], 75, 162, 16777215, 0, 0);
            this.gameState.popupTimer++;
            if (this.gameState.popupTimer > 10) {
               this.gameState.popupTimer = 0;
               this.gameState.messageActive = false;
            }
            break;
         case 20:
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, 240, 320);
            DrawUtil.drawText(this.bufferGraphics, "继续游戏", 120, 100, this.gameState.popupIndex == 0 ? 16773120 : 16777215, 0, 17);
            DrawUtil.drawText(this.bufferGraphics, "游戏帮助", 120, 120, this.gameState.popupIndex == 1 ? 16773120 : 16777215, 0, 17);
            DrawUtil.drawText(this.bufferGraphics, "设置", 120, 150, this.gameState.popupIndex == 2 ? 16773120 : 16777215, 0, 17);
            DrawUtil.drawText(this.bufferGraphics, "返回主菜单", 120, 170, this.gameState.popupIndex == 3 ? 16773120 : 16777215, 0, 17);
            DrawUtil.drawText(this.bufferGraphics, "确定", 20, 302, 16777215, 0, 17);
            DrawUtil.drawText(this.bufferGraphics, "返回", 220, 302, 16777215, 0, 17);
            break;
         case 21:
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, 240, 320);
            DrawUtil.drawText(this.bufferGraphics, "是否继续?", 120, 130, 16777215, 0, 17);
            DrawUtil.drawText(this.bufferGraphics, "是", 10, 302, 16777215, 0, 17);
            DrawUtil.drawText(this.bufferGraphics, "否", 230, 302, 16777215, 0, 17);
            break;
         default:
            break;
      }
   }

   /**
    * Draws the base score, a rolling two-digit multiplier and seat 0's score.
    */
   private void drawTopBar() {
      DrawUtil.drawImage(this.bufferGraphics, this.topBarImage, 0, 0);
      DrawUtil.drawNumber(this.bufferGraphics, this.numberImage, this.gameState.baseScore, 129, 9, 8, 0, 1, false);
      if (this.numberScroll == null) {
         this.numberScroll = new int[2];
         this.numberScroll[0] = 0;
         this.numberScroll[1] = 11;
      }

      int[] digits = new int[2];
      // Multipliers below 10 get a leading 0; for larger ones the first two decimal digits are
      // used.
      if (this.gameState.multiple < 10) {
         digits[0] = 0;
         digits[1] = this.gameState.multiple;
      } else {
         String text = Integer.toString(this.gameState.multiple);
         digits[0] = text.charAt(0) - '0';
         digits[1] = text.charAt(1) - '0';
      }

      // the multiplier digits roll towards their target value one pixel per frame
      if (this.needsInit) {
         // The first draw jumps straight to the target offsets.
         this.numberScroll[0] = digits[0] * 14;
         this.numberScroll[1] = digits[1] * 14;
         this.needsInit = false;
      } else {
         // Digits are 14 px tall in the strip, and the offset only counts up, wrapping from 141 to
         // 0. A change from 5 to 3 therefore rolls from 70 up through 140, then 0, then on to 42
         // before it stops.
         for (int i = 0; i < 2; i++) {
            if (this.numberScroll[i] != digits[i] * 14) {
               this.numberScroll[i]++;
               if (this.numberScroll[i] > 140) {
                  this.numberScroll[i] = 0;
               }
            }
         }
      }

      DrawUtil.drawClip(this.bufferGraphics, this.multipleImage, 51, 8, 0, this.numberScroll[0], 13, 14);
      // Near the end of the strip the 14 px window runs past the bottom, so a second clip shifted
      // up by the image height fills the rest from the top.
      if (this.numberScroll[0] > this.multipleImage.getHeight() - 14) {
         DrawUtil.drawClip(this.bufferGraphics, this.multipleImage, 51, 8, 0, this.numberScroll[0] - this.multipleImage.getHeight(), 13, 14);
      }

      DrawUtil.drawClip(this.bufferGraphics, this.multipleImage, 60, 8, 0, this.numberScroll[1], 13, 14);
      if (this.numberScroll[1] > this.multipleImage.getHeight() - 14) {
         DrawUtil.drawClip(this.bufferGraphics, this.multipleImage, 60, 8, 0, this.numberScroll[1] - this.multipleImage.getHeight(), 13, 14);
      }

      DrawUtil.drawNumber(this.bufferGraphics, this.numberImage, this.gameState.players[0].score, 49, 34, 8, 1, 0, false);
   }

   /**
    * The values in gameState.opponentSeats are drawn as cards: backs in phases 1 to 3, faces from
    * phase 4 on. They sit 28 px apart, or 10 px in play mode 2.
    */
   private void drawBottomCards() {
      int spacing = 28;
      if (this.gameState.playMode == 2) {
         spacing = 10;
      }

      switch (this.gameState.phase) {
         case 1:
         case 2:
         case 3:
            for (int i = 0; i < this.gameState.opponentSeats.length; i++) {
               DrawUtil.drawImage(this.bufferGraphics, this.cardBackImage, 145 + spacing * i, 0);
            }
            return;
         case 4:
         case 5:
         case 6:
         case 7:
            for (int i = 0; i < this.gameState.opponentSeats.length; i++) {
               this.drawCardFace(this.gameState.opponentSeats[i], 145 + spacing * i, 0, 0);
            }
            return;
         default:
            return;
      }
   }

   /**
    * Two side seats always; play mode 2 adds the middle seat.
    */
   private void drawSeats() {
      DrawUtil.drawImage(this.bufferGraphics, this.seatImage, 25, 183, 33);
      DrawUtil.drawImage(this.bufferGraphics, this.seatImage, 215, 183, 33);
      if (this.gameState.playMode == 2) {
         DrawUtil.drawImage(this.bufferGraphics, this.seatImage, 120, 150, 33);
      }
   }

   /**
    * Seats 1 to 3 each have a fixed bubble position; other seats draw nothing.
    */
   private void drawSpeech(int seat, String text) {
      switch (seat) {
         case 1:
            DrawUtil.drawClip(this.bufferGraphics, this.chatBubbleImage, 123, 135, 0, 0, 72, 41, 180);
            DrawUtil.drawText(this.bufferGraphics, text, 179, 151, 24, 0);
            break;
         case 2:
            DrawUtil.drawClip(this.bufferGraphics, this.chatBubbleImage, 33, 78, 0, 0, 72, 41);
            DrawUtil.drawText(this.bufferGraphics, text, 43, 88, 0, 0);
            break;
         case 3:
            DrawUtil.drawClip(this.bufferGraphics, this.chatBubbleImage, 142, 58, 0, 0, 72, 41);
            DrawUtil.drawText(this.bufferGraphics, text, 152, 68, 0, 0);
            break;
         default:
            break;
      }
   }

   /**
    * One 23 px row per player from y 135: role name, base score, multiple, bid and score. count
    * limits the rows, so drawResults can reveal them one per frame.
    */
   private void drawPlayerList(int count) {
      for (int i = 0; i < count; i++) {
         DrawUtil.drawImage(this.bufferGraphics, this.roleNameImages[this.gameState.players[i].roleIndex][0], 17, 135 + i * 23, 0);
         DrawUtil.drawNumber(this.bufferGraphics, this.resultNumberImage, this.gameState.baseScore, 78, 137 + i * 23, 8, 0, 2, false);
         DrawUtil.drawNumber(this.bufferGraphics, this.resultNumberImage, this.gameState.multiple, 118, 137 + i * 23, 8, 0, 2, false);
         DrawUtil.drawNumber(this.bufferGraphics, this.resultNumberImage, this.gameState.players[i].bid, 158, 137 + i * 23, 8, 0, 2, true);
         DrawUtil.drawNumber(this.bufferGraphics, this.resultNumberImage, this.gameState.players[i].score, 200, 137 + i * 23, 8, 0, 2, false);
      }
   }

   /**
    * Result sequence driven by painting. startEffect's first clip ends, frame 1 plays and rows
    * start appearing one per frame; then hitEffect's first clip ends, frame 1 plays and effectDone
    * is set, which shows winEffect.
    */
   private void drawResults() {
      this.startEffect.draw(this.bufferGraphics, 120, 160, false);
      // Finished while still on frame 0 marks the end of the first clip; switching to frame 1
      // keeps this branch from running twice.
      if (this.startEffect.isFinished() && this.startEffect.frame == 0) {
         this.startEffect.play(1);
         this.effectIndex = 0;
         this.effectActive = true;
      }

      if (this.effectIndex >= 0) {
         this.effectIndex++;
         // Caps the row count at the number of seats, so later frames redraw the full list.
         if (this.effectIndex >= this.gameState.seats) {
            this.effectIndex = (byte)this.gameState.seats;
         }

         this.drawPlayerList(this.effectIndex);
      }

      if (this.effectActive) {
         this.hitEffect.draw(this.bufferGraphics, 120, 160, false);
         if (this.hitEffect.isFinished() && this.hitEffect.frame == 0) {
            this.hitEffect.play(1);
            this.effectDone = true;
         }

         // The bonus effect runs only when the round set bonusOn, with the same
         // first-clip-then-frame-1 pattern.
         if (this.gameState.bonusOn) {
            this.bonusEffect.draw(this.bufferGraphics, 120, 160, false);
            if (this.bonusEffect.isFinished() && this.bonusEffect.frame == 0) {
               this.bonusEffect.play(1);
            }
         }
      }

      if (this.effectDone) {
         this.winEffect.draw(this.bufferGraphics, 120, 160, false);
      }
   }

   /**
    * Applies the prop only after its animation ends, then reopens table input by clearing
    * usingProp.
    */
   private void drawUseProp() {
      this.propUseAnim.draw(this.bufferGraphics, 120, 260, false);
      if (this.propUseAnim.isFinished()) {
         this.gameState.useProp(this.usingProp);
         this.usingProp = -1;
      }
   }

   /**
    * In-game prop choice. The selected slot blinks between two highlight images, each slot shows
    * its owned count, and the text gets an unavailable note when hasProp refuses the prop.
    */
   private void drawPropShop() {
      DrawUtil.drawImage(this.bufferGraphics, this.propUseImage, 0, 0, 0);
      DrawUtil.drawImage(this.bufferGraphics, this.backBtnImage, 245, 325, 40);
      DrawUtil.drawImage(this.bufferGraphics, this.confirmBtnImage, -2, 325, 36);

      for (int i = 0; i < this.propCounts.length; i++) {
         if (this.selectedProp == i) {
            // timer % 8 < 2 shows the first highlight on 2 of every 8 frames.
            if (this.gameState.timer % 8 < 2) {
               DrawUtil.drawImage(this.bufferGraphics, this.propSelectedImages[0], this.slotPositions[i][0], this.slotPositions[i][1], 3);
            } else {
               DrawUtil.drawImage(this.bufferGraphics, this.propSelectedImages[1], this.slotPositions[i][0], this.slotPositions[i][1], 3);
            }
         }

         DrawUtil.drawNumber(this.bufferGraphics, this.propNumberImage, this.propCounts[i], this.slotPositions[i][0] + 8, this.slotPositions[i][1] + 7, 7, 0, 0, false);
      }

      DrawUtil.drawImage(this.bufferGraphics, this.propNameImages[this.selectedProp], 118, 168, 3);
      DrawUtil.drawImage(this.bufferGraphics, this.propImages[this.selectedProp], 120, 100, 3);
      String description;
      if (this.gameState.hasProp(this.selectedProp)) {
         description = propDescriptions[this.selectedProp];
      } else {
         description = new StringBuffer().append(propDescriptions[this.selectedProp]).append("（暂不可用）").toString();
      }

      String[] lines = DrawUtil.wrap(description, smallFont, 160);

      for (int i = 0; i < lines.length; i++) {
         DrawUtil.drawText(this.bufferGraphics, lines[i], 52, 228 + i * 18, 16777215, 0, 0);
      }
   }

   /**
    * Shop reached from the start menu. It has the same slots as drawPropShop plus price and coins,
    * a lock note for props above unlockedLevel and, in buy mode, a dimmed overlay with quantity
    * arrows and the buy/back pair.
    */
   private void drawPropBuy() {
      DrawUtil.drawImage(this.bufferGraphics, this.propUseImage, 0, 0, 0);
      DrawUtil.drawImage(this.bufferGraphics, this.propBuyImage, 0, 0, 0);
      DrawUtil.drawImage(this.bufferGraphics, this.backBtnImage, 245, 325, 40);
      DrawUtil.drawImage(this.bufferGraphics, this.confirmBtnImage, -2, 325, 36);

      for (int i = 0; i < this.propCounts.length; i++) {
         if (this.selectedProp == i) {
            if (this.gameState.timer % 8 < 2) {
               DrawUtil.drawImage(this.bufferGraphics, this.propSelectedImages[0], this.slotPositions[i][0], this.slotPositions[i][1], 3);
            } else {
               DrawUtil.drawImage(this.bufferGraphics, this.propSelectedImages[1], this.slotPositions[i][0], this.slotPositions[i][1], 3);
            }
         }

         DrawUtil.drawNumber(this.bufferGraphics, this.propNumberImage, this.propCounts[i], this.slotPositions[i][0] + 8, this.slotPositions[i][1] + 7, 7, 0, 0, false);
      }

      DrawUtil.drawImage(this.bufferGraphics, this.propNameImages[this.selectedProp], 118, 168, 3);
      DrawUtil.drawImage(this.bufferGraphics, this.propImages[this.selectedProp], 120, 100, 3);
      String description = propDescriptions[this.selectedProp];
      if (this.propRequiredLevels[this.selectedProp] > 0 && this.propRequiredLevels[this.selectedProp] > this.unlockedLevel) {
         description = new StringBuffer().append(description).append("（未启）").toString();
      }

      String[] lines = DrawUtil.wrap(description, smallFont, 160);

      for (int i = 0; i < lines.length; i++) {
         DrawUtil.drawText(this.bufferGraphics, lines[i], 52, 228 + i * 18, 16777215, 0, 0);
      }

      DrawUtil.drawNumber(this.bufferGraphics, this.numberImage, this.propPrices[this.selectedProp], 68, 9, 8, 1, 0, false);
      DrawUtil.drawNumber(this.bufferGraphics, this.numberImage, this.coins, 44, 33, 8, 1, 0, false);
      if (this.propBuyMode) {
         DrawUtil.dimRect(this.bufferGraphics, 0, 0, 240, 320, 1610612736);
         DrawUtil.drawImage(this.bufferGraphics, this.buyNumImage, 19, 94, 0);
         DrawUtil.drawImage(this.bufferGraphics, this.propImages[this.selectedProp], 61, 148, 3);
         DrawUtil.drawImage(this.bufferGraphics, this.propNameImages[this.selectedProp], 105, 133, 0);
         DrawUtil.drawNumber(this.bufferGraphics, this.numberImage, this.buyQuantity, 183, 133, 8, 1, 2, false);
         DrawUtil.drawImage(this.bufferGraphics, this.arrowUpImage, 177, 111, 0);
         DrawUtil.drawImage(this.bufferGraphics, this.arrowDownImage, 177, 155, 0);
         // The highlighted member of the buy/back pair uses the other image of its pair and sits 2
         // px off the plain one.
         if (this.buyOption == 1) {
            DrawUtil.drawImage(this.bufferGraphics, this.buyImages[0], 130, 176, 0);
            DrawUtil.drawImage(this.bufferGraphics, this.backImages[1], 169, 174, 0);
         } else {
            DrawUtil.drawImage(this.bufferGraphics, this.buyImages[1], 128, 174, 0);
            DrawUtil.drawImage(this.bufferGraphics, this.backImages[0], 171, 176, 0);
         }
      }
   }

   private void drawHelp() {
      DrawUtil.drawImage(this.bufferGraphics, this.helpBgImage, 113, 160, 3);
      DrawUtil.drawClip(this.bufferGraphics, this.pageArrowImage, 99, 267, 0, 0, 7, 7);
      DrawUtil.drawClip(this.bufferGraphics, this.pageArrowImage, 146, 267, 7, 0, 7, 7);
      DrawUtil.drawImage(this.bufferGraphics, this.backBtnImage, 245, 325, 40);
      String[] lines = DrawUtil.wrap(this.helpText, smallFont, 170);
      int pageCount = (lines.length - 1) / 7 + 1;
      String page = new StringBuffer().append(this.textPage + 1).append("/").append(pageCount).toString();
      DrawUtil.drawText(this.bufferGraphics, page, 125, 262, 17, 0);

      for (int i = 0; i < 7; i++) {
         if (lines.length > this.textPage * 7 + i) {
            DrawUtil.drawText(this.bufferGraphics, lines[this.textPage * 7 + i], 36, 74 + 22 * i, 16777215, 0, 0);
         }
      }
   }

   /**
    * Same paging as drawHelp, over aboutText, with an extra image under the text area.
    */
   private void drawAbout() {
      DrawUtil.drawImage(this.bufferGraphics, this.helpBgImage, 113, 160, 3);
      DrawUtil.drawImage(this.bufferGraphics, this.aboutBgImage, 4, 236, 0);
      DrawUtil.drawClip(this.bufferGraphics, this.pageArrowImage, 99, 267, 0, 0, 7, 7);
      DrawUtil.drawClip(this.bufferGraphics, this.pageArrowImage, 146, 267, 7, 0, 7, 7);
      DrawUtil.drawImage(this.bufferGraphics, this.backBtnImage, 245, 325, 40);
      String[] lines = DrawUtil.wrap(this.aboutText, smallFont, 170);
      int pageCount = (lines.length - 1) / 7 + 1;
      String page = new StringBuffer().append(this.textPage + 1).append("/").append(pageCount).toString();
      DrawUtil.drawText(this.bufferGraphics, page, 125, 262, 17, 0);

      for (int i = 0; i < 7; i++) {
         if (lines.length > this.textPage * 7 + i) {
            DrawUtil.drawText(this.bufferGraphics, lines[this.textPage * 7 + i], 36, 74 + 22 * i, 16777215, 0, 0);
         }
      }
   }

   /**
    * The highlighted row uses the second image of each pair, drawn 17 px further right; each row
    * shows on or off from its own flag.
    */
   private void drawSetup() {
      DrawUtil.drawImage(this.bufferGraphics, this.setupBgImage, 120, 160, 3);

      for (int i = 0; i < this.setupImages.length; i++) {
         int y = 122 + i * 26;
         if (i == this.setupIndex) {
            DrawUtil.drawImage(this.bufferGraphics, this.setupBarImages[1], 137, y, 3);
            DrawUtil.drawImage(this.bufferGraphics, this.setupImages[i][1], 121, y, 3);
            if ((i == 0 && SoundPlayer.soundEnabled) || (i == 1 && this.musicOn) || (i == 2 && this.vibrateOn)) {
               DrawUtil.drawImage(this.bufferGraphics, this.onImages[1], 163, y, 3);
            } else {
               DrawUtil.drawImage(this.bufferGraphics, this.offImages[1], 163, y, 3);
            }
         } else {
            DrawUtil.drawImage(this.bufferGraphics, this.setupBarImages[0], 120, y, 3);
            DrawUtil.drawImage(this.bufferGraphics, this.setupImages[i][0], 104, y, 3);
            if ((i == 0 && SoundPlayer.soundEnabled) || (i == 1 && this.musicOn) || (i == 2 && this.vibrateOn)) {
               DrawUtil.drawImage(this.bufferGraphics, this.onImages[0], 146, y, 3);
            } else {
               DrawUtil.drawImage(this.bufferGraphics, this.offImages[0], 146, y, 3);
            }
         }
      }

      DrawUtil.drawImage(this.bufferGraphics, this.backBtnImage, 245, 325, 40);
   }

   private void drawSoundScreen() {
      this.bufferGraphics.setColor(0);
      this.bufferGraphics.fillRect(0, 0, 240, 320);
      // The speaker blinks: image 0 on timer % 8 of 0 or 1, image 1 otherwise.
      if (this.gameState.timer % 8 != 0 && this.gameState.timer % 8 != 1) {
         DrawUtil.drawImage(this.bufferGraphics, this.speakerImages[1], 52, 80, 0);
      } else {
         DrawUtil.drawImage(this.bufferGraphics, this.speakerImages[0], 52, 80, 0);
      }

      DrawUtil.drawImage(this.bufferGraphics, this.musicWordImage, 90, 95, 0);
      DrawUtil.drawImage(this.bufferGraphics, this.yesImages[0], 5, 315, 36);
      DrawUtil.drawImage(this.bufferGraphics, this.noImages[0], 235, 315, 40);
   }

   /**
    * finished is read before draw because draw moves the clip on. settingsMoving then stays true
    * only while the frame is not a resting frame (a multiple of 3), and an ended move clip is
    * replaced by the new role's resting frame.
    */
   private void drawRoleSelect() {
      DrawUtil.drawImage(this.bufferGraphics, this.roleBgImage, 0, 0, 0);
      DrawUtil.drawImage(this.bufferGraphics, this.roleImages[this.settingsIndex], 130, 172, 33);
      DrawUtil.drawImage(this.bufferGraphics, this.nameFrameImage, 47, 50, 0);
      DrawUtil.drawImage(this.bufferGraphics, this.roleNameImages[this.settingsIndex][1], 81, 68, 3);
      boolean finished = this.settingsMoving && this.settingsAnim.isFinished();

      this.settingsAnim.draw(this.bufferGraphics, 120, 160, false);
      this.settingsMoving = this.settingsAnim.frame % 3 != 0;
      if (finished) {
         this.settingsAnim.play(this.settingsIndex * 3);
      }

      DrawUtil.drawImage(this.bufferGraphics, this.roleCoverImages[0], 0, 0, 0);
      DrawUtil.drawImage(this.bufferGraphics, this.roleCoverImages[1], 0, 275, 36);
      DrawUtil.drawImage(this.bufferGraphics, this.roleCoverImages[2], 0, 320, 36);
      DrawUtil.drawImage(this.bufferGraphics, this.backBtnImage, 245, 325, 40);
      DrawUtil.drawImage(this.bufferGraphics, this.confirmBtnImage, -2, 325, 36);
   }

   private void drawPlayerNumber() {
      DrawUtil.drawImage(this.bufferGraphics, this.playerNumBgImage, 0, 0, 0);
      DrawUtil.drawImage(this.bufferGraphics, this.roleImages[this.selectedRole], 124, 174, 33);
      DrawUtil.drawImage(this.bufferGraphics, this.playerNumImages[this.playerNumIndex], 61, 158, 0);
      DrawUtil.drawImage(this.bufferGraphics, this.backBtnImage, 245, 325, 40);
      DrawUtil.drawImage(this.bufferGraphics, this.confirmBtnImage, -2, 325, 36);
   }

   /**
    * Same settle logic as drawRoleSelect, for the four start menu entries.
    */
   private void drawStartMenu() {
      boolean finished = this.startMoving && this.startAnim.isFinished();

      this.startAnim.draw(this.bufferGraphics, 120, 160, false);
      this.startMoving = this.startAnim.frame % 3 != 0;
      if (finished) {
         this.startAnim.play(this.startIndex * 3);
      }

      DrawUtil.drawImage(this.bufferGraphics, this.backBtnImage, 245, 325, 40);
      DrawUtil.drawImage(this.bufferGraphics, this.confirmBtnImage, -2, 325, 36);
   }

   /**
    * Unlike the other menus, menuMoving is cleared here when the move clip ends, not worked out
    * from the frame.
    */
   private void drawMainMenu() {
      DrawUtil.drawImage(this.bufferGraphics, this.menuImage, 0, 0, 0);
      boolean finished = this.menuMoving && this.menuAnim.isFinished();

      this.menuAnim.draw(this.bufferGraphics, 120, 171, false);
      if (finished) {
         this.menuAnim.play(this.menuIndex * 3);
         this.menuMoving = false;
      }
   }

   /**
    * Counted in painted frames: logo shows for frames 1 to 19 and logo1 after that; past frame 40
    * the sound prompt is requested through switchScene and both splash images are dropped.
    */
   private void drawLogo() {
      this.splashTimer++;
      if (this.splashTimer > 40) {
         this.switchScene((byte)15);
         this.logoImage = null;
         this.logoImage1 = null;
      }

      if (this.logoImage != null && this.splashTimer < 20) {
         DrawUtil.drawImage(this.bufferGraphics, this.logoImage, 0, 0, 0);
      } else if (this.logoImage1 != null) {
         DrawUtil.drawImage(this.bufferGraphics, this.logoImage1, 0, 0, 0);
      }
   }

   /**
    * Flags mark passed levels, the current unlocked level and locked levels. The arrow over
    * mapSelection bobs by 5 px, and the level name and mode frame appear for ten frames after
    * timer is reset. During dialog the map is dimmed under portrait, speaker and typed text.
    */
   private void drawMap() {
      DrawUtil.drawImage(this.bufferGraphics, this.mapBgImage, 0, 0, 0);

      for (int i = 0; i < this.mapNames.length; i++) {
         if (i < this.unlockedLevel) {
            DrawUtil.drawImage(this.bufferGraphics, this.mapFlagImages[1], this.mapPositions[i][0], this.mapPositions[i][1], 36);
         } else if (i == this.unlockedLevel) {
            DrawUtil.drawImage(this.bufferGraphics, this.mapFlagImages[2], this.mapPositions[i][0], this.mapPositions[i][1], 36);
         } else {
            DrawUtil.drawImage(this.bufferGraphics, this.mapFlagImages[0], this.mapPositions[i][0], this.mapPositions[i][1], 36);
         }
      }

      if (this.gameState.timer % 8 != 0 && this.gameState.timer % 8 != 1) {
         DrawUtil.drawImage(this.bufferGraphics, this.mapArrowImage, this.mapPositions[this.mapSelection][0] + 6, this.mapPositions[this.mapSelection][1] - 15, 33);
      } else {
         DrawUtil.drawImage(this.bufferGraphics, this.mapArrowImage, this.mapPositions[this.mapSelection][0] + 6, this.mapPositions[this.mapSelection][1] - 20, 33);
      }

      if (this.gameState.timer <= 10) {
         DrawUtil.drawImage(this.bufferGraphics, this.mapNameFrameImage, 120, 160, 3);
         DrawUtil.drawText(this.bufferGraphics, this.mapNames[this.mapSelection], (240 - this.mapNameFrameImage.getWidth() >> 1) + 20, (320 - this.mapNameFrameImage.getHeight() >> 1) + 18, 16777215, 0, 0);
         DrawUtil.drawImage(this.bufferGraphics, this.mapModeImages[this.mapModes[this.mapSelection] - 1], 160, 160, 3);
      }

      if (this.dialogActive) {
         DrawUtil.dimRect(this.bufferGraphics, 0, 0, 240, 320, 1610612736);
         DrawUtil.drawImage(this.bufferGraphics, this.skipDialogImage, 120, 50, 3);
         // Field 0 picks the portrait roleImages[portrait - 1], with 0 meaning none; field 2 puts
         // the portrait left for 0 and right otherwise, with the name frame on the other side.
         byte portrait = Byte.parseByte(this.dialogLines[this.dialogIndex][0]);
         Byte.parseByte(this.dialogLines[this.dialogIndex][1]);
         byte side = Byte.parseByte(this.dialogLines[this.dialogIndex][2]);
         String speaker = this.dialogLines[this.dialogIndex][3];
         String line = this.dialogLines[this.dialogIndex][4 + this.dialogSubIndex];
         if (side == 0) {
            if (portrait != 0) {
               DrawUtil.drawImage(this.bufferGraphics, this.roleImages[portrait - 1], 56, 222, 33);
            }

            DrawUtil.drawImage(this.bufferGraphics, this.dialogFrameImages[0], 102, 195, 0);
            DrawUtil.drawImage(this.bufferGraphics, this.dialogFrameImages[1], 6, 222, 0);
            DrawUtil.drawText(this.bufferGraphics, speaker, 162, 201, 16777215, 0, 17);
         } else {
            if (portrait != 0) {
               DrawUtil.drawImage(this.bufferGraphics, this.roleImages[portrait - 1], 194, 222, 33);
            }

            DrawUtil.drawImage(this.bufferGraphics, this.dialogFrameImages[0], 18, 195, 0);
            DrawUtil.drawImage(this.bufferGraphics, this.dialogFrameImages[1], 6, 222, 0);
            DrawUtil.drawText(this.bufferGraphics, speaker, 78, 201, 16777215, 0, 17);
         }

         // typewriter effect: reveal one more character per frame
         String shown = line;
         // On frame n of a page the first n characters show; typingDone is set once the whole page
         // is visible.
         if (!this.typingDone) {
            shown = line.substring(0, this.typedCharCount + 1);
            this.typedCharCount++;
            if (this.typedCharCount >= line.length()) {
               this.typingDone = true;
            }
         }

         String[] lines = DrawUtil.wrap(shown, DrawUtil.font, 200);

         for (int i = 0; i < lines.length; i++) {
            DrawUtil.drawText(this.bufferGraphics, lines[i], 20, 236 + 20 * i, 16777215, 0, 0);
         }

         if (this.gameState.timer % 8 != 0 && this.gameState.timer % 8 != 1) {
            DrawUtil.drawImage(this.bufferGraphics, this.dialogBtnImage, 232, 311, 3);
         } else {
            DrawUtil.drawImage(this.bufferGraphics, this.dialogBtnImage, 232, 308, 3);
         }
      }
   }

   /**
    * Reveals the text from the top by clipping to a height that grows 2 px per frame from 50; it
    * reaches the full 320 at timer 135. The clip is reset afterwards so later drawing is not cut.
    */
   private void drawIntro() {
      int height = Math.min(50 + this.gameState.timer * 2, 320);
      this.bufferGraphics.setClip(0, 0, 240, height);
      String[] lines = DrawUtil.wrap(this.introText, DrawUtil.font, 220);

      for (int i = 0; i < lines.length; i++) {
         DrawUtil.drawText(this.bufferGraphics, lines[i], 120, 50 + i * 22, 16777215, 0, 17);
      }

      this.bufferGraphics.setClip(0, 0, 240, 320);
   }

   /**
    * Same reveal as drawIntro; update leaves after 100 frames, when the clip is 250 px tall.
    */
   private void drawEnding() {
      int height = Math.min(50 + this.gameState.timer * 2, 320);
      this.bufferGraphics.setClip(0, 0, 240, height);
      String[] lines = DrawUtil.wrap(this.endingText, DrawUtil.font, 220);

      for (int i = 0; i < lines.length; i++) {
         DrawUtil.drawText(this.bufferGraphics, lines[i], 120, 50 + i * 22, 16777215, 0, 17);
      }

      this.bufferGraphics.setClip(0, 0, 240, 320);
   }

   /**
    * Draws one 32 px slot for bid 0 and for each bid above baseScore up to maxBid, centred on a
    * width from gameState.slotCount. Example: slotCount 3 gives 3 * 32 - 2 + 6 = 100 px, so slots
    * start at x 70.
    */
   private void drawBidBar() {
      int width = this.gameState.slotCount * 32 - (this.gameState.slotCount - 1) + 6;
      int drawn = 0;
      int startX = 240 - width >> 1;

      for (int bid = 0; bid < this.maxBid + 1; bid++) {
         if (bid == 0 || bid > this.gameState.baseScore) {
            int x = startX + drawn * 32;
            if (this.gameState.cursor == bid) {
               DrawUtil.drawClip(this.bufferGraphics, this.anteImage, x, 203, 0, 0, 43, 35);
            } else {
               DrawUtil.drawClip(this.bufferGraphics, this.anteImage, x, 203, 43, 0, 43, 35);
            }

            // A bid above 0 shows its number with a unit word; bid 0 shows a single wider word.
            if (bid > 0) {
               DrawUtil.drawNumber(this.bufferGraphics, this.numberImage, bid, x + 20, 216, 8, 0, 1, false);
               DrawUtil.drawClip(this.bufferGraphics, this.wordImage, x + 20, 215, 26, 0, 12, 14);
            } else {
               DrawUtil.drawClip(this.bufferGraphics, this.wordImage, x + 10, 215, 0, 0, 26, 14);
            }

            drawn++;
         }
      }
   }

   /**
    * Shows a seat's card count beside its stack; seats outside 1 to 3 fall back to the screen
    * origin.
    */
   private void drawPlayerLabel(int seat, int count) {
      int x = 0;
      int y = 0;
      switch (seat) {
         case 1:
            x = 189;
            y = 174;
            break;
         case 2:
            x = -9;
            y = 174;
            break;
         case 3:
            x = 131;
            y = 102;
            break;
         default:
            break;
      }

      DrawUtil.drawImage(this.bufferGraphics, this.leftNumImage, x + 12, y, 0);
      DrawUtil.drawNumber(this.bufferGraphics, this.numberImage, count, x + 32, y + 12, 8, 0, 1, false);
      DrawUtil.drawClip(this.bufferGraphics, this.wordImage, x + 32, y + 11, 41, 0, 11, 14);
   }

   /**
    * Any lordSeat outside 0 to 3 draws nothing.
    */
   private void drawLordIcon() {
      switch (this.gameState.lordSeat) {
         case 0:
            DrawUtil.drawImage(this.bufferGraphics, this.uiLordImage, 120, 306, 3);
            break;
         case 1:
            DrawUtil.drawImage(this.bufferGraphics, this.uiLordImage, 217, 87, 3);
            break;
         case 2:
            DrawUtil.drawImage(this.bufferGraphics, this.uiLordImage, 23, 87, 3);
            break;
         case 3:
            DrawUtil.drawImage(this.bufferGraphics, this.uiLordImage, 155, 69, 3);
            break;
         default:
            break;
      }
   }

   /**
    * Cards sit 10 px apart and width = count * 10 + 14. Seat 0 is centred at y 200, seat 1 ends at
    * x 200, seat 2 starts at x 40 and seat 3 is centred at y 150. Example: 5 cards are 64 px wide,
    * so seat 0's start at x 88.
    */
   private void drawPlayedCards() {
      if (this.gameState.hintPos != -1 && this.gameState.hintCards != null) {
         int width = this.gameState.hintCards.length * 10 + 14;
         int x = 0;
         int y = 0;
         switch (this.gameState.hintPos) {
            case 0:
               x = 240 - width >> 1;
               y = 200;
               break;
            case 1:
               x = 200 - width;
               y = 175;
               break;
            case 2:
               x = 40;
               y = 175;
               break;
            case 3:
               x = 240 - width >> 1;
               y = 150;
               break;
            default:
               break;
         }

         for (int i = 0; i < this.gameState.hintCards.length; i++) {
            this.drawCardFace(this.gameState.hintCards[i], x + i * 10, y, 2);
         }
      }
   }

   private void drawCardCounts() {
      int leftCount;
      int rightCount;
      int topCount = 0;
      // During the deal, phase 1, the shown counts grow with the animation; after it the real hand
      // sizes are used.
      if (this.gameState.phase == 1) {
         leftCount = this.gameState.players[1].shownCount;
         rightCount = this.gameState.players[2].shownCount;
         if (this.gameState.playMode == 2) {
            topCount = this.gameState.players[3].shownCount;
         }
      } else {
         leftCount = this.gameState.players[1].totalCount;
         rightCount = this.gameState.players[2].totalCount;
         if (this.gameState.playMode == 2) {
            topCount = this.gameState.players[3].totalCount;
         }
      }

      int leftShown = leftCount;
      int rightShown = rightCount;
      int topShown = topCount;
      // Stacks draw at most 10 cards while labels show the full count: 17 cards draw stack frame 9
      // and the label 17.
      if (leftShown > 10) {
         leftShown = 10;
      }

      if (rightShown > 10) {
         rightShown = 10;
      }

      if (topShown > 10) {
         topShown = 10;
      }

      Animation stack = new Animation();
      if (leftShown > 0) {
         stack.load(ResourceTable.animIds[54], 0);
         // The left stack is drawn flipped from the same frames as the right one.
         stack.drawFrame(this.bufferGraphics, leftShown - 1, 120, 160, true);
      }

      if (rightShown > 0) {
         stack.load(ResourceTable.animIds[54], 0);
         stack.drawFrame(this.bufferGraphics, rightShown - 1, 120, 160, false);
      }

      if (topShown > 0) {
         stack.load(ResourceTable.animIds[54], 1);
         stack.drawFrame(this.bufferGraphics, topShown - 1, 120, 160, false);
      }

      this.drawPlayerLabel(1, leftCount);
      this.drawPlayerLabel(2, rightCount);
      if (this.gameState.playMode == 2) {
         this.drawPlayerLabel(3, topCount);
      }
   }

   /**
    * Up to 18 cards form one row centred on width count * 11 + 15: 17 cards give 202 px, starting
    * at x 19.
    */
   private void drawHand() {
      int count = this.gameState.phase == 1 ? (int)this.gameState.players[0].shownCount : this.gameState.players[0].totalCount;
      if (count > 18) {
         // more than 18 cards: the extra cards go to a second row above the first
         int upperWidth = (count - 18) * 11 + 15;

         // Example: 20 cards put 2 in the upper row, 37 px wide, starting at x 190, while the
         // lower row starts at x 14.
         for (int i = 18; i < count; i++) {
            if (this.gameState.selected != null && this.gameState.selected[i]) {
               this.drawCardFace(this.gameState.players[0].cards[i], 227 - upperWidth + (i - 18) * 11, 233, 1);
            } else {
               this.drawCardFace(this.gameState.players[0].cards[i], 227 - upperWidth + (i - 18) * 11, 238, 0);
            }
         }

         for (int i = 0; i < 18; i++) {
            if (this.gameState.selected != null && this.gameState.selected[i]) {
               this.drawCardFace(this.gameState.players[0].cards[i], 14 + i * 11, 253, 1);
            } else {
               this.drawCardFace(this.gameState.players[0].cards[i], 14 + i * 11, 258, 0);
            }
         }

         int lift = 0;
         // The cursor arrow rises 5 px over a raised card and another 20 px in the upper row; it
         // shows only in phase 5 with no deal step, no pending effects and hideCursor off.
         if (this.gameState.selected != null && this.gameState.selected[this.gameState.cursor]) {
            lift = -5;
         }

         if (!this.gameState.hideCursor && this.gameState.dealPhase == 0 && this.gameState.phase == 5 && !this.gameState.effectsPending) {
            if (this.gameState.cursor > 17) {
               DrawUtil.drawImage(this.bufferGraphics, this.cursorArrowImage, 227 - upperWidth + (this.gameState.cursor - 18) * 11 - 3, lift + 258 - 20 - 17);
            } else {
               DrawUtil.drawImage(this.bufferGraphics, this.cursorArrowImage, 14 + this.gameState.cursor * 11 - 3, lift + 258 - 17);
            }
         }

         return;
      }

      int width = count * 11 + 15;

      for (int i = 0; i < count; i++) {
         if (this.gameState.selected != null && this.gameState.selected[i]) {
            this.drawCardFace(this.gameState.players[0].cards[i], (240 - width >> 1) + i * 11, 253, 1);
         } else {
            this.drawCardFace(this.gameState.players[0].cards[i], (240 - width >> 1) + i * 11, 258, 0);
         }
      }

      int lift = 0;
      if (this.gameState.selected != null && this.gameState.selected[this.gameState.cursor]) {
         lift = -5;
      }

      if (!this.gameState.hideCursor && this.gameState.dealPhase == 0 && this.gameState.phase == 5 && !this.gameState.effectsPending) {
         DrawUtil.drawImage(this.bufferGraphics, this.cursorArrowImage, (240 - width >> 1) + this.gameState.cursor * 11 - 3, lift + 258 - 17);
      }
   }

   /**
    * Sets the band pattern for one half of a transition and restarts progress; update calls it
    * with true itself once the covering half ends. Type 1 grows horizontal bands, type 2 vertical
    * bands, types 3 and 4 staggered bands, and type 5 a grid of both.
    */
   public final void startTransition(int type, boolean transitionReverse) {
      this.transitionType = (byte)type;
      this.transitionReverse = transitionReverse;
      this.transitioning = true;
      this.transitionProgress = 0;
      switch (type) {
         case 1:
            this.transitionSteps = 8;
            this.transitionCellWidth = 16;
            this.transitionStepW = 2;
            return;
         case 2:
            this.transitionSteps = 8;
            this.transitionCellHeight = 16;
            this.transitionStepH = 2;
            return;
         case 3:
            this.transitionSteps = 13;
            this.transitionCellWidth = 32;
            this.transitionStepW = 8;
            return;
         case 4:
            this.transitionSteps = 12;
            this.transitionCellHeight = 30;
            this.transitionStepH = 6;
            return;
         case 5:
            this.transitionSteps = 10;
            this.transitionCellHeight = 16;
            this.transitionStepH = 3;
            this.transitionCellWidth = 32;
            this.transitionStepW = 4;
            break;
         default:
            break;
      }
   }

   private void drawTransition() {
      if (this.transitioning) {
         switch (this.transitionType) {
            // Type 1: each of 320 / 16 = 20 bands grows 2 px per step to 16 px after 8 steps, so
            // the screen is covered when the forward half ends; the reverse half shrinks them
            // again.
            case 1: {
               int rows = 320 / this.transitionCellWidth;
               int height = this.transitionReverse ? this.transitionCellWidth - this.transitionProgress * this.transitionStepW : this.transitionProgress * this.transitionStepW;

               for (int i = 0; i < rows; i++) {
                  DrawUtil.fillRect(this.bufferGraphics, 0, i * this.transitionCellWidth, 240, height, 0);
               }
               return;
            }
            // Type 2 is type 1 turned sideways: 240 / 16 = 15 vertical bands.
            case 2: {
               int columns = 240 / this.transitionCellHeight;
               int width = this.transitionReverse ? this.transitionCellHeight - this.transitionProgress * this.transitionStepH : this.transitionProgress * this.transitionStepH;

               for (int i = 0; i < columns; i++) {
                  DrawUtil.fillRect(this.bufferGraphics, i * this.transitionCellHeight, 0, width, 320, 0);
               }
               return;
            }
            // Type 3: band i starts i steps after band 0, counted from the bottom when covering
            // and from the top when uncovering, each centred on its row. With 10 bands of 32 px
            // growing 8 px per step, the last band reaches 32 px at step 13.
            case 3: {
               int rows = 320 / this.transitionCellWidth;
               if (this.transitionReverse) {
                  int start = this.transitionCellWidth >> 1;

                  for (int i = 0; i < rows; i++) {
                     int height = this.transitionCellWidth - (this.transitionProgress - i) * this.transitionStepW;
                     DrawUtil.fillRect(this.bufferGraphics, 0, start + i * this.transitionCellWidth - (height >> 1), 240, height, 0);
                  }
                  return;
               }

               int start = 320 - (this.transitionCellWidth >> 1);

               for (int i = 0; i < rows; i++) {
                  int height = (this.transitionProgress - i) * this.transitionStepW;
                  DrawUtil.fillRect(this.bufferGraphics, 0, start - i * this.transitionCellWidth - (height >> 1), 240, height, 0);
               }
               return;
            }
            // Type 4 is type 3 sideways: 8 columns of 30 px grow 6 px per step from the right, and
            // the last reaches 30 px at step 12.
            case 4: {
               int columns = 240 / this.transitionCellHeight;
               if (this.transitionReverse) {
                  int start = this.transitionCellHeight >> 1;

                  for (int i = 0; i < columns; i++) {
                     int width = this.transitionCellHeight - (this.transitionProgress - i) * this.transitionStepH;
                     DrawUtil.fillRect(this.bufferGraphics, start + i * this.transitionCellHeight - (width >> 1), 0, width, 320, 0);
                  }
                  return;
               }

               int start = 240 - (this.transitionCellHeight >> 1);

               for (int i = 0; i < columns; i++) {
                  int width = (this.transitionProgress - i) * this.transitionStepH;
                  DrawUtil.fillRect(this.bufferGraphics, start - i * this.transitionCellHeight - (width >> 1), 0, width, 320, 0);
               }
               return;
            }
            // Type 5: vertical bars every 16 px and horizontal bars every 32 px grow 3 and 4 px
            // per step, reaching 30 and 40 px after 10 steps, enough to close both gaps. One extra
            // bar in each direction covers the far edge.
            case 5: {
               int columns = 240 / this.transitionCellHeight;
               int rows = 320 / this.transitionCellWidth;
               int width;
               int height;
               if (this.transitionReverse) {
                  width = this.transitionCellHeight - this.transitionProgress * this.transitionStepH;
                  height = this.transitionCellWidth - this.transitionProgress * this.transitionStepW;
               } else {
                  width = this.transitionProgress * this.transitionStepH;
                  height = this.transitionProgress * this.transitionStepW;
               }

               for (int i = 0; i < columns + 1; i++) {
                  DrawUtil.fillRect(this.bufferGraphics, -1 + i * this.transitionCellHeight - (width >> 1), 0, width, 320, 0);
               }

               for (int i = 0; i < rows + 1; i++) {
                  DrawUtil.fillRect(this.bufferGraphics, 0, -1 + i * this.transitionCellWidth - (height >> 1), 240, height, 0);
               }
               break;
            }
            default:
               return;
         }
      }
   }

   /**
    * Reads /dialog/dialog<level>.txt byte by byte and cuts lines at byte 10. Each line is decoded
    * as UTF-8 and trimmed, which also drops a carriage return before the newline, then turned into
    * a row by splitText. Any failure leaves dialogLines null, which keeps the dialog closed.
    */
   private void loadDialog(int level) {
      ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
      Vector lines = new Vector();

      try {
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/dialog/dialog").append(level).append(".txt").toString()));

         int read;
         while ((read = input.read()) != -1) {
            // Cutting at the raw byte 10 is sound for UTF-8, since that byte never occurs inside a
            // multi-byte character.
            if (read == 10) {
               lines.addElement(new String(lineBuffer.toByteArray(), "UTF-8").trim());
               lineBuffer.reset();
            } else {
               lineBuffer.write(read);
            }
         }

         // The last line is added even when the file has no final newline, and skipped when empty.
         String last = new String(lineBuffer.toByteArray(), "UTF-8").trim();
         if (last.length() > 0) {
            lines.addElement(last);
         }
         input.close();
         lineBuffer.close();
         this.dialogLines = new String[lines.size()][5];

         for (int i = 0; i < this.dialogLines.length; i++) {
            this.dialogLines[i] = splitText((String)lines.elementAt(i));
         }

         // A new dialog always starts at its first row and page.
         this.dialogIndex = 0;
         this.dialogSubIndex = 0;
      } catch (Exception e) {
         e.printStackTrace();
         this.dialogLines = null;
      }
   }

   // a line is a run of [field] groups; the last group holds the text, split on '&' and cut into 30-character pieces
   private static String[] splitText(String text) {
      Vector parts = new Vector();
      Vector fields = new Vector();

      // Example: [1][0][0][Name][Hi&there] gives 1, 0, 0, Name, Hi, there; a 70-character page
      // becomes pieces of 30, 30 and 10.
      while (true) {
         int end = text.indexOf("]");
         // substring(1, end) drops the first character of each group, its opening bracket.
         String field = text.substring(1, end);
         // The group whose closing bracket is the line's last character holds the text.
         if (end == text.length() - 1) {
            while (field.indexOf("&") != -1) {
               parts.addElement(field.substring(0, field.indexOf("&")));
               field = field.substring(field.indexOf("&") + 1);
            }

            parts.addElement(field);

            for (int i = 0; i < parts.size(); i++) {
               String part = (String)parts.elementAt(i);

               while (part.length() > 30) {
                  fields.addElement(part.substring(0, 30));
                  part = part.substring(30);
               }

               fields.addElement(part);
            }

            String[] result = new String[fields.size()];

            for (int i = 0; i < result.length; i++) {
               result[i] = (String)fields.elementAt(i);
            }

            return result;
         }

         fields.addElement(field);
         text = text.substring(end + 1);
      }
   }

   /**
    * Writes one 16-byte record: coins as an int, then unlockedLevel, lastRole and lastPlayerCount
    * as bytes, then the nine prop counts. The first save adds record 1 and later saves overwrite
    * it; errors are only printed.
    */
   public final void saveRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore("ddz", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeInt(this.coins);
         output.writeByte(this.unlockedLevel);
         output.writeByte(this.lastRole);
         output.writeByte(this.lastPlayerCount);
         output.write(this.propCounts);
         byte[] data = bytes.toByteArray();
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         bytes.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Reads the fields in the order saveRecord writes them. With no record, or on any error, it
    * returns false and keeps the defaults, such as 900 coins; fields read before an error stay
    * changed.
    */
   private boolean loadRecord() {
      try {
         RecordStore store = RecordStore.openRecordStore("ddz", true);
         if (store.getNumRecords() == 0) {
            store.closeRecordStore();
            return false;
         }

         ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
         store.closeRecordStore();
         DataInputStream input = new DataInputStream(bytes);
         this.coins = input.readInt();
         this.unlockedLevel = input.readByte();
         this.lastRole = input.readByte();
         this.lastPlayerCount = input.readByte();
         input.read(this.propCounts);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Creates the canvas on the first call and returns that same object afterwards.
    */
   public static DoudizhuCanvas getInstance() {
      if (instance == null) {
         instance = new DoudizhuCanvas();
      }

      return instance;
   }
}
