import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * MicroEmulator's runtime without a window, set up as org.microemu.app.Headless does (default
 * device, in-memory record store), plus the game booted as the platform boots it: a MIDlet context
 * on the calling thread, then new GMT(), which shows the GameView and starts its thread. Keys go
 * in as the device sends them: the game action is latched for getKeyStates, then keyPressed.
 */
final class Emu implements MicroEmulator, EmulatorContext, DisplayComponent {
	private static Emu host;
	private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
	private final InputMethod input = new J2SEInputMethod();
	private final DeviceDisplay display = new J2SEDeviceDisplay(this);
	private final FontManager fonts = new J2SEFontManager();
	final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
	static volatile int frames, destroyed;
	static GMT midlet;
	static GameView view;

	static synchronized void init() {
		if (host != null) return;
		System.setProperty("java.awt.headless", "true");
		host = new Emu();
		MIDletBridge.setMicroEmulator(host);
		host.rms.init(host);
		try {
			DeviceFactory.setDevice(DeviceImpl.create(host, Emu.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Stops the running game, empties the record store and resets what the game keeps in statics. */
	static void fresh() throws Exception {
		init();
		stop();
		host.rms.deleteStores();
		destroyed = 0;
		GameView.soundOff = false;
		GameView.stopMusic();
		GameView.tutorialPending = GameView.dayStoryPending = CaveScreen.alarmUsed = false;
		set(GameView.class, null, "frameMillis", 5); // faster frames; the game's own pauses stay
	}

	/** Starts the MIDlet as the platform does: a MIDlet context on this thread, then new GMT(). */
	static GameView start() {
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		midlet = new GMT();
		MIDletBridge.setCurrentMIDlet(midlet);
		javax.microedition.lcdui.Display d = javax.microedition.lcdui.Display.getDisplay(midlet);
		until("the game shown", () -> d.getCurrent() != null);
		return view = (GameView) d.getCurrent();
	}

	/** A fresh game driven from the logos to the main menu; music answer 21 (off) or 22 (on). */
	static GameView menu(int music) {
		start();
		until("music prompt", () -> GameView.state == 7);
		key(music);
		until("title", () -> GameView.state == 6);
		key(DOWN);
		until("main menu", () -> GameView.state == 0);
		return view;
	}

	/** Writes a save into a slot the way 记录 does: SaveStore.saveState of a new game's GameScreen. */
	static GameScreen save(int slot, int day, int... statPairs) {
		GameScreen g = newWorld();
		g.newGame();
		g.bankedAmounts[1] = 40;
		g.stats[0] = day;
		for (int i = 0; i < statPairs.length; i += 2) g.stats[statPairs[i]] = statPairs[i + 1];
		g.computeMaxStamina();
		for (int i = 0; i < statPairs.length; i += 2) if (statPairs[i] == 43) g.stamina = statPairs[i + 1];
		SaveStore s = new SaveStore();
		s.currentSlot = slot;
		s.saveState(g);
		return g;
	}

	/** In the cave: walks from the start tile to the monkey (the 能量石装置) and opens the cave menu. */
	static CaveScreen caveMenu() {
		CaveScreen c = caveScreen();
		GameScreen g = world();
		hold(UP, "row 3", () -> g.getTileY() == 3);
		hold(LEFT, "the monkey", () -> (Boolean) get(c, "nearNpc"));
		key(OK);
		until("the cave menu", () -> i(c, "mode") == 4);
		return c;
	}

	/** Rests in the cave the day before an invasion day; the alert opens deployment, whose map tour is skipped. */
	static void deployment(int day, int... statPairs) throws Exception {
		cave(day - 1, statPairs);
		caveMenu();
		key(DOWN);
		key(OK); // 休息
		until("deployment", () -> GameView.state == 4 && i(GameView.class, "screenMode") == 4);
		key(BACK); // skips the tour
		until("placing", () -> i(view, "battleSubMode") == 0 && !(Boolean) get(view, "needsSetup"));
	}

	/** Moves the deployment cursor to a tile. */
	static void cursorTo(int x, int y) {
		int cx = i(view, "cursorPixelX") / 16, cy = i(view, "cursorPixelY") / 16;
		if (cx != x) hold(cx < x ? RIGHT : LEFT, "column " + x, () -> i(view, "cursorPixelX") / 16 == x);
		if (cy != y) hold(cy < y ? DOWN : UP, "row " + y, () -> i(view, "cursorPixelY") / 16 == y);
	}

	/** Places the hero under the cursor, then confirms the attack. */
	static void heroAndAttack() {
		key(OK);
		key(OK);
		key(BACK);
		key(LEFT);
		key(OK);
		until("battle", () -> i(GameView.class, "screenMode") == 2);
	}

	static void holdFrames(int code, int n) {
		int f = frames + n;
		hold(code, n + " frames", () -> frames >= f);
	}

	static GameScreen newWorld() {
		try {
			return new GameScreen(image("/hero_s.png"), image("/hero_t.png"));
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Boots with one save in slot 1 and continues it into the cave. */
	static GameView cave(int day, int... statPairs) throws Exception {
		fresh();
		save(1, day, statPairs);
		menu(21);
		key(OK); // the cursor starts on 继续游戏 when a save exists
		key(OK); // slot 1
		until("the cave", () -> GameView.state == 4 && i(GameView.class, "screenMode") == 3);
		return view;
	}

	static javax.microedition.lcdui.Image image(String name) throws java.io.IOException {
		return javax.microedition.lcdui.Image.createImage(Emu.class.getResourceAsStream(name));
	}

	/** The game's classes loaded anew, their resources arriving at most 100 bytes a read, as a stream may give them. */
	static ClassLoader trickling() {
		ClassLoader app = Emu.class.getClassLoader();
		return new ClassLoader(app) {
			protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
				synchronized (getClassLoadingLock(n)) {
					Class<?> c = findLoadedClass(n);
					java.net.URL u = app.getResource(n + ".class");
					if (c == null && n.indexOf('.') < 0 && u != null && !u.getPath().contains("test-classes")) {
						try (InputStream in = u.openStream()) {
							java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
							for (int r; (r = in.read()) >= 0;) b.write(r);
							c = defineClass(n, b.toByteArray(), 0, b.size());
						} catch (java.io.IOException e) {
							throw new ClassNotFoundException(n, e);
						}
					}
					return c != null ? c : super.loadClass(n, resolve);
				}
			}

			public InputStream getResourceAsStream(String n) {
				return new java.io.FilterInputStream(app.getResourceAsStream(n)) {
					public int read(byte[] b, int off, int len) throws java.io.IOException {
						return super.read(b, off, Math.min(len, 100));
					}
				};
			}
		};
	}

	/** Makes one of the game's classes from that loader with its only constructor. */
	static Object make(ClassLoader l, String name, Object... args) throws Exception {
		java.lang.reflect.Constructor<?> c = l.loadClass(name).getDeclaredConstructors()[0];
		c.setAccessible(true);
		return c.newInstance(args);
	}

	/** Calls a private method of the game's. */
	static Object call(Object o, String name, Object... args) throws Exception {
		for (java.lang.reflect.Method m : o.getClass().getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static GameScreen world() {
		return (GameScreen) get(view, "world");
	}

	static CaveScreen caveScreen() {
		return (CaveScreen) get(view, "caveScreen");
	}

	static void stop() throws Exception {
		if (view == null) return;
		GameView.running = false;
		Thread t = (Thread) get(view, "gameThread");
		for (int n = 0; t != null && t.isAlive() && n < 100; n++) {
			tapInDialogue(t);
			t.join(50);
		}
		view = null;
	}

	/** Dialogue blocks the game thread until down is pressed; taps it only while the game waits there. */
	static void talkUntil(String what, BooleanSupplier c) {
		Thread t = (Thread) get(view, "gameThread");
		long end = System.currentTimeMillis() + 60000;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (state " + GameView.state + ")");
			tapInDialogue(t);
			sleep(15);
		}
	}

	private static void tapInDialogue(Thread t) {
		StackTraceElement[] st = t.getStackTrace();
		int k = 0;
		while (k < st.length && k < 4 && st[k].getClassName().equals("java.lang.Thread")) k++;
		if (k > 0 && k < st.length && st[k].getMethodName().equals("drawDialogue")) {
			org.microemu.GameCanvasKeyAccess ka = MIDletBridge.getGameCanvasKeyAccess(view);
			ka.recordKeyPressed(view, Canvas.DOWN);
			ka.recordKeyReleased(view, Canvas.DOWN);
		}
	}

	/** Waits until the condition holds, failing after the time-out. */
	static void until(String what, BooleanSupplier c) {
		long end = System.currentTimeMillis() + 20000;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " (state " + GameView.state + ")");
			sleep(1);
		}
	}

	static void frames(int n) {
		int f = frames + n;
		until(n + " frames", () -> frames >= f);
	}

	/** Presses and releases a key; codes below 0 are game actions (UP, DOWN, LEFT, RIGHT). */
	static void key(int code) {
		frames(6); // the game's key gates reopen after four frames
		press(code);
		frames(2);
		release(code);
		frames(1);
	}

	/** Holds a key until the condition holds. */
	static void hold(int code, String what, BooleanSupplier c) {
		frames(6);
		press(code);
		try {
			until(what, c);
		} finally {
			release(code);
		}
		frames(2);
	}

	private static final int[] ARROW = {0, -1, -3, 0, 0, -4, -2}; // the device's key codes by game action

	static void press(int code) {
		if (code < 0) MIDletBridge.getGameCanvasKeyAccess(view).recordKeyPressed(view, -code);
		view.keyPressed(code < 0 ? ARROW[-code] : code);
	}

	static void release(int code) {
		if (code < 0) MIDletBridge.getGameCanvasKeyAccess(view).recordKeyReleased(view, -code);
		view.keyReleased(code < 0 ? ARROW[-code] : code);
	}

	static final int UP = -Canvas.UP, DOWN = -Canvas.DOWN, LEFT = -Canvas.LEFT, RIGHT = -Canvas.RIGHT, OK = 20, BACK = 21, SOFT2 = 22;

	static Object get(Object o, String name) {
		try {
			Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
			return f.get(o instanceof Class ? null : o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int i(Object o, String name) {
		return ((Number) get(o, name)).intValue();
	}

	static void set(Class<?> c, Object o, String name, Object v) throws Exception {
		field(c, name).set(o, v);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// MicroEmulator: the platform side of the MIDlet
	public RecordStoreManager getRecordStoreManager() { return rms; }
	public Launcher getLauncher() { return null; }
	public String getAppProperty(String key) { return null; }
	public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name); }
	public void notifyDestroyed(MIDletContext c) { destroyed++; }
	public void destroyMIDletContext(MIDletContext c) { }
	public int checkPermission(String permission) { return 1; }
	public boolean platformRequest(String url) { return false; }

	// EmulatorContext: no window; every repaint request is counted as one frame
	public DisplayComponent getDisplayComponent() { return this; }
	public InputMethod getDeviceInputMethod() { return input; }
	public DeviceDisplay getDeviceDisplay() { return display; }
	public FontManager getDeviceFontManager() { return fonts; }

	public void addDisplayRepaintListener(DisplayRepaintListener l) { screen.addDisplayRepaintListener(l); }
	public void removeDisplayRepaintListener(DisplayRepaintListener l) { screen.removeDisplayRepaintListener(l); }
	public MutableImage getDisplayImage() { return screen.getDisplayImage(); }
	public void repaintRequest(int x, int y, int w, int h) {
		frames++;
		screen.repaintRequest(x, y, w, h);
	}
}
