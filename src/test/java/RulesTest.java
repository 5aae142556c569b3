import static org.junit.Assert.*;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules and error paths the jobs rest on. */
public class RulesTest {
	@BeforeClass
	public static void emulator() {
		// Tests that never call fresh() still need the device for images and record stores.
		Emu.init();
	}

	@AfterClass
	public static void end() throws Exception {
		Emu.stop();
	}

	/** The record is the used flag, 44 stats, 20x3 placed items and 10 dig banks; it loads back into a fresh GameScreen; an empty or missing slot loads nothing. */
	@Test
	public void saveFormatRoundTrip() throws Exception {
		Emu.fresh();
		GameScreen g = Emu.save(2, 17, 38, 2, 6, 4, 29, 3);
		// Changed after the first save, then saved again below through a new SaveStore.
		g.bankedAmounts[4] = 33;
		GameScreen.slots[19] = new int[] {4, 8, 9};
		g.stamina = 21;
		SaveStore s = new SaveStore();
		s.currentSlot = 2;
		s.saveState(g);
		// slotUsed counts from 0, so slot 2 is index 1.
		assertArrayEquals(new boolean[] {false, true}, s.slotUsed);
		assertEquals(17, s.slotDays[1]);
		RecordStore rs = RecordStore.openRecordStore("wwj1", false);
		// One used-flag byte plus 114 ints (44 stats, 60 slot values, 10 banks): 1 + 4 * 114 = 457
		// bytes.
		assertEquals(1 + 4 * (44 + 60 + 10), rs.getRecordSize(2));
		rs.closeRecordStore();

		// Cleared so that the check below proves the slots were loaded back.
		GameScreen.slots = new int[20][3];
		GameScreen back = Emu.newWorld();
		SaveStore r = new SaveStore();
		r.currentSlot = 2;
		r.loadState(back);
		assertArrayEquals(g.stats, back.stats);
		assertEquals(21, back.stamina);
		assertEquals(33, back.bankedAmounts[4]);
		assertArrayEquals(new int[] {4, 8, 9}, GameScreen.slots[19]);
		assertEquals(1400, back.maxHealth); // rank 2 stats applied
		assertEquals(29 + 5 + 6, back.maxStamina);

		GameScreen none = Emu.newWorld();
		r.currentSlot = 1;
		r.loadState(none);
		// A new GameScreen has no stats until newGame or a load fills them.
		assertNull(none.stats);
		assertFalse(r.slotUsed[0]);
		r.currentSlot = 4; // no such record: nothing loads, and nothing throws
		r.loadState(none);
		assertNull(none.stats);
	}

	/** Digging: locked caves refuse, a short bank keeps what was paid, a full bank upgrades and refunds the surplus, the last level refuses. */
	@Test
	public void digCostsAndRequirements() {
		GameScreen g = Emu.newWorld();
		g.newGame();
		// performAction returns these two sentinels for yes and no; any other value is an amount.
		final int YES = 99999999, NO = 99999998;
		assertEquals(NO, g.performAction(3, 0, 0)); // 休息 needs day 7
		assertEquals(NO, g.performAction(5, 0, 0)); // 训练 needs 休息
		g.stats[0] = 7;
		g.checkUnlock();
		assertEquals(YES, g.performAction(3, 0, 0));
		assertEquals(55, g.performAction(1, 4, 0));
		g.stamina = 29;
		// Argument 3 pays the given stamina into the bank: 29 - 20 leaves 9.
		g.performAction(1, 3, 20);
		// Argument 1 tries the upgrade, which is refused while the bank is short.
		assertEquals(NO, g.performAction(1, 1, 0));
		assertEquals(20, g.performAction(1, 2, 0));
		assertEquals(9, g.stamina);
		assertEquals(0, g.getStat(37));
		g.stamina = 29;
		g.performAction(1, 3, 29);
		g.performAction(1, 3, 0);
		g.stamina = 29;
		g.performAction(1, 3, 29); // 20 + 29 + 29 = 78 against 55
		assertEquals(YES, g.performAction(1, 1, 0));
		assertEquals(1, g.getStat(37));
		// 78 - 55 = 23 stamina is given back.
		assertEquals(23, g.stamina);
		assertEquals(120, g.performAction(1, 4, 0));
		g.stats[37] = 2;
		// Level 2 is the last, so digging further is refused.
		assertEquals(NO, g.performAction(1, 0, 0));
	}

	/** Laying on the outside map costs 5 stamina; with 4 or less a milk is drunk first, without milk or the item nothing is laid, and never more than 20. */
	@Test
	public void placementLimits() {
		GameScreen g = Emu.newWorld();
		g.newGame();
		g.setTilePosition(5, 5);
		g.stamina = 4;
		g.stats[27] = 1;
		g.handleAction(0, 20, 0);
		assertEquals(0, g.action); // too tired, no milk
		g.stats[15] = 1;
		g.handleAction(0, 20, 0);
		// With 4 stamina the milk is drunk first: 4 + 20 - 5 = 19.
		assertEquals(12, g.action);
		assertEquals(19, g.stamina);
		assertEquals(0, g.getStat(15));
		// Four more updates finish laying the item.
		for (int i = 0; i < 4; i++) g.handleAction(0, 0, 0);
		assertArrayEquals(new int[] {1, 5, 5}, GameScreen.slots[0]);
		g.setTilePosition(6, 5);
		g.handleAction(0, 20, 1);
		assertEquals(0, g.action); // no fog mine held
		// Rows 1 to 19 are filled, so together with row 0 all 20 are taken.
		for (int i = 1; i < 20; i++) GameScreen.slots[i] = new int[] {3, i, 1};
		g.stats[27] = 1;
		g.handleAction(0, 20, 0);
		assertEquals(0, g.action); // 20 laid already
		// A refused lay costs neither the item nor any stamina.
		assertEquals(1, g.getStat(27));
		assertEquals(19, g.stamina);
	}

	/** The alert comes exactly on the invasion days, each with its own wave, the last on day 60. */
	@Test
	public void invasionDays() {
		GameScreen g = Emu.newWorld();
		g.newGame();
		int[] days = {3, 7, 13, 20, 27, 34, 40, 48, 58, 59, 60};
		int[][] waves = (int[][]) Emu.get(GameView.class, "waveConfigs");
		assertEquals(days.length, waves.length);
		// w advances only on a match, so days must be in ascending order.
		for (int d = 1, w = 0; d <= 60; d++) {
			g.stats[0] = d;
			boolean invasion = w < days.length && days[w] == d;
			assertEquals("day " + d, invasion ? w++ : -1, g.findWaveIndex());
		}
		assertArrayEquals(new int[] {99, 1, 14, 100}, waves[10]);
	}

	/** Hits lose the armour (± a quarter of the blow), exact hits do not, armour above the blow stops it; a mine hits every invader near it, three times; walls start whole and shrug off a weak blow. */
	@Test
	public void damageAndArmour() throws Exception {
		Tower t = tower(0, 4, 11);
		for (int i = 0; i < 50; i++) {
			t.health = t.maxHealth;
			// 50 rolls sample the random spread; each hit must land between 11 and 19.
			t.takeDamage(20, false);
			assertTrue(t.hitAmount >= 20 - 5 - 4 && t.hitAmount <= 20 - 5 + 4);
			assertEquals(t.maxHealth - t.hitAmount, t.health);
		}
		// true marks an exact hit: the full 100 lands and kills.
		t.takeDamage(100, true);
		assertEquals(100, t.hitAmount);
		assertTrue(t.dead);
		GameScreen hero = Emu.newWorld();
		hero.newGame();
		hero.setUnitType(3);
		hero.takeDamage(15, false);
		// A blow of 15 against unitType 3 leaves the hero's 2000 health untouched.
		assertEquals(2000, hero.health);

		Tower a = tower(0, 10, 10), b = tower(0, 11, 10), far = tower(0, 14, 10);
		Unit[] invaders = {a, b, far};
		Spike mine = new Spike(Emu.image("/dilei.png"), Emu.image("/baozha1.png"), 1);
		// The slot row must hold the mine before setSlotRow binds to it.
		GameScreen.slots[0] = new int[] {1, 10, 10};
		mine.setSlotRow(0);
		mine.placeAt(10, 10);
		Graphics gr = javax.microedition.lcdui.Image.createImage(176, 204).getGraphics();
		for (int strike = 1; strike <= 3; strike++) {
			a.health = b.health = 1000;
			mine.think(invaders, new Unit[] {mine});
			// The blast is drawn over 10 frames; both near invaders must be hurt by then.
			for (int f = 0; f < 10; f++) mine.drawExtras(gr, invaders);
			assertTrue(a.health < 1000 && b.health < 1000);
			// far is never reset, so staying at 80 shows it was never hit.
			assertEquals(80, far.health);
			// 41 idle ticks let the mine go off again.
			for (int f = 0; f < 41; f++) mine.think(new Unit[0], null);
		}
		assertTrue(mine.dead);
		// After the third strike the mine dies and its slot row is emptied to type 0.
		assertEquals(0, GameScreen.slots[0][0]);

		for (int type = 3; type <= 4; type++)
			for (int level = 1; level <= 2; level++) {
				Enemy wall = new Enemy(Emu.image("/nk.png"), Emu.image("/sk.png"), type, level);
				assertEquals("wall " + type + " level " + level, wall.maxHealth, wall.health);
				wall.takeDamage(3, false); // a blow too weak for any spread
				assertEquals(wall.maxHealth, wall.health);
			}
	}

	/** On the shipped map an invader follows the flow map from its spawn to the cave mouth, going round a blocked tile, and walks at full speed once a slow ends; steering picks the free neighbour nearest the goal, or another free one. */
	@Test
	public void pathfinding() throws Exception {
		Pathfinder.setMap(map("/map_s.m"));
		Pathfinder.setTileDirections(map("/map_s1.m"));
		TileSprite.mapColumns = 26;
		TileSprite.maxTileIndex = 675;
		// The walls below are put into a copy, so mapData keeps the shipped map.
		System.arraycopy(Pathfinder.mapData, 0, Pathfinder.passMap, 0, 676);
		// The index is y * 26 + x, so this walls off tile (12,11).
		Pathfinder.passMap[11 * 26 + 12] = 0; // a wall in the way
		Tower t = tower(0, 4, 11);
		Unit[] side = {t};
		int ticks = 0;
		// A tile value of 2 marks the goal; 3000 ticks bound the walk so a stuck invader fails
		// instead of looping.
		while (t.getTileValue(Pathfinder.mapData) != 2 && ticks++ < 3000) {
			t.think(new Unit[0], side);
			assertTrue(Pathfinder.isPassable(t.getTileX(), t.getTileY(), Pathfinder.passMap));
		}
		assertEquals(1, t.getTileY());
		assertTrue(t.getTileX() >= 20 && t.getTileX() <= 22);
		t.slowDown(); // a fog mine's slow lasts 120 ticks, then the invader walks at 2 again
		for (int i = 0; i < 122; i++) t.think(new Unit[0], side);
		assertEquals(2, t.walkStep);
		// from tile (5,5) to (5,9): down; with down blocked, the free side step
		int x = 5 * 16 + 8, y = 5 * 16 + 8;
		assertEquals(64, Pathfinder.pickDirectionWithMap(x, y, x, y + 64, Pathfinder.passMap));
		Pathfinder.passMap[6 * 26 + 5] = 0;
		assertNotEquals(64, Pathfinder.pickDirectionWithMap(x, y, x, y + 64, Pathfinder.passMap));
		assertEquals(64, Pathfinder.pickDirectionTo(x, y, x, y + 64)); // direct steering ignores walls
		// Row 26 lies outside the 0 to 25 map, so it counts as blocked.
		assertFalse(Pathfinder.isPassable(0, 26, Pathfinder.passMap));
		// a crowded invader whose nearest ways (left, then down) are walled takes another
		Pathfinder.passMap[5 * 26 + 4] = 0;
		// Two pixels left of the centre line, which the test takes as a crowded invader.
		int d = Pathfinder.pickDirection(5 * 16 + 2, y);
		assertTrue(d == 2 || d == 32);
		// The pass map is static and other tests read it, so the shipped map is put back.
		System.arraycopy(Pathfinder.mapData, 0, Pathfinder.passMap, 0, 676);
	}

	/** 开始游戏 on an occupied slot asks first: 否 and back keep the menu, 是 starts the new game in that slot. */
	@Test
	public void overwritePrompt() throws Exception {
		Emu.fresh();
		Emu.save(1, 8);
		GameView v = Emu.menu(21);
		// With a save the cursor starts on 继续游戏; UP moves it to 开始游戏.
		Emu.key(Emu.UP);
		Emu.key(Emu.OK);
		// Slot 1 holds a save, so confirming it asks before overwriting.
		Emu.key(Emu.OK);
		assertTrue((Boolean) Emu.get(v, "confirmSave"));
		Emu.key(Emu.RIGHT);
		Emu.key(Emu.OK); // 否
		assertFalse((Boolean) Emu.get(v, "confirmSave"));
		assertEquals(0, GameView.state);
		Emu.key(Emu.OK);
		// BACK on the prompt closes it and stays on the slot page.
		Emu.key(Emu.BACK);
		assertFalse((Boolean) Emu.get(v, "confirmSave"));
		assertEquals(3, Emu.i(v, "menuPage"));
		Emu.key(Emu.OK);
		Emu.key(Emu.LEFT);
		Emu.key(Emu.OK); // 是
		Emu.until("the intro", () -> GameView.state == 16 || GameView.state == 15);
		assertEquals(1, ((SaveStore) Emu.get(v, "saveData")).currentSlot);
	}

	/** Gathering more than the storehouse holds stores only the free room and shows the warning; the next confirm stores nothing more. */
	@Test
	public void storageFull() throws Exception {
		Emu.cave(5, 4, 1, 36, 49, 43, 25); // storage 50, 49 soil in it
		GameScreen g = Emu.world();
		CaveScreen c = Emu.caveScreen();
		Emu.hold(Emu.UP, "the exit", () -> (Boolean) Emu.get(c, "outingMenuOpen"));
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK);
		Emu.key(Emu.OK);
		Emu.key(Emu.DOWN);
		Emu.key(Emu.DOWN);
		// The third choice costs 15 stamina: 25 becomes 10.
		Emu.key(Emu.DOWN);
		Emu.key(Emu.OK);
		Emu.until("the roll", () -> Emu.i(c, "searchState") == 2);
		Emu.key(Emu.OK);
		Emu.key(Emu.OK);
		assertTrue((Boolean) Emu.get(c, "storageFull"));
		// Only the one free place was filled: storage 50 minus 49 soil.
		assertEquals(1, g.getStat(19) + g.getStat(20));
		Emu.key(Emu.OK);
		assertFalse((Boolean) Emu.get(c, "storageFull"));
		assertEquals(1, g.getStat(19) + g.getStat(20));
		assertEquals(10, g.stamina);
	}

	/** The hero's third weapon throws a blast that lands on the invader it is aimed at. */
	@Test
	public void heroBlastLandsOnTarget() throws Exception {
		TileSprite.mapColumns = 26;
		TileSprite.maxTileIndex = 675;
		GameScreen g = Emu.newWorld();
		g.newGame();
		g.loadEffectSprites(Emu.image("/zhidan.png"), Emu.image("/shoulei.png"), Emu.image("/baozha1.png"));
		GameView.keyIcon = Emu.image("/zhizhen.png"); // the pointer over the target, as the battle loads it
		g.placeAt(10, 5);
		Tower t = tower(0, 10, 8);
		Unit[] invaders = {t}, side = {g};
		g.selectedWeapon = 2;
		g.stats[35] = 1;
		// Key 20 with the third weapon starts the throw (action 8); the tower stands three tiles
		// below.
		g.update(invaders, side, 0, 20);
		assertEquals(8, g.action);
		Graphics gr = javax.microedition.lcdui.Image.createImage(176, 204).getGraphics();
		for (int f = 0; f < 30; f++) {
			g.update(invaders, side, 0, 0);
			g.paintEffects(gr, new int[] {0, 0, 176, 204});
		}
		assertTrue(Math.abs(Emu.i(g, "impactY") - t.getCenterY()) < 8); // not short of it
		assertTrue(t.health < t.maxHealth);
	}

	private static Tower tower(int kind, int x, int y) throws Exception {
		Tower t = new Tower(Emu.image("/G4_s.png"), Emu.image("/G4_t.png"), Emu.image("/qiang.png"), Emu.image("/zhahei.png"), Emu.image("/boss_x.png"), kind);
		t.placeAt(x, y);
		return t;
	}

	/** The shipped pathing maps, read as GameView.loadStateMap reads them. */
	private static int[] map(String name) throws Exception {
		InputStream in = RulesTest.class.getResourceAsStream(name);
		int[] m = new int[676];
		// Each byte is an ASCII digit, so subtracting 48 maps '0' to 0; exactly 676 bytes are
		// read, one per tile of the 26 by 26 map.
		for (int i = 0; i < m.length; i++) m[i] = in.read() - 48;
		in.close();
		return m;
	}

	/** A won wave on a promotion day (20, 34, 48) raises the hero's rank and applies its stats when the cave opens. */
	@Test
	public void promotionAfterWonWave() throws Exception {
		Emu.cave(20, 38, 2);
		GameScreen g = Emu.world();
		GameView.dayStoryPending = true; // what a won wave leaves for the cave
		Emu.talkUntil("the story and the promotion", () -> g.getStat(38) == 3);
		assertEquals(1, g.getStat(40));
		// Rank 3 gives 2000 maximum health, against 1400 at rank 2.
		assertEquals(2000, g.maxHealth);
	}
}
