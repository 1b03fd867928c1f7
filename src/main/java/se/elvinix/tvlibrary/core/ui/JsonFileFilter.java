/*
 * Accepts any name ending in "json", with or without a dot: "guide.json" and "guidejson" both
 * pass, and the directory is ignored.
 */
package se.elvinix.tvlibrary.core.ui;

import java.io.File;
import java.io.FilenameFilter;

public final class JsonFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File file, String name) {
        return name.endsWith("json");
    }
}
