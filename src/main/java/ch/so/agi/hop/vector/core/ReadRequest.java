/*
 * Carries what a provider needs to read a file: the path, a CRS override, the geometry field name,
 * the format options and a warning callback.
 */
package ch.so.agi.hop.vector.core;

import java.nio.file.Path;

public record ReadRequest(Path file, String crsOverride, String geometryField, FormatOptions options,
                          Diagnostics diagnostics) {
    /** Handed in by the calling transform, which reports the warnings to the user. */
    public interface Diagnostics {
        void warning(String field, String code, String message);
    }
}
