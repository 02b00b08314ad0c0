/*
 * Passes each write and flush to every wrapped stream in array order; if one stream throws, the
 * streams after it miss that call.
 */
package com.garsaza.prbuilder;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes what it gets to each of the streams it was given
 */
public class MultiOutputStream extends OutputStream {

    private final OutputStream[] streams;

    /**
     * The varargs array is stored as given, not copied; with no streams, every call does nothing.
     */
    public MultiOutputStream(OutputStream... streams) {
        this.streams = streams;
    }

    @Override
    public void write(int b) throws IOException {
        for (OutputStream stream : streams) stream.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (OutputStream stream : streams) stream.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        for (OutputStream stream : streams) stream.flush();
    }
}
