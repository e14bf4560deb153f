/*
 * Hands the platform's start calls to a single GameScreen built with this MIDlet; pause and
 * destroy do nothing.
 */
package MyPanda;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

/**
 * 程序入口。
 * 创建唯一的游戏画面并显示；暂停后再次 startApp 时沿用原来的画面。
 */
public class MyMIDlet extends MIDlet {
	private GameScreen screen;
	protected void startApp() {
		// The null check keeps the screen and its game state when startApp runs again.
		if(screen==null) {
			screen=new GameScreen(this);
		}
		Display.getDisplay(this).setCurrent(screen);
	}
	protected void pauseApp() {
	}
	protected void destroyApp(boolean unconditional) {
	}
}
