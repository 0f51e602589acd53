/*
 * Names the output file, the incoming row layout and the format options; checkCancelled lets a
 * writer poll for thread interruption.
 */
package ch.so.agi.hop.vector.core;

import org.apache.hop.core.row.IRowMeta;

import java.nio.file.Path;

public record WriteRequest(Path file, IRowMeta rowMeta, FormatOptions options) {
    public void checkCancelled() throws InterruptedException {
        StagedVectorFile.checkCancelled();
    }
}
