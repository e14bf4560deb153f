/*
 * One static tile from /res/tile/ that GameLogic.prepare repeats across the background buffer.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 背景图块。
 */
public class TileBank {
	public static Image[] tiles=new Image[1];
}
