package com.selbetor.model.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP of the ECG lead bytes (ECGData keeps each lead gzip-compressed).
 */
public class ZipUtil {

    public static byte[] gZip(byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            gzip.close();
        } catch (IOException e) {
            // not reached for an in-memory stream
            throw new IllegalStateException(e);
        }
        return bos.toByteArray();
    }

    /**
     * The unpacked bytes; null or data that is not gzip gives an empty array.
     */
    public static byte[] unGZip(byte[] data) {
        if (data == null || data.length == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data));
            byte[] buf = new byte[4096];
            int n;
            while ((n = gzip.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            gzip.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
        return bos.toByteArray();
    }
}
