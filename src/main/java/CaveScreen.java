import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * All screen state is held in instance fields that persist across frames and across visits to a
 * mode, so reopening the status screen, for example, returns to the same tab, cursor and focus as
 * when it was left; any menu that must start fresh is reset by the code that closes it.
 */
public final class CaveScreen {
    /**
     * Frame counter bumped once per paint call; its low values time the bobbing arrows (tick % 4 /
     * 2 and tick % 8 / 4 give a 0 or 1 px offset), the speech-bubble dots and the blinking grid
     * highlight, so only its steady increase matters, not its absolute value.
     */
    private int tick;
    /**
     * Debounce pair for direction keys: while moveKeyReady is true a held direction acts once and
     * clears it, then moveKeyDelay counts frames until it is set again, as traced at the end of
     * handleInput. Most steppers check this flag, but the hero row, the cave cursor and the down
     * key on the dig stepper ignore it and act every frame.
     */
    private boolean moveKeyReady;
    private int moveKeyDelay;
    /**
     * Same debounce for key codes rather than direction bits; the fire codes 20 and 53 and the
     * back code 21 only act while it is true, whereas code -11 calls back() without checking it.
     */
    private boolean fireKeyReady;
    private int fireKeyDelay;
    /**
     * Pixels the cave-tree cursor moves per frame while a direction is held; that movement is not
     * debounced, so holding a key crosses the 112 px horizontal range in about 19 frames.
     */
    private int cursorSpeed = 6;
    /**
     * Negated top-left corner of the 128x128 play area inside the viewport; drawing uses -origin
     * to centre rooms and panels. For example a 176x220 viewport gives {-24, -46}, so rooms start
     * at x 24, y 46.
     */
    private int[] origin = {-(GameView.viewport[2] - 128) / 2, -(GameView.viewport[3] - 128) / 2};
    /**
     * Columns per room; door cells found with indexOf are turned back into tile column and row
     * with % mapWidth and / mapWidth, matching the 8-wide layers built in loadMaps.
     */
    private static int mapWidth = 8;
    /**
     * Per-room overlay of 64 codes read from map file 1. In this class 99 marks the exit, 0 and 1
     * are not treated as doors, and any other value is a door whose base cave is the value minus
     * 10; each row is also handed to the movement and animation calls as that room's grid.
     */
    private int[][] doorMaps;
    private GameScreen game;
    /**
     * Index into roomLayers, doorMaps and roomNames for the room on screen; it starts at 0, the
     * only room with the three companions, the mushroom, the cabinet and the soil pile.
     */
    private int room;
    /**
     * previousRoom and targetRoom are only written when a door tile is entered: targetRoom is the
     * door's base cave, and previousRoom lets the new room's matching door be located so the hero
     * can be placed beside it.
     */
    private int previousRoom;
    private int targetRoom;
    /**
     * Set when the enemy alert spends one unit of stat 26 (item slot 2 in addItem); being static,
     * it outlives this instance and any later CaveScreen.
     */
    static boolean alarmUsed;
    /**
     * Display names for the 19 room layers, indexed by room and, in the item tab, by a recipe's
     * required-cave value; the order has to match the layer order in the map files.
     */
    private String[] roomNames = {"\u524d\u54e8\u6d1e\u7a74", "\u517b\u6b96\u6d1e\u7a741\u7ea7",
            "\u517b\u6b96\u6d1e\u7a742\u7ea7", "\u4ed3\u5e93\u6d1e\u7a741\u7ea7", "\u4ed3\u5e93\u6d1e\u7a742\u7ea7",
            "\u4f11\u606f\u6d1e\u7a741\u7ea7", "\u4f11\u606f\u6d1e\u7a742\u7ea7", "\u5efa\u8bbe\u6d1e\u7a741\u7ea7",
            "\u5efa\u8bbe\u6d1e\u7a742\u7ea7", "\u8bad\u7ec3\u6d1e\u7a741\u7ea7", "\u8bad\u7ec3\u6d1e\u7a742\u7ea7",
            "\u5408\u6210\u6d1e\u7a741\u7ea7", "\u5408\u6210\u6d1e\u7a742\u7ea7", "\u5408\u6210\u6d1e\u7a743\u7ea7",
            "\u5f3a\u5316\u6d1e\u7a741\u7ea7", "\u5f3a\u5316\u6d1e\u7a742\u7ea7", "\u6280\u80fd\u6d1e\u7a741\u7ea7",
            "\u6280\u80fd\u6d1e\u7a742\u7ea7", "\u6218\u672f\u6d1e\u7a74"};
    /**
     * Labels for the four status tabs, drawn 32 px apart and picked by statusTab.
     */
    private String[] tabNames = {"\u72b6\u6001", "\u90e8\u961f", "\u6750\u6599", "\u9053\u5177"};
    /**
     * Four cave-menu entries selected by caveMenuIndex: 0 opens the upgrade tree, 1 sleeps, 2
     * saves and 3 switches GameView to state 10, as handled in the fire branch of handleInput.
     */
    private String[] menuItems = {"\u6316\u6398\u6d1e\u7a74", "\u4f11\u606f", "\u8bb0\u5f55", "\u8fd4\u56de\u6807\u9898"};
    /**
     * Rank labels indexed by stat 38; a promotion raises that stat, and the promotion panel also
     * reads tierConfigs at stat 38 + 1 to show the next values.
     */
    private String[] rankNames = {"\u4e2d\u58eb", "\u5c11\u5c09", "\u4e2d\u5c09", "\u5c11\u6821"};
    /**
     * Day numbers (stat 0) on which a promotion starts, checked only on the frame a day story is
     * pending; each matching day starts one promotion.
     */
    private int[] promotionDays = {20, 34, 48};
    /**
     * Item icons indexed by item slot; slot 8 is not loaded into this array separately but points
     * at the static milkIcon.
     */
    private Image[] itemImages;
    private Image[] materialImages;
    private Image[] exploreImages;
    /**
     * Ten-frame icon sprite; frame i is drawn at caveNodes[i], so its frame list has to keep the
     * same length as the node table.
     */
    private AnimatedSprite caveIcons;
    /**
     * Loaded at most once and kept static; it fills itemImages[8] and is also drawn on the cave
     * tree, so dispose can clear itemImages without losing it.
     */
    static Image milkIcon;
    /**
     * Cave-tree cursor in screen pixels; the image is drawn 16 px above cursorY, and drawCaveTree
     * subtracts 8 and the origin before hit-testing it against the 16 px node cells.
     */
    private int cursorX = 50;
    private int cursorY = 50;
    /**
     * Cave node under the cursor, or -1 for none; it is recomputed inside drawCaveTree, and
     * because handleInput runs before the tree is drawn in mode 4, key handling acts on the
     * previous frame's value.
     */
    private int hoveredCave;
    /**
     * Upgrade notice flag; while it is set the cursor is frozen and back is ignored in the tree,
     * and paint clears it after 21 frames counted in upgradedTimer.
     */
    private boolean upgradedShown;
    private int upgradedTimer;
    private boolean milkHovered;
    /**
     * Column and row of each of the ten cave nodes in 16 px cells, indexed by the cave number
     * passed to game.performAction; {1, 2} puts node 0 at 16, 32 px from the tree's corner.
     */
    private static int[][] caveNodes = {{1, 2}, {0, 0}, {0, 4}, {2, 0}, {2, 4}, {4, 0}, {4, 2}, {4, 4}, {6, 1}, {6, 3}};
    /**
     * Five resting frames chosen with restTick % 5, so the pattern runs about four times over the
     * 21 frames of mode 5.
     */
    private String[] restFrames = {"\u4f11\u606fZzzzz", "\u4f11\u606fzZzzz", "\u4f11\u606fzzZzz", "\u4f11\u606fzzzZz",
            "\u4f11\u606fzzzzZ"};
    private String[] caveDescriptions = {"\u524d\u54e8\u6d1e\u7a74\uff1a\u6574\u4e2a\u5c71\u6d1e\u6269\u5c55\u7684\u57fa\u7840",
            "\u517b\u6b96\u6d1e\u7a74\uff1a\u53ef\u4ee5\u9972\u517b\u5c71\u7f8a",
            "\u4ed3\u5e93\u6d1e\u7a74\uff1a\u53ef\u4ee5\u5b58\u653e\u6750\u6599\u548c\u9053\u5177",
            "\u4f11\u606f\u6d1e\u7a74\uff1a\u53ef\u4ee5\u62e5\u6709\u81ea\u5df1\u7684\u90e8\u961f",
            "\u5efa\u8bbe\u6d1e\u7a74\uff1a\u53ef\u4ee5\u5236\u4f5c\u6ce5\u5899",
            "\u8bad\u7ec3\u6d1e\u7a74\uff1a\u8ba9\u90e8\u961f\u62e5\u6709\u66f4\u591a\u7684\u6280\u80fd",
            "\u5408\u6210\u6d1e\u7a74\uff1a\u4fee\u5efa\u540e\u53ef\u5236\u4f5c\u5927\u90e8\u5206\u7269\u54c1",
            "\u5f3a\u5316\u6d1e\u7a74\uff1a\u53ef\u4ee5\u5236\u4f5c\u8ff7\u96fe\u5730\u96f7\u548c\u77f3\u5899",
            "\u6280\u80fd\u6d1e\u7a74\uff1a\u8ba9\u4e3b\u89d2\u62e5\u6709\u5a01\u529b\u5de8\u5927\u7684\u6280\u80fd",
            "\u6218\u672f\u6d1e\u7a74\uff1a\u4fee\u5efa\u540e\u53ef\u4ee5\u62e5\u6709\u65b0\u7684\u5175\u79cd"};
    /**
     * Replacement text that drawCaveTree writes into caveRequirements once a node's condition is
     * met; the old text is never written back, so a cleared requirement stays cleared for this
     * instance.
     */
    private String emptyText = " ";
    /**
     * Requirement line shown for a hovered node that is not upgradable, indexed like caveNodes;
     * entries 3 to 9 are overwritten by drawCaveTree as their stats reach the thresholds it
     * checks.
     */
    private String[] caveRequirements = {" ", " ", " ", "\u9700\u8981\uff1f\uff1f\uff1f", "\u9700\u8981\uff1f\uff1f\uff1f",
            "\u9700\u8981\u4f11\u606f\u6d1e\u7a74", "\u9700\u8981\u4f11\u606f2\u7ea7\u5efa\u8bbe2\u7ea7",
            "\u9700\u8981\u5efa\u8bbe\u6d1e\u7a74", "\u9700\u8981\u5408\u62103\u7ea7\u8bad\u7ec32\u7ea7",
            "\u9700\u8981\u5408\u62103\u7ea7\u5f3a\u53162\u7ea7"};
    /**
     * Six troop skill texts indexed (troopRow << 1) + troopColumn, two per troop row, so only rows
     * 0 to 2 reach them; the right-key handler keeps focus in the list on row 3.
     */
    static String[] troopSkillDescriptions = {"\u7334\u62f3\uff1a\u5bf9\u5355\u4e2a\u654c\u4eba\u9020\u6210\u5927\u4f24\u5bb3",
            "\u722a\u51fb\uff1a\u5bf9\u524d\u65b9\u6240\u6709\u654c\u4eba\u9020\u6210\u4f24\u5bb3",
            "\u566c\u54ac\uff1a\u5bf9\u5355\u4e2a\u654c\u4eba\u9020\u6210\u5927\u4f24\u5bb3",
            "\u7f20\u7ed5\uff1a\u7f20\u7ed5\u654c\u4eba5\u79d2\uff0c\u6bcf\u79d230\u70b9\u4f24\u5bb3",
            "\u8fdc\u5c04\uff1a\u653b\u51fb\u8303\u56f4\u52a01",
            "\u5f3a\u5f13\uff1a\u8d2f\u901a\u524d\u65b9\u6240\u6709\u654c\u4eba"};
    // per item: {ingredient count}, {material, amount}..., {required cave}
    private int[][][] recipes;
    /**
     * Set when the item popup opens on slot 8, switching the popup to the use/discard labels and
     * routing fire to drinking milk instead of crafting.
     */
    private boolean usingMilk;
    /**
     * Name and description for each material index used by materialOp and drawGrid; grid cell 11
     * has no image in materialImages, and the materials tab shows no text and allows no discard
     * for it.
     */
    private String[][] materialInfo = {{"\u5154\u5b50\u8089",
            "\u6218\u6597\u4e2d\u7cbe\u529b\u4e0d\u8db3\u65f6\u81ea\u52a8\u4f7f\u7528\uff0c\u6062\u590d30\u70b9\u7cbe\u529b"},
            {"\u6ce5\u571f",
            "\u5408\u6210\u6750\u6599\uff0c\u53ef\u4ee5\u7528\u6765\u5236\u4f5c\u6ce5\u5899\u548c\u77f3\u5899"},
            {"\u6d77\u8349",
            "\u5408\u6210\u6750\u6599\uff0c\u5236\u4f5c\u666e\u901a\u5730\u96f7\u7684\u6750\u6599\u4e4b\u4e00"},
            {"\u6d77\u80c6",
            "\u5408\u6210\u6750\u6599\uff0c\u5236\u4f5c\u666e\u901a\u5730\u96f7\u7684\u6750\u6599\u4e4b\u4e00"},
            {"\u8d1d\u58f3",
            "\u5408\u6210\u6750\u6599\uff0c\u53ef\u7528\u4e8e\u5236\u4f5c\u8d1d\u7532\u548c\u8ff7\u96fe\u5730\u96f7"},
            {"\u7a7a\u7f50\u5934", "\u5408\u6210\u6750\u6599\uff0c\u53ef\u7528\u4e8e\u5236\u4f5c\u8b66\u62a5\u5668"},
            {"\u5c71\u85e4",
            "\u5408\u6210\u6750\u6599\uff0c\u53ef\u7528\u4e8e\u5236\u4f5c\u8d1d\u7532\u548c\u8b66\u62a5\u5668"},
            {"\u8ff7\u9b42\u82b1",
            "\u5408\u6210\u6750\u6599\uff0c\u5236\u4f5c\u8ff7\u96fe\u5730\u96f7\u7684\u6750\u6599\u4e4b\u4e00"},
            {"\u4e94\u5f69\u77f3",
            "\u5408\u6210\u6750\u6599\uff0c\u5236\u4f5c\u77f3\u7bad\u7684\u6750\u6599\u4e4b\u4e00"},
            {"\u6811\u679d", "\u5408\u6210\u6750\u6599\uff0c\u5236\u4f5c\u77f3\u7bad\u7684\u6750\u6599\u4e4b\u4e00"},
            {"\u6811\u8102", "\u5408\u6210\u6750\u6599\uff0c\u53ef\u7528\u4e8e\u5236\u4f5c\u77f3\u7532"},
            {"\u8d1d\u7532", "\u5408\u6210\u77f3\u7532"}};
    /**
     * Name and description per item slot, indexed by itemIndex; slot 8 is the milk slot handled
     * through usingMilk and drawn without a crafting cost.
     */
    private String[][] itemInfo = {{"\u5730\u96f7",
            "\u5bf9\u5468\u56f4\u7684\u654c\u4eba\u9020\u621070\u70b9\u4f24\u5bb3\uff0c\u53ef\u4ee5\u89e6\u53d13\u6b21"},
            {"\u8ff7\u96fe\u5730\u96f7",
            "\u4f7f\u654c\u4eba\u901f\u5ea6\u51cf\u6162\uff0c\u6301\u7eed10\u79d2\uff0c\u53ef\u4ee5\u89e6\u53d13\u6b21"},
            {"\u8b66\u62a5\u5668",
            "\u81ea\u52a8\u4f7f\u7528\uff0c\u6ca1\u6709\u8b66\u62a5\u5668\u7684\u8bdd\uff0c\u4f1a\u8f83\u665a\u53d1\u73b0\u654c\u4eba"},
            {"\u6ce5\u5899", "\u5728\u6218\u6597\u524d\u8bbe\u7f6e\uff0c\u53ef\u4ee5\u963b\u6321\u654c\u4eba"},
            {"\u77f3\u5899",
            "\u5728\u6218\u6597\u524d\u8bbe\u7f6e\uff0c\u53ef\u4ee5\u963b\u6321\u654c\u4eba\uff0c\u66f4\u575a\u56fa"},
            {"\u8d1d\u7532", "\u80fd\u63d0\u9ad8\u90e8\u961f\u7684\u653b\u51fb\u9632\u5fa1\u548c\u751f\u547d\u503c"},
            {"\u77f3\u7532",
            "\u80fd\u63d0\u9ad8\u90e8\u961f\u7684\u653b\u51fb\u9632\u5fa1\u548c\u751f\u547d\u503c\uff0c\u8d1d\u7532\u5f3a\u5316\u7248"},
            {"\u77f3\u7bad", "\u5c04\u624b\u653b\u51fb\u65f6\u6d88\u8017\uff0c\u4e00\u5355\u4f4d100\u652f"},
            {"\u7f8a\u5976",
            "\u5e73\u65f6\u6216\u5b89\u653e\u5730\u96f7\u65f6\u4f7f\u7528\uff0c\u53ef\u4ee5\u6062\u590d20\u70b9\u7cbe\u529b"}};
    /**
     * Explore results indexed (gatherPlace << 1) + foundIndex, two per place, matching the
     * two-image reels set up for explore outings.
     */
    private String[] exploreFinds = {"\u6d77\u8349", "\u6d77\u80c6", "\u7334\u5b50", "\u86c7", "\u5c71\u7f8a", "\u5154\u5b50"};
    /**
     * Outing choices indexed by outingChoice: 0 hands control to GameView state 9, 1 starts
     * material gathering and 2 starts exploring; 1 and 2 share mode 3 and differ only in what is
     * stored.
     */
    private String[] outingOptions = {"\u53bb\u6218\u573a", "\u53bb\u91c7\u96c6", "\u53bb\u63a2\u9669"};
    /**
     * The three places indexed by gatherPlace; a place selects both the reel images and, for
     * material gathering, the row of gatherTable.
     */
    private String[] gatherPlaces = {"\u53bb\u6d77\u6ee9", "\u53bb\u6811\u6797", "\u53bb\u5c71\u5730"};
    /**
     * Zero camera offset passed to draw on the status screen, so the hero and troop sprites appear
     * at the panel positions set just before each draw.
     */
    private int[] zeroOffset = new int[4];
    private String[] weaponDescriptions = {"\u5315\u9996\uff1a\u7279\u79cd\u5175\u7684\u6807\u5fd7\uff0c\u5c45\u5bb6\u65c5\u884c\u5fc5\u5907\uff0c\u8fd1\u6218\u6b66\u5668",
            "\u624b\u67aa\uff1a\u5a01\u529b\u8f83\u5927\u7684\u8fdc\u8ddd\u79bb\u5355\u4f53\u653b\u51fb\u6b66\u5668\uff0c\u5b50\u5f39\u4e0d\u80fd\u5408\u6210\uff0c\u6d88\u8017\u7cbe\u529b2",
            "\u624b\u96f7\uff1a\u5a01\u529b\u5de8\u5927\u7684\u8fdc\u8ddd\u79bb\u8303\u56f4\u653b\u51fb\u6b66\u5668\uff0c\u4e0d\u80fd\u5408\u6210\uff0c\u6d88\u8017\u7cbe\u529b3"};
    private String[] heroSkillDescriptions = {"\u5723\u5149\uff1a\u6062\u590d\u5468\u56f4\u5355\u4f4d\u7684\u751f\u547d\u503c450\uff0c\u4e0d\u5206\u654c\u6211,\u6d88\u8017\u6012\u6c1460%",
            "\u541e\u566c\uff1a\u5bf9\u5468\u56f4\u7684\u654c\u4eba\u9020\u6210200\u7684\u4f24\u5bb3\uff0c\u6d88\u8017\u6012\u6c1430%",
            "\u9006\u5929\uff1a\u53ec\u55244\u4e2a\u88c5\u5907\u77f3\u7532\u7684\u8fd1\u6218\u5355\u4f4d\uff0c\u6d88\u8017\u6012\u6c14100%"};
    private String[] troopDescriptions = {"\u7334\u5b50\uff1a\u8fd1\u8ddd\u79bb\u4f5c\u6218\u7684\u5175\u79cd",
            "\u86c7\uff1a\u4e2d\u8ddd\u79bb\u4f5c\u6218\u7684\u5175\u79cd",
            "\u5c04\u624b\uff1a\u8fdc\u8ddd\u79bb\u653b\u51fb\uff0c\u9700\u8981\u6218\u672f\u6d1e\u7a74\uff0c\u7531\u7334\u5b50\u548c\u86c7\u7ec4\u5408",
            "\u5c71\u7f8a\uff1a\u6bcf\u53ea\u6bcf\u5929\u63d0\u4f9b\u4e00\u5355\u4f4d\u7f8a\u5976\uff0c\u7f8a\u5976\u53ef\u4ee5\u6062\u590d\u7cbe\u529b"};
    /**
     * Stamina each recipe costs, indexed like recipes; it is checked before the materials are
     * tested but taken only when the craft succeeds.
     */
    private static int[] craftStaminaCost = {5, 10, 5, 3, 8, 4, 7, 5};
    /**
     * Popup labels: for the milk slot entry 0 drinks and 1 discards, for the other slots
     * (craftOptions) entry 0 crafts and 1 discards; menuChoice picks the entry.
     */
    private static String[] useOptions = {"\u4f7f\u7528", "\u4e22\u5f03"};
    private static String[] craftOptions = {"\u5408\u6210", "\u4e22\u5f03"};
    private boolean itemMenuOpen;
    private boolean flashRed;
    private int menuChoice;
    /**
     * Shared by the material and item discard popups: while true, up and down step amount through
     * 0..maxAmount with wrap-around, and fire applies the amount.
     */
    private boolean choosingAmount;
    private boolean discardMenuOpen;
    /**
     * maxAmount is set from the stored count each time a discard stepper opens, and from free
     * storage and held soil when the soil prompt opens, so every stepper wraps at the right limit.
     */
    private int amount;
    private int maxAmount;
    private static int[][] extraNodes = {{1, 3}, {4, 3}, {2, 3}, {1, 3}, {5, 3}, {3, 5}, {3, 4}, {6, 3}, {4, 3}, {5, 3}};
    /**
     * nearNpc is recomputed every walking frame; npcIndex is 0 for the monkey, 1 the archer and 2
     * the snake in room 0, and is only ever set to 0 in the other rooms.
     */
    private boolean nearNpc;
    private int npcIndex;
    /**
     * One 8x8 layer of 16 px tiles per room, 19 in total, filled by loadMaps.
     */
    private TiledLayer[] roomLayers;
    /**
     * Pixel move applied to the hero when a door transition ends; computed on the frame the door
     * tile is entered and applied five frames later in mode 1.
     */
    private int entryDX;
    private int entryDY;
    // 0 walking, 1 changing room, 2 status screen, 3 gathering, 4 cave menu, 5 resting
    private int mode;
    /**
     * Frames spent in mode 5; once it passes 20 the day advances and walking resumes.
     */
    private int restTick;
    /**
     * Cave-menu stage: 0 is the four-entry list, 1 the upgrade tree with a free cursor, 2 the
     * stepper choosing how much stamina to dig with.
     */
    private int caveMenuState;
    /**
     * Stays between 0 and the current stamina: up at 0 or below wraps to game.stamina, down at or
     * above game.stamina wraps to 0.
     */
    private int digStamina;
    private int caveMenuIndex;
    /**
     * Opened by stepping onto the exit tile (value 99); while open, walking input is not processed
     * and the three outing rows replace the hero.
     */
    private boolean outingMenuOpen;
    private int outingChoice;
    /**
     * The room-0 prompts each wait for a second fire press to confirm; mushroomChoice 0 means yes,
     * and it returns to 0 whenever the prompt closes.
     */
    private boolean mushroomPrompt;
    private int mushroomChoice;
    private boolean soilPrompt;
    private int soilAmount;
    /**
     * Short notice shown when the mushroom companion is asked with no mushrooms left; paint clears
     * it after 16 frames.
     */
    private boolean noMushroom;
    private int noMushroomTimer;
    /**
     * Set when a search result did not fully fit; the result screen then stays up until another
     * fire press, which only resets the search.
     */
    private boolean storageFull;
    /**
     * Gathering stage: 0 chooses the place, 1 runs the search steps tracked by searchState.
     */
    private int gatherState;
    /**
     * Search step: 0 picks the count, 1 the reel speeds up, 2 the reel spins until fire, 3 the
     * result is shown and stored on the next fire.
     */
    private int searchState;
    /**
     * Largest search count, stamina / 5 because each search costs 5; for example 23 stamina allows
     * 4 searches.
     */
    private int maxSearches;
    private int searchCount;
    private int gatherPlace;
    /**
     * Percent cut-offs for the roll: a roll above firstThreshold moves to the next find, and
     * secondThreshold is only read by the three-find material gathering at place 2.
     */
    private int firstThreshold;
    private int secondThreshold;
    /**
     * Chosen find; it selects the reel image shown, the gatherTable column (foundIndex << 1) and
     * the exploreFinds entry.
     */
    private int foundIndex;
    private int statusTab;
    /**
     * While true, left and right switch tabs; down or fire moves focus into the tab's content, and
     * back returns it here.
     */
    private boolean tabBarFocused = true;
    private int troopRow;
    private int troopColumn;
    private boolean releasePrompt;
    /**
     * In the troop tab, true means the cursor is on the troop rows and false means it is on the
     * skill icons to their right.
     */
    private boolean troopListFocused = true;
    private int heroColumn;
    private int heroRow;
    private int materialIndex;
    private int itemIndex;
    /**
     * Frames spent in the door transition; reset to 0 when the transition ends.
     */
    private int doorTimer;
    private int gridStep = 8;
    private Image mapImage;
    private Image panelTopImage;
    private TiledLayer topPanel;
    private TiledLayer textBox;
    private TiledLayer smallBox;
    private TiledLayer dialogBox;
    private Image cursorImage;
    private Image mushroomImage;
    private Image cabinetImage;
    private Image stoneImage;
    private Image soilImage;
    /**
     * Four stone sprites placed over doors whose cave is not dug; paint positions one per such
     * door and parks the rest, and the hero is pushed back while overlapping one.
     */
    private AnimatedSprite[] stones;
    /**
     * One row per gatherPlace for material gathering, with material ids at even positions and the
     * cut-offs between them, so gatherTable[place][foundIndex << 1] is the found material; place 2
     * with foundIndex 2 reads position 4, material 10. The roll itself uses the thresholds set in
     * the fire handler.
     */
    private int[][] gatherTable = {{5, 25, 4}, {6, 70, 7}, {8, 40, 9, 80, 10}};
    private Player2 monkey;
    private Hero snake;
    private Monster archer;
    private AnimatedSprite goatSprite;
    private Image milkImage;
    /**
     * Reel state: spinTick counts reel frames, spinSpeed is pixels moved per frame, and
     * resetSearch restores all of these together with spinOffsets.
     */
    private int spinTick;
    private int spinSpeed;
    private int spinStep;
    private Image[] spinImages;
    /**
     * x offset of each reel image inside the 36 px window, starting 36 px apart at -31, 5 and 41
     * so the images follow one another.
     */
    private int[] spinOffsets;
    private boolean enemyAlert;
    /**
     * Shared by the enemy alert, the save notice, the promotion panel and the bonus panel; each
     * increments it while shown and resets it when done, so two of them shown together would count
     * on the same timer.
     */
    private int alertTimer;
    private boolean savedNotice;
    private SaveStore saveStore;
    private Dialogue dialogue;
    private boolean tutorial;
    private int tutorialStep;
    private boolean lowStamina;
    private boolean listenTutorial;
    private boolean promotion;
    private boolean bonusNotice;
    private boolean milkPrompt;
    private boolean milkYes;
    private boolean showCaveDialogue;
    private int caveDialogueId;
    /**
     * Hero tile saved when the status screen opens; the status screen moves the hero sprite onto
     * its panel, so leaving from the tab bar, or the end of the tutorial walkthrough, puts the
     * hero back on this tile.
     */
    private int savedTileX;
    private int savedTileY;

    /**
     * Stores the shared game, the three companion sprites, the save store and the dialogue,
     * switches the tile grid, fills the recipe table and loads the room props; the map and UI
     * images come later from the load methods.
     */
    CaveScreen(GameScreen game, Player2 monkey, Hero snake, Monster archer, SaveStore saveStore, Dialogue dialogue) {
        int[][] gatherDefaults = {{0, 50, 1}, {2, 40, 3}, {4, 50, 5}};
        spinOffsets = new int[]{-31, 5, 41};
        listenTutorial = true;
        milkYes = true;
        // TileSprite's static grid now describes an 8x8 room of 64 tiles, indices 0 to 63;
        // exitCave restores 26 columns and 675 before the outdoor map is used again.
        TileSprite.mapColumns = 8;
        TileSprite.maxTileIndex = 63;
        this.game = game;
        this.monkey = monkey;
        this.snake = snake;
        this.archer = archer;
        this.saveStore = saveStore;
        this.dialogue = dialogue;
        cursorImage = GameView.keyIcon;
        // The hero starts on tile (4, 4) of room 0.
        game.setTilePosition(4, 4);
        mode = 0;
        // Following the format noted above, recipe 0 {{2},{2,2},{3,2},{11}} needs two of material
        // 2, two of material 3 and stat 11 at 1 or more through hasRequiredCave; recipe 3
        // {{1},{1,2},{7}} needs two of material 1 and stat 8 at 1 or more. Indices match itemInfo
        // and craftStaminaCost.
        recipes = new int[8][][];
        recipes[0] = new int[][]{{2}, {2, 2}, {3, 2}, {11}};
        recipes[1] = new int[][]{{2}, {7, 2}, {4, 2}, {14}};
        recipes[2] = new int[][]{{2}, {5, 3}, {6, 2}, {11}};
        recipes[3] = new int[][]{{1}, {1, 2}, {7}};
        recipes[4] = new int[][]{{1}, {1, 4}, {14}};
        recipes[5] = new int[][]{{2}, {4, 5}, {6, 3}, {12}};
        recipes[6] = new int[][]{{2}, {11, 1}, {10, 3}, {13}};
        recipes[7] = new int[][]{{2}, {8, 2}, {9, 1}, {11}};

        // The pending flag lives in GameView and is cleared here, so only the first CaveScreen
        // built after it is set runs the tutorial.
        if (GameView.tutorialPending) {
            GameView.tutorialPending = false;
            tutorial = true;
        }

        // A failed load skips the rest of this block, leaving the later images and the stones
        // null.
        try {
            cabinetImage = Image.createImage("/guizi.png");
            mushroomImage = Image.createImage("/mogu.png");
            soilImage = Image.createImage("/nitu.png");
            stoneImage = Image.createImage("/shitou_i.png");
            milkImage = Image.createImage("/naiping.png");
            stones = new AnimatedSprite[4];

            for (int i = 0; i < stones.length; ++i) {
                stones[i] = new AnimatedSprite(stoneImage, 16, 16);
            }

            // Only the stone sprites are used after this point, so the field holding the sheet is
            // cleared.
            stoneImage = null;
        } catch (Exception e) {
            System.out.println("洞里图片有问题");
        }

        // Collect and pause 100 ms; the same pattern follows each large load in this class.
        System.gc();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Builds the 19 room layers from the cave tileset and map file 0, and reads the door overlay
     * from map file 1; afterwards roomLayers and doorMaps are both indexed by room.
     */
    final void loadMaps() {
        try {
            mapImage = Image.createImage("/map_dong.png");
        } catch (Exception e) {
            System.out.println("洞地图有问题");
        }

        System.gc();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }

        // The tile numbers are kept only in this local, since they are not needed once every layer
        // has been filled.
        int[][] tiles = loadMapData(0);
        System.gc();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }

        doorMaps = loadMapData(1);
        System.gc();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }

        roomLayers = new TiledLayer[19];

        for (int i = 0; i < roomLayers.length; ++i) {
            // 8 columns by 8 rows of 16 px tiles give each room the 128x128 area that origin
            // centres.
            roomLayers[i] = new TiledLayer(8, 8, mapImage, 16, 16);
            GameView.fillLayer(roomLayers[i], tiles[i]);
        }

        // A TiledLayer keeps its own reference to its image, so only this field is cleared.
        mapImage = null;
    }

    /**
     * Loads 9 item icons, 11 material icons and 4 explore icons from numbered files; a failure
     * stops the remaining loads and leaves the later entries null.
     */
    final void loadItemImages() {
        try {
            itemImages = new Image[9];
            materialImages = new Image[11];
            exploreImages = new Image[4];

            for (int i = 0; i < itemImages.length; ++i) {
                // Slot 8 reuses the static milkIcon, loading it only if no earlier instance has.
                if (i != 8) {
                    itemImages[i] = Image.createImage("/s/daojv_" + i + ".png");
                } else {
                    if (milkIcon == null) {
                        milkIcon = Image.createImage("/s/daojv_" + i + ".png");
                    }

                    itemImages[i] = milkIcon;
                }
            }

            for (int i = 0; i < materialImages.length; ++i) {
                materialImages[i] = Image.createImage("/s/cailiao_" + i + ".png");
            }

            for (int i = 0; i < exploreImages.length; ++i) {
                exploreImages[i] = Image.createImage("/s/tanxian_" + i + ".png");
            }
        } catch (Exception e) {
            System.out.println("材料道具图片有问题");
        }
    }

    /**
     * Loads the cave-node icons, the panel header and the goat sprite, each followed by a
     * collect-and-pause, then takes four shared GameView layers as this screen's panel, text box,
     * small box and dialog box.
     */
    final void loadUiImages() {
        try {
            Image iconImage = Image.createImage("/keji_i.png");
            caveIcons = new AnimatedSprite(iconImage, 16, 16);
            // Ten frames, one per caveNodes entry, so setFrame(i) in drawCaveTree selects node i's
            // icon.
            caveIcons.setFrames(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9});
            System.gc();

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            panelTopImage = Image.createImage("/daojv_shangmian.png");
            System.gc();

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            Image goatImage = Image.createImage("/shanyang.png");
            goatSprite = new AnimatedSprite(goatImage, 16, 16);
            // Each goat image frame is listed twice, so the two-frame image changes only on every
            // second nextFrame call.
            goatSprite.setFrames(new int[]{0, 0, 1, 1});
            System.gc();

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }

            // These are the GameView layers themselves, so setPosition calls in paint move the
            // shared layers, and dispose only drops this class's references.
            topPanel = GameView.hudLayer;
            textBox = GameView.optionLayer;
            smallBox = GameView.iconLayer;
            dialogBox = GameView.miniLayer;
        } catch (Exception e) {
            System.out.println("洞里图片有问题");
        }
    }

    /**
     * Undoes the constructor's grid settings and puts the hero on outdoor tile (21, 2); images and
     * layers are released separately by dispose.
     */
    final void exitCave() {
        TileSprite.mapColumns = 26;
        TileSprite.maxTileIndex = 675;
        game.setTilePosition(21, 2);
    }

    // Restores stamina, refills mushrooms and lets the goats produce milk.
    private void sleep() {
        game.stamina = game.maxStamina;
        // Mushrooms (stat 14) are set to exactly 6, not increased by 6.
        game.stats[14] = 6;
        int goats;
        // Milk grows by one per goat, and only when stat 4, the level roomShift reads for cave 3,
        // is above 0; for example 3 goats add 3 to stat 15.
        if ((goats = game.getStat(1)) > 0 && game.getStat(4) > 0) {
            game.addStat(15, goats);
        }
    }

    /**
     * Cave values come from recipes and are room indices: 11, 12 and 13 need stat 11 at 1, 2 and
     * 3; 7 needs stat 8 at 1; 14 and 15 need stat 9 at 1 and 2. Any other value returns false, so
     * a recipe naming another room cannot be crafted.
     */
    private boolean hasRequiredCave(int cave) {
        if (cave == 11) {
            if (game.getStat(11) >= 1) {
                return true;
            }
        } else {
            switch (cave) {
                case 7:
                    if (game.getStat(8) >= 1) {
                        return true;
                    }
                    break;
                case 12:
                    if (game.getStat(11) >= 2) {
                        return true;
                    }
                    break;
                case 13:
                    if (game.getStat(11) >= 3) {
                        return true;
                    }
                    break;
                case 14:
                    if (game.getStat(9) >= 1) {
                        return true;
                    }
                    break;
                case 15:
                    if (game.getStat(9) >= 2) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Maps an item slot to the stat that stores it (0 to 27, 1 to 28, 2 to 26, 3 to 29, 4 to 30, 5
     * to 32, 6 to 33, 7 to 31, 8 to 15); a negative count is how discards subtract, and unknown
     * slots are ignored. Slot 5 shares stat 32 with material 11 in materialOp.
     */
    private void addItem(int item, int count) {
        switch (item) {
            case 0:
                game.addStat(27, count);
                return;
            case 1:
                game.addStat(28, count);
                return;
            case 2:
                game.addStat(26, count);
                return;
            case 3:
                game.addStat(29, count);
                return;
            case 4:
                game.addStat(30, count);
                return;
            case 5:
                game.addStat(32, count);
                return;
            case 6:
                game.addStat(33, count);
                return;
            case 7:
                game.addStat(31, count);
                return;
            case 8:
                game.addStat(15, count);
                break;
            default:
                break;
        }
    }

    /**
     * Same slot-to-stat mapping as addItem, read only; the second argument is ignored and unknown
     * slots report 0.
     */
    private int getItemCount(int item, int unused) {
        switch (item) {
            case 0:
                return game.getStat(27);
            case 1:
                return game.getStat(28);
            case 2:
                return game.getStat(26);
            case 3:
                return game.getStat(29);
            case 4:
                return game.getStat(30);
            case 5:
                return game.getStat(32);
            case 6:
                return game.getStat(33);
            case 7:
                return game.getStat(31);
            case 8:
                return game.getStat(15);
            default:
                return 0;
        }
    }

    // op 0: returns 9999 if at least count is stored, op 1: adds count, op 2: returns the stored count
    private int materialOp(int material, int count, int op) {
        // Material stats are 0 to 16, 1 to 36, 2 through 10 to 17 through 25, and 11 to 32. Only a
        // satisfied op 0 and any op 2 return a real result; op 1, an unsatisfied op 0 and an
        // unknown material all reach -9999, so callers compare op 0 against 9999 exactly. For
        // example material 2 asked for 2 with stat 17 at 3 returns 9999; subtraction is op 1 with
        // a negative count.
        switch (material) {
            case 0:
                if (op == 0) {
                    if (game.getStat(16) >= count) {
                        return 9999;
                    }
                } else if (op == 1) {
                    game.addStat(16, count);
                } else if (op == 2) {
                    return game.getStat(16);
                }
                break;
            case 1:
                if (op == 0) {
                    if (game.getStat(36) >= count) {
                        return 9999;
                    }
                } else if (op == 1) {
                    game.addStat(36, count);
                } else if (op == 2) {
                    return game.getStat(36);
                }
                break;
            case 2:
                if (op == 0) {
                    if (game.getStat(17) >= count) {
                        return 9999;
                    }
                } else if (op == 1) {
                    game.addStat(17, count);
                } else if (op == 2) {
                    return game.getStat(17);
                }
                break;
            case 3:
                if (op == 0) {
                    if (game.getStat(18) >= count) {
                        return 9999;
                    }
                } else if (op == 1) {
                    game.addStat(18, count);
                } else if (op == 2) {
                    return game.getStat(18);
                }
                break;
            case 4:
                if (op == 0) {
                    if (game.getStat(19) >= count) {
                        return 9999;
                    }
                } else if (op == 1) {
                    game.addStat(19, count);
                } else if (op == 2) {
                    return game.getStat(19);
                }
                break;
            case 5:
                if (op == 0) {
                    if (game.getStat(20) >= count) {
                        return 9999;
                    }
                } else if (op == 1) {
                    game.addStat(20, count);
                } else if (op == 2) {
                    return game.getStat(20);
                }
                break;
            case 6:
                if (op == 0) {
                    if (game.getStat(21) >= count) {
                        return 9999;
                    }
                } else if (op == 1) {
                    game.addStat(21, count);
                } else if (op == 2) {
                    return game.getStat(21);
                }
                break;
            case 7:
                if (op == 0) {
                    if (game.getStat(22) >= count) {
                        return 9999;
                    }
                } else if (op == 1) {
                    game.addStat(22, count);
                } else if (op == 2) {
                    return game.getStat(22);
                }
                break;
            case 8:
                if (op == 0) {
                    if (game.getStat(23) >= count) {
                        return 9999;
                    }
                } else if (op == 1) {
                    game.addStat(23, count);
                } else if (op == 2) {
                    return game.getStat(23);
                }
                break;
            case 9:
                if (op == 0) {
                    if (game.getStat(24) >= count) {
                        return 9999;
                    }
                } else if (op == 1) {
                    game.addStat(24, count);
                } else if (op == 2) {
                    return game.getStat(24);
                }
                break;
            case 10:
                if (op == 0) {
                    if (game.getStat(25) >= count) {
                        return 9999;
                    }
                } else if (op == 1) {
                    game.addStat(25, count);
                } else if (op == 2) {
                    return game.getStat(25);
                }
                break;
            case 11:
                if (op == 0) {
                    if (game.getStat(32) >= count) {
                        return 9999;
                    }
                } else if (op == 1) {
                    game.addStat(32, count);
                } else if (op == 2) {
                    return game.getStat(32);
                }
                break;
            default:
                break;
        }

        return -9999;
    }

    /**
     * Clears every image, sprite, layer and table reference held here and then collects; the
     * static milkIcon and the GameView layers themselves remain. paint reads these fields, so the
     * load methods must run again before it is called.
     */
    final void dispose() {
        if (spinImages != null) {
            for (int i = 0; i < spinImages.length; ++i) {
                spinImages[i] = null;
            }

            spinImages = null;
        }

        if (itemImages != null) {
            for (int i = 0; i < itemImages.length; ++i) {
                itemImages[i] = null;
            }

            itemImages = null;
        }

        if (materialImages != null) {
            for (int i = 0; i < materialImages.length; ++i) {
                materialImages[i] = null;
            }

            materialImages = null;
        }

        if (exploreImages != null) {
            for (int i = 0; i < exploreImages.length; ++i) {
                exploreImages[i] = null;
            }

            exploreImages = null;
        }

        caveIcons = null;
        goatSprite = null;
        milkImage = null;
        panelTopImage = null;
        topPanel = null;
        textBox = null;
        smallBox = null;
        dialogBox = null;
        cabinetImage = null;
        mushroomImage = null;
        soilImage = null;
        stoneImage = null;
        stones = null;
        recipes = null;
        // Each layer entry is cleared before the array so no reference to a layer or its tileset
        // stays reachable from this instance.
        if (roomLayers != null) {
            for (int i = 0; i < roomLayers.length; ++i) {
                roomLayers[i] = null;
            }

            roomLayers = null;
        }

        doorMaps = null;
        System.gc();
    }

    // Map files store each cell as two ASCII digits.
    private int[][] loadMapData(int index) {
        // Reads map file 0 or 1 as plain digits: 2432 bytes is 19 rooms times 64 cells times 2
        // digits.
        InputStream in = getClass().getResourceAsStream("/map_dongli_" + index + ".m");
        // Buffer sized for exactly the 19 rooms of 64 cells that the loops below decode.
        byte[] data = new byte[2432];
        int[][] maps = new int[19][64];

        try {
            new DataInputStream(in).readFully(data);
            in.close();
        } catch (Exception e) {
            // If reading fails the error is printed and decoding still runs over whatever the
            // buffer holds.
            System.out.println("绘制地图数组读取有问题");
        }

        int pos = 0;

        for (int row = 0; row < maps.length; ++row) {
            for (int cell = 0; cell < maps[row].length; ++cell) {
                // Each cell is two ASCII digits; the bytes '9' and '9' give (57 - 48) * 10 + (57 -
                // 48) = 99, and cell c of room r starts at byte (r * 64 + c) * 2.
                maps[row][cell] = (data[pos] - 48) * 10 + (data[pos + 1] - 48);
                pos += 2;
            }
        }

        return maps;
    }

    /**
     * Returns the last position holding value, or 0 when no cell does, so a door lookup that finds
     * nothing places the hero relative to cell 0.
     */
    private static int indexOf(int[] values, int value) {
        int found = 0;

        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                found = i;
            }
        }

        return found;
    }

    /**
     * Draws the links between cave nodes, green when the stat behind a link meets its condition
     * and red otherwise, then the node icons with their numbers and the milk button, and finally
     * recomputes hoveredCave and milkHovered from the cursor. The two links from node 0 to nodes 1
     * and 2 are drawn green every time.
     */
    private void drawCaveTree(Graphics graphics, int x, int y) {
        graphics.setColor(0, 255, 0);
        drawLink(graphics, caveNodes[0], caveNodes[1], x, y);
        drawLink(graphics, caveNodes[0], caveNodes[2], x, y);
        if (game.unlocked) {
            graphics.setColor(0, 255, 0);
        } else {
            graphics.setColor(255, 0, 0);
        }

        drawLink(graphics, caveNodes[0], caveNodes[3], x, y);
        drawLink(graphics, caveNodes[0], caveNodes[4], x, y);
        if (game.getStat(5) > 0) {
            graphics.setColor(0, 255, 0);
        } else {
            graphics.setColor(255, 0, 0);
        }

        drawLink(graphics, caveNodes[3], caveNodes[5], x, y);
        // Meeting a condition here also clears the matching caveRequirements entry, a lasting
        // change rather than a per-frame one.
        if (game.getStat(5) == 2) {
            graphics.setColor(0, 255, 0);
            caveRequirements[3] = emptyText;
        } else {
            graphics.setColor(255, 0, 0);
        }

        drawLink(graphics, caveNodes[3], caveNodes[6], x, y);
        if (game.getStat(8) == 2) {
            graphics.setColor(0, 255, 0);
            caveRequirements[4] = emptyText;
        } else {
            graphics.setColor(255, 0, 0);
        }

        drawLink(graphics, caveNodes[4], caveNodes[6], x, y);
        if (game.getStat(8) > 0) {
            graphics.setColor(0, 255, 0);
        } else {
            graphics.setColor(255, 0, 0);
        }

        drawLink(graphics, caveNodes[4], caveNodes[7], x, y);
        if (game.getStat(12) == 2) {
            graphics.setColor(0, 255, 0);
            caveRequirements[5] = emptyText;
        } else {
            graphics.setColor(255, 0, 0);
        }

        drawLink(graphics, caveNodes[5], caveNodes[8], x, y);
        if (game.getStat(11) == 3) {
            graphics.setColor(0, 255, 0);
            caveRequirements[6] = emptyText;
        } else {
            graphics.setColor(255, 0, 0);
        }

        drawLink(graphics, caveNodes[6], caveNodes[8], x, y);
        drawLink(graphics, caveNodes[6], caveNodes[9], x, y);
        if (game.getStat(9) == 2) {
            graphics.setColor(0, 255, 0);
            caveRequirements[7] = emptyText;
        } else {
            graphics.setColor(255, 0, 0);
        }

        drawLink(graphics, caveNodes[7], caveNodes[9], x, y);
        if (game.getStat(13) == 2) {
            caveRequirements[8] = emptyText;
        }

        if (game.getStat(10) == 1) {
            caveRequirements[9] = emptyText;
        }

        // Each icon sits on its node cell; the number under it is game.performAction(i, 5, 0),
        // drawn 19 px below the cell's top.
        for (int i = 0; i < caveNodes.length; ++i) {
            caveIcons.setPosition2(x + (caveNodes[i][0] << 4), y + (caveNodes[i][1] << 4));
            caveIcons.setFrame(i);
            caveIcons.paint(graphics);
            // The number is centred 6 px in from the icon's left edge, with the final true passed
            // to drawNumber as elsewhere for counts on icons.
            GameView.drawNumber(graphics, game.performAction(i, 5, 0), x + (caveNodes[i][0] << 4) + 6, y + (caveNodes[i][1] << 4) + 16 + 3, true);
        }

        // Milk button at (x + 89, y + 76) with the stat 15 count under it.
        graphics.drawImage(milkIcon, x + 96 - 7, y + 80 - 4, 0);
        GameView.drawNumber(graphics, game.getStat(15), x + 96 - 7 + 21, y + 80 - 4 + 19, true);
        // flashRed is cleared as soon as it is used, so the outline shows red for a single frame
        // after milk is drunk and green otherwise.
        if (milkHovered) {
            if (flashRed) {
                graphics.setColor(255, 0, 0);
                flashRed = false;
            } else {
                graphics.setColor(0, 255, 0);
            }

            graphics.drawRect(x + 96 - 7, y + 80 - 4, 25, 25);
        }

        // The hit test uses the cursor relative to origin rather than x and y, and the shift binds
        // after the addition: node[0] + 1 << 4 is (node[0] + 1) * 16. For example origin[0] = -24
        // and cursorX 56 give px 24, inside column 1's range of 16 to 32.
        hoveredCave = -1;

        for (int i = 0; i < caveNodes.length; ++i) {
            int[] node = caveNodes[i];
            int px = cursorX + origin[0] - 8;
            int py = cursorY + origin[1] - 8;
            // Comparisons are strict, so a point exactly on a cell edge matches nothing; the first
            // matching node wins and stops the scan.
            if (px > node[0] << 4 && px < node[0] + 1 << 4 && py > node[1] << 4 && py < node[1] + 1 << 4) {
                hoveredCave = i;
                break;
            }
        }

        // The milk test has only lower bounds and runs after the node scan, so both flags can be
        // true together; paint shows the cave text in that case and fire prefers the cave.
        if (cursorX > x + 96 - 7 && cursorY - 16 > y + 80 - 7) {
            milkHovered = true;
            return;
        }

        milkHovered = false;
    }

    /**
     * Links join cell centres: column and row are scaled by 16 and offset by 8, then shifted to
     * the tree's corner.
     */
    private static void drawLink(Graphics graphics, int[] from, int[] to, int x, int y) {
        graphics.drawLine((from[0] << 4) + 8 + x, (from[1] << 4) + 8 + y, (to[0] << 4) + 8 + x, (to[1] << 4) + 8 + y);
    }

    /**
     * Per-frame draw and update: clears the screen, draws the stamina bar, then runs the branch
     * for mode. Modes 0, 2, 3 and 4 also pass keys to handleInput, so keys do nothing during a
     * door transition or a rest.
     */
    final void paint(Graphics graphics, int keyStates, int keyCode) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(255, 255, 255);
        // The stamina label, numbers and bar sit 144 px below the top of the play area.
        GameView.drawText(graphics, "精力值：", -origin[0], -origin[1] + 144, 10);
        GameView.drawNumber(graphics, game.stamina, -origin[0] + 48 + 7, -origin[1] + 144, false);
        GameView.drawText(graphics, "/", -origin[0] + 48 + 14, -origin[1] + 144, 10);
        GameView.drawNumber(graphics, game.maxStamina, -origin[0] + 48 + 14 + 12 + 7, -origin[1] + 144, false);
        int barX = -origin[0] + 48 + 14 + 12 + 7;
        int barY = -origin[1] + 144;
        // lowStamina is set by a craft refused for lack of stamina; it turns the bar frame red and
        // outlines the label for this frame only, then is cleared below.
        if (lowStamina) {
            graphics.setColor(255, 0, 0);
        } else {
            graphics.setColor(196, 196, 196);
        }

        graphics.fillRect(barX + 10, barY + 1, 37, 10);
        graphics.setColor(0);
        graphics.fillRect(barX + 12, barY + 3, 33, 6);
        graphics.setColor(0, 128, 255);
        // The fill scales stamina to 33 px with integer division; 15 of 30 gives 16 px.
        graphics.fillRect(barX + 12, barY + 3, game.stamina * 33 / game.maxStamina, 6);
        if (lowStamina) {
            graphics.setColor(255, 0, 0);
            graphics.drawRect(-origin[0], -origin[1] + 144, 36, 12);
            lowStamina = false;
        }

        // Advanced before the mode branches so every animation in this frame reads the same value.
        ++tick;
        switch (mode) {
            // Walking mode: draws the room, its props and doors, handles input and movement, then
            // overlays whichever prompt, notice, story or tutorial step is active.
            case 0: {
                roomLayers[room].setPosition(-origin[0], -origin[1]);
                roomLayers[room].paint(graphics);
                // The green arrow at bottom left moves up by 0 or 1 px, changing every 2 frames.
                int arrowY = GameView.viewport[3] - 1 - tick % 4 / 2;
                graphics.setColor(0, 255, 0);
                graphics.fillTriangle(1, arrowY, 11, arrowY, 6, arrowY - 5);
                // Room 0 redraws its props and pins the three companions to fixed tiles every
                // frame, so nothing else can move them there; the mushroom count is stat 14.
                if (room == 0) {
                    graphics.drawImage(mushroomImage, -origin[0] + 80, -origin[1] + 96, 0);
                    graphics.drawImage(cabinetImage, -origin[0] + 16, -origin[1] + 48 - 8, 0);
                    graphics.drawImage(soilImage, -origin[0] + 32, -origin[1] + 96, 0);
                    archer.setTilePosition(5, 6);
                    monkey.setTilePosition(1, 3);
                    snake.setTilePosition(2, 6);
                    GameView.drawNumber(graphics, game.getStat(14), -origin[0] + 80 + 11, -origin[1] + 96 + 9, true);
                } else {
                    // Other rooms only place the monkey; in rooms 5 to 15 it is also animated with
                    // that room's door grid and drawn here.
                    switch (room) {
                        case 1:
                        case 2:
                            monkey.setTilePosition(4, 3);
                            break;
                        case 5:
                        case 6:
                            monkey.setTilePosition(1, 3);
                            monkey.setAnimation(64, 0, true, doorMaps[room]);
                            monkey.draw(graphics, origin);
                            break;
                        case 7:
                        case 8:
                            monkey.setTilePosition(5, 3);
                            monkey.setAnimation(64, 0, true, doorMaps[room]);
                            monkey.draw(graphics, origin);
                            break;
                        case 9:
                        case 10:
                            monkey.setTilePosition(3, 5);
                            monkey.setAnimation(64, 0, true, doorMaps[room]);
                            monkey.draw(graphics, origin);
                            break;
                        case 11:
                        case 12:
                        case 13:
                            monkey.setTilePosition(3, 4);
                            monkey.setAnimation(64, 0, true, doorMaps[room]);
                            monkey.draw(graphics, origin);
                            break;
                        case 14:
                        case 15:
                            monkey.setTilePosition(6, 3);
                            monkey.setAnimation(64, 0, true, doorMaps[room]);
                            monkey.draw(graphics, origin);
                            break;
                        default:
                            break;
                    }
                }

                // A companion counts as near when game.compareDistance(companion, 30) is negative
                // and the hero's state equals the direction to it; in room 0 the monkey is checked
                // first, then the archer, then the snake.
                if (room == 0) {
                    if (game.compareDistance(monkey, 30) < 0 && game.state == game.getDirectionTo(monkey)) {
                        nearNpc = true;
                        npcIndex = 0;
                    } else if (game.compareDistance(archer, 30) < 0 && game.state == game.getDirectionTo(archer)) {
                        nearNpc = true;
                        npcIndex = 1;
                    } else if (game.compareDistance(snake, 30) < 0 && game.state == game.getDirectionTo(snake)) {
                        nearNpc = true;
                        npcIndex = 2;
                    } else {
                        nearNpc = false;
                    }
                } else {
                    // Outside room 0 only the monkey can be near, and only in rooms 1, 2 and 5 to
                    // 15.
                    nearNpc = false;
                    switch (room) {
                        case 1:
                        case 2:
                            if (game.compareDistance(monkey, 30) < 0 && game.state == game.getDirectionTo(monkey)) {
                                nearNpc = true;
                                npcIndex = 0;
                            }
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            if (game.compareDistance(monkey, 30) < 0 && game.state == game.getDirectionTo(monkey)) {
                                nearNpc = true;
                                npcIndex = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Rooms 1 and 2 show the goat sprite and stat 1 only when there are goats, and the
                // milk bottle with stat 15 every time.
                switch (room) {
                    case 1:
                    case 2:
                        if (game.getStat(1) > 0) {
                            goatSprite.setPosition2(-origin[0] + 16, -origin[1] + 64);
                            goatSprite.paint(graphics);
                            goatSprite.nextFrame();
                            GameView.drawNumber(graphics, game.getStat(1), goatSprite.sprite.getX(), goatSprite.sprite.getY(), true);
                        }

                        graphics.drawImage(milkImage, -origin[0] + 64 + 3, -origin[1] + 48 + 1, 0);
                        GameView.drawNumber(graphics, game.getStat(15), -origin[0] + 64 + 3 + 5, -origin[1] + 48 + 1 + 8, true);
                        break;
                    default:
                        break;
                }

                // 99 marks the way out, other values above 1 are doors (room + 10)
                int stoneCount = 0;

                // Cell c lies at column c % 8 and row c / 8, each 16 px; cell 13 is column 5, row
                // 1, so its door arrow points right because columns above 4 count as the right
                // side.
                for (int cell = 0; cell < doorMaps[room].length; ++cell) {
                    if (doorMaps[room][cell] == 99) {
                        graphics.drawImage(GameView.arrowUp, -origin[0] + (cell % 8 << 4) + 3, -origin[1] + (cell / 8 << 4) + 3 + tick % 8 / 4, 0);
                    } else if (doorMaps[room][cell] != 0 && doorMaps[room][cell] != 1) {
                        // A door gets an arrow only when roomShift for its cave is not -1;
                        // otherwise the next stone sprite is placed on it, so each room can show
                        // at most four blocked doors.
                        if (roomShift(doorMaps[room][cell] - 10) > -1) {
                            if (cell % 8 > 4) {
                                graphics.drawImage(GameView.arrowRight, -origin[0] + (cell % 8 << 4) + 3 + tick % 8 / 4, -origin[1] + (cell / 8 << 4) + 3, 0);
                            } else {
                                graphics.drawImage(GameView.arrowLeft, -origin[0] + (cell % 8 << 4) + 3 - tick % 8 / 4, -origin[1] + (cell / 8 << 4) + 3, 0);
                            }
                        } else {
                            // stoneCount fills the stones array in cell order, from the first
                            // blocked door of the room onward.
                            stones[stoneCount].setPosition2(-origin[0] + (cell % 8 << 4), -origin[1] + (cell / 8 << 4));
                            stones[stoneCount].paint(graphics);
                            ++stoneCount;
                        }
                    }
                }

                // Stones not used this frame are parked at (-10, -10), so the overlap test below
                // cannot hit a position left over from another room.
                for (int i = stoneCount; i < 4; ++i) {
                    stones[i].setPosition2(-10, -10);
                }

                // Input is held back while a timed notice or dialogue is on screen, so a key press
                // cannot change a menu underneath it.
                if (!enemyAlert && !savedNotice && !noMushroom && !promotion && !showCaveDialogue && !bonusNotice) {
                    handleInput(keyStates, keyCode);
                }

                // Overlapping a stone starts the hero moving the opposite way at speed + 1,
                // pushing it back off the blocked door.
                if (!outingMenuOpen) {
                    for (int i = 0; i < stones.length; ++i) {
                        if (game.overlapsLayer(stones[i])) {
                            game.setAnimation(TileSprite.getOppositeDirection(game.state), game.speed + 1, false, doorMaps[room]);
                        }
                    }

                    // Walking is processed only when no prompt, notice, tutorial or promotion is
                    // showing; the hero is still drawn either way.
                    if (!enemyAlert && !savedNotice && !noMushroom && !mushroomPrompt && !soilPrompt && !milkPrompt && !tutorial && !promotion) {
                        game.onInput(keyStates, doorMaps[room]);
                    }

                    game.draw(graphics, origin);
                } else {
                    // Outing rows are 32 px apart with the cursor beside the chosen one; the
                    // bottom bar is hidden during the tutorial.
                    int menuX = -origin[0] + 24;
                    int menuY = -origin[1] + 24;

                    for (int row = 0; row < 3; ++row) {
                        graphics.drawImage(GameView.uiSheet, menuX, (row << 5) + menuY, 0);
                        GameView.drawText(graphics, outingOptions[row], menuX + 22, (row << 5) + menuY + 2, 5);
                    }

                    graphics.drawImage(cursorImage, menuX + 65, menuY + (outingChoice << 5) + 8, 0);
                    if (!tutorial) {
                        GameView.drawBottomBar(graphics, 1);
                    }
                }

                // The bubble above the hero appears while a companion is near, as a hint that fire
                // will talk to it.
                if (nearNpc) {
                    graphics.setColor(0);
                    graphics.fillRect(game.sprite.sprite.getX() + 4, game.sprite.sprite.getY() - 30, 24, 16);
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(game.sprite.sprite.getX() + 4 + 2, game.sprite.sprite.getY() - 30 + 2, 24, 16);
                    // dots cycles 1, 2, 3, 4, each count held for 3 frames.
                    int dots = tick % 12 / 3 + 1;

                    for (int i = 0; i < dots; ++i) {
                        graphics.setColor(0);
                        graphics.fillRect(game.sprite.sprite.getX() + 4 + 4 + i * 5, game.sprite.sprite.getY() - 30 + 2 + 4, 4, 4);
                    }
                }

                GameView.drawText(graphics, roomNames[room], -origin[0], -origin[1] - 12, 9);
                GameView.drawText(graphics, "天数：第v天", -origin[0], -origin[1] - 24, 10);
                // A two-digit day number is drawn 2 px further right than a one-digit one.
                GameView.drawNumber(graphics, game.getStat(0), -origin[0] + 48 + 4 + (game.getStat(0) > 9 ? 2 : 0), -origin[1] - 24, false);
                // Stepping on the exit moves the hero 16 px down off it before opening the outing
                // menu, so the exit is not read again next frame.
                if (game.getTileValue(doorMaps[room]) == 99) {
                    game.move(0, 16);
                    outingMenuOpen = true;
                } else if (game.getTileValue(doorMaps[room]) != 1 && game.getTileValue(doorMaps[room]) != 0) {
                    // targetRoom is the door's base cave and room adds roomShift; door 15 with
                    // stat 5 at 2 gives targetRoom 5 and room 6.
                    targetRoom = game.getTileValue(doorMaps[room]) - 10;
                    previousRoom = room;
                    room = targetRoom + roomShift(targetRoom);
                    // Puts the player beside the door in the new room that leads back to the
                    // previous room. The door value is that room's base cave plus 10. The x offset
                    // is 16 px to the left or right depending on game.state, so the player does
                    // not land on the door tile and bounce straight back.
                    entryDX = -(game.getCenterX() - ((indexOf(doorMaps[room], previousRoom - roomShift(previousRoom) + 10) % mapWidth << 4) + 8 + (game.state == 4 ? -16 : 16)));
                    entryDY = -(game.getCenterY() - ((indexOf(doorMaps[room], previousRoom - roomShift(previousRoom) + 10) / mapWidth << 4) + 8));
                    // The new layer is positioned now and mode 1 runs the transition; the hero is
                    // moved by entryDX and entryDY when it ends.
                    roomLayers[room].setPosition(-origin[0], -origin[1]);
                    mode = 1;
                }

                // Prompts are drawn after the hero and the room, so they appear on top.
                if (mushroomPrompt) {
                    dialogBox.setPosition((GameView.viewport[2] - 64) / 2, (GameView.viewport[3] - 64) / 2);
                    dialogBox.paint(graphics);
                    GameView.drawText(graphics, "要吃蘑菇吗？恢复5点精力", dialogBox.getX() + 8, dialogBox.getY() + 6, 4);
                    GameView.drawText(graphics, "是/否", dialogBox.getX() + 8, dialogBox.getY() + 6 + 36, 4);
                    graphics.drawImage(cursorImage, dialogBox.getX() + 8 + 10 + mushroomChoice * 24, dialogBox.getY() + 6 + 36 + 10, 0);
                    GameView.drawBottomBar(graphics, 1);
                } else if (soilPrompt) {
                    // The soil prompt shows the soil held in stat 41 and the amount to move,
                    // shifted 3 px right when it has two digits.
                    textBox.setPosition((GameView.viewport[2] - textBox.getWidth()) / 2, -origin[1]);
                    textBox.paint(graphics);
                    smallBox.setPosition((GameView.viewport[2] - smallBox.getWidth()) / 2, textBox.getY() + 48);
                    smallBox.paint(graphics);
                    GameView.drawText(graphics, "挖掘洞穴的泥土存放在这里，放多少到仓库呢", textBox.getX() + 4, textBox.getY() + 6, 10);
                    GameView.drawText(graphics, "当前有泥土：", textBox.getX() + 4, textBox.getY() + 6 + 24, 10);
                    GameView.drawNumber(graphics, game.getStat(41), textBox.getX() + 4 + 60 + 28, textBox.getY() + 6 + 24, false);
                    graphics.drawImage(GameView.arrowUp, smallBox.getX() + 19, smallBox.getY() + 6, 0);
                    graphics.drawImage(GameView.arrowDown, smallBox.getX() + 19, smallBox.getY() + 6 + 24, 0);
                    if (soilAmount > 9) {
                        GameView.drawNumber(graphics, soilAmount, smallBox.getX() + 24, smallBox.getY() + 6 + 11, false);
                    } else {
                        GameView.drawNumber(graphics, soilAmount, smallBox.getX() + 21, smallBox.getY() + 6 + 11, false);
                    }

                    GameView.drawBottomBar(graphics, 1);
                }

                // One-shot: the flag is cleared before drawing, so each fire press near a
                // companion requests the room dialogue once.
                if (showCaveDialogue) {
                    showCaveDialogue = false;
                    dialogue.drawDialogue(graphics, caveDialogueId, false);
                }

                if (milkPrompt) {
                    dialogBox.setPosition((GameView.viewport[2] - 64) / 2, (GameView.viewport[3] - 64) / 2);
                    dialogBox.paint(graphics);
                    GameView.drawText(graphics, "使用羊奶吗？", dialogBox.getX() + 8, dialogBox.getY() + 6, 4);
                    GameView.drawText(graphics, "是/否", dialogBox.getX() + 8, dialogBox.getY() + 6 + 36, 4);
                    graphics.drawImage(cursorImage, dialogBox.getX() + 8 + 10 + (milkYes ? 0 : 1) * 24, dialogBox.getY() + 6 + 36 + 10, 0);
                    GameView.drawBottomBar(graphics, 1);
                }

                // The notice stays for 16 frames, after which the timer is reset for the next
                // time.
                if (noMushroom) {
                    ++noMushroomTimer;
                    smallBox.setPosition((GameView.viewport[2] - 48) / 2, (GameView.viewport[3] - 48) / 2);
                    smallBox.paint(graphics);
                    GameView.drawText(graphics, "没有蘑菇了。。。", smallBox.getX() + 4, smallBox.getY() + 6, 3);
                    if (noMushroomTimer > 15) {
                        noMushroom = false;
                        noMushroomTimer = 0;
                    }
                }

                // After 21 frames the alert spends one alarm (stat 26) if any, records alarmUsed,
                // and switches GameView to state 13.
                if (enemyAlert) {
                    ++alertTimer;
                    dialogBox.setPosition((GameView.viewport[2] - 64) / 2, (GameView.viewport[3] - 64) / 2);
                    dialogBox.paint(graphics);
                    GameView.drawText(graphics, "敌人来了", dialogBox.getX() + 8, dialogBox.getY() + 26, 5);
                    if (alertTimer > 20) {
                        enemyAlert = false;
                        alertTimer = 0;
                        // The alarm is only spent when at least one is held; with none, the switch
                        // to state 13 still happens.
                        if (game.getStat(26) > 0) {
                            game.addStat(26, -1);
                            alarmUsed = true;
                        }

                        GameView.state = 13;
                    }
                }

                // Uses the shared alertTimer and clears after 16 frames.
                if (savedNotice) {
                    ++alertTimer;
                    smallBox.setPosition((GameView.viewport[2] - 48) / 2, (GameView.viewport[3] - 48) / 2);
                    smallBox.paint(graphics);
                    GameView.drawText(graphics, "记录了", smallBox.getX() + 6, smallBox.getY() + 14, 10);
                    if (alertTimer > 15) {
                        savedNotice = false;
                        alertTimer = 0;
                    }
                }

                // The panel compares the current tierConfigs row with the next one for each of its
                // three values.
                if (promotion) {
                    ++alertTimer;
                    textBox.setPosition((GameView.viewport[2] - textBox.getWidth()) / 2, (GameView.viewport[3] - textBox.getHeight()) / 2);
                    dialogBox.setPosition((GameView.viewport[2] - dialogBox.getWidth()) / 2, textBox.getY() - 24);
                    dialogBox.paint(graphics);
                    textBox.paint(graphics);
                    GameView.drawText(graphics, "军衔提升", dialogBox.getX() + 8, dialogBox.getY() + 6, 4);
                    int x = textBox.getX();
                    int y = textBox.getY();
                    GameView.drawText(graphics, "生命值：", x + 4, y + 6, 4);
                    GameView.drawText(graphics, "攻击力：", x + 4, y + 6 + 12, 4);
                    GameView.drawText(graphics, "防御力：", x + 4, y + 6 + 24, 4);
                    GameView.drawNumber(graphics, GameScreen.tierConfigs[game.getStat(38)][0], x + 4 + 48 + 21, y + 6, false);
                    GameView.drawNumber(graphics, GameScreen.tierConfigs[game.getStat(38)][1], x + 4 + 48 + 21, y + 6 + 12, false);
                    GameView.drawNumber(graphics, GameScreen.tierConfigs[game.getStat(38)][2], x + 4 + 48 + 21, y + 6 + 24, false);
                    graphics.drawImage(GameView.arrowRight, x + 4 + 48 + 28 + 4, y + 6 + 1, 0);
                    graphics.drawImage(GameView.arrowRight, x + 4 + 48 + 28 + 4, y + 6 + 12 + 1, 0);
                    graphics.drawImage(GameView.arrowRight, x + 4 + 48 + 28 + 4, y + 6 + 24 + 1, 0);
                    GameView.drawNumber(graphics, GameScreen.tierConfigs[game.getStat(38) + 1][0], x + 4 + 48 + 21 + 42, y + 6, false);
                    GameView.drawNumber(graphics, GameScreen.tierConfigs[game.getStat(38) + 1][1], x + 4 + 48 + 21 + 42, y + 6 + 12, false);
                    GameView.drawNumber(graphics, GameScreen.tierConfigs[game.getStat(38) + 1][2], x + 4 + 48 + 21 + 42, y + 6 + 24, false);
                    // Rank rises after 50 frames. tierConfigs is read at rank + 1, so promotion must
                    // not trigger at the top rank. promotionDays has three entries for four ranks.
                    if (alertTimer > 50) {
                        game.addStat(38, 1);
                        game.setUnitType(game.getStat(38));
                        game.computeMaxStamina();
                        promotion = false;
                        alertTimer = 0;
                    }
                }

                // The story id is stat 40 + 14, and stat 40 counts up after each story, so stories
                // play once each and in order.
                if (GameView.dayStoryPending) {
                    GameView.dayStoryPending = false;
                    // The dialogue is requested with its final flag true, as for the scripted
                    // tutorial dialogues.
                    dialogue.drawDialogue(graphics, game.getStat(40) + 14, true);
                    game.addStat(40, 1);

                    // A promotion starts when today's day (stat 0) appears in promotionDays; on
                    // day 20 the first entry matches.
                    for (int i = 0; i < promotionDays.length; ++i) {
                        if (promotionDays[i] == game.getStat(0)) {
                            promotion = true;
                            break;
                        }
                    }
                }

                // Frame 1 requests dialogue 24, frames 2 to 30 show the reward text, and on frame
                // 31 stat 35 gains 20, stat 34 gains 55 and max stamina is recomputed.
                if (bonusNotice) {
                    ++alertTimer;
                    if (alertTimer == 1) {
                        dialogue.drawDialogue(graphics, 24, false);
                    } else {
                        textBox.setPosition((GameView.viewport[2] - textBox.getWidth()) / 2, (GameView.viewport[3] - textBox.getHeight()) / 2);
                        textBox.paint(graphics);
                        int textX = textBox.getX() + 4;
                        int textY = textBox.getY() + 8;
                        graphics.setColor(255, 255, 255);
                        GameView.drawText(graphics, "手雷+20子弹+55", textX, textY, 10);
                        GameView.drawText(graphics, "体力上限+8", textX, textY + 20, 10);
                    }

                    // The reward is granted once, at the same moment the notice closes.
                    if (alertTimer > 30) {
                        alertTimer = 0;
                        bonusNotice = false;
                        game.addStat(35, 20);
                        game.addStat(34, 55);
                        game.computeMaxStamina();
                    }
                }

                // Stat 39 works as a once-only flag, so the bonus starts on the first frame stat
                // 11 is 3 and never again.
                if (game.getStat(39) == 0 && game.getStat(11) == 3) {
                    bonusNotice = true;
                    game.addStat(39, 1);
                }

                // Tutorial script for walking mode, where each step draws its dialogue and
                // returns, skipping the rest of the frame. Steps 0 to 2 rest and talk, 3 waits for
                // the listen or skip choice (fire jumps to 5 or 4), 4 ends the tutorial with a
                // rest, 5 to 7 show the outing menu briefly, and 8 waits for key 21.
                if (tutorial) {
                    switch (tutorialStep) {
                        case 0:
                            dialogue.drawDialogue(graphics, 3, false);
                            sleep();
                            mode = 5;
                            ++tutorialStep;
                            return;
                        case 1:
                            dialogue.drawDialogue(graphics, 4, true);
                            ++tutorialStep;
                            return;
                        case 2:
                            dialogue.drawDialogue(graphics, 5, true);
                            moveKeyReady = false;
                            ++tutorialStep;
                            return;
                        // The choice is changed by up and down in handleInput; the arrow marks the
                        // first line when listenTutorial is true.
                        case 3:
                            textBox.setPosition((GameView.viewport[2] - textBox.getWidth()) / 2, (GameView.viewport[3] - textBox.getHeight()) / 2);
                            textBox.paint(graphics);
                            graphics.setColor(255, 255, 255);
                            GameView.drawText(graphics, "听说明", textBox.getX() + 6, textBox.getY() + 8, 10);
                            GameView.drawText(graphics, "不听说明", textBox.getX() + 6, textBox.getY() + 8 + 20, 10);
                            graphics.drawImage(GameView.arrowRight, textBox.getX() + 6 - 10, textBox.getY() + 8 + 3 + (listenTutorial ? 0 : 20), 0);
                            return;
                        // Reached by skipping or after the status walkthrough; it clears the
                        // tutorial and starts a rest, which advances the day.
                        case 4:
                            tutorialStep = 0;
                            tutorial = false;
                            dialogue.drawDialogue(graphics, 6, true);
                            sleep();
                            mode = 5;
                            return;
                        // Opens the outing menu under the dialogue to show it, and the next step
                        // closes it again.
                        case 5:
                            dialogue.drawDialogue(graphics, 7, true);
                            outingMenuOpen = true;
                            ++tutorialStep;
                            return;
                        case 6:
                            dialogue.drawDialogue(graphics, 8, true);
                            ++tutorialStep;
                            outingMenuOpen = false;
                            return;
                        case 7:
                            dialogue.drawDialogue(graphics, 9, true);
                            ++tutorialStep;
                            return;
                        case 8:
                            textBox.setPosition((GameView.viewport[2] - textBox.getWidth()) / 2, (GameView.viewport[3] - textBox.getHeight()) / 2);
                            textBox.paint(graphics);
                            graphics.setColor(255, 255, 255);
                            graphics.drawString("请按与屏幕下方", textBox.getX() + 6, textBox.getY() + 6, 0);
                            graphics.drawString("小三角对应的键", textBox.getX() + 6, textBox.getY() + 6 + 20, 0);
                            // Compares the raw key code, without the fire debounce, and enters the
                            // status screen at step -1 after saving the hero tile.
                            if (keyCode == 21) {
                                tutorialStep = -1;
                                mode = 2;
                                savedTileX = game.getTileX();
                                savedTileY = game.getTileY();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            }
            // Door transition: nothing but the stamina bar is drawn, and on the fifth frame the
            // saved offset is applied and walking resumes.
            case 1:
                ++doorTimer;
                if (doorTimer == 5) {
                    game.move(entryDX, entryDY);
                    mode = 0;
                    doorTimer = 0;
                    return;
                }
                break;
            // Status screen: header, panel and text box, then the tab's content, the tab labels
            // and, during the tutorial, a scripted walk through the tabs; input is handled last.
            case 2: {
                if (!tutorial) {
                    GameView.drawBottomBar(graphics, 1);
                }

                topPanel.setPosition(-origin[0], -origin[1] - 16);
                graphics.drawImage(panelTopImage, -origin[0], -origin[1] - 16 - 16, 0);
                textBox.setPosition(-origin[0], -origin[1] + 112 - 16);
                int x = topPanel.getX();
                int y = topPanel.getY();
                topPanel.paint(graphics);
                textBox.paint(graphics);
                switch (statusTab) {
                    case 0: {
                        // The hero sprite is moved onto the panel here, which is why the hero tile
                        // is saved on entry and restored on exit.
                        game.setPosition(x + 15 - game.offsetX, y + 40 - game.offsetY);
                        game.draw(graphics, zeroOffset);
                        game.setAnimation(64, 0, true, doorMaps[room]);
                        graphics.setColor(255, 255, 255);
                        GameView.drawText(graphics, "军衔：", x + 45, y + 10, 4);
                        GameView.drawText(graphics, rankNames[game.getStat(38)], x + 45 + 44, y + 10, 4);
                        GameView.drawText(graphics, "生命值：", x + 45, y + 10 + 12, 4);
                        GameView.drawText(graphics, "精力值：", x + 45, y + 10 + 24, 4);
                        GameView.drawText(graphics, "攻击力：", x + 45, y + 10 + 36, 4);
                        GameView.drawText(graphics, "防御力：", x + 45, y + 10 + 48, 4);
                        GameView.drawNumber(graphics, game.maxHealth, x + 45 + 60, y + 10 + 12, false);
                        GameView.drawNumber(graphics, game.maxStamina, x + 45 + 60, y + 10 + 24, false);
                        GameView.drawNumber(graphics, game.damage, x + 45 + 60, y + 10 + 36, false);
                        GameView.drawNumber(graphics, game.armor, x + 45 + 60, y + 10 + 48, false);
                        GameView.drawText(graphics, "装备：", x + 15, y + 30 + 20 + 24, 4);
                        GameView.drawText(graphics, "技能：", x + 15, y + 30 + 40 + 24, 4);

                        for (int i = 0; i < 3; ++i) {
                            GameView.weaponIcons.setFrame(i);
                            GameView.weaponIcons.setPosition2(x + 45 + i * 26, y + 30 + 20 + 24);
                            GameView.weaponIcons.paint(graphics);
                        }

                        // The ammo count is drawn further left when it has a single digit.
                        int ammo = game.getStat(34);
                        GameView.drawNumber(graphics, ammo, x + 45 + 52 - (ammo > 9 ? 5 : 11), y + 30 + 20 + 24 + 9, true);
                        GameView.drawNumber(graphics, game.getStat(35), x + 45 + 78 - 6, y + 30 + 20 + 24 + 9, true);

                        for (int i = 0; i < 3; ++i) {
                            GameView.skillIcons.setFrame(i);
                            GameView.skillIcons.setPosition2(x + 45 + i * 26, y + 30 + 40 + 24);
                            GameView.skillIcons.paint(graphics);
                        }

                        // Skill icons are crossed out by stat 13: at 0 all three, at 1 only the
                        // third.
                        if (game.getStat(13) == 0) {
                            for (int i = 0; i < 3; ++i) {
                                graphics.drawImage(GameView.noIcon2, x + 45 + i * 26, y + 30 + 40 + 24, 0);
                            }
                        } else if (game.getStat(13) == 1) {
                            graphics.drawImage(GameView.noIcon2, x + 45 + 52, y + 30 + 40 + 24, 0);
                        }

                        // With focus in the tab, heroRow 0 shows the weapon text and 1 the skill
                        // text for heroColumn, and the cursor sits under that icon.
                        if (!tabBarFocused) {
                            if (heroRow == 0) {
                                GameView.drawText(graphics, weaponDescriptions[heroColumn], textBox.getX() + 4, textBox.getY() + 6, 10);
                            } else {
                                GameView.drawText(graphics, heroSkillDescriptions[heroColumn], textBox.getX() + 4, textBox.getY() + 6, 10);
                            }

                            graphics.drawImage(cursorImage, x + 20 + 40 + heroColumn * 26, y + 30 + 20 + 24 + heroRow * 20 + 5, 0);
                            break;
                        }

                        GameView.drawText(graphics, "查看主角的武器，技能信息", textBox.getX() + 4, textBox.getY() + 6, 10);
                        break;
                    }
                    // Troop tab: draws the monkey, snake, archer and goat down 28 px rows, with
                    // counts from stats 6, 7 and 1.
                    case 1: {
                        monkey.setPosition(x + 20 + monkey.offsetX, y + 18 + monkey.offsetY);
                        monkey.setUnitType(0);
                        monkey.draw(graphics, zeroOffset);
                        monkey.setAnimation(64, 0, true, doorMaps[room]);
                        snake.setPosition(x + 20 + 1 - snake.offsetX, y + 18 + 28 - snake.offsetY);
                        snake.setUnitType(0);
                        snake.draw(graphics, zeroOffset);
                        snake.setAnimation(64, 0, true, doorMaps[room]);
                        archer.setPosition(x + 20 + 3 - archer.offsetX, y + 18 + 56 - archer.offsetY);
                        archer.setUnitType(0);
                        archer.draw(graphics, zeroOffset);
                        archer.setAnimation(64, 0, true, doorMaps[room]);
                        goatSprite.setPosition2(x + 20 + 3, y + 18 + 84 - 10);
                        goatSprite.paint(graphics);
                        goatSprite.nextFrame();
                        GameView.drawNumber(graphics, game.getStat(6), x + 47, y + 18, false);
                        GameView.drawNumber(graphics, game.getStat(7), x + 47, y + 18 + 28, false);
                        GameView.drawNumber(graphics, game.getStat(1), x + 47, y + 18 + 84 - 5, false);

                        // Six skill icons, two per row; stat 12 at 0 crosses out all of them, at 1
                        // only the right-hand ones (odd i), at 2 or more none.
                        for (int i = 0; i < 6; ++i) {
                            GameView.unitIcons.setFrame(i);
                            GameView.unitIcons.setPosition2(x + 65 + i % 2 * 25, y + 18 + i / 2 * 28 - 5);
                            GameView.unitIcons.paint(graphics);
                            if (game.getStat(12) == 0) {
                                graphics.drawImage(GameView.noIcon2, x + 65 + i % 2 * 25, y + 18 + i / 2 * 28 - 5, 0);
                            } else if (game.getStat(12) < 2 && i % 2 == 1) {
                                graphics.drawImage(GameView.noIcon2, x + 65 + i % 2 * 25, y + 18 + i / 2 * 28 - 5, 0);
                            }
                        }

                        // With focus in the list the cursor points at troopRow, and the release
                        // popup replaces it while open; with focus on the icons the cursor and
                        // text follow troopRow and troopColumn.
                        if (!tabBarFocused) {
                            if (troopListFocused) {
                                graphics.setColor(255, 255, 255);
                                GameView.drawText(graphics, troopDescriptions[troopRow], textBox.getX() + 4, textBox.getY() + 6, 10);
                                if (!releasePrompt) {
                                    graphics.drawImage(cursorImage, x + 20 + 15, y + 18 + troopRow * 28, 0);
                                    break;
                                }

                                smallBox.setPosition((GameView.viewport[2] - 48) / 2, (GameView.viewport[3] - 48) / 2);
                                smallBox.paint(graphics);
                                graphics.drawImage(GameView.shiImage, smallBox.getX() + 12, smallBox.getY() + 30, 0);
                                GameView.drawText(graphics, "放生一只吗？", smallBox.getX() + 6, smallBox.getY() + 6, 3);
                                graphics.drawImage(cursorImage, smallBox.getX() + 12 + 15, smallBox.getY() + 24 + 10, 0);
                                break;
                            }

                            graphics.drawImage(cursorImage, x + 65 + 10 + troopColumn * 25, y + 18 + 4 + troopRow * 30, 0);
                            GameView.drawText(graphics, troopSkillDescriptions[(troopRow << 1) + troopColumn], textBox.getX() + 4, textBox.getY() + 6, 10);
                            break;
                        }

                        GameView.drawText(graphics, "查看部队数量或放生", textBox.getX() + 4, textBox.getY() + 6, 10);
                        GameView.drawText(graphics, "休息洞穴容量：", textBox.getX() + 4, textBox.getY() + 6 + 12, 10);
                        GameView.drawText(graphics, "养殖洞穴容量：", textBox.getX() + 4, textBox.getY() + 6 + 24, 10);
                        GameView.drawText(graphics, "/", textBox.getX() + 4 + 94, textBox.getY() + 6 + 12, 10);
                        GameView.drawText(graphics, "/", textBox.getX() + 4 + 94, textBox.getY() + 6 + 24, 10);
                        // Troops in use are stat 6 plus stat 7 against getTroopCapacity, and goats
                        // are stat 1 against getGoatCapacity.
                        GameView.drawNumber(graphics, game.getStat(6) + game.getStat(7), textBox.getX() + 4 + 88, textBox.getY() + 6 + 12, false);
                        GameView.drawNumber(graphics, game.getTroopCapacity(), textBox.getX() + 4 + 110, textBox.getY() + 6 + 12, false);
                        GameView.drawNumber(graphics, game.getStat(1), textBox.getX() + 4 + 88, textBox.getY() + 6 + 24, false);
                        GameView.drawNumber(graphics, game.getGoatCapacity(), textBox.getX() + 4 + 110, textBox.getY() + 6 + 24, false);
                        break;
                    }
                    // Materials tab: the grid of counts, the highlighted cell and its text when
                    // focused, otherwise storage used against capacity.
                    case 2:
                        drawGrid(graphics, x + 6, y + 8, 0);
                        if (!tabBarFocused) {
                            // The highlight is green on 2 of every 6 frames (tick % 6 of 4 or 5)
                            // and white otherwise.
                            if (tick % 6 > 3) {
                                graphics.setColor(0, 255, 0);
                            } else {
                                graphics.setColor(255, 255, 255);
                            }

                            graphics.drawRect(materialIndex % 4 * 30 + (x + 6), materialIndex / 4 * 35 + (y + 8), 25, 25);
                            // Cell 11 gets a highlight but no text.
                            if (materialIndex != 11) {
                                GameView.drawText(graphics, materialInfo[materialIndex][0], textBox.getX() + 4, textBox.getY() + 6, 10);
                                GameView.drawText(graphics, materialInfo[materialIndex][1], textBox.getX() + 4, textBox.getY() + 6 + 12, 10);
                            }

                            graphics.drawImage(cursorImage, materialIndex % 4 * 30 + (x + 6 + 20), materialIndex / 4 * 35 + (y + 8 + 3), 0);
                        } else {
                            GameView.drawText(graphics, "可以查看或者丢弃材料", textBox.getX() + 4, textBox.getY() + 6, 10);
                            GameView.drawText(graphics, "仓库容量：", textBox.getX() + 4, textBox.getY() + 6 + 12, 10);
                            GameView.drawText(graphics, "/", textBox.getX() + 4 + 90, textBox.getY() + 6 + 12, 10);
                            GameView.drawNumber(graphics, game.countStoredMaterials() + game.countStoredItems(), textBox.getX() + 4 + 85, textBox.getY() + 6 + 12, false);
                            GameView.drawNumber(graphics, game.getStorageCapacity(), textBox.getX() + 4 + 112, textBox.getY() + 6 + 12, false);
                        }

                        // The discard popup shows the amount stepper once choosingAmount is set,
                        // and before that a single discard label.
                        if (discardMenuOpen) {
                            if (choosingAmount) {
                                smallBox.setPosition((GameView.viewport[2] - 48) / 2, (GameView.viewport[3] - 48) / 2);
                                smallBox.paint(graphics);
                                graphics.drawImage(GameView.arrowUp, smallBox.getX() + 19, smallBox.getY() + 6, 0);
                                graphics.drawImage(GameView.arrowDown, smallBox.getX() + 19, smallBox.getY() + 6 + 24, 0);
                                if (amount > 9) {
                                    GameView.drawNumber(graphics, amount, smallBox.getX() + 24, smallBox.getY() + 6 + 11, false);
                                    break;
                                }

                                GameView.drawNumber(graphics, amount, smallBox.getX() + 21, smallBox.getY() + 6 + 11, false);
                                break;
                            }

                            smallBox.setPosition((GameView.viewport[2] - 48) / 2, (GameView.viewport[3] - 48) / 2);
                            smallBox.paint(graphics);
                            GameView.drawText(graphics, "丢弃", smallBox.getX() + 12, smallBox.getY() + 18, 5);
                            graphics.drawImage(cursorImage, smallBox.getX() + 6 + 32, smallBox.getY() + 6 + 18, 0);
                        }
                        break;
                    // Items tab: grid, highlighted slot and, depending on the popup state, recipe,
                    // discard stepper or item details.
                    case 3:
                        drawGrid(graphics, x + 6, y + 8, 1);
                        if (!tabBarFocused) {
                            if (tick % 6 > 3) {
                                graphics.setColor(0, 255, 0);
                            } else {
                                graphics.setColor(255, 255, 255);
                            }

                            // flashRed overrides the highlight colour for one frame after a craft
                            // or a drink.
                            if (flashRed) {
                                graphics.setColor(255, 0, 0);
                                flashRed = false;
                            }

                            graphics.drawRect(itemIndex % 3 * 46 + (x + 6), itemIndex / 3 * 35 + (y + 8), 25, 25);
                            if (itemMenuOpen) {
                                smallBox.setPosition((GameView.viewport[2] - 48) / 2, (GameView.viewport[3] - 48) / 2);
                                smallBox.paint(graphics);
                                // For crafting slots menuChoice 0 lists the recipe and 1 shows the
                                // discard question with its stepper.
                                if (!usingMilk) {
                                    for (int i = 0; i < craftOptions.length; ++i) {
                                        GameView.drawText(graphics, craftOptions[i], smallBox.getX() + 12, smallBox.getY() + 12 + i * 12, 6);
                                    }

                                    graphics.drawImage(cursorImage, smallBox.getX() + 4 + 32, smallBox.getY() + 12 + menuChoice * 12 + 4, 0);
                                    if (menuChoice == 0) {
                                        GameView.drawText(graphics, "材料：", textBox.getX() + 4, textBox.getY() + 4, 10);
                                        // ingredientCount comes from row 0 and the cave from row
                                        // ingredientCount + 1; recipe 3 has one ingredient and
                                        // cave 7. Each line shows the material name, the amount
                                        // needed and the amount stored.
                                        int ingredientCount = recipes[itemIndex][0][0];
                                        int requiredCave = recipes[itemIndex][ingredientCount + 1][0];

                                        for (int i = 0; i < ingredientCount; ++i) {
                                            GameView.drawText(graphics, materialInfo[recipes[itemIndex][i + 1][0]][0], textBox.getX() + 6 + 36, textBox.getY() + 4 + i * 12, 10);
                                            GameView.drawText(graphics, "（）", textBox.getX() + 6 + 36 + 60, textBox.getY() + 4 + i * 12, 10);
                                            GameView.drawNumber(graphics, recipes[itemIndex][i + 1][1], textBox.getX() + 6 + 84, textBox.getY() + 4 + i * 12, false);
                                            int stored;
                                            if ((stored = materialOp(recipes[itemIndex][i + 1][0], 0, 2)) > 9) {
                                                GameView.drawNumber(graphics, stored, textBox.getX() + 6 + 96 + 12, textBox.getY() + 4 + i * 12, false);
                                            } else {
                                                GameView.drawNumber(graphics, stored, textBox.getX() + 6 + 96 + 12 - 3, textBox.getY() + 4 + i * 12, false);
                                            }
                                        }

                                        // A value of -1 would skip the cave line; otherwise the
                                        // cave name is looked up in roomNames.
                                        if (requiredCave != -1) {
                                            GameView.drawText(graphics, "洞穴：", textBox.getX() + 4, textBox.getY() + 6 + 24, 10);
                                            GameView.drawText(graphics, roomNames[recipes[itemIndex][ingredientCount + 1][0]], textBox.getX() + 4 + 36, textBox.getY() + 6 + 24, 10);
                                        }
                                        break;
                                    }

                                    // The amount stepper is drawn over the popup while the discard
                                    // amount is being chosen.
                                    if (choosingAmount) {
                                        smallBox.setPosition((GameView.viewport[2] - 48) / 2, (GameView.viewport[3] - 48) / 2);
                                        smallBox.paint(graphics);
                                        graphics.drawImage(GameView.arrowUp, smallBox.getX() + 19, smallBox.getY() + 6, 0);
                                        graphics.drawImage(GameView.arrowDown, smallBox.getX() + 19, smallBox.getY() + 6 + 24, 0);
                                        if (amount > 9) {
                                            GameView.drawNumber(graphics, amount, smallBox.getX() + 24, smallBox.getY() + 6 + 11, false);
                                        } else {
                                            GameView.drawNumber(graphics, amount, smallBox.getX() + 21, smallBox.getY() + 6 + 11, false);
                                        }
                                    }

                                    GameView.drawText(graphics, "丢弃多少呢？", textBox.getX() + 4, textBox.getY() + 6, 10);
                                    break;
                                }

                                // Milk slot popup: use and discard labels first, then the amount
                                // stepper once discard was chosen.
                                if (!choosingAmount) {
                                    for (int i = 0; i < useOptions.length; ++i) {
                                        GameView.drawText(graphics, useOptions[i], smallBox.getX() + 12, smallBox.getY() + 12 + i * 12, 10);
                                    }

                                    graphics.drawImage(cursorImage, smallBox.getX() + 6 + 32, smallBox.getY() + 12 + menuChoice * 12 + 4, 0);
                                    break;
                                }

                                graphics.drawImage(GameView.arrowUp, smallBox.getX() + 19, smallBox.getY() + 6, 0);
                                graphics.drawImage(GameView.arrowDown, smallBox.getX() + 19, smallBox.getY() + 6 + 24, 0);
                                if (amount > 9) {
                                    GameView.drawNumber(graphics, amount, smallBox.getX() + 24, smallBox.getY() + 6 + 11, false);
                                } else {
                                    GameView.drawNumber(graphics, amount, smallBox.getX() + 21, smallBox.getY() + 6 + 11, false);
                                }

                                GameView.drawText(graphics, "丢弃多少呢？", textBox.getX() + 4, textBox.getY() + 6, 10);
                                break;
                            }

                            GameView.drawText(graphics, itemInfo[itemIndex][0], textBox.getX() + 4, textBox.getY() + 6, 10);
                            GameView.drawText(graphics, itemInfo[itemIndex][1], textBox.getX() + 4, textBox.getY() + 6 + 12, 10);
                            // The milk slot has no crafting cost, so the cost line is left out for
                            // it.
                            if (itemIndex != 8) {
                                GameView.drawText(graphics, "需要精力", textBox.getX() + 4 + 60, textBox.getY() + 6, 10);
                                GameView.drawNumber(graphics, craftStaminaCost[itemIndex], textBox.getX() + 4 + 108 + 5, textBox.getY() + 6, false);
                            }

                            graphics.drawImage(cursorImage, itemIndex % 3 * 46 + (x + 6 + 20), itemIndex / 3 * 35 + (y + 8 + 3), 0);
                            break;
                        }

                        // Unfocused text includes storage used, the same materials-plus-items
                        // total the materials tab shows, against capacity.
                        GameView.drawText(graphics, "拥有合成洞穴后，才可以合成道具", textBox.getX() + 4, textBox.getY() + 6, 10);
                        GameView.drawText(graphics, "仓库容量：", textBox.getX() + 4, textBox.getY() + 6 + 24, 10);
                        GameView.drawText(graphics, "/", textBox.getX() + 4 + 90, textBox.getY() + 6 + 24, 10);
                        GameView.drawNumber(graphics, game.countStoredMaterials() + game.countStoredItems(), textBox.getX() + 4 + 85, textBox.getY() + 6 + 24, false);
                        GameView.drawNumber(graphics, game.getStorageCapacity(), textBox.getX() + 4 + 112, textBox.getY() + 6 + 24, false);
                        break;
                    default:
                        break;
                }

                // Tab labels sit 32 px apart along the header.
                for (int tab = 0; tab < 4; ++tab) {
                    GameView.drawText(graphics, tabNames[tab], x + (tab << 5) + 4, y - 16 + 3, 3);
                }

                // The bobbing side arrows and the tab cursor appear only while the tab bar has
                // focus.
                if (tabBarFocused) {
                    graphics.drawImage(GameView.arrowLeft, -origin[0] - 10 - tick % 6 / 3, -origin[1] - 8 - 16, 0);
                    graphics.drawImage(GameView.arrowRight, -origin[0] + 128 + tick % 6 / 3, -origin[1] - 8 - 16, 0);
                    graphics.drawImage(cursorImage, x + (statusTab << 5) + 24, y - 16 + 12, 0);
                }

                // Tutorial walkthrough: step -1 waits one frame, steps 0 to 2 each show a dialogue
                // and move to the next tab, and step 3 restores the hero tile and returns to
                // walking with step 4, where the walking script ends the tutorial.
                if (tutorial) {
                    switch (tutorialStep) {
                        // Entered from the walking script with step -1, so the first status frame
                        // is drawn before the first dialogue.
                        case -1:
                            ++tutorialStep;
                            break;
                        case 0:
                            dialogue.drawDialogue(graphics, 10, true);
                            ++tutorialStep;
                            statusTab = 1;
                            break;
                        case 1:
                            dialogue.drawDialogue(graphics, 11, true);
                            ++tutorialStep;
                            statusTab = 2;
                            break;
                        case 2:
                            dialogue.drawDialogue(graphics, 12, true);
                            ++tutorialStep;
                            statusTab = 3;
                            break;
                        // Setting step 4 here hands the tutorial back to the walking branch, which
                        // finishes it on the next frame.
                        case 3:
                            dialogue.drawDialogue(graphics, 13, true);
                            tutorialStep = 4;
                            game.setTilePosition(savedTileX, savedTileY);
                            mode = 0;
                            break;
                        default:
                            break;
                    }
                }

                // Status screen input is handled after drawing, so a key press shows its effect on
                // the following frame.
                handleInput(keyStates, keyCode);
                return;
            }
            // Gathering mode: place selection, then the count stepper, reel and result, each drawn
            // in the dialog or text boxes, with input handled after drawing.
            case 3:
                switch (gatherState) {
                    case 0:
                        dialogBox.setPosition((GameView.viewport[2] - dialogBox.getWidth()) / 2, (GameView.viewport[3] - dialogBox.getHeight()) / 2);
                        dialogBox.paint(graphics);

                        for (int i = 0; i < 3; ++i) {
                            GameView.drawText(graphics, gatherPlaces[i], dialogBox.getX() + 14, dialogBox.getY() + 6 + i * 20, 10);
                        }

                        graphics.drawImage(cursorImage, dialogBox.getX() + 14 + 36, dialogBox.getY() + 6 + 6 + 20 * gatherPlace, 0);
                        GameView.drawBottomBar(graphics, 1);
                        break;
                    case 1:
                        textBox.setPosition(-origin[0], 128);
                        textBox.paint(graphics);
                        smallBox.setPosition((GameView.viewport[2] - 48) / 2, 68);
                        smallBox.paint(graphics);
                        // The text box sits at y 128 and the reel box above it at y 68, both fixed
                        // rather than tied to origin.
                        switch (searchState) {
                            case 0:
                                GameView.drawText(graphics, "每次动作消耗5点精力", textBox.getX() + 4, textBox.getY() + 12, 10);
                                GameView.drawText(graphics, "请选择次数。", textBox.getX() + 4, textBox.getY() + 24, 10);
                                graphics.drawImage(GameView.arrowUp, smallBox.getX() + 19, smallBox.getY() + 6, 0);
                                graphics.drawImage(GameView.arrowDown, smallBox.getX() + 19, smallBox.getY() + 6 + 24, 0);
                                if (searchCount > 9) {
                                    GameView.drawNumber(graphics, searchCount, smallBox.getX() + 24, smallBox.getY() + 6 + 11, false);
                                } else {
                                    GameView.drawNumber(graphics, searchCount, smallBox.getX() + 21, smallBox.getY() + 6 + 11, false);
                                }

                                GameView.drawBottomBar(graphics, 1);
                                break;
                            case 1:
                                GameView.drawText(graphics, "搜索中。。。", textBox.getX() + 4, textBox.getY() + 12, 10);
                                // Only material gathering at place 2 uses three reel images, so it
                                // needs the wider wrap.
                                if (outingChoice == 1 && gatherPlace == 2) {
                                    drawSpinWide(graphics, spinImages);
                                } else {
                                    drawSpin(graphics, spinImages);
                                }

                                // drawSpin has already advanced spinTick, so speed rises by 1 on
                                // reel frames 1 to 23 and reaches 23 px per frame, holds through
                                // frame 28, and then the reel moves to step 2. The find is rolled
                                // on the fire press, not taken from the reel position.
                                if (spinTick < 24) {
                                    spinStep = 1;
                                    spinSpeed += spinStep;
                                } else if (spinTick == 28) {
                                    searchState = 2;
                                }

                                if (spinTick % 4 > 1) {
                                    graphics.setColor(255, 0, 0);
                                } else {
                                    graphics.setColor(255, 255, 255);
                                }

                                graphics.drawRect(smallBox.getX() + 6, smallBox.getY() + 6, 35, 35);
                                break;
                            // The reel keeps spinning at full speed until fire is pressed.
                            case 2:
                                GameView.drawText(graphics, "会发现什么呢？", textBox.getX() + 4, textBox.getY() + 12, 10);
                                if (outingChoice == 1 && gatherPlace == 2) {
                                    drawSpinWide(graphics, spinImages);
                                } else {
                                    drawSpin(graphics, spinImages);
                                }

                                // The extra increment here only affects the frame colour blink.
                                ++spinTick;
                                if (spinTick % 4 > 1) {
                                    graphics.setColor(0, 255, 0);
                                } else {
                                    graphics.setColor(255, 255, 255);
                                }

                                graphics.drawRect(smallBox.getX() + 6, smallBox.getY() + 6, 35, 35);
                                break;
                            // The found image is shown still in the reel box with a yellow frame.
                            case 3:
                                graphics.drawImage(spinImages[foundIndex], smallBox.getX() + 11, smallBox.getY() + 11, 0);
                                graphics.setColor(255, 255, 0);
                                graphics.drawRect(smallBox.getX() + 11, smallBox.getY() + 11, 25, 25);
                                GameView.drawText(graphics, "发现了：", textBox.getX() + 4, textBox.getY() + 6, 10);
                                // Material gathering names the find through gatherTable, exploring
                                // through exploreFinds; the number shown is searchCount, the
                                // amount asked for, and the full-storage line is added when less
                                // than that fitted.
                                if (outingChoice == 1) {
                                    GameView.drawText(graphics, materialInfo[gatherTable[gatherPlace][foundIndex << 1]][0], textBox.getX() + 4, textBox.getY() + 6 + 12, 10);
                                } else {
                                    GameView.drawText(graphics, exploreFinds[(gatherPlace << 1) + foundIndex], textBox.getX() + 4, textBox.getY() + 6 + 12, 10);
                                }

                                GameView.drawNumber(graphics, searchCount, textBox.getX() + 4 + 36 + 8, textBox.getY() + 6 + 12, false);
                                GameView.drawText(graphics, "个", textBox.getX() + 4 + 36 + 15, textBox.getY() + 6 + 12, 10);
                                if (storageFull) {
                                    GameView.drawText(graphics, "洞穴容量不足或未修建", textBox.getX() + 4, textBox.getY() + 6 + 24, 10);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                handleInput(keyStates, keyCode);
                break;
            // Cave menu: the room stays visible behind it, and input is handled before the menu is
            // drawn, so the tree's hover state used by fire is the one from the previous frame.
            case 4:
                GameView.drawBottomBar(graphics, 1);
                roomLayers[room].setPosition(-origin[0], -origin[1]);
                roomLayers[room].paint(graphics);
                handleInput(keyStates, keyCode);
                switch (caveMenuState) {
                    case 0: {
                        dialogBox.setPosition(-origin[0], -origin[1]);
                        dialogBox.paint(graphics);

                        for (int i = 0; i < menuItems.length; ++i) {
                            GameView.drawText(graphics, menuItems[i], dialogBox.getX() + 8, dialogBox.getY() + 8 + i * 12, 5);
                        }

                        // The cursor is drawn 24 px further left for entries 1 and 2 than for
                        // entries 0 and 3.
                        int shift = 0;
                        if (caveMenuIndex == 1 || caveMenuIndex == 2) {
                            shift = -24;
                        }

                        graphics.drawImage(cursorImage, dialogBox.getX() + 8 + 48 + shift, dialogBox.getY() + caveMenuIndex * 12 + 8 + 4, 0);
                        return;
                    }
                    // Upgrade tree with free cursor; the text box explains the hovered node, the
                    // milk button or the screen in general.
                    case 1:
                        topPanel.setPosition(-origin[0], -origin[1] - 16);
                        topPanel.paint(graphics);
                        textBox.setPosition(-origin[0], -origin[1] + 112 - 16);
                        textBox.paint(graphics);
                        drawCaveTree(graphics, topPanel.getX() + 10, topPanel.getY() + 10);
                        if (hoveredCave > -1) {
                            graphics.setColor(255, 255, 255);
                            GameView.drawText(graphics, caveDescriptions[hoveredCave], textBox.getX() + 4, textBox.getY() + 4, 10);
                            // When game.performAction(hoveredCave, 0, 0) is 99999999, the values
                            // from actions 2 and 4 are shown as current / target and the node is
                            // framed green; otherwise the requirement text is shown and the frame
                            // is yellow.
                            if (game.performAction(hoveredCave, 0, 0) == 99999999) {
                                GameView.drawText(graphics, "当前进度：", textBox.getX() + 4, textBox.getY() + 4 + 24, 10);
                                GameView.drawNumber(graphics, game.performAction(hoveredCave, 2, 0), textBox.getX() + 80, textBox.getY() + 4 + 24, false);
                                GameView.drawNumber(graphics, game.performAction(hoveredCave, 4, 0), textBox.getX() + 110, textBox.getY() + 4 + 24, false);
                                GameView.drawText(graphics, "/", textBox.getX() + 87, textBox.getY() + 4 + 24, 10);
                                graphics.setColor(0, 255, 0);
                            } else {
                                GameView.drawText(graphics, caveRequirements[hoveredCave], textBox.getX() + 4, textBox.getY() + 4 + 24, 10);
                                graphics.setColor(255, 255, 0);
                            }

                            graphics.drawRect((caveNodes[hoveredCave][0] << 4) + (topPanel.getX() + 10), (caveNodes[hoveredCave][1] << 4) + (topPanel.getY() + 10), 16, 16);
                        } else if (milkHovered) {
                            GameView.drawText(graphics, "羊奶：点击使用，恢复20点精力", textBox.getX() + 4, textBox.getY() + 4, 10);
                        } else {
                            GameView.drawText(graphics, "这里可以查看或升级洞穴，有些洞穴要达到一定条件才可以升级", textBox.getX() + 4, textBox.getY() + 4, 10);
                        }

                        // The cursor image is drawn 16 px above cursorY, the same 16 the milk hit
                        // test subtracts.
                        graphics.drawImage(cursorImage, cursorX, cursorY - 16, 0);
                        if (upgradedShown) {
                            ++upgradedTimer;
                            smallBox.setPosition((GameView.viewport[2] - 48) / 2, (GameView.viewport[3] - 48) / 2);
                            smallBox.paint(graphics);
                            graphics.setColor(255, 255, 255);
                            GameView.drawText(graphics, "升级了", smallBox.getX() + 4, smallBox.getY() + 6, 5);
                            if (upgradedTimer > 20) {
                                upgradedShown = false;
                                upgradedTimer = 0;
                            }
                        }
                        break;
                    // Dig stepper drawn over the tree; its value is changed by up and down and
                    // applied on fire.
                    case 2:
                        topPanel.setPosition(-origin[0], -origin[1] - 16);
                        topPanel.paint(graphics);
                        textBox.setPosition(-origin[0], -origin[1] + 112 - 16);
                        textBox.paint(graphics);
                        drawCaveTree(graphics, topPanel.getX() + 10, topPanel.getY() + 10);
                        smallBox.setPosition((GameView.viewport[2] - 48) / 2, (GameView.viewport[3] - 48) / 2);
                        smallBox.paint(graphics);
                        graphics.drawImage(GameView.arrowUp, smallBox.getX() + 19, smallBox.getY() + 6, 0);
                        graphics.drawImage(GameView.arrowDown, smallBox.getX() + 19, smallBox.getY() + 6 + 24, 0);
                        if (digStamina > 9) {
                            GameView.drawNumber(graphics, digStamina, smallBox.getX() + 24, smallBox.getY() + 6 + 11, false);
                        } else {
                            GameView.drawNumber(graphics, digStamina, smallBox.getX() + 21, smallBox.getY() + 6 + 11, false);
                        }

                        GameView.drawText(graphics, "花多少精力来挖洞穴呢？", textBox.getX() + 4, textBox.getY() + 6, 10);
                        return;
                    default:
                        break;
                }
                return;
            // Resting: the frames cycle for 21 frames, then the day (stat 0) advances,
            // game.checkUnlock runs, and a wave found by findWaveIndex raises the enemy alert
            // shown in walking mode.
            case 5:
                graphics.setColor(255, 255, 255);
                graphics.drawString(restFrames[restTick % 5], GameView.viewport[2] / 2, GameView.viewport[3] / 2, 65);
                ++restTick;
                // restTick is reset before leaving, so the next rest starts from its first frame.
                if (restTick > 20) {
                    restTick = 0;
                    mode = 0;
                    game.addStat(0, 1);
                    game.checkUnlock();
                    // Any index other than -1 counts as an incoming wave.
                    if (game.findWaveIndex() > -1) {
                        enemyAlert = true;
                    }

                    System.gc();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances the two-image reel: each image is drawn inside a 36x26 clip, moved right by
     * spinSpeed, and wrapped once its offset reaches 36.
     */
    private void drawSpin(Graphics graphics, Image[] images) {
        ++spinTick;
        // The clip limits drawing to the reel box, so images sliding in or out are cut at its
        // edges.
        graphics.setClip(smallBox.getX() + 6, smallBox.getY() + 11, 36, 26);

        for (int i = 0; i < images.length; ++i) {
            graphics.drawImage(images[i], smallBox.getX() + 6 + spinOffsets[i], smallBox.getY() + 11, 0);
            spinOffsets[i] += spinSpeed;
            // The wrap keeps the remainder, so offset 40 becomes -32 and two images 36 px apart
            // keep cycling over 72 px; spinSpeed never exceeds 23, so one wrap per frame is
            // enough.
            if (spinOffsets[i] >= 36) {
                spinOffsets[i] = -36 + spinOffsets[i] % 36;
            }
        }

        // The clip is restored to the whole viewport so later drawing in the frame is not cut.
        graphics.setClip(0, 0, GameView.viewport[2], GameView.viewport[3]);
    }

    /**
     * Three-image version of drawSpin for material gathering at place 2, cycling over 108 px
     * instead of 72.
     */
    private void drawSpinWide(Graphics graphics, Image[] images) {
        ++spinTick;
        graphics.setClip(smallBox.getX() + 6, smallBox.getY() + 11, 36, 26);

        for (int i = 0; i < images.length; ++i) {
            graphics.drawImage(images[i], smallBox.getX() + 6 + spinOffsets[i], smallBox.getY() + 11, 0);
            spinOffsets[i] += spinSpeed;
            if (spinOffsets[i] >= 36) {
                // Wraps to -72 plus the remainder, so offset 40 becomes -68, keeping three images
                // 36 px apart.
                spinOffsets[i] = -72 + spinOffsets[i] % 36;
            }
        }

        graphics.setClip(0, 0, GameView.viewport[2], GameView.viewport[3]);
    }

    // Offset from a cave's base room to the layer for its current level; -1 while not yet dug.
    private int roomShift(int cave) {
        // Caves with a level stat map level 0 to -1, level 1 to 0 and level 2 to 1, so the room is
        // the base room for level 1 and the next one for level 2.
        int shift = 0;
        switch (cave) {
            // Cave 1 reads its level from stat 37.
            case 1:
                if (game.getStat(37) == 2) {
                    shift = 1;
                    break;
                }
                if (game.getStat(37) == 0) {
                    shift = -1;
                }
                break;
            // These values always get 1, a fixed step to the following layer.
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
            case 15:
            case 17:
                shift = 1;
                break;
            case 3:
                if (game.getStat(4) == 2) {
                    shift = 1;
                    break;
                }
                if (game.getStat(4) == 0) {
                    shift = -1;
                }
                break;
            case 5:
                if (game.getStat(5) == 2) {
                    shift = 1;
                    break;
                }
                if (game.getStat(5) == 0) {
                    shift = -1;
                }
                break;
            case 7:
                if (game.getStat(8) == 2) {
                    shift = 1;
                    break;
                }
                if (game.getStat(8) == 0) {
                    shift = -1;
                }
                break;
            case 9:
                if (game.getStat(12) == 2) {
                    shift = 1;
                    break;
                }
                if (game.getStat(12) == 0) {
                    shift = -1;
                }
                break;
            // Cave 11 has three levels: 0 gives -1, 1 gives 0, 2 gives 1, and 3 continues into the
            // case below for 2, the third layer.
            case 11:
                if (game.getStat(11) == 2) {
                    shift = 1;
                    break;
                }
                if (game.getStat(11) != 3) {
                    if (game.getStat(11) == 0) {
                        shift = -1;
                    }
                    break;
                }
                // level 3 falls through to the same shift as case 13
            case 13:
                shift = 2;
                break;
            case 14:
                if (game.getStat(9) == 2) {
                    shift = 1;
                    break;
                }
                if (game.getStat(9) == 0) {
                    shift = -1;
                }
                break;
            case 16:
                if (game.getStat(13) == 2) {
                    shift = 1;
                    break;
                }
                if (game.getStat(13) == 0) {
                    shift = -1;
                }
                break;
            // Cave 18 has one level: stat 10 at 0 gives -1, any other value 0.
            case 18:
                if (game.getStat(10) == 0) {
                    shift = -1;
                }
                break;
            default:
                break;
        }

        return shift;
    }

    // keyStates bits: 2 up, 4 left, 32 right, 64 down
    private void handleInput(int keyStates, int keyCode) {
        // Direction handling matches keyStates exactly, so two directions held together match no
        // case and do nothing; the key-code switch below runs either way.
        switch (keyStates) {
            case 2:
                // Walking mode uses up only for the open outing menu, the soil amount and the
                // tutorial choice, never for the hero, whose movement is handled by game.onInput.
                switch (mode) {
                    case 0:
                        if (moveKeyReady) {
                            if (outingMenuOpen) {
                                outingChoice = outingChoice == 0 ? 0 : outingChoice - 1;
                            } else if (soilPrompt) {
                                // The soil amount wraps from 0 to maxAmount.
                                soilAmount = soilAmount == 0 ? maxAmount : soilAmount - 1;
                            } else if (tutorial && tutorialStep == 3) {
                                listenTutorial = true;
                            }
                        }
                        break;
                    case 2:
                        // The status screen ignores vertical keys during the tutorial and while
                        // the tab bar has focus.
                        if (!tutorial && !tabBarFocused) {
                            switch (statusTab) {
                                case 0:
                                    // The hero row changes without debounce; there are only two
                                    // rows.
                                    heroRow = 0;
                                    break;
                                case 1:
                                    if (moveKeyReady) {
                                        if (troopListFocused) {
                                            if (!releasePrompt) {
                                                troopRow = troopRow == 0 ? 3 : troopRow - 1;
                                            }
                                            break;
                                        }
                                        troopRow = troopRow == 0 ? 3 : troopRow - 1;
                                        troopListFocused = true;
                                        troopColumn = 0;
                                    }
                                    break;
                                case 2:
                                    if (moveKeyReady) {
                                        if (discardMenuOpen) {
                                            if (choosingAmount) {
                                                amount = amount == 0 ? maxAmount : amount - 1;
                                            }
                                            break;
                                        }
                                        // Up from the top row jumps to cell 0 rather than staying
                                        // in the column; from 5 it goes to 1, from 2 it goes to 0.
                                        materialIndex = materialIndex / 4 == 0 ? 0 : materialIndex - 4;
                                    }
                                    break;
                                case 3:
                                    if (moveKeyReady) {
                                        if (!itemMenuOpen) {
                                            // Items work the same with three columns: up from the
                                            // top row jumps to slot 0.
                                            itemIndex = itemIndex / 3 == 0 ? 0 : itemIndex - 3;
                                            break;
                                        }
                                        if (choosingAmount) {
                                            amount = amount == 0 ? maxAmount : amount - 1;
                                            break;
                                        }
                                        menuChoice = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 3:
                        if (moveKeyReady) {
                            switch (gatherState) {
                                case 0:
                                    gatherPlace = gatherPlace == 0 ? 0 : gatherPlace - 1;
                                    break;
                                case 1:
                                    switch (searchState) {
                                        case 0:
                                            searchCount = searchCount == 0 ? 0 : searchCount - 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // In the tree, up moves the cursor every frame and clamps it at the top of the
                    // play area.
                    case 4:
                        switch (caveMenuState) {
                            case 0:
                                if (moveKeyReady) {
                                    caveMenuIndex = caveMenuIndex == 0 ? 0 : caveMenuIndex - 1;
                                }
                                break;
                            case 1:
                                if (!upgradedShown) {
                                    // The clamp uses -origin[1], the play area's top edge in
                                    // screen pixels.
                                    cursorY -= cursorSpeed;
                                    if (cursorY < -origin[1]) {
                                        cursorY = -origin[1];
                                    }
                                }
                                break;
                            case 2:
                                if (moveKeyReady) {
                                    // At 0 or below the dig amount wraps to the current stamina.
                                    digStamina = digStamina <= 0 ? game.stamina : digStamina - 1;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (mode) {
                    case 0:
                        if (mushroomPrompt) {
                            mushroomChoice = 0;
                            break;
                        }
                        if (milkPrompt) {
                            milkYes = true;
                        }
                        break;
                    case 2:
                        if (!tutorial) {
                            if (tabBarFocused) {
                                if (moveKeyReady) {
                                    statusTab = statusTab == 0 ? 3 : statusTab - 1;
                                }
                            } else {
                                switch (statusTab) {
                                    case 0:
                                        if (moveKeyReady) {
                                            heroColumn = heroColumn == 0 ? 0 : heroColumn - 1;
                                        }
                                        break;
                                    case 1:
                                        if (moveKeyReady && !troopListFocused) {
                                            if (troopColumn == 0) {
                                                troopListFocused = true;
                                                break;
                                            }
                                            troopColumn = 0;
                                        }
                                        break;
                                    case 2:
                                        if (moveKeyReady && !discardMenuOpen) {
                                            // Left wraps inside a row of four; from 4 it goes to
                                            // 7.
                                            materialIndex = materialIndex % 4 == 0 ? materialIndex + 3 : materialIndex - 1;
                                        }
                                        break;
                                    case 3:
                                        if (moveKeyReady && !itemMenuOpen) {
                                            // Left wraps inside a row of three; from 3 it goes to
                                            // 5.
                                            itemIndex = itemIndex % 3 == 0 ? itemIndex + 2 : itemIndex - 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    case 4:
                        switch (caveMenuState) {
                            case 1:
                                if (!upgradedShown) {
                                    cursorX -= cursorSpeed;
                                    // The cursor stops at the play area's left edge.
                                    if (cursorX < -origin[0]) {
                                        cursorX = -origin[0];
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 32:
                switch (mode) {
                    case 0:
                        if (mushroomPrompt) {
                            mushroomChoice = 1;
                            break;
                        }
                        if (milkPrompt) {
                            milkYes = false;
                        }
                        break;
                    case 2:
                        if (!tutorial) {
                            if (tabBarFocused) {
                                if (moveKeyReady) {
                                    statusTab = statusTab == 3 ? 0 : statusTab + 1;
                                }
                            } else {
                                switch (statusTab) {
                                    case 0:
                                        if (moveKeyReady) {
                                            heroColumn = heroColumn == 2 ? 2 : heroColumn + 1;
                                        }
                                        break;
                                    case 1:
                                        if (moveKeyReady) {
                                            if (troopListFocused) {
                                                // Right moves focus from the list to the skill
                                                // icons, but not from row 3 or while the release
                                                // popup is open, since only rows 0 to 2 have icons.
                                                if (!releasePrompt && troopRow != 3) {
                                                    troopListFocused = false;
                                                }
                                                break;
                                            }
                                            troopColumn = 1;
                                        }
                                        break;
                                    case 2:
                                        if (moveKeyReady && !discardMenuOpen) {
                                            materialIndex = materialIndex % 4 == 3 ? materialIndex - 3 : materialIndex + 1;
                                        }
                                        break;
                                    case 3:
                                        if (moveKeyReady && !itemMenuOpen) {
                                            itemIndex = itemIndex % 3 == 2 ? itemIndex - 2 : itemIndex + 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    case 4:
                        switch (caveMenuState) {
                            case 1:
                                if (!upgradedShown) {
                                    cursorX += cursorSpeed;
                                    if (cursorX > -origin[0] + 112) {
                                        cursorX = -origin[0] + 112;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 64:
                switch (mode) {
                    case 0:
                        if (moveKeyReady) {
                            if (outingMenuOpen) {
                                outingChoice = outingChoice == 2 ? 2 : outingChoice + 1;
                            } else if (soilPrompt) {
                                soilAmount = soilAmount == maxAmount ? 0 : soilAmount + 1;
                            } else if (tutorial && tutorialStep == 3) {
                                listenTutorial = false;
                            }
                        }
                        break;
                    case 2:
                        if (!tutorial) {
                            if (tabBarFocused) {
                                tabBarFocused = false;
                            } else {
                                switch (statusTab) {
                                    case 0:
                                        heroRow = 1;
                                        break;
                                    case 1:
                                        if (moveKeyReady) {
                                            if (troopListFocused) {
                                                if (!releasePrompt) {
                                                    troopRow = troopRow == 3 ? 0 : troopRow + 1;
                                                }
                                                break;
                                            }
                                            troopRow = troopRow == 3 ? 0 : troopRow + 1;
                                            troopListFocused = true;
                                            troopColumn = 0;
                                        }
                                        break;
                                    case 2:
                                        if (moveKeyReady) {
                                            if (discardMenuOpen) {
                                                if (choosingAmount) {
                                                    amount = amount == maxAmount ? 0 : amount + 1;
                                                }
                                                break;
                                            }
                                            // Down from the bottom row jumps to cell 11; from rows
                                            // 0 and 1 it moves 4 cells down, so 5 becomes 9.
                                            materialIndex = materialIndex / 4 == 2 ? 11 : materialIndex + 4;
                                        }
                                        break;
                                    case 3:
                                        if (moveKeyReady) {
                                            if (!itemMenuOpen) {
                                                // Down from the bottom row jumps to slot 8.
                                                itemIndex = itemIndex / 3 == 2 ? 8 : itemIndex + 3;
                                                break;
                                            }
                                            if (choosingAmount) {
                                                amount = amount == maxAmount ? 0 : amount + 1;
                                                break;
                                            }
                                            menuChoice = 1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    case 3:
                        if (moveKeyReady) {
                            switch (gatherState) {
                                case 0:
                                    gatherPlace = gatherPlace == 2 ? 2 : gatherPlace + 1;
                                    break;
                                case 1:
                                    switch (searchState) {
                                        case 0:
                                            // The count stops at maxSearches, which stamina / 5
                                            // set when the place was chosen.
                                            searchCount = searchCount == maxSearches ? maxSearches : searchCount + 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 4:
                        switch (caveMenuState) {
                            case 0:
                                if (moveKeyReady) {
                                    caveMenuIndex = caveMenuIndex == 3 ? 3 : caveMenuIndex + 1;
                                }
                                break;
                            case 1:
                                if (!upgradedShown) {
                                    cursorY += cursorSpeed;
                                    if (cursorY > -origin[1] + 96) {
                                        cursorY = -origin[1] + 96;
                                    }
                                }
                                break;
                            case 2:
                                // Down on the dig stepper acts every frame and wraps to 0 once
                                // past the current stamina.
                                digStamina = digStamina >= game.stamina ? 0 : digStamina + 1;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // Key codes: -11 is back without debounce, 20 and 53 are fire, 21 is back with debounce,
        // and 22 does nothing.
        switch (keyCode) {
            case -11:
                back();
                break;
            case 20:
            case 53:
                if (fireKeyReady) {
                    switch (mode) {
                        case 0:
                            if (outingMenuOpen) {
                                if (!tutorial) {
                                    switch (outingChoice) {
                                        // Outing choice 0 switches GameView to state 9, choices 1
                                        // and 2 start gathering at place selection; during the
                                        // tutorial the menu does not react.
                                        case 0:
                                            GameView.state = 9;
                                            break;
                                        case 1:
                                        case 2:
                                            mode = 3;
                                            gatherState = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            // Talking to a near companion: the first press opens its prompt or
                            // menu, and a later press while the prompt is open confirms it.
                            if (nearNpc) {
                                if (room == 0) {
                                    if (!mushroomPrompt && !soilPrompt && !noMushroom) {
                                        // Room 0 companions: the monkey opens the cave menu, the
                                        // archer offers a mushroom or a notice when none are left,
                                        // and the snake opens the soil prompt.
                                        switch (npcIndex) {
                                            case 0:
                                                mode = 4;
                                                break;
                                            case 1:
                                                if (game.getStat(14) > 0) {
                                                    mushroomPrompt = true;
                                                    break;
                                                }
                                                noMushroom = true;
                                                break;
                                            case 2:
                                                soilPrompt = true;
                                                // The soil limit is the smaller of free storage and
                                                // soil held, never below 0; with 5 free and 3 soil
                                                // the limit is 3.
                                                maxAmount = game.getFreeStorage();
                                                if (maxAmount < 0) {
                                                    maxAmount = 0;
                                                    break;
                                                }
                                                if (game.getStat(41) < maxAmount) {
                                                    maxAmount = game.getStat(41);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    }
                                    // Yes adds 5 stamina capped at max and spends one mushroom; no
                                    // only closes the prompt.
                                    if (mushroomPrompt) {
                                        if (mushroomChoice == 0) {
                                            game.stamina += 5;
                                            if (game.stamina > game.maxStamina) {
                                                game.stamina = game.maxStamina;
                                            }
                                            game.addStat(14, -1);
                                            mushroomPrompt = false;
                                            break;
                                        }
                                        mushroomChoice = 0;
                                        mushroomPrompt = false;
                                        break;
                                    }
                                    // Moves soilAmount from stat 41 into stat 36, material 1 in
                                    // materialOp.
                                    if (soilPrompt) {
                                        game.addStat(36, soilAmount);
                                        game.addStat(41, -soilAmount);
                                        soilPrompt = false;
                                        soilAmount = 0;
                                    }
                                    break;
                                }
                                // Other rooms: rooms 1 and 2 offer milk, rooms 5 to 15 request a
                                // room dialogue on the next frame.
                                switch (room) {
                                    case 1:
                                    case 2:
                                        if (!milkPrompt) {
                                            milkPrompt = true;
                                            break;
                                        }
                                        // Milk is drunk only on yes with milk in stock and stamina
                                        // below max; the prompt closes either way and defaults
                                        // back to yes.
                                        if (milkYes && game.getStat(15) > 0 && game.stamina != game.maxStamina) {
                                            game.drinkMilk();
                                        }
                                        milkPrompt = false;
                                        milkYes = true;
                                        break;
                                    // Each pair or group of rooms maps to one dialogue id between
                                    // 30 and 34.
                                    case 5:
                                    case 6:
                                        showCaveDialogue = true;
                                        caveDialogueId = 30;
                                        break;
                                    case 7:
                                    case 8:
                                        showCaveDialogue = true;
                                        caveDialogueId = 31;
                                        break;
                                    case 9:
                                    case 10:
                                        showCaveDialogue = true;
                                        caveDialogueId = 32;
                                        break;
                                    case 11:
                                    case 12:
                                    case 13:
                                        showCaveDialogue = true;
                                        caveDialogueId = 33;
                                        break;
                                    case 14:
                                    case 15:
                                        showCaveDialogue = true;
                                        caveDialogueId = 34;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            // With no companion near, fire answers the tutorial's listen question:
                            // listening continues at step 5, skipping goes to step 4.
                            if (tutorial && tutorialStep == 3) {
                                if (listenTutorial) {
                                    tutorialStep = 5;
                                    break;
                                }
                                tutorialStep = 4;
                            }
                            break;
                        // Status screen fire: from the tab bar it moves focus into the tab,
                        // otherwise it confirms the tab's current popup step; the hero tab has no
                        // fire action.
                        case 2:
                            if (!tutorial) {
                                if (tabBarFocused) {
                                    tabBarFocused = false;
                                    break;
                                }
                                switch (statusTab) {
                                    case 1:
                                        // Confirming release removes one monkey (stat 6) on row 0
                                        // or one snake (stat 7) on row 1.
                                        if (releasePrompt) {
                                            switch (troopRow) {
                                                case 0:
                                                    game.addStat(6, -1);
                                                    break;
                                                case 1:
                                                    game.addStat(7, -1);
                                                    break;
                                                default:
                                                    break;
                                            }
                                            releasePrompt = false;
                                            break;
                                        }
                                        // The release prompt opens only on rows 0 and 1 while the
                                        // list has focus, and only if that troop count is above 0.
                                        if (troopRow <= 1 && troopListFocused) {
                                            switch (troopRow) {
                                                case 0:
                                                    if (game.getStat(6) > 0) {
                                                        releasePrompt = true;
                                                    }
                                                    break;
                                                case 1:
                                                    if (game.getStat(7) > 0) {
                                                        releasePrompt = true;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case 2:
                                        // Discarding a material takes three presses: open the
                                        // popup, start the stepper, then subtract the chosen
                                        // amount and close.
                                        if (discardMenuOpen) {
                                            if (choosingAmount) {
                                                materialOp(materialIndex, -amount, 1);
                                                choosingAmount = false;
                                                amount = 0;
                                                discardMenuOpen = false;
                                                break;
                                            }
                                            choosingAmount = true;
                                            // The stepper's limit is the material's stored count.
                                            maxAmount = materialOp(materialIndex, 0, 2);
                                            break;
                                        }
                                        if (materialIndex != 11) {
                                            discardMenuOpen = true;
                                        }
                                        break;
                                    case 3:
                                        if (itemMenuOpen) {
                                            // Milk slot: choice 0 drinks, choice 1 opens the
                                            // discard stepper, and a press with the stepper open
                                            // discards the amount.
                                            if (usingMilk) {
                                                if (choosingAmount) {
                                                    addItem(itemIndex, -amount);
                                                    choosingAmount = false;
                                                    itemMenuOpen = false;
                                                    menuChoice = 0;
                                                    break;
                                                }
                                                if (menuChoice == 0) {
                                                    // Drinking needs milk in stock and stamina below
                                                    // max; the popup closes and the slot flashes only
                                                    // when a drink happened.
                                                    if (game.getStat(15) > 0 && game.stamina != game.maxStamina) {
                                                        game.drinkMilk();
                                                        itemMenuOpen = false;
                                                        flashRed = true;
                                                    }
                                                    break;
                                                }
                                                if (getItemCount(itemIndex, 2) > 0) {
                                                    choosingAmount = true;
                                                    maxAmount = getItemCount(itemIndex, 2);
                                                    amount = 0;
                                                }
                                                break;
                                            }
                                            if (choosingAmount) {
                                                addItem(itemIndex, -amount);
                                                choosingAmount = false;
                                                itemMenuOpen = false;
                                                menuChoice = 0;
                                                break;
                                            }
                                            // Crafting slots: choice 0 crafts one item, choice 1
                                            // opens the discard stepper, and a press with the
                                            // stepper open discards.
                                            if (menuChoice == 0) {
                                                int recipe = itemIndex;
                                                boolean crafted;
                                                // A lack of stamina flashes the stamina bar red and
                                                // leaves materials untouched.
                                                if (game.stamina < craftStaminaCost[recipe]) {
                                                    lowStamina = true;
                                                    crafted = false;
                                                } else {
                                                    // Two-ingredient recipes check both materials and
                                                    // the cave before subtracting anything, so a refused
                                                    // craft changes nothing; recipe 0 needs stat 17 and
                                                    // stat 18 at 2 or more and stat 11 at 1 or more.
                                                    if (recipes[recipe][0][0] == 2) {
                                                        int firstMaterial = recipes[recipe][1][0];
                                                        int secondMaterial = recipes[recipe][2][0];
                                                        int firstAmount = recipes[recipe][1][1];
                                                        int secondAmount = recipes[recipe][2][1];
                                                        int requiredCave = recipes[recipe][3][0];
                                                        // materialOp op 0 returns 9999 only when the stock
                                                        // covers the amount, so each check is an exact
                                                        // comparison.
                                                        if (materialOp(firstMaterial, firstAmount, 0) == 9999 && materialOp(secondMaterial, secondAmount, 0) == 9999
                                                                && hasRequiredCave(requiredCave)) {
                                                            materialOp(firstMaterial, -firstAmount, 1);
                                                            materialOp(secondMaterial, -secondAmount, 1);
                                                            addItem(recipe, 1);
                                                            crafted = true;
                                                        } else {
                                                            crafted = false;
                                                        }
                                                    } else {
                                                        // One-ingredient recipes keep the cave in row 2
                                                        // instead of row 3.
                                                        int material = recipes[recipe][1][0];
                                                        int materialAmount = recipes[recipe][1][1];
                                                        int requiredCave = recipes[recipe][2][0];
                                                        if (materialOp(material, materialAmount, 0) == 9999 && hasRequiredCave(requiredCave)) {
                                                            materialOp(material, -materialAmount, 1);
                                                            addItem(recipe, 1);
                                                            crafted = true;
                                                        } else {
                                                            crafted = false;
                                                        }
                                                    }
                                                }
                                                // Stamina is taken only after a successful craft,
                                                // and the popup closes with a one-frame flash.
                                                if (crafted) {
                                                    game.stamina -= craftStaminaCost[itemIndex];
                                                    itemMenuOpen = false;
                                                    flashRed = true;
                                                }
                                                break;
                                            }
                                            // The discard stepper opens only when the slot holds
                                            // something, starting at 0 with the stock as its
                                            // limit.
                                            if (getItemCount(itemIndex, 2) > 0) {
                                                choosingAmount = true;
                                                maxAmount = getItemCount(itemIndex, 2);
                                                amount = 0;
                                            }
                                            break;
                                        }
                                        // First press opens the popup; usingMilk decides which of
                                        // the two labels and actions it offers.
                                        itemMenuOpen = true;
                                        if (itemIndex == 8) {
                                            usingMilk = true;
                                            break;
                                        }
                                        usingMilk = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Gathering fire: confirms the place, then the count, then stops the reel,
                        // then stores the find.
                        case 3:
                            switch (gatherState) {
                                case 0:
                                    gatherState = 1;
                                    // maxSearches is fixed from the stamina at this moment; 23
                                    // stamina allows 4.
                                    maxSearches = game.stamina / 5;
                                    switch (outingChoice) {
                                        case 1:
                                            // Material reels: place 0 shows materials 5 and 4 with
                                            // cut-off 25, place 1 materials 6 and 7 with 70, place
                                            // 2 materials 8, 9 and 10 with 40 and 80, the same
                                            // order as gatherTable.
                                            switch (gatherPlace) {
                                                case 0:
                                                    spinImages = new Image[2];
                                                    spinImages[0] = materialImages[5];
                                                    spinImages[1] = materialImages[4];
                                                    firstThreshold = 25;
                                                    break;
                                                case 1:
                                                    spinImages = new Image[2];
                                                    spinImages[0] = materialImages[6];
                                                    spinImages[1] = materialImages[7];
                                                    firstThreshold = 70;
                                                    break;
                                                case 2:
                                                    spinImages = new Image[3];
                                                    spinImages[0] = materialImages[8];
                                                    spinImages[1] = materialImages[9];
                                                    spinImages[2] = materialImages[10];
                                                    firstThreshold = 40;
                                                    secondThreshold = 80;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        // Explore reels: place 0 shows materials 2 and 3 with
                                        // cut-off 50, place 1 explore images 0 and 1 with 50,
                                        // place 2 explore images 2 and 3 with 30.
                                        case 2:
                                            switch (gatherPlace) {
                                                case 0:
                                                    spinImages = new Image[2];
                                                    spinImages[0] = materialImages[2];
                                                    spinImages[1] = materialImages[3];
                                                    firstThreshold = 50;
                                                    break;
                                                case 1:
                                                    spinImages = new Image[2];
                                                    spinImages[0] = exploreImages[0];
                                                    spinImages[1] = exploreImages[1];
                                                    firstThreshold = 50;
                                                    break;
                                                case 2:
                                                    spinImages = new Image[2];
                                                    spinImages[0] = exploreImages[2];
                                                    spinImages[1] = exploreImages[3];
                                                    firstThreshold = 30;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    // Fire during the accelerating reel (step 1) does nothing.
                                    switch (searchState) {
                                        case 0:
                                            // All stamina for the chosen count is spent up front,
                                            // 3 searches taking 15; a count of 0 does nothing.
                                            if (searchCount > 0) {
                                                game.stamina -= searchCount * 5;
                                                searchState = 1;
                                            }
                                            break;
                                        // Stops the reel and decides the find in one press.
                                        case 2: {
                                            searchState = 3;
                                            // Math.abs of nextInt() % 100 gives 0 to 99.
                                            int roll = Math.abs(GameView.random.nextInt() % 100);
                                            if (outingChoice == 1 && gatherPlace == 2) {
                                                // Three-way split for the mountain gathering spot:
                                                // at or below firstThreshold gives item 0, above it
                                                // up to secondThreshold gives item 1, and above
                                                // secondThreshold gives item 2. For example, with
                                                // 40/80 a roll of 55 finds item 1.
                                                if (roll > firstThreshold && roll <= secondThreshold) {
                                                    foundIndex = 1;
                                                    break;
                                                }
                                                if (roll > secondThreshold) {
                                                    foundIndex = 2;
                                                    break;
                                                }
                                                foundIndex = 0;
                                                break;
                                            }
                                            // Two-way split: a roll above the cut-off finds the
                                            // second entry, so on the beach with cut-off 25 a roll
                                            // of 30 finds material 4.
                                            if (roll > firstThreshold) {
                                                foundIndex = 1;
                                                break;
                                            }
                                            foundIndex = 0;
                                            break;
                                        }
                                        // Stores the find; after a partial store the next press
                                        // only resets.
                                        case 3:
                                            if (!storageFull) {
                                                // Storage in use is materials plus items, the same
                                                // total the status tabs show against capacity.
                                                int stored = game.countStoredMaterials() + game.countStoredItems();
                                                switch (outingChoice) {
                                                    case 1: {
                                                        // When the find does not fit, only the free space is
                                                        // added and storageFull keeps the result up; with
                                                        // capacity 20, 18 stored and 5 found, 2 are added.
                                                        if (stored + searchCount > game.getStorageCapacity()) {
                                                            int space = game.getStorageCapacity() - stored;
                                                            materialOp(gatherTable[gatherPlace][foundIndex << 1], space, 1);
                                                            storageFull = true;
                                                            break;
                                                        }
                                                        materialOp(gatherTable[gatherPlace][foundIndex << 1], searchCount, 1);
                                                        resetSearch();
                                                        break;
                                                    }
                                                    // Exploring: place 0 stores materials 2 or 3, place
                                                    // 1 adds troops, place 2 adds goats or material 0.
                                                    case 2:
                                                        switch (gatherPlace) {
                                                            case 0: {
                                                                if (stored + searchCount > game.getStorageCapacity()) {
                                                                    int space = game.getStorageCapacity() - stored;
                                                                    materialOp(foundIndex == 0 ? 2 : 3, space, 1);
                                                                    storageFull = true;
                                                                    break;
                                                                }
                                                                materialOp(foundIndex == 0 ? 2 : 3, searchCount, 1);
                                                                resetSearch();
                                                                break;
                                                            }
                                                            // foundIndex 0 adds monkeys (stat 6), 1 adds snakes
                                                            // (stat 7).
                                                            case 1: {
                                                                int troops;
                                                                // Troops are limited by getTroopCapacity rather than the
                                                                // material storage capacity.
                                                                if ((troops = game.getStat(6) + game.getStat(7)) + searchCount > game.getTroopCapacity()) {
                                                                    int space = game.getTroopCapacity() - troops;
                                                                    game.addStat(foundIndex == 0 ? 6 : 7, space);
                                                                    storageFull = true;
                                                                    break;
                                                                }
                                                                game.addStat(foundIndex == 0 ? 6 : 7, searchCount);
                                                                resetSearch();
                                                                break;
                                                            }
                                                            // foundIndex 0 adds goats to stat 1, any other find
                                                            // adds material 0 to storage.
                                                            case 2: {
                                                                if (foundIndex == 0) {
                                                                    int goats;
                                                                    // Goats are limited by getGoatCapacity.
                                                                    if ((goats = game.getStat(1)) + searchCount > game.getGoatCapacity()) {
                                                                        int space = game.getGoatCapacity() - goats;
                                                                        game.addStat(1, space);
                                                                        storageFull = true;
                                                                        break;
                                                                    }
                                                                    game.addStat(1, searchCount);
                                                                    resetSearch();
                                                                    break;
                                                                }
                                                                // Material 0 is limited by storage capacity like the
                                                                // other materials.
                                                                if (stored + searchCount > game.getStorageCapacity()) {
                                                                    materialOp(0, game.getStorageCapacity() - stored, 1);
                                                                    storageFull = true;
                                                                    break;
                                                                }
                                                                materialOp(0, searchCount, 1);
                                                                resetSearch();
                                                                break;
                                                            }
                                                            default:
                                                                break;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            }
                                            // Reached on the press after a partial store: the
                                            // leftover is dropped and the count screen returns.
                                            resetSearch();
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Cave menu fire: runs the chosen entry, opens the dig stepper for an
                        // upgradable node, or drinks milk from the tree.
                        case 4:
                            switch (caveMenuState) {
                                case 0:
                                    switch (caveMenuIndex) {
                                        case 0:
                                            caveMenuState = 1;
                                            break;
                                        case 1:
                                            sleep();
                                            mode = 5;
                                            break;
                                        case 2:
                                            saveStore.saveState(game);
                                            savedNotice = true;
                                            mode = 0;
                                            break;
                                        case 3:
                                            GameView.state = 10;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    if (!upgradedShown) {
                                        // Node 0 is excluded (hoveredCave > 0), so it never opens
                                        // the dig stepper.
                                        if (hoveredCave > 0) {
                                            if (game.performAction(hoveredCave, 0, 0) == 99999999) {
                                                caveMenuState = 2;
                                            }
                                        } else if (milkHovered && game.getStat(15) > 0 && game.stamina != game.maxStamina) {
                                            game.drinkMilk();
                                            flashRed = true;
                                        }
                                    }
                                    break;
                                // Digging needs a positive amount and a hovered node other than 0;
                                // performAction(cave, 3, amount) spends it, action 1 returning
                                // 99999999 shows the upgrade notice, and the stepper always closes
                                // back to the tree.
                                case 2:
                                    if (digStamina > 0 && hoveredCave > 0) {
                                        game.performAction(hoveredCave, 3, digStamina);
                                        if (game.performAction(hoveredCave, 1, 0) == 99999999) {
                                            upgradedShown = true;
                                        }
                                        digStamina = 0;
                                        caveMenuState = 1;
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
                break;
            // Back on key 21 is debounced, unlike code -11.
            case 21:
                if (fireKeyReady) {
                    back();
                }
                break;
            case 22:
                break;
            default:
                break;
        }

        // keys act once, then repeat after a short delay while held
        if (moveKeyReady) {
            // A press acts while ready and then clears readiness; the delay counts 1, 2, 3 over
            // the next frames and sets ready on the third, so a held key acts again four frames
            // after the first.
            moveKeyReady = keyStates == 0;
        } else {
            ++moveKeyDelay;
            if (moveKeyDelay > 2) {
                moveKeyDelay = 0;
                moveKeyReady = true;
            }
        }

        // The fire debounce follows the same four-frame timing, based on keyCode instead of
        // keyStates.
        if (fireKeyReady) {
            fireKeyReady = keyCode == 0;
            return;
        }

        ++fireKeyDelay;
        if (fireKeyDelay > 2) {
            fireKeyDelay = 0;
            fireKeyReady = true;
        }
    }

    /**
     * Returns to count selection after a result: count 0, a new limit from the remaining stamina,
     * the reel stopped at its starting offsets 36 px apart, and storageFull cleared.
     */
    private void resetSearch() {
        searchCount = 0;
        maxSearches = game.stamina / 5;
        spinOffsets[0] = -31;
        spinOffsets[1] = 5;
        spinOffsets[2] = 41;
        spinSpeed = 0;
        spinTick = 0;
        searchState = 0;
        storageFull = false;
    }

    /**
     * Back key: closes the innermost open layer first, changing one thing per press.
     */
    private void back() {
        switch (mode) {
            case 0:
                // The status screen opens only from plain walking. The hero's tile is saved so
                // returning restores it.
                if (!outingMenuOpen && !enemyAlert && !savedNotice && !noMushroom && !mushroomPrompt && !soilPrompt && !milkPrompt && !tutorial) {
                    mode = 2;
                    savedTileX = game.getTileX();
                    savedTileY = game.getTileY();
                    return;
                }
                // During the tutorial the outing menu cannot be closed.
                if (outingMenuOpen) {
                    if (!tutorial) {
                        outingMenuOpen = false;
                        return;
                    }
                    break;
                }
                if (soilPrompt) {
                    soilPrompt = false;
                    soilAmount = 0;
                    return;
                }
                if (mushroomPrompt) {
                    mushroomPrompt = false;
                    mushroomChoice = 0;
                    return;
                }
                if (milkPrompt) {
                    milkPrompt = false;
                    milkYes = true;
                    return;
                }
                break;
            // Back is ignored during a door transition.
            case 1:
                return;
            // From the tab bar back leaves to walking and restores the hero tile; inside a tab it
            // closes a popup or stepper, or returns focus to the tab bar.
            case 2:
                if (tabBarFocused) {
                    mode = 0;
                    game.setTilePosition(savedTileX, savedTileY);
                    return;
                }
                // statusTab decides which popup is checked first, so back inside a tab never
                // affects another tab's state.
                switch (statusTab) {
                    case 0:
                        tabBarFocused = true;
                        return;
                    case 1:
                        if (troopListFocused) {
                            if (releasePrompt) {
                                releasePrompt = false;
                                return;
                            }
                            tabBarFocused = true;
                            return;
                        }
                        troopListFocused = true;
                        return;
                    case 2:
                        if (discardMenuOpen) {
                            if (choosingAmount) {
                                choosingAmount = false;
                                amount = 0;
                                return;
                            }
                            discardMenuOpen = false;
                            return;
                        }
                        tabBarFocused = true;
                        return;
                    case 3:
                        if (itemMenuOpen) {
                            if (choosingAmount) {
                                choosingAmount = false;
                                amount = 0;
                                return;
                            }
                            itemMenuOpen = false;
                            return;
                        }
                        tabBarFocused = true;
                        break;
                    default:
                        break;
                }
                break;
            // Gathering can only be left while choosing a place or a count, and leaving from the
            // count goes straight to walking; back during the reel or the result is ignored.
            case 3:
                switch (gatherState) {
                    case 0:
                        mode = 0;
                        return;
                    // While the count is being chosen back drops the count and leaves; no stamina
                    // has been spent yet.
                    case 1:
                        switch (searchState) {
                            case 0:
                                mode = 0;
                                searchCount = 0;
                                return;
                            default:
                                return;
                        }
                    default:
                        break;
                }
                return;
            // Cave menu: the list leaves to walking, the tree leaves to walking unless the upgrade
            // notice is showing, and the dig stepper returns to the tree.
            case 4:
                switch (caveMenuState) {
                    case 0:
                        mode = 0;
                        return;
                    case 1:
                        if (!upgradedShown) {
                            caveMenuState = 0;
                            mode = 0;
                            return;
                        }
                        break;
                    // Cancelling the dig stepper resets the amount and returns to the tree.
                    case 2:
                        digStamina = 0;
                        caveMenuState = 1;
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Draws a grid of icons with their counts at +21, +19: kind 0 is the 11 materials, four per
     * row 30 px apart, and kind 1 the 9 items, three per row 46 px apart, both with rows 35 px
     * apart to match the highlight rectangles in paint.
     */
    private void drawGrid(Graphics graphics, int x, int y, int kind) {
        switch (kind) {
            case 0:
                for (int i = 0; i < materialImages.length; ++i) {
                    graphics.drawImage(materialImages[i], x + i % 4 * 30, y + i / 4 * 35, 0);
                    GameView.drawNumber(graphics, materialOp(i, 0, 2), x + i % 4 * 30 + 21, y + i / 4 * 35 + 19, true);
                }
                return;
            case 1:
                // Nine slots, the length of itemImages, with counts from getItemCount so the milk
                // slot shows stat 15.
                for (int i = 0; i < 9; ++i) {
                    graphics.drawImage(itemImages[i], x + i % 3 * 46, y + i / 3 * 35, 0);
                    GameView.drawNumber(graphics, getItemCount(i, 2), x + i % 3 * 46 + 21, y + i / 3 * 35 + 19, true);
                }
                break;
            default:
                break;
        }
    }
}
