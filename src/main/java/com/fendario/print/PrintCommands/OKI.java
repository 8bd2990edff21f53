/*
 * Builds raw command bytes for a dot-matrix printer, each method sending one fixed or lightly
 * parameterized sequence through the inherited Print_Send. Distances given in inches are scaled at
 * 180 units per inch for feeds and relative horizontal moves. printBitmap combines these commands:
 * it feeds to the vertical position and breaks the line, then for each 24-row band moves right by
 * xP, sends a bit-image header with 3 bytes per column, feeds 24 units and returns the carriage.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import com.fendario.print.Transmission.Pipe;

public final class OKI extends Print {

	public OKI(Pipe pipe) {
		super(pipe);
	}

	// 打印机进入on-line状态
	public boolean onLine() {
		byte[] data = { 0x11 };
		return Print_Send(data);
	}

	// 打印机进入off-line状态
	public boolean offLine() {
		byte[] data = { 0x13 };
		return Print_Send(data);
	}

	// 清除打印缓存
	public boolean clearBuffer() {
		byte[] data = { 24 };
		return Print_Send(data);
	}

	// 初始化打印机,所有设置恢复默认模式
	public boolean initPrinter() {
		byte[] data = { 0x1B, 0x40 };
		return Print_Send(data);
	}

	// 打印当前行，恢复最左侧位置
	public boolean lineFeed() {
		byte[] data = { 0x0D, 0x0A };
		return Print_Send(data);
	}

	// 设置6行/英寸行高度
	public boolean setLineSpacing6LPI() {
		byte[] data = { 0x1B, 0x36 };
		return Print_Send(data);
	}

	// 设置8行/英寸行高度
	public boolean setLineSpacing8LPI() {
		byte[] data = { 0x1B, 0x38 };
		return Print_Send(data);
	}

	// 设置 行/英寸行高度
	public boolean setLineSpacingLPI(int n) {
		// Integer division of 144 by n: 6 gives 24 and 5 gives 28, while 0 throws
		// ArithmeticException.
		byte[] data = { 0x1B, 0x25, 0x39, (byte) (144 / n) };
		return Print_Send(data);
	}

	// 以行高为单位向前推进
	public boolean paperAdvanceLine(int n) {
		// n goes out as two decimal digits, tens then units: 25 sends 2 and 5.
		byte[] data = { 0x1B, 0x0B, (byte) (n / 10), (byte) (n % 10) };
		return Print_Send(data);
	}

	// 正方向推纸
	public boolean setPaperOutFront() {
		byte[] data = { 0x1B, 0x4A, 30 };
		return Print_Send(data);
	}

	// 反方向退纸
	public boolean setPaperOutBehind() {
		byte[] data = { 0x1B, 0x6A, 30 };
		return Print_Send(data);
	}

	// 向前推进英寸
	public boolean paperAdvanceInch(double n) {
		// Feeds 180 units per whole inch and then the fraction: 2.5 sends two 180-unit feeds, then
		// 90. Returns false at the first failed whole-inch feed.
		byte[] data = { 0x1B, 0x4A, (byte) 180 };
		int temp = (int) n;
		for (int i = 0; i < temp; i++) {
			if (!Print_Send(data)) {
				return false;
			}
		}
		data = new byte[] { 0x1B, 0x4A, (byte) ((n - temp) * 180) };
		return Print_Send(data);
	}

	// 重新设置paper长度
	public boolean setPaperLength(int n) {
		// Same tens/units split as paperAdvanceLine: 66 sends 6 and 6.
		byte[] data = { 0x1B, 0x46, (byte) (n / 10), (byte) (n % 10) };
		return Print_Send(data);
	}

	// 设置当前位置为form on-feed
	public boolean setTofLocation() {
		byte[] data = { 0x1B, 0x35 };
		return Print_Send(data);
	}

	// 换页，新页从TOF位置开始
	public boolean formFeed() {
		byte[] data = { 0x0C };
		return Print_Send(data);
	}

	// 回车，不换行
	public boolean carriageReturn() {
		byte[] data = { 0x0D };
		return Print_Send(data);
	}

	// 退一格
	public boolean backSpace() {
		byte[] data = { 0x08 };
		return Print_Send(data);
	}

	// 设置高打印速度模式
	public boolean setHighSpeedPrint() {
		byte[] data = { 0x1B, 0x23, 0x30 };
		return Print_Send(data);
	}

	// 设置高打印密度模式
	public boolean setHighDensityPrint() {
		byte[] data = { 0x1B, 0x49, 0x03 };
		return Print_Send(data);
	}

	// 设置低噪音模式
	public boolean setLowNoisePrint() {
		byte[] data = { 0x1B, 0x73, 0x01 };
		return Print_Send(data);
	}

	// 设置下划线
	public boolean setUnderLine(boolean underLine) {
		byte[] data;
		if (underLine) {
			data = new byte[] { 0x1B, 0x43 };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x1B, 0x44 };
			return Print_Send(data);
		}
	}

	// 设置双宽度
	public boolean setDoubleWidth(boolean doubleWidth) {
		byte[] data;
		if (doubleWidth) {
			data = new byte[] { 0x1B, 0x57, 0x01 };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x1B, 0x57, 0x00 };
			return Print_Send(data);
		}
	}

	// 设置窄宽度
	public boolean setCompressWidth(boolean compressWidth) {
		byte[] data;
		if (compressWidth) {
			data = new byte[] { 0x0F };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x12 };
			return Print_Send(data);
		}
	}

	// 设置三倍宽度
	public boolean setTripleWidth(boolean tripleWidth) {
		byte[] data;
		if (tripleWidth) {
			data = new byte[] { 0x1C, 0x45, 0x02 };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x1C, 0x45, 0x00 };
			return Print_Send(data);
		}
	}

	// 设置双宽度
	public boolean setDoubleWidthKanji(boolean doubleWidth) {
		byte[] data;
		if (doubleWidth) {
			data = new byte[] { 0x1C, 0x0E };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x1C, 0x14 };
			return Print_Send(data);
		}
	}

	// 设置双倍高度
	public boolean setDoubleHigh(boolean doubleHigh) {
		byte[] data;
		if (doubleHigh) {
			data = new byte[] { 0x1B, 0x77, 0x01 };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x1B, 0x77, 0x00 };
			return Print_Send(data);
		}
	}

	// 设置三倍高度
	public boolean setTripleHeight(boolean tripleHeight) {
		byte[] data;
		if (tripleHeight) {
			data = new byte[] { 0x1C, 0x56, 0x02 };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x1C, 0x56, 0x00 };
			return Print_Send(data);
		}
	}

	// 设置字体bold
	public boolean setFontBold(boolean fontBold) {
		byte[] data;
		if (fontBold) {
			data = new byte[] { 0x1B, 0x45 };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x1B, 0x46 };
			return Print_Send(data);
		}
	}

	// 设置重复打印
	public boolean setRepetitionPrint(boolean repetition) {
		byte[] data;
		if (repetition) {
			data = new byte[] { 0x1B, 0x47 };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x1B, 0x48 };
			return Print_Send(data);
		}
	}

	// 将小写字母变为大写字母
	public boolean setSUP(boolean SUP) {
		byte[] data;
		if (SUP) {
			data = new byte[] { 0x1B, 0x53, 0x00 };
			return Print_Send(data);
		} else {
			// The off branch sends the same ESC T as setSUB(false).
			data = new byte[] { 0x1B, 0x54 };
			return Print_Send(data);
		}
	}

	// 将大写字母变为小写字母
	public boolean setSUB(boolean SUB) {
		byte[] data;
		if (SUB) {
			data = new byte[] { 0x1B, 0x53, 0x01 };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x1B, 0x54 };
			return Print_Send(data);
		}
	}

	// 大写小写交换
	public boolean setSUP_SUB(boolean SUP_SUB) {
		byte[] data;
		// True sends the same bytes as setSUP(true), and false the same as setSUB(true).
		if (SUP_SUB) {
			data = new byte[] { 0x1B, 0x53, 0x00 };
			return Print_Send(data);
		} else {
			data = new byte[] { 0x1B, 0x53, 0x01 };
			return Print_Send(data);
		}
	}

	// 设置相对水平位置，单位：英寸
	public boolean setRHP(double distance) {
		// Inches times 180, truncated, low byte first; a negative value goes out in two's
		// complement, so -0.5 gives -90, sent as 0xA6, 0xFF.
		int temp = (int) (distance * 180);
		byte[] data = { 0x1B, 0x5C, (byte) temp, (byte) (temp >> 8) };
		return Print_Send(data);
	}

	public boolean printBitmap(Bitmap bitmap, double xP, double yP) {
		// Returns false without printing anything more if the initial feed fails.
		if (paperAdvanceInch(yP)) {
			int bWidth = bitmap.getWidth();
			int bHeight = bitmap.getHeight();
			int index = 0;
			// Each column takes 3 bytes covering the band's 24 rows, 8 rows per byte.
			byte[] data = new byte[bWidth * 3];
			byte[] data1 = { 0x1B, 0x2A, 39, (byte) bWidth, (byte) (bWidth >> 8) };
			byte[] data2 = { 0x1B, 0x4A, 24 };
			int modValue = bHeight % 24;

			// Height is rounded up to a multiple of 24 with blank rows below: height 50 gives
			// modValue 2, fixedHeight 72, and bands at j = 0, 24, 48.
			int fixedHeight = bHeight + (24 - modValue) % 24;
			lineFeed();
			// Only the carriage return's result can stop the loop; the sends for position, header,
			// data and feed are not checked.
			for (int j = 0; j < fixedHeight; j += 24) {
				for (int i = 0; i < bWidth; i++) {
					// k walks the three bytes of column i, starting at rows j, j+8 and j+16.
					for (int k = 0, temp = j; k < 3; k++, temp += 8) {
						data[index++] = calculateChar(bitmap, i, temp);
					}

				}
				setRHP(xP);
				Print_Send(data1);
				Print_Send(data);
				Print_Send(data2);
				if (!carriageReturn()) {
					return false;
				}
				index = 0;
			}
			return true;
		}
		return false;
	}

	private byte calculateChar(Bitmap bitmap, int x, int y) {
		byte mComputeArray = 0;
		int bHeight = bitmap.getHeight();
		// Row y lands in bit 7 and y+7 in bit 0, and rows at or past the bottom stay 0.
		for (int i = 7; i >= 0; i--, y++) {
			mComputeArray |= ((y >= bHeight ? 0
					: isPrintPoint(bitmap.getPixel(x, y))) << i);

		}
		return mComputeArray;

	}

	private byte isPrintPoint(int pixCol) {
		int red = (0x00FF0000 & pixCol) >> 16;
		int green = (0x0000FF00 & pixCol) >> 8;
		int blue = (0x000000FF & pixCol);
		// Pure green gives 0.59 × 255 = 150, under the default Gray of 175, so it prints as a dot.
		pixCol = (int) ((0.3 * red + 0.59 * green + 0.11 * blue));
		return (pixCol < Gray) ? (byte) 0x01 : 0;
	}

	public boolean printText(String text) {
		// The text is encoded with the inherited encoding and sent without any line break added.
		byte[] send2data = encode(text);
		return sendEqual(send2data, send2data.length);
	}

}
