/*
 * powerOn resets the alarms, folders and settings, then posts a runnable that, while powered and
 * not connected, passes a scan record to each LeScanCallback the adapter's shadow holds, every
 * second. A new GATT connection gets the service and a wrapped callback that copies each written
 * value and posts it to take. take buffers bytes and cuts frames whose big-endian length in bytes
 * 2–3 counts what follows the first four. handle records every frame, then updates state or
 * replies through send, which posts pieces of up to 20 bytes that are dropped if the link is down.
 * Every step runs as a main-looper post, so tests must idle the looper.
 */
package com.renleTia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.renleTia.ble.ClockProfile;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN for the Bluetooth LE alarm clock, a device that can't be had here. It plays the
 * clock's part through Robolectric's Bluetooth shadows: it advertises to the LeScanCallbacks the
 * adapter holds, serves ClockProfile's GATT service, joins the frames the app writes and answers
 * them from the state it keeps (time, alarms, folders, settings, what it plays). It is not part of
 * the app.
 */
public class ClockStandIn {
    public static final String ROOT = "000000000000";
    private static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String address;
    private final String name;
    private final char nameEncoding;
    private final String productId;
    private final String softwareVersion = "1.0.2";
    private final BluetoothDevice device;

    private boolean powered;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** What the clock keeps. */
    private String time;
    private final List<String> frames = new ArrayList<>();
    private String playing;
    private final TreeMap<Integer, byte[]> alarms = new TreeMap<>();
    private final Map<String, byte[]> settings = new LinkedHashMap<>();
    private final Map<String, String[][]> folders = new LinkedHashMap<>();

    /** A clock with the product id that config.txt lists. */
    public ClockStandIn(String address, String name, char nameEncoding) {
        this(address, name, nameEncoding, "IC0001");
    }

    /** nameEncoding: '0' ASCII, '1' UTF-16, '2' GBK, as the advertising record says. */
    public ClockStandIn(String address, String name, char nameEncoding, String productId) {
        this.address = address;
        this.name = name;
        this.nameEncoding = nameEncoding;
        this.productId = productId;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** Powers the clock on with its factory state, and starts advertising. */
    public ClockStandIn powerOn() {
        powered = true;
        alarms.clear();
        alarms.put(0, alarmRecord(0, 1, 0, 0x1f, 1, "000000", "07", "30", 0, "a10001000001", "Birds"));
        alarms.put(1, alarmRecord(1, 1, 1, 0, 1, "270315", "09", "00", 0, "a10001000002", "Bell"));
        alarms.put(2, alarmRecord(2, 0, 3, 0x7f, 1, "0c0000", "06", "45", 0, "a20002000001", "Waves"));
        folders.clear();
        folders.put(ROOT, new String[][]{{"0", "a10001000000", "Alarms"}, {"0", "a20002000000", "Nature"},
                {"1", "b00000000001", "Morning"}, {"1", "b00000000002", "Evening"}});
        folders.put("a10001000000", new String[][]{{"1", "a10001000001", "Birds"}, {"1", "a10001000002", "Bell"}});
        folders.put("a20002000000", new String[][]{{"1", "a20002000001", "Waves"}, {"1", "a20002000002", "Rain"}});
        settings.clear();
        String[][] factory = {{"1001", "01"}, {"1002", "28"}, {"1003", "00"}, {"1004", "0a"}, {"1005", "00"},
                {"1013", "00"}, {"1014", "00"}, {"1017", "01"}, {"1032", "42"}, {"1040", "00"}, {"1050", "00"},
                {"2001", "ffffff00"}, {"2002", "000000"}, {"2003", "00000000000000"}, {"2004", "00"}};
        for (String[] s : factory) {
            settings.put(s[0], hex(s[1]));
        }
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        handler.post(advertise);
        return this;
    }

    /** Powers the clock off: the link drops and it stops advertising. */
    public void powerOff() {
        dropLink();
        powered = false;
        handler.removeCallbacks(advertise);
    }

    /** The link drops by itself, as when the clock goes out of range. */
    public void dropLink() {
        if (gatt != null && shadowOf(gatt).isConnected()) {
            gatt.disconnect();
        }
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!powered) {
                return;
            }
            if (!isConnected()) {
                for (BluetoothAdapter.LeScanCallback callback
                        : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
                    callback.onLeScan(device, -60, scanRecord());
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    private byte[] scanRecord() {
        Charset charset = nameEncoding == '1' ? StandardCharsets.UTF_16BE
                : nameEncoding == '2' ? Charset.forName("GBK") : StandardCharsets.US_ASCII;
        byte[] nameBytes = name.getBytes(charset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        out.write(nameBytes.length + 4);
        out.write(0xFF);
        out.write(new byte[]{0x49, 0x53, (byte) nameEncoding}, 0, 3);
        out.write(nameBytes, 0, nameBytes.length);
        out.write(0);
        return out.toByteArray();
    }

    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(ClockProfile.CLOCK_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(ClockProfile.CLOCK_WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        notifyCharacteristic = new BluetoothGattCharacteristic(ClockProfile.CLOCK_NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(java.util.UUID.fromString(CCCD),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        gatt = newGatt;
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Listener(appCallback));
        received.reset();
        // A radio reports the link after connectGatt has returned.
        handler.post(() -> {
            if (powered && gatt == newGatt) {
                newGatt.connect();
            }
        });
    }

    /** Sees every write the app makes, and hands everything on to the app's callback. */
    private class Listener extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Listener(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] piece = characteristic.getValue().clone();
            handler.post(() -> take(piece));
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }

    /** Joins the pieces into frames by the frame's length field. */
    private void take(byte[] piece) {
        received.write(piece, 0, piece.length);
        byte[] all = received.toByteArray();
        while (all.length >= 4) {
            int length = (((all[2] & 0xFF) << 8) | (all[3] & 0xFF)) + 4;
            if (all.length < length) {
                break;
            }
            handle(Arrays.copyOfRange(all, 0, length));
            all = Arrays.copyOfRange(all, length, all.length);
        }
        received.reset();
        received.write(all, 0, all.length);
    }

    private void handle(byte[] frame) {
        String cmd = hex(Arrays.copyOfRange(frame, 4, 6));
        byte[] payload = Arrays.copyOfRange(frame, 6, frame.length);
        frames.add(cmd + " " + hex(payload));
        switch (cmd) {
            case "5011": {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(1);
                out.write(productId.length());
                out.write(productId.getBytes(StandardCharsets.US_ASCII), 0, productId.length());
                out.write(softwareVersion.length() + 1);
                out.write(softwareVersion.getBytes(StandardCharsets.US_ASCII), 0, softwareVersion.length());
                log(cmd, "product " + productId + ", version " + softwareVersion);
                send("5012", out.toByteArray());
                break;
            }
            case "5001":
                time = new String(payload, StandardCharsets.US_ASCII);
                log(cmd, "time set to " + time);
                break;
            case "5008": {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(alarms.size());
                for (byte[] record : alarms.values()) {
                    out.write(record, 0, record.length);
                }
                log(cmd, alarms.size() + " alarms sent");
                send("5003", out.toByteArray());
                break;
            }
            case "5002": {
                byte[] record = Arrays.copyOfRange(payload, 1, payload.length);
                alarms.put(record[1] & 0xFF, record);
                log(cmd, "alarm " + (record[1] & 0xFF) + " set to " + alarmTime(record[1] & 0xFF)
                        + (alarmEnabled(record[1] & 0xFF) ? ", on" : ", off"));
                break;
            }
            case "5004": {
                String id = hex(Arrays.copyOfRange(payload, 0, 6));
                String[][] entries = folders.getOrDefault(id, new String[0][]);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[]{0, 0, 0, 0}, 0, 4);
                out.write(entries.length);
                out.write(payload[payload.length - 1]);
                for (String[] entry : entries) {
                    byte[] entryName = entry[2].getBytes(StandardCharsets.UTF_16BE);
                    out.write(8 + entryName.length);
                    out.write(Integer.parseInt(entry[0]));
                    out.write(hex(entry[1]), 0, 6);
                    out.write(entryName, 0, entryName.length);
                }
                log(cmd, "folder " + id + " listed, " + entries.length + " entries");
                send("5006", out.toByteArray());
                break;
            }
            case "5005":
            case "5007":
                playing = hex(payload);
                log(cmd, "playing " + playing);
                break;
            case "5015":
                playing = null;
                log(cmd, "stopped");
                break;
            case "5009": {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(settings.size());
                for (Map.Entry<String, byte[]> setting : settings.entrySet()) {
                    out.write(setting.getValue().length + 3);
                    out.write(hex(setting.getKey()), 0, 2);
                    out.write(setting.getValue(), 0, setting.getValue().length);
                }
                log(cmd, settings.size() + " settings sent");
                send("5010", out.toByteArray());
                break;
            }
            default:
                settings.put(cmd, payload);
                log(cmd, "setting " + cmd + " set to " + hex(payload));
                break;
        }
    }

    /** Sends a frame as notifications of at most 20 bytes. */
    private void send(String cmd, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xfe);
        out.write(0x01);
        out.write((payload.length + 2) >> 8);
        out.write(payload.length + 2);
        out.write(hex(cmd), 0, 2);
        out.write(payload, 0, payload.length);
        byte[] frame = out.toByteArray();
        for (int i = 0; i < frame.length; i += 20) {
            byte[] piece = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
            handler.post(() -> {
                if (isConnected()) {
                    notifyCharacteristic.setValue(piece);
                    appCallback.onCharacteristicChanged(gatt, notifyCharacteristic);
                }
            });
        }
    }

    private void log(String cmd, String what) {
        System.out.println("clock " + name + " <- " + cmd + ": " + what);
    }

    /** One alarm record as the clock reports it in 5003 and the app writes it in 5002. */
    private static byte[] alarmRecord(int index, int en, int type, int weekLoop, int ringCount, String dateBytes,
                                      String hour, String minute, int ringType, String ringId, String ringName) {
        byte[] nameBytes = ringName.getBytes(StandardCharsets.UTF_16BE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(23 + nameBytes.length);
        out.write(new byte[]{(byte) index, (byte) en, (byte) type, (byte) weekLoop, (byte) ringCount}, 0, 5);
        // Type 1 keeps its date as six ASCII digits, types 3 to 5 their volume in the first byte.
        byte[] date = type == 1 ? dateBytes.getBytes(StandardCharsets.US_ASCII) : Arrays.copyOf(hex(dateBytes), 6);
        out.write(date, 0, 6);
        out.write((hour + minute).getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(ringType);
        out.write(hex(ringId), 0, 6);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return address;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Every frame taken, as its command code, a space and its payload in hex. */
    public List<String> getFrames() {
        return frames;
    }

    /** The time the app last sent, as yyyyMMddHHmmss. */
    public String getTime() {
        return time;
    }

    /** The id of the file or ring playing, null when stopped. */
    public String getPlaying() {
        return playing;
    }

    /** The raw record of an alarm, laid out as in 5003. */
    public byte[] getAlarm(int index) {
        return alarms.get(index);
    }

    public String alarmTime(int index) {
        return new String(alarms.get(index), 12, 2, StandardCharsets.US_ASCII) + ":"
                + new String(alarms.get(index), 14, 2, StandardCharsets.US_ASCII);
    }

    public boolean alarmEnabled(int index) {
        return alarms.get(index)[2] != 0;
    }

    /** A setting's stored value as hex, by command code. */
    public String getSetting(String code) {
        byte[] value = settings.get(code);
        return value == null ? null : hex(value);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
