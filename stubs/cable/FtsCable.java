/*
 * Stand-in for the FTS-Link USB cable: a USB accessory with one serial port wired to the truck's
 * engine unit, and a bootloader that takes new cable firmware. It is a device, run beside the app
 * as a host program (JDK 17):
 *
 *   java stubs/cable/FtsCable.java <port> [data file] [key=value ...]
 *
 * (port 0 picks a free one; the first line printed names the address; the key=value arguments
 * replace lines of the data file, stubs/cable/cable-data.txt by default). Each USB transfer is one
 * UDP datagram of at most 64 bytes on loopback: the test's USB host (src/test/.../UsbCableHost)
 * hands the app, as the accessory's file descriptor, a socket connected to this port. What the
 * cable does is printed as "CABLE <event>".
 *
 * The transfers are the ones the app's com.rp.usb and com.velraria.config code writes and parses:
 * byte 0 the command (below 64 with the port in its low two bits), byte 1 a size or credit, then
 * the payload. From the app: 0x0C port discover (answered by 24 with the send window), 0x08 port
 * config (21 bytes, byte 20 opens or closes the serial port), 0x00 serial data (acknowledged by 52;
 * "REQUESTECUDATA" asks the engine unit for a frame at once), and the loader's commands 0x50 read
 * version, 0x51 erase, 0x52 write, 0x59 check the code's CRC (answered by the command - 0x10 with
 * length 1 and a status, 0 for done), 0x5B set the bootloader flag, 0x5A reboot. To the app: 16
 * serial data (byte 1 returns send credits), with the engine unit's frames
 * "RP:<rpm*10>,OD:<odometer m>,FL:<fl>,EH:<engine hours*20>,V:<VIN>,SP:<speed cm/s>,ESN:<esn>\r\n"
 * once a second while the port is open and the application runs.
 *
 * Flash: the application's header (first field, code size, CRC, 32-bit little endian) at
 * 0x08020000, its code from 0x08020800. The check computes the CRC-32 (polynomial 0x04C11DB7, start
 * 0xFFFFFFFF, over little-endian 32-bit words) of the code and compares it with the header's;
 * after a good check the bootloader runs the new code at the next reboot, and the application then
 * reports the "Ver x.y.z" text its image carries.
 */

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FtsCable {
    static final int WINDOW = 32, HEADER = 0x08020000, CODE = 0x08020800, FLASH_END = 0x08040000;
    static final byte[] flash = new byte[FLASH_END - HEADER];
    static final Map<String, String> data = new HashMap<>();

    static DatagramChannel channel;
    static SocketAddress peer;           // the app's end of the accessory while a session runs
    static SocketAddress lastPeer;       // the app's end of the last session, ended or not
    static boolean bootloader, bootFlag, portOpen, imageValid;
    static String firmware;              // version text of the running application
    static int credit;                   // serial transfers taken from the app since the last return
    static double odometer, engineHours; // metres, hours
    static long lastFrame;

    public static void main(String[] argv) throws Exception {
        Path file = Path.of(argv.length > 1 ? argv[1] : "stubs/cable/cable-data.txt");
        for (String line : Files.readAllLines(file)) {
            line = line.strip();
            if (!line.isEmpty() && !line.startsWith("#")) {
                String[] kv = line.split("\\s+", 2);
                data.put(kv[0], kv[1]);
            }
        }
        for (int i = 2; i < argv.length; i++) {
            String[] kv = argv[i].split("=", 2);
            data.put(kv[0], kv[1]);
        }
        firmware = data.get("firmware");
        odometer = Double.parseDouble(data.get("odometer"));
        engineHours = Double.parseDouble(data.get("enginehours"));
        Arrays.fill(flash, (byte) 0xFF);

        channel = DatagramChannel.open();
        channel.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(argv[0])));
        InetSocketAddress local = (InetSocketAddress) channel.getLocalAddress();
        System.out.println("FTS cable stand-in on udp " + local.getHostString() + ":" + local.getPort());
        print("ready, application " + firmware);

        Thread engine = new Thread(FtsCable::runEngine);
        engine.setDaemon(true);
        engine.start();
        ByteBuffer in = ByteBuffer.allocate(64);
        while (true) {
            in.clear();
            SocketAddress from = channel.receive(in);
            in.flip();
            byte[] transfer = new byte[in.remaining()];
            in.get(transfer);
            synchronized (FtsCable.class) {
                onTransfer(from, transfer);
            }
        }
    }

    static void onTransfer(SocketAddress from, byte[] t) throws IOException {
        if (t.length < 2) {
            return;
        }
        int command = t[0] & 0xFF;
        if (command == 0x0C) {
            // port discover: a new open of the accessory starts a session; the last one's reader
            // gets an empty transfer, as a closed USB endpoint ends a pending read
            if (lastPeer != null && !lastPeer.equals(from)) {
                channel.send(ByteBuffer.allocate(0), lastPeer);
            }
            peer = lastPeer = from;
            portOpen = false;
            print("session " + (bootloader ? "bootloader" : "application " + firmware));
            send(24, WINDOW);
            return;
        }
        if (!from.equals(peer)) {
            return; // a transfer of a session that ended with a reboot
        }
        byte[] payload = Arrays.copyOfRange(t, 2, t.length);
        if (command < 64) {
            switch (command & ~0x03) {
                case 0x08 -> {
                    portOpen = !bootloader && payload.length > 20 && payload[20] == 1;
                    print("port " + (portOpen ? "open" : "closed"));
                }
                case 0x00 -> {
                    credit++;
                    send(52, 0);
                    String text = new String(payload, StandardCharsets.US_ASCII).trim();
                    print("serial in " + text);
                    if (text.equals("REQUESTECUDATA") && portOpen) {
                        sendFrame();
                    }
                }
                default -> print("unknown transfer " + command);
            }
            return;
        }
        switch (command) {
            case 0x50 -> {
                String version = bootloader ? data.get("bootloader") : firmware;
                print("version " + version);
                byte[] text = ("%:" + version + "\0").getBytes(StandardCharsets.US_ASCII);
                byte[] reply = new byte[2 + text.length];
                reply[0] = 0x40;
                reply[1] = (byte) text.length;
                System.arraycopy(text, 0, reply, 2, text.length);
                channel.send(ByteBuffer.wrap(reply), peer);
            }
            case 0x51 -> {
                int address = word(payload, 0), size = word(payload, 4);
                boolean done = bootloader && inFlash(address, size);
                if (done) {
                    Arrays.fill(flash, address - HEADER, address - HEADER + size, (byte) 0xFF);
                    imageValid = false;
                }
                print("erase " + Integer.toHexString(address) + " " + size + (done ? "" : " refused"));
                send(0x41, 1, done ? 0 : 1);
            }
            case 0x52 -> {
                int address = word(payload, 0), size = word(payload, 4);
                boolean done = bootloader && inFlash(address, size) && payload.length >= 8 + size;
                if (done) {
                    System.arraycopy(payload, 8, flash, address - HEADER, size);
                    if (address == HEADER) {
                        print("header code size " + word(flash, 4) + " crc " + Integer.toHexString(word(flash, 8)));
                    }
                } else {
                    print("write " + Integer.toHexString(address) + " " + size + " refused");
                }
                send(0x42, 1, done ? 0 : 1);
            }
            case 0x59 -> {
                int size = word(flash, 4), crc = word(flash, 8);
                imageValid = bootloader && size > 0 && inFlash(CODE, size) && crc(CODE, size) == crc;
                print("crc check " + (imageValid ? "good" : "bad") + ", code size " + size);
                send(0x49, 1, imageValid ? 0 : 1);
            }
            case 0x5B -> bootFlag = payload.length > 0 && payload[0] == 1;
            case 0x5A -> {
                if (!bootFlag && imageValid) {
                    firmware = imageVersion();
                    imageValid = false;
                }
                bootloader = bootFlag;
                peer = null;
                portOpen = false;
                print("reboot into " + (bootloader ? "bootloader" : "application " + firmware));
            }
            default -> print("unknown command " + Integer.toHexString(command));
        }
    }

    /** The engine unit: the truck moves at the data's speed, and a frame goes out once a second. */
    static void runEngine() {
        long last = System.currentTimeMillis();
        while (true) {
            try {
                Thread.sleep(200);
                long now = System.currentTimeMillis();
                synchronized (FtsCable.class) {
                    double seconds = (now - last) / 1000d;
                    odometer += Double.parseDouble(data.get("speed")) / 100d * seconds;
                    engineHours += seconds / 3600d;
                    last = now;
                    if (portOpen && now - lastFrame >= 1000) {
                        sendFrame();
                    }
                }
            } catch (Exception e) {
                print("engine unit stopped: " + e);
                return;
            }
        }
    }

    /** One frame of the engine unit, cut into serial data transfers of at most 62 bytes. */
    static void sendFrame() throws IOException {
        lastFrame = System.currentTimeMillis();
        String frame = "RP:" + Math.round(Double.parseDouble(data.get("rpm")) * 10) + ",OD:" + Math.round(odometer)
                + ",FL:" + data.get("fl") + ",EH:" + Math.round(engineHours * 20) + ",V:" + data.get("vin")
                + ",SP:" + data.get("speed") + ",ESN:" + data.get("esn") + "\r\n";
        print("frame " + frame.trim());
        byte[] bytes = frame.getBytes(StandardCharsets.US_ASCII);
        for (int i = 0; i < bytes.length; i += 62) {
            int n = Math.min(62, bytes.length - i);
            byte[] transfer = new byte[2 + n];
            transfer[0] = 16;
            transfer[1] = (byte) credit;
            credit = 0;
            System.arraycopy(bytes, i, transfer, 2, n);
            channel.send(ByteBuffer.wrap(transfer), peer);
        }
    }

    static void send(int... bytes) throws IOException {
        byte[] transfer = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            transfer[i] = (byte) bytes[i];
        }
        channel.send(ByteBuffer.wrap(transfer), peer);
    }

    static boolean inFlash(int address, int size) {
        return address >= HEADER && size >= 0 && (long) address + size <= FLASH_END;
    }

    static int word(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    /** CRC-32 of the flash range, bit by bit over its little-endian words. */
    static int crc(int address, int size) {
        int crc = 0xFFFFFFFF;
        for (int at = address - HEADER; at < address - HEADER + size; at += 4) {
            crc ^= word(flash, at);
            for (int bit = 0; bit < 32; bit++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    /** The version text the flashed application carries ("Ver x.y.z"). */
    static String imageVersion() {
        Matcher m = Pattern.compile("Ver \\d+\\.\\d+\\.\\d+")
                .matcher(new String(flash, CODE - HEADER, word(flash, 4), StandardCharsets.ISO_8859_1));
        return m.find() ? m.group() : firmware;
    }

    static void print(String event) {
        System.out.println("CABLE " + event);
        System.out.flush();
    }
}
