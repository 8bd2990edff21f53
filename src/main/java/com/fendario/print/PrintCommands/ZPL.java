/*
 * Builds ZPL label commands as text lines ending in CR LF and passes each one, encoded, to
 * Print_Send from the Print base class, which sends it through the Pipe given to the constructor.
 * A label runs from setLabelStart (^XA) to setLabelEnd (^XZ), with size, graphic and quantity
 * commands in between. printBitmap packs each bitmap row eight dots to a byte through
 * calculateChar. calculateChar asks isPrintPoint whether a pixel's weighted brightness, with alpha
 * ignored, is below the inherited Gray threshold.
 */
package com.fendario.print.PrintCommands;

import android.graphics.Bitmap;

import com.fendario.print.Transmission.Pipe;

public final class ZPL extends Print {

	public ZPL(Pipe pipe) {
		super(pipe);
	}

	public boolean setLabelStart() {
		// start label
		return Print_Send(encode("^XA\r\n"));
	}

	public boolean setLabelWidth(int width) {
		// print width in dots
		return Print_Send(encode("^PW" + width + "\r\n"));
	}

	public boolean setLabelLength(int length) {
		// label length in dots
		return Print_Send(encode("^LL" + length + "\r\n"));
	}

	public boolean printBitmap(int x, int y, Bitmap bitmap) {
		// graphic field, ASCII hex, one bit a dot (1 prints), rows padded to whole bytes
		int width = (bitmap.getWidth() + 7) / 8;
		int height = bitmap.getHeight();
		StringBuilder hex = new StringBuilder(width * height * 2);
		for (int py = 0; py < height; py++) {
			for (int w = 0; w < width; w++) {
				hex.append(String.format("%02X", calculateChar(bitmap, w * 8, py)));
			}
		}
		int total = width * height;
		String str = "^FO" + x + "," + y + "^GFA," + total + "," + total + "," + width
				+ "," + hex + "^FS\r\n";
		return Print_Send(encode(str));
	}

	private int calculateChar(Bitmap bitmap, int x, int y) {
		int mComputeArray = 0;
		int bWidth = bitmap.getWidth();

		for (int i = 7; i >= 0; i--, x++) {
			if (x < bWidth && isPrintPoint(bitmap.getPixel(x, y))) {
				mComputeArray |= 1 << i;
			}
		}
		return mComputeArray;
	}

	private boolean isPrintPoint(int pixCol) {
		int red = (0x00FF0000 & pixCol) >> 16;
		int green = (0x0000FF00 & pixCol) >> 8;
		int blue = (0x000000FF & pixCol);
		return (int) ((0.3 * red + 0.59 * green + 0.11 * blue)) < Gray;
	}

	/**
	 * The arguments come in a different order than in ^PQ, where quantity is first: (1, 2, false)
	 * sends ^PQ2,1,0,N.
	 */
	public boolean printQuantity(int pauseCount, int quantity, boolean override) {
		// quantity, pause-and-cut count, replicates, override pause count
		String str = "^PQ" + quantity + "," + pauseCount + ",0," + (override ? "Y" : "N") + "\r\n";
		return Print_Send(encode(str));
	}

	public boolean setLabelEnd() {
		// end label
		return Print_Send(encode("^XZ\r\n"));
	}
}
