/*
 * Turns parsed GeoJSON Feature maps into GeoJsonFeature records and back, passing every geometry
 * through dropZ, dropM and emptyToNull on the way. Under the JSON-FG profile it swaps place and
 * geometry, so the record's geometry always holds the primary geometry and fallback holds the
 * secondary one. A feature's context travels as JSON text: rootMetadata parses it, encodeObject
 * merges it into a standalone Feature, and validateCollection checks conformsTo on a collection
 * root. The class keeps no state, so one instance can serve any number of calls.
 */
package ch.so.agi.hop.vector.core.geojson;

import com.atolcd.hop.gis.geometry.codec.JsonSupport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Converts between GeoJSON Feature objects and features, applying the feature options. */
public final class GeoJsonFeatureCodec {
    private static final String JSONFG_CORE = "http://www.opengis.net/spec/json-fg-1/1.0/conf/core";

    @SuppressWarnings("unchecked")
    public GeoJsonFeature decode(String json, GeoJsonFeatureOptions options, String context) throws IOException {
        // Anything that is not a JSON object of type Feature is refused, for example a bare Point
        // or a FeatureCollection.
        if (!(JsonSupport.parse(json) instanceof Map<?, ?> object) || !"Feature".equals(object.get("type"))) {
            throw new IOException("Expected a GeoJSON Feature");
        }
        Object geometry = object.get("geometry");
        Object fallback = null;
        // Under JSON-FG a non-null place is the geometry, and geometry is its fallback.
        if (jsonFg(options) && object.get("place") != null) {
            fallback = geometry;
            geometry = object.get("place");
        }
        // Geometry and fallback both pass through geometry(), so the flags apply to both.
        // properties is passed on as found and may be null.
        return new GeoJsonFeature(object.get("id"), geometry(geometry, options), geometry(fallback, options),
                (Map<String, Object>) object.get("properties"), context);
    }

    /** A standalone Feature carries its context members itself; in a collection they go to the root. */
    public Map<String, Object> encodeObject(GeoJsonFeature feature, GeoJsonFeatureOptions options,
                                            boolean standalone) throws IOException {
        // Context members go in first, so the type, id, geometry and properties put below
        // overwrite any members of the same name.
        Map<String, Object> object = new LinkedHashMap<>(standalone ? rootMetadata(feature, options) : Map.of());
        object.put("type", "Feature");
        if (feature.id() != null) {
            object.put("id", feature.id());
        }
        Object geometry = geometry(feature.geometry(), options);
        Object fallback = geometry(feature.fallback(), options);
        if (jsonFg(options)) {
            // With a fallback, place gets the primary geometry and geometry gets the fallback.
            // Without a fallback, place is written as null and geometry gets the primary one,
            // which decode reads back the same way.
            object.put("place", fallback == null ? null : geometry);
            object.put("geometry", fallback == null ? geometry : fallback);
        } else {
            object.put("geometry", geometry);
        }
        object.put("properties", feature.properties());
        return object;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> rootMetadata(GeoJsonFeature feature, GeoJsonFeatureOptions options)
            throws IOException {
        String context = feature.context();
        // A null or blank context gives an empty map; non-blank text is expected to parse to a
        // JSON object.
        return context == null || context.isBlank() ? Map.of() : (Map<String, Object>) JsonSupport.parse(context);
    }

    public void validateCollection(Map<String, Object> root, GeoJsonFeatureOptions options) throws IOException {
        Object conformsTo = root.get("conformsTo");
        // A missing conformsTo passes under RFC 7946, but a present one must be a list; for
        // example, the string 'x' is refused.
        if (conformsTo != null && !(conformsTo instanceof List)) {
            throw new IOException("conformsTo must be an array");
        }
        // Under JSON-FG the list must contain the core class, so a collection without conformsTo
        // fails as well.
        if (jsonFg(options) && !(conformsTo instanceof List<?> classes && classes.contains(JSONFG_CORE))) {
            throw new IOException("A JSON-FG collection must conform to " + JSONFG_CORE);
        }
    }

    private static boolean jsonFg(GeoJsonFeatureOptions options) {
        return options.profile() == GeoJsonFeatureOptions.Profile.JSONFG10;
    }

    /** Applies dropZ and dropM to every position; with emptyToNull an empty geometry becomes null. */
    @SuppressWarnings("unchecked")
    private static Object geometry(Object value, GeoJsonFeatureOptions options) {
        if (!(value instanceof Map<?, ?> map)) {
            return value;
        }
        // Works on a copy, so the caller's map is left unchanged.
        Map<String, Object> geometry = new LinkedHashMap<>((Map<String, Object>) map);
        if (geometry.get("geometries") instanceof List<?> members) {
            // Members are cleaned recursively. Those that became null under emptyToNull are
            // dropped, so a collection whose members are all empty ends up empty itself.
            geometry.put("geometries", members.stream().map(member -> geometry(member, options))
                    .filter(Objects::nonNull).toList());
        }
        geometry.computeIfPresent("coordinates", (key, coordinates) -> positions(coordinates, options));
        // Emptiness is judged after the rewriting: a GeometryCollection by its geometries, any
        // other type by its coordinates. A missing or non-list entry counts as empty.
        Object parts = geometry.get("GeometryCollection".equals(map.get("type")) ? "geometries" : "coordinates");
        boolean empty = !(parts instanceof List<?> list) || list.isEmpty();
        return options.emptyToNull() && empty ? null : geometry;
    }

    private static Object positions(Object coordinates, GeoJsonFeatureOptions options) {
        if (!(coordinates instanceof List<?> list)) {
            return coordinates;
        }
        // A list whose first element is not a number is a nesting level and is recursed into; an
        // empty list stays empty.
        if (list.isEmpty() || !(list.get(0) instanceof Number)) {
            return list.stream().map(child -> positions(child, options)).toList();
        }
        // A position: the fourth ordinate is M, the third Z.
        List<Object> position = new ArrayList<>(list);
        // M is removed first so that Z stays at index 2. With both flags set, [1,2,3,4] loses
        // index 3 and then index 2, giving [1,2]. [5,6,7] only loses the 7, to dropZ.
        if (options.dropM() && position.size() > 3) {
            position.remove(3);
        }
        if (options.dropZ() && position.size() > 2) {
            position.remove(2);
        }
        return position;
    }
}
