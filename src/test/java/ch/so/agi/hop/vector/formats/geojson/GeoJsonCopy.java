/*
 * Command-line example: reads the first layer of args[0] with default options and writes it to
 * args[1], replacing any existing file. Warnings and every row are printed. The sink gets the
 * layer's own row layout, so source rows pass through unchanged. finish runs only after the last
 * row, so an exception during the copy abandons the output under the VectorSink contract.
 */
package ch.so.agi.hop.vector.formats.geojson;

import ch.so.agi.hop.vector.core.GeoJsonOptions;
import ch.so.agi.hop.vector.core.LayerSchema;
import ch.so.agi.hop.vector.core.ReadRequest;
import ch.so.agi.hop.vector.core.VectorSink;
import ch.so.agi.hop.vector.core.VectorSource;
import ch.so.agi.hop.vector.core.WriteRequest;

import java.nio.file.Path;
import java.util.Arrays;

/** Example: copies the GeoJSON file given first to the file given second, printing what it reads. */
public final class GeoJsonCopy {
    public static void main(String[] args) throws Exception {
        GeoJsonProvider provider = new GeoJsonProvider();
        ReadRequest request = new ReadRequest(Path.of(args[0]), "", "", GeoJsonOptions.defaults(),
                (field, code, message) -> System.out.println("warning " + code + ": " + message));
        LayerSchema layer = provider.layers(request).get(0);
        System.out.println("layer " + layer.name() + ": " + Arrays.toString(layer.rowMeta().getFieldNames()));
        // The same feature options with overwrite on, so repeated runs replace the output.
        GeoJsonOptions overwrite = new GeoJsonOptions(GeoJsonOptions.defaults().features(), true);
        try (VectorSource source = provider.open(request);
             VectorSink sink = provider.create(new WriteRequest(Path.of(args[1]), layer.rowMeta(), overwrite))) {
            for (Object[] row = source.read(); row != null; row = source.read()) {
                System.out.println(Arrays.toString(row));
                sink.write(row);
            }
            sink.finish();
        }
    }
}
