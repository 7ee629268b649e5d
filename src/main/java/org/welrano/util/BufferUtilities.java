package org.welrano.util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.security.MessageDigest;

import org.welrano.rcp.Activator;
import org.welrano.rcp.ErrorDialog;
import org.welrano.threads.ThreadUtilities;
import org.welrano.weakrefs.AutoDisposer;

/**
 * Utility class for direct buffer use. Mainly for
 * better handling and debug of exceptions.
 */
public class BufferUtilities {
    
    private static long lastWarning = 0;
    private static final int WARNING_INTERVAL_MINS = 5;
    
    private static final int UNMAP_TRIES = 100;
    
    /**
     * Either method may be null when the running JVM does not expose it; forceUnmap then falls
     * back to waiting for garbage collection.
     */
    private static final Method cleanerMethod = loadMethod("sun.nio.ch.DirectBuffer", "cleaner");
    private static final Method cleanMethod = loadMethod("jdk.internal.ref.Cleaner", "clean");
    
    private static Method loadMethod(String className, String methodName) {
        try {
            Class<?> cls = Class.forName(className);
            Method m = cls.getMethod(methodName);
            m.setAccessible(true);
            return m;
        } catch (Throwable e) {
            // Failure is only logged so class loading still succeeds.
            Activator.getDefault().log.warning("Method " + className + "." + methodName + "() not found. Fallback will be used to unmap files.");
        }
        return null;
    }
    
    public static ByteBuffer allocateDirect(int length) {
        try {
            ByteBuffer result = ByteBuffer.allocateDirect(length);
            result.order(ByteOrder.nativeOrder());
            return result;
        } catch (Throwable e) {
            long now = System.currentTimeMillis();
            // At most one dialog per interval; lastWarning is the time of the last dialog.
            if (now - lastWarning > WARNING_INTERVAL_MINS * 60 * 1000) {
                lastWarning = now;
                ErrorDialog.showErrorDialog("Out of memory (" + e.getClass().getName() + " : " + e.getMessage() + "). "
                        + "Restart and try to work with a smaller scene."
                        + "This warning will not be shown again for " + WARNING_INTERVAL_MINS + " minutes.");
            } else {
                // don't open too many dialogs
                Activator.getDefault().log.info("Supressed a ByteBuffer.allcoateDirect() failure popup");
            }
            // The error is still thrown after reporting, so callers see the original failure.
            throw e;
        }
    }
    
    /**
     * Copies bytes from one buffer to another. The limit of the source
     * buffer is reset to its capacity afterwards.
     */
    public static void arraycopy(ByteBuffer src, int srcOffset, ByteBuffer dest, int destOffset, int length) {
        // Copying through a temporary array is needed when source and destination are the same
        // buffer, since put(ByteBuffer) rejects a buffer as its own source. clear() first so the
        // offsets are not cut by an earlier limit.
        if (src == dest) {
            src.clear();
            byte[] copy = new byte[length];
            src.position(srcOffset);
            src.get(copy, 0, length);
            dest.position(destOffset);
            dest.put(copy, 0, length);
        } else {
            src.position(srcOffset);
            src.limit(srcOffset + length);
            dest.position(destOffset);
            dest.put(src);
            // Leaves the source limit at capacity, not its earlier value.
            src.limit(src.capacity());
        }
    }
    
    public static void fill(ByteBuffer buffer, int offset, int length, byte val) {
        // Advances the buffer position by length; nothing is written when length is zero or
        // negative.
        buffer.position(offset);
        while (length-- > 0) {
            buffer.put(val);
        }
    }
    
    /**
     * Get a byte array from a ByteBuffer. Do so as optimal as possible.
     * @param data the buffer to get the byte array from. Can't be null. The whole buffer content will be returned.
     * @return byte[] containing the bytes from whole buffer. No copy if the buffer
     * has an accessible backing array.
     */
    public static byte[] toByteArray(ByteBuffer data) {
        return toByteArray(data, 0, data.capacity());
    }
    
    public static byte[] toByteArray(ByteBuffer data, int offset, int length) {
        // optimization to avoid copy
        if (data.hasArray() && offset == 0 && length == data.capacity()) {
            return data.array();
        }
        
        byte[] result = new byte[length];
        // clear() resets the limit so any offset within capacity can be read; position ends at
        // offset + length.
        data.clear();
        data.position(offset);
        data.get(result);
        return result;
    }
    
    /**
     * Calculate the md5 hash of all the bytes in the buffer.
     */
    public static byte[] md5(ByteBuffer data) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // rewind() makes the hash cover from the start up to the current limit, not only the
            // remaining bytes.
            data.rewind();
            md5.update(data);
            return md5.digest();
        } catch (Throwable x) {
            // Any failure, including a missing algorithm, yields null.
            return null;
        }
    }
    
    /**
     * Calculate the sha1 hash of all the bytes in the buffer.
     */
    public static byte[] sha1(ByteBuffer data) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            data.rewind();
            sha1.update(data);
            return sha1.digest();
        } catch (Throwable x) {
            return null;
        }
    }
    
    /**
     * Unmap a MappedByteBuffer so that the mapped file can be saved or deleted.
     * Uses the internal cleaner if available, otherwise waits for the buffer
     * to be garbage collected.
     * @param mappedFile to track context
     * @param mappedBufferRef
     * @return true if successfully unmapped, false otherwise
     */
    public static boolean forceUnmap(File mappedFile, WeakReference<MappedByteBuffer> mappedBufferRef) {
        try {
        	MappedByteBuffer mappedBuffer = mappedBufferRef.get();
            // clean-up for java version 9+ and above
            if (mappedBuffer != null && cleanerMethod != null && cleanMethod != null) {
                Object cleaner = cleanerMethod.invoke(mappedBuffer);
                if (cleaner != null) {
                    cleanMethod.invoke(cleaner);
                    return true;
                }
            }
        } catch (Exception exp) {
            Activator.getDefault().log.warning("Failed to unmap " + mappedFile.getAbsolutePath() + " with cleaner", exp);
        }
        
        // Fallback: the mapping is released only once the buffer is collected, so the GC is
        // requested for up to 100 rounds of 50 ms each.
        int tries = UNMAP_TRIES;
        while (tries-- > 0 && mappedBufferRef.get() != null) {
            AutoDisposer.runGC();
            ThreadUtilities.sleep(50);
        }
        // The buffer still referenced after the last round is the timeout.
        if (mappedBufferRef.get() != null) {
            Activator.getDefault().log.warning("Unable to unmap " + mappedFile.getAbsolutePath() + ", probably save and delete may not work");
            return false;
        }
        return true;
    }
    
}
