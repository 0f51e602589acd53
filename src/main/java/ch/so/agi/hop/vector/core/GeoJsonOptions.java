/*
 * Bundles the GeoJSON feature options with an overwrite flag. defaults() gives plain RFC 7946 with
 * the geometry, properties, id and context fields, no fallback field, no flags and no mappings.
 */
package ch.so.agi.hop.vector.core;

import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureOptions;

import java.util.Map;

public record GeoJsonOptions(GeoJsonFeatureOptions features, boolean overwrite) implements FormatOptions {
    public static GeoJsonOptions defaults() {
        return new GeoJsonOptions(new GeoJsonFeatureOptions(GeoJsonFeatureOptions.Profile.RFC7946,
                "geometry", "", "properties", "id", "context", false, false, false, Map.of()), false);
    }
}
