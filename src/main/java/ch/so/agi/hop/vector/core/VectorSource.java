/*
 * Yields a layer's rows in order, laid out as schema's row layout says.
 */
package ch.so.agi.hop.vector.core;

public interface VectorSource extends AutoCloseable {
    LayerSchema schema();

    /** Gives the next row, or null at the end. */
    Object[] read() throws Exception;
}
