package unnamed;

/**
 * 一个落下的东西：itemId 0 气球，1 猴子扔的东西，-1 空位；lane 道，y 底边位置。
 */
public class Slot {
	/**
	 * itemId -1 marks a free slot in GameLogic's pool.
	 */
	public int itemId=-1, lane, y;
}
