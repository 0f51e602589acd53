/*
 * Lays features out as Hop rows and back. schema, decodeRow and encodeRow all walk textFields in
 * the same fixed order, skipping blank names, and then walk the mappings in their iteration order.
 * The three therefore stay aligned only when they get the same options. Text fields carry JSON
 * text or plain strings, and mapped fields carry values converted to their Hop type.
 */
package ch.so.agi.hop.vector.core.geojson;

import com.atolcd.hop.gis.geometry.codec.JsonSupport;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Converts between features and Hop rows. */
public final class GeoJsonFeatureRows {
    private GeoJsonFeatureRows() {
    }

    /** The text fields in row order: geometry, fallback, properties, id and context. */
    private static List<String> textFields(GeoJsonFeatureOptions options) {
        return List.of(options.geometryField(), options.fallbackField(), options.propertiesField(),
                options.idField(), options.contextField());
    }

    /** Text fields with a name come first, then one typed field per mapping. */
    public static IRowMeta schema(GeoJsonFeatureOptions options) {
        IRowMeta meta = new RowMeta();
        for (String name : textFields(options)) {
            if (!name.isBlank()) {
                meta.addValueMeta(new ValueMetaString(name));
            }
        }
        // Mapped fields are added under their own Hop names, not under the property key; mapping
        // 'n' to ValueMetaInteger("count") yields a field named count.
        options.mappings().values().forEach(meta::addValueMeta);
        return meta;
    }

    public static void validateEncodingSchema(IRowMeta rowMeta, GeoJsonFeatureOptions options) {
        // Only the names are checked, not types or positions. encodeRow looks fields up by name,
        // so the input fields may come in any order.
        for (String name : schema(options).getFieldNames()) {
            if (rowMeta.indexOfValue(name) < 0) {
                throw new IllegalArgumentException("Input field '" + name + "' not found");
            }
        }
    }

    public static Object[] decodeRow(GeoJsonFeature feature, GeoJsonFeatureOptions options) throws IOException {
        List<Object> row = new ArrayList<>();
        List<String> names = textFields(options);
        Object[] values = {feature.geometry(), feature.fallback(), feature.properties(), feature.id(),
                feature.context()};
        for (int i = 0; i < values.length; i++) {
            if (!names.get(i).isBlank()) {
                // values and names share their indexes, so the geometry is kept only when
                // geometryField is named, and the same holds for the other four.
                row.add(text(values[i]));
            }
        }
        // A feature without properties still fills one slot per mapping, all of them null.
        Map<String, Object> properties = feature.properties() == null ? Map.of() : feature.properties();
        for (Map.Entry<String, IValueMeta> mapping : options.mappings().entrySet()) {
            Object value = properties.get(mapping.getKey());
            // A JSON number becomes a Long or a Double according to the field type, so 3.7 becomes
            // 3 for an integer field. A non-number for a numeric field fails with
            // ClassCastException. Every other type gets text, so [1,2] becomes "[1,2]".
            row.add(value == null ? null : switch (mapping.getValue().getType()) {
                case IValueMeta.TYPE_INTEGER -> ((Number) value).longValue();
                case IValueMeta.TYPE_NUMBER -> ((Number) value).doubleValue();
                case IValueMeta.TYPE_BOOLEAN -> (Boolean) value;
                default -> text(value);
            });
        }
        return row.toArray();
    }

    /** Strings stay as they are; any other JSON value becomes compact JSON text. */
    private static String text(Object value) throws IOException {
        return value == null || value instanceof String ? (String) value : JsonSupport.stringify(value);
    }

    @SuppressWarnings("unchecked")
    public static GeoJsonFeature encodeRow(IRowMeta rowMeta, Object[] row, GeoJsonFeatureOptions options)
            throws Exception {
        Object parsed = parse(rowMeta, row, options.propertiesField());
        // The properties JSON must be an object. An empty or unnamed field starts an empty map, so
        // mapped values are still written.
        Map<String, Object> properties = parsed == null ? new LinkedHashMap<>() : (Map<String, Object>) parsed;
        // A mapped field's value wins over the same property in the properties JSON.
        for (Map.Entry<String, IValueMeta> mapping : options.mappings().entrySet()) {
            // The row value is put as is, null included, so a null mapped field writes an explicit
            // null property such as 'b':null.
            properties.put(mapping.getKey(), row[rowMeta.indexOfValue(mapping.getValue().getName())]);
        }
        // The id is read as text, so a row id of "7" is written as the string "7".
        return new GeoJsonFeature(rowMeta.getString(row, options.idField(), null),
                parse(rowMeta, row, options.geometryField()), parse(rowMeta, row, options.fallbackField()),
                properties, rowMeta.getString(row, options.contextField(), null));
    }

    /** A blank field name or an empty value gives null. */
    private static Object parse(IRowMeta rowMeta, Object[] row, String field) throws Exception {
        String json = rowMeta.getString(row, field, null);
        return json == null || json.isBlank() ? null : JsonSupport.parse(json);
    }
}
