package ch.so.agi.hop.vector.core;

/** The geometry description of a layer; GeoJSON declares none. */
public record GeometrySchema() {
}
