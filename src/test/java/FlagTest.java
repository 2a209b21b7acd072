/*
 * Starts the Flag MIDlet once in MicroEmulator's headless launcher and runs every test against
 * that one live instance, so each test ends back on the menu for the next one. Key presses go
 * through the emulator's DisplayAccess, and the game's private fields are read and written by
 * reflection. Because the game runs on its own threads, every check polls with waitFor instead of
 * asserting at once. The ranking lives in the record store "point", which the helpers delete, seed
 * and read back. A record holds one count byte, then one 16-byte entry per place: six name bytes,
 * a four-byte low-first score, a four-byte year, a month byte and a day byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.nokia.mid.sound.Sound;

/**
 * Starts the MIDlet once in MicroEmulator's headless launcher and drives its screens with the
 * device's key codes. The methods run in name order: the start comes first and the exit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlagTest {
	/**
	 * Negative codes are passed unchanged to keyPressed as the device's own keys; digit keys use
	 * Canvas's positive KEY_NUM constants instead.
	 */
	private static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	@BeforeClass
	public static void start() {
		// The system class loader makes the MIDlet's classes the same ones this test reads statics
		// from, such as Flag.getInstance and MainCanvas.starting.
		Headless.main(new String[] { "--appclassloader", "system", "Flag" });
	}

	@Test
	public void job01StartShowsTheLogosThenTheMenu() {
		waitFor("the MIDlet", () -> Flag.getInstance() != null && current() instanceof MainCanvas);
		MainCanvas menu = (MainCanvas) current();
		waitFor("the first logo", () -> Flag.loadingImage != null && (int) get(menu, "logoStage") == 0);
		assertTrue(MainCanvas.starting);
		// This press lands while the first logo shows; the assertion below expects the menu to
		// open on item 0 anyway.
		press(RIGHT);
		waitFor("the second logo", () -> (int) get(menu, "logoStage") == 1);
		waitFor("the menu", () -> !MainCanvas.starting);
		assertEquals("a key pressed during the logos is ignored", 0, get(menu, "menuIndex"));
		press(RIGHT);
		waitFor("the menu to take a key", () -> (int) get(menu, "menuIndex") == 1);
		press(LEFT);
		waitFor("the menu to step back", () -> (int) get(menu, "menuIndex") == 0);
	}

	@Test
	public void job02MenuStepsThroughSevenItemsAndWraps() {
		MainCanvas menu = menu();
		// Each pair is a key and the item it must reach. LEFT from 0 wraps to 6, and NUM4 and NUM6
		// step like LEFT and RIGHT. The last RIGHT leaves the menu on item 1 for the next test.
		int[][] steps = { { LEFT, 6 }, { RIGHT, 0 }, { Canvas.KEY_NUM4, 6 }, { Canvas.KEY_NUM6, 0 }, { RIGHT, 1 } };
		for (int[] step : steps) {
			press(step[0]);
			waitFor("menu item " + step[1], () -> (int) get(menu, "menuIndex") == step[1]);
		}
	}

	@Test
	public void job03StoryAndCreditsScrollUntilTheSoftKey() {
		String[] flags = { "storyShowing", "creditsShowing" };
		// Item 1 opens the story and item 5 the credits.
		int[] items = { 1, 5 };
		for (int i = 0; i < 2; i++) {
			MainCanvas menu = menu();
			String flag = flags[i];
			choose(items[i]);
			// A scrollY above -90 shows the text has moved; the soft key must then stop it and put
			// scrollY back at -128.
			waitFor(flag, () -> (boolean) get(menu, flag) && (int) get(menu, "scrollY") > -90);
			press(SOFT_RIGHT);
			waitFor(flag + " to stop", () -> !(boolean) get(menu, flag) && (int) get(menu, "scrollY") == -128);
		}
	}

	@Test
	public void job04SoundSwitchMutesSoundAndVibrationSwitchFlips() {
		Sound[] sounds = (Sound[]) get(SoundManager.getInstance(), "sounds");
		// Stopping first means any PLAYING state read below comes from the play call that follows.
		SoundManager.getInstance().stop();
		// Each choice of item 2 or 3 flips its switch, so choosing it twice restores the setting
		// for later tests.
		choose(2);
		waitFor("sound off", () -> !MainCanvas.soundOn);
		SoundManager.getInstance().play(0, 1);
		assertTrue("no sound plays while the switch is off", sounds[0].getState() != Sound.SOUND_PLAYING);
		choose(2);
		waitFor("sound on", () -> MainCanvas.soundOn);
		SoundManager.getInstance().play(0, 1);
		assertEquals(Sound.SOUND_PLAYING, sounds[0].getState());
		choose(3);
		waitFor("vibration off", () -> !MainCanvas.vibrationOn);
		choose(3);
		waitFor("vibration on", () -> MainCanvas.vibrationOn);
	}

	@Test
	public void job05RankingShowsTheDefaultEntryOnAFirstRun() throws Exception {
		// With no store, the screen must build the default table and save it as one 17-byte entry.
		deleteStore();
		RankingCanvas ranking = openRanking();
		assertEquals(1, get(ranking, "count"));
		assertArrayEquals(new int[] { 's', 'w', 'o', 'r', 'd', -1 }, ((int[][]) get(ranking, "names"))[0]);
		assertEquals(55000, ((int[]) get(ranking, "scores"))[0]);
		assertEquals(17, storedRanking().length);
		press(SOFT_RIGHT);
		menu();
	}

	@Test
	public void job05RankingDiscardsARecordWhoseLengthDoesNotMatchItsCount() throws Exception {
		// The count byte claims 2 entries, which need 1 + 2 * 16 = 33 bytes, but only 17 are
		// given. The screen must show nothing and delete the record.
		storeRanking(new byte[] { 2, 'a', 'b', 'c', ' ', ' ', ' ', 10, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		RankingCanvas ranking = openRanking();
		assertEquals(0, get(ranking, "count"));
		RecordStore rs = RecordStore.openRecordStore("point", false);
		assertEquals(0, rs.getNumRecords());
		rs.closeRecordStore();
		press(SOFT_RIGHT);
		assertEquals("the next visit rebuilds the default entry", 1, get(openRanking(), "count"));
		assertEquals(17, storedRanking().length);
		press(SOFT_RIGHT);
		menu();
	}

	@Test
	public void job06NewGameLoadsCountsInAndAStepScores() {
		SheepRoadCanvas game = newGame();
		assertEquals(11, get(game, "loadProgress"));
		// Lane 0 is emptied so the first step up cannot be hit by a car.
		clearLane(game, 0);
		press(UP);
		waitFor("one row up", () -> (int) get(game, "step") == 1);
		// From a new game's score, one row up is worth 30.
		assertEquals(30, get(game, "score"));
		quit(game);
	}

	@Test
	public void job07PlayLivesBoxesGoalsLevelsAndClock() {
		SheepRoadCanvas game = newGame();
		// A single car at x 30 in lane 0 stands in the first step's path: lives drop from 3 to 2
		// and the sheep goes back to row 0.
		placeAlone(game, 0, 30, 1);
		press(UP);
		waitFor("a car to cost a life", () -> (int) get(game, "lives") == 2 && (int) get(game, "step") == 0);

		// With lane 3 emptied of boxes, the step up from row 5 ends in the water.
		clearLane(game, 3);
		set(game, "step", 5);
		press(UP);
		waitFor("the river to cost a life", () -> (int) get(game, "lives") == 1 && (int) get(game, "step") == 0);

		// A two-box platform in lane 3 now catches the same step and carries the sheep right from
		// its start x of 53.
		placeAlone(game, 3, 40, 2);
		set(game, "step", 5);
		press(UP);
		waitFor("a box to carry the sheep", () -> (int) get(game, "playerX") > 60);
		assertFalse((boolean) get(game, "hit"));

		int score = (int) get(game, "score");
		// The box at -10 holds the sheep at x 0 on row 8, and x 0 falls in goal 0's window of
		// -9..13.
		onLastBox(game, -10, 0);
		press(UP);
		waitFor("a goal", () -> ((int[]) get(game, "slotStates"))[0] == 1);
		assertEquals(score + 1000, get(game, "score"));
		waitFor("the sheep back at the start", () -> (int) get(game, "step") == 0);

		set(game, "slotStates", new int[] { 1, 1, 0 });
		// With goals 0 and 1 set to filled, x 95 fills goal 2, in its window of 86..108, and the
		// level moves on. Lives, down to 1 after the river, must read 2 afterwards.
		onLastBox(game, 86, 95);
		press(UP);
		waitFor("the next level", () -> (int) get(game, "level") == 1);
		assertEquals(2, get(game, "lives"));

		set(game, "timeLeft", 100);
		// A timeLeft above 59000 shows the clock was refilled after running out.
		waitFor("the clock to cost a life and restart", () -> (int) get(game, "lives") == 1
				&& (int) get(game, "timeLeft") > 59000);
		// A mutable MIDP image starts all white, so any other colour at (120, 122) means the timer
		// drew its last digit there.
		Image screen = Image.createImage(128, 128);
		game.drawTimer(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, 120, 122, 1, 1);
		assertTrue("the clock's last digit shows", pixel[0] != 0xffffffff);
		quit(game);
	}

	@Test
	public void job07LaneAndBoxOverlapAtTheirEdges() {
		SheepRoadCanvas game = newGame();
		// The pause keeps the game's threads from moving the objects while they are placed and
		// checked.
		press(SOFT_RIGHT);
		waitFor("pause", () -> (boolean) get(game, "pausedGame"));
		// The sheep at 53 is hit by cars over 62..72 and stands on boxes over 65..69.
		int[][] cars = { { 71, 1, 1 }, { 72, 1, 0 }, { 27, 1, 1 }, { 26, 1, 0 }, { -17, 4, 1 }, { -18, 4, 0 } };
		// Each pair of cars is one pixel apart across an edge of the sheep's hit span: the first
		// of a pair must block the lane and the second must not.
		for (int[] car : cars) {
			placeAlone(game, 1, car[0], car[1]);
			assertEquals("car at " + car[0], car[2] == 1, game.isLaneBlocked(1));
		}
		// { lane, box x, boxes, sheep x, stands }
		int[][] boxes = { { 3, 68, 2, 53, 1 }, { 3, 69, 2, 53, 0 }, { 3, 18, 2, 53, 1 }, { 3, 17, 2, 53, 0 },
				{ 4, -6, 3, 53, 1 }, { 4, -7, 3, 53, 0 }, { 3, -30, 2, -14, 1 }, { 3, -30, 2, -15, 0 },
				{ 5, 100, 2, 120, 1 }, { 5, 100, 2, 121, 0 } };
		// The pairs move the box across each edge of the sheep, or the sheep across each edge of
		// the box, one pixel at a time.
		for (int[] box : boxes) {
			placeAlone(game, box[0], box[1], box[2]);
			set(game, "playerX", box[3]);
			assertEquals("box at " + box[1] + ", sheep at " + box[3], box[4] == 1, game.isOnPlatform(box[0]));
		}
		set(game, "playerX", 53);
		press(FIRE);
		quit(game);
	}

	@Test
	public void job07GoalWindowsAndAWolf() {
		SheepRoadCanvas game = newGame();
		// Game over stops both threads, and keys still move the sheep.
		set(game, "gameOver", true);
		// The wait gives the game's threads time to stop, so the fields set below stay put.
		sleep(300);
		int[] slots = (int[]) get(game, "slotStates");
		// { sheep x, goal filled or -1 }
		int[][] tries = { { -10, -1 }, { -9, 0 }, { 13, 0 }, { 14, -1 }, { 38, -1 }, { 39, 1 }, { 61, 1 },
				{ 62, -1 }, { 85, -1 }, { 86, 2 }, { 108, 2 }, { 109, -1 } };
		for (int[] t : tries) {
			// Clearing the slots each time lets every try start from three empty goals.
			slots[0] = slots[1] = slots[2] = 0;
			atGoalRow(game, t[0]);
			assertEquals("sheep at " + t[0], t[1] < 0, get(game, "hit"));
			for (int i = 0; i < 3; i++) {
				assertEquals("goal " + i + ", sheep at " + t[0], i == t[1] ? 1 : 0, slots[i]);
			}
		}
		// A slot value of 2 holds the wolf: the step into goal 1 must be refused, the slot must
		// keep its 2 and the score must not change.
		slots[1] = 2;
		int score = (int) get(game, "score");
		atGoalRow(game, 50);
		assertTrue("a wolf holds the goal", (boolean) get(game, "hit"));
		assertEquals(2, slots[1]);
		assertEquals(score, get(game, "score"));
		// quit waits for hit false and step other than 9, so these are reset first.
		slots[1] = 0;
		set(game, "hit", false);
		set(game, "step", 0);
		set(game, "playerX", 53);
		set(game, "gameOver", false);
		quit(game);
	}

	@Test
	public void job08PauseAndQuit() throws Exception {
		SheepRoadCanvas game = newGame();
		MIDletAccess midlet = MIDletBridge.getMIDletAccess(Flag.getInstance());
		// Pausing and then restarting the MIDlet must leave the same game canvas on screen, not a
		// new one.
		midlet.pauseApp();
		midlet.startApp();
		sleep(300);
		assertSame("resuming the MIDlet keeps the game", game, current());
		press(SOFT_RIGHT);
		waitFor("pause", () -> (boolean) get(game, "pausedGame"));
		int time = (int) get(game, "timeLeft");
		sleep(400);
		assertEquals("the clock stops while paused", time, get(game, "timeLeft"));
		press(Canvas.KEY_NUM5);
		waitFor("play again", () -> !(boolean) get(game, "pausedGame") && (int) get(game, "timeLeft") < time);
		// In the exit question the left soft key answers no, while quit uses the right soft key to
		// answer yes.
		press(SOFT_LEFT);
		waitFor("the exit question", () -> (boolean) get(game, "confirmingExit"));
		press(SOFT_LEFT);
		waitFor("no", () -> !(boolean) get(game, "confirmingExit"));
		int later = (int) get(game, "timeLeft");
		waitFor("play to go on", () -> (int) get(game, "timeLeft") < later);
		quit(game);
		assertFalse((boolean) get(game, "running"));
	}

	@Test
	public void job09GameOverEntersANameIntoTheRanking() throws Exception {
		// The record holds bob at 0x07d0 = 2000 and amy at 0x01f4 = 500, so a score of 1000 must
		// go between them at place 1.
		storeRanking(new byte[] { 2, 'b', 'o', 'b', ' ', ' ', ' ', (byte) 0xd0, 7, 0, 0, 0, 0, 0, 0, 0, 0,
				'a', 'm', 'y', ' ', ' ', ' ', (byte) 0xf4, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
		Displayable form = gameOver(1000);
		// An empty name and one with a digit must each bring an Alert and leave the form to be
		// shown again.
		enterName(form, "");
		assertTrue(current() instanceof Alert);
		dismissAlert(form);
		enterName(form, "ab1");
		assertTrue(current() instanceof Alert);
		dismissAlert(form);
		enterName(form, "abc");
		waitFor("the ranking", () -> current() instanceof RankingCanvas);
		assertEquals(1000, ((int[]) get(current(), "scores"))[1]);
		byte[] data = storedRanking();
		assertEquals(3, data[0]);
		// The second entry starts at byte 1 + 16 = 17, and its name is padded with spaces to six
		// bytes.
		assertEquals("abc", new String(data, 17, 3, "US-ASCII"));
		press(SOFT_RIGHT);
		RankingCanvas ranking = openRanking();
		assertEquals(3, get(ranking, "count"));
		assertArrayEquals(new int[] { 'a', 'b', 'c', ' ', ' ', ' ' }, ((int[][]) get(ranking, "names"))[1]);
		assertArrayEquals(new int[] { 2000, 1000, 500 }, Arrays.copyOf((int[]) get(ranking, "scores"), 3));
		press(SOFT_RIGHT);
		menu();
	}

	@Test
	public void job09RankingTieRanksBelowAndAFullTableDropsItsLast() throws Exception {
		// Ten entries fill the table at 161 bytes, with scores 900 down to 0: entry 9 gets 900 -
		// 900 = 0. Each score is written low byte first at offsets 7 and 8 of its entry.
		byte[] table = new byte[1 + 10 * 16];
		table[0] = 10;
		for (int i = 0; i < 10; i++) {
			table[1 + i * 16] = (byte) ('a' + i);
			table[7 + i * 16] = (byte) ((900 - 100 * i) & 255);
			table[8 + i * 16] = (byte) ((900 - 100 * i) >> 8);
		}
		storeRanking(table);
		// The score of 500 ties with entry e at place 4. The new entry must go to place 5, and the
		// 0 at the end drops off.
		enterName(gameOver(500), "tie");
		waitFor("the ranking", () -> current() instanceof RankingCanvas);
		byte[] data = storedRanking();
		assertEquals(table.length, data.length);
		assertEquals(10, data[0]);
		int[] scores = new int[10];
		for (int i = 0; i < 10; i++) {
			scores[i] = RankingCanvas.bytesToInt(data[7 + i * 16], data[8 + i * 16], data[9 + i * 16], data[10 + i * 16]);
		}
		assertArrayEquals(new int[] { 900, 800, 700, 600, 500, 500, 400, 300, 200, 100 }, scores);
		assertEquals('e', data[1 + 4 * 16]);
		assertEquals("tie   ", new String(data, 1 + 5 * 16, 6, "US-ASCII"));
		Calendar now = Calendar.getInstance();
		// Entry 5 starts at 81, so its year is bytes 91..94, its month byte 95 and its day byte
		// 96. The month is compared with Calendar's zero-based value.
		assertEquals(now.get(Calendar.YEAR), RankingCanvas.bytesToInt(data[91], data[92], data[93], data[94]));
		assertEquals(now.get(Calendar.MONTH), data[95]);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), data[96]);
		press(SOFT_RIGHT);
		menu();
	}

	@Test
	public void job09AFullStoreKeepsTheSavedRanking() throws Exception {
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager memory = emulator.getRecordStoreManager();
		// Room for the one-entry table but not for the two-entry one that a new score makes.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
			public int getSizeAvailable(RecordStoreImpl store) {
				return 20;
			}
		});
		try {
			storeRanking(new byte[] { 1, 'b', 'o', 'b', ' ', ' ', ' ', (byte) 0xd0, 7, 0, 0, 0, 0, 0, 0, 0, 0 });
			enterName(gameOver(1000), "abc");
			waitFor("the ranking", () -> current() instanceof RankingCanvas);
			byte[] data = storedRanking();
			assertEquals(17, data.length);
			assertEquals('b', data[1]);
			press(SOFT_RIGHT);
			menu();
		} finally {
			// Later tests get back the normal manager even when an assertion above fails.
			emulator.setRecordStoreManager(memory);
		}
	}

	@Test
	public void job10ExitDestroysTheMIDlet() {
		MainCanvas menu = menu();
		choose(6);
		// Once the MIDlet is destroyed, Flag.getInstance is null and current() cannot be called
		// any more.
		waitFor("the MIDlet to be destroyed", () -> Flag.getInstance() == null);
		assertNull(Flag.loadingImage);
		assertFalse((boolean) get(menu, "running"));
	}

	private static Displayable current() {
		return Display.getDisplay(Flag.getInstance()).getCurrent();
	}

	private static DisplayAccess device() {
		return MIDletBridge.getMIDletAccess(Flag.getInstance()).getDisplayAccess();
	}

	/**
	 * The key goes to whatever Displayable is current, as a press on the device would.
	 */
	private static void press(int keyCode) {
		device().keyPressed(keyCode);
		// The game drops a key that comes within 50 ms of the last one.
		sleep(60);
	}

	private static MainCanvas menu() {
		// starting stays true through the logos, when the menu canvas is current but ignores keys.
		waitFor("the menu", () -> current() instanceof MainCanvas && !MainCanvas.starting);
		return (MainCanvas) current();
	}

	/**
	 * Steps right one item at a time and waits for each, wrapping at 7: from 5, reaching 1 goes
	 * through 6 and 0. FIRE then opens the chosen item.
	 */
	private static void choose(int item) {
		MainCanvas menu = menu();
		while ((int) get(menu, "menuIndex") != item) {
			int index = (int) get(menu, "menuIndex");
			press(RIGHT);
			waitFor("the next item", () -> (int) get(menu, "menuIndex") == (index + 1) % 7);
		}
		press(FIRE);
	}

	private static RankingCanvas openRanking() {
		choose(4);
		waitFor("the ranking", () -> current() instanceof RankingCanvas);
		return (RankingCanvas) current();
	}

	private static SheepRoadCanvas newGame() {
		choose(0);
		waitFor("the game", () -> current() instanceof SheepRoadCanvas);
		SheepRoadCanvas game = (SheepRoadCanvas) current();
		// Keys for play are only tested after loading ends and startPhase falls to 0, when the
		// count-in is over.
		waitFor("the count-in", () -> !(boolean) get(game, "loading") && (int) get(game, "startPhase") == 0);
		return game;
	}

	private static void quit(SheepRoadCanvas game) {
		// quit waits until play would take a key: the count-in is over, no hit is under way and
		// the sheep is not on row 9, the goal row.
		waitFor("keys for play", () -> (int) get(game, "startPhase") == 0 && !(boolean) get(game, "hit")
				&& (int) get(game, "step") != 9);
		press(SOFT_LEFT);
		waitFor("the exit question", () -> (boolean) get(game, "confirmingExit"));
		press(SOFT_RIGHT);
		menu();
	}

	private static void clearLane(SheepRoadCanvas game, int lane) {
		for (int[] object : ((int[][][]) get(game, "objects"))[lane]) {
			// Index 1 of each object is its size; the tests treat a size of 0 as an empty slot.
			object[1] = 0;
		}
	}

	/** Leaves one car or box of the given size in the lane, at x. */
	private static void placeAlone(SheepRoadCanvas game, int lane, int x, int size) {
		clearLane(game, lane);
		((int[][][]) get(game, "objects"))[lane][0] = new int[] { x, size };
	}

	/** Puts the sheep at x on the goal row, standing on a two-box platform at boxX. */
	private static void onLastBox(SheepRoadCanvas game, int boxX, int x) {
		placeAlone(game, 5, boxX, 2);
		set(game, "playerX", x);
		set(game, "step", 8);
	}

	private static void atGoalRow(SheepRoadCanvas game, int x) {
		set(game, "hit", false);
		set(game, "playerX", x);
		set(game, "step", 8);
		// One step up from row 8 puts the sheep on row 9, where the goal check runs at its current
		// x.
		press(UP);
		waitFor("the step to the goals", () -> (int) get(game, "step") == 9);
	}

	private static Displayable gameOver(int score) {
		// With no lives left and 1 left on the clock, the next tick ends the game and the name
		// form appears.
		SheepRoadCanvas game = newGame();
		set(game, "score", score);
		set(game, "lives", 0);
		set(game, "timeLeft", 1);
		waitFor("the name form", () -> current() instanceof NameForm);
		return current();
	}

	private static void enterName(Displayable form, String name) {
		((TextField) ((NameForm) form).get(1)).setString(name);
		device().commandAction((Command) get(form, "okCommand"), form);
		waitFor("the answer to " + name, () -> current() != form);
	}

	private static void dismissAlert(Displayable form) {
		device().commandAction(Alert.DISMISS_COMMAND, current());
		waitFor("the name form again", () -> current() == form);
	}

	private static void deleteStore() throws Exception {
		try {
			// A store that does not exist yet is the state wanted here, so its exception is
			// ignored.
			RecordStore.deleteRecordStore("point");
		} catch (RecordStoreNotFoundException e) {
		}
	}

	private static void storeRanking(byte[] data) throws Exception {
		deleteStore();
		// The store is newly created, so this record gets id 1, which storedRanking reads.
		RecordStore rs = RecordStore.openRecordStore("point", true);
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	}

	private static byte[] storedRanking() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("point", false);
		byte[] data = rs.getRecord(1);
		rs.closeRecordStore();
		return data;
	}

	private static Object get(Object target, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not at its superclasses.
			// Reflection failures become AssertionErrors so the test fails with the cause.
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void set(Object target, String name, Object value) {
		try {
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			// Field.set unboxes the Integer and Boolean values the tests pass for primitive
			// fields.
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void waitFor(String what, BooleanSupplier condition) {
		// Polls every 10 ms for up to 10 seconds, long enough for the game's threads to reach each
		// state.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
