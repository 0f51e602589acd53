/*
 * Exercises GeoJsonProvider end to end in a temporary directory. The read side writes in.json and
 * collects rows; the write side produces out.json through a sink and returns its text. The helpers
 * build requests from single-quoted JSON and record warning codes in warnings. They also take the
 * write row layout from the layer that the read side reports for the same options, so both
 * directions share one field order. Each test covers one rule: layer description, root context,
 * warnings, lone features, refusals, context merging, abandoned writes, JSON-FG, geometry flags
 * and typed mappings.
 */
package ch.so.agi.hop.vector.formats.geojson;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.so.agi.hop.vector.core.FormatOptions;
import ch.so.agi.hop.vector.core.GeoJsonOptions;
import ch.so.agi.hop.vector.core.ReadRequest;
import ch.so.agi.hop.vector.core.VectorFormat;
import ch.so.agi.hop.vector.core.VectorSink;
import ch.so.agi.hop.vector.core.VectorSource;
import ch.so.agi.hop.vector.core.WriteRequest;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureOptions;
import ch.so.agi.hop.vector.core.geojson.GeoJsonFeatureOptions.Profile;

import org.apache.hop.core.row.IRowMeta;
import org.apache.hop.core.row.IValueMeta;
import org.apache.hop.core.row.RowMeta;
import org.apache.hop.core.row.value.ValueMetaBoolean;
import org.apache.hop.core.row.value.ValueMetaInteger;
import org.apache.hop.core.row.value.ValueMetaString;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class GeoJsonProviderTest {
    private static final GeoJsonOptions DEFAULTS = GeoJsonOptions.defaults();
    /**
     * Has four ordinates, so the flag tests can show both Z and M being dropped.
     */
    private static final String POINT = json("{'type':'Point','coordinates':[1,2,3,4]}");
    /**
     * An unterminated prefix; the tests append features and the closing ']}'.
     */
    private static final String COLLECTION = "{'type':'FeatureCollection','features':[";

    private final GeoJsonProvider provider = new GeoJsonProvider();
    private final List<String> warnings = new ArrayList<>();

    @TempDir
    Path dir;

    /** Lets the JSON in this test use single quotes. */
    private static String json(String text) {
        // Replaces every single quote, so test JSON cannot contain an apostrophe.
        return text.replace('\'', '"');
    }

    private static GeoJsonFeatureOptions options(Profile profile, String fallback, boolean flags,
                                                 Map<String, IValueMeta> mappings) {
        // One flag sets dropZ, dropM and emptyToNull together; a blank fallback leaves that field
        // out of the rows.
        return new GeoJsonFeatureOptions(profile, "geometry", fallback, "properties", "id", "context",
                flags, flags, flags, mappings);
    }

    private ReadRequest request(String text, FormatOptions options) throws Exception {
        // Every call overwrites in.json, so a request always reads the text written last.
        return new ReadRequest(Files.writeString(dir.resolve("in.json"), json(text)), "", "", options,
                (field, code, message) -> warnings.add(code));
    }

    private IRowMeta rowMeta(FormatOptions options) throws Exception {
        // layers on '{}' still reports a field layout, and here that layout depends only on the
        // options.
        return provider.layers(request("{}", options)).get(0).rowMeta();
    }

    private List<Object[]> read(String text, FormatOptions options) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        try (VectorSource source = provider.open(request(text, options))) {
            for (Object[] row = source.read(); row != null; row = source.read()) {
                rows.add(row);
            }
            // A read after the end must still give null.
            assertNull(source.read());
        }
        return rows;
    }

    private String write(FormatOptions options, Object[]... rows) throws Exception {
        // Written into the same directory, so assertNoOutput can tell whether any file was left
        // behind.
        Path out = dir.resolve("out.json");
        try (VectorSink sink = provider.create(new WriteRequest(out, rowMeta(options), options))) {
            for (Object[] row : rows) {
                sink.write(row);
            }
            sink.finish();
        }
        return Files.readString(out);
    }

    private void assertNoOutput() throws Exception {
        // Any file besides in.json fails the check, hidden staged files included.
        try (var files = Files.list(dir)) {
            assertEquals(List.of(dir.resolve("in.json")), files.toList());
        }
    }

    @Test
    void describesLayerWithRequestGeometryField() throws Exception {
        assertEquals(VectorFormat.GEOJSON, provider.format());
        ReadRequest plain = request("{}", DEFAULTS);
        // A null warning callback is accepted here. The request's geometry field replaces the name
        // 'geometry', both in the layer and as its first row field.
        var layer = provider.layers(new ReadRequest(plain.file(), "", "geom", DEFAULTS, null)).get(0);
        assertEquals("features", layer.name());
        assertEquals("geom", layer.geometryField());
        assertArrayEquals(new String[] {"geom", "properties", "id", "context"}, layer.rowMeta().getFieldNames());
    }

    @Test
    void readsCollectionWithRootContext() throws Exception {
        // Of the root members, name goes into each row's context, while bbox does not.
        List<Object[]> rows = read("{'type':'FeatureCollection','name':'a','bbox':[0,0,1,1],'features':["
                + "{'type':'Feature','id':7,'geometry':" + POINT + ",'properties':{'k':1}},"
                + "{'type':'Feature','geometry':null,'properties':null}]}", DEFAULTS);
        String context = json("{'name':'a'}");
        // The row order is geometry, properties, id, context, and the numeric id 7 comes back as
        // the text "7".
        assertArrayEquals(new Object[] {POINT, json("{'k':1}"), "7", context}, rows.get(0));
        // A null properties object gives null, and every feature carries the collection's context.
        assertArrayEquals(new Object[] {null, null, null, context}, rows.get(1));
        assertEquals(List.of(), warnings);
    }

    @Test
    void warnsOnlyWhenEmptyCollectionCarriesMetadata() throws Exception {
        // conformsTo alone raises no warning. A name on an empty collection does, since no row
        // could carry it.
        read("{'type':'FeatureCollection','conformsTo':[],'features':[]}", DEFAULTS);
        assertEquals(List.of(), warnings);
        read("{'type':'FeatureCollection','name':'a','features':[]}", DEFAULTS);
        assertEquals(List.of("empty-collection-context"), warnings);
    }

    @Test
    void readsLoneFeatureAsOneRow() throws Exception {
        List<Object[]> rows = read("{'type':'Feature','id':'x','geometry':null,'properties':{}}", DEFAULTS);
        assertEquals(1, rows.size());
        // A lone Feature has no collection root, so its context is null.
        assertArrayEquals(new Object[] {null, "{}", "x", null}, rows.get(0));
    }

    @Test
    void refusesOverrideAndMalformedDocuments() throws Exception {
        ReadRequest plain = request("{}", DEFAULTS);
        // Any CRS override is refused when opening.
        assertThrows(IllegalArgumentException.class,
                () -> provider.open(new ReadRequest(plain.file(), "EPSG:2056", "", DEFAULTS, null)));
        // In order: a bare geometry, content after the root, a collection without features, a
        // Feature with features, a non-object member, a non-Feature member and a non-array
        // conformsTo.
        for (String text : List.of(POINT, COLLECTION + "]} {}", "{'type':'FeatureCollection'}",
                "{'type':'Feature','features':[]}", COLLECTION + "1]}", COLLECTION + "{'type':'Point'}]}",
                "{'type':'FeatureCollection','conformsTo':'x','features':[]}")) {
            assertThrows(IOException.class, () -> read(text, DEFAULTS), text);
        }
    }

    @Test
    void writesCollectionMergingRowContexts() throws Exception {
        // Row contexts are merged into the root. Equal names agree, and the conformsTo lists are
        // united in first-seen order, so ['x'] and ['y','x'] give ['x','y'].
        String written = write(DEFAULTS, new Object[] {POINT, json("{'k':1}"), "7", json("{'name':'a','conformsTo':['x']}")},
                new Object[] {null, null, null, json("{'name':'a','conformsTo':['y','x']}")});
        // The id is written as text, null properties become {}, and the root members follow
        // features.
        assertEquals(json(COLLECTION + "{'type':'Feature','id':'7','geometry':" + POINT + ",'properties':{'k':1}},"
                + "{'type':'Feature','geometry':null,'properties':{}}],'name':'a','conformsTo':['x','y']}"), written);
        // out.json exists from the write above and overwrite is off, so this write fails; with
        // overwrite on, an empty collection is written.
        assertThrows(Exception.class, () -> write(DEFAULTS));
        assertEquals(json(COLLECTION + "]}"), write(new GeoJsonOptions(DEFAULTS.features(), true)));
    }

    @Test
    void abandonedWritesLeaveNoFiles() throws Exception {
        // The sink is closed without finish, so no file may remain.
        try (VectorSink sink = provider.create(new WriteRequest(dir.resolve("out.json"), rowMeta(DEFAULTS), DEFAULTS))) {
            sink.write(new Object[] {POINT, null, null, null});
        }
        assertNoOutput();
        // Unparseable geometry text fails the write.
        assertThrows(Exception.class, () -> write(DEFAULTS, new Object[] {"{broken", null, null, null}));
        // Contexts with conflicting names fail the write as well.
        assertThrows(Exception.class, () -> write(DEFAULTS, new Object[] {null, null, null, json("{'name':'a'}")},
                new Object[] {null, null, null, json("{'name':'b'}")}));
        // The interrupt flag makes the write stop with InterruptedException. Thread.interrupted in
        // finally clears the flag so it does not leak into later tests.
        Thread.currentThread().interrupt();
        try {
            assertThrows(InterruptedException.class, () -> write(DEFAULTS, new Object[] {null, null, null, null}));
        } finally {
            Thread.interrupted();
        }
        assertNoOutput();
        // An empty row layout lacks the configured fields and is refused at create.
        assertThrows(IllegalArgumentException.class,
                () -> provider.create(new WriteRequest(dir.resolve("out.json"), new RowMeta(), DEFAULTS)));
    }

    @Test
    void jsonFgSwapsPlaceAndFallback() throws Exception {
        // The fallback field is named, so both place and geometry get a row field.
        GeoJsonFeatureOptions jsonFg = options(Profile.JSONFG10, "fallback", false, Map.of());
        String line = json("{'type':'LineString','coordinates':[[0,0],[1,1]]}");
        String conformsTo = "'conformsTo':['http://www.opengis.net/spec/json-fg-1/1.0/conf/core']";
        List<Object[]> rows = read("{'type':'FeatureCollection'," + conformsTo + ",'features':["
                + "{'type':'Feature','place':" + line + ",'geometry':" + POINT + ",'properties':{}},"
                + "{'type':'Feature','place':null,'geometry':" + POINT + ",'properties':{}}]}", jsonFg);
        // place is read as the geometry and geometry as the fallback; the context holds
        // conformsTo.
        assertArrayEquals(new Object[] {line, POINT, "{}", null, "{" + json(conformsTo) + "}"}, rows.get(0));
        // A null place leaves geometry as the primary geometry, with no fallback.
        assertArrayEquals(new Object[] {POINT, null}, Arrays.copyOf(rows.get(1), 2));
        // A JSON-FG collection without the core conformsTo class is refused.
        assertThrows(Exception.class, () -> read(COLLECTION + "]}", jsonFg));

        // Writing reverses the swap, and a row without a fallback gets place null. conformsTo
        // comes from the first row's context.
        assertEquals(json(COLLECTION + "{'type':'Feature','place':" + line + ",'geometry':" + POINT + ",'properties':{}},"
                + "{'type':'Feature','place':null,'geometry':" + POINT + ",'properties':{}}]," + conformsTo + "}"),
                write(jsonFg, rows.get(0), new Object[] {POINT, null, "{}", null, null}));
    }

    @Test
    void dropsOrdinatesAndEmptyGeometries() throws Exception {
        // All three flags are on, and there is no fallback field.
        GeoJsonFeatureOptions flags = options(Profile.RFC7946, "", true, Map.of());
        List<Object[]> rows = read(COLLECTION
                + "{'type':'Feature','geometry':{'type':'MultiPoint','coordinates':[[1,2,3,4],[5,6,7]]}},"
                + "{'type':'Feature','geometry':{'type':'Polygon','coordinates':[]}},"
                + "{'type':'Feature','geometry':{'type':'GeometryCollection','geometries':["
                + "{'type':'Point','coordinates':[]}]}}]}", flags);
        // [1,2,3,4] loses Z and M, and [5,6,7] loses Z.
        assertEquals(json("{'type':'MultiPoint','coordinates':[[1,2],[5,6]]}"), rows.get(0)[0]);
        // An empty Polygon becomes null.
        assertNull(rows.get(1)[0]);
        // The collection's only member is empty and gets dropped, which leaves the collection
        // empty, so it becomes null too.
        assertNull(rows.get(2)[0]);
        // The flags apply on writing too: POINT loses Z and M.
        assertEquals(json(COLLECTION + "{'type':'Feature','geometry':{'type':'Point','coordinates':[1,2]},"
                + "'properties':{}}]}"), write(flags, new Object[] {POINT, null, null, null}));
    }

    @Test
    void mapsPropertiesToTypedFields() throws Exception {
        Map<String, IValueMeta> mappings = new LinkedHashMap<>();
        mappings.put("n", new ValueMetaInteger("count"));
        mappings.put("b", new ValueMetaBoolean("flag"));
        mappings.put("t", new ValueMetaString("tags"));
        GeoJsonFeatureOptions mapped = options(Profile.RFC7946, "", false, mappings);
        List<Object[]> rows = read("{'type':'Feature','geometry':null,'properties':{'n':3,'b':true,'t':[1,2]}}", mapped);
        // The typed fields follow the four text fields at indexes 4 to 6, and the array becomes
        // text.
        assertArrayEquals(new Object[] {3L, true, "[1,2]"}, Arrays.copyOfRange(rows.get(0), 4, 7));
        // Mapped values replace values from the properties JSON ('n' goes from 1 to 5), and a null
        // mapped value writes null. Existing keys keep their place, and new ones are appended.
        assertEquals(json(COLLECTION + "{'type':'Feature','geometry':null,'properties':{'n':5,'x':0,'b':null,'t':'a'}}]}"),
                write(mapped, new Object[] {null, json("{'n':1,'x':0}"), null, null, 5L, null, "a"}));
    }
}
