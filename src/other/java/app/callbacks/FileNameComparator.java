/*
 * Orders Files by name through Compat.compareNames. listCopies sorts backups with mode 0 and repos
 * with mode 1, and both modes compare the same way.
 */
package app.callbacks;

import compat.Compat;

import java.io.File;
import java.util.Comparator;

public final class FileNameComparator implements Comparator {
    public final int mode;

    public FileNameComparator(int i) {
        this.mode = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.mode) {
            case 0:
                return Compat.compareNames(((File) obj).getName(), ((File) obj2).getName());
            default:
                return Compat.compareNames(((File) obj).getName(), ((File) obj2).getName());
        }
    }
}
