/*
 * Holds several external ids, but only the Tmdb one has a getter.
 */
package app.api.model;

public class ProviderIds {
    private String Imdb;
    private String Tmdb;
    private String TvRage;
    private String Tvdb;

    public final String getTmdb() {
        return this.Tmdb;
    }
}
