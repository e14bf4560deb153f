/*
 * Loading runs as a Runnable: four image tables are filled from numbered PNGs, then GameScreen
 * loads its own images and the logic is reset.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 游戏的加载线程。
 * 加载游戏缺少的图片并准备 GameLogic，然后清除 loading，让 GameScreen 进入 targetState。
 */
public class LoadingTask implements Runnable {
	static boolean loading;
	static int targetState;
	private GameScreen screen;
	public LoadingTask(GameScreen screen) {
		this.screen=screen;
	}
	public void run() {
		try {
			loadImages(ImageBank.images, "/res/item/");
			loadImages(FrameBank.frames, "/res/panda/");
			loadImages(TileBank.tiles, "/res/tile/");
			loadImages(GameLogic.hudImages, "/res/hud/");
			screen.loadGameImages();
			GameScreen.resetGameLogic();
		} catch (Exception e) {
			System.out.println("LoadingTask error = "+e);
		}
		// This is cleared even when a step throws, so the loading phase always ends.
		loading=false;
	}
	private static void loadImages(Image[] images, String path) {
		for(int i=0;i < images.length;i++) {
			// Only null entries are loaded, so images already held are kept; a failed load stays
			// null and is tried again on the next run.
			if(images[i]==null) {
				images[i]=GraphicsUtil.loadImage(path+i+".png");
			}
		}
	}
}
