/*
 * Two static frames that GameLogic.draw alternates as spawnTick passes five.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 熊猫的动画帧。
 */
public class FrameBank {
	public static Image[] frames=new Image[2];
}
