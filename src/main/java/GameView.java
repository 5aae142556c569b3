/*
 * Runs the whole game on one thread. run() loops on a 70 ms frame budget: it switches on the
 * static state to draw a screen, reads input, advances, then flushes the off-screen buffer. The
 * loading states (5, 9, 10, 12–14, 16–19) spread heavy work over eleven frames by counting
 * loadProgress, so the progress bar moves between steps, and each names the next state when done.
 * State 4 is the in-game screen, and screenMode picks its sub-screen. Battle data lives in units,
 * enemies, traps and allUnits: handleConfirm builds them from world.tiles and GameScreen.slots,
 * each battle frame updates and draws them, and clearBattle tears them down. Key callbacks store a
 * static keyCode, run samples getKeyStates, and handleInput throttles both before dispatching to
 * handleBack and handleConfirm.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Fields are mostly per-screen cursors and frame counters advanced by the loop. Statics hold the
 * images, layers and sprites shared with the static drawing helpers drawNumber, drawText and
 * drawBottomBar.
 */
public final class GameView extends GameCanvas implements Runnable {

	/**
	 * Asked to quit when the last main-menu item is confirmed.
	 */
	private GMT owner;

	/**
	 * Created during start-up loading. Its slotUsed and slotDays arrays feed the save-slot pages.
	 * Its currentSlot is always set to saveSlot + 1, so slot numbers there are 1-based.
	 */
	private SaveStore saveData;

	private Thread gameThread;

	/**
	 * Created once during start-up loading with this view. It draws numbered dialogue entries for
	 * the cutscenes and the battle prompts.
	 */
	private Dialogue dialogue;

	/**
	 * Visible window as {x, y, width, height} in map pixels, read through idxX..idxH. Width and
	 * height also serve as the screen size for all layout. The static panTo and drawing helpers
	 * read it too. On the 416-pixel map, x stays within 0..240 and y within 0..212.
	 */
	static int[] viewport = {0, 0, 176, 204};

	/**
	 * Shared generator for the mixed-wave enemy rolls and for the ending score bonus.
	 */
	public static Random random = new Random();

	/**
	 * Screen selector for run. The constructor sets 20 for the logos. Quitting sets -1, which
	 * matches no case.
	 */
	public static int state;

	/**
	 * Step and frame counters of the two cutscene sequences (states 11 and 15). Both return to 0
	 * when a sequence ends.
	 */
	private int dialogueStep;

	/**
	 * Doubled random roll added to the final score, set once per ending.
	 */
	private int bonusScore;

	private int dialogueTimer;

	/**
	 * Cutscene text starts at this level and darkens by 10 for each frame counted in textFade.
	 * textFade is capped at 25, so the colour stops at 255 - 250 = 5.
	 */
	private int textBrightness = 255;

	private int textFade;

	/**
	 * Frame counter shared by the loading states and the logo state. Each loading state acts on
	 * particular counts and resets it to 0 before switching state.
	 */
	private int loadProgress;

	/**
	 * Set when a new game starts and cleared when a save is continued.
	 */
	static boolean tutorialPending;

	/**
	 * Makes the first battle frame of a new game show dialogue entries 25 to 28, once.
	 */
	private boolean battleTutorialPending;

	private int titleSlide;

	/**
	 * Off-screen start of the sliding title: (176 - 176) / 2 + 176 = 176, the right edge of the
	 * default 176-pixel width.
	 */
	private int titleCenterX = ((viewport[2] - 176) / 2 + 176);

	private int titleY = 32;

	/**
	 * Four monkey positions on the title. Because they are offset by titleCenterX, they start
	 * right of the screen and move left as titleSlide grows.
	 */
	private int[][] menuButtonPos = {{titleCenterX + 5, titleY + 60}, {titleCenterX + 50, titleY + 50}, {titleCenterX + 110, titleY + 55}, {titleCenterX + 160, titleY + 65}};

	/**
	 * Order matters. handleConfirm maps index 0..4 to the new-game slot page, the continue slot
	 * page, help, credits and quit.
	 */
	private static String[] mainMenuItems = {"开始游戏", "继续游戏", "游戏帮助", "关于我们", "退出游戏"};

	/**
	 * Rows 0..3 of the pause menu. handleConfirm resumes, opens settings, opens help or returns to
	 * the title.
	 */
	private static String[] gameMenuItems = {"继续游戏", "游戏设置", "游戏帮助", "返回标题"};

	/**
	 * Indexed by minimapSetting: 0 draws the minimap at the left, 1 at the right, and 2 hides it.
	 */
	private static String[] optionItems = {"左上", "右上", "关闭"};

	/**
	 * Indexed by healthBarSetting. Only 0 makes drawHealthBars draw anything.
	 */
	private static String[] displayItems = {"显示", "关闭"};

	private static String[] helpHeaders = {"地图位置：", "生命显示："};

	/**
	 * Main-menu cursor, clamped to 0..4 without wrapping.
	 */
	private int mainMenuIndex;

	/**
	 * Highlighted save slot, 0 or 1.
	 */
	private int saveSlot;

	/**
	 * Title sub-page: 0 main menu, 1 help pages, 2 credits, 3 slot choice for a new game, 4 slot
	 * choice to continue.
	 */
	private int menuPage;

	/**
	 * True while the overwrite prompt for a used slot is shown on the new-game page.
	 */
	private boolean confirmSave;

	private boolean[] saveExists;

	private int[] saveCounts;

	/**
	 * Answer in the overwrite prompt, where true means yes. It is reset to false whenever the
	 * prompt closes.
	 */
	private boolean confirmChoice;

	/**
	 * Help page 0..4. It wraps at both ends, matching the five helpTexts pages.
	 */
	private int helpPage;

	/**
	 * Credits scroll offset, 0..120 in steps of 4 pixels.
	 */
	private int helpScroll;

	/**
	 * Free-running counter that bobs the title-page arrows. In Java, -animTick % 8 / 4 is 0 or -1,
	 * so the left arrow moves one pixel left while the right arrow moves one pixel right.
	 */
	private int animTick;

	/**
	 * Five help pages with one string per line, drawn with drawString 20 pixels apart.
	 */
	private static String[][] helpTexts = {{"游戏描述:", "一个特种兵,在", "荒岛利用动物和", "有限的资源,与", "多个敌对势力对", "抗的故事"}, {"游戏说明:", "游戏目标为坚持", "防守60天,", "敌人进入山洞或", "者主角死亡时,", "游戏失败"}, {"战斗时:", "方向键控制移动,", "确认键发攻击,", "1键切换武器,", "3键切换技能,", "*键发动技能,", "0键观察模式", "右软键“集合”"}, {"山洞里:", "方向键控制移动,", "确认键对话,", "左软键呼出菜单,", "左软键取消操作"}, {"安放地雷:", "方向键控制移动,", "确认键安放,", "一次消耗5点精力", "再按确认为取消", "1键切换种类", "最多安放20个"}};

	/**
	 * Credits lines drawn 20 pixels apart and shifted up by helpScroll inside a clipped box.
	 */
	private static String[] creditsLines = {"开发商：", "示例游戏工作", "室", "代理商：", "示例发行", "工作室", "客服电话：", "000-00000000", "客服Email：", "support", "@studio", ".example"};

	/**
	 * In-game sub-screen while state is 4: 1 mine and wall placement, 2 battle, 3 cave, 4 troop
	 * deployment, 5 pause menu, 6 rally prompt.
	 */
	private static int screenMode;

	/**
	 * Pause-menu page: 0 item list, 1 settings, 2 battle help.
	 */
	private int optionPage;

	/**
	 * Pause-menu cursor, clamped to 0..3.
	 */
	private int optionRow;

	/**
	 * Settings row: 0 for minimap position, 1 for health bars. Left and right change that row's
	 * value.
	 */
	private int optionValue;

	private int minimapSetting;

	private int healthBarSetting;

	/**
	 * Return-to-cave prompt on the placement screen. quitChoice true means yes.
	 */
	private boolean quitPrompt;

	private boolean quitChoice;

	/**
	 * Battle observation mode. The view follows cursorPixelX/Y instead of the hero, and the hero
	 * is updated with no keys.
	 */
	private boolean mapOverview;

	/**
	 * Placement kind 0..3 on the placement screen. It selects the panel icon, counter and label,
	 * covering two mine kinds and two wall kinds.
	 */
	private int placeItemType;

	/**
	 * Deployment sub-mode: 0 tile cursor, 1 unit panel, 2 removal prompt, 3 opening map pan.
	 */
	private int battleSubMode;

	/**
	 * State of the single pan in progress for panTo: the call count, the step total, and the
	 * signed distances measured on the first call.
	 */
	private static int scrollCount;

	private static int scrollSteps;

	private static int scrollDx;

	private static int scrollDy;

	/**
	 * Pixels panTo moves per call on each axis.
	 */
	private static int scrollSpeed = 6;

	/**
	 * Leg of the opening deployment pan, 0..5.
	 */
	private int scrollPhase;

	/**
	 * Removal prompt choice: 0 removes, 1 keeps. The arrow sits 24 pixels further right per step.
	 */
	private int cursorSlot = 1;

	/**
	 * 0 while choosing a slot on the deployment strip, 1 while choosing the skill level of a
	 * troop.
	 */
	private int placeMode;

	/**
	 * Stage within placeMode 1. The shown confirm path sets it to 1 when a troop tier is accepted.
	 */
	private int placeStage;

	/**
	 * Chosen skill level 0..2 for the troop being deployed. The up and down keys clamp it.
	 */
	private int itemLevel;

	private int skillIndex;

	/**
	 * Unit family of the selected strip slot, recomputed by drawDeployPanel every frame: 0 hero, 1
	 * monkey, 2 snake, 3 bowman.
	 */
	private int menuCategory;

	/**
	 * Highlighted position within the visible five slots of the deployment strip, 0..4.
	 */
	private int gridRow;

	/**
	 * Strip scroll in slots, 0..5. The selected slot index is gridRow + gridCol, which covers
	 * 0..9.
	 */
	private int gridCol;

	/**
	 * Frames into a strip slide. A slide lasts three frames, and the flags say its direction.
	 */
	private int slideCounter;

	private boolean slideLeft;

	private boolean slideRight;

	/**
	 * Tier 0..2 within a unit family, taken from the selected slot.
	 */
	private int weaponKind;

	/**
	 * Skill names per troop family (monkey, snake, bowman) and skill level 0..2.
	 */
	private static String[][] troopSkillNames = {{"无", "猴拳", "爪击"}, {"无", "噬咬", "缠绕"}, {"无", "远射", "强弓"}};

	/**
	 * Resource codes each monkey tier needs, checked by hasResources and marked by drawCostDigit.
	 * Code 0 checks getValue6, 1 getValue7, 2 getValue32 and 3 getValue33.
	 */
	private int[][] monkeyCosts = {{0}, {0, 2}, {0, 3}};

	/**
	 * Snake costs, using the same codes. Every snake tier needs code 1.
	 */
	private int[][] snakeCosts = {{1}, {1, 2}, {1, 3}};

	/**
	 * Bowman costs. Every bowman tier needs codes 0 and 1, plus 2 or 3 for the higher tiers.
	 */
	private int[][] bowmanCosts = {{0, 1}, {0, 1, 2}, {0, 1, 3}};

	/**
	 * Cursor tile, which is the cursor pixel position divided by 16.
	 */
	private int cursorX;

	private int cursorY;

	/**
	 * Result of the cursor test in each deployment frame. Confirm opens the unit panel or the
	 * removal prompt depending on these.
	 */
	private boolean canPlace;

	private boolean canRemove;

	/**
	 * Off-screen graphics of the canvas, fetched once at the start of run.
	 */
	private Graphics screenGraphics;

	/**
	 * Absolute code of the last key pressed or repeated, set to 0 by any release. The key
	 * callbacks write it and the loop reads it.
	 */
	private static int keyCode;

	/**
	 * getKeyStates bits sampled at the start of each frame and cleared after the flush.
	 */
	private int keyStates;

	/**
	 * Gate for direction-driven menu steps. A step closes it, and blinkTick reopens it after three
	 * frames.
	 */
	private boolean blinkOn;

	private int blinkTick;

	/**
	 * Gate for key actions. An action closes it, and blinkCounter reopens it after four frames.
	 */
	private boolean blinkFlag;

	private int blinkCounter;

	/**
	 * Frame timing. run sleeps for whatever is left of frameMillis after drawing.
	 */
	private long frameElapsed;

	private long frameBegin;

	private long frameEnd;

	/**
	 * Frame budget in milliseconds. 70 ms per frame is about 14 frames per second.
	 */
	private static int frameMillis = 70;

	/**
	 * Loop flag. run sets it true on entry and loops while it stays true.
	 */
	static boolean running;

	/**
	 * Cleared by hideNotify and set by showNotify. run skips frames while it is false.
	 */
	private static boolean visible = true;

	private int idxX = 0;

	private int idxY = 1;

	private int idxW = 2;

	private int idxH = 3;

	/**
	 * Map size in pixels: 26 tiles of 16 pixels each gives 416.
	 */
	private static int mapPixelW = 416;

	private static int mapPixelH = 416;

	/**
	 * Allowance added to the tracked point on the right and bottom edges in scrollViewport.
	 */
	private static int edgePadX = 8;

	private static int edgePadY = 8;

	/**
	 * Soft scroll margins in pixels. Inside them the view drifts 2 pixels a frame toward the
	 * point. marginFar applies below the point; marginNear applies on the other three sides.
	 */
	private int marginNear = 70;

	private int marginFar = 80;

	/**
	 * Hard margins. A point closer than these to a view edge pulls the view by the whole overshoot
	 * at once.
	 */
	private int marginX = 35;

	private int marginY = 50;

	/**
	 * Set by the sound prompt. While true, no music starts and the hide and show notifications
	 * leave the player alone.
	 */
	static boolean soundOff;

	/**
	 * The one current music player. playMusic replaces it; stopMusic closes it and sets it to
	 * null.
	 */
	private static Player musicPlayer;

	private Image mapImage;

	/**
	 * One digit per tile of the 26 x 26 map, also given to Pathfinder.setMap. Each battle frame
	 * copies it into the pathing maps. The minimap draws 0 dark and any other value light.
	 */
	private static int[] mapData;

	/**
	 * Second per-tile digit map, given to Pathfinder.setTileDirections.
	 */
	private static int[] mapStateData;

	/**
	 * Tile indexes, held only while loadMapImage builds the layer.
	 */
	private int[] mapTiles;

	/**
	 * Holds the single 26 x 26 map layer. Its view window is set from viewport every frame.
	 */
	private LayerManager layers;

	static Image keyIcon;

	/**
	 * Cursor in map pixels for deployment and observation mode. Each frame a direction is held it
	 * moves cursorStep pixels, clamped to the map.
	 */
	private int cursorPixelX = 350;

	private int cursorPixelY = 350;

	private int cursorStep = 8;

	private Image heroTopImage;

	private Image heroSideImage;

	private Image arrowImage;

	private Image boltImage;

	private Image blastImage;

	private Image towerImage;

	private Image nt3Image;

	/**
	 * Shared preview sprites. Calling setUnitType on one of them is also how the panels read a
	 * tier's health, damage and armour.
	 */
	private Player2 monkeySprite;

	private Hero snakeSprite;

	private Monster bowmanSprite;

	static AnimatedSprite fontA;

	/**
	 * All-zero viewport passed to draw when a sprite's position has already been set in screen
	 * pixels.
	 */
	private int[] zeroViewport = new int[4];

	private static Image g1Small;

	private static Image g1Tiles;

	private static Image g2Small;

	private static Image g2Tiles;

	private static Image g3Small;

	private static Image g3Tiles;

	private static Image houziImage;

	private static Image sheImage;

	private static Image jianImage;

	private static Image jian2Image;

	private static Image yunqiImage;

	static Image iconBeijia;

	static Image iconShijia;

	static Image tuzhuHat1;

	static Image tuzhuHat2;

	static AnimatedSprite fontB;

	private static Image dileiImage;

	private static Image nkImage;

	private static Image skImage;

	private Image enemySide;

	private Image enemyTop;

	private Image qiangImage;

	private Image zhaheiImage;

	private Image bossImage;

	private Image titleSImage;

	private Image titleXImage;

	private Image titleRenImage;

	private Image titleZiImage;

	private Image anim0;

	private Image anim1;

	private Image anim2;

	private Image anim3;

	private Image anim4;

	private int hudTick;

	/**
	 * Friendly units of the current battle: the hero, deployed troops, mines and walls, then any
	 * summoned groups of four.
	 */
	private Unit[] units;

	/**
	 * Enemy towers of the current battle, at most ten objects. Later batches of the same wave
	 * reuse them.
	 */
	private Unit[] enemies;

	/**
	 * units followed by enemies, rebuilt whenever either array changes. sortByY reorders it in
	 * place every frame for drawing.
	 */
	private Unit[] allUnits;

	/**
	 * The mine entries of units, kept apart so updateMines can run them each frame.
	 */
	private Unit[] traps;

	/**
	 * Enemy spawn tiles used when CaveScreen.alarmUsed is set. It has ten entries, matching the
	 * ten-enemy batch.
	 */
	private static int[][] enemyPosA = {{19, 19}, {20, 19}, {21, 19}, {19, 20}, {20, 20}, {21, 20}, {19, 21}, {20, 21}, {21, 21}, {19, 22}};

	/**
	 * Enemy spawn tiles used when the alarm is not set, also ten entries.
	 */
	private static int[][] enemyPosB = {{4, 11}, {5, 11}, {6, 11}, {4, 12}, {5, 12}, {6, 12}, {4, 13}, {5, 13}, {6, 13}, {3, 12}};

	private Image pitImage;

	private Image fogPitImage;

	private Image mudWallImage;

	private Image stoneWallImage;

	private Image cheapIcon;

	private Image costIcon;

	private Image slotIcon;

	private Image slotFrame;

	static Image uiSheet;

	private static Image noIcon;

	static Image noIcon2;

	/**
	 * Digit strips with frames 0..9. drawNumber uses the small strip when shift is true.
	 */
	private static AnimatedSprite digitsSmall;

	private static AnimatedSprite digitsLarge;

	private static Image glyphImage;

	private static Image cdkImage;

	private Image minimap;

	static Image arrowLeft;

	static Image arrowRight;

	static Image arrowUp;

	static Image arrowDown;

	private int animCounter;

	static Image shiImage;

	private static Image fouImage;

	private static Image wanchengImage;

	static Image avatarImage;

	private static TiledLayer menuLayer;//游戏附属菜单背景

	static TiledLayer hudLayer;

	private static TiledLayer panelLayer;//对话框小

	static TiledLayer iconLayer;

	private static TiledLayer statsLayer;//显示战斗属性

	static TiledLayer optionLayer;//设置

	static TiledLayer miniLayer;

	static TiledLayer dialogueBoxLayer;

	/**
	 * Glyph cell size in pixels, and the line step used by drawText and the stat lines.
	 */
	private static int lineHeight = 12;

	/**
	 * Characters that drawText can draw. A character's index in this string is its cell number in
	 * font.png, counted row by row.
	 */
	private static String glyphTable = "前哨洞穴养殖级仓库休息建设训练合成强化技能战术状态部队材料道具查看记录整个山扩展的基础可以饲羊存放拥有自己埋地雷和墙让更多需要先修后才物品制作高主角威力巨大新兵种兔子肉斗时使用恢复点精泥土来石海草普通之一胆贝壳于甲迷雾空罐头警报器藤魂花五彩箭树枝脂在平对周围敌人造伤害触发次速度减慢持续秒做好动没话会较晚现置阻挡坚固给配备装提攻击防御生命值是升版本射手消耗去探险匕首特标志居家旅行必近武枪远距离单体弹不范圣光分我怒气吞噬逆天召唤位猴蛇中供奶组当前资源求拳爪咬缠绕弓：无取消确定否吗？重0123456798军衔士尉少校开始游戏继帮助关于们退出，/。进列挖信呢数量或者容由只（）加贯方所每丢弃场采集了搜索支已经满！什么按键切换吃蘑菇返回还未请%选择掘这里第题到图显示闭左右上达条件些足安限+滩林说明听集合";

	/**
	 * Glyph cells per row of font.png: the image width divided by 12.
	 */
	private static int glyphsPerRow;

	/**
	 * Frame strips for the HUD weapon and skill icons and for the unit skill icons.
	 */
	static AnimatedSprite weaponIcons;

	static AnimatedSprite skillIcons;

	static AnimatedSprite unitIcons;

	/**
	 * The hero. It also holds the resources, stats and deployment rows that the panels and battle
	 * setup read.
	 */
	private GameScreen world;

	/**
	 * Cave sub-screen, created and disposed by the loading states.
	 */
	private CaveScreen caveScreen;

	/**
	 * One row per wave: {enemy count, type, base tower kind, roll threshold}. Type 1 makes every
	 * enemy the base kind. Type 2 rolls 0..99 per enemy and adds 1 to the kind when the roll
	 * exceeds the threshold. For {9, 2, 4, 70}, nine enemies are kind 4, or kind 5 on a roll of
	 * 71..99.
	 */
	private static int[][] waveConfigs = {{3, 1, 0, 100}, {5, 1, 1, 100}, {15, 1, 2, 100}, {15, 1, 3, 100}, {9, 2, 4, 70}, {1, 1, 14, 100}, {20, 2, 6, 55}, {30, 2, 8, 66}, {35, 2, 10, 55}, {40, 2, 12, 50}, {99, 1, 14, 100}};

	/**
	 * Enemies of the wave not yet on the field. Each refill takes up to 10.
	 */
	private int pendingSpawn;

	private int waveType;

	private int waveBase;

	private int waveRandom;

	/**
	 * Frames counted between refills while the field is empty. A refill happens on the third.
	 */
	private int spawnTick;

	/**
	 * Spawn rows {tileX, tileY, tower kind}, one per enemy object.
	 */
	private int[][] spawnPoints;

	/**
	 * Set when every enemy is dead and none are pending. It shows the win banner, and clearBattle
	 * turns it into dayStoryPending.
	 */
	private boolean waveDone;

	/**
	 * Frames of the win banner before state 14 loads the cave.
	 */
	private int endTimer;

	/**
	 * Set on a loss. It freezes input and hero updates while the lose banner runs.
	 */
	private boolean gameOverShown;

	/**
	 * Frames of the lose banner. It slides down for 20 frames, and state 10 follows after 40.
	 */
	private int endDelay;

	/**
	 * Shows the set-up-troops notice on entry to deployment for 16 frames. Cursor input is blocked
	 * meanwhile.
	 */
	private boolean needsSetup;

	private int setupTicks;

	/**
	 * Shows the no-hero notice for 16 frames, also blocking cursor input.
	 */
	private boolean noMainHero;

	/**
	 * Start-battle prompt and its answer, where true means yes.
	 */
	private boolean confirmAttack;

	private boolean attackChoice;

	/**
	 * Runs the 35-frame battle-start banner, timed by setupTicks.
	 */
	private boolean startCountdown;

	private int stripeTickA;

	private int stripeTickB;

	static boolean dayStoryPending;

	/**
	 * Set once the rally prompt is accepted. clearBattle does not reset it, so later rallies skip
	 * the prompt.
	 */
	private boolean rallyConfirmed;

	/**
	 * Rally prompt cursor; true selects use.
	 */
	private boolean useChoice;

	/**
	 * Set by handleInput to ask the next battle frame to open the rally prompt.
	 */
	private boolean rallyPromptPending;

	/**
	 * Rally cooldown. It is false after a rally until cooldownTick passes 30 frames.
	 */
	private boolean cooldownReady = true;

	private int cooldownTick;

	private Image logoA;

	private Image logoB;

	private Image logoC;

	public GameView(GMT owner) {
		// Passing false keeps key events flowing to keyPressed and the other callbacks, which feed
		// keyCode.
		super(false);
		this.setFullScreenMode(true);
		this.owner = owner;
		Image digitsA = null;
		Image digitsB = null;
		try {
			digitsA = Image.createImage("/num.png");
			digitsB = Image.createImage("/num2.png");
		} catch (IOException e) {
			System.out.println("数字图片");
		}
		// Both digit strips list frames 0..9 in order, so setFrame(d) shows digit d.
		int[] digitFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		digitsSmall = new AnimatedSprite(digitsA, 5, 7);
		digitsSmall.setFrames(digitFrames);
		digitsLarge = new AnimatedSprite(digitsB, 7, 10);
		digitsLarge.setFrames(digitFrames);
		try {
			logoA = Image.createImage("/l1.png");
			logoB = Image.createImage("/l2.png");
			logoC = Image.createImage("/l3.png");
		} catch (Exception e) {
			System.out.println("LOGO有问题");
		}
		// Logo screen first. The rest of the start-up loading happens in state 19.
		state = 20;
	}

	/**
	 * Needs loadHeroImages to have run first; the loading states call the two on consecutive
	 * steps. The hero starts on tile (19, 20).
	 */
	private void initSprites() {
		world = new GameScreen(heroSideImage, heroTopImage);
		world.loadEffectSprites(arrowImage, boltImage, blastImage);
		world.loadBubbleSprites(towerImage);
		world.loadCoinSprites(nt3Image);
		world.placeAt(19, 20);
	}

	/**
	 * units is handed to endBattle before its entries are cleared. Every battle flag is reset so
	 * the next battle starts clean. A won wave sets dayStoryPending for the cave screen.
	 */
	private void clearBattle() {
		// Mines also sit in units, so clearing them here only drops this array's references.
		if (traps != null) {
			for (int i = 0; i < traps.length; i++) {
				traps[i] = null;
			}
			traps = null;
		}
		if (allUnits != null) {
			for (int i = 0; i < allUnits.length; i++) {
				allUnits[i] = null;
			}
			allUnits = null;
		}
		if (enemies != null) {
			for (int i = 0; i < enemies.length; i++) {
				enemies[i] = null;
			}
			enemies = null;
		}
		if (units != null) {
			world.endBattle(units);
			for (int i = 0; i < units.length; i++) {
				units[i] = null;
			}
			units = null;
		}
		// Battle-only counters and flags return to their defaults.
		spawnTick = 0;
		cooldownReady = true;
		cooldownTick = 0;
		setupTicks = 0;
		startCountdown = false;
		mapOverview = false;
		world.health = world.maxHealth;
		world.stamina = world.maxStamina;
		CaveScreen.alarmUsed = false;
		if (waveDone) {
			dayStoryPending = true;
			waveDone = false;
		}
	}

	/**
	 * A pending count above 9 refills every enemy slot and takes 10 off. A smaller count revives
	 * only that many, from slot 0. For a 35-enemy wave, 10 start and 25 are pending; refills then
	 * bring 10, 10 and 5.
	 */
	private void spawnPending() {
		if (pendingSpawn != 0) {
			if (pendingSpawn > 9) {
				for (int i = 0; i < enemies.length; i++) {
					enemies[i].placeAt(spawnPoints[i][0], spawnPoints[i][1]);
					enemies[i].revive();
				}
				pendingSpawn -= 10;
				return;
			}
			for (int i = 0; i < pendingSpawn; i++) {
				enemies[i].placeAt(spawnPoints[i][0], spawnPoints[i][1]);
				enemies[i].revive();
			}
			pendingSpawn = 0;
		}
	}

	/**
	 * True only when every enemy is dead. An empty array counts as all dead.
	 */
	private boolean allDead() {
		int deadCount = 0;
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].dead) {
				deadCount++;
			}
		}
		if (deadCount == enemies.length) {
			return true;
		}
		return false;
	}

	/**
	 * A living enemy standing on a tile whose value is 2 in Pathfinder.mapData makes the battle
	 * frame treat the battle as lost.
	 */
	private boolean enemyInCave() {
		for (int i = 0; i < enemies.length; i++) {
			if (!enemies[i].dead && enemies[i].getTileValue(Pathfinder.mapData) == 2) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Negative device codes are stored as their absolute value, so later comparisons use positive
	 * numbers.
	 */
	protected final void keyPressed(int keyCode) {
		GameView.keyCode = Math.abs(keyCode);
	}

	/**
	 * Any release clears the stored code, even while another key is still held.
	 */
	protected final void keyReleased(int keyCode) {
		GameView.keyCode = 0;
	}

	protected final void keyRepeated(int keyCode) {
		GameView.keyCode = Math.abs(keyCode);
	}

	/**
	 * The thread runs run() until running is cleared.
	 */
	final void start() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Reads 26 x 26 = 676 map cells. Each cell is two ASCII digits, for example bytes '1','7' give
	 * (49-48)*10 + (55-48) = 17. A failed read leaves zero bytes, which decode to -528.
	 */
	private int[] loadMapData() {
		InputStream is = this.getClass().getResourceAsStream("/map.m");
		byte[] dataStream = new byte[676 * 2];
		int[] result = new int[dataStream.length / 2];
		try {
			new DataInputStream(is).readFully(dataStream);
			is.close();
		} catch (Exception e) {
			System.out.println("绘制地图数组读取有问题");
		}
		int tempIndex = 0;
		for (int i = 0; i < result.length; i++) {
			result[i] = (dataStream[tempIndex] - 48) * 10 + (dataStream[tempIndex + 1] - 48);
			tempIndex = tempIndex + 2;
		}
		return result;
	}

	/**
	 * One ASCII digit per cell, 26 x 26 = 676 bytes. Each byte minus 48 turns digits into 0..9.
	 * State 19 gives level 0 to Pathfinder.setMap and level 1 to setTileDirections.
	 */
	private int[] loadStateMap(int level) {
		InputStream is = null;
		switch (level) {
		case 0:
			is = this.getClass().getResourceAsStream("/map_s.m");
			break;
		case 1:
			is = this.getClass().getResourceAsStream("/map_s1.m");
			break;
		}
		byte[] dataStream = new byte[676];
		int[] result = new int[dataStream.length];
		try {
			new DataInputStream(is).readFully(dataStream);
			is.close();
		} catch (Exception e) {
			System.out.println("地图状态数组读取有问题");
		}
		for (int i = 0; i < result.length; i++) {
			result[i] = dataStream[i] - 48;
		}
		return result;
	}

	/**
	 * Copies a row-major array into the layer: cell (column j, row i) gets data[i * columns + j].
	 * With 26 columns, row 2 column 3 reads index 55. data needs at least rows x columns entries.
	 */
	public static void fillLayer(TiledLayer tl, int data[]) {
		for (int i = 0; i < tl.getRows(); i++) {
			for (int j = 0; j < tl.getColumns(); j++) {
				tl.setCell(j, i, data[(i * tl.getColumns() + j)]);
			}
		}
	}

	/**
	 * Each image load is separated by a collection request and a 100 ms pause, so memory freed by
	 * earlier steps can be reclaimed before the next allocation.
	 */
	private void loadTitleImages() {
		try {
			titleSImage = Image.createImage("/title_s.png");
			System.gc();
			pause(100);
			titleXImage = Image.createImage("/title_x.png");
			System.gc();
			pause(100);
			titleZiImage = Image.createImage("/title_zi.png");
			System.gc();
			pause(100);
			titleRenImage = Image.createImage("/title_renyi.png");
		} catch (IOException ze) {
			System.out.println("标题图片图片");
		}
	}

	/**
	 * Drops the references so the collector can reclaim the title images during loading.
	 */
	private void releaseTitleImages() {
		titleSImage = null;
		titleXImage = null;
		titleZiImage = null;
		titleRenImage = null;
	}

	/**
	 * Living units for which compareDistance against the hero with 75 returns a negative value get
	 * AI mode 0. The rest keep their current mode.
	 */
	private void rallyUnits() {
		for (int u = 0; u < units.length; u++) {
			if (units[u].dead) {
				continue;
			}
			if (units[u].compareDistance(world, 75) < 0) {
				units[u].setAiMode(0);
			}
		}
	}

	/**
	 * Grows the friendly list by four new monkeys at partSlots. Callers then reset partSlots and
	 * clear the dirty flag so the same four are not added twice.
	 */
	private void addUnits() {
		int a = 0;
		Unit[] local_r = units;
		units = null;
		units = new Unit[local_r.length + 4];
		Player2[] p = new Player2[4];
		for (int i = 0; i < 4; i++) {
			p[i] = new Player2(g1Small, g1Tiles, 2);
			p[i].placeAt(world.partSlots[i][0], world.partSlots[i][1]);
			p[i].setAiMode(1);
			p[i].setImages(houziImage, yunqiImage);
			p[i].setUnitType(10);
			p[i].setLeader(world);
		}
		for (int i = 0; i < local_r.length; i++) {
			units[i] = local_r[i];
		}
		units[units.length - 4] = p[0];
		units[units.length - 3] = p[1];
		units[units.length - 2] = p[2];
		units[units.length - 1] = p[3];
		// allUnits is rebuilt in the order handleConfirm uses, friends then enemies. For example,
		// 6 units and 10 enemies become 10 units and 20 entries.
		allUnits = null;
		allUnits = new Unit[(this.units.length + enemies.length)];
		for (int i = 0; i < units.length; i++) {
			allUnits[i] = units[i];
			a++;
		}
		for (int i = 0; i < enemies.length; i++) {
			allUnits[a] = enemies[i];
			a++;
		}
	}

	/**
	 * Hero and battle effect images. They are needed before initSprites, and before state 13 cuts
	 * slotFrame from heroTopImage.
	 */
	private void loadHeroImages() {
		try {
			heroTopImage = Image.createImage("/hero_t.png");
			heroSideImage = Image.createImage("/hero_s.png");
			arrowImage = Image.createImage("/zhidan.png");
			boltImage = Image.createImage("/shoulei.png");
			blastImage = Image.createImage("/baozha1.png");
			towerImage = Image.createImage("/ts2.png");
			nt3Image = Image.createImage("/nt3.png");
		} catch (IOException e) {
			System.out.println("主角图片有问题");
		}
	}

	/**
	 * 26 x 26 tiles of 16 pixels give the 416-pixel map. The index array and the image field are
	 * dropped once the layer is filled; the layer keeps its own reference to the image.
	 */
	private void loadMapImage() {
		try {
			mapImage = Image.createImage("/map_i.png");
		} catch (IOException e) {
			System.out.println("地图有问题");
		}
		System.gc();
		pause(100);
		mapTiles = loadMapData();
		layers = new LayerManager();
		TiledLayer mapLayer = new TiledLayer(26, 26, mapImage, 16, 16);
		fillLayer(mapLayer, mapTiles);
		mapTiles = null;
		mapImage = null;
		layers.append(mapLayer);
		System.gc();
	}

	/**
	 * The layer manager holds the only map layer, so dropping it releases the map.
	 */
	private void releaseMap() {
		layers = null;
		mapImage = null;
	}

	private void releaseEffects() {
		cheapIcon = null;
		costIcon = null;
		slotIcon = null;
		slotFrame = null;
	}

	/**
	 * Cuts the two 18 x 14 mine frames and the first 16 x 19 frame of each wall sheet. Those
	 * sheets are loaded in state 19.
	 */
	private void loadTileImages() {
		pitImage = Image.createImage(dileiImage, 0, 0, 18, 14, 0);
		fogPitImage = Image.createImage(dileiImage, 18, 0, 18, 14, 0);
		mudWallImage = Image.createImage(nkImage, 0, 0, 16, 19, 0);
		stoneWallImage = Image.createImage(skImage, 0, 0, 16, 19, 0);
	}

	private void releaseTileImages() {
		pitImage = null;
		fogPitImage = null;
		mudWallImage = null;
		stoneWallImage = null;
	}

	private void releaseEnemyImages() {
		enemySide = null;
		enemyTop = null;
		qiangImage = null;
		zhaheiImage = null;
		bossImage = null;
	}

	private void releaseEndImages() {
		winImage = null;
		loseImage = null;
		hudImage = null;
	}

	private Image endingImage;

	private Image winImage;

	private Image loseImage;

	private Image hudImage;

	/**
	 * Loops without end (-1). A failed create leaves musicPlayer unset, and the tune is skipped.
	 */
	private void playMusic(int musicIndex) {
		InputStream is;
		is = this.getClass().getResourceAsStream("/p" + musicIndex + ".mid");
		try {
			musicPlayer = Manager.createPlayer(is, "audio/midi");
		} catch (IOException ze) {
			ze.printStackTrace();
		} catch (MediaException ze) {
			ze.printStackTrace();
		}
		if (musicPlayer == null) {
			return;
		}
		musicPlayer.setLoopCount(-1);
		try {
			musicPlayer.prefetch();
		} catch (MediaException ze) {
			ze.printStackTrace();
		}
		try {
			musicPlayer.start();
		} catch (MediaException ze) {
			ze.printStackTrace();
		}
	}

	/**
	 * Stop and close failures are ignored. Nulling the field makes the hide and show notifications
	 * skip the player.
	 */
	static void stopMusic() {
		if (musicPlayer != null) {
			try {
				musicPlayer.stop();
			} catch (Exception e) {
			}
			try {
				musicPlayer.close();
			} catch (Exception e) {
			}
			musicPlayer = null;
		}
	}

	/**
	 * The minimap is 52 pixels square with two pixels per tile, so a unit's dot sits at twice its
	 * tile coordinates. On the right it starts at width - 52, which is 124 on a 176-pixel screen.
	 * Dots are green for speed 3, red for speed 4 and yellow otherwise.
	 */
	private void drawMinimap(Graphics g, int a) {
		if (minimapSetting == 2) {
			return;
		}
		int mmX = (minimapSetting == 0) ? 0 : (viewport[2] - 52);
		int mmY = 0;
		g.drawImage(minimap, mmX, mmY, 0);
		for (int i = 0; i < allUnits.length; i++) {
			if (allUnits[i].dead) {
				continue;
			}
			if (allUnits[i].speed == 3) {
				g.setColor(0, 255, 0);
			} else if (allUnits[i].speed == 4) {
				g.setColor(255, 0, 0);
			} else {
				g.setColor(255, 255, 0);
			}
			g.fillRect(mmX + (allUnits[i].getTileX() << 1), mmY + (allUnits[i].getTileY() << 1), 2, 2);
		}
	}

	/**
	 * Draws the shared monkey sprite at screen coordinates with unit type 0. The title screens
	 * call it once per entry of menuButtonPos.
	 */
	private void drawMonkeyAt(Graphics g, int x, int y, int s) {
		monkeySprite.setPosition(x + monkeySprite.offsetX, y + monkeySprite.offsetY);
		monkeySprite.setUnitType(0);
		monkeySprite.draw(g, zeroViewport);
	}

	/**
	 * Monkey-tier slot icon: the base icon, plus an overlay for tiers 1 and 2.
	 */
	private void drawSlotIcon(Graphics g, int x, int y, int i) {
		g.drawImage(cheapIcon, x, y, 0);
		switch (i) {
		case 1:
			g.drawImage(iconBeijia, x - 2, y - 3, 0);
		break;
		case 2:
			g.drawImage(iconShijia, x, y - 2, 0);
		}
	}

	/**
	 * Snake-tier slot icon, with the overlays shifted to fit the smaller base icon.
	 */
	private void drawCostIcon(Graphics g, int x, int y, int i) {
		g.drawImage(costIcon, x, y, 0);
		switch (i) {
		case 1:
			g.drawImage(iconBeijia, x - 3, y - 5, 0);
		break;
		case 2:
			g.drawImage(iconShijia, x - 3, y - 5, 0);
		}
	}

	/**
	 * Marks which living units overlap the view. It then sorts allUnits by Y and draws the living
	 * ones, so units lower on screen cover those above.
	 */
	private void drawSprites(Graphics g) {
		Unit[] allSprites = allUnits;
		for (int s = 0; s < allSprites.length; s++) {
			if (allSprites[s] != null && !allSprites[s].dead) {
				if (allSprites[s].intersectsBox(viewport)) {
					allSprites[s].onScreen = true;
				} else {
					allSprites[s].onScreen = false;
				}
			}
		}
		sortByY(allUnits, 0, allUnits.length);
		for (int s = 0; s < allUnits.length; s++) {
			if (allUnits[s] != null && !allUnits[s].dead) {
				allUnits[s].draw(g, viewport);
			}
		}
	}

	/**
	 * Friends act before enemies each frame. Each side thinks against the other side's array and
	 * its own.
	 */
	private void thinkAll() {
		for (int u = 0; u < units.length; u++) {
			if (!units[u].dead) {
				units[u].think(enemies, units);
			}
		}
		for (int e = 0; e < enemies.length; e++) {
			if (!enemies[e].dead) {
				enemies[e].think(units, enemies);
			}
		}
	}

	/**
	 * Health bars are drawn only when the second option is 0. Units with kindId 8 get no bar
	 * but still show hit markers.
	 */
	private void drawHealthBars(Graphics g) {
		if (healthBarSetting == 0) {
			for (int u = 0; u < allUnits.length; u++) {
				if (allUnits[u] != null) {
					if (!allUnits[u].dead && allUnits[u].kindId != 8) {
						allUnits[u].drawHealthBar(g);
					}
					allUnits[u].drawHitMarker(g);
				}
			}
		}
	}

	/**
	 * Keeps (px, py) inside the view using a hard and a soft margin per edge, clamped to the map.
	 * Example: with view x 100 and px 120, 120 - 35 = 85 < 100, so x snaps to 85. With px 160 the
	 * point is only inside the 70-pixel soft band, so x drifts to 98.
	 */
	private void scrollViewport(int px, int py) {
		if (px - marginX < viewport[idxX]) {
			int a = viewport[idxX] - (px - marginX);
			if (!((viewport[idxX] - a) < 0)) {
				viewport[idxX] -= a;
			} else {
				viewport[idxX] = 0;
			}
		} else if (((px - marginNear) < viewport[idxX]) && (viewport[idxX] > 0)) {
			viewport[idxX] -= 2;
		}
		if ((px + edgePadX + marginX) > (viewport[idxX] + viewport[idxW])) {
			int a = (px + edgePadX + marginX) - (viewport[idxX] + viewport[idxW]);
			if (!((viewport[idxX] + viewport[idxW] + a) > mapPixelW)) {
				viewport[idxX] += a;
			} else {
				viewport[idxX] = mapPixelW - viewport[idxW];
			}
		} else if (((px + edgePadX + marginNear) > (viewport[idxX] + viewport[idxW])) && ((viewport[idxX] + viewport[idxW]) < mapPixelW)) {
			viewport[idxX] += 2;
		}
		if (py - marginY < viewport[idxY]) {
			int a = viewport[idxY] - (py - marginY);
			if (!((viewport[idxY] - a) < 0)) {
				viewport[idxY] -= a;
			} else {
				viewport[idxY] = 0;
			}
		} else if (((py - marginNear) < viewport[idxY]) && (viewport[idxY] > 0)) {
			viewport[idxY] -= 2;
		}
		if ((py + edgePadY + marginY) > (viewport[idxY] + viewport[idxH])) {
			int a = (py + edgePadY + marginY) - (viewport[idxY] + viewport[idxH]);
			if (!((viewport[idxY] + viewport[idxH] + a) > mapPixelH)) {
				viewport[idxY] += a;
			} else {
				viewport[idxY] = mapPixelH - viewport[idxH];
			}
		} else if (((py + edgePadY + marginFar) > (viewport[idxY] + viewport[idxH])) && ((viewport[idxY] + viewport[idxH]) < mapPixelH)) {
			viewport[idxY] += 2;
		}
	}

	/**
	 * True when a deployment row sits on the tile.
	 */
	private boolean hasUnitAt(int tx, int ty) {
		if (world.findDeployment(tx, ty) == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Starts both pathing maps from the base map each frame, then marks occupied tiles as 0. A
	 * living unit blocks passMap unless its kindId is 8. Only units with kindId 9 or speed 4
	 * are marked in heroPassMap.
	 */
	private void syncBlockers() {
		System.arraycopy(mapData, 0, Pathfinder.passMap, 0, mapData.length);
		System.arraycopy(mapData, 0, Pathfinder.heroPassMap, 0, mapData.length);
		for (int b = 0; b < allUnits.length; b++) {
			if (allUnits[b] != null) {
				if (!allUnits[b].dead && allUnits[b].kindId != 8) {
					Pathfinder.passMap[allUnits[b].getTileIndex()] = 0;
				}
				if (!allUnits[b].dead && (allUnits[b].kindId == 9 || allUnits[b].speed == 4)) {
					Pathfinder.heroPassMap[allUnits[b].getTileIndex()] = 0;
				}
			}
		}
	}

	/**
	 * Each listed code needs at least one unit of its resource. Codes outside 0..3 are ignored,
	 * and an empty list passes.
	 */
	private boolean hasResources(int[] r) {
		for (int i = 0; i < r.length; i++) {
			switch (r[i]) {
			case 0:
				if (world.getValue6() <= 0) {
					return false;
				}
			break;
			case 1:
				if (world.getValue7() <= 0) {
					return false;
				}
			break;
			case 2:
				if (world.getValue32() <= 0) {
					return false;
				}
			break;
			case 3:
				if (world.getValue33() <= 0) {
					return false;
				}
			break;
			}
		}
		return true;
	}

	/**
	 * Marks one needed resource with a 1 under its column. Columns are 20 pixels apart, matching
	 * the resource icons of the deployment panel.
	 */
	private static void drawCostDigit(Graphics g, int x, int y, int i) {
		switch (i) {
		case 0:
			drawNumber(g, 1, x, y, false);
		break;
		case 1:
			drawNumber(g, 1, x + 20, y, false);
		break;
		case 2:
			drawNumber(g, 1, x + 40, y, false);
		break;
		case 3:
			drawNumber(g, 1, x + 60, y, false);
		}
	}

	/**
	 * Marks the ten spawn tiles of the coming battle, using the same alarm test as handleConfirm.
	 * Tile times 16, minus the view origin, gives screen pixels.
	 */
	private void drawPlacementHints() {
		if (CaveScreen.alarmUsed) {
			for (int i = 0; i < enemyPosA.length; i++) {
				fontB.setPosition((enemyPosA[i][0] << 4) - viewport[0] + 1, (enemyPosA[i][1] << 4) - viewport[1] + 1);
				fontB.paint(screenGraphics);
			}
		} else {
			for (int i = 0; i < enemyPosB.length; i++) {
				fontB.setPosition(enemyPosB[i][0] * 16 - viewport[0] + 1, enemyPosB[i][1] * 16 - viewport[1] + 1);
				fontB.paint(screenGraphics);
			}
		}
	}

	/**
	 * Rows are {kind, tileX, tileY}. Kinds 1 and 2 are the 18 x 14 mine images, drawn one pixel
	 * left and two down. Kinds 3 and 4 are 19-pixel walls, drawn three pixels up so they stand on
	 * their 16-pixel tile. Any other kind draws nothing.
	 */
	private void drawWallTiles(Graphics g, int[][] tiles) {
		int tx = 0;
		int ty = 0;
		for (int i = 0; i < tiles.length; i++) {
			tx = tiles[i][1] << 4;
			ty = tiles[i][2] << 4;
			switch (tiles[i][0]) {
			case 1:
				g.drawImage(pitImage, tx - 1 - viewport[0], ty + 2 - viewport[1], 0);
			break;
			case 2:
				g.drawImage(fogPitImage, tx - 1 - viewport[0], ty + 2 - viewport[1], 0);
			break;
			case 3:
				g.drawImage(mudWallImage, tx - viewport[0], ty - 3 - viewport[1], 0);
			break;
			case 4:
				g.drawImage(stoneWallImage, tx - viewport[0], ty - 3 - viewport[1], 0);
			}
		}
	}

	/**
	 * Draws the deployment rows {family, tier, skill, tileX, tileY}. Family -1 marks an empty row,
	 * which is not drawn.
	 */
	private void drawSortedSprites(Graphics g, int[][] zs) {
		boolean heroDrawn = true;
		boolean archerDrawn = true;
		boolean trapDrawn = true;
		// Bubble sort on tileY, so rows further down draw later and overlap the ones above.
		for (int i = 0; i < zs.length - 1; i++) {
			for (int j = 0; j < zs.length - 1; j++) {
				if (!(zs[j][0] == -1) && (zs[j][4] > zs[j + 1][4])) {
					int[] tmp = zs[j];
					zs[j] = zs[j + 1];
					zs[j + 1] = tmp;
				}
			}
		}
		for (int i = 0; i < zs.length; i++) {
			if (!(zs[i][0] == -1)) {
				switch (zs[i][0]) {
				case 0:
					// The hero is drawn with its own unitType, not the row's tier.
					world.setPosition((zs[i][3] << 4) - world.offsetX, (zs[i][4] << 4) - world.offsetY);
					world.setUnitType(world.unitType);
					world.draw(g, viewport);
					world.setAnimation(64, 0, true, mapData);
				break;
				case 1:
					monkeySprite.setPosition((zs[i][3] << 4) - monkeySprite.offsetX, (zs[i][4] << 4) - monkeySprite.offsetY);
					monkeySprite.setUnitType(zs[i][1]);
					monkeySprite.draw(g, viewport);
					// Monkey, snake and archer each share a single sprite that is drawn at every
					// position. The animation is therefore advanced once per frame, not once per
					// copy.
					if (heroDrawn) {
						monkeySprite.setAnimation(64, 0, true, mapData);
						heroDrawn = false;
					}
				break;
				case 2:
					snakeSprite.setPosition((zs[i][3] << 4) - snakeSprite.offsetX, (zs[i][4] << 4) - snakeSprite.offsetY);
					snakeSprite.setUnitType(zs[i][1]);
					snakeSprite.draw(g, viewport);
					if (archerDrawn) {
						snakeSprite.setAnimation(64, 0, true, mapData);
						archerDrawn = false;
					}
				break;
				case 3:
					bowmanSprite.setPosition((zs[i][3] << 4) - bowmanSprite.offsetX, (zs[i][4] << 4) - bowmanSprite.offsetY);
					bowmanSprite.setUnitType(zs[i][1]);
					bowmanSprite.draw(g, viewport);
					if (trapDrawn) {
						bowmanSprite.setAnimation(64, 0, true, mapData);
						trapDrawn = false;
					}
				}
			}
		}
	}

	/**
	 * The strip has ten slots: 0 the hero, 1..3 monkey tiers, 4..6 snake tiers, 7..9 bowman tiers.
	 * The selected slot is gridRow + gridCol. For example, gridCol 2 and gridRow 3 select slot 5,
	 * the snake family at tier 1.
	 */
	private void drawDeployPanel(Graphics g) {
		switch (gridRow + gridCol) {
		case 0:
			menuCategory = 0;
		break;
		case 1:
		case 2:
		case 3:
			menuCategory = 1;
		break;
		case 4:
		case 5:
		case 6:
			menuCategory = 2;
		break;
		case 7:
		case 8:
		case 9:
			menuCategory = 3;
		}
		// Tier within the family is (slot - 1) % 3. Slot 0 gives tier 0.
		switch (gridRow + gridCol) {
		case 0:
		case 1:
		case 4:
		case 7:
			weaponKind = 0;
		break;
		case 2:
		case 5:
		case 8:
			weaponKind = 1;
		break;
		case 3:
		case 6:
		case 9:
			weaponKind = 2;
		}
		g.setColor(0, 255, 0);
		hudLayer.setPosition((viewport[2] - hudLayer.getWidth()) / 2, (viewport[3] - hudLayer.getHeight()) / 2 - 16);
		hudLayer.paint(g);
		int baseX = hudLayer.getX();
		int baseY = hudLayer.getY();
		panelLayer.setPosition(baseX, baseY);
		panelLayer.paint(g);
		int selectedRow = gridRow;
		int stripY = baseY + 8;
		int stripX = baseX + 8;
		// The clip is 110 pixels wide. Slots are 22 pixels apart, so five show at once.
		g.setClip(stripX, stripY - 7, 110, 39);
		int xOff = -gridCol * 22;
		// A slide starts from the previous scroll offset and moves 8 pixels a frame for three
		// frames. The next frame draws the strip at its resting offset of -gridCol * 22.
		if (slideLeft) {
			slideCounter++;
			xOff = -(gridCol + 1) * 22 + (slideCounter << 3);
			if (slideCounter == 3) {
				slideLeft = false;
				slideCounter = 0;
			}
		} else if (slideRight) {
			slideCounter++;
			xOff = -(gridCol - 1) * 22 - (slideCounter << 3);
			if (slideCounter == 3) {
				slideRight = false;
				slideCounter = 0;
			}
		}
		for (int j = 0; j < 10; j++) {
			int yOff = 0;
			// The selected slot is lifted 7 pixels, except during a slide.
			if (!(slideRight || slideLeft)) {
				if (selectedRow + gridCol == j) {
					yOff = -7;
				} else {
					yOff = 0;
				}
			}
			switch (j) {
			case 0:
				g.drawImage(slotFrame, xOff + stripX + 1 + j * 22, stripY + yOff, 0);
			break;
			case 1:
				drawSlotIcon(g, xOff + stripX + j * 22, stripY + yOff, j - 1);
				// Locked slots get the no overlay. Tier 0 needs getValue5 to be non-zero; tier 1
				// needs getValue11 of at least 2; tier 2 needs at least 3. Bowman slots need
				// isValue10One. The hero slot has no lock.
				if (world.getValue5() == 0) {
					g.drawImage(noIcon, xOff + stripX + j * 22 + 2, stripY + yOff + 1, 0);
				}
			break;
			case 2:
				drawSlotIcon(g, xOff + stripX + j * 22, stripY + yOff, j - 1);
				if (world.getValue11() < 2) {
					g.drawImage(noIcon, xOff + stripX + j * 22 + 2, stripY + yOff + 1, 0);
				}
			break;
			case 3:
				drawSlotIcon(g, xOff + stripX + j * 22, stripY + yOff, j - 1);
				if (world.getValue11() < 3) {
					g.drawImage(noIcon, xOff + stripX + j * 22 + 2, stripY + yOff + 1, 0);
				}
			break;
			case 4:
				drawCostIcon(g, xOff + stripX + 4 + j * 22, stripY + 2 + yOff, j - 4);
				if (world.getValue5() == 0) {
					g.drawImage(noIcon, xOff + stripX + j * 22 + 2, stripY + yOff + 1, 0);
				}
			break;
			case 5:
				drawCostIcon(g, xOff + stripX + 4 + j * 22, stripY + 2 + yOff, j - 4);
				if (world.getValue11() < 2) {
					g.drawImage(noIcon, xOff + stripX + j * 22 + 2, stripY + yOff + 1, 0);
				}
			break;
			case 6:
				drawCostIcon(g, xOff + stripX + 4 + j * 22, stripY + 2 + yOff, j - 4);
				if (world.getValue11() < 3) {
					g.drawImage(noIcon, xOff + stripX + j * 22 + 2, stripY + yOff + 1, 0);
				}
			break;
			case 7:
			case 8:
			case 9: {
				int level = j - 7;
				int iconY = stripY + yOff;
				int iconX = xOff + stripX + j * 22;
				g.drawImage(slotIcon, iconX, iconY, 0);
				switch (level) {
				case 1:
					g.drawImage(iconBeijia, iconX - 2, iconY - 3, 0);
				break;
				case 2:
					g.drawImage(iconShijia, iconX, iconY - 2, 0);
				break;
				}
				if (!world.isValue10One()) {
					g.drawImage(noIcon, xOff + stripX + j * 22 + 2, stripY + yOff + 1, 0);
				}
			}
			break;
			}
		}
		g.setClip(0, 0, viewport[2], viewport[3]);
		// Scroll arrows: only the right one at scroll 0, only the left one at scroll 5, both in
		// between. animCounter % 4 / 2 bobs them by one pixel.
		if (gridCol == 0) {
			animCounter++;
			g.drawImage(arrowRight, baseX + 128 - 10 - 3 + animCounter % 4 / 2, baseY + 22, 0);
		} else if (gridCol == 5) {
			animCounter++;
			g.drawImage(arrowLeft, baseX + 3 - animCounter % 4 / 2, baseY + 22, 0);
		} else {
			animCounter++;
			g.drawImage(arrowRight, baseX + 128 - 10 - 3 + animCounter % 4 / 2, baseY + 22, 0);
			g.drawImage(arrowLeft, baseX + 3 - animCounter % 4 / 2, baseY + 22, 0);
		}
		iconLayer.setPosition(baseX, baseY + 32);
		iconLayer.paint(g);
		statsLayer.setPosition(baseX + 48, baseY + 32);
		statsLayer.paint(g);
		drawText(g, "生命：", statsLayer.getX() + 8, statsLayer.getY() + 6, 4);
		drawText(g, "攻击：", statsLayer.getX() + 8, statsLayer.getY() + 6 + lineHeight, 4);
		drawText(g, "防御：", statsLayer.getX() + 8, statsLayer.getY() + 6 + (lineHeight << 1), 4);
		// Preview and stats for the selected family. The hero shows its own health, damage and
		// armour.
		switch (menuCategory) {
		case 0: {
			int x1 = baseX + 14;
			int y1 = baseY + 32 + 24;
			world.setPosition(x1 - world.offsetX, y1 - world.offsetY);
			world.draw(g, zeroViewport);
			world.setAnimation(64, 0, true, mapData);
			drawNumber(g, world.maxHealth, statsLayer.getX() + 62, statsLayer.getY() + 6, false);
			drawNumber(g, world.damage, statsLayer.getX() + 62, statsLayer.getY() + 6 + lineHeight, false);
			drawNumber(g, world.armor, statsLayer.getX() + 62, statsLayer.getY() + 6 + (lineHeight << 1), false);
		}
		break;
		case 1: {
			// The preview, cost marks and stats show only for an unlocked tier, by the same rules
			// as the strip overlays.
			boolean ppx = true;
			if (placeMode == 0) {
				switch (weaponKind) {
				case 0:
					if (world.getValue5() == 0) {
						ppx = false;
					}
				break;
				case 1:
					if (world.getValue11() < 2) {
						ppx = false;
					}
				break;
				case 2:
					if (world.getValue11() < 3) {
						ppx = false;
					}
				break;
				}
				if (ppx) {
					int a = weaponKind;
					int x1 = baseX + 14;
					int y1 = baseY + 32 + 24;
					monkeySprite.setPosition(x1 + monkeySprite.offsetX, y1 + monkeySprite.offsetY);
					monkeySprite.setUnitType(a);
					monkeySprite.draw(g, zeroViewport);
					monkeySprite.setAnimation(64, 0, true, mapData);
					// Draws one 1 per needed resource code. Monkey tier 1 needs {0, 2}, so 1s
					// appear under the first and third columns.
					for (int i = 0; i < monkeyCosts[weaponKind].length; i++) {
						drawCostDigit(g, baseX + 40 + 10, baseY + 98 + 12, monkeyCosts[weaponKind][i]);
					}
				}
			} else {
				monkeySprite.setUnitType(weaponKind);
				// During skill choice, the preview shows the chosen level, or level 0 when
				// getValue12 is below it.
				if (world.getValue12() < itemLevel) {
					monkeySprite.drawAttackPreview(g, baseX + 14, baseY + 32 + 24, 0);
				} else {
					monkeySprite.drawAttackPreview(g, baseX + 14, baseY + 32 + 24, itemLevel);
				}
			}
			if (ppx) {
				drawNumber(g, monkeySprite.maxHealth, statsLayer.getX() + 62, statsLayer.getY() + 6, false);
				drawNumber(g, monkeySprite.damage, statsLayer.getX() + 62, statsLayer.getY() + 6 + lineHeight, false);
				drawNumber(g, monkeySprite.armor, statsLayer.getX() + 62, statsLayer.getY() + 6 + (lineHeight << 1), false);
			}
		}
		break;
		case 2: {
			boolean ppx = true;
			if (placeMode == 0) {
				switch (weaponKind) {
				case 0:
					if (world.getValue5() == 0) {
						ppx = false;
					}
				break;
				case 1:
					if (world.getValue11() < 2) {
						ppx = false;
					}
				break;
				case 2:
					if (world.getValue11() < 3) {
						ppx = false;
					}
				break;
				}
				if (ppx) {
					int a = weaponKind;
					int x1 = baseX + 14;
					int y1 = baseY + 32 + 24;
					snakeSprite.setPosition(x1 - snakeSprite.offsetX, y1 - snakeSprite.offsetY);
					snakeSprite.setUnitType(a);
					snakeSprite.draw(g, zeroViewport);
					snakeSprite.setAnimation(64, 0, true, mapData);
					for (int i = 0; i < snakeCosts[weaponKind].length; i++) {
						drawCostDigit(g, baseX + 40 + 10, baseY + 98 + 12, snakeCosts[weaponKind][i]);
					}
				}
			} else {
				snakeSprite.setUnitType(weaponKind);
				if (world.getValue12() < itemLevel) {
					snakeSprite.drawAttackPreview(g, baseX + 14, baseY + 32 + 24, 0);
				} else {
					snakeSprite.drawAttackPreview(g, baseX + 14, baseY + 32 + 24, itemLevel);
				}
			}
			if (ppx) {
				drawNumber(g, snakeSprite.maxHealth, statsLayer.getX() + 62, statsLayer.getY() + 6, false);
				drawNumber(g, snakeSprite.damage, statsLayer.getX() + 62, statsLayer.getY() + 6 + lineHeight, false);
				drawNumber(g, snakeSprite.armor, statsLayer.getX() + 62, statsLayer.getY() + 6 + (lineHeight << 1), false);
			}
		}
		break;
		// Bowman preview and stats appear only once isValue10One holds.
		case 3:
			if (world.isValue10One()) {
				if (placeMode == 0) {
					int x1 = baseX + 14;
					int y1 = baseY + 32 + 24;
					int a = weaponKind;
					bowmanSprite.setPosition(x1 - bowmanSprite.offsetX, y1 - bowmanSprite.offsetY);
					bowmanSprite.setUnitType(a);
					bowmanSprite.draw(g, zeroViewport);
					bowmanSprite.setAnimation(64, 0, true, mapData);
					for (int i = 0; i < bowmanCosts[weaponKind].length; i++) {
						drawCostDigit(g, baseX + 40 + 10, baseY + 98 + 12, bowmanCosts[weaponKind][i]);
					}
				} else {
					bowmanSprite.setUnitType(weaponKind);
					if (world.getValue12() < itemLevel) {
						bowmanSprite.drawAttackPreview(g, baseX + 14, baseY + 32 + 24, 0);
					} else {
						bowmanSprite.drawAttackPreview(g, baseX + 14, baseY + 32 + 24, itemLevel);
					}
				}
				drawNumber(g, bowmanSprite.maxHealth, statsLayer.getX() + 62, statsLayer.getY() + 6, false);
				drawNumber(g, bowmanSprite.damage, statsLayer.getX() + 62, statsLayer.getY() + 6 + lineHeight, false);
				drawNumber(g, bowmanSprite.armor, statsLayer.getX() + 62, statsLayer.getY() + 6 + (lineHeight << 1), false);
			}
		}
		// Slot choice shows the resource table: icons 20 pixels apart, current counts below them,
		// and the needed 1s below those. A locked resource shows the overlay instead of a count.
		switch (placeMode) {
		case 0:
			g.drawImage(keyIcon, baseX + 21 + gridRow * 23, baseY + 19, 0);
			g.drawImage(cheapIcon, baseX + 40, baseY + 81, 0);
			g.drawImage(costIcon, baseX + 40 + 20, baseY + 81, 0);
			if (world.getValue5() == 0) {
				g.drawImage(noIcon, baseX + 40 + 2, baseY + 81 + 1, 0);
				g.drawImage(noIcon, baseX + 40 + 20 + 2, baseY + 81 + 1, 0);
			} else {
				drawNumber(g, world.getValue6(), baseX + 40 + 10, baseY + 98, false);
				drawNumber(g, world.getValue7(), baseX + 40 + 20 + 10, baseY + 98, false);
			}
			g.drawImage(iconBeijia, baseX + 40 + 40, baseY + 81 + 2, 0);
			if (world.getValue11() < 2) {
				g.drawImage(noIcon, baseX + 40 + 40 + 2, baseY + 81 + 1, 0);
			} else {
				drawNumber(g, world.getValue32(), baseX + 40 + 40 + 10, baseY + 98, false);
			}
			g.drawImage(iconShijia, baseX + 40 + 60, baseY + 81 + 3, 0);
			if (world.getValue11() < 3) {
				g.drawImage(noIcon, baseX + 40 + 60 + 2, baseY + 81 + 1, 0);
			} else {
				drawNumber(g, world.getValue33(), baseX + 40 + 60 + 10, baseY + 98, false);
			}
			drawText(g, "资源：", baseX + 8, baseY + 80 + 5, 4);
			drawText(g, "当前：", baseX + 8, baseY + 80 + 5 + lineHeight, 4);
			drawText(g, "需要：", baseX + 8, baseY + 80 + 5 + (lineHeight << 1), 4);
		break;
		case 1:
			switch (placeStage) {
			case 1:
				// Three skill levels, 14 pixels apart. A level above getValue12 gets the no
				// overlay.
				for (int i = 0; i < 3; i++) {
					drawText(g, troopSkillNames[menuCategory - 1][i], baseX + 8 + 80, baseY + 80 + i * 14 + 2, 4);
					if (world.getValue12() < i) {
						g.drawImage(noIcon, baseX + 8 + 80 + 4, baseY + 80 + i * 14, 0);
					}
				}
				g.drawImage(keyIcon, baseX + 8 + 80 + 24, baseY + 80 + 6 + lineHeight * itemLevel, 0);
				switch (itemLevel) {
				case 0:
					drawText(g, "不装备技能", baseX + 8, baseY + 80 + 2, 10);
				break;
				case 1:
				case 2:
					// Two descriptions per family, so the index is (family - 1) * 2 + level - 1.
					// For example, snake level 2 reads entry 3.
					drawText(g, CaveScreen.troopSkillDescriptions[((menuCategory - 1) << 1) + itemLevel - 1], baseX + 8, baseY + 80 + 2, 6);
				}
			break;
			case 4:
				g.drawImage(keyIcon, baseX + 90, baseY + 8 + 30 + skillIndex * 20, 0);
			}
		}
	}

	/**
	 * Sky-colour fill, then the top and bottom title images.
	 */
	private void drawTitleScreen() {
		screenGraphics.setColor(0x00aeef);
		screenGraphics.fillRect(0, 0, viewport[2], viewport[3]);
		screenGraphics.drawImage(titleSImage, 0, 0, 0);
		screenGraphics.drawImage(titleXImage, 0, viewport[3] - titleXImage.getHeight(), 0);
	}

	/**
	 * Progress runs 1..11 in the loading states. 11 is drawn as 10, so the bar tops out at 98
	 * pixels; progress 5 draws 49.
	 */
	private void drawLoading() {
		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, 0, viewport[2], viewport[3]);
		screenGraphics.setColor(0xffffff);
		screenGraphics.drawString("请稍候", viewport[2] / 2, (viewport[3] / 2) - 10, Graphics.HCENTER | Graphics.BASELINE);
		screenGraphics.setColor(0xc4c4c4);
		screenGraphics.fillRect(viewport[2] / 2 - 48, viewport[3] / 2 + 10, 96, 1);
		screenGraphics.fillRect(viewport[2] / 2 - 48, viewport[3] / 2 + 10 + 5, 96, 1);
		int progress = loadProgress;
		if (loadProgress == 11) {
			progress = 10;
		}
		screenGraphics.setColor(0x00ff00);
		screenGraphics.fillRect(viewport[2] / 2 - 49, viewport[3] / 2 + 10 + 2, progress * 98 / 10, 2);
	}

	/**
	 * Closing wipe. Nine 16-pixel columns starting at x grow one pixel per call over the image
	 * band at y 40..120. They cover it on the 16th call, and then the count wraps.
	 */
	private void drawStripeA(Graphics g, int x, int y) {
		stripeTickA++;
		g.setColor(0x000000);
		for (int i = 0; i < 9; i++) {
			g.fillRect(x + (i << 4), 40, stripeTickA, 80);
		}
		if (stripeTickA == 16) {
			stripeTickA = 0;
		}
	}

	/**
	 * Opening wipe. The same columns shrink from 15 pixels to 0 over 16 calls.
	 */
	private void drawStripeB(Graphics g, int x, int y) {
		stripeTickB++;
		g.setColor(0x000000);
		for (int i = 0; i < 9; i++) {
			g.fillRect(x + (i << 4), 40, 16 - stripeTickB, 80);
		}
		if (stripeTickB == 16) {
			stripeTickB = 0;
		}
	}

	/**
	 * An interruption ends the sleep early and is ignored.
	 */
	private static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException ze) {
		}
	}

	public final void run() {
		running = true;
		screenGraphics = getGraphics();
		screenGraphics.setClip(0, 0, viewport[2], viewport[3]);
		// Small system font for the drawString texts. Glyph text comes from drawText instead.
		screenGraphics.setFont(Font.getFont(0, 0, 8));
		while (running) {
			// While hidden, the loop keeps spinning but draws nothing and reads no keys.
			if (!visible) {
				continue;
			}
			frameBegin = System.currentTimeMillis();
			keyStates = getKeyStates();
			// Labelled so that break screen leaves the whole state switch. In state 4 this skips
			// the shared bottom bar drawn after the screenMode switch.
			screen: switch (state) {
			// Title menu. Each frame draws the current page, then handles input for the next
			// frame.
			case 0:
				drawTitleScreen();
				screenGraphics.drawImage(titleZiImage, (viewport[2] - titleZiImage.getWidth()) / 2, titleY, 0);
				animTick++;
				switch (menuPage) {
				case 0:
					for (int i = 0; i < mainMenuItems.length; i++) {
						screenGraphics.drawImage(uiSheet, (viewport[2] - uiSheet.getWidth()) / 2, viewport[3] / 2 + (i * 20), 0);
						drawText(screenGraphics, mainMenuItems[i], (viewport[2] - uiSheet.getWidth()) / 2 + 16, viewport[3] / 2 + (i * 20) + 2, 10);
					}
					// Pointer beside the selected item. Items are 20 pixels apart, starting at
					// mid-screen.
					screenGraphics.drawImage(keyIcon, (viewport[2] - uiSheet.getWidth()) / 2 + 65, viewport[3] / 2 + (mainMenuIndex * 20) + 6, 0);
				break;
				case 1:
					menuLayer.setPosition((viewport[2] - menuLayer.getWidth()) / 2, (viewport[3] - menuLayer.getHeight()) / 2);
					menuLayer.paint(screenGraphics);
					for (int i = 0; i < helpTexts[helpPage].length; i++) {
						screenGraphics.drawString(helpTexts[helpPage][i], menuLayer.getX() + 8, menuLayer.getY() + 8 + (i * 20), 0);
					}
					drawNumber(screenGraphics, helpPage + 1, menuLayer.getX() + menuLayer.getWidth() - 29, menuLayer.getY() + 6, false);
					screenGraphics.drawImage(arrowLeft, menuLayer.getX() + menuLayer.getWidth() - 40 + -animTick % 8 / 4, menuLayer.getY() + 8, 0);
					screenGraphics.drawImage(arrowRight, menuLayer.getX() + menuLayer.getWidth() - 20 + animTick % 8 / 4, menuLayer.getY() + 8, 0);
					drawBottomBar(screenGraphics, 1);
				break;
				case 2:
					menuLayer.setPosition((viewport[2] - menuLayer.getWidth()) / 2, (viewport[3] - menuLayer.getHeight()) / 2);
					menuLayer.paint(screenGraphics);
					// Clip to the box interior so the scrolled credits do not spill over its
					// border.
					screenGraphics.setClip(0, menuLayer.getY() + 6, viewport[2], menuLayer.getHeight() - 12);
					for (int i = 0; i < creditsLines.length; i++) {
						screenGraphics.drawString(creditsLines[i], menuLayer.getX() + 8, menuLayer.getY() + 8 + (i * 20) - helpScroll, 0);
					}
					screenGraphics.setClip(0, 0, viewport[2], viewport[3]);
					screenGraphics.drawImage(arrowUp, menuLayer.getX() + menuLayer.getWidth() - 20, menuLayer.getY() + 8 + -animTick % 8 / 4, 0);
					screenGraphics.drawImage(arrowDown, menuLayer.getX() + menuLayer.getWidth() - 20, menuLayer.getY() + 8 + 20 + animTick % 8 / 4, 0);
					drawBottomBar(screenGraphics, 1);
				break;
				case 3:
				case 4:
					// Two save panels 48 pixels apart. 'v' is not in glyphTable, so drawText
					// leaves its cell blank and drawNumber writes the day count there.
					for (int i = 0; i < 2; i++) {
						panelLayer.setPosition((viewport[2] - optionLayer.getWidth()) / 2, viewport[3] / 2 - 40 + (i * 48));
						panelLayer.paint(screenGraphics);
						drawNumber(screenGraphics, i + 1, panelLayer.getX() + 10, panelLayer.getY() + 10, false);
						drawText(screenGraphics, "。", panelLayer.getX() + 10 + 10, panelLayer.getY() + 10, 10);
						if (saveExists[i]) {
							drawText(screenGraphics, "天数：第v天", panelLayer.getX() + 20 + 15, panelLayer.getY() + 10, 10);
							// drawNumber grows leftward from x, so two-digit counts start 2 pixels
							// further right.
							drawNumber(screenGraphics, saveCounts[i], panelLayer.getX() + 20 + 15 + 48 + 4 + (saveCounts[i] > 9 ? 2 : 0), panelLayer.getY() + 10, false);
						} else {
							drawText(screenGraphics, "没有记录", panelLayer.getX() + 20 + 15, panelLayer.getY() + 10, 10);
						}
					}
					// panelLayer was last positioned for slot 1, so saveSlot * 48 - 48 moves the
					// pointer up by 48 for slot 0.
					screenGraphics.drawImage(keyIcon, panelLayer.getX() + 4 + 92 + 12, panelLayer.getY() + 10 + saveSlot * 48 - 48 + 6, 0);
					if (confirmSave) {
						optionLayer.setPosition((viewport[2] - optionLayer.getWidth()) / 2, viewport[3] / 2 - 20);
						optionLayer.paint(screenGraphics);
						drawText(screenGraphics, "发现已有记录，开始新游戏吗？", optionLayer.getX() + 4, optionLayer.getY() + 6, 10);
						drawText(screenGraphics, "是 / 否", optionLayer.getX() + 4, optionLayer.getY() + 6 + 24, 10);
						// The pointer sits 16 pixels in for yes and 60 for no.
						screenGraphics.drawImage(keyIcon, optionLayer.getX() + 4 + (confirmChoice ? 16 : 60), optionLayer.getY() + 10 + 24, 0);
					}
					drawBottomBar(screenGraphics, 1);
				}
				handleInput(keyStates, keyCode);
			break;
			// Title slides in 4 pixels a frame from x 176. When titleSlide reaches the centre
			// value, state 6 waits for a key.
			case 1:
				drawTitleScreen();
				titleSlide = titleSlide + 4;
				if (titleSlide < titleCenterX) {
					screenGraphics.drawImage(titleZiImage, titleCenterX - titleSlide, titleY, 0);
				} else {
					screenGraphics.drawImage(titleZiImage, (viewport[2] - titleZiImage.getWidth()) / 2, titleY, 0);
					state = 6;
				}
				for (int i = 0; i < menuButtonPos.length; i++) {
					drawMonkeyAt(screenGraphics, menuButtonPos[i][0] - titleSlide, menuButtonPos[i][1], 0);
				}
				monkeySprite.setAnimation(4, 0, true, mapData);
			break;
			case 4:
				switch (screenMode) {
				// Placement screen: the view follows the hero, placed walls and mines are drawn,
				// and world.handleAction places items.
				case 1: {
					scrollViewport(world.getCenterX(), world.getCenterY());
					layers.setViewWindow(viewport[idxX], viewport[idxY], viewport[idxW], viewport[idxH]);
					layers.paint(screenGraphics, 0, 0);
					drawWallTiles(screenGraphics, GameScreen.slots);
					if (!quitPrompt) {
						// A confirm code that arrives while the action gate is closed is dropped.
						// Placing therefore repeats no faster than other actions.
						if ((!blinkFlag) && ((keyCode == 20) || (keyCode == 53))) {
							keyCode = 0;
						}
						world.handleAction(keyStates, keyCode, placeItemType);
					}
					world.draw(screenGraphics, viewport);
					panelLayer.setPosition((viewport[2] - panelLayer.getWidth()) / 2, viewport[3] - 32);
					panelLayer.paint(screenGraphics);
					int panelX = panelLayer.getX();
					int panelY = panelLayer.getY();
					animCounter++;
					screenGraphics.drawImage(arrowLeft, panelX + 4 + 24 - animCounter % 4 / 2, panelY + 5, 0);
					screenGraphics.drawImage(arrowRight, panelX + 4 + 24 + 60 + animCounter % 4 / 2, panelY + 5, 0);
					switch (placeItemType) {
					case 0:
						screenGraphics.drawImage(pitImage, panelX + 8, panelY + 9, 0);
						drawNumber(screenGraphics, world.getResource27(), panelX + 20, panelY + 20, true);
						drawText(screenGraphics, "地雷", panelX + 4 + 24 + 24, panelY + 4, 10);
					break;
					case 1:
						screenGraphics.drawImage(fogPitImage, panelX + 8, panelY + 9, 0);
						drawNumber(screenGraphics, world.getResource28(), panelX + 20, panelY + 20, true);
						drawText(screenGraphics, "迷雾地雷", panelX + 4 + 24 + 10, panelY + 4, 10);
					break;
					case 2:
						screenGraphics.drawImage(mudWallImage, panelX + 8, panelY + 6, 0);
						drawNumber(screenGraphics, world.getResource29(), panelX + 20, panelY + 20, true);
						drawText(screenGraphics, "泥墙", panelX + 4 + 24 + 24, panelY + 4, 10);
					break;
					case 3:
						screenGraphics.drawImage(stoneWallImage, panelX + 8, panelY + 6, 0);
						drawNumber(screenGraphics, world.getResource30(), panelX + 20, panelY + 20, true);
						drawText(screenGraphics, "石墙", panelX + 4 + 24 + 24, panelY + 4, 10);
					}
					drawText(screenGraphics, "安放消耗5点精力", panelX + 4 + 24, panelY + 4 + 12, 10);
					drawText(screenGraphics, "1键", panelX + 4 + 96, panelY + 4, 10);
					// Shows the placed count out of the limit of 20.
					drawText(screenGraphics, "/", (panelX + 128 - 20 - 12), (panelY - 12), 10);
					drawNumber(screenGraphics, 20, (panelX + 128 - 10), (panelY - 12), false);
					drawNumber(screenGraphics, GameScreen.countSlots(), (panelX + 128 - 42), (panelY - 12), false);
					drawBottomBar(screenGraphics, 3);
					if (quitPrompt) {
						panelLayer.setPosition((viewport[2] - panelLayer.getWidth()) / 2, (viewport[3] - panelLayer.getHeight()) / 2);
						panelLayer.paint(screenGraphics);
						drawText(screenGraphics, "是否返回山洞？", panelLayer.getX() + 4, panelLayer.getY() + 10, 10);
						drawText(screenGraphics, "是v否", panelLayer.getX() + 4 + 84, panelLayer.getY() + 10, 10);
						screenGraphics.drawImage(keyIcon, panelLayer.getX() + 4 + 84 + (quitChoice ? 8 : 32), panelLayer.getY() + 14, 0);
					}
					screenGraphics.drawImage(CaveScreen.milkIcon, 0, 0, 0);
					// getStat(15) is drawn next to the milk icon. milkDrunk outlines the icon for
					// one frame and is then cleared.
					drawNumber(screenGraphics, world.getStat(15), 21, 19, true);
					if (world.milkDrunk) {
						world.milkDrunk = false;
						screenGraphics.setColor(255, 0, 0);
						screenGraphics.drawRect(0, 0, 25, 25);
					}
					drawText(screenGraphics, "精力值：", 26, 0, 10);
					drawNumber(screenGraphics, world.stamina, 81, 0, false);
					drawText(screenGraphics, "/", 88, 0, 10);
					drawNumber(screenGraphics, world.maxStamina, 107, 0, false);
					// Code 49 cycles the placement kind 0, 1, 2, 3, 0, but only while the action
					// gate is open.
					if ((keyCode == 49) && blinkFlag) {
						placeItemType = ((placeItemType + 1) % 4);
					}
					handleInput(keyStates, keyCode);
					// Skips the shared bar, because this screen drew bar 3.
					break screen;
				}
				// Battle frame.
				case 2: {
					// Blockers are rebuilt before input and movement read the pathing maps.
					syncBlockers();
					// Input is frozen while a win or lose banner runs.
					if (!waveDone && !gameOverShown) {
						handleInput(keyStates, keyCode);
					}
					if (mapOverview) {
						scrollViewport(cursorPixelX, cursorPixelY);
					} else {
						scrollViewport(world.getCenterX(), world.getCenterY());
					}
					if (world.skillActive) {
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, viewport[2], viewport[3]);
					} else {
						// The view window leaves the bottom 32 pixels for the HUD.
						layers.setViewWindow(viewport[idxX], viewport[idxY], viewport[idxW], viewport[idxH] - 32);
						layers.paint(screenGraphics, 0, 0);
					}
					if (!gameOverShown) {
						if (mapOverview) {
							world.update(enemies, units, 0, 0);
						} else {
							world.update(enemies, units, keyStates, keyCode);
						}
					}
					// Order within a battle frame: AI, sorted drawing, mine checks, health bars,
					// effects, minimap.
					thinkAll();
					drawSprites(screenGraphics);
					updateMines();
					drawHealthBars(screenGraphics);
					world.paintEffects(screenGraphics, viewport);
					drawMinimap(screenGraphics, 0);
					// A summon adds four monkeys at partSlots. The slots are then replaced with an
					// empty array, so the next summon starts fresh.
					if (world.summonReady) {
						addUnits();
						world.partSlots = null;
						world.partSlots = new int[4][2];
						world.summonReady = false;
					}
					int baseX = (viewport[2] - hudImage.getWidth()) / 2;
					int baseY = viewport[3] - 32;
					hudTick++;
					screenGraphics.drawImage(hudImage, baseX, baseY, 0);
					world.bodySprite.setPosition(baseX + 4, baseY + 4);
					world.bodySprite.paint(screenGraphics);
					// HUD blink cycle: hudTick % 6 of 0..2 shows one colour and 3..5 the other.
					// The triangle also bobs by one pixel.
					int y = viewport[3] - 1 - hudTick % 4 / 2;
					if (hudTick % 6 > 2) {
						screenGraphics.setColor(255, 255, 255);
					} else {
						screenGraphics.setColor(255, 0, 0);
					}
					screenGraphics.fillTriangle(1, y, 11, y, 6, y - 5);
					screenGraphics.setColor(255, 0, 0);
					// Bars are 30 pixels long when full. For example, health 45 of 90 draws 15.
					screenGraphics.fillRect(baseX + 28, baseY + 5, world.health * 30 / world.maxHealth, 2);
					screenGraphics.setColor(0, 128, 255);
					screenGraphics.fillRect(baseX + 28, baseY + 14, world.stamina * 30 / world.maxStamina, 2);
					// Pulse bar is steady yellow up to 2. Above that it flashes white with red
					// (3..5), green (6..9) or light yellow (10).
					if (world.pulseCounter > 2) {
						if (hudTick % 6 > 2) {
							if (world.pulseCounter > 2 && world.pulseCounter < 6) {
								screenGraphics.setColor(255, 0, 0);
							} else if (world.pulseCounter > 5 && world.pulseCounter < 10) {
								screenGraphics.setColor(0, 255, 0);
							} else if (world.pulseCounter == 10) {
								screenGraphics.setColor(255, 255, 30);
							}
						} else {
							screenGraphics.setColor(255, 255, 255);
						}
					} else {
						screenGraphics.setColor(255, 255, 0);
					}
					screenGraphics.fillRect(baseX + 28, baseY + 23, world.pulseCounter * 30 / world.maxPulse, 2);
					weaponIcons.setFrame(world.selectedWeapon);
					weaponIcons.setPosition(baseX + 63, baseY + 6);
					weaponIcons.paint(screenGraphics);
					if ((world.action == 5) || (world.action == 1)) {
						if (hudTick % 6 > 2) {
							screenGraphics.setColor(255, 0, 0);
						} else {
							screenGraphics.setColor(255, 255, 255);
						}
						screenGraphics.drawRect(baseX + 63, baseY + 6, 16, 16);
					}
					// getValue13 of 0 shows the no icon in the skill cell. Otherwise the cell
					// shows frame skill - 1.
					if (world.getValue13() == 0) {
						screenGraphics.drawImage(noIcon2, baseX + 63 + 17, baseY + 6, 0);
					} else {
						skillIcons.setFrame(world.skill - 1);
						skillIcons.setPosition(baseX + 63 + 17, baseY + 6);
						skillIcons.paint(screenGraphics);
					}
					// Weapons 1 and 2 show their counts from stats 34 and 35. Weapon 0 shows no
					// count.
					switch (world.selectedWeapon) {
					case 1:
						drawNumber(screenGraphics, world.getStat(34), baseX + 79 - 5, baseY + 22, true);
					break;
					case 2:
						drawNumber(screenGraphics, world.getStat(35), baseX + 79 - 5, baseY + 22, true);
					break;
					}
					drawNumber(screenGraphics, GameScreen.arrows, baseX + 121, baseY + 7 + 1, true);
					if (world.meatEaten) {
						world.meatEaten = false;
						screenGraphics.setColor(255, 0, 0);
						screenGraphics.drawRect(baseX + 121 - 10, baseY + 7, 15, 7);
					}
					drawNumber(screenGraphics, world.getStat(16), baseX + 121, baseY + 20 + 1, true);
					// Cooldown bar grows to 24 pixels over 30 frames. For example, tick 15 draws
					// 12 pixels.
					if (cooldownReady) {
						if (hudTick % 6 > 2) {
							screenGraphics.setColor(0, 255, 0);
						} else {
							screenGraphics.setColor(255, 255, 255);
						}
						screenGraphics.drawRect(baseX + 149, baseY + 15, 23, 15);
					} else {
						screenGraphics.setColor(255, 0, 0);
						screenGraphics.fillRect(baseX + 149, baseY + 15, cooldownTick * 24 / 30, 2);
						cooldownTick++;
						if (cooldownTick > 30) {
							cooldownTick = 0;
							cooldownReady = true;
						}
					}
					if (mapOverview) {
						screenGraphics.drawImage(arrowLeft, 0, viewport[3] / 2, 0);
						screenGraphics.drawImage(arrowRight, viewport[2] - 10, viewport[3] / 2, 0);
						screenGraphics.drawImage(arrowUp, viewport[2] / 2 - 5, 32, 0);
						screenGraphics.drawImage(arrowDown, viewport[2] / 2 - 5, viewport[3] - 10 - 32, 0);
					}
					if (battleTutorialPending) {
						battleTutorialPending = false;
						dialogue.drawDialogue(screenGraphics, 25, true);
						dialogue.drawDialogue(screenGraphics, 26, true);
						dialogue.drawDialogue(screenGraphics, 27, true);
						dialogue.drawDialogue(screenGraphics, 28, true);
					}
					// Opens the rally prompt. break screen skips the rest of this frame, including
					// the win and loss checks.
					if (rallyPromptPending) {
						dialogue.drawDialogue(screenGraphics, 35, false);
						screenMode = 6;
						rallyPromptPending = false;
						break screen;
					}
					// 35-frame banner. Frames 1..10 open a band: black 2t pixels high inside grey
					// 3t high. Frames 11..24 show the text. Frames 25..35 close the band using 35
					// - t. Frame 5 draws a 10-pixel black band in a 15-pixel grey one.
					if (startCountdown) {
						setupTicks++;
						if (setupTicks == 1) {
							System.gc();
						}
						if (setupTicks <= 10) {
							screenGraphics.setColor(196, 196, 196);
							screenGraphics.fillRect(0, viewport[3] / 2 - (setupTicks * 3) / 2, viewport[2], (setupTicks << 1) * 3 / 2);
							screenGraphics.setColor(0);
							screenGraphics.fillRect(0, viewport[3] / 2 - setupTicks, viewport[2], setupTicks << 1);
						} else {
							if (setupTicks >= 11 && setupTicks < 25) {
								screenGraphics.setColor(196, 196, 196);
								screenGraphics.fillRect(0, viewport[3] / 2 - 15, viewport[2], 30);
								screenGraphics.setColor(0);
								screenGraphics.fillRect(0, viewport[3] / 2 - 10, viewport[2], 20);
								screenGraphics.setColor(255, 255, 255);
								drawText(screenGraphics, "战斗开始了！", viewport[2] / 2 - 30, viewport[3] / 2 - 6, 65);
							} else {
								screenGraphics.setColor(196, 196, 196);
								screenGraphics.fillRect(0, viewport[3] / 2 - (((35 - setupTicks)) * 3) / 2, viewport[2], ((35 - setupTicks) << 1) * 3 / 2);
								screenGraphics.setColor(0);
								screenGraphics.fillRect(0, viewport[3] / 2 - ((35 - setupTicks)), viewport[2], (35 - setupTicks) << 1);
							}
						}
						if (setupTicks > 35) {
							setupTicks = 0;
							startCountdown = false;
						}
					}
					if (!gameOverShown) {
						// Loss: a living enemy in the cave or a dead hero. When getStat(0) is 60,
						// the same event leads to the ending load (state 18) instead.
						if (enemyInCave() || world.dead) {
							if (world.getStat(0) == 60) {
								state = 18;
							} else {
								gameOverShown = true;
							}
						}
					} else {
						// Lose banner slides down 5 pixels a frame for 20 frames, holds, and after
						// 40 frames returns to the title through state 10.
						endDelay++;
						if (endDelay <= 20) {
							screenGraphics.drawImage(loseImage, (viewport[2] - loseImage.getWidth()) / 2, -loseImage.getHeight() + endDelay * 5, 0);
						} else if (endDelay >= 21) {
							screenGraphics.drawImage(loseImage, (viewport[2] - loseImage.getWidth()) / 2, -loseImage.getHeight() + 100, 0);
						}
						if (endDelay > 40) {
							endDelay = 0;
							gameOverShown = false;
							state = 10;
						}
					}
					// With every enemy dead, a wave with nothing pending is won. Otherwise the
					// next batch spawns on every third such frame.
					if (!gameOverShown) {
						if (!waveDone) {
							if (allDead()) {
								if (pendingSpawn == 0) {
									waveDone = true;
									mapOverview = false;
								} else {
									spawnTick++;
									if (spawnTick > 2) {
										spawnPending();
										spawnTick = 0;
									}
								}
							}
						} else {
							screenGraphics.drawImage(winImage, (viewport[2] - winImage.getWidth()) / 2, (viewport[3] - winImage.getHeight()) / 2, 0);
							// Win banner holds until endTimer passes 40, then the cave loads
							// through state 14.
							if (endTimer++ > 40) {
								endTimer = 0;
								state = 14;
							}
						}
					}
					break screen;
				}
				// Cave screen: it draws and handles its own input.
				case 3:
					caveScreen.paint(screenGraphics, keyStates, keyCode);
					break screen;
				case 4:
					switch (battleSubMode) {
					// Deployment cursor.
					case 0:
						scrollViewport(cursorPixelX, cursorPixelY);
						layers.setViewWindow(viewport[idxX], viewport[idxY], viewport[idxW], viewport[idxH]);
						layers.paint(screenGraphics, 0, 0);
						drawPlacementHints();
						drawWallTiles(screenGraphics, GameScreen.slots);
						drawSortedSprites(screenGraphics, world.tiles);
						// Pixel to tile conversion. For example, the starting cursor x of 320 maps
						// to tile 20.
						cursorX = cursorPixelX / 16;
						cursorY = cursorPixelY / 16;
						// Green: passable, no deployment and no wall or mine slot, so confirm
						// opens the unit panel. Blue: a deployment is here, so confirm opens the
						// removal prompt. Red: neither is possible.
						if (Pathfinder.isPassable(cursorX, cursorY, mapData) && !hasUnitAt(cursorX, cursorY) && GameScreen.findSlot(cursorX, cursorY) < 0) {
							screenGraphics.setColor(0, 255, 0);
							canPlace = true;
							canRemove = false;
						} else if (hasUnitAt(cursorX, cursorY)) {
							screenGraphics.setColor(0, 128, 255);
							canPlace = false;
							canRemove = true;
						} else {
							screenGraphics.setColor(255, 0, 0);
							canRemove = false;
							canPlace = false;
						}
						screenGraphics.drawRect((cursorX << 4) - viewport[idxX], (cursorY << 4) - viewport[idxY], 16, 16);
						if (canRemove) {
							int slotIndex;
							if ((slotIndex = world.findDeployment(cursorX, cursorY)) != -1) {
								int yTop = 0;
								// When the view is at the top of the map, the stats panel moves
								// near the bottom, 72 pixels above it.
								if (viewport[1] == 0) {
									yTop = viewport[3] - 72;
								}
								// Troops get a second panel that shows their skill name. The hero
								// has none.
								if (world.tiles[slotIndex][0] != 0) {
									statsLayer.setPosition(0, yTop + 24);
									statsLayer.paint(screenGraphics);
									statsLayer.setPosition(0, yTop);
									statsLayer.paint(screenGraphics);
									drawText(screenGraphics, "技能", statsLayer.getX() + 8, statsLayer.getY() + 6 + 22 + 24, 4);
									drawText(screenGraphics, troopSkillNames[world.tiles[slotIndex][0] - 1][world.tiles[slotIndex][2]], statsLayer.getX() + 8 + lineHeight * 3, statsLayer.getY() + 6 + 22 + 24, 4);
								} else {
									statsLayer.setPosition(0, yTop);
									statsLayer.paint(screenGraphics);
								}
								drawText(screenGraphics, "生命：", statsLayer.getX() + 8, statsLayer.getY() + 6, 4);
								drawText(screenGraphics, "攻击：", statsLayer.getX() + 8, statsLayer.getY() + 6 + lineHeight, 4);
								drawText(screenGraphics, "防御：", statsLayer.getX() + 8, statsLayer.getY() + 6 + (lineHeight << 1), 4);
								switch (world.tiles[slotIndex][0]) {
								case 0:
									drawNumber(screenGraphics, world.maxHealth, statsLayer.getX() + 62, statsLayer.getY() + 6, false);
									drawNumber(screenGraphics, world.damage, statsLayer.getX() + 62, statsLayer.getY() + 6 + lineHeight, false);
									drawNumber(screenGraphics, world.armor, statsLayer.getX() + 62, statsLayer.getY() + 6 + (lineHeight << 1), false);
								break;
								case 1:
									monkeySprite.setUnitType(world.tiles[slotIndex][1]);
									drawNumber(screenGraphics, monkeySprite.maxHealth, statsLayer.getX() + 62, statsLayer.getY() + 6, false);
									drawNumber(screenGraphics, monkeySprite.damage, statsLayer.getX() + 62, statsLayer.getY() + 6 + lineHeight, false);
									drawNumber(screenGraphics, monkeySprite.armor, statsLayer.getX() + 62, statsLayer.getY() + 6 + (lineHeight << 1), false);
								break;
								case 2:
									snakeSprite.setUnitType(world.tiles[slotIndex][1]);
									drawNumber(screenGraphics, snakeSprite.maxHealth, statsLayer.getX() + 62, statsLayer.getY() + 6, false);
									drawNumber(screenGraphics, snakeSprite.damage, statsLayer.getX() + 62, statsLayer.getY() + 6 + lineHeight, false);
									drawNumber(screenGraphics, snakeSprite.armor, statsLayer.getX() + 62, statsLayer.getY() + 6 + (lineHeight << 1), false);
								break;
								case 3:
									bowmanSprite.setUnitType(world.tiles[slotIndex][1]);
									drawNumber(screenGraphics, bowmanSprite.maxHealth, statsLayer.getX() + 62, statsLayer.getY() + 6, false);
									drawNumber(screenGraphics, bowmanSprite.damage, statsLayer.getX() + 62, statsLayer.getY() + 6 + lineHeight, false);
									drawNumber(screenGraphics, bowmanSprite.armor, statsLayer.getX() + 62, statsLayer.getY() + 6 + (lineHeight << 1), false);
								}
							}
						}
						// Cursor input is ignored while a notice is shown.
						if (!needsSetup && !noMainHero) {
							handleInput(keyStates, keyCode);
						}
						if (needsSetup) {
							panelLayer.setPosition((viewport[2] - panelLayer.getWidth()) / 2, (viewport[2] - panelLayer.getHeight()) / 2);
							panelLayer.paint(screenGraphics);
							drawText(screenGraphics, "请配置部队！", panelLayer.getX() + 4 + 24, panelLayer.getY() + 6, 10);
							// Each notice lasts 16 frames.
							setupTicks++;
							if (setupTicks > 15) {
								needsSetup = false;
								setupTicks = 0;
							}
						}
						if (noMainHero) {
							panelLayer.setPosition((viewport[2] - panelLayer.getWidth()) / 2, (viewport[2] - panelLayer.getHeight()) / 2);
							panelLayer.paint(screenGraphics);
							drawText(screenGraphics, "还未配置主角！", panelLayer.getX() + 4 + 24, panelLayer.getY() + 6, 10);
							setupTicks++;
							if (setupTicks > 15) {
								noMainHero = false;
								setupTicks = 0;
							}
						}
						if (confirmAttack) {
							panelLayer.setPosition((viewport[2] - panelLayer.getWidth()) / 2, (viewport[2] - panelLayer.getHeight()) / 2);
							panelLayer.paint(screenGraphics);
							drawText(screenGraphics, "开始战斗吗？v是v否", panelLayer.getX() + 4, panelLayer.getY() + 10, 10);
							drawBottomBar(screenGraphics, 1);
							screenGraphics.drawImage(keyIcon, panelLayer.getX() + 4 + 84 + (attackChoice ? 8 : 32), panelLayer.getY() + 14, 0);
							// This break leaves only the sub-mode switch, so the cursor and bar 3
							// are not drawn while the prompt is up.
							break;
						}
						drawBottomBar(screenGraphics, 3);
						screenGraphics.drawImage(keyIcon, cursorPixelX + 6 - viewport[idxX], cursorPixelY + 6 - viewport[idxY], 0);
					break;
					// Unit panel over the map.
					case 1:
						layers.setViewWindow(viewport[idxX], viewport[idxY], viewport[idxW], viewport[idxH]);
						layers.paint(screenGraphics, 0, 0);
						drawDeployPanel(screenGraphics);
						handleInput(keyStates, keyCode);
						drawBottomBar(screenGraphics, 1);
					break;
					// Removal prompt.
					case 2:
						panelLayer.setPosition((viewport[2] - 128) / 2, (viewport[3] - 32) / 2);
						panelLayer.paint(screenGraphics);
						drawText(screenGraphics, "要重置吗?v是v否", panelLayer.getX() + 8, panelLayer.getY() + 10, 20);
						screenGraphics.drawImage(arrowRight, panelLayer.getX() + 8 + 2 + 60 + cursorSlot * 24, panelLayer.getY() + 10 + 1, 0);
						handleInput(keyStates, keyCode);
					break;
					case 3:
						// Opening pan: jump to the top-right corner, pan to the top-left,
						// bottom-left and bottom-right, back to the top-right, then hand control
						// to the cursor.
						switch (scrollPhase) {
						case 0:
							viewport[idxX] = mapPixelW - viewport[idxW];
							viewport[idxY] = 0;
							scrollPhase++;
						break;
						case 1:
							if (panTo(0, 0)) {
								scrollPhase++;
							}
						break;
						case 2:
							if (panTo(0, mapPixelH - viewport[idxH])) {
								scrollPhase++;
							}
						break;
						case 3:
							if (panTo(mapPixelW - viewport[idxW], mapPixelH - viewport[idxH])) {
								scrollPhase++;
							}
						break;
						case 4:
							if (panTo(mapPixelW - viewport[idxW], 0)) {
								scrollPhase++;
							}
						break;
						case 5:
							scrollPhase = 0;
							battleSubMode = 0;
						}
						// Code 21 skips the pan. It also clears panTo's counter so the next pan
						// starts fresh.
						if (keyCode == 21) {
							scrollPhase = 0;
							viewport[idxX] = mapPixelW - viewport[idxW];
							viewport[idxY] = 0;
							scrollCount = 0;
							battleSubMode = 0;
						}
						layers.setViewWindow(viewport[idxX], viewport[idxY], viewport[idxW], viewport[idxH]);
						layers.paint(screenGraphics, 0, 0);
						drawPlacementHints();
						drawWallTiles(screenGraphics, GameScreen.slots);
						drawBottomBar(screenGraphics, 1);
					}
					// Skips the shared bar, because each sub-mode drew its own.
					break screen;
				// Pause menu over the map.
				case 5:
					layers.setViewWindow(viewport[idxX], viewport[idxY], viewport[idxW], viewport[idxH]);
					layers.paint(screenGraphics, 0, 0);
					handleInput(keyStates, keyCode);
					switch (optionPage) {
					case 0: {
						// Menu entries are 32 pixels apart, starting at y 32.
						int menuX = (viewport[2] - uiSheet.getWidth()) / 2;
						for (int i = 0; i < gameMenuItems.length; i++) {
							screenGraphics.drawImage(uiSheet, menuX, (i << 5) + 32, 0);
							drawText(screenGraphics, gameMenuItems[i], menuX + 16, (i << 5) + 32 + 2, 5);
						}
						screenGraphics.drawImage(keyIcon, menuX + 64, (optionRow << 5) + 32 + 6, 0);
					}
					break;
					case 1:
						++animCounter;
						optionLayer.setPosition((viewport[2] - optionLayer.getWidth()) / 2, 32);
						optionLayer.paint(screenGraphics);
						for (int i = 0; i < helpHeaders.length; i++) {
							drawText(screenGraphics, helpHeaders[i], optionLayer.getX() + 6, optionLayer.getY() + 7 + (i * 22), 5);
						}
						drawText(screenGraphics, optionItems[minimapSetting], optionLayer.getX() + 6 + 72, optionLayer.getY() + 7, 5);
						screenGraphics.drawImage(arrowLeft, optionLayer.getX() + 6 + 60 + 1 - animCounter % 4 / 2, optionLayer.getY() + 7 + 1, 0);
						screenGraphics.drawImage(arrowRight, optionLayer.getX() + 6 + 60 + 36 + animCounter % 4 / 2, optionLayer.getY() + 7 + 1, 0);
						drawText(screenGraphics, displayItems[healthBarSetting], optionLayer.getX() + 6 + 72, optionLayer.getY() + 7 + 22, 5);
						screenGraphics.drawImage(arrowLeft, optionLayer.getX() + 6 + 60 + 1 - animCounter % 4 / 2, optionLayer.getY() + 7 + 22 + 1, 0);
						screenGraphics.drawImage(arrowRight, optionLayer.getX() + 6 + 60 + 36 + animCounter % 4 / 2, optionLayer.getY() + 7 + 22 + 1, 0);
						// Pointer on the settings row, 22 pixels per row.
						screenGraphics.drawImage(keyIcon, optionLayer.getX() + 6 + 80 + 26, optionLayer.getY() + 7 + optionValue * 22 + 4, 0);
					break;
					case 2:
						menuLayer.setPosition((viewport[2] - menuLayer.getWidth()) / 2, (viewport[3] - menuLayer.getHeight()) / 2);
						menuLayer.paint(screenGraphics);
						for (int i = 0; i < helpTexts[2].length; i++) {
							screenGraphics.drawString(helpTexts[2][i], menuLayer.getX() + 8, menuLayer.getY() + 8 + (i * 20), 0);
						}
					break;
					}
				break;
				// Rally prompt.
				case 6:
					optionLayer.setPosition((viewport[2] - optionLayer.getWidth()) / 2, (viewport[3] - optionLayer.getHeight()) / 2);
					optionLayer.paint(screenGraphics);
					// Each 'v' is missing from glyphTable, so it leaves a blank cell.
					drawText(screenGraphics, "使用vv集合", optionLayer.getX() + 20, optionLayer.getY() + 8, 10);
					drawText(screenGraphics, "不使用v集合", optionLayer.getX() + 20, optionLayer.getY() + 8 + 20 - 2, 10);
					screenGraphics.drawImage(arrowRight, optionLayer.getX() + 9, optionLayer.getY() + 8 + 1 + (useChoice ? 0 : 20), 0);
					handleInput(keyStates, keyCode);
				break;
				default:
					break screen;
				}
				// Reached only from the pause menu (5) and the rally prompt (6).
				drawBottomBar(screenGraphics, 1);
			break;
			// Continue a save: stop title music and images, load the hero images, build the hero
			// and read the save, build the cave with its maps and images, then enter the cave
			// (screenMode 3). Counts with no case, and those ending in break screen, skip the
			// collection and pause below.
			case 5:
				loadProgress++;
				drawLoading();
				switch (loadProgress) {
				case 1:
					stopMusic();
					releaseTitleImages();
					System.gc();
				break screen;
				case 2:
					loadHeroImages();
				break;
				case 3:
					initSprites();
					saveData.loadState(world);
				break screen;
				case 5:
					caveScreen = new CaveScreen(world, monkeySprite, snakeSprite, bowmanSprite, saveData, dialogue);
				break;
				case 6:
					caveScreen.loadMaps();
				break;
				case 8:
					caveScreen.loadUiImages();
				break;
				case 9:
					caveScreen.loadItemImages();
				break;
				case 11:
					loadProgress = 0;
					state = 4;
					screenMode = 3;
					if (!soundOff) {
						playMusic(1);
					}
				break;
				default:
				break screen;
				}
				System.gc();
				pause(100);
			break;
			// Press-a-key title. The prompt blinks for 16 of every 32 frames, and the monkeys keep
			// running left until titleSlide reaches 1000. Any key code or key state opens the main
			// menu.
			case 6:
				drawTitleScreen();
				screenGraphics.drawImage(titleZiImage, (viewport[2] - titleZiImage.getWidth()) / 2, titleY, 0);
				titleSlide += 4;
				for (int i = 0; i < menuButtonPos.length; i++) {
					if (titleSlide < 1000) {
						drawMonkeyAt(screenGraphics, menuButtonPos[i][0] - titleSlide, menuButtonPos[i][1], 0);
					}
				}
				if (titleSlide < 1000) {
					monkeySprite.setAnimation(4, 0, true, mapData);
				}
				if (titleSlide % 32 < 16) {
					screenGraphics.drawImage(titleRenImage, (viewport[2] - titleRenImage.getWidth()) / 2, viewport[3] / 2 + 40, 0);
				}
				if ((keyCode == 0) && (keyStates == 0)) {
					break;
				}
				titleSlide = 0;
				state = 0;
				blinkOn = false;
				blinkFlag = false;
			break;
			// Sound prompt. Code 21 chooses silence; 22 or 53 starts the title music. Either goes
			// to the title slide. Every frame here also waits 200 ms.
			case 7:
				screenGraphics.setColor(0x000000);
				screenGraphics.fillRect(0, 0, viewport[2], viewport[3]);
				screenGraphics.setColor(0xffffff);
				screenGraphics.drawString("开启音乐吗?", viewport[2] / 2, viewport[3] / 2, Graphics.HCENTER | Graphics.BASELINE);
				drawBottomBar(screenGraphics, 0);
				switch (keyCode) {
				case 21:
					soundOff = true;
					state = 1;
				break;
				case 22:
				case 53:
					playMusic(0);
					soundOff = false;
					state = 1;
				break;
				}
				System.gc();
				pause(200);
			break;
			// Leaving the cave for the placement screen: close the cave, load the map and the mine
			// and wall images, then start the field music.
			case 9:
				loadProgress++;
				drawLoading();
				switch (loadProgress) {
				case 1:
					if (caveScreen != null) {
						caveScreen.exitCave();
						caveScreen.dispose();
						caveScreen = null;
					}
					stopMusic();
					System.gc();
					pause(100);
				break;
				case 3:
					loadMapImage();
					System.gc();
					pause(100);
				break;
				case 7:
					loadTileImages();
				break;
				case 10:
					System.gc();
					pause(100);
				break;
				case 11:
					if (!soundOff) {
						playMusic(2);
					}
					loadProgress = 0;
					state = 4;
					screenMode = 1;
				break;
				}
			break;
			// Back to the title: tear down battle, cave and hero data, reload the title images,
			// refresh the save slots, then show the main menu.
			case 10:
				loadProgress++;
				drawLoading();
				switch (loadProgress) {
				case 1:
					endingImage = null;
					clearBattle();
					stopMusic();
					releaseTileImages();
					releaseEnemyImages();
					releaseMap();
					releaseEffects();
					releaseEndImages();
				break;
				case 4:
					if (caveScreen != null) {
						caveScreen.dispose();
						caveScreen = null;
					}
					heroTopImage = null;
					heroSideImage = null;
					arrowImage = null;
					boltImage = null;
					blastImage = null;
					towerImage = null;
					nt3Image = null;
					world = null;
					System.gc();
				break;
				case 5:
					loadTitleImages();
					System.gc();
				break;
				case 10:
					if (!soundOff) {
						playMusic(0);
					}
					saveData.init();
					saveExists = saveData.slotUsed;
					saveCounts = saveData.slotDays;
					// Preselects continue when either slot holds a save.
					mainMenuIndex = (saveExists[0] ? 1 : mainMenuIndex);
					mainMenuIndex = (saveExists[1] ? 1 : mainMenuIndex);
					System.gc();
					pause(100);
				break;
				case 11:
					loadProgress = 0;
					state = 0;
					menuPage = 0;
				break;
				}
			break;
			// Ending: the closing lines fade, a short red line flashes on frames 6..14, the ending
			// image opens and closes around dialogue 29, the win image shows, then the score
			// appears before state 10.
			case 11:
				screenGraphics.setColor(0x000000);
				screenGraphics.fillRect(0, 0, viewport[2], viewport[3]);
				switch (dialogueStep) {
				case 0:
					dialogueTimer++;
					if (dialogueTimer < 15) {
						screenGraphics.setColor(255, 255, 255);
						screenGraphics.drawString("敌人太强了、、、但是,", viewport[2] / 2, viewport[3] / 2 - 10, Graphics.HCENTER | Graphics.BASELINE);
						screenGraphics.drawString("真的就这样结束了吗？　", viewport[2] / 2, viewport[3] / 2 + 10, Graphics.HCENTER | Graphics.BASELINE);
					} else {
						textFade++;
						if (textFade > 25) {
							textFade = 25;
						}
						screenGraphics.setColor(textBrightness - textFade * 10, textBrightness - textFade * 10, textBrightness - textFade * 10);
						screenGraphics.drawString("敌人太强了、、、但是,", viewport[2] / 2, viewport[3] / 2 - 10, Graphics.HCENTER | Graphics.BASELINE);
						screenGraphics.drawString("真的就这样结束了吗？　", viewport[2] / 2, viewport[3] / 2 + 10, Graphics.HCENTER | Graphics.BASELINE);
					}
					if (dialogueTimer > 40) {
						dialogueTimer = 0;
						textFade = 0;
						dialogueStep++;
						stripeTickB = 0;
						stripeTickA = 0;
					}
				break;
				case 1:
					dialogueTimer++;
					if ((dialogueTimer > 5) && (dialogueTimer < 15)) {
						screenGraphics.setColor(255, 0, 0);
						screenGraphics.drawString("等等！", viewport[2] / 2, viewport[3] / 2 - 10, Graphics.HCENTER | Graphics.BASELINE);
					}
					if (dialogueTimer > 18) {
						dialogueTimer = 0;
						dialogueStep++;
					}
				break;
				case 2: {
					int bonus = 0;
					dialogueTimer++;
					if (dialogueTimer < 17) {
						screenGraphics.drawImage(endingImage, (viewport[2] - endingImage.getWidth()) / 2, 40, 0);
						drawStripeB(screenGraphics, (viewport[2] - endingImage.getWidth()) / 2, 40);
					} else if ((dialogueTimer > 16) && (dialogueTimer < 20)) {
						screenGraphics.drawImage(endingImage, (viewport[2] - endingImage.getWidth()) / 2, 40, 0);
					} else if (dialogueTimer == 20) {
						screenGraphics.drawImage(endingImage, (viewport[2] - endingImage.getWidth()) / 2, 40, 0);
						dialogue.drawDialogue(screenGraphics, 29, false);
					} else if ((dialogueTimer > 20) && (dialogueTimer < 37)) {
						screenGraphics.drawImage(endingImage, (viewport[2] - endingImage.getWidth()) / 2, 40, 0);
						drawStripeA(screenGraphics, (viewport[2] - endingImage.getWidth()) / 2, 40);
					} else if ((dialogueTimer > 40)) {
						screenGraphics.drawImage(winImage, (viewport[2] - winImage.getWidth()) / 2, (viewport[3] - winImage.getHeight()) / 2, 0);
					}
					if (dialogueTimer == 52) {
						dialogueTimer = 0;
						dialogueStep++;
						// nextInt() % 500 lies in -499..499, so the doubled bonus is -998..998.
						// The score below is 10000 - 200 * getStat(3) + bonus; for example stat 5
						// with bonus 300 gives 9300.
						bonus = random.nextInt() % 500;
						bonusScore = bonus << 1;
					}
				}
				break;
				case 3:
					dialogueTimer++;
					screenGraphics.setColor(255, 255, 255);
					screenGraphics.drawString("消灭敌人：173人", viewport[2] / 2, viewport[3] / 2 - 10, Graphics.HCENTER | Graphics.BASELINE);
					screenGraphics.drawString("阵亡：" + world.getStat(3) + "只", viewport[2] / 2, viewport[3] / 2 + 10, Graphics.HCENTER | Graphics.BASELINE);
					screenGraphics.drawString("分数：" + (10000 - world.getStat(3) * 200 + bonusScore) + "只", viewport[2] / 2, viewport[3] / 2 + 30, Graphics.HCENTER | Graphics.BASELINE);
					if (dialogueTimer > 25) {
						dialogueStep = 0;
						dialogueTimer = 0;
						state = 10;
					}
				}
			break;
			// From the placement screen back to the cave.
			case 12:
				loadProgress++;
				drawLoading();
				switch (loadProgress) {
				case 1:
					stopMusic();
					releaseMap();
					releaseTileImages();
					System.gc();
				break;
				case 3:
					caveScreen = new CaveScreen(world, monkeySprite, snakeSprite, bowmanSprite, saveData, dialogue);
					System.gc();
					pause(100);
				break;
				case 6:
					caveScreen.loadMaps();
					System.gc();
					pause(100);
				break;
				case 8:
					caveScreen.loadUiImages();
					System.gc();
					pause(100);
				break;
				case 9:
					caveScreen.loadItemImages();
					System.gc();
					pause(100);
				break;
				case 10:
					System.gc();
					pause(100);
				break;
				case 11:
					if (!soundOff) {
						playMusic(1);
					}
					loadProgress = 0;
					state = 4;
					screenMode = 3;
				break;
				}
			break;
			// Battle load: map, enemy, banner, HUD and wall images, then slot icons. It ends in
			// deployment with the opening pan and the setup notice.
			case 13:
				loadProgress++;
				drawLoading();
				switch (loadProgress) {
				case 1:
					if (caveScreen != null) {
						caveScreen.exitCave();
						caveScreen.dispose();
						caveScreen = null;
					}
					stopMusic();
					System.gc();
				break;
				case 3:
					loadMapImage();
					System.gc();
					pause(100);
				break;
				case 4:
					try {
						enemySide = Image.createImage("/G4_s.png");
						bossImage = Image.createImage("/boss_x.png");
						enemyTop = Image.createImage("/G4_t.png");
						qiangImage = Image.createImage("/qiang.png");
						zhaheiImage = Image.createImage("/zhahei.png");
					} catch (IOException ze) {
						System.out.println("敌人图片有问题");
					}
					System.gc();
					pause(100);
				break;
				case 5:
					try {
						winImage = Image.createImage("/shengli.png");
						System.gc();
						pause(100);
						loseImage = Image.createImage("/shibai.png");
						hudImage = Image.createImage("/uis.png");
					} catch (IOException ze) {
						System.out.println("胜利失败有问题");
					}
					System.gc();
					pause(100);
				break;
				case 6:
					loadTileImages();
					System.gc();
					pause(100);
				break;
				case 7:
					// Slot icons are cut from the unit sheets and from heroTopImage, which is
					// still loaded from the earlier hero load.
					cheapIcon = Image.createImage(g1Tiles, 20, 0, 20, 18, 0);
					costIcon = Image.createImage(g2Tiles, 16, 0, 16, 16, 0);
					slotIcon = Image.createImage(g3Tiles, 20, 0, 20, 18, 0);
					slotFrame = Image.createImage(heroTopImage, 18, 0, 18, 19, 0);
					System.gc();
					pause(100);
				break;
				case 10:
					if (!soundOff) {
						playMusic(2);
					}
					// Cursor starts at pixel (320, 32), which is tile (20, 2).
					cursorPixelX = 0x140;
					cursorPixelY = 0x20;
					System.gc();
					pause(100);
				break;
				case 11:
					loadProgress = 0;
					state = 4;
					screenMode = 4;
					battleSubMode = 3;
					needsSetup = true;
				break;
				}
			break;
			// After a won wave: clear the battle and return to the cave.
			case 14:
				loadProgress++;
				drawLoading();
				switch (loadProgress) {
				case 1:
					clearBattle();
					stopMusic();
					releaseTileImages();
					releaseEnemyImages();
					releaseMap();
					releaseEffects();
					releaseEndImages();
					System.gc();
				break;
				case 5:
					caveScreen = new CaveScreen(world, monkeySprite, snakeSprite, bowmanSprite, saveData, dialogue);
					System.gc();
					pause(100);
				break;
				case 6:
					caveScreen.loadMaps();
					System.gc();
					pause(100);
				break;
				case 8:
					caveScreen.loadUiImages();
					System.gc();
					pause(100);
				break;
				case 9:
					caveScreen.loadItemImages();
					System.gc();
					pause(100);
				break;
				case 10:
					if (!soundOff) {
						playMusic(1);
					}
					System.gc();
					pause(100);
				break;
				case 11:
					loadProgress = 0;
					state = 4;
					screenMode = 3;
				break;
				}
			break;
			// Intro cutscene over black. Step 2 shows four images, each opened by one wipe and
			// closed by the other, with dialogues 1 and 2; frame 163 moves to state 17.
			case 15:
				screenGraphics.setColor(0x000000);
				screenGraphics.fillRect(0, 0, viewport[2], viewport[3]);
				switch (dialogueStep) {
				case 0:
					dialogueTimer++;
					if (dialogueTimer > 1 && dialogueTimer < 25) {
						screenGraphics.drawImage(anim0, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
					}
					if (dialogueTimer == 5) {
						dialogue.drawDialogue(screenGraphics, 0, true);
					}
					if (dialogueTimer > 8 && dialogueTimer < 25) {
						drawStripeA(screenGraphics, (viewport[2] - anim0.getWidth()) / 2, 40);
					}
					if (dialogueTimer == 25) {
						dialogueStep = dialogueStep + 1;
						dialogueTimer = 0;
					}
				break;
				case 1:
					dialogueTimer++;
					if (dialogueTimer < 15) {
						screenGraphics.setColor(255, 255, 255);
						screenGraphics.drawString("于是，你奉命去寻找", viewport[2] / 2, viewport[3] / 2 - 10, Graphics.HCENTER | Graphics.BASELINE);
						screenGraphics.drawString("丢失的的新能源。　", viewport[2] / 2, viewport[3] / 2 + 10, Graphics.HCENTER | Graphics.BASELINE);
					} else {
						textFade++;
						if (textFade > 25) {
							textFade = 25;
						}
						screenGraphics.setColor(textBrightness - textFade * 10, textBrightness - textFade * 10, textBrightness - textFade * 10);
						screenGraphics.drawString("于是，你奉命去寻找", viewport[2] / 2, viewport[3] / 2 - 10, Graphics.HCENTER | Graphics.BASELINE);
						screenGraphics.drawString("丢失的的新能源。　", viewport[2] / 2, viewport[3] / 2 + 10, Graphics.HCENTER | Graphics.BASELINE);
					}
					if (dialogueTimer > 40) {
						dialogueTimer = 0;
						textFade = 0;
						dialogueStep = dialogueStep + 1;
						stripeTickB = 0;
						stripeTickA = 0;
					}
				break;
				case 2:
					dialogueTimer++;
					if (dialogueTimer < 17) {
						screenGraphics.drawImage(anim1, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
						drawStripeB(screenGraphics, (viewport[2] - anim0.getWidth()) / 2, 40);
					} else if ((dialogueTimer > 16) && (dialogueTimer < 26)) {
						screenGraphics.drawImage(anim1, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
					} else if ((dialogueTimer > 25) && (dialogueTimer < 42)) {
						screenGraphics.drawImage(anim1, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
						drawStripeA(screenGraphics, (viewport[2] - anim0.getWidth()) / 2, 40);
					} else if ((dialogueTimer > 42) && (dialogueTimer < 59)) {
						screenGraphics.drawImage(anim2, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
						drawStripeB(screenGraphics, (viewport[2] - anim0.getWidth()) / 2, 40);
					} else if ((dialogueTimer > 58) && (dialogueTimer < 68)) {
						screenGraphics.drawImage(anim2, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
					} else if ((dialogueTimer > 67) && (dialogueTimer < 84)) {
						screenGraphics.drawImage(anim2, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
						drawStripeA(screenGraphics, (viewport[2] - anim0.getWidth()) / 2, 40);
					} else if ((dialogueTimer > 84) && (dialogueTimer < 101)) {
						screenGraphics.drawImage(anim3, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
						drawStripeB(screenGraphics, (viewport[2] - anim0.getWidth()) / 2, 40);
					} else if ((dialogueTimer > 100) && (dialogueTimer < 110)) {
						screenGraphics.drawImage(anim3, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
					} else if (dialogueTimer == 110) {
						screenGraphics.drawImage(anim3, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
						dialogue.drawDialogue(screenGraphics, 1, false);
					} else if ((dialogueTimer > 110) && (dialogueTimer < 127)) {
						screenGraphics.drawImage(anim3, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
						drawStripeA(screenGraphics, (viewport[2] - anim0.getWidth()) / 2, 40);
					} else if ((dialogueTimer > 127) && (dialogueTimer < 144)) {
						screenGraphics.drawImage(anim4, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
						drawStripeB(screenGraphics, (viewport[2] - anim0.getWidth()) / 2, 40);
					} else if (dialogueTimer == 144) {
						screenGraphics.drawImage(anim4, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
						dialogue.drawDialogue(screenGraphics, 2, false);
					} else if ((dialogueTimer > 144) && (dialogueTimer < 161)) {
						screenGraphics.drawImage(anim4, (viewport[2] - anim0.getWidth()) / 2, 40, 0);
						drawStripeA(screenGraphics, (viewport[2] - anim0.getWidth()) / 2, 40);
					} else if (dialogueTimer == 163) {
						dialogueTimer = 0;
						dialogueStep = 0;
						state = 17;
					}
				}
			break;
			// New-game load of the intro images and music, then the cutscene.
			case 16:
				loadProgress++;
				drawLoading();
				switch (loadProgress) {
				case 1:
					stopMusic();
					releaseTitleImages();
					System.gc();
				break;
				case 4:
					try {
						anim0 = Image.createImage("/donghua00.png");
						anim1 = Image.createImage("/donghua11.png");
						anim2 = Image.createImage("/donghua22.png");
						anim3 = Image.createImage("/donghua33.png");
						anim4 = Image.createImage("/donghua44.png");
					} catch (IOException ze) {
						System.out.println("动画图片");
					}
					System.gc();
					pause(100);
				break;
				case 10:
					if (!soundOff) {
						playMusic(2);
					}
					System.gc();
					pause(100);
				break;
				case 11:
					loadProgress = 0;
					state = 15;
				break;
				}
			break;
			// New-game load. It follows the continue path, except that world.newGame replaces
			// reading the save.
			case 17:
				loadProgress++;
				drawLoading();
				switch (loadProgress) {
				case 1:
					releaseTitleImages();
					stopMusic();
					anim0 = null;
					anim1 = null;
					anim2 = null;
					anim3 = null;
					anim4 = null;
					System.gc();
					pause(100);
				break;
				case 2:
					loadHeroImages();
					System.gc();
					pause(100);
				break;
				case 3:
					initSprites();
					world.newGame();
					System.gc();
					pause(100);
				break;
				case 5:
					caveScreen = new CaveScreen(world, monkeySprite, snakeSprite, bowmanSprite, saveData, dialogue);
					System.gc();
					pause(100);
				break;
				case 6:
					caveScreen.loadMaps();
					System.gc();
					pause(100);
				break;
				case 7:
				case 10:
				break;
				case 8:
					caveScreen.loadUiImages();
					System.gc();
					pause(100);
				break;
				case 9:
					caveScreen.loadItemImages();
					System.gc();
					pause(100);
				break;
				case 11:
					loadProgress = 0;
					state = 4;
					screenMode = 3;
					if (!soundOff) {
						playMusic(1);
					}
					System.gc();
					pause(100);
				break;
				default:
					System.gc();
					pause(100);
				}
			break;
			// Ending load: battle teardown, the ending image, then state 11.
			case 18:
				loadProgress++;
				drawLoading();
				switch (loadProgress) {
				case 1:
					clearBattle();
					releaseTileImages();
					releaseEnemyImages();
					releaseMap();
					releaseEffects();
					System.gc();
				break;
				case 2:
					System.gc();
				break;
				case 5:
					try {
						endingImage = Image.createImage("/donghua_jieshu.png");
						System.out.println(endingImage.getHeight());
					} catch (IOException ze) {
						System.out.println("动画图片");
					}
				break;
				case 10:
					System.gc();
					pause(100);
				break;
				case 11:
					loadProgress = 0;
					state = 11;
				break;
				}
			break;
			// Start-up load: font, unit and item sheets, the two digit maps, menu images and frame
			// layers, save data and preview sprites, then the title images and the sound prompt
			// (state 7).
			case 19:
				loadProgress++;
				drawLoading();
				switch (loadProgress) {
				case 2:
					try {
						glyphImage = Image.createImage("/font.png");
						// With 12-pixel cells, a sheet 240 pixels wide would hold 20 glyphs per
						// row.
						glyphsPerRow = glyphImage.getWidth() / lineHeight;
					} catch (Exception e) {
						System.out.println("字体有问题");
					}
				break;
				case 4:
					try {
						g2Small = Image.createImage("/G2_s.png");
						g1Tiles = Image.createImage("/G1_t.png");
						g3Small = Image.createImage("/G3_s.png");
						g2Tiles = Image.createImage("/G2_t.png");
						g1Small = Image.createImage("/G1_s.png");
						g3Tiles = Image.createImage("/G3_t.png");
						houziImage = Image.createImage("/houzi_tx_1.png");
						sheImage = Image.createImage("/she_xt_1.png");
						jianImage = Image.createImage("/jian.png");
						jian2Image = Image.createImage("/jian2.png");
						yunqiImage = Image.createImage("/yunqi.png");
						dileiImage = Image.createImage("/dilei.png");
						nkImage = Image.createImage("/nk.png");
						skImage = Image.createImage("/sk.png");
						iconBeijia = Image.createImage("/beijia.png");
						iconShijia = Image.createImage("/shijia.png");
						Image fontAImage = Image.createImage("/sg3.png");
						fontA = new AnimatedSprite(fontAImage, 19, 19);
						// Each of the three frames appears three times in the sequence.
						int[] fontSeq = {0, 0, 0, 1, 1, 1, 2, 2, 2};
						fontA.setFrames(fontSeq);
						tuzhuHat1 = Image.createImage("/tuzhu_maozi1.png");
						tuzhuHat2 = Image.createImage("/tuzhu_maozi2.png");
						Image fontBImage = Image.createImage("/mianjv.png");
						fontB = new AnimatedSprite(fontBImage, 13, 14);
						int[] fontBSeq = {0, 1, 2};
						fontB.setFrames(fontBSeq);
						wanchengImage = Image.createImage("/wancheng.png");
						System.gc();
					} catch (IOException ze) {
						System.out.println("静态图片有问题");
					}
				break;
				case 6:
					mapData = loadStateMap(0);
					mapStateData = loadStateMap(1);
					// Both maps reach Pathfinder here, before any battle copies passMap or reads
					// tile values.
					Pathfinder.setMap(mapData);
					Pathfinder.setTileDirections(mapStateData);
				break;
				case 8: {
					try {
						cdkImage = Image.createImage("/cd_k.png");
						avatarImage = Image.createImage("/touxiang.png");
						uiSheet = Image.createImage("/ui_s.png");
						noIcon = Image.createImage("/buxing.png");
						noIcon2 = Image.createImage("/buxing2.png");
						keyIcon = Image.createImage("/zhizhen.png");
						shiImage = Image.createImage("/shi.png");
						fouImage = Image.createImage("/fou.png");
						weaponIcons = new AnimatedSprite(Image.createImage("/hero_wuqi.png"), 16, 16);
						int[] weaponSeq = {0, 1, 2};
						weaponIcons.setFrames(weaponSeq);
						skillIcons = new AnimatedSprite(Image.createImage("/hero_jineng.png"), 16, 16);
						int[] skillSeq = {0, 1, 2};
						skillIcons.setFrames(skillSeq);
						unitIcons = new AnimatedSprite(Image.createImage("/budui_jineng.png"), 16, 16);
						int[] unitIconSeq = {0, 1, 2, 3, 4, 5};
						unitIcons.setFrames(unitIconSeq);
						arrowLeft = Image.createImage("/jzz.png");
						arrowRight = Image.createImage("/jyy.png");
						arrowUp = Image.createImage("/jss.png");
						arrowDown = Image.createImage("/jxx.png");
					} catch (Exception e) {
						System.out.println("菜单块图片有问题");
					}
					// Frame layers built from cd_k.png tiles. Tiles 1, 2, 3 run along the top, 4,
					// 5, 6 fill the middle rows, and 7, 8, 9 run along the bottom, so each layer
					// is a bordered box. This one is 11 x 11 tiles, 176 pixels square.
					int[] cdkMenuIndices = {1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9};
					fillLayer(menuLayer = new TiledLayer(11, 11, cdkImage, 16, 16), cdkMenuIndices);
					int[] hudTileIndices = {1, 2, 2, 2, 2, 2, 2, 3, 4, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 6, 7, 8, 8, 8, 8, 8, 8, 9};
					fillLayer(hudLayer = new TiledLayer(8, 8, cdkImage, 16, 16), hudTileIndices);
					int[] bannerTileIndices = {1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9};
					fillLayer(dialogueBoxLayer = new TiledLayer(11, 5, cdkImage, 16, 16), bannerTileIndices);
					int[] panelTileIndices = {1, 2, 2, 2, 2, 2, 2, 3, 7, 8, 8, 8, 8, 8, 8, 9};
					// 8 x 2 tiles make a 128 x 32 box, used for the prompts and the placement
					// panel.
					fillLayer(panelLayer = new TiledLayer(8, 2, cdkImage, 16, 16), panelTileIndices);
					int[] iconCompactTileIndices = {1, 2, 3, 4, 5, 6, 7, 8, 9};
					fillLayer(iconLayer = new TiledLayer(3, 3, cdkImage, 16, 16), iconCompactTileIndices);
					int[] miniTileIndices = {1, 2, 2, 3, 4, 5, 5, 6, 4, 5, 5, 6, 7, 8, 8, 9};
					fillLayer(miniLayer = new TiledLayer(4, 4, cdkImage, 16, 16), miniTileIndices);
					int[] statsLayerTileIndices = {1, 2, 2, 2, 3, 4, 5, 5, 5, 6, 7, 8, 8, 8, 9};
					// 5 x 3 tiles make 80 x 48 pixels, enough for three stat lines at 12-pixel
					// spacing.
					fillLayer(statsLayer = new TiledLayer(5, 3, cdkImage, 16, 16), statsLayerTileIndices);
					int[] optionLayerTileIndices = {1, 2, 2, 2, 2, 2, 2, 3, 4, 5, 5, 5, 5, 5, 5, 6, 7, 8, 8, 8, 8, 8, 8, 9};
					fillLayer(optionLayer = new TiledLayer(8, 3, cdkImage, 16, 16), optionLayerTileIndices);
					// One 2 x 2 block per map cell, value 0 dark grey and others light grey,
					// inside a two-pixel frame.
					minimap = Image.createImage(52, 52);
					Graphics minimapGraphics = minimap.getGraphics();
					for (int i = 0; i < mapData.length; i++) {
						if (mapData[i] == 0) {
							minimapGraphics.setColor(30, 30, 30);
						} else {
							minimapGraphics.setColor(192, 192, 192);
						}
						minimapGraphics.fillRect((i % 26) << 1, (i / 26) << 1, 2, 2);
					}
					minimapGraphics.setColor(128, 128, 128);
					minimapGraphics.drawRect(0, 0, 51, 51);
					minimapGraphics.setColor(255, 255, 255);
					minimapGraphics.drawRect(1, 1, 50, 50);
					dialogue = new Dialogue(this);
					saveData = new SaveStore();
					saveExists = saveData.slotUsed;
					saveCounts = saveData.slotDays;
					mainMenuIndex = (saveExists[0] ? 1 : mainMenuIndex);
					mainMenuIndex = (saveExists[1] ? 1 : mainMenuIndex);
					// Preview sprites shared by the title, the deployment panels and the stats
					// lookups.
					monkeySprite = new Player2(g1Small, g1Tiles, 0);
					monkeySprite.setImages(houziImage, yunqiImage);
					snakeSprite = new Hero(g2Small, g2Tiles, 0);
					snakeSprite.setImages(sheImage, yunqiImage);
					bowmanSprite = new Monster(g3Small, g3Tiles, 0, g1Small);
					bowmanSprite.setImages3(jianImage, jian2Image, yunqiImage);
				}
				break;
				case 10:
					loadTitleImages();
				break;
				case 11:
					state = 7;
					loadProgress = 0;
					System.gc();
				break;
				}
			break;
			// Logos: the first shows for 19 frames, the second for 15 and the third for 14. Then
			// the images are dropped and start-up loading (state 19) begins.
			case 20:
				screenGraphics.setColor(255, 255, 255);
				screenGraphics.fillRect(0, 0, viewport[2], viewport[3]);
				loadProgress++;
				if (loadProgress > 0 && loadProgress < 20) {
					screenGraphics.drawImage(logoA, (viewport[2] - logoA.getWidth()) / 2, (viewport[3] - logoA.getHeight()) / 2, 0);
				} else if (loadProgress > 19 && loadProgress < 35) {
					screenGraphics.drawImage(logoB, (viewport[2] - logoB.getWidth()) / 2, (viewport[3] - logoB.getHeight()) / 2, 0);
				} else if (loadProgress > 34 && loadProgress < 49) {
					screenGraphics.drawImage(logoC, (viewport[2] - logoC.getWidth()) / 2, (viewport[3] - logoC.getHeight()) / 2, 0);
				}
				if (loadProgress == 49) {
					logoA = null;
					logoB = null;
					logoC = null;
					state = 19;
					loadProgress = 0;
					System.gc();
				}
			}
			// Frame pacing: sleep for the rest of the 70 ms, so a 25 ms frame sleeps 45. keyStates
			// is cleared before the next sample.
			flushGraphics();
			frameEnd = System.currentTimeMillis();
			frameElapsed = (frameEnd - frameBegin);
			keyStates = 0;
			if (!(frameElapsed >= frameMillis)) {
				try {
					long dd = frameMillis - frameElapsed;
					Thread.sleep(dd);
				} catch (InterruptedException ze) {
				}
			}
		}
	}

	/**
	 * Living mines run drawExtras against the enemy list every battle frame.
	 */
	private void updateMines() {
		if (traps != null) {
			for (int i = 0; i < traps.length; i++) {
				if (!traps[i].dead) {
					traps[i].drawExtras(screenGraphics, enemies);
				}
			}
		}
	}

	/**
	 * Spends one unit of the armour's resource and one or two of the category's resources.
	 */
	private void spendUnitCost() {
		// Matches the cost tables. Monkey tier 1 takes getValue32 and getValue6; bowman tier 2
		// takes getValue33, getValue7 and getValue6.
		if (weaponKind == 1) {
			world.addValue32(-1);
		} else if (weaponKind == 2) {
			world.addValue33(-1);
		}
		switch (menuCategory) {
		case 1:
			world.addValue6(-1);
		break;
		case 2:
			world.addValue7(-1);
		break;
		case 3:
			world.addValue7(-1);
			world.addValue6(-1);
		}
	}

	/**
	 * Back action for the current screen; code 21 arrives here through handleInput.
	 */
	private void handleBack() {
		switch (state) {
		case 0:
			switch (menuPage) {
			case 0:
			break;
			case 1:
				menuPage = 0;
				helpPage = 0;
			break;
			case 2:
				menuPage = 0;
				helpScroll = 0;
			break;
			// On the slot pages, back first closes the overwrite prompt, then returns to the main
			// menu with slot 0 selected.
			case 3:
			case 4:
				if (confirmSave) {
					confirmSave = false;
				} else {
					menuPage = 0;
					saveSlot = 0;
					saveData.currentSlot = (saveSlot + 1);
				}
			}
		break;
		case 4:
			switch (screenMode) {
			// Placement screen: back toggles the return prompt, but does not open it while
			// world.action is 12.
			case 1:
				if (quitPrompt) {
					quitPrompt = false;
					quitChoice = false;
				} else if (world.action != 12) {
					quitPrompt = true;
				}
			break;
			// Battle: back opens the pause menu.
			case 2:
				screenMode = 5;
				optionPage = 0;
			break;
			case 4:
				switch (battleSubMode) {
				// Deployment cursor: back asks to start the battle, unless findHeroEntry returns
				// -2, which shows the no-hero notice.
				case 0:
					if (confirmAttack) {
						confirmAttack = false;
					} else if (world.findHeroEntry() == -2) {
						noMainHero = true;
					} else {
						confirmAttack = true;
					}
				break;
				case 1:
					// Unit panel: back from slot choice returns to the cursor with the strip
					// reset. Back from skill choice returns to slot choice and ends the previews.
					switch (placeMode) {
					case 0:
						battleSubMode = 0;
						gridRow = 0;
						gridCol = 0;
					break;
					case 1:
						switch (placeStage) {
						case 1:
							placeMode = 0;
							monkeySprite.endPreview();
							snakeSprite.endPreview();
							bowmanSprite.endPreview();
							itemLevel = 0;
						}
					}
				break;
				case 2:
					cursorSlot = 1;
					battleSubMode = 0;
				break;
				}
			break;
			case 5:
				switch (optionPage) {
				case 0:
					screenMode = 2;
					optionRow = 0;
				break;
				case 1:
					optionPage = 0;
				break;
				case 2:
					optionPage = 0;
				}
			break;
			case 6:
				screenMode = 2;
				useChoice = false;
			}
		}
	}

	/**
	 * buttons is matched exactly against the GameCanvas bits UP (2), LEFT (4), RIGHT (32) and DOWN
	 * (64), so two directions at once do nothing. Menu steps wait for the direction gate, but
	 * cursor moves do not, so the cursor moves every frame. Actions in key go through the action
	 * gate, and both gates are updated at the end.
	 */
	private void handleInput(int buttons, int key) {
		switch (buttons) {
		case 2: {
			boolean flag = blinkOn;
			switch (state) {
			case 0:
				switch (menuPage) {
				case 0:
					if (flag) {
						mainMenuIndex = mainMenuIndex == 0 ? 0 : mainMenuIndex - 1;
					}
				break;
				case 2:
					// Credits scroll every frame, without the gate.
					helpScroll = helpScroll == 0 ? 0 : helpScroll - 4;
				break;
				case 3:
				case 4:
					saveSlot = 0;
					saveData.currentSlot = (saveSlot + 1);
				}
			break;
			case 4:
				switch (screenMode) {
				case 2:
					if (mapOverview) {
						// Cursor moves 8 pixels and stops at 0.
						cursorPixelY = cursorPixelY < cursorStep ? 0 : cursorPixelY - cursorStep;
					}
				break;
				case 4:
					switch (battleSubMode) {
					case 0:
						if (!confirmAttack) {
							cursorPixelY = cursorPixelY < cursorStep ? 0 : cursorPixelY - cursorStep;
						}
					break;
					case 1:
						switch (placeMode) {
						case 1:
							switch (placeStage) {
							case 1:
								if (flag) {
									itemLevel = itemLevel == 0 ? 0 : itemLevel - 1;
									monkeySprite.endPreview();
									snakeSprite.endPreview();
									bowmanSprite.endPreview();
								}
							break;
							case 4:
								if (flag) {
									// Skill list wraps within 0..3.
									skillIndex = skillIndex == 0 ? 3 : skillIndex - 1;
								}
							}
						}
					}
				break;
				case 5:
					switch (optionPage) {
					case 0:
						if (flag) {
							optionRow = optionRow == 0 ? 0 : optionRow - 1;
						}
					break;
					case 1:
						optionValue = 0;
					}
				break;
				case 6:
					useChoice = true;
				}
			}
		}
		break;
		case 4: {
			boolean flag = blinkOn;
			switch (state) {
			case 0:
				switch (menuPage) {
				case 1:
					if (flag) {
						helpPage = (helpPage == 0 ? 4 : helpPage - 1);
					}
				break;
				case 3:
					if (confirmSave) {
						confirmChoice = true;
					}
				}
			break;
			case 4:
				switch (screenMode) {
				case 1:
					if (quitPrompt) {
						quitChoice = true;
					}
				break;
				case 2:
					if (mapOverview) {
						cursorPixelX = cursorPixelX < cursorStep ? 0 : cursorPixelX - cursorStep;
					}
				break;
				case 4:
					switch (battleSubMode) {
					case 0:
						if (!confirmAttack) {
							cursorPixelX = cursorPixelX < cursorStep ? 0 : cursorPixelX - cursorStep;
						} else {
							attackChoice = true;
						}
					break;
					case 1:
						switch (placeMode) {
						case 0:
							// In positions 0 and 1 the strip scrolls left while it can, and
							// otherwise the highlight moves. Further right, only the highlight
							// moves.
							if (flag && (!slideLeft) && (!slideRight)) {
								if (gridRow < 2) {
									if (gridCol == 0) {
										gridRow = gridRow == 0 ? 0 : gridRow - 1;
									} else {
										gridCol = gridCol - 1;
										slideLeft = true;
									}
								} else {
									gridRow = gridRow - 1;
								}
							}
						}
					break;
					case 2:
						cursorSlot = 0;
					}
				break;
				case 5:
					switch (optionPage) {
					case 1:
						if (flag) {
							switch (optionValue) {
							case 0:
								// Minimap position cycles 0, 1, 2 with wrap. Health bars toggle.
								minimapSetting = minimapSetting == 0 ? 2 : minimapSetting - 1;
							break;
							case 1:
								healthBarSetting = healthBarSetting == 0 ? 1 : 0;
							}
						}
					}
				}
			}
		}
		break;
		case 32: {
			boolean flag = blinkOn;
			switch (state) {
			case 0:
				switch (menuPage) {
				case 1:
					if (flag) {
						helpPage = (helpPage == 4 ? 0 : helpPage + 1);
					}
				break;
				case 3:
					if (confirmSave) {
						confirmChoice = false;
					}
				}
			break;
			case 4:
				switch (screenMode) {
				case 1:
					if (quitPrompt) {
						quitChoice = false;
					}
				break;
				case 2:
					if (mapOverview) {
						// Clamped to mapPixelW - cursorStep, which is 408.
						cursorPixelX = cursorPixelX >= mapPixelW - cursorStep ? mapPixelW - cursorStep : cursorPixelX + cursorStep;
					}
				break;
				case 4:
					switch (battleSubMode) {
					case 0:
						if (!confirmAttack) {
							cursorPixelX = cursorPixelX >= mapPixelW - cursorStep ? mapPixelW - cursorStep : cursorPixelX + cursorStep;
						} else {
							attackChoice = false;
						}
					break;
					case 1:
						switch (placeMode) {
						case 0:
							// Mirror of left. From slot 0, right moves the highlight to position
							// 3, scrolls to 5, then moves to position 4, so all ten slots are
							// reachable.
							if (flag && (!slideLeft) && (!slideRight)) {
								if (gridRow > 2) {
									if (gridCol == 5) {
										gridRow = gridRow == 4 ? 4 : gridRow + 1;
									} else {
										gridCol = gridCol + 1;
										slideRight = true;
									}
								} else {
									gridRow = gridRow + 1;
								}
							}
						}
					break;
					case 2:
						cursorSlot = 1;
					}
				break;
				case 5:
					switch (optionPage) {
					case 1:
						if (flag) {
							switch (optionValue) {
							case 0:
								minimapSetting = minimapSetting == 2 ? 0 : minimapSetting + 1;
							break;
							case 1:
								healthBarSetting = healthBarSetting == 0 ? 1 : 0;
							}
						}
					}
				}
			}
		}
		break;
		case 64: {
			boolean flag = blinkOn;
			switch (state) {
			case 0:
				switch (menuPage) {
				case 0:
					if (flag) {
						mainMenuIndex = mainMenuIndex == 4 ? 4 : mainMenuIndex + 1;
					}
				break;
				case 2:
					helpScroll = helpScroll >= 120 ? 120 : helpScroll + 4;
				break;
				case 3:
				case 4:
					saveSlot = 1;
					saveData.currentSlot = (saveSlot + 1);
				}
			break;
			case 4:
				switch (screenMode) {
				case 2:
					if (mapOverview) {
						cursorPixelY = cursorPixelY >= mapPixelH - cursorStep ? mapPixelH - cursorStep : cursorPixelY + cursorStep;
					}
				break;
				case 4:
					switch (battleSubMode) {
					case 0:
						if (!confirmAttack) {
							cursorPixelY = cursorPixelY >= mapPixelH - cursorStep ? mapPixelH - cursorStep : cursorPixelY + cursorStep;
						}
					break;
					case 1:
						switch (placeMode) {
						case 1:
							switch (placeStage) {
							case 1:
								if (flag) {
									itemLevel = itemLevel == 2 ? 2 : itemLevel + 1;
									monkeySprite.endPreview();
									snakeSprite.endPreview();
									bowmanSprite.endPreview();
								}
							break;
							case 4:
								if (flag) {
									skillIndex = skillIndex == 3 ? 0 : skillIndex + 1;
								}
							}
						}
					}
				break;
				case 5:
					switch (optionPage) {
					case 0:
						if (flag) {
							optionRow = (optionRow == 3 ? 3 : optionRow + 1);
						}
					break;
					case 1:
						optionValue = 1;
					}
				break;
				case 6:
					useChoice = false;
				}
			}
		}
		break;
		}
		// Actions run only while the action gate is open.
		if (blinkFlag) {
			switch (key) {
			case -11:
				handleBack();
			break;
			case 20:
			case 53:
				handleConfirm();
			break;
			case 21:
				handleBack();
			break;
			// Code 22 starts a rally. The first time in a battle it sets rallyPromptPending, which opens
			// the use or skip prompt (screenMode 6). After that, it rallies directly while the
			// cooldown is ready.
			case 22:
				switch (state) {
				case 4:
					switch (screenMode) {
					case 2:
						if (cooldownReady && !world.dead && !mapOverview) {
							if (rallyConfirmed) {
								rallyUnits();
								world.keyGateOpen = false;
								world.rallying = true;
								cooldownReady = false;
							} else {
								rallyPromptPending = true;
							}
						}
					}
				}
			break;
			// Code 48 toggles observation mode and starts the cursor on the hero.
			case 48:
				switch (state) {
				case 4:
					switch (screenMode) {
					case 2:
						mapOverview = !mapOverview;
						if (mapOverview) {
							cursorPixelX = world.getCenterX();
							cursorPixelY = world.getCenterY();
						}
					}
				}
			break;
			}
		}
		// key repeat throttling for directions and soft keys
		if (blinkOn) {
			// While open, a held direction closes the gate. While closed, the gate reopens on the
			// third frame, so a held direction steps once every four frames, about 280 ms.
			blinkOn = buttons == 0;
		} else {
			blinkTick++;
			if (blinkTick > 2) {
				blinkTick = 0;
				blinkOn = true;
			}
		}
		if (blinkFlag) {
			// Likewise for actions: the gate reopens on the fourth frame, so a held key acts once
			// every five frames, about 350 ms.
			blinkFlag = key == 0;
			return;
		}
		blinkCounter++;
		if (blinkCounter > 3) {
			blinkCounter = 0;
			blinkFlag = true;
		}
	}

	private void handleConfirm() {
		switch (state) {
		case 0:
			switch (menuPage) {
			case 0:
				switch (mainMenuIndex) {
				case 0:
					menuPage = 3;
				break;
				case 1:
					menuPage = 4;
				break;
				case 2:
					menuPage = 1;
				break;
				case 3:
					menuPage = 2;
				break;
				case 4:
					// -1 matches no state in run, and the owner is asked to quit.
					state = -1;
					owner.quit();
				break;
				}
			break;
			case 3:
				// New game: a used slot first asks to overwrite. Yes starts the intro load (state
				// 16), and either answer closes the prompt.
				if (confirmSave) {
					if (confirmChoice) {
						state = 16;
						tutorialPending = true;
						battleTutorialPending = true;
					}
					confirmChoice = false;
					confirmSave = false;
					saveData.currentSlot = (saveSlot + 1);
					saveSlot = 0;
					break;
				}
				if (saveExists[saveSlot]) {
					confirmSave = true;
					break;
				}
				state = 16;
				tutorialPending = true;
				battleTutorialPending = true;
				saveData.currentSlot = (saveSlot + 1);
				saveSlot = 0;
			break;
			case 4:
				// Continue works only on a used slot.
				if (saveExists[saveSlot]) {
					state = 5;
					tutorialPending = false;
					saveData.currentSlot = (saveSlot + 1);
					saveSlot = 0;
				}
			break;
			}
		break;
		case 4:
			switch (screenMode) {
			case 1:
				if (quitPrompt) {
					if (quitChoice) {
						quitPrompt = false;
						quitChoice = false;
						state = 12;
					} else {
						quitPrompt = false;
					}
				}
			break;
			case 4:
				switch (battleSubMode) {
				case 0:
					// Cursor: confirm opens the panel on a free tile, or the removal prompt on a
					// deployment.
					if (!confirmAttack) {
						if (canPlace) {
							battleSubMode = 1;
							break;
						}
						if (canRemove) {
							battleSubMode = 2;
						}
						break;
					}
					// Start: build the friendly list from the deployment rows and placed slots,
					// then the first enemy batch, then allUnits.
					if (attackChoice) {
						attackChoice = false;
						confirmAttack = false;
						startCountdown = true;
						// Sized for every deployment plus every mine and wall slot.
						units = new Unit[world.countDeployed() + GameScreen.countSlots()];
						int count = 0;
						for (int t = 0; t < world.tiles.length; t++) {
							switch (world.tiles[t][0]) {
							case 0:
								units[count] = world;
								units[count].placeAt(world.tiles[t][3], world.tiles[t][4]);
								world.issueArrows();
								count++;
							break;
							case 1:
								units[count] = new Player2(g1Small, g1Tiles, 0);
								units[count].placeAt(world.tiles[t][3], world.tiles[t][4]);
								units[count].setAiMode(1);
								units[count].setImages(houziImage, yunqiImage);
								units[count].setUnitType(world.tiles[t][1]);
								units[count].setSkill(world.tiles[t][2]);
								units[count].setLeader(world);
								count++;
							break;
							case 2:
								units[count] = new Hero(g2Small, g2Tiles, 0);
								units[count].placeAt(world.tiles[t][3], world.tiles[t][4]);
								units[count].setAiMode(1);
								units[count].setImages(sheImage, yunqiImage);
								units[count].setUnitType(world.tiles[t][1]);
								units[count].setSkill(world.tiles[t][2]);
								units[count].setLeader(world);
								count++;
							break;
							case 3:
								units[count] = new Monster(g3Small, g3Tiles, 0, g1Small);
								units[count].placeAt(world.tiles[t][3], world.tiles[t][4]);
								units[count].setAiMode(1);
								units[count].setImages3(jianImage, jian2Image, yunqiImage);
								units[count].setUnitType(world.tiles[t][1]);
								units[count].setSkill(world.tiles[t][2]);
								units[count].setLeader(world);
								count++;
							break;
							}
						}
						int trapCount = 0;
						// Mines go into both units and traps. Walls go only into units, with stat
						// 8 or 9 passed for the mud or stone kind.
						traps = new Unit[GameScreen.countMines()];
						for (int t = 0; t < GameScreen.slots.length; t++) {
							switch (GameScreen.slots[t][0]) {
							case 1:
								units[count] = new Spike(dileiImage, blastImage, 1);
								units[count].setSlotRow(t);
								units[count].placeAt(GameScreen.slots[t][1], GameScreen.slots[t][2]);
								traps[trapCount] = units[count];
								trapCount++;
								count++;
							break;
							case 2:
								units[count] = new Spike(dileiImage, blastImage, 2);
								units[count].setSlotRow(t);
								units[count].placeAt(GameScreen.slots[t][1], GameScreen.slots[t][2]);
								traps[trapCount] = units[count];
								trapCount++;
								count++;
							break;
							case 3:
								units[count] = new Enemy(nkImage, skImage, 3, world.getStat(8));
								units[count].setSlotRow(t);
								units[count].placeAt(GameScreen.slots[t][1], GameScreen.slots[t][2]);
								count++;
							break;
							case 4:
								units[count] = new Enemy(nkImage, skImage, 4, world.getStat(9));
								units[count].setSlotRow(t);
								units[count].placeAt(GameScreen.slots[t][1], GameScreen.slots[t][2]);
								count++;
							break;
							}
						}
						// Wave parameters come from the row picked by world.findWaveIndex.
						int wave = world.findWaveIndex();
						pendingSpawn = waveConfigs[wave][0];
						waveType = waveConfigs[wave][1];
						waveBase = waveConfigs[wave][2];
						waveRandom = waveConfigs[wave][3];
						spawnPoints = null;
						// at most ten enemies are on the field at once; the rest spawn later
						if (pendingSpawn > 10) {
							// A 35-enemy wave starts with 10 and leaves 25 pending. A 5-enemy wave
							// makes 5 objects and leaves none.
							spawnPoints = new int[10][3];
							pendingSpawn -= 10;
						} else {
							spawnPoints = new int[pendingSpawn][3];
							pendingSpawn = 0;
						}
						for (int i = 0; i < spawnPoints.length; i++) {
							if (CaveScreen.alarmUsed) {
								spawnPoints[i][0] = enemyPosA[i][0];
								spawnPoints[i][1] = enemyPosA[i][1];
							} else {
								spawnPoints[i][0] = enemyPosB[i][0];
								spawnPoints[i][1] = enemyPosB[i][1];
							}
							if (waveType == 1) {
								spawnPoints[i][2] = waveBase;
							} else {
								// Math.abs of nextInt() % 100 gives 0..99.
								int roll = Math.abs(random.nextInt() % 100);
								spawnPoints[i][2] = waveBase + (roll > waveRandom ? 1 : 0);
							}
						}
						// Enemy objects are made once per battle; later batches reuse them.
						enemies = new Tower[spawnPoints.length];
						for (int i = 0; i < enemies.length; i++) {
							enemies[i] = new Tower(enemySide, enemyTop, qiangImage, zhaheiImage, bossImage, spawnPoints[i][2]);
							enemies[i].placeAt(spawnPoints[i][0], spawnPoints[i][1]);
						}
						int total = 0;
						allUnits = new Unit[units.length + enemies.length];
						for (int i = 0; i < units.length; i++) {
							allUnits[i] = units[i];
							total++;
						}
						for (int i = 0; i < enemies.length; i++) {
							allUnits[total] = enemies[i];
							total++;
						}
						screenMode = 2;
						break;
					}
					confirmAttack = false;
				break;
				case 1:
					switch (placeMode) {
					// The hero is placed at once. A troop tier first needs its resources (bowmen
					// also need isValue10One), then goes on to skill choice.
					case 0:
						switch (menuCategory) {
						case 0:
							world.placeHero(cursorX, cursorY);
							itemLevel = 0;
							battleSubMode = 0;
							placeMode = 0;
						break;
						case 1:
							if (hasResources(monkeyCosts[weaponKind])) {
								placeMode = 1;
								placeStage = 1;
							}
						break;
						case 2:
							if (hasResources(snakeCosts[weaponKind])) {
								placeMode = 1;
								placeStage = 1;
							}
						break;
						case 3:
							if (hasResources(bowmanCosts[weaponKind]) && world.isValue10One()) {
								placeMode = 1;
								placeStage = 1;
							}
						break;
						}
					break;
					case 1:
						switch (placeStage) {
						case 1:
							// Level 0 always deploys. Levels 1 and 2 need hasValue12 and
							// isValue12Two respectively.
							switch (itemLevel) {
							case 0:
								deploySelected();
							break;
							case 1:
								if (world.hasValue12()) {
									deploySelected();
								}
							break;
							case 2:
								if (world.isValue12Two()) {
									deploySelected();
								}
							break;
							}
						}
					}
				break;
				case 2:
					// Yes removes the deployment under the cursor. Either answer returns to the
					// cursor.
					if (cursorSlot == 0) {
						cursorSlot = 1;
						battleSubMode = 0;
						world.undeploy(cursorX, cursorY);
						break;
					}
					cursorSlot = 1;
					battleSubMode = 0;
				break;
				}
			break;
			case 5:
				switch (optionPage) {
				case 0:
					// Pause menu rows: resume, settings, help, or back to the title through state
					// 10.
					switch (optionRow) {
					case 0:
						screenMode = 2;
					break;
					case 1:
						optionPage = 1;
					break;
					case 2:
						optionPage = 2;
					break;
					case 3:
						optionRow = 0;
						state = 10;
					break;
					}
				}
			break;
			case 6:
				// Use rallies now and remembers the choice. Skip returns to battle without
				// rallying.
				if (useChoice) {
					rallyUnits();
					screenMode = 2;
					useChoice = false;
					world.keyGateOpen = false;
					world.rallying = true;
					rallyConfirmed = true;
					cooldownReady = false;
					break;
				}
				screenMode = 2;
				world.keyGateOpen = false;
			break;
			}
		break;
		}
	}

	/**
	 * Records the deployment and spends its cost while menuCategory and weaponKind still name the
	 * choice. Then it resets the strip to the hero slot and ends the previews.
	 */
	private void deploySelected() {
		world.deployTroop(menuCategory, weaponKind, itemLevel, cursorX, cursorY);
		spendUnitCost();
		gridRow = 0;
		gridCol = 0;
		itemLevel = 0;
		battleSubMode = 0;
		placeMode = 0;
		monkeySprite.endPreview();
		snakeSprite.endPreview();
		bowmanSprite.endPreview();
	}

	private static void swapItems(TileSprite[] array, int index1, int index2) {
		// Nothing to do when both indexes match.
		if (index1 == index2) {
			return;
		}
		TileSprite temp = array[index1];
		array[index1] = array[index2];
		array[index2] = temp;
	}

	/**
	 * Sorts by sprite centre Y, with the first element as pivot, so units lower on screen are
	 * drawn later and overlap those above. end is exclusive.
	 */
	private static void sortByY(TileSprite[] array, int start, int end) {
		if (start < end) {
			int d = end;
			int c = start;
			TileSprite[] v = array;
			int a = c;
			TileSprite b = v[a];
			// Lomuto partition: a ends at the last index holding a smaller Y than the pivot. Y
			// values [5, 3, 8, 1] become [5, 3, 1, 8], the pivot swap gives [1, 3, 5, 8], and then
			// the ranges before and after index 2 are sorted.
			for (int e = c + 1; e < d; e++) {
				if (v[e].sprite.getSortY() < b.sprite.getSortY()) {
					++a;
					swapItems(v, a, e);
				}
			}
			swapItems(v, c, a);
			int j = a;
			sortByY(array, start, j);
			sortByY(array, j + 1, end);
		}
	}

	/**
	 * Draws digits from the ones place leftward, starting at x, each one pixel closer than the
	 * digit sprite's width. The large strip sits one pixel lower. Zero still draws a single 0, and
	 * negative values draw 847.
	 */
	static void drawNumber(Graphics g, int value, int x, int y, boolean shift) {
		int d = 0;
		int i = value < 0 ? 847 : value;
		if (shift) {
			do {
				digitsSmall.setFrame(i % 10);
				digitsSmall.setPosition(x - d * (digitsSmall.sprite.getWidth() - 1), y);
				digitsSmall.paint(g);
				d++;
			} while ((i = i / 10) > 0);
		} else {
			do {
				digitsLarge.setFrame(i % 10);
				digitsLarge.setPosition(x - d * (digitsLarge.sprite.getWidth() - 1), y + 1);
				digitsLarge.paint(g);
				d++;
			} while ((i = i / 10) > 0);
		}
	}

	/**
	 * Soft-key labels in the bottom corners: 0 both, 1 the left one, 2 the right one, 3 a
	 * different label on the left. All take their y from shiImage's height.
	 */
	static void drawBottomBar(Graphics g, int option) {
		switch (option) {
		case 0:
			g.drawImage(fouImage, 0, viewport[3] - shiImage.getHeight(), 0);
			g.drawImage(shiImage, viewport[2] - fouImage.getWidth(), viewport[3] - shiImage.getHeight(), 0);
		break;
		case 1:
			g.drawImage(fouImage, 0, viewport[3] - shiImage.getHeight(), 0);
		break;
		case 2:
			g.drawImage(shiImage, viewport[2] - fouImage.getWidth(), viewport[3] - shiImage.getHeight(), 0);
		break;
		case 3:
			g.drawImage(wanchengImage, 0, viewport[3] - shiImage.getHeight(), 0);
		}
	}

	/**
	 * Draws each character found in glyphTable by clipping a 12 x 12 cell and offsetting the whole
	 * font sheet so the glyph lands in it. advance is characters per line: character i goes to
	 * column i % advance and row i / advance, and characters missing from the table leave a blank
	 * cell. With 20 glyphs per row, ordinal 25 is sheet column 5, row 1, so the sheet is drawn 60
	 * pixels left and 12 up. Does nothing before font.png loads.
	 */
	static void drawText(Graphics g, String text, int x, int y, int advance) {
		if (!(glyphImage == null)) {
			String s = text;
			for (int i = 0; i < s.length(); i++) {
				int ordinal;
				if ((ordinal = glyphTable.indexOf(s.charAt(i))) >= 0) {
					g.setClip(x + ((i % advance) * lineHeight), y + ((i / advance) * lineHeight), lineHeight, lineHeight);
					g.drawImage(glyphImage, x + (i % advance) * lineHeight - (ordinal % glyphsPerRow) * lineHeight, y + (i / advance) * lineHeight - (ordinal / glyphsPerRow) * lineHeight, 0);
				}
			}
			// Ends with a full-screen clip, not the caller's clip.
			g.setClip(0, 0, viewport[2], viewport[3]);
		}
	}

	/**
	 * Clearing keyCode stops a held key from acting after the pause. Music stops unless sound is
	 * off or no player exists.
	 */
	protected final void hideNotify() {
		visible = false;
		GameView.keyCode = 0;
		if ((soundOff) || (musicPlayer == null)) {
			return;
		}
		try {
			musicPlayer.stop();
		} catch (Exception e) {
		}
	}

	/**
	 * Resumes the current player under the same conditions.
	 */
	protected final void showNotify() {
		GameView.keyCode = 0;
		visible = true;
		if ((soundOff) || (musicPlayer == null)) {
			return;
		}
		try {
			musicPlayer.start();
		} catch (Exception e) {
		}
	}

	/**
	 * Moves the view one step toward (tx, ty) per call and returns true on arrival. The first call
	 * measures the distance and sets the step count to the longer axis divided by 6. Each call
	 * then moves 6 pixels per axis, snapping within 6, and the call that reaches the count jumps
	 * to the target. From x 240 to 0: 40 steps, 39 moves reach x 6, and the 40th call jumps to 0.
	 */
	private static boolean panTo(int tx, int ty) {
		if (++scrollCount == 1) {
			scrollDx = tx - viewport[0];
			scrollDy = ty - viewport[1];
			if (Math.abs(scrollDx) > Math.abs(scrollDy)) {
				scrollSteps = Math.abs(scrollDx) / scrollSpeed;
			} else {
				scrollSteps = Math.abs(scrollDy) / scrollSpeed;
			}
		}
		if (!(scrollCount < scrollSteps)) {
			if (scrollCount == scrollSteps) {
				viewport[1] = ty;
				viewport[0] = tx;
			}
		} else {
			if (scrollDx > 0) {
				if (Math.abs(viewport[0] - tx) <= scrollSpeed) {
					viewport[0] = tx;
				} else {
					viewport[0] += scrollSpeed;
				}
			} else if (Math.abs(viewport[0] - tx) < scrollSpeed) {
				viewport[0] = tx;
			} else {
				viewport[0] -= scrollSpeed;
			}
			if (scrollDy > 0) {
				if (Math.abs(viewport[1] - ty) < scrollSpeed) {
					viewport[1] = ty;
				} else {
					viewport[1] += scrollSpeed;
				}
			} else if (Math.abs(viewport[1] - ty) < scrollSpeed) {
				viewport[1] = ty;
			} else {
				viewport[1] -= scrollSpeed;
			}
		}
		if ((viewport[1] == ty) && (viewport[0] == tx)) {
			scrollCount = 0;
			return true;
		} else {
			return false;
		}
	}
}
