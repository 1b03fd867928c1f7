/*
 * Adds nothing to SeriesCategoryStore; it inherits the map and every method unchanged.
 */
package app.iptv.model;

public class SeriesCategoryStoreHolder extends SeriesCategoryStore {
}
