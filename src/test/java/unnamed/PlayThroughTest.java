/*
 * Walks one MIDlet instance through prompt, intro, menu, story, play, pause, results and exit,
 * reading GameScreen's private ints by reflection. Every step shares that screen and its game.
 * JUnit runs the steps in name order, so each starts where the previous one stopped, and
 * reordering breaks the chain. drop plants items straight into the slot pool, forcing catches and
 * hits without waiting for spawns.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The game in the order a player meets it, in one start of the MIDlet, sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayThroughTest extends MidletHarness {
	@BeforeClass
	public static void start() throws Exception {
		startMidlet();
	}

	static GameLogic gameLogic() throws Exception {
		return (GameLogic)field("gameLogic");
	}

	/** Puts a falling thing in the lane one step above the catch line. */
	static Slot drop(int itemId, int lane) throws Exception {
		Slot s=gameLogic().slots[GameScreen.findFreeSlot(gameLogic().slots)];
		s.lane=lane;
		s.y=GameScreen.screenHeight-41;
		// itemId is set last so the slot is placed before the running tick loop sees it occupied.
		s.itemId=itemId;
		return s;
	}

	/** Opens main menu item i from the top of the menu. */
	static void openItem(int i) throws Exception {
		press(DOWN, i);
		// This fails if returning to the menu did not put the cursor back at 0.
		assertEquals(i, get("cursor"));
		press(FIRE);
	}

	/** Turns the dialog's last pages, then waits through the loader and the zoom-in card to play. */
	static void finishStory() throws Exception {
		// The limit of 30 only bounds a dialog that never ends.
		for(int i=0;i < 30 && get("screenState")==3;i++) {
			press(FIRE);
		}
		assertEquals(6, get("screenState"));
		assertEquals(4, waitFor("screenState", 4));
		assertEquals(1, get("gameSubState"));
		assertEquals(0, waitFor("gameSubState", 0));
	}

	@Test
	public void step01StartOpensSoundPrompt() throws Exception {
		assertEquals(1, waitFor("screenState", 1));
	}

	@Test
	public void step02SoundOnPlaysMenuMusic() throws Exception {
		// LEFT_SOFT accepts sound; SoundOffTest covers the refusal.
		press(LEFT_SOFT);
		assertEquals(2, waitFor("screenState", 2));
		assertTrue(GameScreen.playerData.playing[0]);
		// 30 is SaveData's initial volume, unchanged by accepting.
		assertEquals(30, GameScreen.playerData.getVolume());
	}

	@Test
	public void step03AnyKeyLeavesIntro() throws Exception {
		press(FIRE);
		assertEquals(3, waitFor("screenState", 3));
		assertEquals(0, get("subState"));
	}

	@Test
	public void step04MenuWraps() throws Exception {
		// UP from item 0 wraps to 5, the last of six items.
		press(UP);
		assertEquals(5, get("cursor"));
		press(DOWN);
		assertEquals(0, get("cursor"));
	}

	@Test
	public void step05VolumeStepsByTen() throws Exception {
		openItem(2);
		assertEquals(3, get("subState"));
		// 30 goes to 40 with four bars, then to 20, and the last RIGHT restores 30, which step11
		// relies on.
		press(RIGHT);
		assertEquals(40, GameScreen.playerData.getVolume());
		assertEquals(4, get("volumeBars"));
		press(LEFT, 2);
		assertEquals(20, GameScreen.playerData.getVolume());
		press(RIGHT);
		press(RIGHT_SOFT);
		assertEquals(0, get("subState"));
	}

	@Test
	public void step06HelpScrollsWithinItsPages() throws Exception {
		openItem(3);
		assertEquals(4, get("subState"));
		// The last scroll position is the line count minus six; UP checks the floor of 0, and one
		// extra DOWN checks the ceiling.
		int last=((String[])field("pageLines")).length-6;
		assertTrue(last > 0);
		press(UP);
		assertEquals(0, get("linePos"));
		press(DOWN, last+1);
		assertEquals(last, get("linePos"));
		press(RIGHT_SOFT);
		assertEquals(0, get("subState"));
	}

	@Test
	public void step07AboutShowsText() throws Exception {
		openItem(4);
		assertEquals(5, get("subState"));
		assertEquals("熊猫球球抢气球", ((String[])field("aboutLines"))[0]);
		press(RIGHT_SOFT);
		assertEquals(0, get("subState"));
	}

	@Test
	public void step08StoryPagesThenLoadsTheGame() throws Exception {
		openItem(0);
		assertEquals(1, get("subState"));
		press(FIRE);
		// The first FIRE advances a line within page 0; the second turns to page 1.
		assertEquals(1, get("lineIndex"));
		assertEquals(0, get("pageIndex"));
		press(FIRE);
		assertEquals(1, get("pageIndex"));
		finishStory();
		assertFalse(LoadingTask.loading);
		assertNotNull(ImageBank.images[1]);
		assertNotNull(GameLogic.hudImages[5]);
		assertTrue(GameScreen.playerData.playing[1]);
	}

	@Test
	public void step09PandaMovesAndCatches() throws Exception {
		// Three LEFTs from lane 2 stop at 0, which checks the clamp.
		assertEquals(2, gameLogic().lane);
		press(LEFT, 3);
		assertEquals(0, gameLogic().lane);
		press(RIGHT);
		assertEquals(1, gameLogic().lane);
		Slot s=drop(0, 1);
		// This gives the running loop up to two seconds to catch the balloon and free the slot.
		for(int i=0;i < 40 && s.itemId!=-1;i++) {
			Thread.sleep(50);
		}
		assertEquals(1, gameLogic().coinCount);
		assertEquals(1, gameLogic().bestCount);
	}

	@Test
	public void step10HideResumesTheSameGame() throws Exception {
		// hideNotify pauses into screenState 5 and stops track 1; FIRE resumes with lane and score
		// kept.
		screen.hideNotify();
		assertEquals(5, get("screenState"));
		assertFalse(GameScreen.playerData.playing[1]);
		press(FIRE);
		assertEquals(4, get("screenState"));
		assertEquals(0, get("gameSubState"));
		assertEquals(1, gameLogic().lane);
		assertEquals(1, gameLogic().coinCount);
		assertTrue(GameScreen.playerData.playing[1]);
	}

	@Test
	public void step11PauseMenuItems() throws Exception {
		press(RIGHT_SOFT);
		assertEquals(2, get("gameSubState"));
		assertEquals(0, get("stageState"));
		press(DOWN);
		press(FIRE);
		assertEquals(3, get("stageState"));
		// The volume left at 30 by step05 goes to 40, and LEFT puts it back.
		press(RIGHT);
		assertEquals(40, GameScreen.playerData.getVolume());
		press(LEFT);
		press(RIGHT_SOFT);
		press(DOWN, 2);
		press(FIRE);
		assertEquals(4, get("stageState"));
		press(RIGHT_SOFT);
		// UP must land on cursor 3, whose item opens stageState 6.
		press(UP);
		assertEquals(3, get("cursor"));
		press(FIRE);
		assertEquals(6, get("stageState"));
		press(RIGHT_SOFT);
		// Leaving 6 returns to the pause menu, and the game stays paused for step12.
		assertEquals(0, get("stageState"));
	}

	/** While paused the loop does not tick, so the rules are driven by hand. */
	@Test
	public void step12FallingRules() throws Exception {
		GameLogic g=gameLogic();
		Slot thrown=drop(1, 3);
		// Lane 3 is away from the panda in lane 1, so from 279 six steps reach 327, past the
		// screen, and the item is freed without a loss. A spawnTick of 0 keeps any spawn out of
		// those ticks.
		g.spawnTick=0;
		for(int i=0;i < 6;i++) {
			g.tick();
		}
		assertEquals(-1, thrown.itemId);
		assertEquals(2, get("gameSubState"));
		for(int i=0;i < g.slots.length;i++) {
			g.slots[i].itemId=0;
			g.slots[i].lane=4;
			g.slots[i].y=0;
		}
		// With every slot full, the spawn finds no room, so all six just move one STEP and keep
		// lane 4.
		g.spawnTick=GameLogic.SPAWN_TICKS-1;
		g.tick();
		for(int i=0;i < g.slots.length;i++) {
			assertEquals(GameLogic.STEP, g.slots[i].y);
			assertEquals(4, g.slots[i].lane);
			g.slots[i].itemId=-1;
		}
		press(FIRE);
		assertEquals(0, get("gameSubState"));
	}

	@Test
	public void step13WinAndBackToMenu() throws Exception {
		// One short of WIN_COINS, a single caught balloon wins.
		gameLogic().coinCount=GameLogic.WIN_COINS-1;
		drop(0, gameLogic().lane);
		assertEquals(3, waitFor("gameSubState", 3));
		press(RIGHT_SOFT);
		assertEquals(3, get("screenState"));
		assertEquals(0, get("subState"));
		// Leaving the game frees the item images, so the next round loads them again.
		assertNull(ImageBank.images[0]);
	}

	@Test
	public void step14LossResultRetry() throws Exception {
		openItem(0);
		finishStory();
		assertEquals(0, gameLogic().coinCount);
		drop(1, gameLogic().lane);
		assertEquals(5, waitFor("gameSubState", 5));
		// After the loss the first FIRE shows gameSubState 4, and the second restarts through the
		// loader.
		press(FIRE);
		assertEquals(4, get("gameSubState"));
		press(FIRE);
		assertEquals(4, waitFor("screenState", 4));
		assertEquals(0, waitFor("gameSubState", 0));
		press(RIGHT_SOFT);
		press(UP);
		press(FIRE);
		assertEquals(6, get("stageState"));
		press(FIRE);
		assertEquals(3, get("screenState"));
		assertEquals(0, get("subState"));
	}

	@Test
	public void step15RecordIsKept() throws Exception {
		openItem(1);
		assertEquals(8, get("subState"));
		assertEquals(GameLogic.WIN_COINS, gameLogic().bestCount);
		// A new GameLogic with a new SceneView reads step13's 20 back from the memory RMS.
		GameLogic fresh=new GameLogic(screen);
		new SceneView(fresh);
		assertEquals(GameLogic.WIN_COINS, fresh.bestCount);
		press(RIGHT_SOFT);
		assertEquals(0, get("subState"));
	}

	@Test
	public void step16ExitEndsTheMidlet() throws Exception {
		openItem(5);
		assertEquals(6, get("subState"));
		press(RIGHT_SOFT);
		assertEquals(0, get("subState"));
		press(UP);
		press(FIRE);
		// After UP reaches item 5, the two FIREs open the exit page and then end the MIDlet.
		press(FIRE);
		Thread.sleep(500);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MyPanda.MyMIDlet);
	}
}
