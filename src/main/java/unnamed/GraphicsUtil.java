package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘图工具和文字。
 */
public class GraphicsUtil {
	public static final String helpText="左右键或4、6键\n移动熊猫球球\n接住落下的气球\n躲开猴子扔的东西\n接住20个气球获胜\n被砸中游戏结束\n右软键暂停游戏\n上下键或2、8键\n选择菜单项\n5键或左软键确定\n右软键返回";
	public static final String aboutText="熊猫球球抢气球\n版本 1.0\nMIDP 2.0 手机游戏";
	/**
	 * Returns null on failure; LoadingTask tries null entries again on its next run.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("loadImage error = "+path+" "+e);
			return null;
		}
	}
	/**
	 * Draws the w x h part of img at (srcX, srcY) at (destX, destY) by clipping, so a region that
	 * reaches past the image draws what there is. The clip is left set; callers reset it.
	 */
	public static void drawRegion(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY, int transform, Image img) {
		g.setClip(destX, destY, w, h);
		g.drawImage(img, destX-srcX, destY-srcY, Graphics.LEFT|Graphics.TOP);
	}
	public static void drawOutlinedText(String text, int x, int y, int outlineColor, int color, Graphics g) {
		drawBorderedText(g, text, outlineColor, color, x, y, Graphics.LEFT|Graphics.TOP);
	}
	/**
	 * Four one-pixel offsets in borderColor make the outline; the main colour is drawn last so it
	 * stays on top.
	 */
	public static void drawBorderedText(Graphics g, String text, int borderColor, int color, int x, int y, int anchor) {
		g.setColor(borderColor);
		g.drawString(text, x-1, y, anchor);
		g.drawString(text, x+1, y, anchor);
		g.drawString(text, x, y-1, anchor);
		g.drawString(text, x, y+1, anchor);
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}
	/**
	 * Draws a decimal string with a strip of ten charW x charH digit cells (0-9 left to right),
	 * from x, or centred on x.
	 */
	public static void drawImageText(Graphics g, String digits, int charW, int charH, int x, int y, Image digitImage, boolean centred) {
		if(centred) {
			// Shift left by half the total width; e.g. three 13-wide digits start 19 left of x.
			x-=digits.length()*charW/2;
		}
		for(int i=0;i < digits.length();i++) {
			// digits must hold only '0' to '9'; each character picks its cell from the strip.
			drawRegion(g, (digits.charAt(i)-'0')*charW, 0, charW, charH, x+i*charW, y, 0, digitImage);
		}
	}
	public static Image scaleImage(Image img, int w, int h) {
		int srcW=img.getWidth(), srcH=img.getHeight();
		int[] src=new int[srcW*srcH];
		img.getRGB(src, 0, srcW, 0, 0, srcW, srcH);
		int[] dest=new int[w*h];
		for(int y=0;y < h;y++) {
			for(int x=0;x < w;x++) {
				// Nearest neighbour: dest (x, y) reads src (x*srcW/w, y*srcH/h); e.g. scaling 40
				// wide to 20, dest x 3 reads src x 6.
				dest[y*w+x]=src[y*srcH/h*srcW+x*srcW/w];
			}
		}
		// Keeps the source alpha.
		return Image.createRGBImage(dest, w, h, true);
	}
}
