/*
 * Checks ESCPOS_9Pin byte for byte against what the shadowed Bluetooth socket received. One test
 * sends a whole receipt of position, text, barcode, font and bitmap commands. The other checks
 * that invalid barcode and colour arguments are refused without sending anything, then compares
 * two plain barcodes.
 */
package com.fendario.print.PrintCommands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bralarex.PrinterSocketShadow;
import com.fendario.print.Transmission.BluetoothPipe;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterSocketShadow.class)
public class ESCPOS_9PinTest {

    private ESCPOS_9Pin escpos;

    @Before
    public void setUp() throws Exception {
        // The shadow's buffer is static, so it is cleared before each new pipe.
        PrinterSocketShadow.received.reset();
        escpos = new ESCPOS_9Pin(new BluetoothPipe("00:11:22:33:44:55"));
    }

    /** the given values as bytes */
    static byte[] bytes(int... values) {
        // Each int is cast to a byte, so values above 127 such as 0xFF wrap to negative bytes,
        // matching what the socket holds.
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }

    @Test
    public void printsAReceipt() throws Exception {
        // 3x7 all dark: scaled to 3x6, one band whose last feed is 6/144 inch
        Bitmap bitmap = Bitmap.createBitmap(3, 7, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);

        escpos.setLocation(1.0, 2.0);
        escpos.printText("AB");
        escpos.printCode128(2, 3, true, "1234");
        escpos.setFontBold(true);
        escpos.setMultipleFont(true, true);
        escpos.carriageReturn();
        escpos.lineFeed();
        escpos.printBitmap(bitmap, 0, 0);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // The vertical move of 2.0 arrives as two feeds, 255 then 33, which together make 288,
        // that is 2.0 times 144.
        expected.write(bytes(0x1B, 0x4A, 0xFF, 0x1B, 0x4A, 33, 0x1B, 0x24, 84, 0));
        expected.write("AB".getBytes());
        // The byte before 0x8A or 0x89 is one more than the data length in each case here: 5 for
        // "1234", 4 for "123", 3 for "AB".
        expected.write(bytes(0x1C, 0x50, 8, 2, 3, 3, 5, 0x8A));
        expected.write("1234".getBytes());
        expected.write(bytes(0x1B, 0x45, 1, 0x1C, 0x26, 0x1B, 0x21, 0x30, 0x1C, 0x21, 0x0C, 0x0D, 0x0A, 0x1B, 0x4A, 0));
        // The band is sent twice with the same columns, 0xE0 each, followed first by feed 1 and
        // then by feed 6.
        expected.write(bytes(0x1B, 0x24, 0, 0, 0x1B, 0x2A, 1, 3, 0, 0xE0, 0xE0, 0xE0, 0x0D, 0x1B, 0x4A, 1));
        expected.write(bytes(0x1B, 0x24, 0, 0, 0x1B, 0x2A, 1, 3, 0, 0xE0, 0xE0, 0xE0, 0x0D, 0x1B, 0x4A, 6));
        assertArrayEquals(expected.toByteArray(), PrinterSocketShadow.received.toByteArray());
    }

    @Test
    public void code128AndColourChecks() {
        assertFalse(escpos.printCode128(1, 3, true, "1234"));
        assertFalse(escpos.printCode128(2, 10, true, "1234"));
        assertFalse(escpos.printCode128(2, 3, true, ""));
        // A 233-character string is also refused.
        assertFalse(escpos.printCode128(2, 3, true, new String(new char[233]).replace('\0', '1')));
        assertFalse(escpos.setPrintColor((byte) 0x32));
        assertEquals(0, PrinterSocketShadow.received.size());

        // With the flag false, 1 and 0x89 are sent where true sent 3 and 0x8A.
        escpos.printCode128(2, 3, false, "123");
        escpos.printCode128(2, 3, false, "AB");
        assertArrayEquals(bytes(0x1C, 0x50, 8, 2, 3, 1, 4, 0x89, '1', '2', '3', 0x1C, 0x50, 8, 2, 3, 1, 3, 0x89, 'A', 'B'),
                PrinterSocketShadow.received.toByteArray());
    }
}
