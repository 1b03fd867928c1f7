/*
 * Adds nothing to MovieCategoryStore; it inherits the map and every method unchanged.
 */
package app.iptv.model;

public class MovieCategoryStoreHolder extends MovieCategoryStore {
}
