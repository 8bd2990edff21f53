/*
 * Bridges JavaScript calls to a Bluetooth label printer. Each execute call first makes sure an
 * adapter exists and Bluetooth is on, asks for missing permissions, and then dispatches on the
 * action name. The connected action lists bonded devices, and find streams each discovered device
 * to the stored find callback. The connect action opens the shared pipe, which print then uses to
 * send a base64 image as ZPL label commands, and close shuts it. So connect must succeed before
 * print can report success, and every result is sent with keepCallback set so one JavaScript
 * callback can receive several results.
 */
package com.bralarex;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.fendario.print.PrintCommands.ZPL;
import com.fendario.print.Transmission.BluetoothPipe;
import com.fendario.print.Transmission.Pipe;
import com.fendario.print.Utils.BluetoothUtils;

import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CordovaPlugin
 * --print
 * |__connected 返回已配对的设备列表
 * |__find 开始搜索, 每搜索到一个设备回调一次
 * |__connect 执行连接
 * |__print 执行打印 返回打印结果
 * |__close 关闭连接 返回关闭结果
 */
public class PrinterPlugin extends CordovaPlugin {

    /**
     * Reassigned on every execute call. onRequestPermissionResult treats null here as meaning
     * execute has not run yet.
     */
    private Activity activity;
    /**
     * Rebuilt on every execute call around the current activity, so the discovery started by find
     * uses the instance created for that call.
     */
    private BluetoothUtils bluetoothUtils;

    /**
     * Only the find action assigns this. onDiscovery writes to it, and discovery is started only
     * after find has set it.
     */
    private CallbackContext mCallbackContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The single printer connection shared by connect, print and close. connect replaces it, and
     * print checks that it is non-null and connected before sending anything.
     */
    private Pipe pipe;
    // a find call that waits for the permissions to be granted
    private boolean findPending;

    // 需要动态申请的权限
    private String[] permissions = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Each found device produces one OK result with keepCallback, so the find callback fires once
     * per device. onStart and onFinish send nothing, so JavaScript receives no end-of-search
     * signal.
     */
    BluetoothUtils.DiscoveryListener discoveryListener = new BluetoothUtils.DiscoveryListener() {
        @Override
        public void onStart() {
            // 获取进度中, 暂不需要做任何处理
        }

        @Override
        public void onDiscovery(BluetoothDevice device) {
            JSONObject tmpObj = new JSONObject();
            try {
                // TextUtils.isEmpty covers both null and empty names, so unnamed devices still get
                // a display name instead of a missing field.
                tmpObj.put("name", TextUtils.isEmpty(device.getName()) ? "未知设备" : device.getName());
                tmpObj.put("address", device.getAddress());
            } catch (JSONException e) {
                // If a put fails, the object is still sent, possibly without one of its fields.
                e.printStackTrace();
            }
            PluginResult dataResult = new PluginResult(PluginResult.Status.OK, tmpObj);
            dataResult.setKeepCallback(true);
            mCallbackContext.sendPluginResult(dataResult);
        }

        @Override
        public void onFinish() {
        }
    };

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();
    }

    /**
     * 执行打印插件
     *
     * @param action          动作
     * @param args            参数
     * @param callbackContext 回调
     * @return 是否插件是否被调用
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // This stays false for any action not matched below, which makes Cordova report the action
        // as invalid.
        boolean result = false;
        System.out.println("wxz         print   setLabelStart  >>>>> dddd--- ");
        this.activity = cordova.getActivity();
        bluetoothUtils = new BluetoothUtils(activity);

        // getDefaultAdapter returns null on hardware without Bluetooth. The method returns true so
        // the error result goes to the caller as a handled call.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            PluginResult noBlueTooth = new PluginResult(PluginResult.Status.ERROR, "获取蓝牙适配器失败");
            noBlueTooth.setKeepCallback(true);
            callbackContext.sendPluginResult(noBlueTooth);
            return true;
        }
        // Short-circuit evaluation means openBluetooth is only attempted when the adapter is
        // currently disabled.
        boolean bluetoothEnabled = mBluetoothAdapter.isEnabled() || bluetoothUtils.openBluetooth();
        if (!bluetoothEnabled) {
            PluginResult openBlueTooth = new PluginResult(PluginResult.Status.ERROR, "打开蓝牙失败");
            openBlueTooth.setKeepCallback(true);
            callbackContext.sendPluginResult(openBlueTooth);
            return true;
        }
        // The permission request is asynchronous. The action below runs whether or not it is
        // granted, except find, which onRequestPermissionResult starts once all are granted.
        if (!hasPermisssion()) {
            requestPermissions(0);
        }
        // 获取已配对的蓝牙设备列表
        if (action.equals("connected")) {
            result = true;
            // Builds the list from bonded devices only, so no discovery is needed for this action.
            JSONArray connected = connectedDevices();
            PluginResult connectedResult = new PluginResult(PluginResult.Status.OK, connected);
            connectedResult.setKeepCallback(true);
            callbackContext.sendPluginResult(connectedResult);
        }
        // 开始搜索
        else if (action.equals("find")) {
            result = true;
            // Discovery results from onDiscovery go to the callback of the latest find call.
            this.mCallbackContext = callbackContext;
            if (!bluetoothUtils.isEnable()) {
                bluetoothUtils.openBluetooth();
            }
            // Without location permission discovery finds nothing, so it waits for the grant.
            findPending = !hasPermisssion();
            if (!findPending) {
                bluetoothUtils.startDiscovery(this.discoveryListener);
            }
        }
        // 连接设备
        else if (action.equals("connect")) {
            result = true;
            // 保证搜索结束
            if (mBluetoothAdapter.isDiscovering()) {
                // Android advises cancelling discovery before connecting, because an ongoing scan
                // slows down new connections.
                mBluetoothAdapter.cancelDiscovery();
            }
            // 关闭旧链接
            if (pipe != null) {
                // Closing the previous pipe first keeps at most one printer connection open.
                pipe.close();
                pipe = null;
            }
            PluginResult connectSuccess;
            // args[0] must be the device address that the pipe connects to.
            if (args == null || args.length() < 1) {
                connectSuccess = new PluginResult(PluginResult.Status.ERROR, "地址为空");
            } else if (bluetoothUtils == null) {
                connectSuccess = new PluginResult(PluginResult.Status.ERROR, "连接失败");
            } else {
                try {
                    // If the constructor throws, the assignment is skipped and pipe stays null, so
                    // a later print fails with the not-connected check.
                    pipe = new BluetoothPipe(args.getString(0));
                    connectSuccess = new PluginResult(PluginResult.Status.OK, "连接成功");
                    Toast.makeText(activity, "连接成功了", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    connectSuccess = new PluginResult(PluginResult.Status.ERROR, "连接失败");
                }
            }
            connectSuccess.setKeepCallback(true);
            callbackContext.sendPluginResult(connectSuccess);
        }
        // 执行打印
        else if (action.equals("print")) {
            result = true;
            Toast.makeText(activity, "print", Toast.LENGTH_SHORT).show();
            PluginResult printSuccess;
            // Two arguments are required: the image data and the copy count. A call with only the
            // image is rejected here.
            if (args == null || args.length() <= 1) {
                printSuccess = new PluginResult(PluginResult.Status.ERROR, "没有内容");
            } else {
                // The string is expected in data-URL form, for example
                // "data:image/png;base64,AAAA"; base64ToBitmap keeps only the part after the
                // comma.
                String base64Data = args.getString(0);
                Bitmap bitmap = base64ToBitmap(base64Data);
                if (bitmap == null) {
                    printSuccess = new PluginResult(PluginResult.Status.ERROR, "内容错误");
                    Toast.makeText(activity, "内容错误", Toast.LENGTH_SHORT).show();
                } else {
                    // The length check above guarantees index 1 exists. The value is the copy
                    // count, 1 when null, and printBitmap only sends a quantity command when it is
                    // greater than 1.
                    int copies = args.isNull(1) ? 1 : args.getInt(1);
                    boolean print = this.printBitmap(bitmap, copies);
                    if (print) {
                        printSuccess = new PluginResult(PluginResult.Status.OK, "打印成功");
                    } else {
                        printSuccess = new PluginResult(PluginResult.Status.ERROR, "打印失败");
                        Toast.makeText(activity, "打印失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }
            printSuccess.setKeepCallback(true);
            callbackContext.sendPluginResult(printSuccess);
        }
        // 关闭连接
        else if (action.equals("close")) {
            result = true;
            Toast.makeText(activity, "close", Toast.LENGTH_SHORT).show();
            // The pipe is closed but not set to null, so a later print relies on isConnected to
            // refuse it.
            if (pipe != null) {
                pipe.close();
            }
            PluginResult closeSuccess = new PluginResult(PluginResult.Status.OK, "关闭成功");
            closeSuccess.setKeepCallback(true);
            callbackContext.sendPluginResult(closeSuccess);
        }

        return result;
    }

    /**
     * 获取已配对的设备列表
     *
     * @return 已配对设备列表
     */
    private JSONArray connectedDevices() {
        JSONArray jsonArray = new JSONArray();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

        // When there are no bonded devices, one fixed name/address entry is returned instead of an
        // empty array.
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                JSONObject tmpObj = new JSONObject();
                try {
                    tmpObj.put("name", TextUtils.isEmpty(device.getName()) ? "未知设备" : device.getName());
                    tmpObj.put("address", device.getAddress());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(tmpObj);
            }
        } else {
            JSONObject placeholder = new JSONObject();
            try {
                placeholder.put("name", "asd");
                placeholder.put("address", "1234");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(placeholder);
        }
        return jsonArray;
    }

    /**
     * 打印图片
     *
     * @param image 图片对象
     * @param copies 打印份数
     * @return 是否成功
     */
    public boolean printBitmap(Bitmap image, int copies) {
        boolean result;
        // This returns false whenever connect has not run or has failed, or the link was closed,
        // and sends nothing.
        if (pipe == null || !pipe.isConnected()) {
            return false;
        } else {
            // The commands are sent in a fixed order: start the label, set its width and length
            // from the bitmap's pixel size, draw at origin 0,0, optionally set the quantity, then
            // end the label. For a 400x240 bitmap, the width is 400 and the length is 240. The
            // intermediate results are only logged; setLabelEnd alone decides the return value.
            ZPL smartPrint = new ZPL(pipe);
            boolean started = smartPrint.setLabelStart();
            System.out.println("wxz         print   setLabelStart  >>>>>  " + started);
            smartPrint.setLabelWidth(image.getWidth());
            smartPrint.setLabelLength(image.getHeight());

            boolean printed = smartPrint.printBitmap(0, 0, image);
            System.out.println("wxz         print   printBitmap  >>>>>  " + printed);
            // For copies = 3 the call is printQuantity(1, 3, false). Values of 1, 0 or below send
            // no quantity command at all.
            if (copies > 1) {
                boolean quantitySet = smartPrint.printQuantity(1, copies, false);
                System.out.println("wxz         print   printQuantity  >>>>>  " + quantitySet);
            }
            result = smartPrint.setLabelEnd();

            System.out.println("wxz         print   setLabelEnd  >>>>>  " + result);
            Toast.makeText(activity, "printBitmap" + "\n" +
                    "setLabelStart  >>>>>  " + started + "\n" +
                    "printBitmap  >>>>>  " + printed + "\n" +
                    "setLabelEnd  >>>>>  " + result, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * base64 转图片
     *
     * @param base64Data base64数据
     * @return 图片对象
     */
    private Bitmap base64ToBitmap(String base64Data) {
        Bitmap bitmap = null;
        try {
            // Input without a comma throws ArrayIndexOutOfBoundsException, which the catch turns
            // into a null return. decodeByteArray also returns null for bytes that are not a
            // decodable image.
            byte[] bytes = Base64.decode(base64Data.split(",")[1], Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * 判断权限
     * @return 是否已拥有全部权限
     */
    @Override
    public boolean hasPermisssion(){
        // All four permissions must be held. The method returns false at the first one that is
        // missing.
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }


    /**
     * 申请权限
     * @param requestCode 请求码
     */
    @Override
    public void requestPermissions(int requestCode) {
        // Cordova delivers the user's answer asynchronously to onRequestPermissionResult with this
        // same request code.
        PermissionHelper.requestPermissions(this, requestCode, permissions);
    }


    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults)throws JSONException {
        // A null activity means execute has never run, in which case bluetoothUtils would also be
        // null.
        if(this.activity == null)
            return;
        boolean find = findPending;
        // The flag is cleared before the results are checked, so a denied request drops the
        // pending find instead of leaving it to run on a later grant.
        findPending = false;
        for (int i=0;i<permissions.length;i++){
            Log.i("MainActivity","申请的权限为："+permissions[i]+",申请结果："+grantResults[i]);
            // Only the first denied permission is shown before returning.
            if(grantResults[i]==PackageManager.PERMISSION_DENIED){
                Toast.makeText(activity, "没有  < " + permissions[i] + " >  权限", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Discovery starts here only if a find call was waiting and every requested permission was
        // granted.
        if (find) {
            bluetoothUtils.startDiscovery(this.discoveryListener);
        }
    }

}
