/*
 * Drives the plugin through PluginHost one action at a time and checks the exact text each
 * PluginResult gives JavaScript, plus the bytes that reach the shadowed printer socket. Each test
 * gets a fresh host, but the static received buffer is shared, so setUp clears it. The tests cover
 * listing bonded devices, discovery after the permission grant, connecting, printing one ZPL
 * label, error messages, closing, and the checks the plugin runs before any action.
 */
package com.bralarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterSocketShadow.class)
public class PrinterPluginTest {

    private static final String PRINTER = "00:11:22:33:44:55";

    private PluginHost host;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // received is static and collects writes from every socket, so bytes left over from an
        // earlier test would break the byte comparisons.
        PrinterSocketShadow.received.reset();
        host = new PluginHost();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Gives the shadow device a name; null and empty names exercise the plugin's fallback name.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** a 10x2 PNG: the first four dots of row 0 and dot 9 of row 1 dark */
    private static String dataUrl() {
        // Ten dots wide gives two bytes per ZPL row, two dots past a whole byte, so the row
        // padding is exercised.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 4; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
        }
        bitmap.setPixel(9, 1, Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private String received() {
        return new String(PrinterSocketShadow.received.toByteArray(), StandardCharsets.US_ASCII);
    }

    @Test
    public void connectedListsBondedDevices() throws Exception {
        assertTrue(host.execute("connected"));
        // With no bonded devices set, the plugin still answers OK with one fixed entry, as
        // asserted here.
        assertEquals("OK [{\"name\":\"asd\",\"address\":\"1234\"}]", host.last());

        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device(PRINTER, "Label"))));
        host.execute("connected");
        assertEquals("OK [{\"name\":\"Label\",\"address\":\"" + PRINTER + "\"}]", host.last());

        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:66", null))));
        host.execute("connected");
        assertEquals("OK [{\"name\":\"未知设备\",\"address\":\"00:11:22:33:44:66\"}]", host.last());
    }

    @Test
    public void findReportsEachDeviceFound() throws Exception {
        assertTrue(host.execute("find"));
        // Discovery waits until the permission request is granted.
        assertFalse(adapter.isDiscovering());
        host.grantPermissions();
        assertTrue(adapter.isDiscovering());
        for (BluetoothDevice device : Arrays.asList(device(PRINTER, "Label"), device("00:11:22:33:44:66", ""))) {
            host.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Broadcasts are delivered on the main looper, so the receivers run only at this point.
        ShadowLooper.idleMainLooper();
        assertEquals(2, host.results.size());
        assertEquals("OK {\"name\":\"Label\",\"address\":\"" + PRINTER + "\"}", PluginHost.text(host.results.get(0)));
        assertEquals("OK {\"name\":\"未知设备\",\"address\":\"00:11:22:33:44:66\"}", host.last());
        // The result keeps its callback, so the same JavaScript callback can receive further
        // devices.
        assertTrue(host.results.get(1).getKeepCallback());
    }

    @Test
    public void connectOpensTheSerialPortOrFails() throws Exception {
        // Even a failing call counts as handled, returning true, and reports its error through the
        // callback.
        assertTrue(host.execute("connect"));
        assertEquals("Error \"地址为空\"", host.last());

        host.execute("connect", PRINTER);
        assertEquals("OK \"连接成功\"", host.last());
        assertEquals("连接成功了", ShadowToast.getTextOfLatestToast());

        host.execute("connect", "not an address");
        assertEquals("Error \"连接失败\"", host.last());

        // Relies on the plugin's socket for the same device and SPP UUID picking up this connect
        // exception, so connect fails even with a valid address.
        BluetoothSocket socket = adapter.getRemoteDevice(PRINTER)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        shadowOf(socket).setConnectException(new IOException("refused"));
        host.execute("connect", PRINTER);
        assertEquals("Error \"连接失败\"", host.last());
    }

    @Test
    public void printSendsOneZplLabel() throws Exception {
        host.execute("connect", PRINTER);
        assertTrue(host.execute("print", dataUrl(), 2));
        assertEquals("OK \"打印成功\"", host.last());
        // Traced: ^PW10 and ^LL2 are the bitmap's size; ^GFA,4,4,2 is 2 bytes a row times 2 rows;
        // F000 holds the four dark dots of row 0 and 0040 holds dot 9 of row 1; copies 2 gives
        // ^PQ2,1,0,N.
        assertEquals("^XA\r\n^PW10\r\n^LL2\r\n^FO0,0^GFA,4,4,2,F0000040^FS\r\n^PQ2,1,0,N\r\n^XZ\r\n", received());
    }

    @Test
    public void printErrors() throws Exception {
        // Printing before any connect fails.
        host.execute("print", dataUrl(), 1);
        assertEquals("Error \"打印失败\"", host.last());

        host.execute("connect", PRINTER);
        // Without a copy count the plugin reports 没有内容, and a string that is not a data URL gives
        // 内容错误; neither call sends anything.
        host.execute("print", dataUrl());
        assertEquals("Error \"没有内容\"", host.last());
        host.execute("print", "no data url", 1);
        assertEquals("Error \"内容错误\"", host.last());
        assertEquals("", received());

        host.execute("print", dataUrl(), 1);
        assertEquals("OK \"打印成功\"", host.last());
        // A JSON null count also prints. Together with the count of 1 above, no ^PQ command is
        // sent at all.
        host.execute("print", dataUrl(), JSONObject.NULL);
        assertEquals("OK \"打印成功\"", host.last());
        assertFalse(received().contains("^PQ"));
    }

    @Test
    public void closeEndsTheConnection() throws Exception {
        host.execute("connect", PRINTER);
        assertTrue(host.execute("close"));
        assertEquals("OK \"关闭成功\"", host.last());
        // After close, print fails and no bytes reach the socket.
        host.execute("print", dataUrl(), 1);
        assertEquals("Error \"打印失败\"", host.last());
        assertEquals("", received());
    }

    @Test
    public void checksBeforeEachAction() throws Exception {
        // The adapter starts disabled; executing even an unknown action, which returns false,
        // turns it on.
        assertFalse(adapter.isEnabled());
        assertFalse(host.execute("unknown"));
        assertTrue(adapter.isEnabled());

        // The same execute also asked for permissions. A 0 grants a permission and -1 denies it,
        // here the third one, which the toast names as ACCESS_FINE_LOCATION.
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        grants[2] = -1;
        host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grants);
        assertEquals("没有  < android.permission.ACCESS_FINE_LOCATION >  权限", ShadowToast.getTextOfLatestToast());

        // Without an adapter the action is still handled but answers with an error.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(host.execute("connected"));
        assertEquals("Error \"获取蓝牙适配器失败\"", host.last());
    }
}
