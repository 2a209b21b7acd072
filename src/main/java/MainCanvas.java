/*
 * Runs the title sequence and main menu on a full-screen canvas. A background thread started by
 * the constructor shows two logo images for a second each, loads the menu images, then polls every
 * 20 ms to run the story and credits scrolls. Key presses arrive on the event thread and only
 * change menuIndex or the storyShowing, creditsShowing, soundOn and vibrationOn flags. paint picks
 * a screen from those flags in the order story, credits, logos, menu. Choosing play, ranking or
 * exit first calls releaseResources, which ends the polling loop before another screen is made
 * current.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas implements Runnable {
	/**
	 * Static, so it stays false for later instances once the first menu load ends; while true,
	 * paint shows the logos and keyPressed ignores keys.
	 */
	public static boolean starting = true;
	private boolean running = true;
	/**
	 * Top-left position at which the first logo image is drawn.
	 */
	public static final int originX = 22;
	public static final int originY = 7;

	/**
	 * Raw device key codes for the direction and soft keys, compared directly against the keyCode
	 * that keyPressed receives.
	 */
	private static final int LEFT = -3;
	private static final int RIGHT = -4;
	private static final int UP = -1;
	private static final int DOWN = -2;
	private static final int FIRE = -5;
	private static final int SOFT_LEFT = -6;
	private static final int SOFT_RIGHT = -7;

	/**
	 * Static, so both settings keep their values across new instances of this canvas.
	 */
	public static boolean vibrationOn = true;
	public static boolean soundOn = true;

	private Image menuImage = null;
	private Image menuBackground = null;
	private Image logo2Image = null;

	private int logoStage = 0;

	private boolean storyShowing = false;
	private boolean creditsShowing = false;
	private Thread thread = null;

	private int menuIndex = 0;
	/**
	 * Offset subtracted from every text row's y in the story and credits; scrollStory and
	 * scrollCredits overwrite it before each scroll.
	 */
	private int scrollY = -176;
	private int spareValue = 0;

	public MainCanvas() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Clearing running makes the run loop exit on its next check, and dropping the images lets
	 * their memory be reclaimed before the next screen is built.
	 */
	public void releaseResources() {
		running = false;
		thread = null;
		menuImage = null;
		menuBackground = null;
		logo2Image = null;
		System.gc();
	}

	public void paint(Graphics g) {
		if (storyShowing) { // 滚动显示故事和操作说明
			g.setClip(0, 0, 176, 208);
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 128, 128);
			g.setColor(102, 204, 51);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
			// Story rows are 17 px apart from y = 5; scrollStory starts scrollY at -98, so this
			// row first appears at y = 103, and each step of 3 moves every row up 3 px.
			g.drawString("王子的臣民被女巫使法", 3, 5 - scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("变成了青蛙，王子要把", 3, 22 - scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("臣民们安全送到安全地", 3, 39 - scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("否则时间一到臣民们就", 3, 56 - scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("会死去，但是可恶的女", 3, 73 - scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("巫派出了很多的毒蛇猛", 3, 90 - scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("兽，避开它们！幸好河", 3, 107 - scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("神可怜王子的臣民，在", 3, 124 - scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("河上放了不少可以落脚", 3, 141 - scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("的荷叶和木板。", 3, 158 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("操作方法：", 3, 175 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("上：向上走", 3, 192 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("下：向下走", 3, 209 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("左：向左走", 3, 226 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("右：向右走", 3, 243 - scrollY, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("每穿过一条马路或者木", 3, 260 - scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("排加30分，顺利送回到", 3, 277 - scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.drawString("安全地加1000分。", 3, 294 - scrollY,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 176, 208);
			g.setColor(255, 255, 255);
			// Four shrinking white lines form a small downward triangle at the lower right, the
			// same marker drawCredits draws.
			g.drawLine(111, 119, 118, 119);
			g.drawLine(112, 120, 117, 120);
			g.drawLine(113, 121, 116, 121);
			g.drawLine(114, 122, 115, 122);
		} else if (this.creditsShowing) {
			drawCredits(g);
		} else if (starting) {
			if (logoStage == 0) { // 显示公司徽记
				// Paints nothing if the logo failed to load, since run swallows image-loading
				// exceptions.
				if (Flag.loadingImage == null) {
					return;
				}
				g.setClip(0, 0, 176, 208);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 176, 208);
				g.drawImage(Flag.loadingImage, originX, originY, Graphics.TOP
						| Graphics.LEFT);

			} else if (logoStage == 1) { // 显示第2个公司图片
				if (logo2Image == null) {
					return;
				}
				g.setClip(0, 0, 176, 208);
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, 176, 208);
				g.drawImage(logo2Image, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			drawMenu(g);
		}
	}

	/**
	 * menuImage is a horizontal strip of 27 px wide labels. Clipping to a 27 x 9 window at (50,
	 * 101) and shifting the strip left 27 px per index shows one label. For menuIndex 2 the strip
	 * sits at x = -4, so its pixels 54 to 80 fill the window.
	 */
	private void drawMenu(Graphics g) {
		g.setClip(0, 0, 176, 208);
		g.drawImage(menuBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(50, 101, 27, 9);
		if (menuIndex == 2 && !soundOn) {
			// -139 equals 50 - 27 * 7, the slot of the alternate label shown while sound is off.
			g.drawImage(menuImage, -139, 101, Graphics.TOP | Graphics.LEFT);
		} else if (menuIndex == 3 && !vibrationOn) {
			// -166 equals 50 - 27 * 8, the slot of the alternate label shown while vibration is off.
			g.drawImage(menuImage, -166, 101, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(menuImage, 50 - 27 * menuIndex, 101, Graphics.TOP
					| Graphics.LEFT);
		}
		g.setClip(0, 0, 176, 208);
		g.setColor(255, 255, 255);
		// Same triangle marker as in the story screen, placed at the lower left.
		g.drawLine(10, 119, 17, 119);
		g.drawLine(11, 120, 16, 120);
		g.drawLine(12, 121, 15, 121);
		g.drawLine(13, 122, 14, 122);
	}

	public void run() {
		// starting is true at first, so the logos show only while it is still true. Later instances
		// skip them.
		if (starting) { // 首次运行
			try {
				Flag.loadingImage = Image.createImage("/logo.png"); // 载入第一张徽标图片
				logo2Image = Image.createImage("/logo2.png"); // 载入第二张徽标图片
			} catch (Exception e) {
			}

			logoStage = 0; // 标记开始显示第一张徽标图片
			repaint();
			// Forcing the paint before sleeping keeps each logo on screen for the full second.
			serviceRepaints();

			try {
				Thread.sleep(1000); // 等待1秒钟
			} catch (Exception e) {
			}

			logoStage = 1; // 标记开始显示第二张徽标图片
			repaint();
			serviceRepaints();

			try {
				Thread.sleep(1000); // 等待1秒钟
			} catch (Exception e) {
			}
		}
		// Keeping starting true while images load makes keyPressed ignore input until the menu can
		// be drawn.
		starting = true;
		loadMenuImages();
		starting = false;
		repaint();
		serviceRepaints();
		System.gc();

		// A scroll method blocks this thread until its text ends or its flag is cleared.
		// keyPressed returns early while either flag is set, so at most one of them is set at a
		// time.
		while (running) {
			if (storyShowing) {
				scrollStory(this, 3);
			}
			if (creditsShowing) {
				scrollCredits(this, 3);
			}
			try {
				Thread.sleep(20);
			} catch (Exception e) {
			}
		}
		return;
	}

	private void loadMenuImages() {
		try {
			this.menuImage = Image.createImage("/menu.png");
			this.menuBackground = Image.createImage("/menuback.png");

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void pause(long l) {
		try {
			Thread.sleep(l);
		} catch (Exception exception) {
		}
	}

	protected void keyPressed(int keyCode) {
		// Also covers the menu image load, so drawMenu never runs on null images through a key
		// press.
		if (starting) // 启动标志 , 等他自动运行片头片尾数据
			return;
		// While a scroll shows, only the right soft key acts; clearing the flag also ends the
		// scroll loop in run at its next check.
		if (creditsShowing) { // 如果正在显示制作人员名单
			if (keyCode == SOFT_RIGHT) {
				creditsShowing = false;
				this.repaint();
				this.serviceRepaints();
			}
			return;
		}
		if (storyShowing) { // 显示故事的情节
			if (keyCode == SOFT_RIGHT) {
				storyShowing = false;
				this.repaint();
				this.serviceRepaints();
			}
			return;
		}

		switch (keyCode) {
		default:
			break;
		case LEFT:
		case Canvas.KEY_NUM4:
			// Adding 6 and taking mod 7 steps back one of the seven entries without going
			// negative; from 0 it gives 6.
			menuIndex = (menuIndex + 6) % 7;
			this.repaint();
			this.serviceRepaints();
			break;
		case RIGHT:
		case Canvas.KEY_NUM6:
			// Step forward with wrap-around: from 6 it gives 0.
			menuIndex = (menuIndex + 1) % 7;
			this.repaint();
			this.serviceRepaints();
			break;
		case FIRE:
		case SOFT_LEFT:
		case Canvas.KEY_NUM5:
			switch (menuIndex) {
			default:
				break;
			case 0:
				// Stops the run thread and drops the menu images before the game canvas becomes
				// current.
				releaseResources();
				Display.getDisplay(Flag.getInstance()).setCurrent(
						new SheepRoadCanvas());
				break;
			case 1:
				// The run loop sees this within about 20 ms and calls scrollStory, whose first
				// repaint shows the story.
				storyShowing = true;
				break;
			case 2:
				// The repaint shows the alternate label that drawMenu picks while sound is off.
				soundOn = !soundOn;
				this.repaint();
				this.serviceRepaints();
				break;
			case 3:
				vibrationOn = !vibrationOn;
				this.repaint();
				this.serviceRepaints();
				break;
			case 4:
				releaseResources();
				Display.getDisplay(Flag.getInstance()).setCurrent(
						new RankingCanvas());
				break;
			case 5:
				creditsShowing = true;
				break;
			case 6:
				releaseResources();
				try {
					Flag.getInstance().destroyApp(true);
				} catch (Exception e) {
				}

			}
			break;
		}
	}

	/**
	 * Credit rows are centred on x = 64, 18 px apart from y = -9, inside a 128 x 128 clip, and
	 * move up with the same scrollY as the story.
	 */
	public void drawCredits(Graphics g) {
		g.setClip(0, 0, 128, 128);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 128, 128);
		g.setColor(255, 255, 255);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("把恶俗进行到底！", 64, -9 - scrollY, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString("示例工作室荣誉出品", 64, 9 - scrollY, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString("监制", 64, 27 - scrollY, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Alan", 64, 45 - scrollY, Graphics.TOP | Graphics.HCENTER);
		g.drawString("策划", 64, 63 - scrollY, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Bella", 64, 81 - scrollY, Graphics.TOP | Graphics.HCENTER);
		g.drawString("程序", 64, 99 - scrollY, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Carl", 64, 117 - scrollY, Graphics.TOP | Graphics.HCENTER);
		g.drawString("美工", 64, 135 - scrollY, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Dana", 64, 153 - scrollY, Graphics.TOP
				| Graphics.HCENTER);
		g.drawString("音乐", 64, 171 - scrollY, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Evan", 64, 189 - scrollY, Graphics.TOP | Graphics.HCENTER);
		g.drawString("测试", 64, 207 - scrollY, Graphics.TOP | Graphics.HCENTER);
		g.drawString("Fiona", 64, 225 - scrollY, Graphics.TOP
				| Graphics.HCENTER);
		g.drawLine(111, 119, 118, 119);
		g.drawLine(112, 120, 117, 120);
		g.drawLine(113, 121, 116, 121);
		g.drawLine(114, 122, 115, 122);
	}

	/**
	 * Each pass repaints, waits 100 ms and raises scrollY by i. With i = 3, scrollY runs -98, -95,
	 * ... 283, which is 128 frames, so the last row at 294 ends at y = 11. A step of zero or less
	 * is forced to 1 so the loop always ends.
	 */
	public void scrollStory(Canvas c, int i) { // 显示故事
		if (i <= 0) {
			i = 1;
		}
		scrollY = -98;

		while (scrollY <= 284 && storyShowing) {
			c.repaint();
			c.serviceRepaints();
			pause(100L);
			scrollY += i;
		}
		// Clearing the flag makes the repaint show the menu again; scrollY is reset for the next
		// scroll.
		storyShowing = false;
		pause(10L);
		this.repaint();
		this.serviceRepaints();
		scrollY = -128;
	}

	public void scrollCredits(Canvas c, int i) { // 显示credit信息
		if (i <= 0) {
			i = 1;
		}
		creditsShowing = true;
		scrollY = -98;
		// With i = 3 the last frame has scrollY = 280, after which the flag is cleared and the
		// menu returns.
		while (scrollY <= 280 && creditsShowing) {
			c.repaint();
			c.serviceRepaints();
			pause(100L);
			scrollY += i;
		}
		creditsShowing = false;
		pause(10L);
		this.repaint();
		this.serviceRepaints();
		scrollY = -128;
	}
}
