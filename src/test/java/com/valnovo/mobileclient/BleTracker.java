/*
 * Static helpers shared by tests: switchOn has to run before the app scans, and its connection
 * interceptor hands each GATT client the app opens to onConnect, which builds the service and
 * posts the connection and a repeating frame sender to the main looper. frame reads the static
 * truck values at every send, so a test that changes odometerKm, speedKmh, rpm or engineHours sees
 * it in the next frame.
 */
package com.valnovo.mobileclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the Bluetooth LE tracker on the truck's J1939 engine bus, on Robolectric's
 * Bluetooth shadows. switchOn turns the phone's Bluetooth on and lets the tracker advertise as
 * "F" + its ESN (the scan result the next scan gets). When the app opens a GATT client to it, the
 * tracker comes up connected, offers its service (0000FEFB-...) with the notify characteristic
 * (00000004-...) and its client configuration descriptor, and once the app has written "enable
 * notifications" there, sends a frame a second as notifications of at most 20 bytes:
 * "@P,<CRC-16 hex>,<length>,<seq>,<ESN>,<GPS time>,<RTC time>,<sending time>,<lon*10^6>,<lat*10^6>,
 * <satellites>,<event, 2 tracking>,<altitude>,<trip distance>,<GPS status>,<speed km/h>,<heading>,
 * <delay>,<ECU id>,<trip id>,<driver id>,<fuel level>,<VIN>,<distance>,<rpm*8>,<engine hours*20>,
 * <odometer km>\r\n" (times in seconds; the length counts the text after the length field, the
 * CRC-16 (polynomial 0xA001, reflected, start 0) the text after the CRC field, both with the CRLF).
 */
class BleTracker {

    static final String ESN = "4630000101", VIN = "1FUJGLDR3CLBP8834", ADDRESS = "00:1B:63:46:30:01";
    static final UUID SERVICE = UUID.fromString("0000FEFB-0000-1000-8000-00805F9B34FB"),
            NOTIFY = UUID.fromString("00000004-0000-1000-8000-008025000000"),
            CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // the truck: parked at the Newark yard with its engine idling, 1000 mi (1609.344 km), 600 h
    static double odometerKm = 1609.344, engineHours = 600, rpm = 700, speedKmh = 0;
    /**
     * Sent in every frame as degrees times 10^6, rounded: 40735700 and -74172400.
     */
    static final double latitude = 40.7357, longitude = -74.1724;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented before each frame is built, so the first frame carries 1; it is never reset
     * between connections.
     */
    private static int sequence;

    /** The phone's Bluetooth is on, and the tracker advertises in range. */
    static void switchOn(Application app) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice tracker = adapter.getRemoteDevice(ADDRESS);
        shadowOf(tracker).setName("F" + ESN);
        shadowOf(tracker).setGattConnectionInterceptor(BleTracker::onConnect);
        // The scan result carries RSSI -60, timestamp 0 and no scan record; the app sees the
        // tracker only through the device's name and address.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(tracker, null, -60, 0));
    }

    /** A GATT client of the app: the link comes up, and the tracker serves it. */
    private static void onConnect(BluetoothGatt gatt) {
        // A new service, characteristic and descriptor are built on every connection, so a client
        // that reconnects must write the enable value again before frames flow.
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
        notify.addDescriptor(clientConfig);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.addDiscoverableService(service);
        // The link reports connected at 300 ms, before the first send tick at 1000 ms.
        handler.postDelayed(() -> link.notifyConnection(ADDRESS), 300);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A closed link ends the loop; this is the only path that skips rescheduling.
                if (link.isClosed()) {
                    return;
                }
                // Until the client has written ENABLE_NOTIFICATION_VALUE to the descriptor,
                // compared byte for byte, or while disconnected, the tick sends nothing but still
                // reschedules.
                if (link.isConnected() && Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, clientConfig.getValue())) {
                    byte[] frame = frame().getBytes(StandardCharsets.US_ASCII);
                    // Cuts the frame into 20-byte notifications in order: a 130-byte frame goes
                    // out as six of 20 and one of 10. The characteristic's value is set to each
                    // chunk as well as passed to the callback.
                    for (int i = 0; i < frame.length; i += 20) {
                        byte[] value = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
                        notify.setValue(value);
                        link.getGattCallback().onCharacteristicChanged(gatt, notify, value);
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    /** One frame of the tracker, as of now. */
    private static String frame() {
        long now = System.currentTimeMillis() / 1000;
        String body = String.format(Locale.US, ",%d,%s,%d,%d,%d,%d,%d,%d,%d,%d,%d,%d,%.0f,%d,%d,%s,%s,%s,%s,%s,%d,%.0f,%.0f,%.3f\r\n",
                ++sequence, ESN, now, now, now, Math.round(longitude * 1e6), Math.round(latitude * 1e6), 9, 2, 10, 0, 2,
                speedKmh, 0, 0, "", "", "", "", VIN, 0, rpm * 8, engineHours * 20, odometerKm);
        // body starts with the comma after the length field and ends with CRLF, so its length is
        // the length field's value; the CRC then covers that comma, the length digits and the
        // body.
        String afterCrc = "," + body.length() + body;
        // Upper-case hex without zero padding, so a CRC below 0x1000 gives fewer than four digits.
        return "@P," + Integer.toHexString(crc16(afterCrc)).toUpperCase(Locale.US) + afterCrc;
    }

    private static int crc16(String text) {
        int crc = 0;
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            // The & 0xFF keeps the byte unsigned; starting at 0 and shifting right before each XOR
            // with 0xA001 keeps crc within 16 bits.
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
