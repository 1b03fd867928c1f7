package app.playback;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name starts with prefix (the cache files of one subtitle file id).
 */
public final class PrefixFileFilter implements FileFilter {
    public final String prefix;

    public PrefixFileFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File file) {
        return file.getName().startsWith(prefix);
    }
}
