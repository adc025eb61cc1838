/*
 * Accepts a file only when its last name component equals the configured name, compared exactly or
 * ignoring case depending on the constructor flag.
 */
package app.files;

import java.io.File;
import java.io.FileFilter;

public class NameFileFilter implements FileFilter {

    private final String name;
    private final boolean ignoreCase;

    public NameFileFilter(String name, boolean ignoreCase) {
        this.name = name;
        this.ignoreCase = ignoreCase;
    }

    @Override
    public boolean accept(File f) {
        return ignoreCase ? f.getName().equalsIgnoreCase(this.name) : (f.getName().equals(this.name));
    }
}
