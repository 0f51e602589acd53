/*
 * Reads and writes GeoJSON vector data through the VectorProvider contract. Reading scans the file
 * once to load every root member except the features array, then either returns a lone Feature as
 * one row or opens a second reader that streams the features array one element at a time. Each
 * feature is turned into a row by GeoJsonFeatureCodec and GeoJsonFeatureRows, with the
 * collection's root metadata passed along as a JSON context string. Writing streams features into
 * a staged file and gathers root metadata across rows. finish then appends that metadata after the
 * features array and publishes the stage.
 */
package ch.so.agi.hop.vector.formats.geojson;

import ch.so.agi.hop.vector.core.FormatOptions;
import ch.so.agi.hop.vector.core.GeoJsonOptions;
import ch.so.agi.hop.vector.core.LayerSchema;
import ch.so.agi.hop.vector.core.ReadRequest;
import ch.so.agi.hop.vector.core.StagedVectorFile;
import ch.so.agi.hop.vector.core.VectorFormat;
import ch.so.agi.hop.vector.core.VectorProvider;
import ch.so.agi.hop.vector.core.VectorSink;
import ch.so.agi.hop.vector.core.VectorSource;
import ch.so.agi.hop.vector.core.WriteRequest;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFeature;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureCodec;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureOptions;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureRows;

import com.atolcd.hop.gis.geometry.codec.JsonSupport;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class GeoJsonProvider implements VectorProvider {
    @Override
    public VectorFormat format() {
        return VectorFormat.GEOJSON;
    }

    @Override
    public List<LayerSchema> layers(ReadRequest request) {
        // The one layer is named "features", and its schema comes from the options alone, so
        // listing layers never opens the file.
        return List.of(schema(request, readOptions(request)));
    }

    @Override
    public VectorSource open(ReadRequest request) {
        // A non-blank CRS override is refused before any file is read.
        if (!request.crsOverride().isBlank()) {
            throw new IllegalArgumentException(
                    "GeoJSON uses its declared CRS; use an explicit Geometry Converter CRS assignment instead");
        }
        return new Source(request, readOptions(request));
    }

    /**
     * A non-blank geometry field on the request replaces only the geometry field of the configured
     * feature options, and every other option is copied. For example, configured field "geometry"
     * with request field "geom" gives the same options with "geom".
     */
    private static GeoJsonFeatureOptions readOptions(ReadRequest request) {
        GeoJsonFeatureOptions original = options(request.options()).features();
        return request.geometryField().isBlank()
                ? original
                : new GeoJsonFeatureOptions(original.profile(), request.geometryField(),
                original.fallbackField(), original.propertiesField(), original.idField(),
                original.contextField(), original.dropZ(), original.dropM(), original.emptyToNull(),
                original.mappings());
    }

    @Override
    public VectorSink create(WriteRequest request) throws Exception {
        // Encoding needs the upstream row layout, so a missing rowMeta fails here, and the schema
        // check runs before Sink creates any staged file.
        if (request.rowMeta() == null) {
            throw new IllegalArgumentException("Upstream schema unavailable");
        }
        GeoJsonOptions settings = options(request.options());
        GeoJsonFeatureRows.validateEncodingSchema(request.rowMeta(), settings.features());
        return new Sink(request, settings);
    }

    private static GeoJsonOptions options(FormatOptions options) {
        // GeoJsonOptions are used as given, bare feature options are wrapped with the flag false,
        // and anything else, including null, falls back to the defaults.
        if (options instanceof GeoJsonOptions json) {
            return json;
        }
        if (options instanceof GeoJsonFeatureOptions feature) {
            return new GeoJsonOptions(feature, false);
        }
        return GeoJsonOptions.defaults();
    }

    private static LayerSchema schema(ReadRequest request, GeoJsonFeatureOptions options) {
        return new LayerSchema("features", options.geometryField(), null,
                GeoJsonFeatureRows.schema(options));
    }

    /**
     * Reads lazily: the first read scans the root. cursor is set only for a FeatureCollection, and
     * singleRead records that a row was returned or the end was reported, which ends
     * single-Feature reading and suppresses a repeated empty-collection warning.
     */
    private static final class Source implements VectorSource {
        private final ReadRequest request;
        private final GeoJsonFeatureOptions options;
        private final LayerSchema schema;
        private final GeoJsonFeatureCodec codec = new GeoJsonFeatureCodec();
        private FeatureCursor cursor;
        private Map<String, Object> root;
        private String context;
        private boolean started;
        private boolean singleRead;
        private boolean closed;

        Source(ReadRequest request, GeoJsonFeatureOptions options) {
            this.request = request;
            this.options = options;
            this.schema = GeoJsonProvider.schema(request, options);
        }

        @Override
        public LayerSchema schema() {
            return schema;
        }

        @Override
        public Object[] read() throws Exception {
            if (closed) {
                return null;
            }
            // Cancellation is checked once per read call, before any parsing.
            StagedVectorFile.checkCancelled();
            if (!started) {
                started = true;
                root = scanRoot(request);
                Object type = root.get("type");
                if ("FeatureCollection".equals(type)) {
                    codec.validateCollection(root, options);
                    // The context is every root member except type and bbox, serialized once and
                    // handed to the decoding of every feature.
                    Map<String, Object> metadata = new LinkedHashMap<>(root);
                    metadata.remove("type");
                    metadata.remove("bbox");
                    context = JsonSupport.stringify(metadata);
                    // The cursor opens the file again, independently of the scan that produced
                    // root.
                    cursor = new FeatureCursor(request);
                } else if (!"Feature".equals(type)) {
                    throw new IOException(
                            "Expected a Feature or FeatureCollection; use Geometry Converter for a geometry object");
                }
            }
            Map<String, Object> feature;
            // For a single Feature the root map itself is the only feature, and the second call
            // returns null.
            if (cursor == null) {
                if (singleRead) return null;
                singleRead = true;
                feature = root;
            } else {
                feature = cursor.read();
            }
            if (feature == null) {
                // Reaching the end with singleRead still false means the collection produced no
                // rows. Members other than type, conformsTo and bbox would then be lost, so a
                // warning is raised. For example,
                // {"type":"FeatureCollection","features":[],"name":"x"} warns because of "name";
                // features itself is never in root.
                if (!singleRead && root.keySet().stream().anyMatch(key -> !Set.of("type", "conformsTo", "bbox").contains(key))) {
                    request.diagnostics().warning("", "empty-collection-context",
                            "An empty collection has no feature rows to carry its root metadata; retain the source document separately");
                }
                // Marks the end so that later calls return null without repeating the warning; the
                // cursor keeps returning null once ended.
                singleRead = true;
                return null;
            }
            singleRead = true;
            // Each parsed feature map is serialized back to JSON text because the codec decodes
            // from text.
            return GeoJsonFeatureRows.decodeRow(
                    codec.decode(JsonSupport.stringify(feature), options, context), options);
        }

        @Override
        public void close() throws Exception {
            // Later read calls return null; only the cursor holds an open reader, since scanRoot
            // closes its own.
            closed = true;
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * First pass over the whole file: the features array is skipped without being kept, while
     * every other root member is parsed into memory in file order. It also rejects anything after
     * the root object.
     */
    private static Map<String, Object> scanRoot(ReadRequest request) throws Exception {
        Map<String, Object> result = new LinkedHashMap<>();
        boolean features = false;
        long metadataSize = 0L;
        try (JsonSupport.JsonReader reader = JsonSupport.open(Files.newBufferedReader(request.file(), StandardCharsets.UTF_8))) {
            require(reader.next(), JsonSupport.Token.START_OBJECT, "Expected JSON object");
            JsonSupport.Token token;
            while ((token = reader.next()) != JsonSupport.Token.END_OBJECT) {
                require(token, JsonSupport.Token.PROPERTY_NAME, "Expected root property");
                String key = reader.name();
                token = reader.next();
                if ("features".equals(key)) {
                    require(token, JsonSupport.Token.START_ARRAY, "features must be an array");
                    features = true;
                    reader.skipValue();
                } else {
                    Object value = reader.readValue();
                    // The size is counted as the characters of the serialized key and value, not
                    // bytes on disk.
                    metadataSize += JsonSupport.stringify(key).length()
                            + JsonSupport.stringify(value).length();
                    // 64 MiB limit on the root metadata kept in memory
                    if (metadataSize > 67108864L) {
                        throw new IOException("GeoJSON root metadata exceeds 64 MiB");
                    }
                    result.put(key, value);
                }
                StagedVectorFile.checkCancelled();
            }
            // Any token after the root's closing brace counts as trailing data.
            if (reader.next() != null) {
                throw new IOException("Trailing JSON data");
            }
        }
        // type must be FeatureCollection exactly when a features array exists. For example,
        // {"type":"Feature","features":[]} and {"type":"FeatureCollection"} both fail.
        if ("FeatureCollection".equals(result.get("type")) != features) {
            throw new IOException("FeatureCollection requires a features array; Feature must not have one");
        }
        return result;
    }

    private static void require(JsonSupport.Token actual, JsonSupport.Token expected, String message)
            throws IOException {
        if (actual != expected) {
            throw new IOException(message);
        }
    }

    /**
     * A separate reader positioned just inside the features array that yields one element per
     * read. ended keeps it from reading past the closing bracket once the array is finished.
     */
    private static final class FeatureCursor implements AutoCloseable {
        private final JsonSupport.JsonReader reader;
        private boolean ended;

        FeatureCursor(ReadRequest request) throws Exception {
            reader = JsonSupport.open(Files.newBufferedReader(request.file(), StandardCharsets.UTF_8));
            // Positioning failures close the reader before rethrowing, because the caller never
            // receives a cursor it could close.
            try {
                require(reader.next(), JsonSupport.Token.START_OBJECT, "Expected root object");
                JsonSupport.Token token;
                while ((token = reader.next()) != JsonSupport.Token.END_OBJECT) {
                    require(token, JsonSupport.Token.PROPERTY_NAME, "Expected root property");
                    String key = reader.name();
                    token = reader.next();
                    if ("features".equals(key)) {
                        require(token, JsonSupport.Token.START_ARRAY, "Expected features array");
                        return;
                    }
                    // Members before features are skipped whatever they hold, so metadata may
                    // precede the array.
                    reader.skipValue();
                }
                throw new IOException("Missing features array");
            } catch (Exception | Error exception) {
                reader.close();
                throw exception;
            }
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> read() throws Exception {
            if (ended) return null;
            JsonSupport.Token token = reader.next();
            if (token == JsonSupport.Token.END_ARRAY) {
                ended = true;
                return null;
            }
            // Every array element must be an object; a null, number or nested array element fails
            // here.
            require(token, JsonSupport.Token.START_OBJECT, "Feature array element must be an object");
            return (Map<String, Object>) reader.readValue();
        }

        @Override
        public void close() throws Exception {
            reader.close();
        }
    }

    /**
     * Writes features straight into a staged file and holds root metadata in memory until finish.
     * The finished, closed and failed flags block further writes once output ends or an error
     * occurs.
     */
    private static final class Sink implements VectorSink {
        private final WriteRequest request;
        private final GeoJsonFeatureOptions options;
        private final GeoJsonFeatureCodec codec = new GeoJsonFeatureCodec();
        private final StagedVectorFile stage;
        private final BufferedWriter writer;
        private final Map<String, Object> metadata = new LinkedHashMap<>();
        private boolean first = true;
        private boolean finished;
        private boolean closed;
        private boolean failed;

        Sink(WriteRequest request, GeoJsonOptions options) throws Exception {
            this.request = request;
            this.options = options.features();
            this.stage = new StagedVectorFile(request.file(), options.overwrite());
            BufferedWriter candidate = null;
            // If opening or the header write fails, the writer and stage are closed before
            // rethrowing, so no half-created stage is left open.
            try {
                candidate = Files.newBufferedWriter(stage.file, StandardCharsets.UTF_8);
                // The array and root object stay open; finish closes them once all metadata is
                // known.
                candidate.write("{\"type\":\"FeatureCollection\",\"features\":[");
                writer = candidate;
            } catch (Exception | Error exception) {
                if (candidate != null) {
                    candidate.close();
                }
                stage.close();
                throw exception;
            }
        }

        @Override
        public boolean write(Object[] row) throws Exception {
            // A failed write may have left partial text, so the sink refuses all further writes
            // after it.
            if (finished || closed || failed) {
                throw new IOException("GeoJSON output is closed");
            }
            try {
                request.checkCancelled();
                GeoJsonFeature feature = GeoJsonFeatureRows.encodeRow(request.rowMeta(), row, options);
                Map<String, Object> object = codec.encodeObject(
                        feature, options, false);
                // Merging before writing means a metadata conflict stops the row before any of its
                // text is emitted.
                merge(codec.rootMetadata(feature, options));
                // A comma goes before every feature except the first, keeping the array valid
                // JSON.
                if (!first) writer.write(',');
                writer.write(JsonSupport.stringify(object));
                first = false;
                return true;
            } catch (Exception | Error error) {
                failed = true;
                throw error;
            }
        }

        /**
         * type, features and bbox are skipped because the sink writes those itself. conformsTo
         * lists are unioned in first-seen order without duplicates, and other keys must be equal
         * across rows. For example, [A] then [A,B] gives [A,B], while name "a" then "b" throws.
         */
        private void merge(Map<String, Object> next) throws IOException {
            for (Map.Entry<String, Object> entry : next.entrySet()) {
                String key = entry.getKey();
                if (Set.of("type", "features", "bbox").contains(key)) {
                    continue;
                }
                if (key.equals("conformsTo")) {
                    LinkedHashSet<Object> union = new LinkedHashSet<>();
                    if (metadata.get(key) instanceof List<?> old) union.addAll(old);
                    if (entry.getValue() instanceof List<?> values) union.addAll(values);
                    metadata.put(key, new ArrayList<>(union));
                } else if (metadata.containsKey(key)
                        && !Objects.equals(metadata.get(key), entry.getValue())) {
                    throw new IOException("Inconsistent collection metadata '" + key
                            + "'; partition the rows into separate files");
                } else {
                    metadata.put(key, entry.getValue());
                }
            }
        }

        @Override
        public void finish() throws Exception {
            if (finished) return;
            if (closed || failed) throw new IOException("GeoJSON output was aborted");
            try {
                request.checkCancelled();
                // Under the JSON-FG profile a default conformsTo is added only when no row
                // supplied one.
                if (options.profile() == GeoJsonFeatureOptions.Profile.JSONFG10
                        && !metadata.containsKey("conformsTo")) {
                    metadata.put("conformsTo",
                            List.of("http://www.opengis.net/spec/json-fg-1/1.0/conf/core"));
                }
                writer.write(']');
                // Metadata members follow the closed features array, each preceded by a comma, so
                // they sit after features in the root object.
                for (Map.Entry<String, Object> entry : metadata.entrySet()) {
                    writer.write(',');
                    writer.write(JsonSupport.stringify(entry.getKey()));
                    writer.write(':');
                    writer.write(JsonSupport.stringify(entry.getValue()));
                }
                writer.write('}');
                // The writer is closed before publishing so all buffered text reaches the stage,
                // and a last cancellation check runs before the stage replaces the target.
                writer.close();
                request.checkCancelled();
                stage.publish();
                finished = true;
            } catch (Exception | Error error) {
                failed = true;
                throw error;
            }
        }

        @Override
        public void close() throws Exception {
            if (closed) return;
            closed = true;
            try {
                writer.close();
            } finally {
                stage.close();
            }
        }
    }
}
