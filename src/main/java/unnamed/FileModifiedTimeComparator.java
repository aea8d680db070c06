/*
 * Comparator for sorting File lists by their modification times.
 */
package unnamed;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/** Orders files newest first by last-modified time. */
public final class FileModifiedTimeComparator implements Comparator<File> {

    public FileModifiedTimeComparator() {
    }

    @Override
    public final int compare(File file, File file2) {
        // Comparing file2 against file reverses the natural order. lastModified returns 0 for a
        // missing file, so such files sort last.
        return ComparisonsKt.compareValues(Long.valueOf(file2.lastModified()), Long.valueOf(file.lastModified()));
    }
}
