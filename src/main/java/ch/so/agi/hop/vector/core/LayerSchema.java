/*
 * One layer's name, geometry field, geometry description and Hop row layout.
 */
package ch.so.agi.hop.vector.core;

import org.apache.hop.core.row.IRowMeta;

public record LayerSchema(String name, String geometryField, GeometrySchema geometry, IRowMeta rowMeta) {
}
