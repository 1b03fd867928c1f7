package app.playback;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import api.subtitles.LanguageList;
import api.subtitles.SearchResponse;
import app.settings2.DeviceUtils;

/**
 * OpenSubtitles REST client (SERVICE_URL). Login state is shared through
 * the static fields, which OpenSubtitlesAuthInterceptor keeps. Results are posted on handler.
 */
public final class SubtitleClient {
    public static final String SERVICE_URL = "https://api.opensubtitles.com/api/v1/";
    public static final okhttp3.MediaType JSON_MEDIA_TYPE = okhttp3.MediaType.get("application/json; charset=utf-8");
    public static String username;
    public static String password;
    public static String authToken;
    /**
     * Set after a refused login (401); no further login is tried until the credentials change.
     */
    public static boolean loggedIn;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final File cacheDir;
    public final String language;
    /**
     * Headers of every request. The service's API key is not in the tree, so none is sent.
     */
    public final okhttp3.Headers headers;
    public final okhttp3.OkHttpClient client;

    public SubtitleClient(Context context, String user, String pass, String language) {
        this.language = language;
        this.cacheDir = new File(context.getCacheDir(), "subtitles");
        cacheDir.mkdirs();
        this.headers = new okhttp3.Headers.Builder()
                .add("Accept", "application/json")
                .add("User-Agent", context.getPackageName())
                .build();
        this.client = new okhttp3.OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new OpenSubtitlesAuthInterceptor(this, user, pass))
                .addInterceptor(chain -> chain.proceed(toBaseUrl(chain.request())))
                .build();
    }

    /**
     * The callers name the service's address; the setting sparkle.opensubtitles.url (a system
     * property) points it elsewhere, e.g. at a stand-in on 127.0.0.1.
     */
    public static okhttp3.Request toBaseUrl(okhttp3.Request request) {
        String url = request.url().toString();
        String base = System.getProperty("sparkle.opensubtitles.url", SERVICE_URL);
        return url.startsWith(SERVICE_URL) ? request.newBuilder().url(base + url.substring(SERVICE_URL.length())).build() : request;
    }

    /**
     * Headers with an Authorization entry: the interceptor puts the current token in its place.
     */
    public okhttp3.Headers getHeaders() {
        return headers.newBuilder().add("Authorization", "Bearer").build();
    }

    public okhttp3.Headers buildAuthorizedHeaders() {
        return headers.newBuilder().add("Authorization", "Bearer " + authToken).build();
    }

    /**
     * Cache file of a subtitle file id: the md5 of the id, then the served file name if known,
     * else ".srt" (the service's download format unless another is asked for).
     */
    public File getCacheFile(int fileId, String fileName) {
        String name = DeviceUtils.md5Hex(String.valueOf(fileId));
        name = fileName != null ? name + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_") : name + ".srt";
        return new File(cacheDir, name);
    }

    /**
     * Searches by TMDB id (and parent id for episodes) or by title, season and episode. The
     * listener gets the subtitle files found as SubtitleTrack entries (type 4, text; id = file id), or
     * null on failure.
     */
    public void searchSubtitles(Integer tmdbId, Integer parentTmdbId, String query, Integer season, Integer episode, final OnSearchListener listener) {
        Uri.Builder uri = Uri.parse(SERVICE_URL).buildUpon().appendEncodedPath("subtitles");
        if (tmdbId != null)
            uri.appendQueryParameter("tmdb_id", String.valueOf(tmdbId));
        if (parentTmdbId != null)
            uri.appendQueryParameter("parent_tmdb_id", String.valueOf(parentTmdbId));
        if (query != null)
            uri.appendQueryParameter("query", query);
        if (season != null)
            uri.appendQueryParameter("season_number", String.valueOf(season));
        if (episode != null)
            uri.appendQueryParameter("episode_number", String.valueOf(episode));
        if (language != null)
            uri.appendQueryParameter("languages", language);
        okhttp3.Request request = new okhttp3.Request.Builder().url(uri.build().toString()).headers(getHeaders()).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                handler.post(() -> listener.onSearchResult(null));
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                ArrayList<SubtitleTrack> tracks = null;
                try (okhttp3.ResponseBody body = response.body()) {
                    if (response.isSuccessful() && body != null) {
                        SearchResponse result = new com.google.gson.Gson().fromJson(body.charStream(), SearchResponse.class);
                        tracks = new ArrayList<>();
                        List<SearchResponse.SearchResultItem> items = result != null ? result.getData() : null;
                        if (items != null) {
                            for (SearchResponse.SearchResultItem item : items) {
                                SearchResponse.SubtitleAttributes attributes = item.getAttributes();
                                if (attributes == null || attributes.getFiles() == null)
                                    continue;
                                for (SearchResponse.ResultFile file : attributes.getFiles()) {
                                    if (file.getFileId() == null)
                                        continue;
                                    String label = attributes.getFeatureDetails() != null ? attributes.getFeatureDetails().getTitle() : null;
                                    tracks.add(new SubtitleTrack(4, String.valueOf(file.getFileId()), false, label, attributes.getLanguage(),
                                            null, 0, -1, -1, -1, -1, -1, -1, 0.0F, 1.0F));
                                }
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    tracks = null;
                }
                final ArrayList<SubtitleTrack> found = tracks;
                handler.post(() -> listener.onSearchResult(found));
            }
        });
    }

    /**
     * Reads a cached infos/languages answer. Returns null when the file can't be read.
     */
    public static ArrayList readLanguages(File file) {
        try (Reader reader = new FileReader(file)) {
            LanguageList list = new com.google.gson.Gson().fromJson(reader, LanguageList.class);
            if (list == null || list.getData() == null)
                return null;
            ArrayList<LanguageEntry> result = new ArrayList<>();
            for (LanguageList.Language language : list.getData())
                result.add(new LanguageEntry(language.getLanguageCode(), language.getLanguageName()));
            return result;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static final class LanguageEntry {
        public final String code;
        public final String name;

        public LanguageEntry(String code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    /**
     * A downloaded subtitle file.
     */
    public static final class CachedFile {
        public final File file;

        public CachedFile(File file) {
            this.file = file;
        }
    }

    public interface LanguagesCallback {
        void onLanguagesLoaded(ArrayList result);
    }

    /**
     * Results: 1 fetched, 2 failed, 3 quota exceeded, 4 unauthorized.
     */
    public interface OnFetchListener {
        void onResult(int result, CachedFile file);
    }

    public interface OnSearchListener {
        void onSearchResult(ArrayList<SubtitleTrack> tracks);
    }
}
