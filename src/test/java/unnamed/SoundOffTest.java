package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Sound refused at the prompt: a start of its own, so surefire runs it in a fresh JVM. */
public class SoundOffTest extends MidletHarness {
	@Test
	public void soundOffUntilTheVolumeIsRaised() throws Exception {
		startMidlet();
		assertEquals(1, waitFor("screenState", 1));
		// Refusing sound leaves volume at 0 and no menu music.
		press(RIGHT_SOFT);
		assertEquals(2, waitFor("screenState", 2));
		assertEquals(0, GameScreen.playerData.getVolume());
		assertFalse(GameScreen.playerData.playing[0]);
		press(FIRE);
		assertEquals(3, waitFor("screenState", 3));
		press(DOWN, 2);
		press(FIRE);
		assertEquals(3, get("subState"));
		// Raising the volume from 0 to 10 is what starts the menu music here.
		press(RIGHT);
		assertEquals(10, GameScreen.playerData.getVolume());
		// The first player is made now, which can take longer than a key press.
		for(int i=0;i < 100 && !GameScreen.playerData.playing[0];i++) {
			Thread.sleep(50);
		}
		assertTrue(GameScreen.playerData.playing[0]);
	}
}
