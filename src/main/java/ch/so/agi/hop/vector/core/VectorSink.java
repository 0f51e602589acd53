/*
 * Output counterpart of VectorSource: rows go in through write, in order, until finish.
 */
package ch.so.agi.hop.vector.core;

public interface VectorSink extends AutoCloseable {
    boolean write(Object[] row) throws Exception;

    /** Completes the output; closing without finishing abandons it. */
    void finish() throws Exception;
}
