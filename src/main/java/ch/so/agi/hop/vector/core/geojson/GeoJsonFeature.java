package ch.so.agi.hop.vector.core.geojson;

import java.util.Map;

/** One feature; geometries are GeoJSON objects and the context is the root metadata as JSON text. */
public record GeoJsonFeature(Object id, Object geometry, Object fallback, Map<String, Object> properties,
                             String context) {
}
