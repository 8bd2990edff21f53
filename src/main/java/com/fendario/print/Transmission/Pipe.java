package com.fendario.print.Transmission;

/**
 * 打印机的字节通道, 命令类经由它发送数据
 */
public interface Pipe {

	/** 发送 data 中从 offset 起的 length 个字节, 发送成功返回 true */
	boolean send(byte[] data, int offset, int length);

	void close();

	boolean isConnected();
}
