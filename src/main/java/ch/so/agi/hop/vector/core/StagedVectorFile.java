/*
 * Stages output in a hidden, uniquely named file beside the target, for example ".out.json.<uuid>"
 * for out.json. A writer fills file, and publish moves it onto the target. If publish never ran,
 * close deletes the staged file, so an abandoned or failed write leaves nothing behind. Use the
 * class in try-with-resources and call publish last, after all content is written.
 */
package ch.so.agi.hop.vector.core;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/** A temporary file beside the target that replaces it only when published. */
public final class StagedVectorFile implements AutoCloseable {
    public final Path file;
    private final Path target;
    private final boolean overwrite;
    private boolean published;

    public StagedVectorFile(Path target, boolean overwrite) throws IOException {
        this.target = target;
        this.overwrite = overwrite;
        // Beside the target, so publishing is a rename on the same file system; not createTempFile,
        // whose owner-only permissions the published file would keep.
        this.file = Files.createFile(target.resolveSibling("." + target.getFileName() + "." + UUID.randomUUID()));
    }

    /**
     * Turns an interrupt into InterruptedException. isInterrupted does not clear the thread's
     * flag, so it stays set for later checks.
     */
    public static void checkCancelled() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Cancelled");
        }
    }

    public void publish() throws IOException {
        // Without overwrite, the move fails on an existing target.
        Files.move(file, target, overwrite
                ? new CopyOption[] {StandardCopyOption.REPLACE_EXISTING}
                : new CopyOption[0]);
        // Set only after the move succeeds, so a failed move still lets close delete the staged
        // file.
        published = true;
    }

    @Override
    public void close() throws IOException {
        if (!published) {
            Files.deleteIfExists(file);
        }
    }
}
