/*
 * Serves a database of channels, categories, programs, recorded programs and a channel-to-category
 * link table through the Android ContentProvider interface. The static UriMatcher maps each
 * request URI to an integer code. Every entry point switches on that code to pick a table or join
 * and to add WHERE terms built from path segments and query parameters. The build* helpers turn
 * query parameters into join strings and matching selections, which query, update and delete all
 * share, so a table string and its selection must come from the same URI. applyBatch and
 * bulkInsert group rows by code and write each group inside one transaction, and
 * shouldNotifyChange decides which codes send change notifications.
 */
package se.elvinix.tvlibrary.app.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import app.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DbContentProvider extends ContentProvider {

    /**
     * Authority under which every pattern in the static block is registered. A URI with another
     * authority matches nothing, so query, insert, update and delete throw
     * IllegalArgumentException for it, and a batched insert for it fails in performBulkOperation.
     */
    private static final String AUTHORITY = "se.quanotec.sparkle.base";

    /**
     * Match codes produced by uriMatcher and switched on throughout the class; only their
     * distinctness matters. Codes ending in _ID address one row through the numeric last path
     * segment. The _FILTER, _RECENT, _SOURCE, _NUMBER, _CHANNEL and _GENRE codes build joins or
     * WHERE terms from path segments and query parameters.
     */
    private static final int CATEGORY = 110;
    private static final int CATEGORY_ID = 111;
    private static final int CATEGORY_FILTER = 112;
    private static final int CHANNEL = 80;
    private static final int CHANNEL_ID = 81;
    private static final int CHANNEL_FILTER = 82;
    private static final int CHANNEL_RECENT = 83;
    private static final int CHANNEL_SOURCE = 84;
    private static final int CHANNEL_NUMBER = 85;
    private static final int CHANNEL_TO_CATEGORY = 120;
    private static final int PROGRAM = 90;
    private static final int PROGRAM_ID = 91;
    private static final int PROGRAM_CHANNEL = 92;
    private static final int PROGRAM_FILTER = 93;
    private static final int PROGRAM_GENRE = 94;
    private static final int RECORDED_PROGRAM = 100;
    private static final int RECORDED_PROGRAM_ID = 101;

    // List of columns that are available for query.
    public final String[] categoryColumns = new String[]{"_id",
            "source_id",
            "browsable",
            "category_id",
            "name",
            "sort_index",
            "sort_order",
            "content_rating"
    };

    /**
     * Columns a CHANNEL or CHANNEL_ID query may request; query throws IllegalArgumentException if
     * the projection names anything else. The join-based channel codes skip this list and
     * table-qualify the names instead.
     */
    public final String[] channelColumns = new String[]{"_id",
            "channel_id",
            "epg_id",
            "browsable",
            "display_number",
            "display_name",
            "source_id",
            "categories",
            "timeshift_prohibited",
            "recording_prohibited",
            "watched_time",
            "watched_category",
            "logotype",
            "logotype_style",
            "content_rating",
            "catchup_days",
            "video_track_id",
            "audio_track_id",
            "subtitle_track_id",
            "epg_shift_time",
            "sort_index",
            "sort_order",
            "last_updated"
    };

    /**
     * Whitelist for CHANNEL_TO_CATEGORY projections: only the two link ids may be requested.
     */
    public final String[] channelToCategoryColumns = new String[]{"category_id",
            "channel_id"
    };

    /**
     * Whitelist checked for PROGRAM, PROGRAM_ID and PROGRAM_CHANNEL projections. PROGRAM_FILTER
     * skips it and prefixes names with "program." instead, because its query may join the channel
     * and category tables.
     */
    public final String[] programColumns = new String[]{"_id",
            "program_id",
            "channel_id",
            "source_channel_id",
            "source_id",
            "title",
            "episode_title",
            "season",
            "episode",
            "description",
            "genres",
            "start_time",
            "end_time",
            "recording_prohibited",
            "image",
            "series",
            "content_rating",
            "review_rating",
            "catchup",
            "catchup_id"
    };

    /**
     * Whitelist checked for both recorded-program codes, RECORDED_PROGRAM and RECORDED_PROGRAM_ID.
     */
    public final String[] recordedProgramColumns = new String[]{"_id",
            "recording_id",
            "source_id",
            "channel_id",
            "title",
            "episode_title",
            "url",
            "start_time",
            "end_time",
            "duration",
            "description",
            "image",
            "genres",
            "content_rating",
            "season",
            "episode",
            "schedule_id",
            "added",
            "watched_time",
            "playback_position"
    };

    /**
     * Static and filled once by the static initializer, so every instance and applyBatch share the
     * same pattern-to-code mapping. The codes it returns also serve as HashMap keys when batching.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Created in onCreate, which the platform calls before the other provider methods; every read
     * and write in this class goes through it.
     */
    public DatabaseHelper dbHelper;

    /**
     * Pairs one operation's URI with its values. Batch code can then read the row id from the
     * URI's last segment, or its query parameters, and notify that exact URI after the write.
     */
    public static final class UriValues {
        public final Uri uri;
        public final ContentValues values;

        public UriValues(Uri uri, ContentValues values) {
            this.uri = uri;
            this.values = values;
        }
    }

    static {

        // The # wildcard matches only digits, so "category/filter" below reaches CATEGORY_FILTER
        // rather than CATEGORY_ID. The same holds for the channel and program filter paths.
        uriMatcher.addURI(AUTHORITY, "category", CATEGORY);
        uriMatcher.addURI(AUTHORITY, "category/#", CATEGORY_ID);
        uriMatcher.addURI(AUTHORITY, "category/filter", CATEGORY_FILTER);

        uriMatcher.addURI(AUTHORITY, "channel", CHANNEL);
        uriMatcher.addURI(AUTHORITY, "channel/#", CHANNEL_ID);
        uriMatcher.addURI(AUTHORITY, "channel/filter", CHANNEL_FILTER);
        // The trailing number is used as the row LIMIT, so channel/recent/5 returns at most five
        // channels.
        uriMatcher.addURI(AUTHORITY, "channel/recent/#", CHANNEL_RECENT);
        uriMatcher.addURI(AUTHORITY, "channel/source/#", CHANNEL_SOURCE);
        // The * wildcard accepts any text segment, and query treats that segment as a
        // display-number prefix.
        uriMatcher.addURI(AUTHORITY, "channel/number/*", CHANNEL_NUMBER);

        uriMatcher.addURI(AUTHORITY, "channel_to_category", CHANNEL_TO_CATEGORY);

        uriMatcher.addURI(AUTHORITY, "program", PROGRAM);
        uriMatcher.addURI(AUTHORITY, "program/#", PROGRAM_ID);
        uriMatcher.addURI(AUTHORITY, "program/channel/#", PROGRAM_CHANNEL);
        uriMatcher.addURI(AUTHORITY, "program/filter", PROGRAM_FILTER);
        // Only query handles PROGRAM_GENRE; insert, update and delete throw for it.
        uriMatcher.addURI(AUTHORITY, "program/genres", PROGRAM_GENRE);

        uriMatcher.addURI(AUTHORITY, "recorded_program", RECORDED_PROGRAM);
        uriMatcher.addURI(AUTHORITY, "recorded_program/#", RECORDED_PROGRAM_ID);
    }

    @Override
    public final boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext(), "base.db", null, 11);
        // Write-ahead logging lets reads continue while the non-exclusive batch transactions below
        // are writing.
        dbHelper.setWriteAheadLoggingEnabled(true);
        return true;
    }

    /**
     * Runs in two passes over the match code. The first pass checks or table-qualifies the
     * projection. The second pass chooses tables, fixed WHERE terms, sort order and limit, and the
     * builder then applies the caller's selection and args on top.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // A URI that matches no pattern gives -1 here; the projection check lets it through, and
        // the second switch then throws.
        int match = uriMatcher.match(uri);
        String[] mappedProjection = null;
        // A null projection means all columns, so it skips both the whitelist check and the
        // prefixing.
        if (projection != null) {
            switch (match) {
                case CHANNEL:
                case CHANNEL_ID:
                    // containsAll makes the whole request fail on a single unknown column:
                    // {"_id","foo"} throws even though _id is valid.
                    if (!Arrays.asList(channelColumns).containsAll(Arrays.asList(projection))) {
                        throw new IllegalArgumentException("No Column found in Projection (channel).");
                    }
                    break;
                case CHANNEL_FILTER:
                case CHANNEL_RECENT:
                case CHANNEL_NUMBER:
                    // Join queries need table-qualified names to avoid clashes between channel,
                    // category and program columns. Any name not already containing "channel."
                    // gets that prefix, so {"_id","channel.display_name"} becomes
                    // {"channel._id","channel.display_name"}.
                    for (int i = 0; i < projection.length; i++) {
                        if (!projection[i].contains("channel.")) {
                            if (mappedProjection == null) {
                                // The copy is made lazily on the first rename. The caller's array
                                // is therefore never changed, and it is used as-is when every name
                                // is already qualified.
                                mappedProjection = Arrays.copyOf(projection, projection.length);
                            }
                            mappedProjection[i] = "channel." + projection[i];
                        }
                    }
                    break;
                case PROGRAM:
                case PROGRAM_ID:
                case PROGRAM_CHANNEL:
                    if (!Arrays.asList(programColumns).containsAll(Arrays.asList(projection))) {
                        throw new IllegalArgumentException("No Column found in Projection (program).");
                    }
                    break;
                case PROGRAM_FILTER:
                    for (int i = 0; i < projection.length; i++) {
                        // Same qualifying as the channel case, with "program." as the prefix,
                        // because the browsable variant joins channel and category tables that
                        // also have _id and source_id columns.
                        if (!projection[i].contains("program.")) {
                            if (mappedProjection == null) {
                                mappedProjection = Arrays.copyOf(projection, projection.length);
                            }
                            mappedProjection[i] = "program." + projection[i];
                        }
                    }
                    break;
                case CATEGORY:
                case CATEGORY_ID:
                    // A "partial" query parameter of any value turns off the category whitelist,
                    // so such callers may request columns outside categoryColumns.
                    if (uri.getQueryParameter("partial") == null) {
                        if (!Arrays.asList(categoryColumns).containsAll(Arrays.asList(projection))) {
                            throw new IllegalArgumentException("No Column found in Projection (category).");
                        }
                    }
                    break;
                case CATEGORY_FILTER:
                    for (int i = 0; i < projection.length; i++) {
                        // Qualifies names with "category." because buildCategoryTables may join
                        // channel_to_category, channel and aliased copies of both.
                        if (!projection[i].contains("category.")) {
                            if (mappedProjection == null) {
                                mappedProjection = Arrays.copyOf(projection, projection.length);
                            }
                            mappedProjection[i] = "category." + projection[i];
                        }
                    }
                    break;
                case CHANNEL_TO_CATEGORY:
                    if (!Arrays.asList(channelToCategoryColumns).containsAll(Arrays.asList(projection))) {
                        throw new IllegalArgumentException("No Column found in Projection (channel to category).");
                    }
                    break;
                case RECORDED_PROGRAM:
                case RECORDED_PROGRAM_ID:
                    if (!Arrays.asList(recordedProgramColumns).containsAll(Arrays.asList(projection))) {
                        throw new IllegalArgumentException("No Column found in Projection (recorded program).");
                    }
                    break;
                default:
                    break;
            }
        }

        // Each branch below sets the table or join string and appends fixed WHERE text.
        // SQLiteQueryBuilder wraps the appended text in parentheses and ANDs it with the caller's
        // selection, so the appended fragments must supply their own AND separators.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // limit stays null except for CHANNEL_RECENT. sq is set only for PROGRAM_GENRE, which
        // bypasses the builder entirely.
        String limit = null;
        String sq = null;
        switch (match) {
            case CHANNEL:
                qb.setTables("channel");
                String channelSelection = "";
                if (uri.getQueryParameter("source_id") != null) {
                    // source_id goes through toNumberList, so a non-numeric value throws
                    // NumberFormatException instead of reaching the SQL text.
                    channelSelection = ((!TextUtils.isEmpty(channelSelection)) ? " AND " : "") + "source_id=" + toNumberList(uri.getQueryParameter("source_id"));
                }
                if (uri.getQueryParameter("channels") != null) {
                    // channels is a comma list of row ids, so channels=3,7 gives "_id IN (3,7)",
                    // ANDed after any source filter.
                    channelSelection = ((!TextUtils.isEmpty(channelSelection)) ? channelSelection + " AND " : "") + "_id IN (" + toNumberList(uri.getQueryParameter("channels")) + ")";
                }
                if (!TextUtils.isEmpty(channelSelection)) {
                    qb.appendWhere(channelSelection);
                }
                break;
            case CHANNEL_ID:
                qb.setTables("channel");
                // The last segment is digits-only because CHANNEL_ID matched "#", so it is
                // appended as a bare number.
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case CHANNEL_FILTER:
                // Tables and selection come from the same helper pair. buildChannelSelection
                // refers to category, program and c2c, which exist only when buildChannelTables
                // joined them for the same parameters.
                qb.setTables(buildChannelTables(uri));
                String filterSelection = buildChannelSelection(uri);
                if (!TextUtils.isEmpty(filterSelection)) {
                    qb.appendWhere(filterSelection);
                }
                // DISTINCT removes duplicates produced by the joins. Examples are one row per
                // category for a channel in several categories, or one row per matching program
                // for a genre filter.
                qb.setDistinct(true);
                break;
            case CHANNEL_RECENT:
                // The LEFT JOINs keep channels that belong to no category; for those channels the
                // category columns are NULL.
                qb.setTables("channel LEFT JOIN channel_to_category ON channel_to_category.channel_id = channel._id LEFT JOIN category ON category._id = channel_to_category.category_id");
                // Only channels with a watched_time qualify. A NULL category.browsable counts as
                // 1, so browsable channels without a category pass.
                qb.appendWhere("channel.watched_time IS NOT NULL" + " AND " + "channel.browsable = 1" + " AND " + "ifnull(category.browsable, 1) = 1");
                qb.setDistinct(true);
                // Most recently watched channels come first; any caller sort order only breaks
                // ties on watched_time.
                sortOrder = "channel.watched_time DESC" + (!TextUtils.isEmpty(sortOrder) ? ", " + sortOrder : "");
                // The numeric path segment becomes the LIMIT argument of qb.query.
                limit = uri.getLastPathSegment();
                break;
            case CHANNEL_SOURCE:
                qb.setTables("channel");
                // The path segment is a numeric source id; an optional source_channel_id narrows
                // the result to one channel of that source.
                qb.appendWhere("source_id=" + uri.getLastPathSegment());
                if (uri.getQueryParameter("source_channel_id") != null) {
                    // source_channel_id is free text, so it is quoted with sqlEscapeString rather
                    // than parsed as a number.
                    qb.appendWhere(" AND channel_id=" + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("source_channel_id")));
                }
                break;
            case CHANNEL_NUMBER:
                qb.setTables("channel" +
                        " LEFT JOIN channel_to_category" +
                        " ON channel_to_category.channel_id = channel._id" +
                        " LEFT JOIN category" +
                        " ON category._id = channel_to_category.category_id");
                // The trailing " AND " is appended only when the source term is present, because
                // appendWhere adds no separators of its own.
                if (uri.getQueryParameter("source_id") != null) {
                    qb.appendWhere("channel.source_id IN (" + toNumberList(uri.getQueryParameter("source_id")) + ")");
                    qb.appendWhere(" AND ");
                }
                qb.appendWhere("channel.browsable = 1");
                qb.appendWhere(" AND ");
                qb.appendWhere("ifnull(category.browsable, 1) = 1");
                qb.appendWhere(" AND ");
                // Prefix match on the typed number: channel/number/12 yields LIKE '12%', which
                // matches display numbers 12, 120 and 12.1 but not 112.
                qb.appendWhere("channel.display_number like " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment() + "%"));
                qb.setDistinct(true);
                // Multiplying display_number by 1 makes SQLite compare it numerically, so within
                // one sort_order "9" sorts before "10". The plain text column then breaks ties
                // between values whose numeric parts are equal.
                sortOrder = "channel.sort_order" + "," + "channel.display_number * 1" + "," + "channel.display_number" + (!TextUtils.isEmpty(sortOrder) ? ", " + sortOrder : "");
                break;
            case CHANNEL_TO_CATEGORY:
                qb.setTables("channel_to_category");
                // Both ids are required. With only one present, no filter is added and every link
                // row is returned, subject to the caller's selection.
                if (uri.getQueryParameter("category_id") != null && uri.getQueryParameter("channel_id") != null) {
                    qb.appendWhere("category_id=" + toNumberList(uri.getQueryParameter("category_id")));
                    qb.appendWhere(" AND ");
                    qb.appendWhere("channel_id=" + toNumberList(uri.getQueryParameter("channel_id")));
                }
                break;
            case PROGRAM:
                qb.setTables("program");
                break;
            case PROGRAM_ID:
                qb.setTables("program");
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case PROGRAM_CHANNEL:
                qb.setTables("program");
                qb.appendWhere("channel_id=" + uri.getLastPathSegment());
                // The optional window keeps programs that overlap it. With start_time=100 and
                // end_time=200, a program from 50 to 150 passes (150>=100 and 50<=200), while one
                // from 210 to 300 does not.
                if (uri.getQueryParameter("start_time") != null && uri.getQueryParameter("end_time") != null) {
                    qb.appendWhere(" AND ");
                    qb.appendWhere("end_time>=" + toNumberList(uri.getQueryParameter("start_time")));
                    qb.appendWhere(" AND ");
                    qb.appendWhere("start_time<=" + toNumberList(uri.getQueryParameter("end_time")));
                }
                if (uri.getQueryParameter("query") != null) {
                    qb.appendWhere(" AND ");
                    // The query text is wrapped in % wildcards and escaped, so query=news matches
                    // any title containing news, using LIKE's ASCII case-insensitive comparison.
                    qb.appendWhere("title like " + DatabaseUtils.sqlEscapeString("%" + uri.getQueryParameter("query") + "%"));
                }
                break;
            case PROGRAM_FILTER:
                // The browsable parameter decides whether channel and category are joined.
                // buildProgramSelection adds its channel and category terms under that same
                // parameter, which keeps the two in step.
                qb.setTables(uri.getQueryParameter("browsable") != null ? ("program INNER JOIN channel ON channel._id = program.channel_id" +
                        " LEFT JOIN channel_to_category" +
                        " ON channel_to_category.channel_id = channel._id" +
                        " LEFT JOIN category" +
                        " ON category._id = channel_to_category.category_id")
                        : "program");
                String programSelection = buildProgramSelection(uri);
                if (!TextUtils.isEmpty(programSelection)) {
                    qb.appendWhere(programSelection);
                }
                qb.setDistinct(true);
                break;
            case PROGRAM_GENRE:
                // Captured once so every program is tested against the same instant:
                // start_time<=now<end_time selects what is airing now.
                long now = System.currentTimeMillis();
                // Split the comma separated genres of the current programs into distinct genre names.
                sq = "WITH RECURSIVE genres(name, rest) AS ( " +
                        "SELECT distinct '', program.genres || ',' " +
                        "FROM program";
                // The channel join is only needed to reach channel_to_category when filtering by
                // category_id. Both conditions test the same parameter, so the two joins always
                // appear together.
                if (uri.getQueryParameter("category_id") != null) {
                    sq += " INNER JOIN channel ON channel._id=program.channel_id";
                }
                if (uri.getQueryParameter("category_id") != null) {
                    sq += " INNER JOIN channel_to_category ON channel_to_category.channel_id=channel._id";
                }
                // The c2c alias lets a second category filter sit beside category_id without
                // clashing with the unaliased channel_to_category join.
                if (uri.getQueryParameter("filter_category_id") != null) {
                    sq += " INNER JOIN channel_to_category c2c ON c2c.channel_id=program.channel_id";
                }
                // Only programs airing at this moment contribute genres, so the list reflects what
                // is currently on.
                sq += " WHERE program.genres IS NOT NULL AND program.start_time<=" + now + " AND program.end_time>" + now;
                if (uri.getQueryParameter("source_id") != null) {
                    sq += " AND " + "program.source_id=" + toNumberList(uri.getQueryParameter("source_id"));
                }
                if (uri.getQueryParameter("category_id") != null) {
                    sq += " AND " + "channel_to_category.category_id=" + toNumberList(uri.getQueryParameter("category_id"));
                }
                if (uri.getQueryParameter("filter_category_id") != null) {
                    sq += " AND " + "c2c.category_id=" + toNumberList(uri.getQueryParameter("filter_category_id"));
                }
                // In the recursive step, each row peels off the text before the first comma as
                // name and keeps the remainder, until rest is empty. For genres "Drama,Comedy" the
                // seed is ('', 'Drama,Comedy,'), then ('Drama', 'Comedy,'), then ('Comedy', '').
                // The final SELECT drops the empty seed name and returns the distinct names
                // sorted.
                sq += " UNION ALL " +
                        "SELECT substr(rest, 0, instr(rest, ',')), substr(rest, instr(rest, ',')+1)" +
                        " FROM genres WHERE rest <> ''" +
                        ")SELECT DISTINCT name FROM genres WHERE name <> '' ORDER BY name";
                break;
            case RECORDED_PROGRAM:
                qb.setTables("recorded_program");
                break;
            case RECORDED_PROGRAM_ID:
                qb.setTables("recorded_program");
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case CATEGORY:
                qb.setTables("category");
                String categorySelection = "";
                if (uri.getQueryParameter("source_id") != null) {
                    categorySelection = ((!TextUtils.isEmpty(categorySelection)) ? " AND " : "") + "source_id=" + toNumberList(uri.getQueryParameter("source_id"));
                }
                if (uri.getQueryParameter("category_id") != null) {
                    categorySelection = ((!TextUtils.isEmpty(categorySelection)) ? categorySelection + " AND " : "") + "category_id=" + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("category_id"));
                }
                if (!TextUtils.isEmpty(categorySelection)) {
                    qb.appendWhere(categorySelection);
                }
                break;
            case CATEGORY_ID:
                qb.setTables("category");
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            case CATEGORY_FILTER:
                qb.setTables(buildCategoryTables(uri));
                String filterSelection2 = buildCategorySelection(uri);
                if (!TextUtils.isEmpty(filterSelection2)) {
                    qb.appendWhere(filterSelection2);
                }
                qb.setDistinct(true);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c;
        // The genre CTE goes through rawQuery, so projection, selection and sortOrder are not
        // applied, and the cursor has the single column name.
        if (sq != null) {
            c = dbHelper.getReadableDatabase().rawQuery(sq, selectionArgs);
        } else {
            // Uses the qualified names when the first switch produced them; otherwise it uses the
            // caller's projection as given.
            c = qb.query(db, mappedProjection != null ? mappedProjection : projection, selection, selectionArgs, null, null, sortOrder, limit);
        }
        // Set notification uri for the observed tables
        if (shouldNotifyChange(match)) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    /**
     * Single-row insert for whole-table codes only; any _ID, filter or other code throws.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int match = uriMatcher.match(uri);
        long id;
        switch (match) {
            case CHANNEL:
                id = db.insert("channel", null, values);
                break;
            case PROGRAM:
                id = db.insert("program", null, values);
                break;
            case RECORDED_PROGRAM:
                id = db.insert("recorded_program", null, values);
                break;
            case CATEGORY:
                id = db.insert("category", null, values);
                break;
            case CHANNEL_TO_CATEGORY:
                id = db.insert("channel_to_category", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // db.insert returns the new row id, or -1 on failure, and that value is appended as the
        // last path segment either way, so a channel URI becomes channel/42.
        uri = ContentUris.withAppendedId(uri, id);
        // Per shouldNotifyChange, only category and recorded-program inserts notify observers;
        // channel, program and link inserts stay silent.
        if (shouldNotifyChange(match)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return uri;
    }

    /**
     * Deletes by match code, combining URI-derived terms with the caller's selection, and returns
     * the row count SQLite reports.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        // sSelection starts as the caller's selection; the id cases below may prefix it with an
        // _id term.
        String sSelection = selection;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int match = uriMatcher.match(uri);
        int rows = 0;

        switch (match) {
            case CHANNEL:
                String channelSelection = null;
                if (uri.getQueryParameter("source_id") != null) {
                    channelSelection = "source_id=" + toNumberList(uri.getQueryParameter("source_id"));
                }
                // The URI filter and the caller's selection are ANDed. source_id=2 with selection
                // "browsable=0" deletes "source_id=2 AND browsable=0"; without source_id, the
                // caller's selection is used alone.
                if (channelSelection != null) {
                    if (!TextUtils.isEmpty(sSelection)) {
                        channelSelection += " AND " + sSelection;
                    }
                } else {
                    channelSelection = sSelection;
                }
                rows = db.delete("channel", channelSelection, selectionArgs);
                break;
            case CHANNEL_FILTER:
                // SQLite DELETE takes no joins, so the join built from the URI moves into a
                // subquery that yields the matching channel ids. selectionArgs are passed only
                // with a caller selection, because the generated subquery holds no ? placeholders.
                rows = db.delete("channel", ((TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "channel._id IN ( " + "SELECT channel._id FROM " + buildChannelTables(uri) + (TextUtils.isEmpty(buildChannelSelection(uri)) ? "" : " WHERE " + buildChannelSelection(uri)) + ")"),
                        TextUtils.isEmpty(sSelection) ? null : selectionArgs);
                break;
            case CHANNEL_ID:
                // The row id from the path is ANDed in front of any caller selection. With no
                // selection, the arguments are dropped, since "_id=n" has no placeholders.
                String id1 = uri.getLastPathSegment();
                if (sSelection != null && !sSelection.isEmpty()) {
                    sSelection = "_id=" + id1 + " AND " + sSelection;
                    rows += db.delete("channel", sSelection, selectionArgs);
                } else {
                    rows += db.delete("channel", "_id=" + id1, null);
                }
                break;
            case PROGRAM:
                rows = db.delete("program", sSelection, selectionArgs);
                break;
            case PROGRAM_FILTER:
                // Same subquery form as CHANNEL_FILTER; the browsable parameter again picks
                // between the joined tables and the bare program table.
                rows = db.delete("program",
                        ((TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "program._id IN ( " + "SELECT program._id FROM " +
                        (uri.getQueryParameter("browsable") != null ? ("program INNER JOIN channel ON channel._id = program.channel_id" +
                                " LEFT JOIN channel_to_category" +
                                " ON channel_to_category.channel_id = channel._id" +
                                " LEFT JOIN category" +
                                " ON category._id = channel_to_category.category_id")
                                : "program") +
                        (TextUtils.isEmpty(buildProgramSelection(uri)) ? "" : " WHERE " + buildProgramSelection(uri)) + ")"),
                        TextUtils.isEmpty(sSelection) ? null : selectionArgs);
                break;
            case PROGRAM_ID:
                String id2 = uri.getLastPathSegment();
                if (sSelection != null && !sSelection.isEmpty()) {
                    sSelection = "_id=" + id2 + " AND " + sSelection;
                    rows += db.delete("program", sSelection, selectionArgs);
                } else {
                    rows += db.delete("program", "_id=" + id2, null);
                }
                break;
            case RECORDED_PROGRAM:
                rows = db.delete("recorded_program", sSelection, selectionArgs);
                break;
            case RECORDED_PROGRAM_ID:
                String id3 = uri.getLastPathSegment();
                if (sSelection != null && !sSelection.isEmpty()) {
                    sSelection = "_id=" + id3 + " AND " + sSelection;
                    rows += db.delete("recorded_program", sSelection, selectionArgs);
                } else {
                    rows += db.delete("recorded_program", "_id=" + id3, null);
                }
                break;
            case CATEGORY:
                String categorySelection = "";
                // Starts from the caller's selection and ANDs the URI filters after it. Selection
                // "browsable=1" with source_id=4 and category_id=x gives "browsable=1 AND
                // source_id=4 AND category_id='x'".
                if (selection != null) {
                    categorySelection = selection;
                }
                if (uri.getQueryParameter("source_id") != null) {
                    categorySelection = ((!TextUtils.isEmpty(categorySelection)) ? categorySelection + " AND " : "") + "source_id=" + toNumberList(uri.getQueryParameter("source_id"));
                }
                if (uri.getQueryParameter("category_id") != null) {
                    categorySelection = ((!TextUtils.isEmpty(categorySelection)) ? categorySelection + " AND " : "") + "category_id=" + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("category_id"));
                }
                // Arguments are dropped when the caller gave no selection, since the URI terms use
                // literals only.
                rows = db.delete("category", categorySelection, TextUtils.isEmpty(sSelection) ? null : selectionArgs);
                break;
            case CATEGORY_FILTER:
                // Uses a subquery over buildCategoryTables, for the same reason as the channel
                // filter delete.
                rows = db.delete("category",
                        ((TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "category._id IN ( " + "SELECT category._id FROM " + buildCategoryTables(uri) + (TextUtils.isEmpty(buildCategorySelection(uri)) ? "" : " WHERE " + buildCategorySelection(uri)) + ")"),
                        TextUtils.isEmpty(sSelection) ? null : selectionArgs);
                break;
            case CATEGORY_ID:
                String id4 = uri.getLastPathSegment();
                if (sSelection != null && !sSelection.isEmpty()) {
                    sSelection = "_id=" + id4 + " AND " + sSelection;
                    rows += db.delete("category", sSelection, selectionArgs);
                } else {
                    rows += db.delete("category", "_id=" + id4, null);
                }
                break;
            case CHANNEL_TO_CATEGORY:
                String channelToCategorySelection = null;
                // Link rows are addressed only by both ids together. With either id missing, the
                // caller's selection alone decides what is deleted.
                if (uri.getQueryParameter("category_id") != null && uri.getQueryParameter("channel_id") != null) {
                    channelToCategorySelection = "category_id=" + toNumberList(uri.getQueryParameter("category_id")) + " AND " + "channel_id=" + toNumberList(uri.getQueryParameter("channel_id"));
                }
                if (channelToCategorySelection != null) {
                    if (!TextUtils.isEmpty(sSelection)) {
                        channelToCategorySelection += " AND " + sSelection;
                    }
                } else {
                    channelToCategorySelection = sSelection;
                }
                rows = db.delete("channel_to_category", channelToCategorySelection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies the request URI itself, not each deleted row, and only for category and
        // recorded-program codes.
        if (shouldNotifyChange(match)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    /**
     * Updates by match code with the same URI-derived terms as delete, and returns the number of
     * rows changed.
     */
    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String sSelection = selection;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int match = uriMatcher.match(uri);
        int rows = 0;
        switch (match) {
            case CHANNEL:
                // Plain table codes pass the caller's selection straight through. Unlike delete,
                // CHANNEL updates ignore a source_id parameter.
                rows = db.update("channel", values, sSelection, selectionArgs);
                break;
            case CHANNEL_ID:
                String id1 = uri.getLastPathSegment();
                // Same id-prefix rule as delete, joined with a lowercase "and", which SQL treats
                // identically.
                if (sSelection != null && !sSelection.isEmpty()) {
                    sSelection = "_id=" + id1 + " and " + sSelection;
                    rows += db.update("channel", values, sSelection, selectionArgs);
                } else {
                    rows += db.update("channel", values, "_id=" + id1, null);
                }
                break;
            case CHANNEL_FILTER:
                // Rows are picked through the same id subquery used by the filter delete, so the
                // join never appears in the UPDATE itself.
                rows += db.update("channel", values, ((TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "channel._id IN ( " + "SELECT channel._id FROM " + buildChannelTables(uri) + (TextUtils.isEmpty(buildChannelSelection(uri)) ? "" : " WHERE " + buildChannelSelection(uri)) + ")"),
                        TextUtils.isEmpty(sSelection) ? null : selectionArgs);
                break;
            case PROGRAM:
                rows += db.update("program", values, sSelection, selectionArgs);
                break;
            case PROGRAM_ID:
                String id2 = uri.getLastPathSegment();
                if (sSelection != null && !sSelection.isEmpty()) {
                    sSelection = "_id=" + id2 + " and " + sSelection;
                    rows += db.update("program", values, sSelection, selectionArgs);
                } else {
                    rows += db.update("program", values, "_id=" + id2, null);
                }
                break;
            case PROGRAM_FILTER:
                rows += db.update("program", values, ((TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "program._id IN ( " + "SELECT program._id FROM " +
                                (uri.getQueryParameter("browsable") != null ? ("program INNER JOIN channel ON channel._id = program.channel_id" +
                                        " LEFT JOIN channel_to_category" +
                                        " ON channel_to_category.channel_id = channel._id" +
                                        " LEFT JOIN category" +
                                        " ON category._id = channel_to_category.category_id")
                                        : "program") +
                                (TextUtils.isEmpty(buildProgramSelection(uri)) ? "" : " WHERE " + buildProgramSelection(uri)) + ")"),
                        TextUtils.isEmpty(sSelection) ? null : selectionArgs);
                break;
            case RECORDED_PROGRAM:
                rows += db.update("recorded_program", values, sSelection, selectionArgs);
                break;
            case RECORDED_PROGRAM_ID:
                String id3 = uri.getLastPathSegment();
                if (sSelection != null && !sSelection.isEmpty()) {
                    sSelection = "_id=" + id3 + " and " + sSelection;
                    rows += db.update("recorded_program", values, sSelection, selectionArgs);
                } else {
                    rows += db.update("recorded_program", values, "_id=" + id3, null);
                }
                break;
            case CATEGORY:
                String categorySelection = "";
                if (selection != null) {
                    categorySelection = selection;
                }
                if (uri.getQueryParameter("source_id") != null) {
                    categorySelection = ((!TextUtils.isEmpty(categorySelection)) ? categorySelection + " AND " : "") + "source_id=" + toNumberList(uri.getQueryParameter("source_id"));
                }
                if (uri.getQueryParameter("category_id") != null) {
                    categorySelection = ((!TextUtils.isEmpty(categorySelection)) ? categorySelection + " AND " : "") + "category_id=" + DatabaseUtils.sqlEscapeString(uri.getQueryParameter("category_id"));
                }
                // Same ANDed selection as the category delete: category_id is compared as a quoted
                // string, while source_id is parsed as a number.
                rows += db.update("category", values, categorySelection, TextUtils.isEmpty(sSelection) ? null : selectionArgs);
                break;
            case CATEGORY_ID:
                String id4 = uri.getLastPathSegment();
                if (sSelection != null && !sSelection.isEmpty()) {
                    sSelection = "_id=" + id4 + " and " + sSelection;
                    rows += db.update("category", values, sSelection, selectionArgs);
                } else {
                    rows += db.update("category", values, "_id=" + id4, null);
                }
                break;
            case CATEGORY_FILTER:
                rows += db.update("category", values,
                        ((TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "category._id IN ( " + "SELECT category._id FROM " + buildCategoryTables(uri) + (TextUtils.isEmpty(buildCategorySelection(uri)) ? "" : " WHERE " + buildCategorySelection(uri)) + ")"),
                        TextUtils.isEmpty(sSelection) ? null : selectionArgs);
                break;
            case CHANNEL_TO_CATEGORY:
                // Link rows are updated only by the caller's selection; the id parameters used by
                // query and delete are ignored here.
                rows += db.update("channel_to_category", values, sSelection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notify observers of the changed uri
        if (shouldNotifyChange(match)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    /**
     * Returns null for every URI, so no MIME type is reported for any code.
     */
    @Override
    public final String getType(Uri uri) {
        return null;
    }

    /**
     * Runs batches as grouped transactions instead of one operation at a time: inserts first, then
     * updates, then deletes.
     */
    @Override
    public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            {
        // Operations are grouped by kind and then by match code, so all inserts into one table can
        // run in one transaction. The original order between groups is not kept.
        final HashMap<Integer, List<UriValues>> insertOperations = new HashMap<>();
        final HashMap<Integer, List<UriValues>> updateOperations = new HashMap<>();
        final HashMap<Integer, List<UriValues>> deleteOperations = new HashMap<>();

        final ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        for (int i = 0; i < operations.size(); i++) {
            final ContentProviderOperation op = operations.get(i);
            Uri uri = op.getUri();
            int match = uriMatcher.match(uri);
            // Operations that are neither insert, update nor delete fall through all three
            // branches; they are not collected and produce no result.
            if (op.isInsert()) {
                List<UriValues> valueList = insertOperations.get(match);
                if (valueList == null) {
                    valueList = new ArrayList<>();
                    insertOperations.put(match, valueList);
                }
                ContentValues values = op.resolveValueBackReferences(results, i);
                valueList.add(new UriValues(op.getUri(), values));
            } else if (op.isUpdate()) {
                List<UriValues> valueList = updateOperations.get(match);
                if (valueList == null) {
                    valueList = new ArrayList<>();
                    updateOperations.put(match, valueList);
                }
                valueList.add(new UriValues(op.getUri(), op.resolveValueBackReferences(results, i)));
            } else if (op.isDelete()) {
                List<UriValues> valueList = deleteOperations.get(match);
                if (valueList == null) {
                    valueList = new ArrayList<>();
                    deleteOperations.put(match, valueList);
                }
                valueList.add(new UriValues(op.getUri(), op.resolveValueBackReferences(results, i)));
            }
        }

        // Results are appended group by group: inserts, then updates, then deletes, each in
        // HashMap iteration order. Index i of the returned array therefore need not belong to
        // operation i, and groups that skip an operation make the array shorter.
        List<ContentProviderResult> resultList = new ArrayList<>();

        // First insert all new entries
        for (Map.Entry<Integer, List<UriValues>> e : insertOperations.entrySet()) {
            // addNewUris=true makes performBulkOperation notify each new row's URI with its id
            // appended.
            resultList.addAll(performBulkOperation(e.getKey(), e.getValue().toArray(new UriValues[0]), true));
        }
        // Second update existing entries, addressed by the id in the uri
        for (Map.Entry<Integer, List<UriValues>> e : updateOperations.entrySet()) {
            int type = e.getKey();
            UriValues[] entries = e.getValue().toArray(new UriValues[0]);
            List<ContentProviderResult> tempList = new ArrayList<>();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String table;
            // Only single-row codes are accepted for batch updates, because the row id is read
            // from each URI's last segment. Any other code throws before this group writes, while
            // groups handled earlier stay committed.
            switch (type) {
                case CHANNEL_ID:
                    table = "channel";
                    break;
                case PROGRAM_ID:
                    table = "program";
                    break;
                case RECORDED_PROGRAM_ID:
                    table = "recorded_program";
                    break;
                case CATEGORY_ID:
                    table = "category";
                    break;
                default:
                    throw new IllegalArgumentException("Unknown bulk type: " + type);
            }
            // One non-exclusive transaction per group. If an update throws,
            // setTransactionSuccessful is skipped and the whole group rolls back.
            db.beginTransactionNonExclusive();
            try {
                for (UriValues values : entries) {
                    String id = values.uri.getLastPathSegment();
                    // values.values may carry several columns. res is 0 when no row has that id,
                    // so updating program/99 with no such row yields a count of 0.
                    int res = db.update(table, values.values, "_id=" + id, null);
                    tempList.add(new ContentProviderResult(res));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Notification runs after endTransaction, so it follows the commit; only category and
            // recorded-program ids pass shouldNotifyChange.
            if (shouldNotifyChange(type)) {
                for (UriValues values : entries) {
                    getContext().getContentResolver().notifyChange(values.uri, null);
                }
            }
            resultList.addAll(tempList);
        }
        // Finally delete the entries
        for (Map.Entry<Integer, List<UriValues>> e : deleteOperations.entrySet()) {
            int type = e.getKey();
            UriValues[] entries = e.getValue().toArray(new UriValues[0]);
            List<ContentProviderResult> tempList = new ArrayList<>();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The accepted delete codes are checked before the transaction. The PROGRAM,
            // RECORDED_PROGRAM and CATEGORY table codes, and every filter code except
            // CHANNEL_FILTER, throw here.
            switch (type) {
                case CHANNEL:
                case CHANNEL_ID:
                case CHANNEL_FILTER:
                case PROGRAM_ID:
                case RECORDED_PROGRAM_ID:
                case CATEGORY_ID:
                case CHANNEL_TO_CATEGORY:
                    break;
                default:
                    throw new IllegalArgumentException("Unknown bulk type: " + type);
            }
            db.beginTransactionNonExclusive();
            try {
                for (UriValues values : entries) {
                    Uri opUri = values.uri;
                    // Batched deletes carry no selection, so each row set is derived only from the
                    // operation's URI.
                    switch (type) {
                        case CHANNEL:
                            // A whole-table channel delete requires source_id; without it, nothing
                            // is deleted and no result is added for that operation.
                            if (opUri.getQueryParameter("source_id") != null) {
                                int res = db.delete("channel", "source_id=" + toNumberList(opUri.getQueryParameter("source_id")), null);
                                tempList.add(new ContentProviderResult(res));
                            }
                            break;
                        case CHANNEL_ID:
                            tempList.add(new ContentProviderResult(db.delete("channel", "_id=" + opUri.getLastPathSegment(), null)));
                            break;
                        case CHANNEL_FILTER:
                            // Filter deletes rebuild the join subquery from each operation's own
                            // URI parameters.
                            tempList.add(new ContentProviderResult(db.delete("channel", "channel._id IN ( " + "SELECT channel._id FROM " + buildChannelTables(opUri) + (TextUtils.isEmpty(buildChannelSelection(opUri)) ? "" : " WHERE " + buildChannelSelection(opUri)) + ")", null)));
                            break;
                        case PROGRAM_ID:
                            tempList.add(new ContentProviderResult(db.delete("program", "_id=" + opUri.getLastPathSegment(), null)));
                            break;
                        case RECORDED_PROGRAM_ID:
                            tempList.add(new ContentProviderResult(db.delete("recorded_program", "_id=" + opUri.getLastPathSegment(), null)));
                            break;
                        case CATEGORY_ID:
                            tempList.add(new ContentProviderResult(db.delete("category", "_id=" + opUri.getLastPathSegment(), null)));
                            break;
                        case CHANNEL_TO_CATEGORY:
                            // As in the single delete, the link row needs both ids; an operation
                            // with only one adds no result.
                            if (opUri.getQueryParameter("category_id") != null && opUri.getQueryParameter("channel_id") != null) {
                                int res = db.delete("channel_to_category",
                                        "category_id=" + toNumberList(opUri.getQueryParameter("category_id")) + " AND channel_id=" + toNumberList(opUri.getQueryParameter("channel_id")), null);
                                tempList.add(new ContentProviderResult(res));
                            }
                            break;
                        default:
                            break;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            if (shouldNotifyChange(type)) {
                for (UriValues values : entries) {
                    getContext().getContentResolver().notifyChange(values.uri, null);
                }
            }
            resultList.addAll(tempList);
        }

        return resultList.toArray(new ContentProviderResult[0]);
    }

    /**
     * Wraps each row with the request URI and sums the per-row insert counts from
     * performBulkOperation.
     */
    @Override
    public final int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        // All rows share the request URI, so performBulkOperation can collapse their notifications
        // into one.
        UriValues[] values = new UriValues[valuesArray.length];
        for (int i = 0; i < valuesArray.length; i++) {
            values[i] = new UriValues(uri, valuesArray[i]);
        }
        int match = uriMatcher.match(uri);
        // Unknown codes throw in performBulkOperation before any row is written.
        List<ContentProviderResult> resultList = performBulkOperation(match, values, false);
        int bulkCount = 0;
        // Each result count is 1 or 0, so the sum is the number of rows inserted: three rows with
        // one rejected insert return 2.
        for (ContentProviderResult cpr : resultList) {
            bulkCount += cpr.count;
        }
        return bulkCount;
    }

    /**
     * Inserts every entry into the table for type inside one transaction and returns one result
     * per entry, in input order. addNewUris chooses what to notify: each entry's URI with the new
     * id appended, or the entries' own URIs. Shared by applyBatch and bulkInsert.
     */
    public final ArrayList<ContentProviderResult> performBulkOperation(int type, UriValues[] operations, boolean addNewUris) {
        ArrayList<ContentProviderResult> results = new ArrayList<>();

        // We use this to store all URI's that needs to be notified
        HashSet<Uri> urisToNotify = new HashSet<>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String table;
        // Only whole-table codes are accepted, since inserts never address an existing row; _ID
        // and filter codes throw before the transaction starts.
        switch (type) {
            case CHANNEL:
                table = "channel";
                break;
            case PROGRAM:
                table = "program";
                break;
            case RECORDED_PROGRAM:
                table = "recorded_program";
                break;
            case CATEGORY:
                table = "category";
                break;
            case CHANNEL_TO_CATEGORY:
                table = "channel_to_category";
                break;
            default:
                throw new IllegalArgumentException("Unknown bulk type: " + type);
        }
        // A non-exclusive transaction lets readers continue under write-ahead logging while the
        // rows are written. Any exception skips setTransactionSuccessful and rolls back every row
        // of this call.
        db.beginTransactionNonExclusive();
        try {
            for (UriValues values : operations) {
                long id = db.insert(table, null, values.values);
                // db.insert reports failure as -1 rather than throwing, so a rejected row becomes
                // count 0 and the loop goes on with the next row.
                results.add(new ContentProviderResult(id != -1 ? 1 : 0));
                if (addNewUris) {
                    urisToNotify.add(ContentUris.withAppendedId(values.uri, id));
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // For bulkInsert every entry carries the same URI, and the HashSet collapses them into a
        // single notification.
        if (!addNewUris) {
            for (UriValues value : operations) {
                urisToNotify.add(value.uri);
            }
        }

        // Notify URI if it should
        if (shouldNotifyChange(type)) {
            for (Uri uri : urisToNotify) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return results;
    }

    /**
     * Returns false for all channel, program and link-table codes. It returns true for everything
     * else: the category and recorded-program codes, and also -1 for an unmatched URI.
     */
    public static boolean shouldNotifyChange(int match) {
        switch (match) {
            case CHANNEL:
            case CHANNEL_ID:
            case CHANNEL_FILTER:
            case CHANNEL_RECENT:
            case CHANNEL_SOURCE:
            case CHANNEL_NUMBER:
            case CHANNEL_TO_CATEGORY:
            case PROGRAM:
            case PROGRAM_ID:
            case PROGRAM_CHANNEL:
            case PROGRAM_FILTER:
            case PROGRAM_GENRE:
                return false;
        }
        return true;
    }

    /**
     * Builds the WHERE text for CATEGORY_FILTER. It refers to the c2c and c aliases that only
     * buildCategoryTables declares, so both must be built from the same URI.
     */
    public static String buildCategorySelection(Uri uri) {
        String selection = "";
        // Without global, categories must have a source: source_id=3 gives "category.source_id=3",
        // and no source_id gives "category.source_id is not null". With global and no source_id,
        // this term is skipped.
        if (uri.getQueryParameter("source_id") != null || uri.getQueryParameter("global") == null) {
            selection = (!TextUtils.isEmpty(selection) ? " AND " : "") + "category.source_id" + (uri.getQueryParameter("source_id") != null ? ("=" + toNumberList(uri.getQueryParameter("source_id"))) : " is not null");
        }
        if (uri.getQueryParameter("browsable") != null) {
            // A missing browsable value counts as browsable. With filter_category_id, the joined
            // category alias c must be browsable too.
            selection = (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") + "ifnull(category.browsable, 1) = 1" + (uri.getQueryParameter("filter_category_id") != null ? " AND ifnull(c.browsable, 1) = 1" : "");
        }
        if (uri.getQueryParameter("filter_category_id") != null) {
            selection = (TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "c2c.category_id=" + toNumberList(uri.getQueryParameter("filter_category_id"));
        }
        if (!TextUtils.isEmpty(selection)) {
            // The parentheses keep the ANDed terms together ahead of the OR below.
            selection = "(" + selection + ")";
        }
        // global adds categories that have no source: source_id=3&global=1 gives
        // "(category.source_id=3) OR (category.source_id is null)". global alone leaves selection
        // empty and skips this step, so the query has no category filter.
        if (!TextUtils.isEmpty(selection) && uri.getQueryParameter("global") != null) {
            selection = (TextUtils.isEmpty(selection) ? "" : selection + " OR ") + "(category.source_id is null" + (uri.getQueryParameter("browsable") != null ? " AND ifnull(category.browsable, 1) = 1" : "") + ")";
        }
        return selection;
    }

    /**
     * Joins are added only for a filter category; otherwise the bare table serves both queries and
     * subquery deletes.
     */
    public static String buildCategoryTables(Uri uri) {
        if (uri.getQueryParameter("filter_category_id") != null) {
            // Walks from each category to its channels, then from each channel to its link with
            // the filter category, whose id sits in the c2c ON clause. c is that filter category's
            // row, whose browsable flag buildCategorySelection can test.
            return "category" +
                    " LEFT JOIN channel_to_category ON channel_to_category.category_id = category._id" +
                    " LEFT JOIN channel ON channel._id = channel_to_category.channel_id" +
                    " LEFT JOIN channel_to_category c2c ON c2c.channel_id = channel._id AND c2c.category_id = " + toNumberList(uri.getQueryParameter("filter_category_id")) +
                    " LEFT JOIN category c ON c._id = c2c.category_id";
        }
        return "category";
    }

    /**
     * Builds the channel WHERE text. Every table it names (category, program, c2c) must be present
     * in buildChannelTables for the same URI, which adds them under the same parameters.
     */
    public static String buildChannelSelection(Uri uri) {
        String selection = "";
        // ifnull lets channels with no category row through the LEFT JOIN, as if their category
        // were browsable.
        if (uri.getQueryParameter("browsable") != null) {
            selection = (!TextUtils.isEmpty(selection) ? " AND " : "") + "ifnull(category.browsable, 1) = 1";
        }
        if (uri.getQueryParameter("category_id") != null) {
            selection = (TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "channel_to_category.category_id=" + toNumberList(uri.getQueryParameter("category_id"));
        }
        if (uri.getQueryParameter("source_id") != null) {
            // A comma list becomes IN or NOT IN, and a single value becomes = or !=.
            // source_id=1,2&source_inverted=1 gives "channel.source_id NOT IN (1,2)", and
            // source_id=5 gives "channel.source_id=5". source_inverted only needs to be present;
            // its value is ignored.
            if (uri.getQueryParameter("source_id").contains(",")) {
                selection = (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") + "channel.source_id" + (uri.getQueryParameter("source_inverted") != null ? " NOT" : "") + " IN (" + toNumberList(uri.getQueryParameter("source_id")) + ")";
            } else {
                selection = (TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "channel.source_id" + (uri.getQueryParameter("source_inverted") != null ? "!" : "") + "=" + toNumberList(uri.getQueryParameter("source_id"));
            }
        }
        if (uri.getQueryParameter("genre") != null) {
            long now = System.currentTimeMillis();
            // Adding a comma to both genres and the pattern lets the last list entry match too:
            // genres "Comedy,Drama" becomes "Comedy,Drama,", which matches '%Drama,%'. Only
            // programs airing at the current instant are considered.
            selection = (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") + "program.start_time<=" + now + " AND program.end_time>" + now + " AND " +
                    "program.genres || ',' LIKE " + DatabaseUtils.sqlEscapeString("%" + uri.getQueryParameter("genre") + ",%");
        }
        if (uri.getQueryParameter("browsable") != null) {
            selection = (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") + "channel.browsable=1";
        }
        if (uri.getQueryParameter("filter_category_id") != null) {
            selection = (TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "c2c.category_id=" + toNumberList(uri.getQueryParameter("filter_category_id"));
        }
        // The name search is the last term, so returning early gives the same result as falling
        // through.
        if (uri.getQueryParameter("query") != null) {
            return (TextUtils.isEmpty(selection) ? "" : selection + " AND ") + "channel.display_name LIKE " + DatabaseUtils.sqlEscapeString("%" + uri.getQueryParameter("query") + "%");
        }
        return selection;
    }

    /**
     * Builds the FROM clause for CHANNEL_FILTER queries and for the subquery deletes and updates,
     * adding each join only for the parameter whose WHERE term needs it.
     */
    public static String buildChannelTables(Uri uri) {
        String table = "channel";

        // The INNER JOIN keeps only channels with programs and yields one row per program, which
        // the DISTINCT in query collapses.
        if (uri.getQueryParameter("genre") != null) {
            table += " INNER JOIN program ON program.channel_id = channel._id";
        }

        if (uri.getQueryParameter("browsable") != null || uri.getQueryParameter("category_id") != null) {
            // category_id demands membership, so INNER drops channels without a category. With
            // browsable alone, LEFT keeps them with NULL category columns.
            String joinMode = uri.getQueryParameter("category_id") != null ? "INNER" : "LEFT";
            table += " " + joinMode + " JOIN channel_to_category ON channel_to_category.channel_id = channel._id";
            table += " " + joinMode + " JOIN category ON category._id = channel_to_category.category_id";
        }
        // An aliased second link join, so filter_category_id can be tested independently of the
        // category_id join.
        if (uri.getQueryParameter("filter_category_id") != null) {
            table += " INNER JOIN channel_to_category c2c ON c2c.channel_id = channel._id";
        }
        return table;
    }

    /**
     * Builds the PROGRAM_FILTER WHERE text. The channel and category terms appear only with
     * browsable, the same parameter that makes query and the subqueries join those tables.
     */
    public static String buildProgramSelection(Uri uri) {
        String selection = "";
        if (uri.getQueryParameter("source_id") != null) {
            selection = ((!TextUtils.isEmpty(selection)) ? " AND " : "") + "program.source_id=" + toNumberList(uri.getQueryParameter("source_id"));
        }
        if (uri.getQueryParameter("channels") != null) {
            selection = (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") + "program.channel_id IN (" + toNumberList(uri.getQueryParameter("channels")) + ")";
        }
        if (uri.getQueryParameter("start_time") != null && uri.getQueryParameter("end_time") != null) {
            // Overlap test: a program is kept when it ends at or after the window start and starts
            // at or before the window end, so a program running across either edge is included.
            selection = (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") + "program.end_time>=" + toNumberList(uri.getQueryParameter("start_time")) + " AND program.start_time<=" + toNumberList(uri.getQueryParameter("end_time"));
        }
        if (uri.getQueryParameter("query") != null) {
            selection = (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") + "program.title like " + DatabaseUtils.sqlEscapeString("%" + uri.getQueryParameter("query") + "%");
        }
        if (uri.getQueryParameter("browsable") != null) {
            selection = (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") + "ifnull(category.browsable, 1) = 1";
            // Both browsable terms go last, and the early return adds channel.browsable after the
            // category term.
            return (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") + "channel.browsable = 1";
        }
        return selection;
    }

    /**
     * Checks and normalises a comma list of integers before it is placed in SQL text: " 3, 7"
     * becomes "3,7". Any part that is not a long, including an empty part, throws
     * NumberFormatException.
     */
    private static String toNumberList(String value) {
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps trailing empty parts, so "3," and "" both throw instead of silently
        // dropping the empty entry.
        for (String part : value.split(",", -1)) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Long.parseLong also drops leading zeros and a plus sign, so "+07" is written as 7.
            sb.append(Long.parseLong(part.trim()));
        }
        return sb.toString();
    }
}
