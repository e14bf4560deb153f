/*
 * Runs the game's one screen. A loop thread started in the constructor handles input, updates the
 * current state, then repaints synchronously and sleeps to fill each 80 ms frame. paint draws
 * whichever screen is selected. screenState picks the top level, and subState, gameSubState and
 * stageState pick the menu page, the play phase and the in-game pause page. The setters
 * changeState, setSubState, setGameState and setStageState load the images a screen draws, and
 * some of them free images no longer needed. Keys become bit masks that consumeKey takes once
 * each. Play is entered through a LoadingTask thread and a progress bar, after a typewriter-style
 * story dialog shown two lines per page.
 */
package unnamed;

import MyPanda.MyMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主画面。
 * 负责游戏主循环、输入、绘制、菜单、资源加载和状态切换。
 */
public class GameScreen extends Canvas implements Runnable{
	/**
	 * screenState values: 1 sound prompt, 2 intro animation, 3 menu, 4 game, 5 pause, 6 loading
	 * bar. subState is the menu page, gameSubState the play phase and stageState the in-game pause
	 * page. The loop thread changes them and paint reads them.
	 */
	private static int screenState, subState, gameSubState, stageState;
	public static int mainOption=0;
	private static GameLogic gameLogic;
	private SceneView record;
	private boolean running=false;
	static {
		// Runs once when the class loads; the instance is not kept.
		new GraphicsUtil();
	}
	/**
	 * Shared SaveData through which music playback, the volume and the numbered setValue slots are
	 * handled.
	 */
	public static SaveData playerData= new SaveData();
	/**
	 * Key bit masks from keyToMask. pressedKey holds only the latest unconsumed press and is
	 * cleared by consumeKey or any release. heldKeys keeps one bit per key that is down.
	 * pressedKeysAccum only gains bits until resetKeys. cursor is the selection shared by the main
	 * and pause menus.
	 */
	private static int pressedKey, heldKeys, pressedKeysAccum, cursor;
	public static int screenWidth, screenHeight;
	private static boolean gameRunning;
	private static Font font=Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static long stateStartTime;
	/**
	 * loadProgress runs from 0 to 200 on the loading bar. loadStep is added each loop frame and
	 * grows once loading ends.
	 */
	private static int frameTick, loadProgress, loadStep=10;
	private static String[] pageLines=null, aboutLines=null;
	/**
	 * Slot N of menuImages holds /res/menu/N.png, slot N of gameImages holds /res/game/N.png, and
	 * loadImages holds L0 to L2.
	 */
	private Image[] menuImages=new Image[70];
	private Image[] gameImages=new Image[12];
	private static Image[] loadImages=new Image[3];
	/**
	 * linePos is the first help line shown. moveCursor keeps it between 0 and
	 * pageLines.length-linesPerPage.
	 */
	private int linePos=0, linesPerPage;
	private MyMIDlet midlet;
	private boolean soundOn;
	private int animFrame=0;
	/**
	 * Gives the intro stage for each frame: six frames of 0, seven of 1, then 2 and 3 alternating
	 * three frames at a time, then four frames each of 4, 5 and 6. paint holds the last entry once
	 * it is reached.
	 */
	private int[] animSequence={0,0,0,0,0,0,1,1,1,1,1,1,1,2,2,2,3,3,3,2,2,2,3,3,3,4,4,4,4,5,5,5,5,6,6,6,6};
	private int animOffsetY=0;
	/**
	 * Position and 3 px per frame velocity of the text that bounces on the pause screen.
	 */
	private int bounceX=screenWidth>>1, bounceY=screenHeight>>1, bounceDx=3, bounceDy=3;
	private int volumeBars=0;
  /**
   * The leading number and full-width colon form an id that stripLineId removes. The text has no
   * form-feed separators, so the story is a single chunk.
   */
  private String dialogText="00："+"明天就是杂技团的熊猫“球球”大喜的日子，可没想到举办婚礼用的气球却被淘气的猴子们抢了去，“球球”没办法只好亲自去把气球抢回来。";
	/**
	 * gridCursor is 0 to 14 over three rows of five cells. colorIndex selects the flashing outline
	 * colour.
	 */
	private int gridCursor=0, colorIndex=0, extraCounter=0;
	/**
	 * Only the first two numbers of each row are read, as the x,y of a button image.
	 */
	private int[][] buttonPositions={{54,54,157,78},{13,127,121,94},{105,139,128,105}};
	/**
	 * Only column 0 of each row is read, as an index into positionTable.
	 */
	private int[][] spriteIndexTable={{10,0,11,1,12,2,13,3,14,4,15,5,16,6,17,7,18,8,19,9},{0,20,1,21,2,22,3,23,4,24,5,25,6,26,7,27,8,28,9,29},{10,20,11,21,12,22,13,23,14,24,15,25,16,26,17,27,18,28,19,29}};
	/**
	 * Thirty x,y pairs for placing image 22 on the subState 12 screen.
	 */
	private int[][] positionTable={{171,165},{146,172},{164,187},{141,195},{117,196},{125,228},{167,215},{192,187},{205,164},{197,146},{72,142},{93,155},{121,162},{118,179},{92,188},{69,183},{52,204},{39,183},{55,172},{65,158},{68,83},{98,125},{151,125},{179,123},{183,108},{163,107},{180,93},{152,69},{135,85},{125,118}};
	private int currentPos=0;
	/**
	 * An 18-step path of offsets from the centre. currentPos walks it one step per frame during
	 * the intro zoom, before the image starts growing.
	 */
	private int[] offsetX={10,10,10,0,0,0,-10,-10,-10,10,10,10,0,0,0,-10,-10,-10};
	private int[] offsetY={10,10,10,20,20,20,10,10,10,10,10,10,20,20,20,10,10,10};
	private int imageW=0, imageH=0;
	/**
	 * The screen to go back to when leaving the pause screen.
	 */
	private int lastState=0;
	private static String dialogBuffer=""; 
	private static String currentLine;  
	/**
	 * Typewriter state. pageSize is the number of lines per page and drawDialog sets it to 2.
	 * pageIndex is the current page, lineIndex the line being typed and charIndex how many of its
	 * characters show. pageDone marks a fully shown page. A lineCount of 0 means the text still
	 * needs wrapping.
	 */
	private static int pageSize, pageIndex=0, lineIndex=0, charIndex=0;
	private static boolean pageDone=false;
	private static int lineCount=0;
	/**
	 * Holds the wrapped dialog lines; at most 20 fit.
	 */
	private static String[] dialogLines=new String[20];
	/**
	 * Shared counter for blink(). The help screen and the intro animation each advance it once per
	 * frame.
	 */
	static int blinkTick;

  /**
   * Starts the loop thread, then fixes the screen height at 320 whatever the device reports. It
   * builds GameLogic and a SceneView over it, and opens the sound prompt.
   */
  public GameScreen(MyMIDlet midlet) {
    		this.setFullScreenMode(true);
    		this.midlet=midlet;
    		System.out.println("<start thread>");
    		gameRunning=true;
    		new Thread(this).start();
    		screenWidth=getWidth();
    		screenHeight=320;
    		gameLogic=new GameLogic(this);
    		record=new SceneView(gameLogic);
    		this.changeState(1);
    	}
	/**
	 * reset runs before prepare.
	 */
	public static void resetGameLogic() {
		gameLogic.reset();
		gameLogic.prepare();
	}
    	/**
    	 * State 4 never switches directly. Instead it changes the music to track 1, starts a
    	 * LoadingTask for the target state and shows the loading bar as state 6. The loop calls
    	 * loadStateImages(4) once LoadingTask.loading goes false. Every other state loads its
    	 * images and switches at once. Failures are printed along with the debug step reached.
    	 */
    	private void changeState(int state) {
    		int debug=0;
    		try {
    			System.out.println("<change state:"+state+">");
    			switch(state) {
    				default:
    					loadStateImages(state);
    					break;
    				case 4:
    					debug=1;
    					playerData.stopMusic(0);
    					if(soundOn)
    					{
    						playerData.playMusic(1);
    						playerData.setValue(1, playerData.volume);
    					}
    					debug=2;
    					stateStartTime=System.currentTimeMillis();
    					// The flag stops a second LoadingTask from starting while one runs. In
    					// that case screenState is left unchanged.
    					if(!LoadingTask.loading) {
    						LoadingTask.targetState=state;
    						LoadingTask.loading=true;
    						new Thread(new LoadingTask(this)).start();
    						screenState=6;
    					}
    					// drawLoadingBar needs these images, so they are loaded whether or not a
    					// new task was started.
    					loadLoadingImages();
    					break;
    			}
    		} catch (Exception e)
			{
    			System.out.println("changeState error"+e+",debug = "+debug);
    		}
    	}
	/**
	 * Switches screenState and loads or frees what that screen uses. States without a case here,
	 * such as 5 (pause), only switch.
	 */
	private void loadStateImages(int state) {
		stateStartTime=System.currentTimeMillis();
		screenState=state;
		switch(screenState) {
			case 0:
		    try {
		    	GraphicsUtil.loadImage("/logo.png");
		    	GraphicsUtil.loadImage("/logo1.png");
		    }catch(Exception x){
		    	System.out.println("initstate error = "+x);
		    }
				break;
			case 1: 
				menuImages[0]=GraphicsUtil.loadImage("/res/menu/0.png");
				menuImages[1]=GraphicsUtil.loadImage("/res/menu/1.png");
				break;
			case 2: 
				menuImages[2]=GraphicsUtil.loadImage("/res/menu/2.png");
				menuImages[3]=GraphicsUtil.loadImage("/res/menu/3.png");
				menuImages[4]=GraphicsUtil.loadImage("/res/menu/4.png");
				menuImages[5]=GraphicsUtil.loadImage("/res/menu/5.png");
				menuImages[6]=GraphicsUtil.loadImage("/res/menu/6.png");
				menuImages[7]=GraphicsUtil.loadImage("/res/menu/7.png");
				menuImages[8]=GraphicsUtil.loadImage("/res/menu/7.png");
				break;
			// Entering the menu keeps background image 0, drops intro images 1 to 8 and moves the
			// music from track 1 to track 0 when sound is on.
			case 3: 
				if(menuImages[0]==null) {
					menuImages[0]=GraphicsUtil.loadImage("/res/menu/0.png");
				}
				menuImages[1]=null;
				menuImages[2]=null;
				menuImages[3]=null;
				menuImages[4]=null;
				menuImages[5]=null;
				menuImages[6]=null;
				menuImages[7]=null;
				menuImages[8]=null;
				playerData.stopMusic(1);
				if(soundOn)
				{
					playerData.playMusic(0);
				}
				break;
			// Reached from the loop once loading ends. It frees the menu images except 11, and the
			// pause and game-over images, before play begins.
			case 4: 
				cursor=0;
				clearMenuImages();
				gameImages[2]=null;
				gameImages[5]=null;
				gameImages[7]=null;
				gameImages[8]=null;
				break;
			}
		}
    /**
     * Loads what the chosen menu page draws, skipping slots already filled. subState is assigned
     * last, so the page is selected only once its images exist.
     */
    private void setSubState(int state) {
		switch(state) {
			// Going back to the main menu also releases every game asset: the banks, HUD images 2
			// to 5, the loading images and all game images. A later game reloads them.
			case 0:
				if(menuImages[0]==null) {
					menuImages[0]=GraphicsUtil.loadImage("/res/menu/0.png");
				}
				if(menuImages[9]==null) {
					menuImages[9]=GraphicsUtil.loadImage("/res/menu/9.png");
				}
				if(menuImages[10]==null) {
					menuImages[10]=GraphicsUtil.loadImage("/res/menu/10.png");
				}
				if(menuImages[11]==null) {
					menuImages[11]=GraphicsUtil.loadImage("/res/menu/11.png");
				}
				if(menuImages[12]==null) {
					menuImages[12]=GraphicsUtil.loadImage("/res/menu/12.png");
				}
				if(menuImages[15]==null) {
					menuImages[15]=GraphicsUtil.loadImage("/res/menu/15.png");
				}
				gameImages[0]=null;
				for(int i=0;i < ImageBank.images.length;i++) {
					ImageBank.images[i]=null;
				}
				for(int i=0;i < TileBank.tiles.length;i++) {
					TileBank.tiles[i]=null;
				}
				for(int i=0;i < BufferBank.buffers.length;i++) {
					BufferBank.buffers[i]=null;
				}
				GameLogic.hudImages[2]=null;
				GameLogic.hudImages[3]=null;
				GameLogic.hudImages[4]=null;
				GameLogic.hudImages[5]=null;
				for(int i=0;i < loadImages.length;i++) {
					loadImages[i]=null;
				}
				for(int i=0;i < FrameBank.frames.length;i++) {
					FrameBank.frames[i]=null;
				}
				for(int i=0;i < gameImages.length;i++) {
					gameImages[i]=null;
				}
				cursor=0;
				break;
			case 1:
				if(menuImages[13]==null) {
					menuImages[13]=GraphicsUtil.loadImage("/res/menu/13.png");
				}
				if(menuImages[14]==null) {
					menuImages[14]=GraphicsUtil.loadImage("/res/menu/14.png");
				}
				
				// Restarts the story from the full text. takeDialogLine splits off the first chunk
				// and strips its id.
				dialogBuffer=dialogText;
				currentLine=takeDialogLine();
				break;
			case 3:
				if(menuImages[17]==null) {
					menuImages[17]=GraphicsUtil.loadImage("/res/menu/17.png");
				}
				if(menuImages[16]==null) {
					menuImages[16]=GraphicsUtil.loadImage("/res/menu/16.png");
				}
				if(menuImages[18]==null) {
					menuImages[18]=GraphicsUtil.loadImage("/res/menu/18.png");
				}
				break;
			case 4:
				// Help page: six lines per page, wrapped to 120 px, scrolled back to the top.
				linesPerPage=6;
				linePos=0;
				pageLines=wrapText(GraphicsUtil.helpText, font, 120);
				break;
			case 5:
				aboutLines=wrapText(GraphicsUtil.aboutText, font, 200);
				break;
			case 8:
				if(menuImages[19]==null) {
					menuImages[19]=GraphicsUtil.loadImage("/res/menu/19.png");
				}
				// The records page reads the saved data before it is drawn.
				record.load();
				break;
		}
		subState=state;
	}
	/**
	 * Prepares a play phase: 0 play, 1 intro zoom, 2 pause menu, 4 game over, 5 results.
	 * gameSubState is set after the phase's images are loaded.
	 */
	public final void setGameState(int state) {
		switch(state) {
			// Entering play frees the menu images except 11, and game images 2, 5, 7 and 8, which
			// only the pause, results and game-over screens draw.
			case 0: 
				clearMenuImages();
				gameImages[2]=null;
				gameImages[5]=null;
				gameImages[7]=null;
				gameImages[8]=null;
				break;
			case 1:
				// Loads every null game slot first, so the explicit reload of image 0 below only
				// runs if that load left it null. The zoom then starts at the image's own size.
				loadGameImages();
				if(gameImages[0]==null) {
					gameImages[0]=GraphicsUtil.loadImage("/res/game/0.png");
				}
				imageW=gameImages[0].getWidth();
				imageH=gameImages[0].getHeight();
				currentPos=0;			
				break;
			case 2:
				if(menuImages[0]==null) {
					menuImages[0]=GraphicsUtil.loadImage("/res/menu/0.png");
				}
				if(menuImages[10]==null) {
					menuImages[10]=GraphicsUtil.loadImage("/res/menu/10.png");
				}
				if(menuImages[12]==null) {
					menuImages[12]=GraphicsUtil.loadImage("/res/menu/12.png");
				}
				if(menuImages[15]==null) {
					menuImages[15]=GraphicsUtil.loadImage("/res/menu/15.png");
				}
				if(menuImages[16]==null) {
					menuImages[16]=GraphicsUtil.loadImage("/res/menu/16.png");
				}
				if(menuImages[17]==null) {
					menuImages[17]=GraphicsUtil.loadImage("/res/menu/17.png");
				}
				if(menuImages[18]==null) {
					menuImages[18]=GraphicsUtil.loadImage("/res/menu/18.png");
				}
				if(gameImages[5]==null) {
					gameImages[5]=GraphicsUtil.loadImage("/res/game/5.png");
				}
				if(gameImages[7]==null) {
					gameImages[7]=GraphicsUtil.loadImage("/res/game/7.png");
				}
				if(gameImages[8]==null) {
					gameImages[8]=GraphicsUtil.loadImage("/res/game/8.png");
				}
				break;
			case 4:
				if(gameImages[2]==null) {
					gameImages[2]=GraphicsUtil.loadImage("/res/game/2.png");
				}
				// The record is saved before coinCount is cleared and the game-over timer starts.
				record.save();
				gameLogic.coinCount=0;
				stateStartTime=System.currentTimeMillis();
				break;
			case 5:
				if(gameImages[5]==null) {
					gameImages[5]=GraphicsUtil.loadImage("/res/game/5.png");
				}
				break;
			}
		gameSubState=state;
	}
	/**
	 * Stage 0 is the pause menu: it saves the record, loads the panel and menu strips and puts the
	 * cursor on the first entry. Stage 4 is help, wrapped wider than the main-menu help.
	 */
	private void setStageState(int state) {
		switch(state) {
			case 0: 
				record.save();
				if(gameImages[5]==null) {
					gameImages[5]=GraphicsUtil.loadImage("/res/game/5.png");
				}
				if(gameImages[6]==null) {
					gameImages[6]=GraphicsUtil.loadImage("/res/game/6.png");
				}
				if(gameImages[7]==null) {
					gameImages[7]=GraphicsUtil.loadImage("/res/game/7.png");
				}
				cursor=0;
				break;
			case 4:
				linesPerPage=8;
				linePos=0;
				pageLines=wrapText(GraphicsUtil.helpText, font, screenWidth-50);
				break;
			}
		stageState=state;
	}
	/**
	 * Draws the menu page selected by subState. Pages 7, 9 and 10 draw nothing.
	 */
	private void paintState(Graphics g) {
		switch(subState) {
			case 0: 
				g.drawImage(menuImages[0], screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
				// Image 9 is a strip of six equal rows, one per entry. Row i is cut at height/6
				// and drawn 30 px apart from y 67, and the same row of image 10 goes over it for
				// the cursor entry. Subtraction binds tighter than the shift, so screenWidth-w>>1
				// centres the strip: 240 and 120 give 60.
				for(int i=0;i < 6;i++) {
					GraphicsUtil.drawRegion(g, 0, i*(menuImages[9].getHeight()/6), menuImages[9].getWidth(), menuImages[9].getHeight()/6, screenWidth-menuImages[9].getWidth()>>1, 67+i*30, 0, menuImages[9]);
					if(cursor==i) {
						GraphicsUtil.drawRegion(g, 0, i*(menuImages[10].getHeight()/6), menuImages[10].getWidth(), menuImages[10].getHeight()/6, screenWidth-menuImages[10].getWidth()>>1, 67+i*30, 0, menuImages[10]);
					}
				}
				drawButtons(g, 0, menuImages[11], null);
				break;
			case 1: 
				g.drawImage(menuImages[13], screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(menuImages[14], screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
				// The story chunk is typed one character per paint at 69,136.
				drawDialog(g, currentLine, font, 0xFFF000, 69, 136, Graphics.LEFT|Graphics.TOP);
				drawButtons(g, 0, menuImages[11], menuImages[12]);
				break;
			case 2: 
				g.setColor(0x000000);
				// A yes/no prompt. Its input only acts on mask 4096, which opens page 12.
				g.fillRect(40, 80, screenWidth-80, screenHeight-160);
				g.setColor(0xffffff);
				g.drawString("是否继续上次", screenWidth>>1, 80, Graphics.HCENTER|Graphics.TOP);
				g.drawString("是", 40, screenHeight-80, Graphics.BOTTOM|Graphics.LEFT);
				g.drawString("否", screenWidth-40, screenHeight-80, Graphics.BOTTOM|Graphics.RIGHT);
				break;
			case 3: 
				drawVolumeScreen(g);
				break;
			case 4: 
				drawHelpScreen(g);
				break;
			case 5: 
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(menuImages[0], 0, 0, Graphics.LEFT|Graphics.TOP);
				GraphicsUtil.drawRegion(g, 0, 76, 80, 19, screenWidth-78>>1, 35, 0, menuImages[10]);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setFont(font);
				g.setColor(0x000000);
				// About lines are centred, one font height apart, from y 60.
				for(int i=0;i < aboutLines.length;i++) {
					g.drawString(aboutLines[i], screenWidth>>1, 60+i*font.getHeight(), Graphics.HCENTER|Graphics.TOP);
				}
				drawButtons(g, 2, null, menuImages[12]);
				break;
			case 6: 
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(menuImages[0], 0, 0, Graphics.LEFT|Graphics.TOP);
				g.setClip(0, 0, screenWidth, screenHeight);
				GraphicsUtil.drawOutlinedText("是否退出游戏", screenWidth-font.stringWidth("是否退出游戏")>>1, 20, 0xff0000, 0xffff00, g);
				g.setColor(0xffffff);
				g.drawString("是", 0, screenHeight, Graphics.BOTTOM|Graphics.LEFT);
				g.drawString("否", screenWidth, screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
				break;
			case 7: 
				break;
			case 8: 
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(menuImages[0], 0, 0, Graphics.LEFT|Graphics.TOP);
				g.drawImage(menuImages[15], screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
				GraphicsUtil.drawRegion(g, 0, 20, 80, 19, screenWidth-78>>1, 85, 0, menuImages[10]);
				GraphicsUtil.drawImageText(g, ""+gameLogic.bestCount, 28, 29, screenWidth>>1, 150, menuImages[19], true);
				drawButtons(g, 2, null, menuImages[12]);
				break;
			case 9: 
				break;
			case 10: 
				break;
			case 11: 
				drawSettingsScreen(g);
				break;
			case 12: 
				g.setClip(0, 0, screenWidth, screenHeight);
				g.drawImage(menuImages[10], screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
				g.drawImage(menuImages[17], 0, 0, Graphics.LEFT|Graphics.TOP);
				// Each cursor value draws two of the three buttons and puts image 22 at a
				// positionTable entry. Cursor 0 and 2 use entry 10, at 72,142; cursor 1 uses entry
				// 0, at 171,165.
				switch(cursor) {
					case 0: 
						g.drawImage(menuImages[20], buttonPositions[1][0], buttonPositions[1][1], Graphics.LEFT|Graphics.TOP);
						g.drawImage(menuImages[19], buttonPositions[0][0], buttonPositions[0][1], Graphics.LEFT|Graphics.TOP);
						g.setColor(0xff0000);
						g.drawImage(menuImages[22], positionTable[spriteIndexTable[2][0]][0], positionTable[spriteIndexTable[2][0]][1], Graphics.LEFT|Graphics.TOP);
						g.setColor(0xff0000);
						break;
					case 1: 
						g.drawImage(menuImages[19], buttonPositions[0][0], buttonPositions[0][1], Graphics.LEFT|Graphics.TOP);
						g.drawImage(menuImages[21], buttonPositions[2][0], buttonPositions[2][1], Graphics.LEFT|Graphics.TOP);
						g.drawImage(menuImages[22], positionTable[spriteIndexTable[1][0]][0], positionTable[spriteIndexTable[1][0]][1], Graphics.LEFT|Graphics.TOP);
						g.setColor(0xff0000);
						break;
					case 2: 
						g.drawImage(menuImages[20], buttonPositions[1][0], buttonPositions[1][1], Graphics.LEFT|Graphics.TOP);
						g.drawImage(menuImages[21], buttonPositions[2][0], buttonPositions[2][1], Graphics.LEFT|Graphics.TOP);
						g.drawImage(menuImages[22], positionTable[spriteIndexTable[0][0]][0], positionTable[spriteIndexTable[0][0]][1], Graphics.LEFT|Graphics.TOP);
						g.setColor(0xff0000);
						break;
				}
				drawButtons(g, 0, gameImages[3], gameImages[4]);
				break;
		}
	}
	// Typewriter-style dialog: reveals one more character per frame, two lines per page
	private static void drawDialog(Graphics g, String text, Font font, int color, int x, int y, int anchor) {
		pageSize=2;
		// A lineCount of 0 means the text is not wrapped yet. After resetDialog the next chunk is
		// wrapped on its first draw, to 100 px.
		if(lineCount==0) {
			wrapDialogText(text, font, 100);
		}
		if(charIndex >= dialogLines[lineIndex].length()) {
			// The right side is the index of the page's last line, for example 3 on page 1.
			if(lineIndex < pageSize-1+pageIndex*pageSize) {
				lineIndex++;
				charIndex=0;
			}else {
				pageDone=true;
			}
			// Stepping past the final wrapped line clamps back to it, fully shown.
			if(lineIndex >= lineCount) {
				lineIndex=lineCount-1;
				charIndex=dialogLines[lineIndex].length();
				pageDone=true;
			}
		}else {
			charIndex++;
		}
		String shown=dialogLines[lineIndex].substring(0, charIndex);
		int row=lineIndex % pageSize;
		for(int i=0;i < row;i++) {
			GraphicsUtil.drawBorderedText(g, dialogLines[i+pageIndex*pageSize], 0, color, x, y+i*(font.getHeight()+2), anchor);
		}
		GraphicsUtil.drawBorderedText(g, shown, 0, color, x, y+row*(font.getHeight()+2), anchor);
	}
	/**
	 * Loads only the empty slots. The images stay until the main menu clears them.
	 */
	private static void loadLoadingImages() {		
		for(int i=0;i < loadImages.length;i++) {
			if(loadImages[i]==null) {
				loadImages[i]=GraphicsUtil.loadImage("/res/load/L"+i+".png");
			}
		}
	}
	/**
	 * Image 0 is the empty bar and image 1 the fill, cut to barWidth. Image 2 follows the fill's
	 * right end, 15 px back and 21 px higher. barWidth scales image 0's width by loadProgress/200:
	 * width 200 at progress 100 gives 200*1000/200=1000, then 1000*100/1000=100. Errors are
	 * printed instead of ending the paint.
	 */
	private static void drawLoadingBar(Graphics g) {
		try {
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			
			int barWidth=loadImages[0].getWidth()*1000/200*loadProgress/1000;
			int barHeight=loadImages[2].getWidth();
			int barX=(screenWidth-loadImages[0].getWidth())/2;
			int barY=screenHeight-20;
			int barStartY=loadImages[0].getHeight();
			
			g.drawImage(loadImages[0], barX, barY, Graphics.LEFT|Graphics.TOP);
			GraphicsUtil.drawRegion(g, 0, 0, barWidth, barStartY, barX, barY, 0, loadImages[1]);
			GraphicsUtil.drawRegion(g, 0, 0, barWidth, loadImages[2].getHeight(), barX+barWidth-15, barY-21, 0, loadImages[2]);
		} catch(Exception e) {
			e.printStackTrace();
		}
	  }
  /**
   * Masks 1 and 4 move the index down by one, stopping at 0. Masks 2 and 8 move it up by one,
   * stopping at end. Any other dir returns it unchanged.
   */
  private static int moveCursor(int cursor,int start,int end,int dir) {
    switch(dir) {
      case 1:
      case 4:cursor=cursor>0?cursor-1:0;break;
      case 2:
      case 8:cursor=cursor<end?cursor+1:end;break;
    }
    return cursor;
  }
  /**
   * Draws six empty slots from the left half of image 18 in a row starting 10 px inside image 17.
   * The first volumeBars slots are then redrawn from the right half, so volume 30 fills three.
   */
  private void drawVolumeScreen(Graphics g) {
  	g.setClip(0,0,screenWidth,screenHeight);
		g.drawImage(menuImages[0],0,0,Graphics.LEFT|Graphics.TOP);
		GraphicsUtil.drawRegion(g,0,38,80,19,screenWidth-78>>1,85,0,menuImages[10]);
		g.setClip(0,0,screenWidth,screenHeight);
		g.drawImage(menuImages[17],screenWidth>>1,screenHeight>>1,Graphics.HCENTER|Graphics.VCENTER);
		g.drawImage(menuImages[16],screenWidth>>1,screenHeight>>1,Graphics.HCENTER|Graphics.VCENTER);
		for(int i=0;i<6;i++){
			GraphicsUtil.drawRegion(g,0,0,menuImages[18].getWidth()/2,menuImages[18].getHeight(),(screenWidth-menuImages[17].getWidth())/2+10+i*(menuImages[18].getWidth()/2),(screenHeight>>1)-5,0,menuImages[18]);
		}
		// Only exact multiples of 10 up to 60 change volumeBars; other volumes keep the value from
		// the previous frame.
		switch(playerData.volume){
			case 0 :volumeBars=0;break;
			case 10:volumeBars=1;break;
			case 20:volumeBars=2;break;
			case 30:volumeBars=3;break;
			case 40:volumeBars=4;break;
			case 50:volumeBars=5;break;
			case 60:volumeBars=6;break;
		}
		for(int i=0;i<volumeBars;i++){
			GraphicsUtil.drawRegion(g,menuImages[18].getWidth()/2,0,menuImages[18].getWidth()/2,menuImages[18].getHeight(),(screenWidth-menuImages[17].getWidth())/2+10+i*(menuImages[18].getWidth()/2),(screenHeight>>1)-5,0,menuImages[18]);
		}
		drawButtons(g,2,null,menuImages[12]);
	}
	/**
	 * Draws linesPerPage lines from linePos, 20 px apart, so pageLines must hold at least
	 * linePos+linesPerPage lines. The up arrow shows once the page is scrolled and the down arrow
	 * until the last position. Both flash with blink(3).
	 */
	private void drawHelpScreen(Graphics g){
		g.setClip(0,0,screenWidth,screenHeight);
		g.drawImage(menuImages[0],0,0,Graphics.LEFT|Graphics.TOP);
		g.drawImage(menuImages[15],screenWidth>>1,screenHeight>>1,Graphics.HCENTER | Graphics.VCENTER);
		GraphicsUtil.drawRegion(g,0,57,80,19,screenWidth-78>>1,85,0,menuImages[10]);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		g.setColor(0x000000);
		for(int i=0;i<linesPerPage;i++){
			g.drawString(pageLines[i+linePos],63,116+i*(20),Graphics.LEFT|Graphics.TOP);
		}
		if(blink(3))
		{
			if(linePos>0) drawCursorArrow(g,screenWidth/2,105,0,0xff0000);
			if(linePos!=pageLines.length-linesPerPage) drawCursorArrow(g,screenWidth/2,screenHeight-65,1,0xff0000);
		}
		blinkTick++;
		drawButtons(g,2,null,menuImages[12]);
	}
	/**
	 * Outlines the selected cell of a 3 by 5 grid of 18 px squares on a 23 px pitch, in a colour
	 * that changes every frame.
	 */
	private void drawSettingsScreen(Graphics g){
		int[] colorTable={0xff0000,0xe31f1f,0xa83d3d,0xad40ad,0xd32ed3,0xff00ff};
		g.drawImage(menuImages[0],screenWidth>>1,screenHeight>>1,Graphics.HCENTER|Graphics.VCENTER);
		GraphicsUtil.drawRegion(g,0,53,123,37,screenWidth-menuImages[7].getWidth()>>1,15,0,menuImages[7]);
		g.setClip(0,0,screenWidth,screenHeight);
		g.drawImage(menuImages[10],screenWidth>>1,screenHeight/4,Graphics.TOP|Graphics.HCENTER);
		// The index wraps before it is incremented, so the colour cycles through entries 1 to 5.
		if(colorIndex >= colorTable.length-1) colorIndex=0;
		colorIndex++;
		g.setColor(colorTable[colorIndex]);
		for(int i=0;i<3;i++){
			for(int j=0;j<5;j++){
				// Row i is gridCursor/5 and column j is gridCursor%5; for example, 7 is row 1,
				// column 2.
				if(gridCursor==i*5+j){
					g.drawRect((screenWidth-menuImages[10].getWidth()>>1)+j*23,screenHeight/4+i*23,18,18);
				}
			}
		}
		int textCenterX=screenWidth>>1,textCenterY=(screenHeight<<1)/4;
		g.drawImage(menuImages[13],textCenterX,textCenterY,Graphics.TOP|Graphics.HCENTER);
		g.drawImage(menuImages[15],textCenterX,textCenterY+10,Graphics.LEFT|Graphics.TOP);
		drawButtons(g,0,menuImages[11],menuImages[12]);
	}
	/**
	 * White background, then GameLogic draws the play field, then image 1 is pinned bottom-right.
	 * Errors are printed so paint carries on.
	 */
	private void drawGameScreen(Graphics g) {
		try {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			gameLogic.draw(g);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(gameImages[1], screenWidth, screenHeight, Graphics.RIGHT|Graphics.BOTTOM);

		}catch(Exception x){
			System.out.println("gameDefaultDraw error ="+x);
		}
	}
    /**
     * Layout 0 draws both corner buttons, 1 only the left, 2 only the right. A null image is
     * skipped.
     */
    private static void drawButtons(Graphics g, int buttonLayout, Image leftButton, Image rightButton) {
			g.setClip(0,0,screenWidth,screenHeight);
      switch(buttonLayout) {
        case 0:if (leftButton!=null)g.drawImage(leftButton,0,screenHeight,Graphics.LEFT|Graphics.BOTTOM);
          if(rightButton!=null)g.drawImage(rightButton,screenWidth,screenHeight,Graphics.RIGHT|Graphics.BOTTOM);
          break;
        case 1: 
          if(leftButton!=null)g.drawImage(leftButton,0,screenHeight,Graphics.LEFT|Graphics.BOTTOM); 
          break;
        case 2: 
          if(rightButton!=null)g.drawImage(rightButton,screenWidth,screenHeight,Graphics.RIGHT|Graphics.BOTTOM); 
          break;
      }
		}
		/**
		 * Unless DeviceUtil.isBusy(), stops any playing music track, remembers the screen to
		 * return to and switches to pause. lastState is not overwritten while already paused, so a
		 * second hide keeps the original screen.
		 */
		protected final void hideNotify()
		{
			if (DeviceUtil.isBusy())
				return;
			if(playerData.playing[0])
			{
				playerData.stopMusic(0);
			}
			if(playerData.playing[1])
			{
				playerData.stopMusic(1);
			}
			if (screenState!=5)
			{
				this.lastState=screenState;
			}
			this.changeState(5);
			System.out.println("<hideNotify>");
		}
		protected final void showNotify()
		{
			System.out.println("<showNotify>");
		}
    /**
     * Drops pending and held keys, so the key that left a screen does not act on the next one.
     */
    private static void resetKeys() {
			pressedKey=0;
			heldKeys=0;
			pressedKeysAccum=0;
		}
		/**
		 * Clearing pressedKey means one press satisfies at most one check.
		 * consumeKey(a)||consumeKey(b) accepts either key.
		 */
		public static boolean consumeKey(int key)
		{
			if (pressedKey==key)
			{
				pressedKey=0;
				return true;
			}
			return false;
		}
    /**
     * Keys that keyToMask maps to 0 never count.
     */
    private static boolean hasKeyPressed() {
			return pressedKey!=0;
   }
	protected final void pointerReleased(int x, int y)
	{
		super.pointerReleased(x, y);
	}	
	/**
	 * A new press replaces any unconsumed one. The same bit is ORed into heldKeys and
	 * pressedKeysAccum.
	 */
	protected final void keyPressed(int key)
	{
		try {
			pressedKey=keyToMask(key);
			pressedKeysAccum|=pressedKey;
			heldKeys|=pressedKey;
		} catch (Exception e) {
			System.out.println("ex  = "+e);
		}
	}	
	protected final void keyReleased(int key) 
	{
		try {
			int m=keyToMask(key);
			heldKeys &=~m;
			pressedKey=0;
		} catch (Exception e)
		{
		}
	}
  /**
   * Digit keys are tested before getGameAction, so 2, 8, 4, 6 and 5 give the same masks as UP,
   * DOWN, LEFT, RIGHT and FIRE (1, 2, 4, 8, 16). Codes -6 and -7 become 4096 and 8192, which the
   * screens use as confirm and back. Unmapped keys give 0.
   */
  private int keyToMask(int keyCode) {
		if (keyCode==KEY_NUM5) return 16;
		if (keyCode==KEY_NUM0) return 32;
		if (keyCode==-6) return 4096;
		if (keyCode==-7) return 8192;
		if (keyCode==KEY_NUM2) return 1;
		if (keyCode==KEY_NUM8) return 2;
		if (keyCode==KEY_NUM4) return 4;
		if (keyCode==KEY_NUM6) return 8;
		if (keyCode==KEY_NUM1) return 64;
		if (keyCode==KEY_NUM3) return 128;
		if (keyCode==KEY_NUM7) return 256;
		if (keyCode==KEY_NUM9) return 512;
		if (keyCode==KEY_STAR) return 1024;
		if (keyCode==KEY_POUND) return 2048;
		switch(getGameAction(keyCode)) {
			case UP:return 1;
			case DOWN:return 2;
			case LEFT:return 4;
			case RIGHT:return 8;
			case FIRE:return 16;
			default:return 0;
		}
	}
  /**
   * Runs first in each loop frame. screenState, then the sub-state, decides what each key does.
   */
  private void handleInput() {
		switch(screenState) {
			case 0:
				break;
			case 1:
				// Confirm turns sound on and sets slots 0, 2 and 3 to the volume. Back turns sound
				// off with those slots at 0.
				if(consumeKey(4096)||consumeKey(16)){
					playerData.playMusic(0);
					playerData.setValue(0,playerData.volume);
					playerData.setValue(2,playerData.volume);
					playerData.setValue(3,playerData.volume);
					soundOn=true;
					changeState(2);
				}else if(consumeKey(8192)){
					soundOn=false;
					playerData.setValue(0,0);
					playerData.setValue(2,0);
					playerData.setValue(3,0);
					changeState(2);
				}
				break;
			case 2: 
				// Any key leaves the intro. setSubState(0) loads the menu images before the menu
				// state is entered.
				if(hasKeyPressed()){
					resetKeys();
					setSubState(0);
					changeState(3);
				}
				break;
			case 3:
				switch(subState) {
					case 0: 
						// The cursor wraps through entries 0 to 5.
						if(consumeKey(1)){
							cursor=cursor!=0? cursor-1:5;
						}else if(consumeKey(2)){
							cursor=cursor!=5? cursor+1:0;
						}else if(consumeKey(4096)||consumeKey(16)){
							// Entries: story then play, records, volume, help, about, exit.
							switch(cursor){
								case 0:
									setSubState(1);
									break;
								case 1:
									setSubState(8);
									break;
								case 2:
									setSubState(3);
									break;
								case 3:
									setSubState(4);
									break;
								case 4:
									setSubState(5);
									break;
								case 5:
									setSubState(6);
									break;
							}
						}
						break;
					case 1: 
						if(consumeKey(4096)||consumeKey(16)){
							// Confirm first completes the typing, then turns pages, then loads the
							// next chunk or starts play.
							advanceDialog();
						}else if(consumeKey(8192)){
							// Resetting before leaving means reopening the story wraps it from the
							// start.
							resetDialog();
							setSubState(0);
						}
						break;
					case 2:
						if(consumeKey(4096)){
							setSubState(12);
						}else if(consumeKey(8192))
						{}
						break;
					case 3: 
						if(consumeKey(8192)){
								setSubState(0);
						}else if(consumeKey(1)||consumeKey(2)){
							//do nothing
						}else if(consumeKey(4)){
							// Left and right change the volume by 10 and write it to all four
							// SaveData slots. There is no clamp here, so the result can fall below
							// 0 or go above 60.
							int currentVolume=playerData.volume-10;
							playerData.setValue(0, currentVolume);
							playerData.setValue(1, currentVolume);
							playerData.setValue(2, currentVolume);
							playerData.setValue(3, currentVolume);
						}else if(consumeKey(8)){
							int currentVolume=playerData.getVolume()+10;
							playerData.setValue(0, currentVolume);
							playerData.setValue(1, currentVolume);
							playerData.setValue(2, currentVolume);
							playerData.setValue(3, currentVolume);
							if (!this.soundOn&&playerData.getVolume()>0) 
							{
								this.soundOn=true;
								playerData.playMusic(0);
							}
						}
						break;
					case 4: 
						if(consumeKey(1)){
							linePos=moveCursor(linePos, 0, pageLines.length-linesPerPage, 1);
						}else if(consumeKey(2)){
							linePos=moveCursor(linePos, 0, pageLines.length-linesPerPage, 2);
						}else if(consumeKey(8192)){
							setSubState(0);
						}
						break;
					case 5: 
						if(consumeKey(8192)){
							setSubState(0);
						}
						break;
					case 6: 
						if(consumeKey(4096)||consumeKey(16)){
							// With gameRunning false, run() leaves its loop and calls
							// notifyDestroyed.
							gameRunning=false;
						}else if(consumeKey(8192)){
							setSubState(0);
						}
						break;
					case 7:
						break;
					case 8: 
						if(consumeKey(8192)){
							setSubState(0);
						}
						break;
					case 9: 
						break;
					case 10: 
						break;
					case 11: 
						if(consumeKey(4)){
							// Left and right wrap across all 15 cells. Up and down move one row of
							// five and stop at the top and bottom rows.
							gridCursor=(gridCursor!=0)?gridCursor-1:14;
						}else if(consumeKey(8)){
							gridCursor=(gridCursor!=14)?gridCursor+1:0;
						}
						if(consumeKey(1)){
							if(gridCursor>4){
								if(gridCursor>4&&gridCursor<=9){
									gridCursor-=5;
								}else if(gridCursor>9&&gridCursor<=14){
									gridCursor-=5;
								}
							}
						}else if(consumeKey(2)){
							if(gridCursor<=4){
								gridCursor+=5;
							}else if(gridCursor>4&&gridCursor<=9){
								gridCursor+=5;
							}else if(gridCursor>9&&gridCursor<=14){
							}
						}else if(consumeKey(4096)||consumeKey(16)){
							//do nothing
						}else if(consumeKey(8192)){
							setSubState(1);
						}
						break;
					case 12: 
						if(consumeKey(4096)||consumeKey(16)){
								setGameState(0);
								changeState(4);
						}else if(consumeKey(8192)){
							setSubState(1);
						}
						break;
				}
				break;
			case 4:
				switch(gameSubState) {
					case 0: 
						// update runs in the input phase each frame; tick runs later in the same
						// frame.
						gameLogic.update();
						if(consumeKey(8192)){
							setGameState(2);
							setStageState(0);
						}
						break;
					case 1: 
						break;
					case 2:
						switch(stageState) {
							case 0: 
								if(consumeKey(1)||consumeKey(4)){
									// The pause menu cursor wraps through entries 0 to 3.
									cursor=cursor>0? cursor-1:3;
								}else if(consumeKey(2)||consumeKey(8)){
									cursor=cursor<3? cursor+1:0;
								}else if(consumeKey(16)||consumeKey(4096)){
									switch(cursor){
										case 0:
											setGameState(0);
											break;
										case 1:
											// setSubState(3) loads the volume images; stageState
											// decides what paint shows.
											setStageState(3);
											setSubState(3);
											break;
										case 2:
											// setSubState(4) runs first, so the help page keeps
											// setStageState(4)'s eight lines wrapped to
											// screenWidth-50.
											setSubState(4);
											setStageState(4);
											break;
										case 3:
											setStageState(6);
											break;
									}
								}else if(consumeKey(8192)){
									setGameState(0);
								}
								break;
							case 1: 
								break;
							case 2: 
								break;
							case 3:
								if(consumeKey(8192)){
										setStageState(0);
								}else if(consumeKey(1)||consumeKey(2)){
								}else if(consumeKey(4)){
									int currentVolume=playerData.getVolume()-10;
									playerData.setValue(0, currentVolume);
									playerData.setValue(1, currentVolume);
									playerData.setValue(2, currentVolume);
									playerData.setValue(3, currentVolume);
								}else if(consumeKey(8)){
									int currentVolume=playerData.getVolume()+10;
									playerData.setValue(0, currentVolume);
									playerData.setValue(1, currentVolume);
									playerData.setValue(2, currentVolume);
									playerData.setValue(3, currentVolume);
									if (!this.soundOn&&playerData.getVolume()>0) 
									{
										this.soundOn=true;
										// In play the music resumes on track 1 rather than the
										// menu track.
										playerData.playMusic(1);
									}
								}
								break;
							case 4: 
								if(consumeKey(1)){
									linePos=moveCursor(linePos, 0, pageLines.length-linesPerPage, 1);
								}else if(consumeKey(2)){
									linePos=moveCursor(linePos, 0, pageLines.length-linesPerPage, 2);
								}else if(consumeKey(8192)){
									setStageState(0);
								}
								break;
							case 5: 
								break;
							case 6: 
								if(consumeKey(16)||consumeKey(4096)){
									// setSubState(0) frees the game assets before the menu state
									// is entered.
									setSubState(0);
									changeState(3);
								}else if(consumeKey(8192)){
									setStageState(0);
								}
								break;
						}
						break;
						case 3: 
						if(consumeKey(8192)){
								setSubState(0);
								changeState(3);
						}
						break;
					case 5: 
						if(consumeKey(16)||consumeKey(4096)){
								setGameState(4);
						}
						break;
					case 6: 
						if(consumeKey(16)){
							advanceDialog();
						}
						break;
					case 7: 
						if(consumeKey(16)){
							this.setGameState(1);
						}
						break;
				}
				break;
				case 5:
					if(hasKeyPressed())
					{	
						// Play resumes by setting screenState directly, since changeState(4) would
						// start a new LoadingTask; only music track 1 restarts. Other screens are
						// re-entered through changeState, which reloads their images.
						if(lastState==4)
						{
							screenState=4;
							if (soundOn)
							{
								playerData.playMusic(1);
								playerData.setValue(1,playerData.getVolume());
							}
						}else
						{
							changeState(lastState);
						}
							resetKeys();		
					}
					break;
		}
	}

  /**
   * Several cases advance animation counters, so those animations move once per paint.
   */
  protected final void paint(Graphics g) {
		g.setFont(font);
		switch(screenState) {
			case 0:
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// The screen stays for up to 4000 ms after stateStartTime, then paint itself
				// switches to the sound prompt.
				if (System.currentTimeMillis()-stateStartTime<2000)
				{
					g.setColor(0xff0000);
				}else if(System.currentTimeMillis()-stateStartTime>2000&&System.currentTimeMillis()-stateStartTime<4000)
				{
					g.setColor(0xff0000);
				}else 
				{
					changeState(1);
				}
				break;
			case 1:
				g.setColor(0);
				g.fillRect(0,0,screenWidth,screenHeight);
				g.drawImage(menuImages[0],0,0,Graphics.LEFT|Graphics.TOP);
				g.drawImage(menuImages[1],screenWidth>>1,screenHeight>>1,Graphics.HCENTER|Graphics.VCENTER);
				break;
			case 2: 
				g.setColor(0);
				g.fillRect(0,0,screenWidth,screenHeight);
				g.drawImage(menuImages[2],screenWidth>>1,screenHeight>>1,Graphics.HCENTER|Graphics.VCENTER);
				// animFrame is incremented before use and stops on the last entry, so entry 0 is
				// never shown. Stage 0 keeps image 3 above the top edge. Stage 1 lowers it 10 px a
				// frame, to at most y 15. Stages 2 and 3 bob it 2 px, and stages 4 to 6 add images
				// 4, 5 and 6.
				animFrame++;
				if(animFrame>=animSequence.length-1) animFrame=animSequence.length-1;
				switch(animSequence[animFrame]) {
					case 0:
						animOffsetY=-menuImages[3].getHeight();
						g.drawImage(menuImages[3], 47, animOffsetY, Graphics.LEFT|Graphics.TOP);
						break;
					case 1:
						animOffsetY+=10;
						if(animOffsetY>15) animOffsetY=15;
						g.drawImage(menuImages[3], 47, animOffsetY, Graphics.LEFT|Graphics.TOP);
						break;
					case 2:
						g.drawImage(menuImages[3], 47, animOffsetY-2, Graphics.LEFT|Graphics.TOP);
						break;
					case 3:
						g.drawImage(menuImages[3], 47, animOffsetY+2, Graphics.LEFT|Graphics.TOP);
						break;
					case 4:
						g.drawImage(menuImages[3], 47, animOffsetY, Graphics.LEFT|Graphics.TOP);
						g.drawImage(menuImages[4], 25, 63, Graphics.LEFT|Graphics.TOP);
						break;
					case 5:
						g.drawImage(menuImages[3], 47, animOffsetY, Graphics.LEFT|Graphics.TOP);
						g.drawImage(menuImages[4], 25, 63, Graphics.LEFT|Graphics.TOP);
						g.drawImage(menuImages[5], 69, 110, Graphics.LEFT|Graphics.TOP);
						break;
					case 6:
						g.drawImage(menuImages[3], 47, animOffsetY, Graphics.LEFT|Graphics.TOP);
						g.drawImage(menuImages[4], 25, 63, Graphics.LEFT|Graphics.TOP);
						g.drawImage(menuImages[5], 69, 110, Graphics.LEFT|Graphics.TOP);
						g.drawImage(menuImages[6], 138, 78, Graphics.LEFT|Graphics.TOP);
						break;
					}
					// Image 7 shows for three frames, then hides for three.
					if(blink(3))
					{
						g.drawImage(menuImages[7], 17, 153, Graphics.LEFT|Graphics.TOP);
					}
					blinkTick++;
							break;
						case 3: 
							paintState(g);
							break;
						case 4: 
							g.setFont(font);
							switch(gameSubState) {
								case 0: 
									drawGameScreen(g);
									break;
								case 1: 
									drawGameScreen(g);
									g.setClip(0, 0, screenWidth, screenHeight);
									// Image 0 is drawn scaled to imageW by imageH and shifted by
									// the current offset pair.
									g.drawImage(GraphicsUtil.scaleImage(gameImages[0], imageW, imageH), (screenWidth>>1)+offsetX[currentPos], (screenHeight>>1)+offsetY[currentPos], Graphics.HCENTER|Graphics.VCENTER);
									break;
								case 2: 
									drawGameScreen(g);
									switch(stageState) {
										case 0: 
											g.setClip(0, 0, screenWidth, screenHeight);
											g.drawImage(gameImages[5], screenWidth>>1, (screenHeight>>1)-5, Graphics.HCENTER|Graphics.VCENTER);
											// Image 7 is cut into four rows, like the main menu
											// strip, starting 30 px above the centre. Image 8
											// marks the cursor row.
											for(int i=0;i < 4;i++) {
												GraphicsUtil.drawRegion(g, 0, i*(gameImages[7].getHeight()/4), gameImages[7].getWidth(), gameImages[7].getHeight()/4, screenWidth-gameImages[7].getWidth()>>1, (screenHeight>>1)-30+i*30, 0, gameImages[7]);
												if(cursor==i) {
													GraphicsUtil.drawRegion(g, 0, i*(gameImages[8].getHeight()/4), gameImages[8].getWidth(), gameImages[8].getHeight()/4, screenWidth-gameImages[8].getWidth()>>1, (screenHeight>>1)-30+i*30, 0, gameImages[8]);
												}
											}
											drawButtons(g, 0, null, null);
											break;
										case 1: 
											break;
										case 2: 
											break;
										case 3: 
											drawVolumeScreen(g);
											break;
										case 4: 
											drawHelpScreen(g);
											break;
										case 5: 
											break;
										case 6: 
											g.setClip(0, 0, screenWidth, screenHeight);
											g.setColor(0x000000);
											g.fillRect(0, 0, screenWidth, screenHeight);
											GraphicsUtil.drawOutlinedText("是否返回主菜单", screenWidth-font.stringWidth("是否返回主菜单")>>1, 20, 0xff0000, 0xffff00, g);
											g.setColor(0xffffff);
											g.drawString("是", 0, screenHeight, Graphics.BOTTOM|Graphics.LEFT);
											g.drawString("否", screenWidth, screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
											break;
									}
									break;
								case 3: 
									g.setColor(0x000000);
									g.fillRect(0, 0, screenWidth, screenHeight);
									g.setColor(0xff0000);
									g.drawString("游戏胜利", screenWidth>>1, 40, Graphics.HCENTER|Graphics.TOP);
									g.drawString("返回", screenWidth, screenHeight, Graphics.BOTTOM|Graphics.RIGHT);
									break;
								case 4: 
									g.setClip(0, 0, screenWidth, screenHeight);
									g.setColor(0x000000);
									g.fillRect(0, 0, screenWidth, screenHeight);
									g.drawImage(gameImages[2], screenWidth>>1, screenHeight>>1, Graphics.HCENTER|Graphics.VCENTER);
									g.drawImage(gameImages[3], 0, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
									g.drawImage(gameImages[4], screenWidth, screenHeight, Graphics.RIGHT|Graphics.BOTTOM);
									break;
								case 5: 
									drawGameScreen(g);
									g.setClip(0, 0, screenWidth, screenHeight);
									g.drawImage(gameImages[5], screenWidth>>1, (screenHeight>>1)-15, Graphics.HCENTER|Graphics.VCENTER);
									g.drawImage(GameLogic.hudImages[0], (screenWidth-gameImages[5].getWidth()>>1)+15, 140, Graphics.LEFT|Graphics.TOP);
									g.drawImage(GameLogic.hudImages[1], (screenWidth-gameImages[5].getWidth()>>1)+15, 190, Graphics.LEFT|Graphics.TOP);
									
									// The counts are drawn after their HUD icons, using hudImages
									// 2 and 3 as the digit images.
									GraphicsUtil.drawImageText(g, ""+gameLogic.coinCount, 13, 20, (screenWidth-gameImages[5].getWidth()>>1)+17+GameLogic.hudImages[0].getWidth(), 138, GameLogic.hudImages[2], false);
									GraphicsUtil.drawImageText(g, ""+gameLogic.bestCount, 13, 20, (screenWidth-gameImages[5].getWidth()>>1)+17+GameLogic.hudImages[1].getWidth(), 188, GameLogic.hudImages[3], false);

									drawButtons(g, 0, menuImages[11], null);
									break;
								case 6: 
									drawGameScreen(g);
									g.setClip(0, 0, screenWidth, screenHeight);
									break;
								case 7: 
									g.setClip(0, 0, screenWidth, screenHeight);
									g.drawImage(gameImages[0], screenWidth>>1, screenHeight>>1, Graphics.HCENTER|Graphics.VCENTER);
									break;
								case 8: 
									break;
							}
							break;
						case 5: 
						g.setColor(0x000000);
						g.fillRect(0, 0, screenWidth, screenHeight);
						g.setColor(0xffffff);
						g.drawString("游戏暂停", screenWidth>>1, screenHeight>>1, Graphics.HCENTER|Graphics.VCENTER);
						// The bounce moves in paint, so its speed follows the repaint rate.
						bounceX+=bounceDx;
						bounceY+=bounceDy;
						//bouncing string
						if (bounceX<=0)
						{
							bounceDx=3;
						}
						// The right and bottom limits allow for the string's width and the font
						// height, so the text stays on screen.
						if(bounceX>=screenWidth-font.stringWidth("按任意键返回"))
						{
							bounceDx=-3;
						}
						if (bounceY<=0)
						{
							bounceDy=3;
						}
						if (bounceY>=screenHeight-font.getHeight())
						{
							bounceDy=-3;
						}
						g.drawString("按任意键返回",bounceX,bounceY,Graphics.LEFT|Graphics.TOP);
						break;
							
						case 6: 
							drawLoadingBar(g);
							break;
		}
	}
  /**
   * Each frame runs input, the state update and a synchronous repaint, then sleeps to fill 80 ms
   * (about 12.5 frames a second), or 1 ms when the frame ran longer. Exceptions are printed and
   * the loop goes on. It ends only when gameRunning is false.
   */
  public final void run() {
		while(gameRunning) {
			try {
				long startTime = System.currentTimeMillis();
				handleInput();
				switch(screenState) {
					case 4: 
					switch(gameSubState) {
						case 0: 
						gameLogic.tick();
						break;
						case 1: 
						// Intro zoom: one offset pair per frame for 18 frames. After that imageW
						// grows by 10 and imageH by 5 each frame until imageW reaches screenWidth,
						// and play starts. An image 180 wide on a 240-wide screen needs 6 growth
						// frames.
						this.currentPos++;
						if(currentPos>offsetX.length-1) {
							currentPos=offsetX.length-1;
							imageW+=10;
							imageH+=5;
							if(imageW >= screenWidth) {
								setGameState(0);
							}
						}
							break;
						case 2: 
							break;
						case 3: 
							break;
						case 4: 
						// Game-over keys are read here. Confirm replays through setGameState(1)
						// and the loading path; back returns to the main menu.
						if(consumeKey(4096)||consumeKey(16)){
							setGameState(1);
							changeState(4);
						}else if(consumeKey(8192)){
							setSubState(0);
							changeState(3);
						}
							break;
						case 5: 
							break;
					}
					break;
					case 6: 
					try {
						System.gc();
						// Progress rises by loadStep each frame, and once the task has finished
						// the step grows by 2 a frame. While the task still runs, progress
						// reaching 200 is pulled back by loadStep, so with step 10 it hovers
						// between 190 and 200.
						loadProgress+=loadStep;
						if (!LoadingTask.loading)
						{
							loadStep+=2;
						}
						if (loadProgress>=200)
						{
							loadProgress=200;
							if (!LoadingTask.loading)
							{
								// The full bar is shown for 500 ms before the target screen loads.
								// The dialog and progress are then reset for the next load.
								repaint();
								serviceRepaints();
								try {
									Thread.sleep(500L);
								} catch (InterruptedException e) {e.printStackTrace();}								
								try {
									loadStateImages(LoadingTask.targetState);
								} catch (Exception e) {e.printStackTrace();}	
								resetDialog();	
								loadProgress = 0;
								loadStep=10;
							}else
							{
								loadProgress-=loadStep;
							}
						}
							System.gc();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				repaint();
				serviceRepaints();
				frameTick++;
				// The counter wraps after 10000.
				if(frameTick > 10000) {
					frameTick=0;
				}
				long elapsedTime=System.currentTimeMillis() - startTime;
				Thread.yield();
				if(elapsedTime < 80) {
					Thread.sleep(80 - elapsedTime);
				} else {
					Thread.sleep(1L);
				}
		}catch (Exception x) {
					x.printStackTrace();
		  }
	  }
		this.midlet.notifyDestroyed();
		}
	private void advanceDialog() {
	  int debug=0;
		try {
			if(!pageDone) {
				if(lineCount <= pageSize*(pageIndex+1)) {
					lineIndex=lineCount - 1;
				}else{
					lineIndex=(pageIndex + 1)*pageSize - 1;
				}
				debug=1;
				charIndex=dialogLines[lineIndex].length();
				return;
			}
			// Integer division rounds down, so with 3 lines only page 1 follows page 0. lineIndex
			// stays put, and drawDialog steps into the new page's first line.
			if(lineCount != -1 && pageIndex < lineCount / pageSize) {
				pageIndex++;
				pageDone=false;
			}
					
			if(lineIndex == lineCount - 1) {
			if(dialogBuffer.equals("")) {
						currentLine=null;
						setGameState(1);
						changeState(4);
					}else {
						currentLine=takeDialogLine();
					}
			debug=3;
			resetDialog();
			}
		}catch (Exception x){
			System.out.println("dialog  error = "+x+debug);
		}
  }
	/**
	 * Removes and returns the text before the first form feed, with its id stripped. Without one
	 * it returns the whole buffer and empties it, which advanceDialog treats as the last chunk. An
	 * empty buffer yields an empty string.
	 */
	private static String takeDialogLine() {
  	String line=null;
  	for(int i=0; i < dialogBuffer.length(); i++) {
			if(dialogBuffer.charAt(i)=='\f') {
				line=dialogBuffer.substring(0, i);
				dialogBuffer=dialogBuffer.substring(i + 1);
				return stripLineId(line);
			}else if(i==dialogBuffer.length()-1){
				line=dialogBuffer;
				dialogBuffer="";
				return stripLineId(line);
			}
    }
		return dialogBuffer=stripLineId(dialogBuffer);
  }
	/**
	 * "00：text" gives "text". A line with no colon, or a colon at position 0, is returned
	 * unchanged. The prefix is parsed only as a check, so a non-numeric prefix throws
	 * NumberFormatException to the caller.
	 */
	private static String stripLineId(String line) {
		int colonPos=line.indexOf("："); 
		if(colonPos <= 0) {
			System.out.println("getPartOfHeadId err!!!!");
		  return line; 
		}else {
			Integer.parseInt(line.substring(0, colonPos));
			line=line.substring(colonPos + 1);
			return line;
		}
	}
  /**
   * Breaks lines the same way as wrapText, but writes into dialogLines and lineCount. A line past
   * the 20 slots throws; the catch prints it and the lines stored so far remain.
   */
  private static void wrapDialogText(String text,Font font,int maxWidth) {
  	int breakLen,step;
  	String remaining=text;
		int nextStart=1;
		try {
			while(!remaining.equals("")) {
				breakLen=remaining.indexOf("\n"); 
				if(breakLen > 0) {
					if(font.stringWidth(remaining.substring(0, breakLen - 1)) >= maxWidth) breakLen=-1;
				}
				if(breakLen==-1) {    
					if(nextStart > remaining.length()) {
						breakLen=remaining.length();
					}else {
						breakLen=nextStart;
						if(font.stringWidth(remaining.substring(0, breakLen)) > maxWidth) {
							step=-1; 
						}else {
							step=1; 
						}
						if(breakLen < remaining.length()) {
							do {
								int thisWidth=font.stringWidth(remaining.substring(0, breakLen));
								int nextWidth=font.stringWidth(remaining.substring(0, breakLen + 1));
								if(thisWidth <= maxWidth && nextWidth > maxWidth) break;
								breakLen+=step;
							}while(breakLen != remaining.length());
						}
					}
				}
				nextStart=breakLen;
				lineCount++;
				dialogLines[lineCount - 1]=remaining.substring(0, breakLen);
				if(breakLen==remaining.length()) {
					remaining="";
				}else {
					remaining=remaining.substring(breakLen);
					if(remaining.substring(0, 1).equals("\n"))
					remaining=remaining.substring(1);
				}
			}
		}catch (Exception x){
				System.out.println("getSubsection:"+x);
			}
	  }
	/**
	 * Splits text into lines no wider than maxWidth. A newline ends a line when the text before it
	 * fits and is then dropped. Otherwise the break is searched from the previous line's length,
	 * stepping one character down or up until the prefix fits and one more would not. Example with
	 * 10 px characters, width 100 and 25 characters: lines of 10 and 10, then the last 5 whole.
	 */
	private static String[] wrapText(String text,Font font,int maxWidth) {
  	int breakLen,step;
  	Vector lines= new Vector();
  	String remaining=text;
		int nextStart=1;
		try {
			while(!remaining.equals("")) {
				breakLen=remaining.indexOf("\n"); 
				// A newline at position 0 keeps breakLen 0 and yields an empty line.
				if(breakLen > 0) {
					if(font.stringWidth(remaining.substring(0, breakLen - 1)) >= maxWidth) breakLen=-1;
				}
				if(breakLen==-1) {    
					// A remainder shorter than the previous line is taken whole without measuring
					// it.
					if(nextStart > remaining.length()) {
						breakLen=remaining.length();
					}else {
						breakLen=nextStart;
						if(font.stringWidth(remaining.substring(0, breakLen)) > maxWidth) {
							step=-1; 
						}else {
							step=1; 
						}
						if(breakLen < remaining.length()) {
							do {
								int thisWidth=font.stringWidth(remaining.substring(0, breakLen));
								int nextWidth=font.stringWidth(remaining.substring(0, breakLen + 1));
								if(thisWidth <= maxWidth && nextWidth > maxWidth) break;
								breakLen+=step;
							}while(breakLen != remaining.length());
						}
					}
				}
				nextStart=breakLen;
				lines.addElement(remaining.substring(0, breakLen));
				if(breakLen==remaining.length()) {
					remaining="";
				}else {
					remaining=remaining.substring(breakLen);
					if(remaining.substring(0, 1).equals("\n"))
					remaining=remaining.substring(1);
				}
			}
		}catch (Exception x){
				x.printStackTrace();
		}
		String[] result= new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
  /**
   * With lineCount at 0, the next drawDialog wraps currentLine again and sets pageSize back to 2.
   */
  private static void resetDialog() {
		pageSize=0;
		pageIndex=0;
		lineIndex=0;
		charIndex=0;
		pageDone=false;
		lineCount=0;
		dialogLines= new String[20];
		System.gc();
	}
	/**
	 * Slot 11 is kept because the results screen still draws it as its left button.
	 */
	private void clearMenuImages() {
		for(int i=0; i < menuImages.length; i++) {
			if (i!=11)
			{
				menuImages[i]=null;
			}
		}
	}
	/**
	 * Returns true for the first waitTicks values of each 2*waitTicks cycle and resets the counter
	 * at the cycle's end; callers advance it. With waitTicks 3, ticks 0 to 2 are true, 3 to 5
	 * false, and 6 wraps to 0.
	 */
	static boolean blink(int waitTicks) 
	{
		if(blinkTick >= waitTicks << 1) 
		{
			blinkTick=0;
		}
		return blinkTick / waitTicks % 2==0;
	}
	/**
	 * Draws a red three-line triangle with its tip at x,y. It widens downward for 0, upward for 1,
	 * to the right for 2 and to the left for 3. The arrow also checks blink(3) itself.
	 */
	private static void drawCursorArrow(Graphics g,int x,int y,int direction,int color){
		g.setClip(0,0,screenWidth,screenHeight);
		g.setColor(0xff0000);
		int arrowLen=3;
		if (blink(3))
		{
			switch(direction) {
			case 0:
				for(int i=0;i<arrowLen;i++){
					g.drawLine(x-i,y+i,x+i,y+i);
				}
			break;
			case 1:
				for(int i=0;i<arrowLen;i++){
					g.drawLine(x-i,y-i,x+i,y-i);
				}
			break;
			case 2:
				for(int i=0;i<arrowLen;i++){
					g.drawLine(x+i,y-i,x+i,y+i);
				}
			break;
			case 3:
				for(int i=0;i<arrowLen;i++){
					g.drawLine(x-i,y-i,x-i,y+i);
				}
			break;
		}
	}
}
  /**
   * Fills each empty slot from 0 to 11 with /res/game/N.png and leaves loaded slots as they are.
   */
  public final void loadGameImages() {
	for(int i=0;i < gameImages.length;i++) {
			if(gameImages[i]==null) {
			gameImages[i]=GraphicsUtil.loadImage("/res/game/"+i+".png");
			}
		}
	}
	/**
	 * Returns the index of the first slot whose itemId is -1, or -1 when there is none. Every
	 * entry must be non-null.
	 */
	static int findFreeSlot(Slot[] slots) { 
		for (int i=0; i < slots.length; i++) {
		if (slots[i].itemId==-1) 
			{
				return i;
			}
		}
		return -1;
	}
}
