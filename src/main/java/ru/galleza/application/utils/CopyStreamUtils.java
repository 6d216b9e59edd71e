/*
 * Copies bytes to an OutputStream through a buffer, either from a RandomAccessFile's current
 * position to its end or from an InputStream until it returns -1. Both methods flush the output
 * but never close it, and they close the source in finally. IOExceptions are printed rather than
 * rethrown, so a partial copy still returns normally.
 */
package ru.galleza.application.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class CopyStreamUtils {
    public static void copyCustom(final RandomAccessFile raf, final OutputStream os) {
        final BufferedOutputStream bos = new BufferedOutputStream(os);
        try {
            // Reads up to 2048 bytes per pass; the last pass may return fewer, so only bytesRead
            // bytes are written.
            final byte[] buffer = new byte[2048];
            int bytesRead;
            while ((bytesRead = raf.read(buffer)) != -1) {
                bos.write(buffer, 0, bytesRead);
                // stop once the end of the file was reached
                if (raf.getFilePointer() >= raf.length()) {
                    break;
                }
            }
            bos.flush();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                raf.close();
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void copy(final InputStream is, final OutputStream os) {
        final BufferedInputStream bis = new BufferedInputStream(is);
        final BufferedOutputStream bos = new BufferedOutputStream(os);
        try {
            int b;
            // Copies one byte at a time while the buffered wrappers batch the underlying reads and
            // writes.
            while ((b = bis.read()) != -1) {
                bos.write(b);
            }
            bos.flush();
        } catch (final IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                bis.close();
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
