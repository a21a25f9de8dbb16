/*
 * Counts bytes passed to it and discards them, letting callers measure how large some output would
 * be without storing it.
 */
package vn.zenderix.JDBCReport;

import java.io.OutputStream;

class CountingOutputStream extends OutputStream {
    
    private long _total;

    public CountingOutputStream() {
        super();
    }

    @Override
    public void write(int b) {
        // Each write only adds to the running total; no bytes are kept, so there is nothing to
        // flush or close.
        ++ _total;
    }

    @Override
    public void write(byte[] b) {
        _total += b.length;
    }

    @Override
    public void write(byte[] b, int offset, int len) {
        _total += len;
    }
 
    public long getTotalSize() {
        return _total;
    }
}
