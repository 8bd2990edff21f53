/*
 * Drives a 9-pin ESC/POS-style printer by building raw command byte arrays and sending them
 * through the inherited send helpers. Distances given in inches are scaled to device units with Y,
 * X and HALF_X before being packed into commands, so setLocation and the positioned print methods
 * feed vertically first and then set the absolute horizontal position. Bitmaps are shrunk
 * vertically, turned into dots with the inherited Gray threshold, and sent as 16-row bands in two
 * interleaved passes per band.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.fendario.print.Transmission.Pipe;

public final class ESCPOS_9Pin extends Print {

	// units per inch: Y for vertical advance, X for relative and HALF_X for absolute horizontal position
	private static int Y = 144;
	private static int X = 168;
	private static int HALF_X = 84;

	public ESCPOS_9Pin(Pipe pipe) {
		super(pipe);
	}

	/**
	 * Feeds ydots times Y units, then sets the absolute horizontal position to xdots times HALF_X;
	 * the horizontal command is skipped if the feed fails.
	 */
	public boolean setLocation(double xdots, double ydots) {
		return advancePosition(ydots) && setAHP(xdots);
	}

	/**
	 * Sends ESC J feeds of at most 255 units each: for temp = 600, two 255-unit feeds go out, then
	 * one of 600 % 255 = 90. Returns false at the first failed send.
	 */
	private boolean advancePosition(int temp) {
		byte[] data = { 0x1B, 0x4A, (byte) Math.min(temp, 0xff) };
		if (temp > 0xff) {
			for (int i = 0; i < temp / 0xff; i++) {
				if (!sendEqual(data, data.length)) {
					return false;
				}
			}
			data = new byte[] { 0x1B, 0x4A, (byte) (temp % 0xff) };
		}
		return sendEqual(data, data.length);
	}

	/**
	 * Inches to 1/144 units, truncated: 0.5 gives 72.
	 */
	public boolean advancePosition(double n) {
		return advancePosition((int) (Y * n));
	}

	private boolean setAHP(int position) {
		// ESC $ takes the position low byte first: 1.5 inches through setAHP(double) becomes 126,
		// sent as 0x7E, 0x00.
		byte[] data = { 0x1B, 0x24, (byte) position, (byte) (position >> 8) };
		return Print_Send(data);
	}

	public boolean setAHP(double n) {
		return setAHP((int) (HALF_X * n));
	}

	private boolean setRHP(int position) {
		// Same low/high byte layout as setAHP but with ESC \, so 1 inch through setRHP(double) is
		// 168, sent as 0xA8, 0x00.
		byte[] data = { 0x1B, 0x5C, (byte) position, (byte) (position >> 8) };
		return Print_Send(data);
	}

	public boolean setRHP(double n) {
		return setRHP((int) (X * n));
	}

	public boolean printCode128(double x, double y, int byWidth, int byHeight,
			boolean byHumanRead, String data) {
		return setLocation(x, y)
				&& printCode128(byWidth, byHeight, byHumanRead, data);
	}

	public boolean printCode128(int byWidth, int byHeight, boolean byHumanRead,
			String data) {
		// Together with the next check, rejects width outside 2 to 5, height outside 1 to 9, null
		// or empty data, and more than 232 characters, returning false without sending.
		if (byWidth < 2 || byWidth > 5 || byHeight < 1 || byHeight > 9
				|| data == null || data.equals("")) {
			return false;
		}
		if (data.length() > 232 || data.length() < 1) {
			return false;
		}
		byte HRI;
		if (byHumanRead)
			HRI = 3;
		else
			HRI = 1;
		byte startcode;
		// Digits-only data of even length gets start code 0x8a, anything else 0x89: "1234" takes
		// 0x8a, while "123" and "AB12" take 0x89.
		boolean C_flag = data.matches("[0-9]+");
		if (C_flag && data.length() % 2 == 0) {
			startcode = (byte) 0x8a;
		} else {
			startcode = (byte) 0x89;
		}
		byte[] sendData = encode(data);
		int len = sendData.length;
		// The length byte counts the start code plus the encoded data, so 4 encoded bytes give 5.
		byte[] send0data = { 0x1c, 0x50, 8, (byte) byWidth, (byte) byHeight,
				HRI, (byte) (len + 1), startcode };
		// Both sends are attempted even if the header fails; the result is true only if both
		// succeed.
		boolean result0 = sendEqual(send0data, send0data.length);
		boolean result1 = sendEqual(sendData, sendData.length);
		return result0 && result1;
	}

	public boolean setFontBold(boolean bool) {
		byte[] data;
		if (bool) {
			data = new byte[] { 0x1B, 0x45, 0x01 };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x1B, 0x45, 0x00 };
			return Print_Send(data);
		}
	}

	public boolean setFontItalic(boolean bool) {
		byte[] data;
		if (bool) {
			data = new byte[] { 0x1B, 0x34 };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x1B, 0x35 };
			return Print_Send(data);
		}
	}

	public boolean carriageReturn() {
		byte[] data = { 0x0D };
		return Print_Send(data);
	}

	public boolean lineFeed() {
		byte[] data = { 0x0A };
		return Print_Send(data);
	}

	public boolean printBitmap(Bitmap bitmap, double xP, double yP) {
		Matrix matrix = new Matrix();
		// Keeps the width and shrinks the height by 0.8571, close to Y/X = 144/168, with filtering
		// on.
		matrix.setScale(1f, 0.8571f);// 重设缩放大小
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);

		return printBitmapBayer(bitmap, xP, yP);
	}

	private boolean printBitmapBayer(Bitmap bitmap, double xP, double yP) {
		if (advancePosition(yP)) {
			int bWidth = bitmap.getWidth();
			int bHeight = bitmap.getHeight();
			int index = 0;
			byte[] Data1 = new byte[bWidth];
			byte[] Data2 = new byte[bWidth];
			// bit image of bWidth columns, 1/144 inch between the two passes, 16/144 inch a band
			byte[] Data3 = { 0x1B, 0x2A, 0x01, (byte) bWidth, (byte) (bWidth >> 8) };
			byte[] Data4 = { 0x1B, 0x4A, 15 };
			byte[] Data5 = { 0x1B, 0x4A, 0x01 };
			byte[] enter = new byte[] { 0x0D };

			// Height is rounded up to a multiple of 16, and rows past the real bottom read as
			// blank. For height 40: modValue 8, fixedHeight 48, bands at j = 0, 16, 32.
			int modValue = bHeight % 16;
			int fixedHeight = bHeight + (16 - modValue) % 16;
			boolean mark = false;
			if (modValue == 0) {
				mark = true;
			}
			// Each band prints the even rows (Data1), feeds 1 unit, repositions and prints the odd
			// rows (Data2), then feeds 15 more. Only that closing feed's result can end the method
			// with false.
			for (int j = 0; j < fixedHeight; j += 16) {
				for (int i = 0; i < bWidth; i++) {
					Data1[index] = calculateChar_9pin(bitmap, i, j)[0];
					Data2[index] = calculateChar_9pin(bitmap, i, j)[1];
					index++;
				}
				setAHP(xP);
				sendEqual(Data3, Data3.length);
				sendEqual(Data1, Data1.length);
				sendEqual(enter, enter.length);
				sendEqual(Data5, Data5.length);
				setAHP(xP);
				sendEqual(Data3, Data3.length);
				sendEqual(Data2, Data2.length);
				sendEqual(enter, enter.length);
				// When the height is not a multiple of 16, the last band's closing feed becomes
				// modValue: for height 40 the band at j = 32 feeds 8 instead of 15. When it is a
				// multiple, j never equals fixedHeight, so every band feeds 15.
				if (j == (mark ? fixedHeight : (fixedHeight - 16))) {
					Data4[2] = (byte) modValue;
				}
				if (!sendEqual(Data4, Data4.length)) {
					return false;
				}

				index = 0;
			}
			return true;
		}
		return false;
	}

	private byte[] calculateChar_9pin(Bitmap bitmap, int x, int y) {
		byte[] mComputeArray = new byte[2];
		// Packs a 16-row column from y: rows y, y+2, up to y+14 fill byte 0 and y+1 up to y+15
		// fill byte 1, the top row in bit 7. Rows at or past the bitmap height give 0.
		int positionY = y - 1;
		int bHeight = bitmap.getHeight();
		for (int i = 7; i >= 0; i--) {
			positionY += 1;
			mComputeArray[0] |= ((positionY >= bHeight ? 0
					: isPrintPoint(bitmap.getPixel(x, positionY))) << i);

			positionY += 1;
			mComputeArray[1] |= ((positionY >= bHeight ? 0
					: isPrintPoint(bitmap.getPixel(x, positionY))) << i);
		}
		return mComputeArray;

	}

	private byte isPrintPoint(int pixCol) {
		int red = (0x00FF0000 & pixCol) >> 16;
		int green = (0x0000FF00 & pixCol) >> 8;
		int blue = (0x000000FF & pixCol);
		// Luminance is 0.3R + 0.59G + 0.11B, truncated, with alpha ignored; pure red gives 76,
		// under the default Gray of 175, so it prints.
		pixCol = (int) ((0.3 * red + 0.59 * green + 0.11 * blue));
		return (pixCol < Gray) ? (byte) 0x01 : 0;
	}

	public boolean printText(String text) {
		byte[] send2data = encode(text);
		return sendEqual(send2data, send2data.length);
	}

	public boolean printText(String text, double x, double y) {
		// The non-short-circuit & sends the text even when positioning fails, while the result is
		// still false.
		return setLocation(x, y) & printText(text);
	}

	public boolean setLineSpacing(double lineSpacing) {
		// Inches to 1/144 units in one byte: 0.25 inch gives 36.
		int iSpacing = (int) (lineSpacing * Y);

		byte[] bytes = { 0x1b, 0x33, (byte) iSpacing };
		return Print_Send(bytes);
	}

	public boolean setAlign(int align) {
		// 0-左对齐1-居中2-右对齐
		byte[] bytes = { 0x0D, 0x1B, 0x61, (byte) align };
		// The CR byte goes out first in the same send, and align is sent unchecked.
		return Print_Send(bytes);
	}

	public boolean advanceLine(int line) {
		// advance line *lineSpacing
		byte[] bytes = { 0x1B, 0x64, (byte) line };
		return Print_Send(bytes);
	}

	public boolean enableCutter(boolean cut) {
		byte[] bytes = { 0x1C, (byte) 0xAA, 0x23, (byte) (cut ? 1 : 0) };
		return Print_Send(bytes);
	}

	public boolean cutPaper(int mode) {
		// paper cutter mode
		// 0-partial cutter 1-full cutter
		byte[] bytes = { 0x1b, 0x00 };
		// Any mode other than 0 selects 0x69.
		if (mode == 0)
			bytes[1] = 0x6D;
		else
			bytes[1] = 0x69;
		return Print_Send(bytes);
	}

	public boolean setMultipleFont(boolean width, boolean height) {
		// ESC ! n and FS ! n in Chinese character mode (FS &)
		byte[] bytes = { 0x1C, 0x26, 0x1B, 0x21, 0x00, 0x1C, 0x21, 0x00 };
		// Width sets 0x20 in the ESC ! byte and 0x04 in the FS ! byte, and height ORs in 0x10 and
		// 0x08: both true gives 0x30 and 0x0C, and both false sends zeros.
		if (width) {
			bytes[4] = 0x20;
			bytes[7] = 0x04;
		}
		if (height) {
			bytes[4] |= 0x10;
			bytes[7] |= 0x08;
		}
		return Print_Send(bytes);
	}

	public boolean feedBlackMarkPosition() {
		byte[] bytes = { 0x1D, 0x0C };
		return Print_Send(bytes);
	}

	// 黑标检测
	public boolean enableBlackMark(boolean enableBlack) {
		byte[] bytes = new byte[4];
		bytes[0] = 0x1C;
		bytes[1] = (byte) 0xAA;
		bytes[2] = 0x11;
		bytes[3] = (byte) (enableBlack ? 0x01 : 0x00);
		return Print_Send(bytes);
	}

	/**
	 * 修正黑标检测的偏移值
	 */
	public boolean setBlackMarkOffset(int offsetMode, double offset) {
		// Inches to 1/144 units split little-endian: 2 inches gives 288, so nL 32 and nH 1.
		int offsend = (int) (Y * offset);
		int nL = offsend % 256;
		int nH = offsend / 256;
		byte[] bytes = new byte[] { 0x1D, '(', 'F', 0x04, 0x00, (byte) offsetMode,
				0x00, (byte) nL, (byte) nH };
		return Print_Send(bytes);
	}

	public boolean feedPrintPosition() {
		byte[] bytes = { 0x0C };
		return Print_Send(bytes);
	}

	//移动水平打印位置
	public boolean setHPosition(int N) {
		// Unlike setAHP(double), N is sent unscaled, low byte first.
		byte[] bytes = { 0x1B, 0x24, (byte) N, (byte) (N >> 8) };
		return Print_Send(bytes);
	}

	public boolean setPrintColor(byte type) {
		// Only 0x30 and 0x31 pass; any other value returns false without sending.
		return checkRange(type, 0x30, 0x31)
				&& sendEqual(new byte[] { 0x1b, 0x72, type }, 3);
	}
}
