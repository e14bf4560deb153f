package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts MyPanda.MyMIDlet in MicroEmulator in this JVM and drives its canvas with key codes. */
abstract class MidletHarness {
	static final int UP=Canvas.KEY_NUM2, DOWN=Canvas.KEY_NUM8, LEFT=Canvas.KEY_NUM4, RIGHT=Canvas.KEY_NUM6, FIRE=Canvas.KEY_NUM5, LEFT_SOFT=-6, RIGHT_SOFT=-7;
	static GameScreen screen;

	static void startMidlet() throws Exception {
		// In-memory RMS, so no stored record survives from one test JVM to the next.
		Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320", "MyPanda.MyMIDlet"});
		// Waits up to ten seconds, 200 times 50 ms, for the canvas to become current.
		for(int i=0;i < 200 && screen==null;i++) {
			Thread.sleep(50);
			screen=(GameScreen)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
	}

	static Object field(String name) throws Exception {
		Field f=GameScreen.class.getDeclaredField(name);
		// Reads non-public fields through reflection.
		f.setAccessible(true);
		return f.get(screen);
	}

	static int get(String name) throws Exception {
		return ((Integer)field(name)).intValue();
	}

	/** Waits up to ten seconds for the int field to reach the value and returns what it holds. */
	static int waitFor(String name, int value) throws Exception {
		for(int i=0;i < 200 && get(name)!=value;i++) {
			Thread.sleep(50);
		}
		return get(name);
	}

	/** Holds the key for three frames, so the game loop reads it before the release clears it. */
	static void press(int key) throws Exception {
		screen.keyPressed(key);
		Thread.sleep(240);
		screen.keyReleased(key);
		// Waiting after release lets the loop see the key go up before the next press.
		Thread.sleep(80);
	}

	static void press(int key, int times) throws Exception {
		for(int i=0;i < times;i++) {
			press(key);
		}
	}
}
