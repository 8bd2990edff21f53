/*
 * Checks TSPL's text commands on the shadowed Bluetooth socket: one label from CLS to PRINT and
 * CUT, and setters that refuse out-of-range values without sending anything.
 */
package com.fendario.print.PrintCommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bralarex.PrinterSocketShadow;
import com.fendario.print.Transmission.BluetoothPipe;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterSocketShadow.class)
public class TSPLTest {

    private TSPL tspl;

    @Before
    public void setUp() throws Exception {
        PrinterSocketShadow.received.reset();
        tspl = new TSPL(new BluetoothPipe("00:11:22:33:44:55"));
    }

    private String received() {
        // ISO-8859-1 maps each byte to one char, so the raw bitmap bytes compare as text.
        return new String(PrinterSocketShadow.received.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void printsALabel() {
        // 10x1: dots 0, 8 and 9 dark
        Bitmap bitmap = Bitmap.createBitmap(10, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(8, 0, Color.BLACK);
        bitmap.setPixel(9, 0, Color.BLACK);

        tspl.setLabelStart();
        // Size and gap are sent in dots, as the dot suffixes in the expected text show.
        tspl.setSize(400, 240);
        tspl.setGAP(16, 0);
        tspl.setDirection(1);
        tspl.printText(10, 20, 0, 1, 1, "Hi");
        tspl.printCode128(10, 50, 40, 1, 2, 4, "123");
        tspl.printQRCode(10, 100, "M", 4, "hello");
        // Unlike ZPL, a 0 bit prints here: dot 0 leaves 0x7F, dots 8 and 9 leave 0x3F, and the six
        // padding bits stay 1.
        tspl.printBitmap(0, 0, bitmap);
        // With no argument, the label end sends PRINT 1,1.
        tspl.setLabelEnd();
        tspl.setCut();

        assertEquals("CLS\r\nSIZE 400dot,240dot\r\nGAP 16dot,0dot\r\nDIRECTION 1\r\n"
                + "TEXT 10,20,\"TSS24.BF2\",0,1,1,\"Hi\"\r\n"
                + "BARCODE 10,50,\"128\",40,1,0,2,4,\"123\"\r\n"
                + "QRCODE 10,100,M,4,A,0,\"hello\"\r\n"
                + "BITMAP 0,0,2,1,1,\u007f\u003f\r\n"
                + "PRINT 1,1\r\nCUT\r\n", received());
    }

    @Test
    public void rejectsOutOfRangeValues() {
        assertFalse(tspl.setSize(-1, 240));
        assertFalse(tspl.setGAP(16, -1));
        assertFalse(tspl.setDirection(2));
        // A negative count for setLabelEnd is refused, like the other negative values.
        assertFalse(tspl.setLabelEnd(-1));
        assertEquals("", received());
    }
}
