/*
 * A one-slot static array that GameLogic.prepare fills once and draw copies first.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 背景缓冲，一屏大小，由图块拼成。
 */
public class BufferBank {
	public static Image[] buffers=new Image[1];
}
