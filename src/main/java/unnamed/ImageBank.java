package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 落物图片：0 气球，1 猴子扔的东西。
 */
public class ImageBank {
	/**
	 * Indexed by Slot.itemId.
	 */
	public static Image[] images=new Image[2];
}
