/*
 * Stand-in for the Bluetooth 12-lead ECG recorder (Bluetooth name "WWKECG", classic SPP/RFCOMM).
 * It lives on the test class path and runs on Robolectric 4.18.1's Bluetooth shadows: it makes the
 * shadow adapter know the device, answers the app's discovery with ACTION_FOUND, takes over the
 * RFCOMM socket that ShadowBluetoothDevice.createRfcommSocketToServiceRecord hands to the app, reads
 * the app's commands from ShadowBluetoothSocket.getOutputStreamSink() and writes its replies and
 * samples into ShadowBluetoothSocket.getInputStreamFeeder().
 *
 * It speaks the framing documented at the top of
 * com.selbetor.roundoctor.ecgbtutil.EcgDataParser24 (implemented again here, as the device's own
 * firmware would):
 *   frame = 0xAA 0x55 | type | length (2, little-endian) | payload | XOR of type, length, payload
 *   0x01 INFO  -> 0x81 reply, payload = the serial number it was installed with (ASCII)
 *   0x04 CHECK -> 0x84 reply, payload = {0}, then it streams samples
 *   0x02 START -> streams samples (no reply)
 *   0x03 STOP  -> stops streaming and stays quiet (no reply)
 *   samples: 0x90 frames of 25 sample groups (50 ms) at 500 Hz; payload = flags {1 = detects
 *   lead-off} | lead-off mask (2, LE) | 25 | 25 x 12 x 24-bit signed LE ADC counts (10485.76
 *   counts per mV) in the lead order I, II, III, aVR, aVL, aVF, V1..V6.
 *
 * Use from a Robolectric test:
 *   EcgRecorderStandIn.install("SN0001", "00:11:22:33:44:55");   // device on, in range
 *   ... app calls startDiscovery(): the device answers with ACTION_FOUND (posted to the main
 *       looper; idle it), or call EcgRecorderStandIn.respondToDiscovery() on the main thread ...
 *   EcgRecorderStandIn.setSignal(EcgRecorderStandIn.Signal.FLAT);  // or DISTURBED / NORMAL
 *   EcgRecorderStandIn.setFound(false);   // out of range: no ACTION_FOUND, only
 *                                         // ACTION_DISCOVERY_FINISHED, and connects fail
 *   EcgRecorderStandIn.stop(); EcgRecorderStandIn.start();  // power off / on
 *   EcgRecorderStandIn.uninstall();       // in @After
 */
package com.selbetor.stub.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public final class EcgRecorderStandIn {

    /** What the electrodes pick up. */
    public enum Signal {
        /** A synthetic resting 12-lead ECG at the set heart rate, with a little noise. */
        NORMAL,
        /** A flat line (a few microvolts of noise), as with no contact. */
        FLAT,
        /** Heavy noise, 50 Hz mains and baseline wander, as with a moving patient. */
        DISTURBED
    }

    public static final String DEFAULT_NAME = "WWKECG";

    /** Command types (app to device). */
    public static final int CMD_INFO = 0x01;
    public static final int CMD_START = 0x02;
    public static final int CMD_STOP = 0x03;
    public static final int CMD_CHECK = 0x04;

    private static final int REPLY_INFO = 0x81;
    private static final int REPLY_CHECK = 0x84;
    private static final int DATA_SAMPLES = 0x90;

    public static final int SAMPLE_RATE = 500;
    public static final int LEADS = 12;
    /** Sample groups per 0x90 frame (50 ms). */
    public static final int SAMPLES_PER_FRAME = 25;
    /** How long an unanswered discovery runs before ACTION_DISCOVERY_FINISHED. */
    private static final long DISCOVERY_MILLIS = 1200;
    private static final int MAX_24BIT = 0x7FFFFF;
    /** ADC counts per microvolt (10485.76 counts per mV). */
    private static final double COUNTS_PER_UV = 10.48576;
    /** Size of the pipe behind ShadowBluetoothSocket's input stream (PipedInputStream's default). */
    private static final int PIPE_SIZE = 1024;

    private static EcgRecorderStandIn current;

    private final String serial;
    private final String name;
    private final BluetoothDevice device;
    private final Random random;

    private volatile boolean poweredOn = true;
    private volatile boolean found = true;
    private volatile Signal signal = Signal.NORMAL;
    private volatile int heartRate = 72;
    private volatile boolean leadOff = false;
    private volatile double timeScale = 1.0;

    private volatile boolean running = true;
    private volatile BluetoothSocket socket;
    private volatile Link link;
    private final Thread radio;

    private boolean discoveryHandled;
    private boolean discoveryAnswered;
    private long discoveryStart;

    private final List<Integer> commands = new ArrayList<Integer>();
    private final AtomicInteger framesSent = new AtomicInteger();
    private final AtomicInteger connections = new AtomicInteger();

    private EcgRecorderStandIn(String serial, String mac, String name) {
        this.serial = serial;
        this.name = name;
        this.random = new Random(serial.hashCode());
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        Shadows.shadowOf(device).setName(name);
        Shadows.shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        installSocket();
        radio = new Thread(new Runnable() {
            @Override
            public void run() {
                radioLoop();
            }
        }, "EcgRecorderStandIn-radio");
        radio.setDaemon(true);
        radio.start();
    }

    // ------------------------------------------------------------------ static API for tests

    /** Installs a powered-on, in-range recorder named "WWKECG" with this serial and MAC. */
    public static synchronized EcgRecorderStandIn install(String serial, String mac) {
        return install(serial, mac, DEFAULT_NAME);
    }

    /** As install(serial, mac), with another Bluetooth name (the app also accepts "ALX SPP"). */
    public static synchronized EcgRecorderStandIn install(String serial, String mac, String name) {
        uninstall();
        current = new EcgRecorderStandIn(serial, mac, name);
        return current;
    }

    /** Stops the recorder's threads, drops its link and forgets the shadow socket. */
    public static synchronized void uninstall() {
        EcgRecorderStandIn r = current;
        current = null;
        if (r == null) {
            return;
        }
        r.running = false;
        r.radio.interrupt();
        try {
            r.radio.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Link l = r.link;
        if (l != null) {
            l.end();
        }
        ShadowBluetoothDevice.reset();
    }

    /** The installed recorder, or null. */
    public static EcgRecorderStandIn get() {
        return current;
    }

    /** The recorder's BluetoothDevice (the same object the shadow adapter returns for its MAC). */
    public static BluetoothDevice device() {
        return require().device;
    }

    /** Powers the recorder on: it answers discovery and accepts a connection again. */
    public static void start() {
        require().poweredOn = true;
    }

    /** Powers the recorder off: streaming stops, an open link is dropped, connects fail. */
    public static void stop() {
        require().poweredOn = false;
    }

    /** false: the recorder is out of range (not found by discovery, connects fail). */
    public static void setFound(boolean found) {
        require().found = found;
    }

    public static void setSignal(Signal signal) {
        require().signal = signal;
    }

    /** Heart rate of the NORMAL signal, 30..220 bpm. */
    public static void setHeartRate(int bpm) {
        require().heartRate = Math.max(30, Math.min(220, bpm));
    }

    /** true: every lead reports lead-off and the samples are flat. */
    public static void setLeadOff(boolean off) {
        require().leadOff = off;
    }

    /**
     * Speed of the sample clock: 1.0 is real time, 2.0 twice as fast. The socket's 1024-byte pipe
     * limits what the app can take (about 3 times real time).
     */
    public static void setTimeScale(double scale) {
        require().timeScale = scale <= 0 ? 1.0 : scale;
    }

    /** The radio link stalls: the recorder stops sending without a STOP, until START or CHECK. */
    public static void interruptStream() {
        Link l = require().link;
        if (l != null) {
            l.stallRequested = true;
        }
    }

    /**
     * Answers a running discovery at once (call on the main thread): ACTION_FOUND when the recorder
     * is on and in range, otherwise the discovery is ended with ACTION_DISCOVERY_FINISHED.
     *
     * @return false when the adapter is not discovering or this discovery was already answered
     */
    public static boolean respondToDiscovery() {
        return require().answerDiscovery(true);
    }

    /** Types of the commands received so far, in order (CMD_INFO, CMD_START, ...). */
    public static List<Integer> receivedCommands() {
        EcgRecorderStandIn r = require();
        synchronized (r.commands) {
            return new ArrayList<Integer>(r.commands);
        }
    }

    /** Number of 0x90 sample frames the recorder has put on the link. */
    public static int framesSent() {
        return require().framesSent.get();
    }

    /** Number of RFCOMM connections the app has opened. */
    public static int connectionCount() {
        return require().connections.get();
    }

    public static boolean isConnected() {
        Link l = require().link;
        return l != null && l.isAlive();
    }

    public static boolean isStreaming() {
        Link l = require().link;
        return l != null && l.isAlive() && l.streaming;
    }

    /** Waits until the recorder has received a command of this type; false on timeout. */
    public static boolean awaitCommand(int type, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!receivedCommands().contains(type)) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    /** Waits until at least this many sample frames have been written; false on timeout. */
    public static boolean awaitFrames(int frames, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (framesSent() < frames) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    private static EcgRecorderStandIn require() {
        EcgRecorderStandIn r = current;
        if (r == null) {
            throw new IllegalStateException("EcgRecorderStandIn.install(serial, mac) first");
        }
        return r;
    }

    // ------------------------------------------------------------------ radio: discovery and link

    private boolean reachable() {
        return poweredOn && found;
    }

    private void radioLoop() {
        int failures = 0;
        while (running) {
            try {
                watchDiscovery();
                watchLink();
                failures = 0;
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // A test ended without uninstall() and its sandbox went away: give up quietly.
                if (!running || ++failures > 50) {
                    return;
                }
                e.printStackTrace();
            }
        }
    }

    private synchronized void watchDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (!adapter.isDiscovering()) {
            discoveryHandled = false;
            discoveryAnswered = false;
            return;
        }
        if (!discoveryHandled) {
            discoveryHandled = true;
            discoveryStart = System.currentTimeMillis();
            if (reachable()) {
                answerDiscovery(false);
            }
        } else if (!discoveryAnswered
                && System.currentTimeMillis() - discoveryStart > DISCOVERY_MILLIS) {
            answerDiscovery(false);
        }
    }

    /**
     * In range: ACTION_FOUND with the device. Out of range: the discovery ends with
     * ACTION_DISCOVERY_FINISHED. Once per discovery. A found discovery is not ended by the
     * recorder (the app cancels it), so no DISCOVERY_FINISHED follows the app's unregistering.
     */
    private synchronized boolean answerDiscovery(boolean now) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isDiscovering() || discoveryAnswered) {
            return false;
        }
        discoveryHandled = true;
        discoveryAnswered = true;
        final Intent intent;
        if (reachable()) {
            intent = new Intent(BluetoothDevice.ACTION_FOUND);
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
            intent.putExtra(BluetoothDevice.EXTRA_NAME, name);
            intent.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
        } else {
            adapter.cancelDiscovery();
            intent = new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        }
        if (now && Looper.myLooper() == Looper.getMainLooper()) {
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    RuntimeEnvironment.getApplication().sendBroadcast(intent);
                }
            });
        }
        return true;
    }

    /**
     * Makes the next createRfcommSocketToServiceRecord return a new socket of this recorder; when
     * the recorder cannot be reached the socket is closed at once, so connect() fails.
     */
    private void installSocket() {
        BluetoothSocket s = Shadow.newInstanceOf(BluetoothSocket.class);
        if (!reachable()) {
            closeQuietly(s);
        }
        socket = s;
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", s);
    }

    private static String stateOf(BluetoothSocket s) {
        ShadowBluetoothSocket shadow = Shadow.extract(s);
        Object state = ReflectionHelpers.getField(shadow, "state");
        return String.valueOf(state);
    }

    private void watchLink() {
        Link l = link;
        if (l != null) {
            if (l.isAlive()) {
                return;
            }
            link = null;
        }
        BluetoothSocket s = socket;
        String state = stateOf(s);
        if ("CONNECTED".equals(state)) {
            if (reachable()) {
                connections.incrementAndGet();
                Link started;
                try {
                    started = new Link(s);
                } catch (IOException e) {
                    closeQuietly(s);
                    return;
                }
                link = started;
                started.start();
            } else {
                closeQuietly(s);
            }
        } else if ("CLOSED".equals(state)) {
            if (reachable()) {
                installSocket();
            }
        } else if (!reachable()) {
            // Not yet connected, and the recorder went away: the connect will fail.
            closeQuietly(s);
        }
    }

    private static void closeQuietly(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException e) {
            // closing the shadow socket does not fail
        }
    }

    // ------------------------------------------------------------------ one RFCOMM connection

    /** Serves one connection: reads commands, answers them and streams samples when asked. */
    private final class Link extends Thread {
        private final BluetoothSocket linkSocket;
        private final PipedOutputStream toApp;
        private final PipedInputStream fromApp;
        /** The app's end of the device-to-app pipe: its fill level is the link's flow control. */
        private final InputStream appIn;
        private final byte[] pending = new byte[4096];
        private int pendingLen;
        /** The recorder's transmit buffer (about 1.8 s of samples). */
        private final byte[] tx = new byte[32 * 1024];
        private int txLen;
        volatile boolean streaming;
        volatile boolean stallRequested;
        private volatile boolean ended;
        private long sampleIndex;
        private long nextFrameNanos;

        Link(BluetoothSocket s) throws IOException {
            super("EcgRecorderStandIn-link-" + connections.get());
            setDaemon(true);
            linkSocket = s;
            ShadowBluetoothSocket shadow = Shadow.extract(s);
            toApp = shadow.getInputStreamFeeder();
            fromApp = shadow.getOutputStreamSink();
            appIn = s.getInputStream();
        }

        void end() {
            ended = true;
            interrupt();
            try {
                join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            byte[] buf = new byte[1024];
            try {
                while (running && !ended && linkSocket.isConnected()) {
                    if (!reachable()) {
                        // Power off or out of range: the link drops.
                        stopStreaming();
                        closeQuietly(linkSocket);
                        break;
                    }
                    int available = fromApp.available();
                    if (available > 0) {
                        int n = fromApp.read(buf, 0, Math.min(available, buf.length));
                        if (n > 0) {
                            receive(buf, n);
                        }
                    }
                    if (stallRequested) {
                        // interruptStream(): stops without STOP, nothing more goes out.
                        stallRequested = false;
                        stopStreaming();
                    }
                    while (streaming && System.nanoTime() >= nextFrameNanos) {
                        queueSampleFrame();
                    }
                    transmit();
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                // uninstall
            } catch (IOException e) {
                // The app closed its streams.
            } finally {
                streaming = false;
            }
        }

        /**
         * Moves as much of the transmit buffer into the pipe as fits. The JDK pipe makes a writer
         * that finds it full wait up to a second, so only the free part is written.
         */
        private void transmit() throws IOException {
            if (txLen == 0) {
                return;
            }
            int free = PIPE_SIZE - appIn.available();
            if (free <= 0) {
                return;
            }
            int n = Math.min(free, txLen);
            try {
                toApp.write(tx, 0, n);
                toApp.flush();
            } catch (IOException e) {
                // No live reader on the app side (its thread ended) or its stream is closed.
                stopStreaming();
                if (!linkSocket.isConnected()) {
                    throw e;
                }
                return;
            }
            System.arraycopy(tx, n, tx, 0, txLen - n);
            txLen -= n;
        }

        /** false when the transmit buffer is full (the data is lost, as on the real recorder). */
        private boolean queue(byte[] data) {
            if (txLen + data.length > tx.length) {
                return false;
            }
            System.arraycopy(data, 0, tx, txLen, data.length);
            txLen += data.length;
            return true;
        }

        private void receive(byte[] buf, int n) {
            if (pendingLen + n > pending.length) {
                pendingLen = 0; // garbage: a command frame is 6 bytes
            }
            System.arraycopy(buf, 0, pending, pendingLen, n);
            pendingLen += n;
            int pos = 0;
            while (pendingLen - pos >= 6) {
                if ((pending[pos] & 0xFF) != 0xAA || (pending[pos + 1] & 0xFF) != 0x55) {
                    pos++;
                    continue;
                }
                int len = (pending[pos + 3] & 0xFF) | ((pending[pos + 4] & 0xFF) << 8);
                if (len > 256) {
                    pos++;
                    continue;
                }
                int total = 5 + len + 1;
                if (pendingLen - pos < total) {
                    break;
                }
                if (xor(pending, pos + 2, total - 3) != pending[pos + total - 1]) {
                    pos++;
                    continue;
                }
                command(pending[pos + 2] & 0xFF);
                pos += total;
            }
            System.arraycopy(pending, pos, pending, 0, pendingLen - pos);
            pendingLen -= pos;
        }

        private void command(int type) {
            synchronized (commands) {
                commands.add(type);
            }
            switch (type) {
                case CMD_INFO:
                    queue(frame(REPLY_INFO, serial.getBytes(Charset.forName("US-ASCII"))));
                    break;
                case CMD_CHECK:
                    queue(frame(REPLY_CHECK, new byte[]{0}));
                    startStreaming();
                    break;
                case CMD_START:
                    startStreaming();
                    break;
                case CMD_STOP:
                    // Quiet at once: what was not sent yet is dropped.
                    stopStreaming();
                    break;
                default:
                    break;
            }
        }

        private void startStreaming() {
            if (!streaming) {
                streaming = true;
                nextFrameNanos = System.nanoTime();
            }
        }

        private void stopStreaming() {
            streaming = false;
            txLen = 0;
        }

        private void queueSampleFrame() {
            byte[] payload = new byte[4 + SAMPLES_PER_FRAME * LEADS * 3];
            boolean off = leadOff;
            payload[0] = 0x01;
            int mask = off ? 0x0FFF : 0;
            payload[1] = (byte) (mask & 0xFF);
            payload[2] = (byte) (mask >> 8);
            payload[3] = (byte) SAMPLES_PER_FRAME;
            int p = 4;
            int[] leads = new int[LEADS];
            for (int s = 0; s < SAMPLES_PER_FRAME; s++) {
                sample(sampleIndex++, off, leads);
                for (int lead = 0; lead < LEADS; lead++) {
                    int v = Math.max(-MAX_24BIT, Math.min(MAX_24BIT, leads[lead]));
                    payload[p++] = (byte) v;
                    payload[p++] = (byte) (v >> 8);
                    payload[p++] = (byte) (v >> 16);
                }
            }
            if (queue(frame(DATA_SAMPLES, payload))) {
                framesSent.incrementAndGet();
            }
            long period = (long) (SAMPLES_PER_FRAME * 1e9 / SAMPLE_RATE / timeScale);
            nextFrameNanos += period;
            long now = System.nanoTime();
            if (now - nextFrameNanos > 1000000000L) {
                // More than a second behind (the thread was not scheduled): skip ahead.
                nextFrameNanos = now;
            }
        }
    }

    // ------------------------------------------------------------------ framing and signal

    private static byte xor(byte[] buf, int off, int len) {
        int x = 0;
        for (int i = off; i < off + len; i++) {
            x ^= buf[i];
        }
        return (byte) x;
    }

    private static byte[] frame(int type, byte[] payload) {
        byte[] f = new byte[5 + payload.length + 1];
        f[0] = (byte) 0xAA;
        f[1] = (byte) 0x55;
        f[2] = (byte) type;
        f[3] = (byte) (payload.length & 0xFF);
        f[4] = (byte) ((payload.length >> 8) & 0xFF);
        System.arraycopy(payload, 0, f, 5, payload.length);
        f[f.length - 1] = xor(f, 2, f.length - 3);
        return f;
    }

    /*
     * Wave amplitudes in microvolts of the independent leads I, II, V1..V6 for the P, Q, R, S and T
     * waves; III, aVR, aVL and aVF follow from I and II (Einthoven and Goldberger).
     */
    private static final double[][] WAVES = {
            // P     Q      R      S      T
            {80, -50, 700, -100, 200},     // I
            {150, -80, 1200, -200, 300},   // II
            {60, 0, 300, -1000, 120},      // V1
            {70, 0, 500, -1400, 500},      // V2
            {70, -50, 900, -900, 450},     // V3
            {80, -100, 1400, -500, 400},   // V4
            {80, -100, 1500, -300, 350},   // V5
            {80, -80, 1100, -150, 250},    // V6
    };
    /** Offset from the R peak (s) and width (s) of the P, Q, R, S and T waves. */
    private static final double[] WAVE_AT = {-0.16, -0.025, 0, 0.03, 0.28};
    private static final double[] WAVE_WIDTH = {0.025, 0.010, 0.012, 0.012, 0.05};

    /** Fills out[12] (I, II, III, aVR, aVL, aVF, V1..V6) with sample n in ADC counts. */
    private void sample(long n, boolean off, int[] out) {
        double t = n / (double) SAMPLE_RATE;
        double[] ind = new double[8];
        Signal sig = off ? Signal.FLAT : signal;
        switch (sig) {
            case NORMAL: {
                double rr = 60.0 / heartRate;
                // The T wave comes closer to the QRS as the rate rises (QT follows sqrt(RR)).
                double tScale = Math.sqrt(rr);
                long beat = Math.round((t - 0.3) / rr);
                for (long k = beat - 1; k <= beat + 1; k++) {
                    double dt = t - (0.3 + k * rr);
                    for (int w = 0; w < 5; w++) {
                        double at = w == 4 ? WAVE_AT[w] * tScale : WAVE_AT[w];
                        double x = (dt - at) / WAVE_WIDTH[w];
                        if (Math.abs(x) > 6) {
                            continue;
                        }
                        double g = Math.exp(-0.5 * x * x);
                        for (int lead = 0; lead < 8; lead++) {
                            ind[lead] += WAVES[lead][w] * g;
                        }
                    }
                }
                double wander = 30 * Math.sin(2 * Math.PI * 0.3 * t);
                for (int lead = 0; lead < 8; lead++) {
                    ind[lead] += wander + random.nextGaussian() * 10;
                }
                break;
            }
            case DISTURBED: {
                for (int lead = 0; lead < 8; lead++) {
                    ind[lead] = random.nextGaussian() * 400
                            + 300 * Math.sin(2 * Math.PI * 50 * t + lead)
                            + 1500 * Math.sin(2 * Math.PI * 0.5 * t + lead * 0.7)
                            + (random.nextInt(200) == 0 ? (random.nextBoolean() ? 3000 : -3000) : 0);
                }
                break;
            }
            case FLAT:
            default:
                for (int lead = 0; lead < 8; lead++) {
                    ind[lead] = random.nextGaussian() * 3;
                }
                break;
        }
        double i = ind[0];
        double ii = ind[1];
        out[0] = counts(i);
        out[1] = counts(ii);
        out[2] = counts(ii - i);
        out[3] = counts(-(i + ii) / 2);
        out[4] = counts(i - ii / 2);
        out[5] = counts(ii - i / 2);
        for (int v = 0; v < 6; v++) {
            out[6 + v] = counts(ind[2 + v]);
        }
    }

    private static int counts(double microvolts) {
        return (int) Math.round(microvolts * COUNTS_PER_UV);
    }
}
