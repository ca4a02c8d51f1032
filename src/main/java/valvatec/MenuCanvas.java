/*
 * Draws every screen into an off-screen image and copies it to the display, shifted by a slide
 * offset. A 250 ms timer drives ticks that, like keys and commands, go to the menu screens or the
 * game state depending on screenId. Text is drawn from bitmap font sheets with word wrapping, hard
 * breaks, underlines and a highlighted line range, and countLines repeats the same wrapping to
 * measure text. A second group of methods packs strings into ints, runs keyed mixing rounds over
 * them and base64-encodes the result, hiding a random 8-character key inside the output so
 * decodeWithToken can recover it.
 */
package valvatec;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends Canvas implements CommandListener {
	public static final int AXIS_X = 1;
	public static final int AXIS_Y = 2;
	
	/**
	 * Number of font sheets; each index i loads resource /font<i>.png and has its own cell size in
	 * charWidths and charHeights.
	 */
	private static final int fontCount = 5;
	
	/**
	 * Order of glyph cells in each font sheet, read row by row with glyphsPerRow cells per row;
	 * characters not listed are skipped when drawing but still advance the pen.
	 */
	private static final String GLYPH_CHARS =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:!@#$%&*()<>;-\u00a9+=?/\\'\"[]_~";
	private static final int glyphsPerRow = 13;
	
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTER = 1;
	public static final int ALIGN_RIGHT = 2;
	
	public static final int SHAKE_DISTANCE = 8;
	
	// Commands
	public final Command selectCommand = new Command("Select", Command.OK, 1);
	public final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	public final Command backCommand = new Command("Back", Command.BACK, 1);
	public final Command menuCommand = new Command("Menu", Command.BACK, 1);
	public final Command refreshCommand = new Command("Change", Command.OK, 1);
	public final Command okCommand = new Command("OK", Command.OK, 1);
	public final Command cancelCommand = new Command("Cancel", Command.EXIT, 1);
	public final Command updateCommand = new Command("Update", Command.OK, 1);
	public final Command shareCommand = new Command("Share", Command.OK, 1);
	public final Command imCommand = new Command("IM", Command.OK, 1);
	public final Command spawnCommand = new Command("Spawn", Command.OK, 1);
	
	// Timing stuff
	public int timerPeriod = 250;
	
	// Fonts
	public int charWidths[] = new int[fontCount];
	public int charHeights[] = new int[fontCount];
	public Image fontImages[] = new Image[fontCount];
	private int fontIndex = 0;
	private int highlightFontIndex = 0;
	/**
	 * Extra pixels between text lines, added to the cell height both when counting visible lines
	 * and when placing each line.
	 */
	public int lineSpacing = 0;
	
	// Buffers and stuff
	public Image backBuffer;
	/**
	 * Every drawing method targets backGraphics; paint only copies backBuffer to the screen.
	 */
	public Graphics backGraphics;
	private ValvaTec app;
	public int canvasWidth = getWidth();
	public int canvasHeight = getHeight();
	/**
	 * Current slide offset in pixels applied by paint; ShakeTask moves it back toward zero.
	 */
	public int shakeX = 0;
	public int shakeY = 0;
	int shakeStepX;
	int shakeStepY;
	public Timer repaintTimer;
	Timer shakeTimer;
	
	// Screen state
	public int screenId = 0;
	private Command leftCommand = null;
	private Command rightCommand = null;
	private boolean active = true;
	private int marginX;
	public boolean shaking = false;
	/**
	 * Inclusive range of line numbers drawn with the highlight font, counted from the first line
	 * of the text including scrolled-off ones; the default -1..-1 matches no line.
	 */
	private int highlightStart = -1;
	private int highlightEnd = -1;
	private int textColor =  0x000000;
	private Font textFont;
	
	public MenuCanvas(ValvaTec app) {
		// center the 176x220 layout area on larger screens
		offsetX = Math.max(0, (canvasWidth - 176) / 2);
		offsetY = Math.max(0, (canvasHeight - 220) / 2);
		
		this.app = app;
		
		// Cell sizes in pixels of each font sheet; fonts 3 and 4 use 6-pixel-high cells.
		charWidths[0] = 7;
		charHeights[0] = 10;
		
		charWidths[1] = 7;
		charHeights[1] = 10;
		
		charWidths[2] = 7;
		charHeights[2] = 10;
		
		charWidths[3] = 7;
		charHeights[3] = 6;
		
		charWidths[4] = 7;
		charHeights[4] = 6;
		
		// global buffer
		backBuffer = Image.createImage(canvasWidth, canvasHeight);
		backGraphics = backBuffer.getGraphics();
		
		// setup command listener
		setCommandListener(this);
		
		// setup game timer
		repaintTimer = new Timer();
		// Ticking starts after 1 ms and repeats every timerPeriod ms on the timer's own thread, so
		// tick runs alongside key and command callbacks.
		repaintTimer.schedule(new RedrawTask(this), 1, timerPeriod);
	}
	
	/**
	 * Passes soft-key commands on by screenId; commands arriving on other screen ids are dropped.
	 */
	public void commandAction(Command c, Displayable s) {
		switch (screenId) {
		case 1:
			app.screens.onCommand(c);
			break;
		case 2:
			app.gameState.handleCommand(c);
			break;
		}
	}
	
	public void keyPressed(int key) {
		switch (screenId) {
		case 1:
			app.screens.onKeyPressed(key, getGameAction(key));
			break;
		case 2:
			app.gameState.handleKey(key, getGameAction(key));
			break;
		}
	}
	
	/**
	 * Called from RedrawTask; music is updated on every tick, whatever screen is active.
	 */
	public void tick() {
		app.updateMusic();

		if (screenId == 1) {
			app.screens.refreshScreen();
		} else if (screenId == 2) {
			app.gameState.tick();
		}
	}
	
	protected void paint(Graphics g) {
		int px, py, pw, ph;
		
		// Once drawDialogBox has run and an offset is active, the clip is the 176x220 layout area
		// shifted by the offset and shrunk by its size, so the moving image stays inside that
		// area; otherwise the clip runs from the offset to the canvas edge.
		if (clipped && (shakeX + shakeY != 0)) {
			px = Math.max(offsetX, offsetX + shakeX);
			py = Math.max(offsetY, offsetY + shakeY);
			// For shakeX = -34 the area starts at offsetX and is 142 wide, leaving out the 34
			// columns the image moved away from.
			pw = 176 - Math.abs(shakeX);
			ph = 220 - Math.abs(shakeY);
			
			g.setClip(px, py, pw, ph);
			g.drawImage(backBuffer, shakeX, shakeY, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setClip(shakeX, shakeY, canvasWidth - shakeX, canvasHeight - shakeY);
			g.drawImage(backBuffer, shakeX, shakeY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Set by drawDialogBox and never cleared in this class, so paint keeps using the layout-area
	 * clip afterwards.
	 */
	private boolean clipped = false;
	
	/**
	 * Clears the back buffer to black and draws a double border around a box
	 * of the given size centered on the canvas. Does nothing if the box does
	 * not fit inside the canvas in either direction.
	 * @param width The width of the dialog
	 * @param height The height of the dialog
	 */
	public void drawDialogBox(int width, int height) {
		if ((canvasWidth <= width) || (canvasHeight <= height)) return;
		clipped = true;

		// For a 176-wide canvas and width 100 the box spans 38..138, x is 36, the inner border
		// spans 36..139 and the outer one 34..141.
		int x = (canvasWidth - width) / 2 - 2;
		int y = (canvasHeight - height) / 2 - 2;

		// background rect
		backGraphics.setClip(0, 0, canvasWidth, canvasHeight);
		backGraphics.setColor(0x000000);
		backGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
		
		backGraphics.setColor(164, 198, 218);
		backGraphics.drawRect(x, y, width + 3, height + 3);
		backGraphics.drawRect(x - 2, y - 2, width + 7, height + 7);
	}
	
	/**
	 * Top-left of the centred 176x220 layout area, zero when the canvas is smaller; set in the
	 * constructor and used only by paint.
	 */
	private int offsetX;
	private int offsetY;
	
	/**
	 * On any failure the slot stays null and the stack trace is printed; drawWrappedText tries the
	 * load again on its next call.
	 */
	private void loadFont(int index) {
		try {
			fontImages[index] = Image.createImage("/font" + index + ".png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Frees the font images only while app.ready is false; drawWrappedText reloads each one lazily
	 * when it is next needed.
	 */
	public void unloadFonts() {
		if (app.ready) return;
		
		for (int i = 0; i < fontCount; i++) {
			fontImages[i] = null;
		}
	}
	
	/**
	 * Out-of-range indices leave the current choice unchanged, so either argument can be -1 to
	 * keep it.
	 */
	public void setFonts(int index, int highlight) {
		if (index >= 0 && index < fontCount) fontIndex = index;
		if (highlight >= 0 && highlight < fontCount) highlightFontIndex = highlight;
	}
	
	public void setHighlightRange(int start, int end) {
		highlightStart = start;
		highlightEnd = end;
	}
	
	public void setTextColor(int color) {
		textColor = color;
	}
	
	/**
	 * Leaves the clip set to the panel rectangle, so later drawing into backGraphics stays inside
	 * it until another call resets the clip.
	 */
	public void drawPanel(int x, int y, int width, int height, boolean scrollbar) {
		backGraphics.setClip(x, y, width, height);
		backGraphics.setStrokeStyle(Graphics.SOLID);
		
		// background rect
		backGraphics.setColor(0x000000);
		backGraphics.fillRect(x, y, width, height);
		
		// light beveled border
		backGraphics.setColor(0x706870);
		backGraphics.drawRect(x, y, width - 1, height - 1);
		
		backGraphics.setColor(0x908888);
		backGraphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		
		// dark panel and border
		backGraphics.setColor(0x383048);
		backGraphics.drawRect(x + 2, y + 2, width - 5, height - 5);
		
		// beveled scrollbar edge
		if (scrollbar) {
			backGraphics.setColor(0x908888);
			backGraphics.drawLine(x + width - 8, y + 2, x + width - 8, y + height - 2);

			backGraphics.setColor(0x383048);
			backGraphics.drawLine(x + width - 8 - 1, y + 2, x + width - 8 - 1, y + height - 3);
		}
	}
	
	/**
	 * The track is a 5 px strip starting 2 px right of the given area, 1 px above it and 2 px
	 * taller; index is expected to run from 0 to maxIndex - itemsPerPage.
	 */
	public void drawScrollbar(int maxIndex, int itemsPerPage, int index, int x, int y, int width, int height) {
		x += width + 2;
		y--;
		width = 5;
		height += 2;

		backGraphics.setClip(x, y, width, height);
		backGraphics.setColor(0x282040);
		backGraphics.fillRect(x, y, width, height);

		backGraphics.setColor(0x383048);
		backGraphics.drawRect(x, y + 1, width - 1, height - 2);

		// With height 100 (102 after growing), maxIndex 20 and itemsPerPage 5, barHeight is
		// 102*5/20 = 25; at index 15 barY is y + 76, putting the thumb at the bottom of the track.
		if (maxIndex > itemsPerPage) {
			int barHeight = Math.max(height * itemsPerPage / maxIndex, 5);
			// height was grown by 2 above; the travel uses the original height
			int barY = y + (height - barHeight - 1) * index / (maxIndex - itemsPerPage);

			backGraphics.setColor(0xadadad);
			backGraphics.fillRect(x, barY, width, barHeight);

			backGraphics.setColor(0xffffff);
			backGraphics.drawLine(x, barY, x + width, barY);
			backGraphics.drawLine(x, barY, x, barY + barHeight);

			backGraphics.setColor(0x000000);
			backGraphics.drawLine(x + width - 1, barY, x + width - 1, barY + barHeight);
			backGraphics.drawLine(x + 1, barY + barHeight, x + 8, barY + barHeight);
		}
	}
	
	/**
	 * Draws wrapped and scrollable text inside the specified rectangle
	 * @param text The text to draw
	 * @param x The x position of the box
	 * @param y The y position of the box
	 * @param width The width of the box
	 * @param height The height of the box
	 * @param scroll The scroll index
	 * @param align (ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT) The text alignment
	 * @return true if there is text not shown that can be scrolled to
	 */
	public boolean drawWrappedText(String text, int x, int y, int width, int height, int scroll, int align) {
		int linesDrawn = 0;
		int maxVisibleLines;
		int lineLength;
		int breakIndex;
		int drawX;
		int drawY;
		String testString;
		String string;
		int charIndex = 0;
		int glyphX;
		int glyphRow;
		int glyphIndex;
		boolean scrollable = false;
		int font = 0;
		boolean wrapped = false;
		boolean underline = false;
		
		// Both sheets are loaded on demand because any line may use either one.
		if (fontImages[fontIndex] == null) {
			loadFont(fontIndex);
		}
		
		if (fontImages[highlightFontIndex] == null) {
			loadFont(highlightFontIndex);
		}
		
		// Clamping the height keeps lines below the canvas bottom out of the visible count.
		if (y + height > canvasHeight) {
			height = canvasHeight - y;
		}
		
		// maxIndex is how many cells fit across, e.g. 10 for width 70 and 7 px cells; cell sizes
		// always come from the normal font, even on highlighted lines.
		int maxIndex = width / charWidths[fontIndex];
		maxVisibleLines = height / (charHeights[fontIndex] + lineSpacing);
		int charPos = text.length();

		// Lines above scroll are split but not drawn, so the loop runs for scroll +
		// maxVisibleLines lines or until the text runs out; empty text draws nothing and returns
		// false.
		while ((charPos > 0) && (linesDrawn < maxVisibleLines + scroll)) {
			wrapped = false;
			
			// check color code
			if ((linesDrawn >= highlightStart) && (linesDrawn <= highlightEnd)) {
				font = highlightFontIndex;
			} else {
				font = fontIndex;
			}
			
			// check underline code
			if (text.charAt(0) == '`') {
				underline = true;
				text = text.substring(1);
				charPos = text.length();
			} else {
				underline = false;
			}
			
			// check for hard break
			int hardedge = text.indexOf('|');
			// A '|' within the first maxIndex + 1 characters ends the line after it; else text
			// that fits is taken whole; else the break goes at a space right at maxIndex, at the
			// last earlier space, or mid-word at maxIndex. With maxIndex 10, "hello big world"
			// breaks at 9, giving "hello big".
			if ((hardedge != -1) && (hardedge <= maxIndex)) {
				lineLength = hardedge + 1;
			} else if (charPos <= maxIndex) {
				lineLength = charPos;
			} else if (text.charAt(maxIndex) == ' ') {
				lineLength = maxIndex;
			} else {
				testString = text.substring(0, maxIndex);
				breakIndex = testString.lastIndexOf(' ');
				if (breakIndex != -1) {
					lineLength = breakIndex;
					wrapped = true;
				} else {
					lineLength = maxIndex;
					wrapped = false;
				}
			}

			// The '|' becomes a space and both pieces are trimmed, so markers and edge spaces are
			// never drawn and the next line starts on a word.
			string = text.substring(0, lineLength).replace('|', ' ');
			text = text.substring(lineLength).trim();
			charPos = text.length();
			string = string.trim();
			lineLength = string.length();
			
			// Positions are relative to the first unscrolled line, so line number scroll lands at
			// y.
			drawY = y + (linesDrawn - scroll) * (charHeights[fontIndex] + lineSpacing);
			if (align == ALIGN_LEFT) {
				drawX = x;
			} else if (align == ALIGN_CENTER) {
				// Alignment uses the trimmed length; 5 characters of 7 px in a 70 px box start at
				// x + 17.
				drawX = x + (width - lineLength * charWidths[fontIndex]) / 2;
			} else {
				drawX = x + width - lineLength * charWidths[fontIndex];
			}
			
			if (linesDrawn >= scroll) {
				if (underline) {
					backGraphics.setColor(textColor);
					// The clip is one pixel high along the cell's bottom row and exactly as wide
					// as the line.
					backGraphics.setClip(drawX, drawY + charHeights[fontIndex] - 1, charWidths[fontIndex] * lineLength, 1);
					backGraphics.drawLine(drawX, drawY + charHeights[fontIndex] - 1, drawX + charWidths[fontIndex] * lineLength, drawY + charHeights[fontIndex] - 1);
				}
				
			    // draw the text
				for (int i = 0; i < lineLength; i++) {
					// Each glyph is drawn by placing the whole sheet so the wanted cell lands at
					// drawX, drawY and clipping to that one cell; 'a' is index 26, row 2, column
					// 0, so the sheet is drawn two cell heights higher.
					glyphIndex = GLYPH_CHARS.indexOf(string.charAt(i));
					if (glyphIndex != -1) {
						glyphRow = glyphIndex / glyphsPerRow;
						glyphX = (glyphIndex - glyphRow * glyphsPerRow) * charWidths[fontIndex];
						
						backGraphics.setClip(drawX, drawY, charWidths[fontIndex], charHeights[fontIndex]);
						backGraphics.drawImage(fontImages[font], drawX - glyphX, drawY - glyphRow * charHeights[fontIndex],
								Graphics.TOP | Graphics.LEFT);
					}
					charIndex++;
					drawX += charWidths[fontIndex];
				}
			} else {
				charIndex += lineLength;
			}
			linesDrawn++;
			charIndex += wrapped ? 1 : 0;
		}
		
		// Text left over after the last allowed line means the caller can scroll further.
		if (charPos > 0) {
			scrollable = true;
		}
		
		return scrollable;
	}
	
	/**
	 * Splits the text exactly as drawWrappedText does, but without drawing, scrolling or a line
	 * limit, returning how many lines the whole text needs at this width.
	 */
	public int countLines(String text, int x, int y, int width, int height) {
		int linesDrawn = 0;
		int lineLength;
		int breakIndex;
		String testString;
		int charPos = text.length();

		if (y + height > canvasHeight) {
			height = canvasHeight - y;
		}

		int maxIndex = width / charWidths[fontIndex];
		
		while (charPos > 0) {
			// check underline code
			if (text.charAt(0) == '`') {
				text = text.substring(1);
				charPos = text.length();
			}
			
			// check for hard break
			int hardedge = text.indexOf('|');
			if ((hardedge != -1) && (hardedge <= maxIndex)) {
				lineLength = hardedge + 1;
			} else if (charPos <= maxIndex) {
				lineLength = charPos;
			} else if (text.charAt(maxIndex) == ' ') {
				lineLength = maxIndex;
			} else {
				testString = text.substring(0, maxIndex);
				breakIndex = testString.lastIndexOf(' ');
				if (breakIndex != -1) {
					lineLength = breakIndex;
				} else {
					lineLength = maxIndex;
				}
			}

			text = text.substring(lineLength).trim();
			charPos = text.length();
			linesDrawn++;
		}
		
		return linesDrawn;
	}
	
	// base64 tables used by the encryption helpers
	private static char base64Chars[] = new char[64];
	private static byte base64Values[];

	static {
		int i = 0;
		
		for (char c = 'A'; c <= 'Z'; c++)
			base64Chars[i++] = c;	
		
		for (char c = 'a'; c <= 'z'; c++)
			base64Chars[i++] = c;

		for (char c = '0'; c <= '9'; c++)
			base64Chars[i++] = c;
		
		base64Chars[i++] = '+';
		base64Chars[i++] = '/';
		
		// Reverse table indexed by character code: alphabet characters map to their 6-bit value
		// and every other code below 128 to (byte) 255.
		base64Values = new byte[128];
		
		for (i = 0; i < base64Values.length; i++) {
			base64Values[i] = (byte) 255;
		}
		
		for (i = 0; i < 64; i++) {
			base64Values[base64Chars[i]] = (byte) i;
		}
	}
	
	/**
	 * Packs the string four characters per int, mixes the whole array in place over several
	 * rounds, then base64-encodes the little-endian bytes; an empty string gives an empty result.
	 */
	public String encryptText(String string, String token) {
		int[] v = stringToInts(string);
		int[] k = keyToInts(token);
		int n = v.length;
		int z = 0;
		int y;
		int delta = 0x9e3779b9;
		int sum = 0;
		int e;
		int p;
		int q;
		
		if (n == 0) {
			return "";
		} else if (n == 1) {
			n++;
			int tmp = v[0];
			v = new int[2];
			v[0] = tmp;
			v[1] = 0;
		}
		
		z = v[n - 1];
		y = v[0];
		// The round count shrinks as input grows: 32 rounds for two ints, 19 for four.
		q = 6 + 52 / n;
		
		// Each round adds delta to sum and updates every word from its neighbours and a key word
		// chosen by its position and bits 2-3 of sum; decryptText must undo these steps in exact
		// reverse order.
		while (q-- > 0) {
			sum += delta;
			e = sum >>> 2 & 3;
			
			for (p = 0; p < n - 1; p++) {
				y = v[p + 1];
				z = v[p] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
			}
			
			y = v[0];
			z = v[n - 1] += (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
		}

		byte[] r = intsToBytes(v);

		return encodeBase64(r);
	}
	
	/**
	 * Expects bytes already base64-decoded and a byte count that is a multiple of 4, as
	 * encryptText produces.
	 */
	public String decryptText(byte[] bytes, String token) {
		int[] v = bytesToInts(bytes);
		int[] k = keyToInts(token);
		int n = v.length;
		int z;
		int y;
		int p;
		int q;
		int e;
		int sum;
		int delta = 0x9e3779b9;
		
		if (n == 0) {
			return "";
		}
		
		z = v[n - 1];
		y = v[0];
		q = 6 + 52 / n;
		// sum starts at rounds times delta, wrapping in int arithmetic just as encryption's
		// repeated additions do, and each round subtracts delta, so the loop runs exactly q rounds
		// and stops at zero.
		sum = q * delta;
		
		while (sum != 0) {
			e = sum >>> 2 & 3;
			
			for (p = n - 1; p > 0; p--) {
				z = v[p - 1];
				y = v[p] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
			}
			
			z = v[n - 1];
			y = v[0] -= (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y) + (k[p & 3 ^ e] ^ z);
			sum -= delta;
		}
		
		bytes = intsToBytes(v);
		String string = "";
		
		for (int i = 0; i < bytes.length; i++) {
			// Dropping zero bytes removes the padding; each remaining byte becomes one char, so
			// only characters 1 to 127 come back unchanged.
			if (bytes[i] != 0) string = string + (char) bytes[i];
		}
		
		return string;
	}
	
	/**
	 * Pads with NUL to a multiple of 4 and packs characters little-endian, the first in the low
	 * byte; "hi" becomes the single int 0x6968.
	 */
	private int[] stringToInts(String string) {
		int[] ints = new int[(string.length() + 3) / 4];
		int pad = ints.length * 4 - string.length();
		
		for (int i = 0; i < pad; i++) {
			string += '\0';
		}
		
		for (int i = 0; i < ints.length; i++) {
			ints[i] = string.charAt(i * 4) + (string.charAt(i * 4 + 1) << 8) + (string.charAt(i * 4 + 2) << 16) + (string.charAt(i * 4 + 3) << 24);
		}
		
		return ints;
	}
	
	/**
	 * Little-endian, the inverse of bytesToInts.
	 */
	private byte[] intsToBytes(int[] input) {
		byte[] bytes = new byte[input.length * 4];

		for (int iBytes = 0, iInts = 0; iInts < input.length; iInts++, iBytes += 4) {
			bytes[iBytes] = (byte) (input[iInts] & 0xFF);
			bytes[iBytes + 1] = (byte) ((input[iInts] >> 8) & 0xFF);
			bytes[iBytes + 2] = (byte) ((input[iInts] >> 16) & 0xFF);
			bytes[iBytes + 3] = (byte) ((input[iInts] >> 24) & 0xFF);
		}

		return bytes;
	}
	
	private int[] bytesToInts(byte[] bytes) {
		int[] input = new int[(bytes.length + 3) / 4];
		
		for (int iBytes = 0, iInts = 0; iInts < input.length; iInts++, iBytes += 4) {
			input[iInts] = (bytes[iBytes] & 0xFF) + ((bytes[iBytes + 1] & 0xFF) << 8) + ((bytes[iBytes + 2] & 0xFF) << 16) + ((bytes[iBytes + 3] & 0xFF) << 24);
		}

		return input;
	}
	
	/**
	 * Pads the key with spaces to 16 characters and packs it into four ints, four characters each;
	 * keys are expected to be at most 16 characters, as generateToken's 8 are.
	 */
	private int[] keyToInts(String key) {
		int[] ints = new int[4];
		int index = 0;
		int pad = 16 - key.length();
		
		for (int i = 0; i < pad; i++) {
			key += ' ';
		}
		
		for (int i = 0; i < key.length(); i += 4) {
			ints[index++] = packChars(key.substring(i, i + 4));
		}
		
		return ints;
	}
	
	private int packChars(String string) {
		return string.charAt(0) + (string.charAt(1) << 8) + (string.charAt(2) << 16) + (string.charAt(3) << 24);
	}
	
	/**
	 * dataLength counts the characters that carry data, and slots past it become '='; 8 bytes give
	 * dataLength 11 in a 12-slot array, so the last character is '='.
	 */
	private static String encodeBase64(byte data[]) {
		int size = data.length;
		int dataLength = (size * 4 + 2) / 3;
		char ar[] = new char[((size + 2) / 3) * 4];
		int outIndex = 0;
		int i = 0;
		
		while (i < size) {
			int b0 = data[i++] & 0xFF;
			int b1 = (i < size) ? data[i++] & 0xFF : 0;
			int b2 = (i < size) ? data[i++] & 0xFF : 0;
			int i0 = b0 >>> 2;
			int i1 = ((b0 & 0x3) << 4) | (b1 >>> 4);
			int i2 = ((b1 & 0xF) << 2) | (b2 >>> 6);
			int i3 = b2 & 0x3F;
			ar[outIndex++] = base64Chars[i0];
			ar[outIndex++] = base64Chars[i1];
			ar[outIndex] = outIndex < dataLength ? base64Chars[i2] : '=';
			outIndex++;
			ar[outIndex] = outIndex < dataLength ? base64Chars[i3] : '=';
			outIndex++;
		}
		
		return new String(ar);
	}
	
	/**
	 * Strips trailing '=' and decodes four characters at a time, treating missing ones as 'A'
	 * (zero) and writing only decodedLength bytes, so 11 data characters give 8 bytes; characters
	 * must have codes below 128 to index the table.
	 */
	public static byte[] decodeBase64(String string) {
		int originalLength = string.length();
		
		while (originalLength > 0 && string.charAt(originalLength - 1) == '=') {
			originalLength--;
		}
		
		int decodedLength = originalLength * 3 / 4;
		byte decodedBytes[] = new byte[decodedLength];
        int inIndex = 0, outIndex = 0;

        while (inIndex < originalLength) {
            char in0 = string.charAt(inIndex++);
            char in1 = string.charAt(inIndex++);
            char in2 = inIndex < originalLength ? string.charAt(inIndex++) : 'A';
            char in3 = inIndex < originalLength ? string.charAt(inIndex++) : 'A';
            int b0 = base64Values[in0];
            int b1 = base64Values[in1];
            int b2 = base64Values[in2];
            int b3 = base64Values[in3];
            int out0 = (b0 << 2) | (b1 >>> 4);
            int out1 = ((b1 & 0xF) << 4) | (b2 >>> 2);
            int out2 = ((b2 & 0x3) << 6) | b3;
            decodedBytes[outIndex++] = (byte) out0;
            if (outIndex < decodedLength) {
                decodedBytes[outIndex++] = (byte) out1;
            }
            if (outIndex < decodedLength) {
                decodedBytes[outIndex++] = (byte) out2;
            }
        }
        
        return decodedBytes;
	}
	
	/**
	 * Builds an 8-character key by picking characters from storage with ValvaTec.random.
	 */
	public String generateToken() {
		String storage = "abcdefghijklmnopqrstuvwzyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234356789";
		String token = "";
		int length = storage.length();
		
		for (int i = 0; i < 8; i++) {
			token += storage.charAt(Math.abs(ValvaTec.random.nextInt()) % length);
		}
		
		return token;
	}
	
	/**
	 * Hides the key in the output: for key "abcdefgh" the result is "abef" + body + "ghcd" +
	 * padding, and keeping the '=' padding last lets decodeWithToken find where the body ends.
	 */
	public String encodeWithToken(String string) {
		String token = generateToken();
		String encoded = encryptText(string, token);
		int length = encoded.length();
		int i = length - 1;
		
		// find where the trailing padding starts
		for (int maxSearch = 50; maxSearch > 0 && i >= 0 && encoded.charAt(i) == '='; i--, maxSearch--);
			
		// token pieces before and after the encoded body, padding kept last
		return token.substring(0, 2) + token.substring(4, 6) + encoded.substring(0, i + 1) + token.substring(6, 8) + token.substring(2, 4) + encoded.substring(i + 1, length);
	}
	
	/**
	 * stringLength stops on the last non-'=' character; the four characters ending there are key
	 * characters 6-7 and 2-3, and the first four are 0-1 and 4-5, so the key is rebuilt in order
	 * and the rest, with its padding, is decrypted.
	 */
	public String decodeWithToken(String string) {
		// find where the trailing padding starts
		int length = string.length();
		int stringLength = length - 1;
		for (int maxSearch = 50; maxSearch > 0 && stringLength >= 0 && string.charAt(stringLength) == '='; stringLength--, maxSearch--);
		
		String token = string.substring(0, 2) + string.substring(stringLength - 1, stringLength + 1) + string.substring(2, 4) + string.substring(stringLength - 3, stringLength - 1);
		string = string.substring(4, stringLength - 3) + string.substring(stringLength + 1, length);
		
		return decryptText(decodeBase64(string), token);
	}
	
	/**
	 * Each axis with a nonzero step starts ten tenths of the canvas away and returns one step
	 * every 50 ms; a 176-wide canvas with stepX 1 gives step 17 and shakeX -170, reaching 0 after
	 * 10 ticks, while a negative stepX starts at +170.
	 */
	public void startShake(int stepX, int stepY) {
		shaking = true;
		shakeStepX = 0;
		shakeStepY = 0;
		
		if (stepX != 0) {
			shakeStepX = canvasWidth / 10;
		}
		if (stepY != 0) {
			shakeStepY = canvasHeight / 10;
		}
		
		shakeX = shakeStepX * 10;
		shakeY = shakeStepY * 10;
		
		if (stepX > 0) {
			shakeX = -shakeX;
		} else {
			shakeStepX = -shakeStepX;
		}

		if (stepY > 0) {
			shakeY = -shakeY;
		} else {
			shakeStepY = -shakeStepY;
		}

		shakeTimer = new Timer();
		shakeTimer.schedule(new ShakeTask(this), 1, 50);
	}
	
}
