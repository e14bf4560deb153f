/*
 * Runs one round of the lane game. update moves the panda one lane per call from consumeKey(4) or
 * consumeKey(8), and tick spawns, drops and resolves items. draw paints the background, items,
 * panda and counters. Items live in a fixed pool of six Slot objects that are reused, with itemId
 * -1 marking a free one. A caught thrown item sets screen state 5, and WIN_COINS caught balloons
 * set state 3. prepare builds the tiled buffer that draw copies first, so it must run before any
 * draw.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏逻辑。
 * 熊猫在底部五条道上左右移动，接住落下的气球，躲开猴子扔下的东西；接住 20 个气球获胜。
 */
public class GameLogic {
	static final int LANES=5, STEP=8, SPAWN_TICKS=10, WIN_COINS=20;
	/** 0 气球图标，1 纪录图标，2、3 结果画面的数字条，4、5 游戏中的数字条。 */
	public static Image[] hudImages=new Image[6];
	public int coinCount, bestCount;
	private GameScreen screen;
	Slot[] slots=new Slot[6];
	int lane, spawnTick;
	private Random random=new Random();
	public GameLogic(GameScreen screen) {
		this.screen=screen;
		for(int i=0;i < slots.length;i++) {
			slots[i]=new Slot();
		}
	}
	public void reset() {
		coinCount=0;
		spawnTick=0;
		for(int i=0;i < slots.length;i++) {
			slots[i].itemId=-1;
		}
	}
	public void prepare() {
		// Lanes are 0 to 4, so 5/2 puts the panda in lane 2, the middle. The buffer is created
		// once and kept; later calls only retile it.
		lane=LANES/2;
		if(BufferBank.buffers[0]==null) {
			BufferBank.buffers[0]=Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		}
		Graphics g=BufferBank.buffers[0].getGraphics();
		Image tile=TileBank.tiles[0];
		// Stepping by the tile size covers the screen, and any overhang past the buffer edge is
		// cut off.
		for(int y=0;y < GameScreen.screenHeight;y+=tile.getHeight()) {
			for(int x=0;x < GameScreen.screenWidth;x+=tile.getWidth()) {
				g.drawImage(tile, x, y, Graphics.LEFT|Graphics.TOP);
			}
		}
	}
	public void update() {
		if(GameScreen.consumeKey(4)) {
			// Only one move per call, and when both keys are pending, 4 wins and 8 stays
			// unconsumed.
			lane=lane > 0? lane-1:0;
		}else if(GameScreen.consumeKey(8)) {
			lane=lane < LANES-1? lane+1:LANES-1;
		}
	}
	/**
	 * Starts a new falling thing now and then and moves every one down a step. What crosses the
	 * catch line in the panda's lane is caught; what passes the bottom is freed.
	 */
	public void tick() {
		// A spawn is tried every SPAWN_TICKS ticks; if all six slots are busy, that chance is
		// lost, not queued.
		if(++spawnTick >= SPAWN_TICKS) {
			spawnTick=0;
			int i=GameScreen.findFreeSlot(slots);
			if(i!=-1) {
				// nextInt(3) is 0 one time in three, giving a thrown item; otherwise it is a
				// balloon.
				slots[i].itemId=random.nextInt(3)==0? 1:0;
				slots[i].lane=random.nextInt(LANES);
				slots[i].y=0;
			}
		}
		int catchY=GameScreen.screenHeight-40;
		for(int i=0;i < slots.length;i++) {
			Slot s=slots[i];
			if(s.itemId==-1) {
				continue;
			}
			s.y+=STEP;
			// An item counts only on the tick its bottom crosses catchY, so one already below it
			// is never caught. On a 320-high screen catchY is 280: y 273 becomes 281, and 273 <
			// 280, so it counts.
			if(s.lane==lane && s.y >= catchY && s.y-STEP < catchY) {
				if(s.itemId==1) {
					screen.setGameState(5);
					// Returning leaves the remaining slots unmoved on this tick.
					return;
				}
				s.itemId=-1;
				coinCount++;
				if(coinCount > bestCount) {
					bestCount=coinCount;
				}
				if(coinCount >= WIN_COINS) {
					screen.setGameState(3);
					return;
				}
			}else if(s.y > GameScreen.screenHeight) {
				s.itemId=-1;
			}
		}
	}
	private int laneX(int lane) {
		// This gives the centre of the lane's fifth of the width: on 240 pixels, lane 0 is 24 and
		// lane 4 is 216.
		return GameScreen.screenWidth*(2*lane+1)/(2*LANES);
	}
	public void draw(Graphics g) {
		g.drawImage(BufferBank.buffers[0], 0, 0, Graphics.LEFT|Graphics.TOP);
		for(int i=0;i < slots.length;i++) {
			if(slots[i].itemId!=-1) {
				g.drawImage(ImageBank.images[slots[i].itemId], laneX(slots[i].lane), slots[i].y, Graphics.HCENTER|Graphics.BOTTOM);
			}
		}
		g.drawImage(FrameBank.frames[spawnTick/5%FrameBank.frames.length], laneX(lane), GameScreen.screenHeight, Graphics.HCENTER|Graphics.BOTTOM);
		g.drawImage(hudImages[0], 5, 5, Graphics.LEFT|Graphics.TOP);
		GraphicsUtil.drawImageText(g, ""+coinCount, 13, 20, 7+hudImages[0].getWidth(), 5, hudImages[4], false);
		// drawImageText leaves the clip on its last digit cell, so the clip is widened before the
		// next icon is drawn.
		g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		g.drawImage(hudImages[1], 5, 30, Graphics.LEFT|Graphics.TOP);
		GraphicsUtil.drawImageText(g, ""+bestCount, 13, 20, 7+hudImages[1].getWidth(), 30, hudImages[5], false);
	}
}
