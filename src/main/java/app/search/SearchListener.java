package app.search;

import java.util.ArrayList;

/**
 * Receives the result list of a search (ShowSoftInputTask posts it on the UI thread).
 */
public interface SearchListener {
    void onListReady(ArrayList results);
}
