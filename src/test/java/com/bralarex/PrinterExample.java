/*
 * Runs the plugin end to end under Robolectric the way an app's JavaScript would, printing every
 * result Cordova would hand back and then the bytes the shadowed printer socket collected. Printer
 * addresses, the PNG file and the copy count come from system properties, each with a default. The
 * addresses become the shadow adapter's bonded devices. Then connected, find, connect, print and
 * close run in that order, and find's devices are fed in as ACTION_FOUND broadcasts after the
 * permissions are granted.
 */
package com.bralarex;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.Base64;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example: does Cordova's part and calls the plugin as an app's JavaScript would.
 * mvn -B test -Dtest=PrinterExample -Dpng=label.png -Dcopies=2 -Dprinters=00:11:22:33:44:55
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterSocketShadow.class)
public class PrinterExample {

    private final PluginHost host = new PluginHost();
    /**
     * Index of the first result not yet printed. It is shared by call and show so each result
     * prints once, including results that arrive after their call returned, as find's do.
     */
    private int shown;

    private void call(String action, Object... args) throws Exception {
        host.execute(action, args);
        show(action);
    }

    /** prints each new result as Cordova hands it to JavaScript */
    private void show(String action) {
        // Runs queued main-looper work so broadcast receivers deliver their results before they
        // are printed.
        ShadowLooper.idleMainLooper();
        for (; shown < host.results.size(); shown++) {
            System.out.println(action + " -> " + PluginHost.text(host.results.get(shown)));
        }
    }

    @Test
    public void run() throws Exception {
        String[] printers = System.getProperty("printers", "00:11:22:33:44:55").split(",");
        byte[] png = Files.readAllBytes(new File(System.getProperty("png", "label.png")).toPath());
        int copies = Integer.parseInt(System.getProperty("copies", "1"));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        for (String address : printers) {
            bonded.add(adapter.getRemoteDevice(address));
        }
        shadowOf(adapter).setBondedDevices(bonded);

        call("connected");
        call("find");
        // the user allows the permissions that the plugin asks for, and discovery starts
        host.grantPermissions();
        for (BluetoothDevice device : bonded) {
            host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        show("find");
        // Only the first address is connected and printed to.
        call("connect", printers[0]);
        call("print", "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), copies);
        call("close");

        System.out.println("printer received:");
        // GBK leaves ASCII bytes unchanged, so the ZPL commands read as they were sent.
        System.out.println(new String(PrinterSocketShadow.received.toByteArray(), Charset.forName("GBK")));
    }
}
