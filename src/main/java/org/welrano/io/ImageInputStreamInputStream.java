/*
 * Adapts an ImageInputStream to the InputStream API by forwarding each read, mark, reset and close
 * call to the wrapped stream.
 */
package org.welrano.io;

import java.io.IOException;
import java.io.InputStream;

import javax.imageio.stream.ImageInputStream;

/**
 * InputStream reading from an ImageInputStream.
 */
public class ImageInputStreamInputStream extends InputStream {
    private ImageInputStream imageInput;
    
    public ImageInputStreamInputStream(ImageInputStream imageInput) {
        this.imageInput = imageInput;
    }
    @Override
    public int read() throws IOException {
        return imageInput.read();
    }
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return imageInput.read(b, off, len);
    }
    @Override
    public int read(byte[] b) throws IOException {
        return imageInput.read(b);
    }
    @Override
    public boolean markSupported() {
        return true;
    }
    @Override
    public synchronized void reset() throws IOException {
        // Returns to the most recent mark and pops it from the stream's mark stack, so each reset
        // matches one earlier mark.
        imageInput.reset();
    }
    @Override
    public synchronized void mark(int readlimit) {
        // ImageInputStream marks take no read limit, so readlimit is ignored and any number of
        // bytes may be read before reset.
        imageInput.mark();
    }
    @Override
    public void close() throws IOException {
        imageInput.close();
    }
}
