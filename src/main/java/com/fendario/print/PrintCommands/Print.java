/*
 * Shared base for the command classes: every send goes through the one Pipe, Gray (default 175) is
 * the luminance cutoff the bitmap code compares against, and Encoding (default GBK) drives encode.
 */
package com.fendario.print.PrintCommands;

import com.fendario.print.Transmission.Pipe;

import java.io.UnsupportedEncodingException;

class Print {
	private Pipe pipe;
	int Gray = 175;
	private String Encoding = "GBK";

	public int getGray() {
		return Gray;
	}

	public void setGray(int gray) {
		Gray = gray;
	}

	public String getEncoding() {
		return Encoding;
	}

	public void setEncoding(String encoding) {
		Encoding = encoding;
	}

	Print(Pipe pipe) {
		this.pipe = pipe;
	}

	boolean Print_Send(byte[] data) {
		return pipe.send(data, 0, data.length);
	}

	boolean sendEqual(byte[] data, int len) {
		return pipe.send(data, 0, len);
	}

	boolean checkRange(int n, int min, int max) {
		return n >= min && n <= max;
	}

	byte[] encode(String text) {
		byte[] send2data = null;
		try {
			send2data = text.getBytes(Encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unsupported encoding name gives an empty array, so callers send nothing.
			send2data = new byte[0];
		}
		return send2data;
	}

}
