import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.Test;

import javax.microedition.media.Player;

/** One test per job of ../shared/JOBS.md, each driven through GameView's state machine by keys. */
public class JobsTest {
	@AfterClass
	public static void end() throws Exception {
		Emu.stop();
	}

	/** Job 1: logos (20), loading (19), the music prompt (7), the sliding title (1, 6), any key opens the menu. */
	@Test
	public void start() throws Exception {
		Emu.fresh();
		Emu.start();
		// Asserted at once: start() returns as soon as the view is shown, while the logos are
		// still up.
		assertEquals(20, GameView.state);
		Emu.until("loading", () -> GameView.state == 19);
		Emu.until("music prompt", () -> GameView.state == 7);
		Emu.key(Emu.BACK); // left soft: music off
		// The answer to the music prompt takes effect on the key press, before the title appears.
		assertTrue(GameView.soundOff);
		Emu.until("title", () -> GameView.state == 6);
		// Key code 50 stands for any key; the title does not check which one.
		Emu.key(50);
		Emu.until("main menu", () -> GameView.state == 0);
		// With no save the cursor starts on the first entry; with a save it starts on 继续游戏 (index
		// 1, as continueGame checks).
		assertEquals(0, Emu.i(Emu.view, "menuPage"));
		assertEquals(0, Emu.i(Emu.view, "mainMenuIndex"));
	}

	/** Job 2: 开始游戏 on a free slot runs the intro and story, then opens the cave with the tutorial. */
	@Test
	public void newGame() throws Exception {
		Emu.fresh();
		Emu.menu(21);
		Emu.key(Emu.OK);
		assertEquals(3, Emu.i(Emu.view, "menuPage"));
		Emu.key(Emu.DOWN); // slot 2
		Emu.key(Emu.OK);
		// State 16 is entered on the same confirm; 15 (the intro) follows on its own.
		assertEquals(16, GameView.state);
		Emu.until("intro", () -> GameView.state == 15);
		// The story is dialogue, so it needs talkUntil to press down through it.
		Emu.talkUntil("the cave", () -> GameView.state == 4 && Emu.caveScreen() != null);
		assertEquals(3, Emu.i(GameView.class, "screenMode"));
		// currentSlot counts from 1: the second slot entry gives 2.
		assertEquals(2, ((SaveStore) Emu.get(Emu.view, "saveData")).currentSlot);
		// A new game starts on day 1 (stat 0).
		assertEquals(1, Emu.world().getStat(0));
		assertTrue((Boolean) Emu.get(Emu.caveScreen(), "tutorial"));
	}

	/** Job 3: 继续游戏 shows the saved day, ignores an empty slot and loads an occupied one into the cave. */
	@Test
	public void continueGame() throws Exception {
		Emu.fresh();
		// Slot 2, day 9, stat 6 set to 3.
		Emu.save(2, 9, 6, 3);
		Emu.menu(21);
		assertEquals(1, Emu.i(Emu.view, "mainMenuIndex"));
		Emu.key(Emu.OK);
		assertEquals(4, Emu.i(Emu.view, "menuPage"));
		// One day per slot; 0 marks the empty slot 1.
		assertArrayEquals(new int[] {0, 9}, (int[]) Emu.get(Emu.view, "saveCounts"));
		Emu.key(Emu.OK); // slot 1 is empty
		// Confirming an empty slot keeps the main menu.
		assertEquals(0, GameView.state);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK);
		Emu.until("the cave", () -> GameView.state == 4 && Emu.i(GameView.class, "screenMode") == 3);
		assertEquals(9, Emu.world().getStat(0));
		assertEquals(3, Emu.world().getStat(6));
		assertFalse((Boolean) Emu.get(Emu.caveScreen(), "tutorial"));
	}

	/** Job 4: 游戏帮助 pages through helpTexts both ways and goes back to the menu. */
	@Test
	public void help() throws Exception {
		Emu.fresh();
		Emu.menu(21);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK);
		assertEquals(1, Emu.i(Emu.view, "menuPage"));
		// Help pages move one per key: RIGHT from page 0 gives 1, then LEFT gives 0 and wraps to
		// 4.
		Emu.key(Emu.RIGHT);
		assertEquals(1, Emu.i(Emu.view, "helpPage"));
		Emu.key(Emu.LEFT);
		Emu.key(Emu.LEFT);
		assertEquals(4, Emu.i(Emu.view, "helpPage"));
		Emu.key(Emu.BACK);
		assertEquals(0, Emu.i(Emu.view, "menuPage"));
		// Leaving help resets the page, so the next visit starts at page 0.
		assertEquals(0, Emu.i(Emu.view, "helpPage"));
	}

	/** Job 5: 关于我们 scrolls the credits and goes back to the menu. */
	@Test
	public void about() throws Exception {
		Emu.fresh();
		Emu.menu(21);
		for (int i = 0; i < 3; i++) Emu.key(Emu.DOWN);
		Emu.key(Emu.OK);
		assertEquals(2, Emu.i(Emu.view, "menuPage"));
		Emu.hold(Emu.DOWN, "scroll", () -> Emu.i(Emu.view, "helpScroll") >= 20);
		Emu.key(Emu.BACK);
		assertEquals(0, Emu.i(Emu.view, "menuPage"));
		// Leaving the credits resets the scroll to 0.
		assertEquals(0, Emu.i(Emu.view, "helpScroll"));
	}

	/** Job 6: 退出游戏 destroys the MIDlet and notifies the platform; the game loop ends. */
	@Test
	public void exit() throws Exception {
		Emu.fresh();
		Emu.menu(21);
		Thread loop = (Thread) Emu.get(Emu.view, "gameThread");
		for (int i = 0; i < 4; i++) Emu.key(Emu.DOWN);
		assertEquals(4, Emu.i(Emu.view, "mainMenuIndex"));
		// OK on 退出游戏 is enough for the MIDlet to destroy itself, so this press is never released.
		Emu.press(Emu.OK);
		// Only press, not key(): key() waits for more frames after the press, and no frames come
		// once the loop has ended, so it would time out.
		loop.join(5000);
		assertFalse(loop.isAlive());
		assertFalse(GameView.running);
		assertTrue(Emu.destroyed > 0);
	}

	/** Job 7: walking room 0, through the door of a dug cave and back; a stone blocks an undug one; the monkey's bubble; the mushroom prompt. */
	@Test
	public void caveRooms() throws Exception {
		Emu.cave(5, 4, 1, 14, 2, 43, 10); // 仓库 dug, 养殖 not; two mushrooms; stamina 10
		CaveScreen c = Emu.caveScreen();
		GameScreen g = Emu.world();
		Emu.hold(Emu.UP, "row 2", () -> g.getTileY() == 2);
		Emu.hold(Emu.RIGHT, "the 仓库 cave", () -> Emu.i(c, "room") == 3);
		// After a door the room changes before walking resumes; keys sent earlier would be lost.
		Emu.until("walking", () -> Emu.i(c, "mode") == 0);
		assertEquals(1, g.getTileX());
		Emu.hold(Emu.LEFT, "room 0", () -> Emu.i(c, "room") == 0);
		Emu.until("walking", () -> Emu.i(c, "mode") == 0);
		// Walking left is stopped by the stone at column 1; holding 10 more frames must leave both
		// the room and the column unchanged.
		Emu.hold(Emu.LEFT, "the stone", () -> g.getTileX() == 1);
		Emu.holdFrames(Emu.LEFT, 10);
		assertEquals(0, Emu.i(c, "room"));
		assertEquals(1, g.getTileX());
		Emu.key(Emu.DOWN); // face the monkey below
		assertTrue((Boolean) Emu.get(c, "nearNpc"));
		assertEquals(0, Emu.i(c, "npcIndex"));
		Emu.hold(Emu.RIGHT, "column 5", () -> g.getTileX() == 5);
		Emu.hold(Emu.DOWN, "the archer", () -> (Boolean) Emu.get(c, "nearNpc"));
		assertEquals(1, Emu.i(c, "npcIndex"));
		Emu.key(Emu.OK);
		assertTrue((Boolean) Emu.get(c, "mushroomPrompt"));
		Emu.key(Emu.OK);
		assertFalse((Boolean) Emu.get(c, "mushroomPrompt"));
		// One mushroom gives 5 stamina: 10 becomes 15, and the mushroom count goes from 2 to 1.
		assertEquals(15, g.stamina);
		assertEquals(1, g.getStat(14));
		// the rooms come whole when the stream gives them a few bytes a read
		ClassLoader l = Emu.trickling();
		// These classes come from the trickling loader, so they are distinct from GameScreen and
		// CaveScreen here; casting them would throw ClassCastException, hence Object and
		// reflection.
		Object game = Emu.make(l, "GameScreen", Emu.image("/hero_s.png"), Emu.image("/hero_t.png"));
		// The five nulls fill CaveScreen's remaining constructor parameters; only loadMapData is
		// exercised.
		Object rooms = Emu.make(l, "CaveScreen", game, null, null, null, null, null);
		// Rooms 0 and 1, read through the normal stream and through the capped one, must be equal
		// cell for cell.
		for (int i = 0; i < 2; i++) assertArrayEquals((int[][]) Emu.call(c, "loadMapData", i), (int[][]) Emu.call(rooms, "loadMapData", i));
	}

	/** Job 8: the cave menu digs the 养殖 cave to level 1 with stamina, then 休息 ends the day; day 7 raises the alert. */
	@Test
	public void caveMenu() throws Exception {
		Emu.cave(6, 1, 2, 4, 1, 43, 25); // two goats, 仓库 level 1, stamina 25; 40 already dug into 养殖 (cost 55)
		GameScreen g = Emu.world();
		CaveScreen c = Emu.caveMenu();
		Emu.key(Emu.OK); // 挖掘洞穴
		assertEquals(1, Emu.i(c, "caveMenuState"));
		Emu.hold(Emu.LEFT, "the 养殖 node", () -> Emu.i(c, "hoveredCave") == 1);
		Emu.key(Emu.OK);
		assertEquals(2, Emu.i(c, "caveMenuState"));
		Emu.key(Emu.UP); // wraps to all stamina: 25
		assertEquals(25, Emu.i(c, "digStamina"));
		Emu.key(Emu.OK);
		assertEquals(1, g.getStat(37));
		assertEquals(0, g.bankedAmounts[1]);
		assertEquals(10, g.stamina); // 40 + 25 = 65 against 55: 10 back
		assertTrue((Boolean) Emu.get(c, "upgradedShown"));
		// The upgrade notice clears by itself; keys sent while it shows could be swallowed.
		Emu.until("notice gone", () -> !(Boolean) Emu.get(c, "upgradedShown"));
		Emu.key(Emu.BACK);
		assertEquals(0, Emu.i(c, "mode"));
		Emu.key(Emu.OK); // still beside the monkey
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK); // 休息
		assertEquals(5, Emu.i(c, "mode"));
		// Resting moves day 6 to day 7; day 7 is an invasion day, so the alert follows.
		Emu.until("the next day", () -> g.getStat(0) == 7);
		assertEquals(g.maxStamina, g.stamina);
		assertEquals(6, g.getStat(14));
		assertEquals(2, g.getStat(15)); // a milk per goat
		// State 13 is reached without a key once the rest ends.
		Emu.until("the alert opens deployment", () -> GameView.state == 13);
	}

	/** Job 16: 记录 in the cave writes the slot; back at the title 继续游戏 shows its day and loads it back. */
	@Test
	public void saveAndLoad() throws Exception {
		Emu.cave(4, 6, 2, 27, 3);
		GameScreen g = Emu.world();
		g.stats[36] = 7; // soil brought in during play
		GameScreen.slots[0] = new int[] {1, 5, 6};
		g.stamina = 12;
		CaveScreen c = Emu.caveMenu();
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK); // 记录
		assertTrue((Boolean) Emu.get(c, "savedNotice"));
		Emu.until("notice gone", () -> !(Boolean) Emu.get(c, "savedNotice"));
		Emu.key(Emu.OK);
		for (int i = 0; i < 3; i++) Emu.key(Emu.DOWN);
		Emu.key(Emu.OK); // 返回标题
		Emu.until("title menu", () -> GameView.state == 0);
		// The static slots are emptied so that the check at the end proves they came back from the
		// save.
		GameScreen.slots = new int[20][3];
		Emu.key(Emu.OK);
		// Slot 1 now holds day 4 and slot 2 is empty.
		assertArrayEquals(new int[] {4, 0}, (int[]) Emu.get(Emu.view, "saveCounts"));
		Emu.key(Emu.OK);
		Emu.until("the cave", () -> GameView.state == 4 && Emu.i(GameView.class, "screenMode") == 3);
		GameScreen loaded = Emu.world();
		// Loading builds a new GameScreen instead of reusing the one that was saved.
		assertNotSame(g, loaded);
		assertEquals(7, loaded.getStat(36));
		assertEquals(2, loaded.getStat(6));
		assertEquals(3, loaded.getStat(27));
		assertEquals(12, loaded.stamina);
		assertEquals(40, loaded.bankedAmounts[1]);
		assertArrayEquals(new int[] {1, 5, 6}, GameScreen.slots[0]);
	}

	/** Job 9: the status tabs: release a monkey; items: a craft refused for stamina, milk used, 泥墙 crafted by recipe. */
	@Test
	public void statusTabs() throws Exception {
		Emu.cave(5, 6, 2, 36, 3, 8, 1, 15, 1, 43, 2); // 2 monkeys, 3 soil, 建设 cave, 1 milk, stamina 2
		GameScreen g = Emu.world();
		CaveScreen c = Emu.caveScreen();
		Emu.key(Emu.BACK);
		assertEquals(2, Emu.i(c, "mode"));
		assertEquals(0, Emu.i(c, "statusTab"));
		Emu.key(Emu.RIGHT); // 部队
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK);
		assertTrue((Boolean) Emu.get(c, "releasePrompt"));
		Emu.key(Emu.OK);
		assertEquals(1, g.getStat(6));
		Emu.key(Emu.BACK);
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.RIGHT); // 道具
		assertEquals(3, Emu.i(c, "statusTab"));
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		assertEquals(3, Emu.i(c, "itemIndex")); // 泥墙: 2 soil, 建设 cave, 3 stamina
		// The craft is refused with 2 stamina against the 3 needed: stats stay as they were and
		// the item menu stays open.
		Emu.key(Emu.OK);
		Emu.key(Emu.OK);
		assertEquals(0, g.getStat(29));
		assertEquals(3, g.getStat(36));
		assertTrue((Boolean) Emu.get(c, "itemMenuOpen"));
		Emu.key(Emu.BACK);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		assertEquals(8, Emu.i(c, "itemIndex")); // 羊奶
		Emu.key(Emu.OK);
		Emu.key(Emu.OK);
		// One milk gives 20 stamina: 2 becomes 22.
		assertEquals(22, g.stamina);
		assertEquals(0, g.getStat(15));
		Emu.key(Emu.UP);
		Emu.key(Emu.LEFT);
		Emu.key(Emu.LEFT);
		assertEquals(3, Emu.i(c, "itemIndex"));
		Emu.key(Emu.OK);
		Emu.key(Emu.OK);
		// 泥墙 now crafts: one wall, soil 3 to 1, stamina 22 to 19.
		assertEquals(1, g.getStat(29));
		assertEquals(1, g.getStat(36));
		assertEquals(19, g.stamina);
	}

	/** Job 10: from the exit, 去采集 at the beach finds two of its materials for 10 stamina; 去探险 in the forest finds troops. */
	@Test
	public void outings() throws Exception {
		Emu.cave(5, 4, 1, 5, 1, 43, 25); // 仓库 (50 storage), 休息 (8 troops)
		GameScreen g = Emu.world();
		CaveScreen c = Emu.caveScreen();
		Emu.hold(Emu.UP, "the exit", () -> (Boolean) Emu.get(c, "outingMenuOpen"));
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK); // 去采集
		assertEquals(3, Emu.i(c, "mode"));
		Emu.key(Emu.OK); // 去海滩
		assertEquals(5, Emu.i(c, "maxSearches"));
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK);
		// The second choice below the first costs 10 stamina: 25 becomes 15.
		assertEquals(15, g.stamina);
		Emu.until("the roll", () -> Emu.i(c, "searchState") == 2);
		Emu.key(Emu.OK);
		assertEquals(3, Emu.i(c, "searchState"));
		Emu.key(Emu.OK);
		// Two finds, split in any way between the two materials.
		assertEquals(2, g.getStat(19) + g.getStat(20)); // 贝壳 or 空罐头
		assertEquals(0, Emu.i(c, "searchState"));
		Emu.key(Emu.BACK);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK); // 去探险
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK); // 去树林
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK);
		Emu.until("the roll", () -> Emu.i(c, "searchState") == 2);
		Emu.key(Emu.OK);
		Emu.key(Emu.OK);
		assertEquals(1, g.getStat(6) + g.getStat(7)); // a monkey or a snake
		// The forest outing took 5 more: 15 becomes 10.
		assertEquals(10, g.stamina);
	}

	/** Job 11: 去战场 opens the outside map; the hero lays a mine, switches with 1 to the mud wall, lays and lifts it, and goes back to the cave. */
	@Test
	public void minesAndWalls() throws Exception {
		Emu.cave(5, 27, 2, 29, 1);
		GameScreen g = Emu.world();
		CaveScreen c = Emu.caveScreen();
		Emu.hold(Emu.UP, "the exit", () -> (Boolean) Emu.get(c, "outingMenuOpen"));
		Emu.key(Emu.OK); // 去战场
		Emu.until("the outside map", () -> GameView.state == 4 && Emu.i(GameView.class, "screenMode") == 1);
		// the map and its pathing maps come whole when the stream gives them a few bytes a read
		Object v = Emu.make(Emu.trickling(), "GameView", (Object) null);
		assertArrayEquals((int[]) Emu.call(Emu.view, "loadMapData"), (int[]) Emu.call(v, "loadMapData"));
		for (int i = 0; i < 2; i++) assertArrayEquals((int[]) Emu.call(Emu.view, "loadStateMap", i), (int[]) Emu.call(v, "loadStateMap", i));
		int stamina = g.stamina;
		Emu.key(Emu.OK);
		Emu.until("laid", () -> GameScreen.countSlots() == 1);
		// A slot row is {type, tile x, tile y}: here type 1 at (21,2).
		assertArrayEquals(new int[] {1, 21, 2}, GameScreen.slots[0]);
		assertEquals(1, g.getStat(27));
		// Laying costs 5 stamina.
		assertEquals(stamina - 5, g.stamina);
		Emu.hold(Emu.DOWN, "two tiles down", () -> g.getTileY() == 4);
		// Key code 49 cycles the item to lay; two presses select type 2.
		Emu.key(49);
		Emu.key(49);
		assertEquals(2, Emu.i(Emu.view, "placeItemType")); // 泥墙
		Emu.key(Emu.OK);
		Emu.until("wall laid", () -> GameScreen.countSlots() == 2);
		assertArrayEquals(new int[] {3, 21, 4}, GameScreen.slots[1]);
		assertEquals(0, g.getStat(29));
		Emu.key(Emu.OK); // on the wall: lift it
		Emu.until("wall lifted", () -> GameScreen.countSlots() == 1);
		assertEquals(1, g.getStat(29));
		Emu.key(Emu.BACK);
		Emu.key(Emu.LEFT);
		Emu.key(Emu.OK); // 是否返回山洞？ 是
		Emu.until("the cave", () -> GameView.state == 4 && Emu.i(GameView.class, "screenMode") == 3);
		// The laid mine stays in the static slots after returning to the cave.
		assertArrayEquals(new int[] {1, 21, 2}, GameScreen.slots[0]);
	}

	/** Job 12: deployment on day 3 with an alarm: the hero is required, a monkey and a snake in shell armour are placed, one removed, the attack confirmed. */
	@Test
	public void deployment() throws Exception {
		Emu.deployment(3, 6, 2, 7, 1, 32, 1, 26, 1);
		GameScreen g = Emu.world();
		assertEquals(0, g.getStat(26)); // the alarm was used up by the alert
		Emu.key(Emu.BACK);
		// Confirming with no hero placed is refused with a message that clears by itself.
		assertTrue((Boolean) Emu.get(Emu.view, "noMainHero")); // no hero yet
		Emu.until("message gone", () -> !(Boolean) Emu.get(Emu.view, "noMainHero"));
		Emu.key(Emu.OK);
		Emu.key(Emu.OK); // the hero at (20,2)
		assertTrue(g.findHeroEntry() >= 0);
		Emu.cursorTo(21, 2);
		Emu.key(Emu.OK);
		Emu.key(Emu.RIGHT); // monkey
		Emu.key(Emu.OK);
		Emu.key(Emu.OK);
		// Placing takes the unit from stock: monkeys go from 2 to 1.
		assertEquals(1, g.getStat(6));
		Emu.cursorTo(22, 2);
		Emu.key(Emu.OK);
		for (int i = 0; i < 5; i++) Emu.key(Emu.RIGHT); // snake in 贝甲
		Emu.key(Emu.OK);
		Emu.key(Emu.OK);
		// The snake and the 贝甲 are both used up by the placement.
		assertEquals(0, g.getStat(7));
		assertEquals(0, g.getStat(32));
		Emu.cursorTo(21, 2);
		Emu.key(Emu.OK);
		Emu.key(Emu.LEFT);
		Emu.key(Emu.OK); // 要重置吗? 是
		// Removing the monkey returns it to stock and frees its tile.
		assertEquals(2, g.getStat(6));
		assertEquals(-1, g.findDeployment(21, 2));
		Emu.key(Emu.BACK);
		Emu.key(Emu.LEFT);
		Emu.key(Emu.OK);
		Emu.until("battle", () -> Emu.i(GameView.class, "screenMode") == 2);
		Unit[] units = (Unit[]) Emu.get(Emu.view, "units");
		// Hero and snake only; the monkey was removed before the attack.
		assertEquals(2, units.length);
		Unit snake = units[0] == g ? units[1] : units[0];
		assertTrue(units[0] == g || units[1] == g);
		// The placed snake is a Hero of unitType 1.
		assertTrue(snake instanceof Hero);
		assertEquals(1, snake.unitType);
		// day 3: three invaders of kind 0, at the alarm's spawn far from the cave
		Unit[] enemies = (Unit[]) Emu.get(Emu.view, "enemies");
		assertEquals(3, enemies.length);
		// All three invaders are spawned at once; none are left pending.
		assertEquals(0, Emu.i(Emu.view, "pendingSpawn"));
		for (Unit e : enemies) assertEquals(0, e.unitType);
		assertEquals(19, enemies[0].homeTileX);
		assertEquals(19, enemies[0].homeTileY);
	}

	/** Job 13: the day-3 wave against a veteran hero who turns to the nearest invader and strikes; the won wave goes back to the cave and the day's radio story. */
	@Test
	public void battle() throws Exception {
		Emu.deployment(3, 38, 2);
		Emu.cursorTo(7, 12); // the hero meets the invaders where they land
		Emu.heroAndAttack();
		GameScreen g = Emu.world();
		Unit[] enemies = (Unit[]) Emu.get(Emu.view, "enemies");
		assertEquals(3, enemies.length);
		assertEquals(0, enemies[0].unitType);
		// Without an alarm the invaders land at column 4; with one (the deployment test) they land
		// at (19,19).
		assertEquals(4, enemies[0].homeTileX);
		// The hero turns to the nearest invader, walks up to it when none is in reach, and strikes.
		long end = System.currentTimeMillis() + 120000;
		// The loop also ends if the game leaves state 4, so a lost wave fails on the assertions
		// below instead of hanging.
		while (!(Boolean) Emu.get(Emu.view, "waveDone") && GameView.state == 4) {
			assertTrue("the wave ends", System.currentTimeMillis() < end);
			Unit near = null;
			for (Unit e : enemies) {
				if (!e.dead && (near == null || g.distanceSquaredTo(e.getCenterX(), e.getCenterY()) < g.distanceSquaredTo(near.getCenterX(), near.getCenterY()))) near = e;
			}
			// All invaders are dead; wait for the game to set waveDone.
			if (near == null) {
				Emu.frames(2);
				continue;
			}
			int d = g.getDirectionTo(near);
			// Directions map to keys as 2 up, 4 left, 32 right, anything else down; a key is sent
			// only to turn or to pick a target.
			if (d != g.state || g.target == null) Emu.key(d == 2 ? Emu.UP : d == 4 ? Emu.LEFT : d == 32 ? Emu.RIGHT : Emu.DOWN);
			Emu.key(Emu.OK);
		}
		for (Unit e : enemies) assertTrue(e.dead);
		// The day's radio story is dialogue, and stat 40 becomes 1 once it is told.
		Emu.talkUntil("the cave and the story", () -> GameView.state == 4 && Emu.i(GameView.class, "screenMode") == 3 && g.getStat(40) == 1);
		// Winning the wave keeps the day at 3.
		assertEquals(3, g.getStat(0));
		assertEquals(2, g.getStat(38)); // day 3 promotes nobody
	}

	/** Job 14: the battle menu resumes, sets minimap and life bars, shows help and returns to the title. */
	@Test
	public void battleMenu() throws Exception {
		Emu.deployment(3);
		Emu.heroAndAttack();
		GameScreen g = Emu.world();
		// Key 49 cycles the weapon 0, 1, 2 and back to 0.
		Emu.key(49);
		assertEquals(1, g.selectedWeapon);
		Emu.key(49);
		Emu.key(49);
		assertEquals(0, g.selectedWeapon);
		// Key 48 toggles the map overview.
		Emu.key(48);
		assertTrue((Boolean) Emu.get(Emu.view, "mapOverview"));
		Emu.key(48);
		assertFalse((Boolean) Emu.get(Emu.view, "mapOverview"));
		Emu.key(Emu.BACK);
		// BACK in battle opens the battle menu (screenMode 5); OK on its first entry resumes.
		assertEquals(5, Emu.i(GameView.class, "screenMode"));
		Emu.key(Emu.OK); // 继续游戏
		assertEquals(2, Emu.i(GameView.class, "screenMode"));
		Emu.key(Emu.BACK);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK); // 游戏设置
		assertEquals(1, Emu.i(Emu.view, "optionPage"));
		Emu.key(Emu.RIGHT);
		assertEquals(1, Emu.i(Emu.view, "minimapSetting")); // minimap 右上
		Emu.key(Emu.DOWN);
		Emu.key(Emu.RIGHT);
		assertEquals(1, Emu.i(Emu.view, "healthBarSetting")); // life bars 关闭
		Emu.key(Emu.BACK);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK); // 游戏帮助
		assertEquals(2, Emu.i(Emu.view, "optionPage"));
		Emu.key(Emu.BACK);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK); // 返回标题
		Emu.until("title menu", () -> GameView.state == 0);
	}

	/** Job 15: with music on the title tune plays and the cave starts its own; with music off nothing is ever played. */
	@Test
	public void music() throws Exception {
		Emu.fresh();
		Emu.save(1, 5);
		Emu.menu(Emu.SOFT2); // 开启音乐吗? yes
		Player title = (Player) Emu.get(GameView.class, "musicPlayer");
		assertNotNull(title);
		assertEquals(Player.STARTED, title.getState());
		Emu.key(Emu.OK);
		Emu.key(Emu.OK);
		// The cave replaces the title player with its own; wait until the new one exists.
		Emu.until("the cave's tune", () -> GameView.state == 4 && Emu.get(GameView.class, "musicPlayer") != null);
		Player cave = (Player) Emu.get(GameView.class, "musicPlayer");
		assertNotSame(title, cave);
		// The title player is closed, not merely stopped.
		assertEquals(Player.CLOSED, title.getState());
		assertEquals(Player.STARTED, cave.getState());

		// cave() goes through fresh(), which clears soundOff, and then answers the prompt with
		// music off.
		Emu.cave(5); // music off
		assertTrue(GameView.soundOff);
		// With music off no player is ever created.
		assertNull(Emu.get(GameView.class, "musicPlayer"));
	}
}
