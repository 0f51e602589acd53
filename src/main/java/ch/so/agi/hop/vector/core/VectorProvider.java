/*
 * Entry point for one format: it lists layers, opens a source for reading and creates a sink for
 * writing.
 */
package ch.so.agi.hop.vector.core;

import java.util.List;

public interface VectorProvider {
    VectorFormat format();

    List<LayerSchema> layers(ReadRequest request);

    VectorSource open(ReadRequest request);

    VectorSink create(WriteRequest request) throws Exception;
}
