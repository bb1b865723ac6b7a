package com.selbetor.roundoctor.ecgbtutil;

import android.util.Log;

import com.selbetor.roundoctor.utils.PreferUtils;

import java.nio.charset.Charset;

/**
 * 心电记录仪蓝牙协议：命令打包、设备信息解析、采样数据解析（24 位采样值）。
 *
 * <pre>
 * Wire format (both directions, Bluetooth SPP byte stream):
 *
 *   frame   = 0xAA 0x55 | type (1) | length (2, little-endian) | payload (length bytes) | check (1)
 *   check   = XOR of the type byte, both length bytes and every payload byte
 *   length  <= 9184 (MAX_PAYLOAD); a longer length marks a false frame start
 *
 * Commands, app to device (empty payload, so every command is 6 bytes: AA 55 tt 00 00 tt):
 *   0x01 INFO   ask for the device information
 *   0x02 START  start streaming samples (sent after a reconnect)
 *   0x03 STOP   stop streaming; the device goes quiet and does not answer
 *   0x04 CHECK  check the link and start acquisition: the device answers 0x84 and then streams
 *
 * Replies, device to app:
 *   0x81 INFO reply   payload = serial number, printable ASCII (0x21..0x7E), 1..64 bytes
 *   0x84 CHECK reply  payload = 1 byte status, 0 = ready
 *   0x90 SAMPLES      payload = flags (1) | lead-off mask (2, little-endian) | n (1) | n x 12 x 3 bytes
 *        flags bit 0    the device detects lead-off (isLeadOffFeat)
 *        lead-off mask  bit i set = lead i is off
 *        samples        n sample groups; each group holds the 12 leads in the order
 *                       I, II, III, aVR, aVL, aVF, V1, V2, V3, V4, V5, V6;
 *                       each value is a 24-bit signed little-endian ADC count; 10485.76 counts
 *                       are 1 mV (2^20 counts per 100 mV, range +-800 mV), the gain the app gives
 *                       the analysis (EcgAnalyse.initEcgAnalyseLib(10485.76F))
 *
 * The device samples at 500 Hz and sends one 0x90 frame per 25 sample groups (every 50 ms).
 *
 * Listener call for each valid 0x90 frame (after setModle()):
 *   GetEcgData(voltages, n, isLeadOff, isLeadOffFeat)
 *   voltages.length == n * 12, voltages[s * 12 + lead] in ADC counts as sent, lead order as above;
 *   isLeadOff.length == 12, same lead order.
 * </pre>
 *
 * The parser keeps the unfinished frame between EcgParserPacket calls, because reads arrive split
 * at any byte. A frame with a bad check byte is dropped and the parser searches for the next
 * frame start from the byte after the bad frame's 0xAA.
 */
public class EcgDataParser24 {

    private static final String TAG = "EcgDataParser24";

    /** 导联数 */
    public static final int LEAD_COUNT = 12;
    /** 采样率 */
    public static final int SAMPLE_RATE = 500;

    private static final int HEAD1 = 0xAA;
    private static final int HEAD2 = 0x55;
    private static final int HEADER_SIZE = 5;

    private static final int CMD_INFO = 0x01;
    private static final int CMD_START = 0x02;
    private static final int CMD_STOP = 0x03;
    private static final int CMD_CHECK = 0x04;

    private static final int REPLY_INFO = 0x81;
    private static final int REPLY_CHECK = 0x84;
    private static final int DATA_SAMPLES = 0x90;

    private static final int SAMPLE_HEADER_SIZE = 4;
    private static final int BYTES_PER_GROUP = LEAD_COUNT * 3;
    private static final int MAX_PAYLOAD = SAMPLE_HEADER_SIZE + 255 * BYTES_PER_GROUP;
    private static final int MAX_SERIAL_LENGTH = 64;

    /**
     * 采样数据回调
     */
    public interface EcgDataGetListener {
        /**
         * @param voltages      samples * 12 ADC counts (10485.76 per mV), sample-major
         *                      (I, II, III, aVR, aVL, aVF, V1..V6)
         * @param samples       number of sample groups in voltages
         * @param isLeadOff     12 flags, true when that lead is off
         * @param isLeadOffFeat true when the device detects lead-off at all
         */
        void GetEcgData(int[] voltages, int samples, boolean[] isLeadOff, boolean isLeadOffFeat);
    }

    private final EcgDataGetListener listener;
    /** Bytes received but not yet parsed (an unfinished frame, or bytes before a frame start). */
    private byte[] pending;
    private int pendingLen;
    /** True between setModle() and stopInit(): sample frames go to the listener. */
    private boolean dataMode;

    public EcgDataParser24(EcgDataGetListener listener) {
        this.listener = listener;
    }

    /**
     * 初始化：清空缓存，回到命令模式（采样数据不回调）。
     */
    public synchronized void EcgDataParserInit() {
        pending = new byte[32 * 1024];
        pendingLen = 0;
        dataMode = false;
    }

    /**
     * 进入采样模式：丢弃之前缓存的字节，之后的采样帧回调给监听器。
     */
    public synchronized void setModle() {
        if (pending == null) {
            pending = new byte[32 * 1024];
        }
        pendingLen = 0;
        dataMode = true;
    }

    /**
     * 停止：不再回调采样数据，清空缓存。
     */
    public synchronized void stopInit() {
        dataMode = false;
        pendingLen = 0;
    }

    public static byte[] PackEcgDeivceInfoCmd() {
        return packFrame(CMD_INFO, new byte[0]);
    }

    public static byte[] PackEcgDeivceStart() {
        return packFrame(CMD_START, new byte[0]);
    }

    public static byte[] PackEcgDeivceStop() {
        return packFrame(CMD_STOP, new byte[0]);
    }

    public static byte[] PackEcgDeviceCheck() {
        return packFrame(CMD_CHECK, new byte[0]);
    }

    private static byte[] packFrame(int type, byte[] payload) {
        byte[] frame = new byte[HEADER_SIZE + payload.length + 1];
        frame[0] = (byte) HEAD1;
        frame[1] = (byte) HEAD2;
        frame[2] = (byte) type;
        frame[3] = (byte) (payload.length & 0xFF);
        frame[4] = (byte) ((payload.length >> 8) & 0xFF);
        System.arraycopy(payload, 0, frame, HEADER_SIZE, payload.length);
        frame[frame.length - 1] = checksum(frame, 2, frame.length - 3);
        return frame;
    }

    /** XOR of len bytes of buf starting at off. */
    private static byte checksum(byte[] buf, int off, int len) {
        int x = 0;
        for (int i = off; i < off + len; i++) {
            x ^= buf[i];
        }
        return (byte) x;
    }

    /**
     * Length of a complete, valid frame starting at start, 0 if more bytes are needed, or -1 if
     * the bytes at start are not a frame.
     */
    private static int frameLength(byte[] buf, int start, int end) {
        if (end - start < 2) {
            return ((buf[start] & 0xFF) == HEAD1) ? 0 : -1;
        }
        if ((buf[start] & 0xFF) != HEAD1 || (buf[start + 1] & 0xFF) != HEAD2) {
            return -1;
        }
        if (end - start < HEADER_SIZE) {
            return 0;
        }
        int length = (buf[start + 3] & 0xFF) | ((buf[start + 4] & 0xFF) << 8);
        if (length > MAX_PAYLOAD) {
            return -1;
        }
        int total = HEADER_SIZE + length + 1;
        if (end - start < total) {
            return 0;
        }
        if (checksum(buf, start + 2, total - 3) != buf[start + total - 1]) {
            return -1;
        }
        return total;
    }

    /**
     * 解析设备信息回复。buf 是发出 INFO 命令后一次读到的全部字节；其中第一个有效的 0x81 帧的
     * 序列号保存为临时序列号。
     *
     * @return true 找到有效的设备信息
     */
    public boolean EcgParserCMDInfo(byte[] buf) {
        if (buf == null) {
            return false;
        }
        int i = 0;
        while (i < buf.length) {
            int len = frameLength(buf, i, buf.length);
            if (len <= 0) {
                i++;
                continue;
            }
            if ((buf[i + 2] & 0xFF) == REPLY_INFO) {
                String serial = parseSerial(buf, i + HEADER_SIZE, len - HEADER_SIZE - 1);
                if (serial != null) {
                    PreferUtils.getIntance().setTempSerialNo(serial);
                    return true;
                }
            }
            i += len;
        }
        return false;
    }

    private static String parseSerial(byte[] buf, int off, int len) {
        if (len < 1 || len > MAX_SERIAL_LENGTH) {
            return null;
        }
        for (int i = off; i < off + len; i++) {
            int c = buf[i] & 0xFF;
            if (c < 0x21 || c > 0x7E) {
                return null;
            }
        }
        return new String(buf, off, len, Charset.forName("US-ASCII"));
    }

    /**
     * 解析蓝牙读到的数据。len 字节可以在任意位置截断帧，未完成的部分留到下次调用。
     */
    public synchronized void EcgParserPacket(byte[] buf, int len) {
        if (buf == null || len <= 0) {
            return;
        }
        if (pending == null) {
            pending = new byte[32 * 1024];
        }
        if (pendingLen + len > pending.length) {
            byte[] bigger = new byte[Math.max(pending.length * 2, pendingLen + len)];
            System.arraycopy(pending, 0, bigger, 0, pendingLen);
            pending = bigger;
        }
        System.arraycopy(buf, 0, pending, pendingLen, len);
        pendingLen += len;

        int pos = 0;
        while (pos < pendingLen) {
            int frameLen = frameLength(pending, pos, pendingLen);
            if (frameLen < 0) {
                pos++;
                continue;
            }
            if (frameLen == 0) {
                break;
            }
            handleFrame(pending, pos, frameLen);
            pos += frameLen;
        }
        if (pos > 0) {
            System.arraycopy(pending, pos, pending, 0, pendingLen - pos);
            pendingLen -= pos;
        }
    }

    private void handleFrame(byte[] buf, int start, int frameLen) {
        int type = buf[start + 2] & 0xFF;
        int payloadOff = start + HEADER_SIZE;
        int payloadLen = frameLen - HEADER_SIZE - 1;
        switch (type) {
            case DATA_SAMPLES:
                if (dataMode && listener != null) {
                    deliverSamples(buf, payloadOff, payloadLen);
                }
                break;
            case REPLY_CHECK:
            case REPLY_INFO:
                // Replies to commands; in the sample stream they carry nothing to deliver.
                break;
            default:
                Log.w(TAG, "unknown frame type " + type);
                break;
        }
    }

    private void deliverSamples(byte[] buf, int off, int len) {
        if (len < SAMPLE_HEADER_SIZE) {
            return;
        }
        int flags = buf[off] & 0xFF;
        int leadOffMask = (buf[off + 1] & 0xFF) | ((buf[off + 2] & 0xFF) << 8);
        int samples = buf[off + 3] & 0xFF;
        if (len != SAMPLE_HEADER_SIZE + samples * BYTES_PER_GROUP || samples == 0) {
            Log.w(TAG, "sample frame of " + len + " bytes does not hold " + samples + " groups");
            return;
        }
        int[] voltages = new int[samples * LEAD_COUNT];
        int p = off + SAMPLE_HEADER_SIZE;
        for (int i = 0; i < voltages.length; i++) {
            // The third byte is taken signed, which extends the sign of the 24-bit value.
            voltages[i] = (buf[p] & 0xFF) | ((buf[p + 1] & 0xFF) << 8) | (buf[p + 2] << 16);
            p += 3;
        }
        boolean[] isLeadOff = new boolean[LEAD_COUNT];
        for (int i = 0; i < LEAD_COUNT; i++) {
            isLeadOff[i] = (leadOffMask & (1 << i)) != 0;
        }
        listener.GetEcgData(voltages, samples, isLeadOff, (flags & 0x01) != 0);
    }
}
