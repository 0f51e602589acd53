/*
 * Settings for mapping features to rows: the profile, the names of the five text fields, three
 * geometry flags and the typed property mappings. The mappings' iteration order fixes the order of
 * the typed fields in every row.
 */
package ch.so.agi.hop.vector.core.geojson;

import ch.so.agi.hop.vector.core.FormatOptions;

import org.apache.hop.core.row.IValueMeta;

import java.util.Map;

/**
 * Field names are blank when the field is not wanted. Mappings take a property name to the typed
 * Hop field that holds it.
 */
public record GeoJsonFeatureOptions(Profile profile, String geometryField, String fallbackField,
                                    String propertiesField, String idField, String contextField,
                                    boolean dropZ, boolean dropM, boolean emptyToNull,
                                    Map<String, IValueMeta> mappings) implements FormatOptions {
    public enum Profile {
        /** Plain GeoJSON. */
        RFC7946,
        /** JSON-FG 1.0: place holds the geometry, geometry the fallback. */
        JSONFG10
    }
}
