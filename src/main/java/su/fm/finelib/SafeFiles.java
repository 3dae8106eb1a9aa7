/*
 * Completes an all-or-nothing save. The caller writes the full text to a temporary file next to
 * the target and then calls moveOver, which renames that file onto the target. Writing and naming
 * the temporary file are left to the caller.
 */
package su.fm.finelib;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Saving a file without ever leaving half of it: the caller writes the whole text to a temporary
 * file beside the target, and only then moves it over the target.
 */
public final class SafeFiles {

    private SafeFiles() {}

    /**
     * Replaces {@code target} by {@code tmp}, the freshly written file beside it. The move is
     * atomic where the file system allows it, so a reader sees either the old file or the new one;
     * where it does not, the target is replaced by a plain move.
     *
     * @throws IOException when the move fails; the target is then left as it was, and the
     *         temporary file stays for the next save to overwrite
     */
    public static void moveOver(File tmp, File target) throws IOException {
        try {
            Files.move(tmp.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            // E.g. a folder on another file store, or a file system without an atomic rename.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
