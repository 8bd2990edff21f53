/*
 * Checks OKI's output byte for byte on the shadowed Bluetooth socket: a text-and-bitmap sequence,
 * and a paper advance split into separate feeds.
 */
package com.fendario.print.PrintCommands;

import static com.fendario.print.PrintCommands.ESCPOS_9PinTest.bytes;
import static org.junit.Assert.assertArrayEquals;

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
public class OKITest {

    private OKI oki;

    @Before
    public void setUp() throws Exception {
        PrinterSocketShadow.received.reset();
        oki = new OKI(new BluetoothPipe("00:11:22:33:44:55"));
    }

    @Test
    public void printsTextAndABitmap() throws Exception {
        // 2x10: column 0 dark, column 1 white; one 24-dot band
        Bitmap bitmap = Bitmap.createBitmap(2, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < 10; y++) {
            bitmap.setPixel(0, y, Color.BLACK);
        }

        oki.clearBuffer();
        oki.initPrinter();
        oki.setLineSpacing8LPI();
        oki.printText("OK");
        // The x offset 1.0 becomes 180 in the expected bytes, the same 180 per inch that
        // paperAdvanceInch uses.
        oki.printBitmap(bitmap, 1.0, 0);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(bytes(0x18, 0x1B, 0x40, 0x1B, 0x38, 'O', 'K'));
        expected.write(bytes(0x1B, 0x4A, 0, 0x0D, 0x0A));
        // Two columns follow, three bytes each, one byte per eight rows of the 24-dot band.
        expected.write(bytes(0x1B, 0x5C, 180, 0, 0x1B, 0x2A, 39, 2, 0));
        // Column 0's ten dark rows fill 0xFF and the top two bits of 0xC0, and the last byte is 0;
        // white column 1 is all 0.
        expected.write(bytes(0xFF, 0xC0, 0, 0, 0, 0));
        expected.write(bytes(0x1B, 0x4A, 24, 0x0D));
        assertArrayEquals(expected.toByteArray(), PrinterSocketShadow.received.toByteArray());
    }

    @Test
    public void paperAdvanceInchFeedsAnInchAtATimeThenTheRest() {
        oki.paperAdvanceInch(2);
        oki.paperAdvanceInch(1.5);
        // 2 inches gives 180, 180 and a final 0; 1.5 gives 180 and then the rest, 90.
        assertArrayEquals(bytes(0x1B, 0x4A, 180, 0x1B, 0x4A, 180, 0x1B, 0x4A, 0,
                0x1B, 0x4A, 180, 0x1B, 0x4A, 90), PrinterSocketShadow.received.toByteArray());
    }
}
