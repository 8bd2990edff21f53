/*
 * Implements Pipe over an RFCOMM socket to the well-known serial port service. The constructor
 * looks the device up by address and connects at once, so a pipe object exists only after a
 * connect that did not throw. send writes and flushes the byte range, and reports an IOException
 * as false instead of throwing. close and isConnected pass straight to the socket.
 */
package com.fendario.print.Transmission;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

/**
 * 经由蓝牙串口 (SPP, RFCOMM) 连接打印机
 */
public class BluetoothPipe implements Pipe {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothSocket socket;

	/**
	 * @param address 打印机的蓝牙地址; 地址错误或连接失败时抛出异常
	 */
	public BluetoothPipe(String address) throws IOException {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		socket.connect();
	}

	@Override
	public boolean send(byte[] data, int offset, int length) {
		try {
			socket.getOutputStream().write(data, offset, length);
			socket.getOutputStream().flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}
}
