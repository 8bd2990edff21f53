package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import com.fendario.print.Transmission.Pipe;

public final class TSPL extends Print {

	public TSPL(Pipe pipe) {
		super(pipe);
	}

	public boolean setSize(int width, int height) {
		// Size, width, height in dots
		if (width < 0 || height < 0) {
			return false;
		}
		String str = "SIZE " + width + "dot," + height + "dot" + "\r\n";
		return Print_Send(encode(str));
	}

	public boolean setGAP(int m, int n) {
		// GAP, m dot length, n dot spaces
		if (m < 0 || n < 0) {
			return false;
		}
		String str = "GAP " + m + "dot," + n + "dot" + "\r\n";
		return Print_Send(str.getBytes());
	}

	public boolean setDirection(int n) {
		// Direction 0/1
		boolean result = false;
		if (checkRange(n, 0, 1)) {
			String str = "DIRECTION " + n + "\r\n";
			result = Print_Send(str.getBytes());
		}
		return result;
	}

	public boolean setLabelStart() {
		// start label
		String str = "CLS\r\n";
		return Print_Send(encode(str));
	}

	public boolean setLabelEnd(int m, int n) {
		// end label
		if (m < 0 || n < 0) {
			return false;
		}
		String str = "PRINT " + m + "," + n + "\r\n";
		return Print_Send(encode(str));
	}

	public boolean setLabelEnd(int m) {
		// end label
		if (m < 0) {
			return false;
		}
		return setLabelEnd(m, 1);
	}

	public boolean setLabelEnd() {
		// end label
		return setLabelEnd(1);
	}

	public boolean setCut() {
		// cut
		String str = "CUT\r\n";
		return Print_Send(encode(str));
	}

	public boolean printText(int x, int y, String font, int rotation,
			int x_multiplication, int y_multiplication, String text) {
		// print text
		String str = "TEXT " + x + "," + y + ",\"" + font + "\"," + rotation+ "," + x_multiplication
				+ "," + y_multiplication + ",\"" + text + "\"" + "\r\n";
		return Print_Send(encode(str));
	}

	public boolean printText(int x, int y, int rotation, int x_multiplication,
			int y_multiplication, String text) {
		return printText(x, y, "TSS24.BF2", rotation, x_multiplication, y_multiplication,
				text);
	}

	public boolean printBitmap(int x, int y, int mode, Bitmap bitmap) {
		int remainderWidth = (bitmap.getWidth() % 8);
		int width = bitmap.getWidth() / 8;
		if (remainderWidth > 0) {
			++width;
		}
		int height = bitmap.getHeight();
		byte[] picData = new byte[width * height];
		int index = 0;

		for (int py = 0; py < height; py++) {
			for (int w = 0; w < width; w++) {
				picData[index++] = calculateChar(bitmap, w * 8, py);
			}
		}

		String str = "BITMAP " + x + "," + y + "," + width + "," + height + ","
				+ mode + ",";
		return Print_Send(encode(str)) && Print_Send(picData)
				&& Print_Send(encode("\r\n"));
	}

	private byte calculateChar(Bitmap bitmap, int x, int y) {
		byte mComputeArray = 0;
		int bWidth = bitmap.getWidth();

		for (int i = 7; i >= 0; i--, x++) {
			mComputeArray |= ((x >= bWidth ? 1 : isPrintPoint(bitmap
					.getPixel(x, y))) << i);
		}
		return mComputeArray;
	}

	private byte isPrintPoint(int pixCol) {
		int red = (0x00FF0000 & pixCol) >> 16;
		int green = (0x0000FF00 & pixCol) >> 8;
		int blue = (0x000000FF & pixCol);
		pixCol = (int) ((0.3 * red + 0.59 * green + 0.11 * blue));
		return (byte) ((pixCol < Gray) ? 0 : 1);
	}

	public boolean printBitmap(int x, int y, Bitmap bitmap) {
		return printBitmap(x, y, 1, bitmap);
	}

	/**
	 * 打印Code128型号的条形码
	 * 
	 * @param x
	 *            条形码打印X坐标
	 * @param y
	 *            条形码打印Y坐标
	 * @param code_type
	 *            为"128" UCC" "
	 * @param height
	 *            条形码高度<br/>
	 *            <strong><font color="red">CODE 128 UCC
	 *            Example:</font></strong><br/>
	 *            <font color="blue">BARCODE X, Y,"128",Height, Human Readable,
	 *            Rotation, Narrow, Wide, "("C"<em>YYYY</em>)"<em>data(C:
	 *            <b>Begin Code</b>,
	 *            YYYY:<b>Company Prefix</b>,data:<b>物品資料</b>)</em></font>
	 *            <br/>
	 *            <strong><font color="red">CODE 128 Examples:</font></strong>
	 *            <ol type="A" start="1">
	 *            <li><strong><font color="red">Subset A</font></strong><br/>
	 *            <font color="blue">BARCODE X, Y,"128",Height, Human Readable,
	 *            Rotation, Narrow, Wide, "(A)data"</font><em><br/>
	 *            <b>data can up to only 230 charcters (except Start Code A, B,
	 *            C, Stop Code, Shiftcharacter)</b><br/>
	 *            <b>A Start Code,ofter Character set define,implemented auto
	 *            CHARACTER SET</b></em></li>
	 *            <li><strong><font color="red">Subset B</font></strong><br/>
	 *            <font color="blue">BARCODE X, Y,"128",Height, Human Readable,
	 *            Rotation, Narrow, Wide, "(B)data"</font></li>
	 *            <li><strong><font color="red">Subset C</font></strong> <br/>
	 *            <em>data must be EVEN NUMBER OF NUMERIC DATA, Auto UCC CODE
	 *            128 :any Start Code + FNC1 Code + (C)</em> <br/>
	 *            <font color="blue">BARCODE X,
	 *            Y,"128",Height,Rotation,Narrow, Wide,"(C)0123456789"<em>額外調整CODE
	 *            128 :</em><br/>
	 *            BARCODE X, Y,"128M",Height,Rotation,Narrow,Wide,"(C)<em>
	 *            0123456789</em>" <em>0123456789座標8會換成1、9會換成2</em></font></li>
	 *            </ol>
	 * @param human_readable
	 *            readable<br/>
	 *            <strong>0:</strong> no<br/>
	 *            <strong>1:</strong> above BARCODE<br/>
	 *            <strong>2:</strong> under BARCODE<br/>
	 *            <strong>3:</strong> above and under BARCODE
	 * @param rotation
	 *            0,90,180,270
	 * @param narrow
	 *            smallest bar width
	 * @param wide
	 *            wide is narrow*N
	 * @param code
	 *            資料
	 */
	public boolean printCode128(int x, int y, String code_type, int height,
			int human_readable, int rotation, int narrow, int wide, String code) {
		String str = "BARCODE " + x + "," + y + ",\"" + code_type + "\","
				+ height + "," + human_readable + "," + rotation + "," + narrow
				+ "," + wide + ",\"" + code + "\"" + "\r\n";
		return Print_Send(encode(str));
	}

	public boolean printCode128(int x, int y, int height, int human_readable,
			int rotation, int narrow, int wide, String code) {
		return printCode128(x, y, "128", height, human_readable, rotation,
				narrow, wide, code);
	}

	public boolean printCode128(int x, int y, int height, int human_readable,
			int narrow, int wide, String code) {
		return printCode128(x, y, "128", height, human_readable, 0, narrow,
				wide, code);
	}

	public boolean printQRCode(int x, int y, String ECC_level, int cell_width,
			String mode, int rotation, String content) {
		// ECC_level 分别为“L”“M”“Q”“H”
		// mode 为模式 M1or M2（In M2 mode, kanji-related data is supported）
		String str = "QRCODE " + x + "," + y + "," + ECC_level + "," + cell_width
				+ "," + mode + "," + rotation + ",\"" + content + "\"" + "\r\n";
		return Print_Send(encode(str));
	}

	public boolean printQRCode(int x, int y, String ECC_level, int cell_width,
			String content) {
		return printQRCode(x, y, ECC_level, cell_width, "A", 0, content);
	}

	public boolean feed(int dot) {
		String str = "FEED " + dot + "\r\n";
		return Print_Send(encode(str));
	}

	public boolean formFeed() {
		String str = "FORMFEED" + "\r\n";
		return Print_Send(encode(str));
	}

	public boolean autoDetect() {
		String str = "AUTODETECT" + "\r\n";
		return Print_Send(encode(str));
	}

	public boolean backFeed(int dot) {
		String str = "BACKFEED " + dot + "\r\n";
		return Print_Send(encode(str));
	}

	public boolean printBar(int x, int y, int width, int height) {
		String str = "BAR " + x + "," + y + "," + width + "," + height + "\r\n";
		return Print_Send(encode(str));
	}

	// lineThickness 不能小於2
	public boolean printBox(int xStart, int yStart, int xEnd, int yEnd,
			int lineThickness) {
		String str = "BOX " + xStart + "," + yStart + "," + xEnd + "," + yEnd
				+ "," + lineThickness + "\r\n";
		return Print_Send(encode(str));
	}
}
