/*
 * MIDlet entry point for the game. The constructor stores the running instance in a static field,
 * and other screens reach it through getInstance to get at the Display. startApp shows a
 * MainCanvas on the first start. destroyApp clears the static references and the current screen
 * before notifying the platform. drawProgress paints a loading screen with a progress bar onto any
 * Graphics it is given.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Flag extends MIDlet {
	/** 进度条上面的图像 **/
	public static Image loadingImage = null;
	
	// 程序实例
	private static Flag instance = null;

	public static Flag getInstance() {
		return instance;
	}

	public Flag() {
		instance = this;
	}

	protected void startApp() throws MIDletStateChangeException {
		// Resuming after pauseApp keeps the current screen; only the first start opens the menu.
		if (Display.getDisplay(this).getCurrent() == null)
			Display.getDisplay(this).setCurrent(new MainCanvas());
	}

	// 暂停
	protected void pauseApp() {
	}

	// 退出
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		instance = null;
		loadingImage = null;
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}

	/** 绘制进度条 **/
	public static void drawProgress(int processLength, int totalLength, Graphics g) {
		// The whole 128 by 128 area is cleared to black first, so each call redraws the loading
		// screen from scratch.
		g.setClip(0, 0, 128, 128);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 128, 128);
		if (loadingImage != null)
			g.drawImage(loadingImage, MainCanvas.originX, MainCanvas.originY, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 255);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString("读取资料", 44, 106, Graphics.TOP | Graphics.LEFT);
		g.fillRect(24, 122, 83, 4);
		g.setColor(255, 255, 255);
		g.fillRect(25, 123, 81, 2);
		// The orange fill covers 81 * processLength / totalLength pixels of the 81-pixel track, so
		// 3 of 4 gives 60 pixels. totalLength must be nonzero.
		g.setColor(255, 119, 0);
		/** 当前进度占总长度的多少 **/
		g.fillRect(25, 123, (81 * processLength) / totalLength, 2);
	}
}
