package com.bralarex;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * Stands in for the Bluetooth label printer: Robolectric's Bluetooth socket, keeping every
 * byte written to it in {@link #received} instead of piping it into a 1 KiB buffer.
 */
@Implements(BluetoothSocket.class)
public class PrinterSocketShadow extends ShadowBluetoothSocket {

    /** what the printer received, over all sockets */
    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return received;
    }
}
