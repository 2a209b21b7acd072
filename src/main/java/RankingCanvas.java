/*
 * Shows a high-score table kept in the record store "point" as a single record. That record holds
 * a count byte followed by 16 bytes per entry: six name chars, a low-byte-first score, a
 * low-byte-first year, a month and a day. Both constructors call loadRecords to fill the parallel
 * names, scores and dates arrays. The scoring constructor then copies the player's name, inserts
 * the score with addScore, and writes the table back with saveRecords only when the score made the
 * list. loadRecords rebuilds a missing store through initRecordStore, and the right soft key
 * returns to MainCanvas.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/*
 * "排行榜"画面
 *	 
 */
public class RankingCanvas extends FullCanvas {
	// 调试模式
	private static final boolean debugMode = false;
	// rms存放的最大记录
	private static final int maxRecords = 10;
	// 排行榜行数
	private static final int visibleRows = 10;
	// 排行榜偏移行数
	private static final int startIndex = 0;
	// 默认的最高分
	private static final int defaultScore = 0;
	/** 最高分限定 **/
	private static final int maxScore = 20;

	// 排行榜标题高度
	private static final int titleHeight = 30;
	// 排行榜竖格数
	private static final int slotCount = 10;

	// 存放用户名字数组
	private int[][] names = new int[maxRecords][6];

	// 存放用户分数数组
	private int[] scores = new int[maxRecords];

	// 存放用户得分日期数组
	private int[][] dates = new int[maxRecords][3];

	// 记录数目
	private int count = 0;

	/**
	 * Set by addScore when the current score entered the table; the scoring constructor saves the
	 * table only then.
	 */
	private boolean newEntry = false;

	private boolean storeFull = false;

	private boolean storeError = false;
	private boolean ready = true;

	private int currentScore = 0;

	private int rank = 0;

	// 用户名
	private int[] playerName = { ' ', ' ', ' ', ' ', ' ', ' ' };
	// 用户名字长度和表示用户名的数组下标
	private int nameIndex = 0;

	private int alphabetSize = 26;
	/**
	 * Year, month and day for the current score, filled by addScore. The month comes from
	 * Calendar.MONTH, so January is 0.
	 */
	private int[] dateParts = new int[3];

	private Calendar calendar = null;

	// 表示所有暂时变量数据是否载入完毕
	private boolean loading = true;

	 /**
	  * Loads the stored table for viewing only. The two repaint and serviceRepaints pairs draw
	  * once before loading and once after it.
	  */
	 public RankingCanvas() {

		repaint();
		serviceRepaints();

		loadRecords();

		// 载入完毕，变量归零
		loading = false;
		repaint();
		serviceRepaints();
	}

	/*
	 * 记录本次得分和用户名，然后显示排行榜
	 */
	public RankingCanvas(int score, int[] name)
	{

		repaint();
		serviceRepaints();

		this.currentScore = score;

		if (name != null && name.length > 0) {
			// Copies at most six characters; if the name is shorter, the remaining slots keep
			// their spaces.
			for (int i = 0; i < (name.length < playerName.length ? name.length : playerName.length); i++) {
				playerName[i] = name[i];
			}
		}

		loadRecords();

		// addScore works on the arrays that loadRecords has just filled, so the order load, add,
		// save is needed.
		addScore();
		if (newEntry)
			saveRecords();

		// 载入完毕，变量归零
		loading = false;
		repaint();
		serviceRepaints();
	}
	 /*
	  * 绘图
	  * Graphics 绘制图形和文本
	  **/
	public void paint(Graphics g) {
		drawRanking(g);
	}
	public void drawRanking(Graphics g)
	{	

		// 表示排行榜文字的方式
		Font rankFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);			
		// Each row is one pixel taller than the small font, and row i starts at y = 17 + i *
		// rowHeight. For example, a 12-pixel font puts row 2 at y = 43.
		int rowHeight = rankFont.getHeight()+1;	

		
		// 清空屏幕
		g.setClip(0, 0, 176, 208);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 208);
		
	
		
		// 绘制标题
		g.setColor(0, 255, 255);
		g.setFont(rankFont);
		g.drawString("排 行 榜", 45, 2, Graphics.TOP | Graphics.LEFT);
		// 画边界线
		g.drawLine(5, 15, 123, 15);
		
		// With no loaded entries, a fixed name and score are drawn in place of the table, followed
		// by the same mark the table path ends with.
		if (count == 0) {
			g.drawString("sword", 8, 17, Graphics.TOP | Graphics.LEFT);
			g.drawString("55000", 80, 17, Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, 176, 208);
			g.setColor(255,255,255);
			g.drawLine(111, 119, 118, 119);
			g.drawLine(112, 120, 117, 120);
			g.drawLine(113, 121, 116, 121);
			g.drawLine(114, 122, 115, 122);
			return;
		}
		for (int i = 0; i < count ; i++) 
		{
			// Each name is rebuilt from its six stored character codes, so trailing spaces are
			// kept and drawn.
			g.drawString(
					new String(new char[] { (char) names[i][0], (char) names[i][1],(char) names[i][2], 
							(char) names[i][3], (char) names[i][4],(char) names[i][5] }), 
							8, 17 + ((i ) * rowHeight),
							Graphics.TOP | Graphics.LEFT);
			g.drawString(scores[i] + "", 80 , 17 + (i * rowHeight),Graphics.TOP | Graphics.LEFT);

		}

		// 画图标
		g.setClip(0, 0, 176, 208);
		g.setColor(255,255,255);
		g.drawLine(111, 119, 118, 119);
		g.drawLine(112, 120, 117, 120);
		g.drawLine(113, 121, 116, 121);
		g.drawLine(114, 122, 115, 122);

	}
	void onEnter() {
	}

	/**
	 * add the current score to the ranking table
	 */
	public void addScore() {

		// add to table
		calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));
		dateParts[0] = calendar.get(Calendar.YEAR);
		dateParts[1] = calendar.get(Calendar.MONTH);
		dateParts[2] = calendar.get(Calendar.DAY_OF_MONTH);

		// insert into list
		int i = count;
		// Scanning down to index 0 leaves i at the lowest index whose score is strictly below
		// currentScore, or at count if there is none. With scores 50, 30, 30, 10 and currentScore
		// 30, i becomes 3, so a tie goes after the existing entries.
		for (int j = count - 1; j >= 0; j--) {
			if (currentScore > scores[j])
				i = j;
		}

		// only if the score makes the table
		if (i < maxRecords) {
			newEntry = true;
			// The count grows up to maxRecords; once the table is full, the shift pushes the last
			// entry out.
			if (count < maxRecords)
				++count;
			// shift lower scores down
			for (int j = count - 1; j > i; --j) {
				// Copies from the bottom up so that every entry is moved before its slot is
				// overwritten.
				scores[j] = scores[j - 1];
				names[j][0] = names[j - 1][0];
				names[j][1] = names[j - 1][1];
				names[j][2] = names[j - 1][2];
				names[j][3] = names[j - 1][3];
				names[j][4] = names[j - 1][4];
				names[j][5] = names[j - 1][5];
				dates[j][0] = dates[j - 1][0];
				dates[j][1] = dates[j - 1][1];
				dates[j][2] = dates[j - 1][2];
			}

			// write the new entry
			scores[i] = currentScore;
			names[i][0] = playerName[0];
			names[i][1] = playerName[1];
			names[i][2] = playerName[2];
			names[i][3] = playerName[3];
			names[i][4] = playerName[4];
			names[i][5] = playerName[5];

			dates[i][0] = dateParts[0];
			dates[i][1] = dateParts[1];
			dates[i][2] = dateParts[2];
		}
	}

	/**
	 * Writes defaultRecord, laid out as saveRecords lays out a one-entry table, as record 1. It
	 * uses setRecord once the store has issued an ID before, and addRecord on a fresh store.
	 */
	void initRecordStore() {
		RecordStore rs = null;

		// one entry "sword" with its preset score bytes
		byte[] defaultRecord =
		{
			1, 's', 'w', 'o', 'r', 'd',
			-1, -40, -42, 0,
			0, 0, 0, 0, 0, 0, 0 };

		try {
			rs = RecordStore.openRecordStore("point", true);

			if (rs != null && rs.getNextRecordID() != 1) {
				rs.setRecord(1, defaultRecord, 0, defaultRecord.length);
			}
			else {
				rs.addRecord(defaultRecord, 0, defaultRecord.length);
			}
		}
		catch (RecordStoreFullException ex) {
			ex.printStackTrace();
			storeFull = true;
			try {
				rs.deleteRecord(1);
			}
			catch (Exception ex2) {
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			storeError = true;
			return;
		} finally {
			try {
				// The close runs on every path, including the early return. If the open failed, rs
				// is null and the close throws, which is swallowed here.
				rs.closeRecordStore();
			}
			catch (Exception ex4) {
			}

			rs = null;
		}
	}

	void saveRecords() {
		// An empty table writes nothing, so this method never replaces stored entries with an
		// empty record.
		if (count == 0) {
			return;
		}

		RecordStore rs = null;
		// one byte for the entry count, 16 bytes per entry
		byte[] data = new byte[1 + count * 16];

		// Byte 0 holds the count, which is at most 10, so entry i starts at offset i * 16 + 1.
		// With 3 entries the buffer is 49 bytes and entry 2 starts at 33.
		data[0] = (byte) count;
		// pack each record
		for (int i = 0; i < count; i++) {
			// 6个字符名字
			data[i * 16 + 1] = (byte) names[i][0];
			// Each name char is cut to its low eight bits, and unsignedByte turns 255 into -1, so
			// only codes 0 to 254 read back unchanged.
			data[i * 16 + 2] = (byte) names[i][1];
			data[i * 16 + 3] = (byte) names[i][2];
			data[i * 16 + 4] = (byte) names[i][3];
			data[i * 16 + 5] = (byte) names[i][4];
			data[i * 16 + 6] = (byte) names[i][5];
			// 32位整数
			data[i * 16 + 7] = (byte) (scores[i] & 255);
			// The score is stored low byte first, so 300 becomes 44, 1, 0, 0; bytesToInt
			// reassembles it in the same order.
			data[i * 16 + 8] = (byte) ((scores[i] & 65280) >> 8);
			data[i * 16 + 9] = (byte) ((scores[i] & 16711680) >> 16);
			data[i * 16 + 10] = (byte) (((scores[i]
					& 0xFF000000) >> 24) & 255);
			// year as a 32-bit integer, then month and day
			data[i * 16 + 11] = (byte) (dates[i][0] & 255);
			data[i * 16 + 12] = (byte) ((dates[i][0] & 65280) >> 8);
			data[i * 16 + 13] = (byte) ((dates[i][0] & 16711680) >> 16);
			data[i * 16 + 14] = (byte) (((dates[i][0]
					& 0xFF000000) >> 24) & 255);
			// Month and day take one byte each, while the year takes four bytes like the score.
			data[i * 16 + 15] = (byte) dates[i][1];
			data[i * 16 + 16] = (byte) dates[i][2];
		}

		// save to RMS store
		try {
			rs = RecordStore.openRecordStore("point", true);

			if (rs != null && rs.getNextRecordID() != 1) {
				rs.setRecord(1, data, 0, data.length);
			}
			else {
				rs.addRecord(data, 0, data.length);
			}
		}
		catch (RecordStoreFullException ex) {
			// The store keeps the ranking it held before.
			ex.printStackTrace();
			storeFull = true;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			storeError = true;
			return;
		} finally {
			try {
				rs.closeRecordStore();
			}
			catch (Exception ex4) {
			}

			rs = null;
		}
	}

	// read data from store
	void loadRecords() {
		RecordStore rs = null;
		byte[] data = null;
		try {
			// A store holding a valid table has had exactly one record added, so its next ID is 2
			// and the table sits in record 1.
			rs = RecordStore.openRecordStore("point", false);

			// If more than one record was ever added, or record 1 was deleted, the store is
			// deleted. Reopening it without create then throws RecordStoreNotFoundException, which
			// leads to the rebuild path below.
			if (rs != null && (rs.getNextRecordID() > 2 || (rs.getNextRecordID() == 2 && rs.getNumRecords() == 0))) {
				rs.closeRecordStore();
				RecordStore.deleteRecordStore("point");
				rs = RecordStore.openRecordStore("point", false);
			}
			if (rs != null && rs.getNextRecordID() == 2) {
				data = rs.getRecord(1);

				if (data != null && data.length > 0) {
					// 1st byte stores the entry count
					count = unsignedByte(data[0]);
					// A zero count, or a length other than 1 + count * 16 (49 bytes for count 3),
					// removes record 1. The next load then finds next ID 2 with no records and
					// deletes the whole store.
					if (count == 0) {
						rs.deleteRecord(1);
						return;
					}
					if (data.length != (1 + count * 16)) {
						count = 0;
						rs.deleteRecord(1);
						return;
					}
					// format: six name chars, four score bytes, four year
					// bytes, one month byte, one day byte
					for (int i = 0; i < count; i++) {
						names[i][0] = unsignedByte(data[i * 16 + 1]);
						names[i][1] = unsignedByte(data[i * 16 + 2]);
						names[i][2] = unsignedByte(data[i * 16 + 3]);
						names[i][3] = unsignedByte(data[i * 16 + 4]);
						names[i][4] = unsignedByte(data[i * 16 + 5]);
						names[i][5] = unsignedByte(data[i * 16 + 6]);
						scores[i] = bytesToInt(data[i * 16 + 7], data[i * 16 + 8], data[i * 16 + 9],data[i * 16 + 10]);
						dates[i][0] = bytesToInt(data[i * 16 + 11],data[i * 16 + 12],data[i * 16 + 13],data[i * 16 + 14]);

						dates[i][1] = unsignedByte(data[i * 16 + 15]);
						dates[i][2] = unsignedByte(data[i * 16 + 16]);
					}
				}
			}
		}
		catch (RecordStoreNotFoundException ex3) {
			try {
				rs.closeRecordStore();
			}
			catch (Exception ex2) {
			}

			// After closing, initRecordStore writes the default table, and a second loadRecords
			// reads it into the arrays.
			initRecordStore();
			loadRecords();
		}
		catch (Exception ex) {
		}
		finally {
			try {
				rs.closeRecordStore();
			}
			catch (Exception ex4) {
			}
			rs = null;
		}
	}

	void releaseData() {
		names = null;
		scores = null;
		System.gc();
	}
	/**
	 * Each byte is masked to 0-255 before shifting, so sign extension cannot spill into higher
	 * bytes. For example, 44, 1, 0, 0 gives 44 + 256 = 300.
	 */
	static public int bytesToInt(byte b1, byte b2, byte b3, byte b4) {
		return (b1 & 255) + ((b2 & 255) << 8) + ((b3 & 255) << 16)+ ((b4 & 255) << 24);
	}

	/**
	 * Masks the byte to 0-255 but maps 255 to -1, so results range from -1 to 254.
	 */
	static public int unsignedByte(byte b) {
		int ret = (b & 255);
		if (ret == 255) {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Puts c into the first slot holding a negative value, or into slot 5 if no slot is negative.
	 * With the initial all-space name, that is always slot 5.
	 */
	private void appendChar(int c) {
		int len=6;
		int i = len - 1;

		for (int j = 0; j < len; ++j) {
			// stop if unused slot found
			if (playerName[j] < 0)
			{
				i = j;
				break;
			}
		}

		playerName[i] = c;
	}

	/**
	 * Any other key is ignored; this key replaces the ranking screen with a newly built
	 * MainCanvas.
	 */
	protected void keyPressed(int keyCode) {
		// 右软键返回主画面
		if (keyCode == -7) {
			Display.getDisplay(Flag.getInstance()).setCurrent(new MainCanvas());
		}
	}

}
