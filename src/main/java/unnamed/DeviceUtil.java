package unnamed;

/**
 * 设备状态。
 * 有些手机在开始播放音乐时会短暂隐藏画面，这时 hideNotify 不应暂停游戏。
 */
public class DeviceUtil {
	/**
	 * True while SaveData.playMusic creates and starts a player.
	 */
	static boolean busy=false;
	public static boolean isBusy() {
		return busy;
	}
}
