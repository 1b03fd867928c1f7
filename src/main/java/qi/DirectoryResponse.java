/*
 * Models a directory listing as a response holding one list of directory records, each giving a
 * key, title and type through getters.
 */
package qi;

import java.util.Arrays;
import java.util.List;

public class DirectoryResponse {

    private DirectoryList MediaContainer;

    public final DirectoryList getMediaContainer() {
        return this.MediaContainer;
    }

    public static class DirectoryList {

        private Directory Directory[];

        public final List<Directory> getDirectories() {
            // Null means the array was never set, while an empty array gives an empty fixed-size
            // list backed by it.
            return this.Directory != null ? Arrays.asList(this.Directory) : null;
        }

        public static class Directory {
            private String key;
            private String title;
            private String type;

            public final String getKey() {
                return this.key;
            }

            public final String getTitle() {
                return this.title;
            }

            public final String getType() {
                return this.type;
            }
        }
    }
}
