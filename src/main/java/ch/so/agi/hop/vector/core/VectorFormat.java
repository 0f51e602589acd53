/*
 * The formats a provider can declare; GeoJSON is the only one.
 */
package ch.so.agi.hop.vector.core;

public enum VectorFormat {
    GEOJSON
}
