/*
 * Serves a SQLite database of schedules, timers, movies, series, their categories, the
 * movie-to-category and series-to-category link tables, and series episodes through Android's
 * ContentProvider interface. A static UriMatcher turns each incoming URI into an integer code.
 * insert, query, update, delete and the batch paths switch on that code to choose the table and
 * build the where clause. Filter URIs turn query parameters into joins and conditions through
 * paired static build…Tables and build…Selection methods, and each pair must be used together
 * because the conditions name tables that only its partner joins in. applyBatch groups operations
 * by kind and code and runs each group in its own transaction through executeBulkInsert,
 * executeBulkUpdate or executeBulkDelete. Change notifications and cursor notification URIs depend
 * on shouldNotify, and all database access goes through the helper created in onCreate.
 */
package se.elvinix.tvlibrary.core.data.provider;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.contenturi.ExtendedDatabaseHelper;
import app.contenturi.MovieCategoryContract;
import app.contenturi.MovieContract;
import app.contenturi.MovieToCategoryContract;
import app.contenturi.ScheduleContract;
import app.contenturi.SeriesCategoryContract;
import app.contenturi.SeriesContract;
import app.contenturi.SeriesEpisodeContract;
import app.contenturi.SeriesToCategoryContract;
import app.contenturi.TimerContract;

/**
 * One instance serves every table. The matcher and the SQL-building helpers are static and work
 * without an instance, while the projection whitelists and the database helper are instance
 * fields.
 */
public class DbContentProvider extends ContentProvider
{

    /**
     * Match codes returned by uriMatcher, and each one selects a case in the switches below. The
     * tens digit groups them by table: timer 1x, schedule 2x, movie 3x, movie category 4x, series
     * 5x, series category 6x, episodes 7x, link tables 8x and 9x. The values only have to differ
     * from each other and from UriMatcher.NO_MATCH, which falls into the default branches.
     */
    private static final int SCHEDULE = 20;
    private static final int SCHEDULE_ID = 21;
    private static final int TIMER = 10;
    private static final int TIMER_ID = 11;

    private static final int MOVIECATEGORY = 40;
    private static final int MOVIECATEGORY_ID = 41;
    private static final int MOVIECATEGORY_FILTER = 42;
    private static final int MOVIE = 30;
    private static final int MOVIE_ID = 31;
    private static final int MOVIE_FILTER = 32;
    private static final int MOVIE_SOURCE_CATEGORY = 33;
    private static final int MOVIE_TO_MOVIE_CATEGORY = 80;
    private static final int MOVIE_TO_MOVIE_CATEGORY_CLEAR_CACHE = 81;

    private static final int SERIESCATEGORY = 60;
    private static final int SERIESCATEGORY_ID = 61;
    private static final int SERIESCATEGORY_FILTER = 62;
    private static final int SERIES = 50;
    private static final int SERIES_ID = 51;
    private static final int SERIES_FILTER = 52;
    private static final int SERIES_SOURCE_CATEGORY = 53;
    private static final int SERIES_TO_SERIES_CATEGORY = 90;
    private static final int SERIES_TO_SERIES_CATEGORY_CLEAR_CACHE = 91;
    private static final int SERIESEPISODE = 70;
    private static final int SERIESEPISODE_ID = 71;
    private static final int SERIESEPISODE_SERIES_ID = 72;

    /**
     * Static matcher filled once by the static block and shared by all instances. It is public, so
     * other code can classify provider URIs with the same codes. A "#" segment matches numeric
     * text only, so "movie/filter" and "movie/42" resolve to different codes, and a URI with an
     * _ID code always has digits as its last segment.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Registers every path under one authority string. A URI with another authority or an
     * unregistered path matches nothing and ends in the default branch of the operation that
     * receives it, which throws IllegalArgumentException.
     */
    static
    {
        Uri scheduleUri = ScheduleContract.scheduleUri;
        uriMatcher.addURI("se.quanotec.sparkle.extended", "schedule",
                SCHEDULE);
        // The "#" form addresses one row by its _id. The _ID cases read it back with
        // getLastPathSegment and splice it straight into "_id=..." clauses.
        uriMatcher.addURI("se.quanotec.sparkle.extended", "schedule/#",
                SCHEDULE_ID);

        Uri timerUri = TimerContract.timerUri;
        uriMatcher.addURI("se.quanotec.sparkle.extended", "timer",
                TIMER);
        uriMatcher.addURI("se.quanotec.sparkle.extended", "timer/#",
                TIMER_ID);

        Uri movieCategoryUri = MovieCategoryContract.movieCategoryUri;
        uriMatcher.addURI("se.quanotec.sparkle.extended", "moviecategory",
                MOVIECATEGORY);
        uriMatcher.addURI("se.quanotec.sparkle.extended", "moviecategory/#",
                MOVIECATEGORY_ID);
        // Filter paths carry their conditions as query parameters, not path segments. The
        // parameter rules are in buildMovieCategoryTables and buildMovieCategorySelection.
        uriMatcher.addURI("se.quanotec.sparkle.extended",
                "moviecategory/filter",
                MOVIECATEGORY_FILTER);

        Uri movieUri = MovieContract.movieUri;
        uriMatcher.addURI("se.quanotec.sparkle.extended", "movie",
                MOVIE);
        uriMatcher.addURI("se.quanotec.sparkle.extended", "movie/#",
                MOVIE_ID);
        uriMatcher.addURI("se.quanotec.sparkle.extended",
                "movie/filter",
                MOVIE_FILTER);
        // Movies of one source that are either uncategorised or in one given category. Only the
        // query method handles this code; insert, update and delete reject it.
        uriMatcher.addURI("se.quanotec.sparkle.extended",
                "movie/source_category",
                MOVIE_SOURCE_CATEGORY);

        Uri movieToCategoryUri = MovieToCategoryContract.movieToCategoryUri;
        uriMatcher.addURI("se.quanotec.sparkle.extended", "movie_to_movie_category",
                MOVIE_TO_MOVIE_CATEGORY);
        // The trailing number is a source id, not a row id. The delete method uses it to clear the
        // paged link rows of that source's categories.
        uriMatcher.addURI("se.quanotec.sparkle.extended", "movie_to_movie_category/clear_cache/#",
                MOVIE_TO_MOVIE_CATEGORY_CLEAR_CACHE);

        Uri seriesCategoryUri = SeriesCategoryContract.seriesCategoryUri;
        uriMatcher.addURI("se.quanotec.sparkle.extended", "seriescategory",
                SERIESCATEGORY);
        uriMatcher.addURI("se.quanotec.sparkle.extended", "seriescategory/#",
                SERIESCATEGORY_ID);
        uriMatcher.addURI("se.quanotec.sparkle.extended",
                "seriescategory/filter",
                SERIESCATEGORY_FILTER);

        // The series paths mirror the movie paths one for one, including the filter and
        // source_category forms.
        Uri seriesUri = SeriesContract.seriesUri;
        uriMatcher.addURI("se.quanotec.sparkle.extended", "series",
                SERIES);
        uriMatcher.addURI("se.quanotec.sparkle.extended", "series/#",
                SERIES_ID);
        uriMatcher.addURI("se.quanotec.sparkle.extended",
                "series/filter",
                SERIES_FILTER);
        uriMatcher.addURI("se.quanotec.sparkle.extended",
                "series/source_category",
                SERIES_SOURCE_CATEGORY);

        Uri seriesToCategoryUri = SeriesToCategoryContract.seriesToCategoryUri;
        uriMatcher.addURI("se.quanotec.sparkle.extended", "series_to_series_category",
                SERIES_TO_SERIES_CATEGORY);
        uriMatcher.addURI("se.quanotec.sparkle.extended", "series_to_series_category/clear_cache/#",
                SERIES_TO_SERIES_CATEGORY_CLEAR_CACHE);

        Uri seriesEpisodeUri = SeriesEpisodeContract.seriesEpisodeUri;
        uriMatcher.addURI("se.quanotec.sparkle.extended", "seriesepisode",
                SERIESEPISODE);
        uriMatcher.addURI("se.quanotec.sparkle.extended", "seriesepisode/#",
                SERIESEPISODE_ID);
        // Here the number is a series_id, so query returns every episode of that series instead of
        // one row by _id. No write method accepts this code.
        uriMatcher.addURI("se.quanotec.sparkle.extended", "seriesepisode/series/#",
                SERIESEPISODE_SERIES_ID);
    }

    /**
     * Renders a query-parameter value as an SQL literal that is concatenated directly into where
     * clauses. A value that parses as a long after trimming is written in canonical numeric form,
     * so " 007 " becomes 7. Anything else, including a number too large for a long such as
     * 99999999999999999999, is quoted by sqlEscapeString, which doubles embedded single quotes. A
     * null value becomes the bare keyword null, so a missing parameter still produces
     * syntactically valid SQL.
     */
    private static String sqlValue(String value)
    {
        if (value == null)
        {
            return "null";
        }
        try
        {
            return Long.toString(Long.parseLong(value.trim()));
        }
        catch (NumberFormatException e)
        {
            // NumberFormatException is the only signal that decides between a numeric literal and
            // a quoted text literal.
            return DatabaseUtils.sqlEscapeString(value);
        }
    }

    /**
     * Applies sqlValue to each comma-separated piece and joins the pieces back with commas for an
     * IN (...) list; "3, 7,x" becomes 3,7,'x'. The -1 limit keeps trailing empty pieces, so the
     * number of list items is always the number of commas plus one.
     */
    private static String sqlValueList(String values)
    {
        String[] parts = values.split(",", -1);
        for (int i = 0; i < parts.length; i++)
        {
            parts[i] = sqlValue(parts[i]);
        }
        return TextUtils.join(",", parts);
    }

    /**
     * Builds the FROM clause for MOVIE_FILTER queries and for the id subqueries of filtered
     * updates and deletes. The link and category tables are joined only when a parameter is
     * present whose condition in buildMovieSelection names them. A new condition on
     * movie_to_movie_category or moviecategory therefore needs its parameter added to this test,
     * or the generated SQL refers to a table missing from the FROM clause.
     */
    public static String buildMovieTables(Uri uri)
    {
        String tables = "movie";

        // Check if category related tables are needed
        if (uri.getQueryParameter("browsable") != null
                || uri.getQueryParameter("category_id") != null
                || uri.getQueryParameter("page") != null
                || uri.getQueryParameter("sort") != null)
        {
            // LEFT JOIN keeps movies that have no link row, so browsable alone still returns
            // uncategorised movies, with null category columns.
            String categoryType = " LEFT JOIN ";

            // A given category only returns movies in that category
            if (uri.getQueryParameter("category_id") != null)
            {
                // With category_id both joins become INNER, which drops movies without a link row
                // before the where clause runs. category_id=5 yields "movie INNER JOIN
                // movie_to_movie_category ON ... INNER JOIN moviecategory ON ...", and the
                // selection then narrows to category 5.
                categoryType = " INNER JOIN ";
            }

            // The join produces one row per link row, so a movie in several categories appears
            // several times. query sets DISTINCT to collapse them, and the write paths use the ids
            // inside IN (...), where duplicates do not matter.
            tables += categoryType +
                    "movie_to_movie_category ON movie_to_movie_category.movie_id = movie._id";

            tables += categoryType +
                    "moviecategory ON moviecategory._id = movie_to_movie_category.movie_category_id";
        }

        // Check if filter by category is needed
        if (uri.getQueryParameter("filter_category_id") != null)
        {
            // m2mc (movie_to_movie_category) only returns rows that have a category
            tables += " INNER JOIN movie_to_movie_category m2mc ON m2mc.movie_id = movie._id";
        }

        // Example: browsable=1&filter_category_id=9 gives the two LEFT JOINs followed by "INNER
        // JOIN movie_to_movie_category m2mc ON m2mc.movie_id = movie._id". The alias keeps this
        // second copy of the link table separate from the first.
        return tables;
    }

    /**
     * Builds the WHERE text that goes with buildMovieTables for the same URI. Conditions are
     * joined with AND in a fixed order. An empty result means no condition, and callers test for
     * that before adding WHERE or calling appendWhere. For flag parameters such as browsable,
     * favorite, continue_watching and source_inverted only their presence counts; their values are
     * never read. Values are inlined through sqlValue, so the text has no ? placeholders and never
     * consumes selectionArgs.
     */
    public static String buildMovieSelection(Uri uri)
    {
        String selection = "";

        // Each block adds " AND " only when earlier blocks already produced text, so the first
        // condition present starts the string without a leading AND.
        if (uri.getQueryParameter("browsable") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // ifnull counts a missing category row from the LEFT JOIN, or a null browsable flag,
            // as browsable, so uncategorised movies stay visible.
            selection += "ifnull(moviecategory.browsable, 1) = 1";
        }
        if (uri.getQueryParameter("category_id") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // Tests the link row from the INNER JOIN that category_id sets up; category_id=5 adds
            // movie_to_movie_category.movie_category_id=5.
            selection += "movie_to_movie_category.movie_category_id=" +
                    sqlValue(uri.getQueryParameter("category_id"));
        }
        if (uri.getQueryParameter("source_id") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // A comma switches to set membership. source_id=1,2 gives movie.source_id IN (1,2), or
            // NOT IN (1,2) when source_inverted is present. A single value gives
            // movie.source_id=1, or movie.source_id!=1 when inverted.
            if (uri.getQueryParameter("source_id").contains(","))
            {
                // Handle multiple source ids
                selection += "movie.source_id" +
                        (uri.getQueryParameter("source_inverted") != null ? " NOT" : "") +
                        " IN (" +
                        sqlValueList(uri.getQueryParameter("source_id")) +
                        ")";
            }
            else
            {
                // Handle single source id
                selection += "movie.source_id" +
                        (uri.getQueryParameter("source_inverted") != null ? "!" : "") +
                        "=" +
                        sqlValue(uri.getQueryParameter("source_id"));
            }
        }
        // favorite and continue_watching are OR-ed inside their own parentheses, and the group is
        // AND-ed with the other conditions. favorite=1&continue_watching=1&source_id=2 yields
        // "movie.source_id=2 AND (movie.favorite=1 OR movie.watched_time is not null)".
        if (uri.getQueryParameter("favorite") != null || uri.getQueryParameter("continue_watching") != null)
        {
            String favoriteSelection = "";

            if (uri.getQueryParameter("favorite") != null)
            {
                if (!TextUtils.isEmpty(favoriteSelection))
                {
                    favoriteSelection += " OR ";
                }

                favoriteSelection += "movie.favorite=1";
            }
            if (uri.getQueryParameter("continue_watching") != null)
            {
                if (!TextUtils.isEmpty(favoriteSelection))
                {
                    favoriteSelection += " OR ";
                }

                favoriteSelection += "movie.watched_time is not null";
            }

            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // Without the parentheses, the OR inside the group would bind across the neighbouring
            // AND terms and widen the result.
            selection += "(" + favoriteSelection + ")";
        }

        // Check if filter by category is needed
        if (uri.getQueryParameter("filter_category_id") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // Uses the m2mc alias that buildMovieTables adds for filter_category_id. It is
            // independent of the unaliased link join used by category_id, page and sort, so a
            // movie can match one category here and another through category_id.
            selection += "m2mc.movie_category_id=" +
                    sqlValue(uri.getQueryParameter("filter_category_id"));
        }

        if (uri.getQueryParameter("page") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // page and sort test columns of the link row, so a movie matches through the
            // particular category link that holds that page or sort value. buildMovieTables adds
            // the needed join whenever either parameter is present.
            selection += "movie_to_movie_category.page=" +
                    sqlValue(uri.getQueryParameter("page"));
        }
        if (uri.getQueryParameter("sort") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            selection += "movie_to_movie_category.sort=" +
                    sqlValue(uri.getQueryParameter("sort"));
        }

        // The search text is wrapped in % on both sides and quoted once per column, so query=ann
        // matches titles, directors or actors containing "ann". SQLite's LIKE ignores ASCII case
        // by default, and % or _ typed by the user keep their wildcard meaning.
        if (uri.getQueryParameter("query") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            selection += "(movie.title" +
                    " LIKE " + DatabaseUtils.sqlEscapeString("%" + uri.getQueryParameter("query") + "%") +
                    " OR movie.directors" +
                    " LIKE " + DatabaseUtils.sqlEscapeString("%" + uri.getQueryParameter("query") + "%") +
                    " OR movie.actors" +
                    " LIKE " + DatabaseUtils.sqlEscapeString("%" + uri.getQueryParameter("query") + "%") +
                    ")";
        }

        return selection;
    }

    /**
     * Series version of buildMovieTables, with the same parameter-to-join rules over series,
     * series_to_series_category and seriescategory; the s2sc alias plays the role of m2mc. A
     * change to the movie pair of builders usually has to be mirrored here and in
     * buildSeriesSelection.
     */
    public static String buildSeriesTables(Uri uri)
    {
        String tables = "series";

        // Check if category related tables are needed
        if (uri.getQueryParameter("browsable") != null
                || uri.getQueryParameter("category_id") != null
                || uri.getQueryParameter("page") != null
                || uri.getQueryParameter("sort") != null)
        {
            String categoryType = " LEFT JOIN ";

            // A given category only returns series in that category
            if (uri.getQueryParameter("category_id") != null)
            {
                // category_id switches both joins to INNER, so series without any link row are
                // excluded.
                categoryType = " INNER JOIN ";
            }

            tables += categoryType +
                    "series_to_series_category ON series_to_series_category.series_id = series._id";

            tables += categoryType +
                    "seriescategory ON seriescategory._id = series_to_series_category.series_category_id";
        }

        // Check if filter by category is needed
        if (uri.getQueryParameter("filter_category_id") != null)
        {
            // s2sc (series_to_series_category) only returns rows that have a category
            tables += " INNER JOIN series_to_series_category s2sc ON s2sc.series_id = series._id";
        }

        // For a URI carrying only source_id, favorite, continue_watching or query the result is
        // just "series", because those conditions name only columns of the series table.
        return tables;
    }

    /**
     * Mirrors buildMovieSelection on series columns. Conditions are AND-ed in a fixed order,
     * values are inlined through sqlValue, and an empty string means no filter.
     * category_id=4&query=x gives "series_to_series_category.series_category_id=4 AND
     * (series.title LIKE '%x%' OR series.directors LIKE '%x%' OR series.actors LIKE '%x%')".
     */
    public static String buildSeriesSelection(Uri uri)
    {
        String selection = "";

        if (uri.getQueryParameter("browsable") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // A series with no category row from the LEFT JOIN, or with a null flag, counts as
            // browsable.
            selection += "ifnull(seriescategory.browsable, 1) = 1";
        }
        if (uri.getQueryParameter("category_id") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            selection += "series_to_series_category.series_category_id=" +
                    sqlValue(uri.getQueryParameter("category_id"));
        }
        if (uri.getQueryParameter("source_id") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // source_id=3,4&source_inverted=1 yields series.source_id NOT IN (3,4). Without a
            // comma, the inverted form is series.source_id!=3.
            if (uri.getQueryParameter("source_id").contains(","))
            {
                // Handle multiple source ids
                selection += "series.source_id" +
                        (uri.getQueryParameter("source_inverted") != null ? " NOT" : "") +
                        " IN (" +
                        sqlValueList(uri.getQueryParameter("source_id")) +
                        ")";
            }
            else
            {
                // Handle single source id
                selection += "series.source_id" +
                        (uri.getQueryParameter("source_inverted") != null ? "!" : "") +
                        "=" +
                        sqlValue(uri.getQueryParameter("source_id"));
            }
        }
        // The two flags share one parenthesised OR group. With only continue_watching present, the
        // group is (series.watched_time is not null).
        if (uri.getQueryParameter("favorite") != null || uri.getQueryParameter("continue_watching") != null)
        {
            String favoriteSelection = "";

            if (uri.getQueryParameter("favorite") != null)
            {
                if (!TextUtils.isEmpty(favoriteSelection))
                {
                    favoriteSelection += " OR ";
                }

                favoriteSelection += "series.favorite=1";
            }
            if (uri.getQueryParameter("continue_watching") != null)
            {
                if (!TextUtils.isEmpty(favoriteSelection))
                {
                    favoriteSelection += " OR ";
                }

                favoriteSelection += "series.watched_time is not null";
            }

            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            selection += "(" + favoriteSelection + ")";
        }

        // Check if filter by category is needed
        if (uri.getQueryParameter("filter_category_id") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // Uses the s2sc alias from buildSeriesTables. The alias exists only when
            // filter_category_id is present, so this condition must stay behind the same parameter
            // test.
            selection += "s2sc.series_category_id=" +
                    sqlValue(uri.getQueryParameter("filter_category_id"));
        }

        if (uri.getQueryParameter("page") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // Needs the unaliased link join, which buildSeriesTables adds whenever page or sort is
            // present.
            selection += "series_to_series_category.page=" +
                    sqlValue(uri.getQueryParameter("page"));
        }
        if (uri.getQueryParameter("sort") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            selection += "series_to_series_category.sort=" +
                    sqlValue(uri.getQueryParameter("sort"));
        }

        if (uri.getQueryParameter("query") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // The same contains-search over title, directors and actors as for movies, with the
            // value quoted separately for each column.
            selection += "(series.title" +
                    " LIKE " + DatabaseUtils.sqlEscapeString("%" + uri.getQueryParameter("query") + "%") +
                    " OR series.directors" +
                    " LIKE " + DatabaseUtils.sqlEscapeString("%" + uri.getQueryParameter("query") + "%") +
                    " OR series.actors" +
                    " LIKE " + DatabaseUtils.sqlEscapeString("%" + uri.getQueryParameter("query") + "%") +
                    ")";
        }

        return selection;
    }

    /**
     * Builds the FROM clause for MOVIECATEGORY_FILTER. Without filter_category_id it is the bare
     * category table. With it, each category expands to its link rows and their movies. For each
     * movie a second link row, c2c, is joined and limited to the filter category, and that
     * category is joined as c. A category that shares a movie with the filter category therefore
     * gets at least one joined row with a non-null c2c.
     */
    public static String buildMovieCategoryTables(Uri uri)
    {
        String tables = "moviecategory";

        // Check if filter by category is needed
        if (uri.getQueryParameter("filter_category_id") != null)
        {
            tables += " LEFT JOIN " +
                    "movie_to_movie_category ON " +
                    "movie_to_movie_category.movie_category_id" +
                    " = " +
                    "moviecategory._id";

            tables += " LEFT JOIN " +
                    "movie ON " +
                    "movie._id = movie_to_movie_category.movie_id";

            // The filter id sits in the ON clause, not the WHERE clause, so the LEFT JOIN yields
            // nulls for movies outside the filter category instead of dropping them here.
            // buildMovieCategorySelection then keeps only rows where c2c matched.
            // filter_category_id=9 adds "AND c2c.movie_category_id = 9".
            tables += " LEFT JOIN " +
                    "movie_to_movie_category c2c ON " +
                    "c2c.movie_id = " +
                    "movie._id" +
                    " AND c2c.movie_category_id = " +
                    sqlValue(uri.getQueryParameter("filter_category_id"));

            // Alias c supplies the filter category's own row, so the selection can test its
            // browsable flag.
            tables += " LEFT JOIN " +
                    "moviecategory c ON " +
                    "c._id = " +
                    "c2c.movie_category_id";
        }

        return tables;
    }

    /**
     * Builds the WHERE text for MOVIECATEGORY_FILTER. Source, browsable and filter terms are
     * AND-ed and wrapped in parentheses, and when global is present, categories with a null
     * source_id are then OR-ed in. Traces: no parameters gives (moviecategory.source_id is not
     * null); source_id=3 gives (moviecategory.source_id=3); global&source_id=3 gives
     * (moviecategory.source_id=3) OR (moviecategory.source_id is null). global alone gives an
     * empty string, so no WHERE is added and every category matches.
     */
    public static String buildMovieCategorySelection(Uri uri)
    {
        String selection = "";

        // Without global the source term is always present: a given source_id narrows to that
        // source, and otherwise "source_id is not null" excludes the global categories. With
        // global and no source_id this block is skipped.
        if (uri.getQueryParameter("source_id") != null || uri.getQueryParameter("global") == null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            selection += "moviecategory.source_id" +
                    (uri.getQueryParameter("source_id") != null ? "=" + sqlValue(uri.getQueryParameter("source_id")) : " is not null");
        }
        if (uri.getQueryParameter("browsable") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // When filtering by category, the filter category c must be browsable too.
            // browsable=1&filter_category_id=9 adds "ifnull(moviecategory.browsable, 1) = 1 AND
            // ifnull(c.browsable, 1) = 1".
            selection += "ifnull(moviecategory.browsable, 1) = 1" +
                    (uri.getQueryParameter("filter_category_id") != null ? " AND ifnull(c.browsable, 1) = 1" : "");
        }

        // Check if filter by category is needed
        if (uri.getQueryParameter("filter_category_id") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            // Keeps only the joined rows where c2c found a link to the filter category. The result
            // is the set of categories sharing at least one movie with it, including the filter
            // category itself if it has movies.
            selection += "c2c.movie_category_id=" +
                    sqlValue(uri.getQueryParameter("filter_category_id"));
        }

        if (!TextUtils.isEmpty(selection))
        {
            // The parentheses keep the AND-ed terms together once the global OR term is appended.
            selection = "(" + selection + ")";
        }
        // The global term is added only when some term already exists, so global alone leaves the
        // selection empty. global&browsable=1 yields "(ifnull(moviecategory.browsable, 1) = 1) OR
        // (moviecategory.source_id is null AND ifnull(moviecategory.browsable, 1) = 1)".
        if (!TextUtils.isEmpty(selection) &&
                uri.getQueryParameter("global") != null)
        {
            // Also include global (null source_id)
            if (!TextUtils.isEmpty(selection))
            {
                selection += " OR ";
            }

            selection += "(moviecategory.source_id" +
                    " is null" +
                    (uri.getQueryParameter("browsable") != null ?
                            " AND ifnull(moviecategory.browsable, 1) = 1"
                            : "") +
                    ")";
        }

        return selection;
    }

    /**
     * Series version of buildMovieCategoryTables. Categories are joined to their series and,
     * through c2c, to the category given by filter_category_id, whose value sqlValue inlines into
     * the ON clause.
     */
    public static String buildSeriesCategoryTables(Uri uri)
    {
        String tables = "seriescategory";

        // Check if filter by category is needed
        if (uri.getQueryParameter("filter_category_id") != null)
        {
            tables += " LEFT JOIN " +
                    "series_to_series_category ON " +
                    "series_to_series_category.series_category_id" +
                    " = " +
                    "seriescategory._id";

            tables += " LEFT JOIN " +
                    "series ON " +
                    "series._id = series_to_series_category.series_id";

            tables += " LEFT JOIN " +
                    "series_to_series_category c2c ON " +
                    "c2c.series_id = " +
                    "series._id" +
                    " AND c2c.series_category_id = " +
                    sqlValue(uri.getQueryParameter("filter_category_id"));

            tables += " LEFT JOIN " +
                    "seriescategory c ON " +
                    "c._id = " +
                    "c2c.series_category_id";
        }

        return tables;
    }

    /**
     * Same rules as buildMovieCategorySelection, applied to seriescategory, c2c.series_category_id
     * and c.browsable. global&source_id=2&browsable=1 gives "(seriescategory.source_id=2 AND
     * ifnull(seriescategory.browsable, 1) = 1) OR (seriescategory.source_id is null AND
     * ifnull(seriescategory.browsable, 1) = 1)".
     */
    public static String buildSeriesCategorySelection(Uri uri)
    {
        String selection = "";
        if (uri.getQueryParameter("source_id") != null || uri.getQueryParameter("global") == null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            selection += "seriescategory.source_id" +
                    (uri.getQueryParameter("source_id") != null ? "=" + sqlValue(uri.getQueryParameter("source_id")) : " is not null");
        }
        if (uri.getQueryParameter("browsable") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            selection += "ifnull(seriescategory.browsable, 1) = 1" +
                    (uri.getQueryParameter("filter_category_id") != null ? " AND ifnull(c.browsable, 1) = 1" : "");
        }

        // Check if filter by category is needed
        if (uri.getQueryParameter("filter_category_id") != null)
        {
            if (!TextUtils.isEmpty(selection))
            {
                selection += " AND ";
            }

            selection += "c2c.series_category_id=" +
                    sqlValue(uri.getQueryParameter("filter_category_id"));
        }

        // The wrap must happen before the OR is appended, or the global term would attach only to
        // the last AND term.
        if (!TextUtils.isEmpty(selection))
        {
            selection = "(" + selection + ")";
        }
        if (!TextUtils.isEmpty(selection) &&
                uri.getQueryParameter("global") != null)
        {
            // Also include global (null source_id)
            if (!TextUtils.isEmpty(selection))
            {
                selection += " OR ";
            }

            selection += "(seriescategory.source_id" +
                    " is null" +
                    (uri.getQueryParameter("browsable") != null ?
                            " AND ifnull(seriescategory.browsable, 1) = 1"
                            : "") +
                    ")";
        }

        return selection;
    }

    /**
     * Decides whether a write calls notifyChange and whether a query cursor gets a notification
     * URI. The movie and series codes for collection, filter and _ID, and the two link-table
     * codes, return false. Every other code returns true, including categories, schedules, timers,
     * episodes, source-category and clear-cache. Cursors over movies or series are therefore not
     * told about changes made through this provider.
     */
    public static boolean shouldNotify(int match)
    {
        switch (match)
        {
            case MOVIE:
            case MOVIE_FILTER:
            case MOVIE_ID:
                return false;
            case MOVIE_TO_MOVIE_CATEGORY:
                return false;

            case SERIES:
            case SERIES_FILTER:
            case SERIES_ID:
                return false;
            case SERIES_TO_SERIES_CATEGORY:
                return false;
        }

        return true;
    }

    /**
     * Pairs one operation's URI with its values, so the batch and bulk paths keep per-row URIs
     * after grouping by match code. Those URIs are needed for _id segments, link-table parameters
     * and notifications. The constructor stores the references it is given.
     */
    public static final class UriValues
    {
        public final Uri uri;
        public final ContentValues values;

        public UriValues(Uri uri, ContentValues values)
        {
            this.uri = uri;
            this.values = values;
        }
    }

    /**
     * Allowed projection names for SCHEDULE and SCHEDULE_ID queries. query throws
     * IllegalArgumentException when a requested name is missing here, so a new schedule column
     * must be added to this list before clients can select it.
     */
    public final String[] scheduleColumns =
            {
                    "_id",
                    "schedule_id",
                    "channel_id",
                    "source_id",
                    "title",
                    "description",
                    "start_time",
                    "duration",
                    "pre_margin",
                    "post_margin",
                    "weekday_mask",
                    "genres",
                    "thumbnail_uri",
                    "content_rating",
                    "start_from_season",
                    "start_from_episode"
            };

    /**
     * Projection whitelist for TIMER and TIMER_ID, checked by exact name in the same way as
     * scheduleColumns.
     */
    public final String[] timerColumns =
            {
                    "_id",
                    "timer_id",
                    "schedule_id",
                    "channel_id",
                    "is_active",
                    "is_repeat",
                    "source_id",
                    "program_id",
                    "title",
                    "description",
                    "start_time",
                    "duration",
                    "thumbnail_uri",
                    "content_rating",
                    "season_display_number",
                    "episode_display_number",
                    "episode_title"
            };

    /**
     * Whitelist for MOVIECATEGORY and MOVIECATEGORY_ID only. MOVIECATEGORY_FILTER skips it and
     * prefixes the column names with the table name instead.
     */
    public final String[] movieCategoryColumns =
            {
                    "_id",
                    "movie_category_id",
                    "source_id",
                    "browsable",
                    "title",
                    "sort_index",
                    "sort_order",
                    "content_rating",
                    "total_items",
                    "page_size"
            };

    /**
     * Whitelist for MOVIE and MOVIE_ID only. MOVIE_FILTER and MOVIE_SOURCE_CATEGORY bypass it, so
     * the columns reachable through those codes are not limited by this list.
     */
    public final String[] movieColumns =
            {
                    "_id",
                    "movie_id",
                    "categories",
                    "page",
                    "source_id",
                    "title",
                    "description",
                    "genres",
                    "runtime",
                    "country",
                    "release_year",
                    "background_image",
                    "image",
                    "directors",
                    "actors",
                    "review_rating",
                    "trailer",
                    "url",
                    "flags",
                    "tmdb_id",
                    "added",
                    "watched",
                    "playback_position",
                    "last_updated"
            };

    /**
     * Whitelist for MOVIE_TO_MOVIE_CATEGORY queries. Only these five names can be projected
     * through that code.
     */
    public final String[] movieToMovieCategoryColumns =
            {
                    "movie_category_id",
                    "movie_id",
                    "page",
                    "sort",
                    "timestamp"
            };

    /**
     * Whitelist for SERIESCATEGORY and SERIESCATEGORY_ID; the filter code prefixes names instead
     * of checking them.
     */
    public final String[] seriesCategoryColumns =
            {
                    "_id",
                    "series_category_id",
                    "source_id",
                    "browsable",
                    "title",
                    "sort_index",
                    "sort_order",
                    "content_rating",
                    "total_items",
                    "page_size"
            };

    /**
     * Whitelist for SERIES and SERIES_ID; SERIES_FILTER and SERIES_SOURCE_CATEGORY bypass it.
     */
    public final String[] seriesColumns =
            {
                    "_id",
                    "series_id",
                    "categories",
                    "page",
                    "source_id",
                    "title",
                    "description",
                    "genres",
                    "country",
                    "release_year",
                    "background_image",
                    "image",
                    "directors",
                    "actors",
                    "review_rating",
                    "trailer",
                    "url",
                    "last_modified",
                    "tmdb_id",
                    "watched",
                    "last_updated"
            };

    /**
     * Whitelist for SERIES_TO_SERIES_CATEGORY queries.
     */
    public final String[] seriesToSeriesCategoryColumns =
            {
                    "series_category_id",
                    "series_id",
                    "page",
                    "sort",
                    "timestamp"
            };

    /**
     * One whitelist covers all three episode codes, including the by-series listing.
     */
    public final String[] seriesEpisodeColumns =
            {
                    "_id",
                    "series_episode_id",
                    "series_id",
                    "season",
                    "episode_num",
                    "title",
                    "description",
                    "runtime",
                    "release_date",
                    "review_rating",
                    "image",
                    "url",
                    "flags",
                    "tmdb_id",
                    "watched",
                    "watched_time",
                    "playback_position"
            };

    /**
     * Assigned in onCreate and used by every data method. It is public and not final, so it is
     * null until the framework has called onCreate.
     */
    public ExtendedDatabaseHelper dbHelper;

    /**
     * Replaces the per-operation default batch. Operations are bucketed by kind (insert, update,
     * delete) and by match code, and each bucket runs through its execute method in its own
     * transaction. All inserts run first, then all updates, then all deletes, each kind in HashMap
     * iteration order of the codes. Results therefore come back in that grouped order, not in
     * input order, and a bucket that throws leaves earlier buckets committed.
     */
    @Override
    public final ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations
    ) {
        Map<Integer, List<UriValues>> insertMap = new HashMap<>();
        Map<Integer, List<UriValues>> updateMap = new HashMap<>();
        Map<Integer, List<UriValues>> deleteMap = new HashMap<>();

        ContentProviderResult[] backRefs = new ContentProviderResult[operations.size()];
        for (int i = 0; i < operations.size(); i++)
        {
            ContentProviderOperation operation = operations.get(i);
            // An unmatched URI yields NO_MATCH, which is bucketed like any other code and makes
            // the execute call for that bucket throw.
            int type = uriMatcher.match(operation.getUri());

            // Insert operations
            if (operation.isInsert())
            {
                // The list for a code is created the first time an operation of that kind meets
                // the code, so each code maps to one list that keeps the input order.
                List<UriValues> uriValues = insertMap.get(type);
                if (uriValues == null)
                {
                    uriValues = new ArrayList<>();
                    insertMap.put(type, uriValues);
                }
                uriValues.add(new UriValues(
                        operation.getUri(),
                        operation.resolveValueBackReferences(backRefs, i)
                ));
            }

            // Update operations
            else if (operation.isUpdate())
            {
                List<UriValues> uriValues = updateMap.get(type);
                if (uriValues == null)
                {
                    uriValues = new ArrayList<>();
                    updateMap.put(type, uriValues);
                }
                uriValues.add(new UriValues(
                        operation.getUri(),
                        operation.resolveValueBackReferences(backRefs, i)
                ));
            }

            // Delete operations
            else if (operation.isDelete())
            {
                List<UriValues> uriValues = deleteMap.get(type);
                if (uriValues == null)
                {
                    uriValues = new ArrayList<>();
                    deleteMap.put(type, uriValues);
                }
                uriValues.add(new UriValues(
                        operation.getUri(),
                        operation.resolveValueBackReferences(backRefs, i)
                ));
            }
        }

        List<ContentProviderResult> resultList = new ArrayList<>();

        // forceNotify true makes executeBulkInsert notify a per-row URI with the new _id appended,
        // instead of the operation's own URI.
        for (Map.Entry<Integer, List<UriValues>> entry : insertMap.entrySet())
        {
            int type = entry.getKey();
            List<UriValues> uriValues = entry.getValue();

            List<ContentProviderResult> resultList2 = executeBulkInsert(
                    type,
                    uriValues.toArray(new UriValues[0]),
                    true
            );
            resultList.addAll(resultList2);
        }

        // Batched updates accept only _ID codes; see executeBulkUpdate.
        for (Map.Entry<Integer, List<UriValues>> entry : updateMap.entrySet())
        {
            final int type = entry.getKey();
            final List<UriValues> uriValues = entry.getValue();

            List<ContentProviderResult> resultList2 = executeBulkUpdate(type, uriValues);
            resultList.addAll(resultList2);
        }

        // Deletes always run after every insert and update of the batch, so a delete listed before
        // an insert still executes after it.
        for (Map.Entry<Integer, List<UriValues>> entry : deleteMap.entrySet())
        {
            int type = entry.getKey();
            List<UriValues> uriValues = entry.getValue();

            List<ContentProviderResult> resultList2 = executeBulkDelete(type, uriValues);
            resultList.addAll(resultList2);
        }

        // Holds one result per collected operation, laid out in the grouped execution order.
        return resultList.toArray(new ContentProviderResult[0]);
    }

    /**
     * Wraps every row with the same URI and runs them in one transaction through executeBulkInsert
     * with forceNotify false, so observers get a single notification for the URI instead of one
     * per row. The return value sums the per-row results, each 1 for a successful insert and 0
     * when SQLiteDatabase.insert returned -1. Three rows with one failure return 2.
     */
    @Override
    public final int bulkInsert(Uri uri, ContentValues[] contentValuesArray)
    {
        int type = uriMatcher.match(uri);

        UriValues[] uriValues = new UriValues[contentValuesArray.length];
        for (int i = 0; i < contentValuesArray.length; i++)
        {
            uriValues[i] = new UriValues(uri, contentValuesArray[i]);
        }

        List<ContentProviderResult> resultList = executeBulkInsert(type, uriValues, false);
        int count = 0;
        for (ContentProviderResult result : resultList)
        {
            // Results from executeBulkInsert are built from counts; the null check lets a result
            // without a count add nothing.
            if (result.count != null)
            {
                count += result.count;
            }
        }
        return count;
    }

    /**
     * Deletes one row per entry for the _ID codes, or the link rows described by each entry's
     * query parameters for the two link-table codes. All entries of the group run inside one
     * transaction, so either all of the group's deletes commit or none do. Each entry adds one
     * result holding its deleted-row count. Collection, filter, clear-cache and unmatched codes
     * throw IllegalArgumentException before any transaction starts.
     */
    private List<ContentProviderResult> executeBulkDelete(
            int type,
            List<UriValues> uriValuesList
    ) {
        List<ContentProviderResult> resultList = new ArrayList<>();

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (type)
        {
            case SCHEDULE_ID:
            {
                // beginTransactionNonExclusive starts an IMMEDIATE transaction.
                // setTransactionSuccessful followed by endTransaction in finally commits it, and
                // an exception from any row skips the success mark, so the whole group rolls back.
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        // The URI matched "#", so the segment is digits and can be concatenated as
                        // is: schedule/17 deletes the schedule row with _id=17.
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.delete(
                                "schedule",
                                "_id=" + id,
                                null
                        );
                        // One result per entry, even when the id matched no row; in that case the
                        // count is 0.
                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case TIMER_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.delete(
                                "timer",
                                "_id=" + id,
                                null
                        );
                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }

            case MOVIECATEGORY_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.delete(
                                "moviecategory",
                                "_id=" + id,
                                null
                        );
                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case MOVIE_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        // Entries of the same code may name different ids, and each one is deleted
                        // separately inside the shared transaction.
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.delete(
                                "movie",
                                "_id=" + id,
                                null
                        );
                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            // Builds the where clause from the entry's own query parameters, so entries in one
            // group can target different link rows. movie_to_movie_category?movie_id=3&sort=2
            // deletes rows with movie_id=3 AND sort=2. With none of the three parameters the
            // clause stays null, which SQLiteDatabase.delete treats as every row of the table.
            case MOVIE_TO_MOVIE_CATEGORY:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String whereClause = null;
                        if (uriValues.uri.getQueryParameter("movie_category_id") != null)
                        {
                            whereClause = "movie_category_id=" +
                                    sqlValue(uriValues.uri.getQueryParameter("movie_category_id"));
                        }
                        if (uriValues.uri.getQueryParameter("movie_id") != null)
                        {
                            whereClause = (!TextUtils.isEmpty(whereClause) ? whereClause + " AND " : "") +
                                    "movie_id=" +
                                    sqlValue(uriValues.uri.getQueryParameter("movie_id"));
                        }
                        if (uriValues.uri.getQueryParameter("sort") != null)
                        {
                            whereClause = (!TextUtils.isEmpty(whereClause) ? whereClause + " AND " : "") +
                                    "sort=" +
                                    sqlValue(uriValues.uri.getQueryParameter("sort"));
                        }

                        int count = db.delete(
                                "movie_to_movie_category",
                                whereClause,
                                null
                        );
                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }

            case SERIESCATEGORY_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.delete(
                                "seriescategory",
                                "_id=" + id,
                                null
                        );
                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case SERIES_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.delete(
                                "series",
                                "_id=" + id,
                                null
                        );
                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            // Same parameter rules as the movie link table, on series_category_id, series_id and
            // sort.
            case SERIES_TO_SERIES_CATEGORY:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String whereClause = null;
                        if (uriValues.uri.getQueryParameter("series_category_id") != null)
                        {
                            whereClause = "series_category_id=" +
                                    sqlValue(uriValues.uri.getQueryParameter("series_category_id"));
                        }
                        if (uriValues.uri.getQueryParameter("series_id") != null)
                        {
                            whereClause = (!TextUtils.isEmpty(whereClause) ? whereClause + " AND " : "") +
                                    "series_id=" +
                                    sqlValue(uriValues.uri.getQueryParameter("series_id"));
                        }
                        if (uriValues.uri.getQueryParameter("sort") != null)
                        {
                            whereClause = (!TextUtils.isEmpty(whereClause) ? whereClause + " AND " : "") +
                                    "sort=" +
                                    sqlValue(uriValues.uri.getQueryParameter("sort"));
                        }

                        int count = db.delete(
                                "series_to_series_category",
                                whereClause,
                                null
                        );
                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case SERIESEPISODE_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.delete(
                                "seriesepisode",
                                "_id=" + id,
                                null
                        );
                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }

            default:
            {
                // Reached for codes without bulk delete support, such as collection, filter and
                // clear-cache URIs, and for NO_MATCH.
                throw new IllegalArgumentException("Unknown bulk type: "
                        + type
                );
            }
        }

        // Notifications are sent only after the commit, one per entry with duplicates included,
        // and only for codes that shouldNotify accepts. For movie, series and link-table codes
        // nothing is sent.
        if (shouldNotify(type))
        {
            for (UriValues uriValues : uriValuesList)
            {
                getContext().getContentResolver().notifyChange(uriValues.uri, null);
            }
        }

        return resultList;
    }

    /**
     * Inserts every row of one match code in a single transaction and records 1 or 0 per row,
     * depending on whether SQLiteDatabase.insert returned a row id or -1. Only collection codes
     * are accepted; _ID, filter and unmatched codes throw. The URIs to notify are collected in a
     * set, so duplicates collapse, and they are dispatched after the commit.
     */
    public final ArrayList<ContentProviderResult> executeBulkInsert(
            int type,
            UriValues[] uriValuesArray,
            boolean forceNotify
    ) {
        ArrayList<ContentProviderResult> resultList = new ArrayList<>();
        // The set removes duplicate URIs; with forceNotify false, 500 rows on the same collection
        // URI produce one notifyChange.
        HashSet<Uri> uriBatch = new HashSet<>();

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (type)
        {
            case SCHEDULE:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesArray)
                    {
                        // SQLiteDatabase.insert reports a failed row by returning -1 instead of
                        // throwing. The loop goes on, the row is counted 0, and the other rows
                        // still commit.
                        long _id = db.insert("schedule", null, uriValues.values);
                        resultList.add(new ContentProviderResult(_id != -1 ? 1 : 0));
                        if (forceNotify)
                        {
                            // With forceNotify the notified URI carries the new row id; for a
                            // failed row that id is -1.
                            uriBatch.add(ContentUris.withAppendedId(uriValues.uri, _id));
                        }
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case TIMER:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesArray)
                    {
                        long _id = db.insert("timer", null, uriValues.values);
                        resultList.add(new ContentProviderResult(_id != -1 ? 1 : 0));
                        if (forceNotify)
                        {
                            uriBatch.add(ContentUris.withAppendedId(uriValues.uri, _id));
                        }
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case MOVIECATEGORY:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesArray)
                    {
                        long _id = db.insert("moviecategory", null, uriValues.values);
                        resultList.add(new ContentProviderResult(_id != -1 ? 1 : 0));
                        if (forceNotify)
                        {
                            uriBatch.add(ContentUris.withAppendedId(uriValues.uri, _id));
                        }
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case MOVIE:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesArray)
                    {
                        long _id = db.insert("movie", null, uriValues.values);
                        resultList.add(new ContentProviderResult(_id != -1 ? 1 : 0));
                        if (forceNotify)
                        {
                            uriBatch.add(ContentUris.withAppendedId(uriValues.uri, _id));
                        }
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            // Link rows go through the same insert path. The id appended for notification is
            // whatever row id SQLite returns for the link table.
            case MOVIE_TO_MOVIE_CATEGORY:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesArray)
                    {
                        long _id = db.insert("movie_to_movie_category", null, uriValues.values);
                        resultList.add(new ContentProviderResult(_id != -1 ? 1 : 0));
                        if (forceNotify)
                        {
                            uriBatch.add(ContentUris.withAppendedId(uriValues.uri, _id));
                        }
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case SERIESCATEGORY:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesArray)
                    {
                        long _id = db.insert("seriescategory", null, uriValues.values);
                        resultList.add(new ContentProviderResult(_id != -1 ? 1 : 0));
                        if (forceNotify)
                        {
                            uriBatch.add(ContentUris.withAppendedId(uriValues.uri, _id));
                        }
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case SERIES:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesArray)
                    {
                        long _id = db.insert("series", null, uriValues.values);
                        resultList.add(new ContentProviderResult(_id != -1 ? 1 : 0));
                        if (forceNotify)
                        {
                            uriBatch.add(ContentUris.withAppendedId(uriValues.uri, _id));
                        }
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case SERIES_TO_SERIES_CATEGORY:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesArray)
                    {
                        long _id = db.insert("series_to_series_category", null, uriValues.values);
                        resultList.add(new ContentProviderResult(_id != -1 ? 1 : 0));
                        if (forceNotify)
                        {
                            uriBatch.add(ContentUris.withAppendedId(uriValues.uri, _id));
                        }
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            // Episodes are inserted through their collection code only; the by-series code is not
            // accepted here.
            case SERIESEPISODE:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesArray)
                    {
                        long _id = db.insert("seriesepisode", null, uriValues.values);
                        resultList.add(new ContentProviderResult(_id != -1 ? 1 : 0));
                        if (forceNotify)
                        {
                            uriBatch.add(ContentUris.withAppendedId(uriValues.uri, _id));
                        }
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown bulk type: "
                        + type
                );
            }
        }

        // Without inserted ids, notify the given uris
        if (!forceNotify)
        {
            // Without forceNotify the caller's own URIs are queued instead of per-row URIs, so
            // bulkInsert notifies the collection URI once.
            for (UriValues uriValues : uriValuesArray)
            {
                uriBatch.add(uriValues.uri);
            }
        }

        // Dispatch notifications at one time (if allowed)
        if (shouldNotify(type))
        {
            for (Uri uri : uriBatch)
            {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return resultList;
    }

    /**
     * Applies each entry's values to the row named by the entry's _id segment, with all rows of
     * one code in one transaction. Only _ID codes are supported, so a batched update on a
     * collection, filter or link-table URI throws IllegalArgumentException. Each result holds the
     * number of rows changed, which is 0 when no row has that id.
     */
    private List<ContentProviderResult> executeBulkUpdate(
            int type,
            List<UriValues> uriValuesList
    ) {
        List<ContentProviderResult> resultList = new ArrayList<>();

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        switch (type)
        {
            case SCHEDULE_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        // Entries carry no selection, so only the id from the path restricts the
                        // update.
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.update(
                                "schedule",
                                uriValues.values,
                                "_id=" + id,
                                null
                        );

                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case TIMER_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.update(
                                "timer",
                                uriValues.values,
                                "_id=" + id,
                                null
                        );

                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case MOVIECATEGORY_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.update(
                                "moviecategory",
                                uriValues.values,
                                "_id=" + id,
                                null
                        );

                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case MOVIE_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.update(
                                "movie",
                                uriValues.values,
                                "_id=" + id,
                                null
                        );

                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case SERIESCATEGORY_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.update(
                                "seriescategory",
                                uriValues.values,
                                "_id=" + id,
                                null
                        );

                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case SERIES_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.update(
                                "series",
                                uriValues.values,
                                "_id=" + id,
                                null
                        );

                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            case SERIESEPISODE_ID:
            {
                db.beginTransactionNonExclusive();
                try
                {
                    for (UriValues uriValues : uriValuesList)
                    {
                        String id = uriValues.uri.getLastPathSegment();

                        int count = db.update(
                                "seriesepisode",
                                uriValues.values,
                                "_id=" + id,
                                null
                        );

                        resultList.add(new ContentProviderResult(count));
                    }
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown bulk type: "
                        + type
                );
            }
        }

        // As with deletes, notifications come after the commit, one per entry, and only for codes
        // shouldNotify accepts.
        if (shouldNotify(type))
        {
            for (UriValues uriValues : uriValuesList)
            {
                getContext().getContentResolver().notifyChange(uriValues.uri, null);
            }
        }

        return resultList;
    }

    /**
     * Deletes by match code. Collection codes pass the caller's selection through. _ID codes
     * prepend _id=<segment>. Category and link codes add conditions from query parameters. Filter
     * codes delete the ids that a subquery selects over the joined filter tables. Clear-cache
     * codes remove the paged link rows of one source. Returns the number of rows deleted and, when
     * shouldNotify allows, notifies the request URI once.
     */
    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs)
    {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int type = uriMatcher.match(uri);
        int count;

        switch (type)
        {
            // With a null selection every schedule row is deleted, because SQLiteDatabase.delete
            // treats a null where clause as all rows.
            case SCHEDULE:
            {
                count = db.delete(
                        "schedule",
                        selection,
                        selectionArgs
                );
                break;
            }
            case SCHEDULE_ID:
            {
                String id = uri.getLastPathSegment();

                // The caller's selection follows _id=<id> with AND and its args are passed
                // through; schedule/4 with selection title=? deletes row 4 only if its title
                // matches.
                if (selection != null && !selection.isEmpty())
                {
                    count = db.delete(
                            "schedule",
                            "_id=" + id + " AND " + selection,
                            selectionArgs
                    );
                }
                else
                {
                    // Without a selection the args are dropped, because _id=<id> has no
                    // placeholders.
                    count = db.delete(
                            "schedule",
                            "_id=" + id,
                            null
                    );
                }
                break;
            }
            case TIMER:
            {
                count = db.delete(
                        "timer",
                        selection,
                        selectionArgs
                );
                break;
            }
            case TIMER_ID:
            {
                String id = uri.getLastPathSegment();

                if (selection != null && !selection.isEmpty())
                {
                    count = db.delete(
                            "timer",
                            "_id=" + id + " AND " + selection,
                            selectionArgs
                    );
                }
                else
                {
                    count = db.delete(
                            "timer",
                            "_id=" + id,
                            null
                    );
                }
                break;
            }

            // Adds the source_id and source_category_id parameters to the caller's selection.
            // source_id goes through sqlValue, while source_category_id is always quoted as text
            // and compared with movie_category_id. With a null selection and source_id=2 the
            // clause is "source_id=2", which removes that source's categories. With no selection
            // and no parameters the clause is empty and every category row is deleted.
            case MOVIECATEGORY:
            {
                String whereClause = selection;
                if (whereClause == null)
                {
                    whereClause = "";
                }
                if (uri.getQueryParameter("source_id") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "source_id=" + sqlValue(uri.getQueryParameter("source_id"));
                }
                if (uri.getQueryParameter("source_category_id") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "movie_category_id=" +
                            DatabaseUtils.sqlEscapeString(uri.getQueryParameter("source_category_id"));
                }

                // selectionArgs are passed only when the caller's selection exists, because the
                // parameter-derived terms have no ? placeholders.
                count = db.delete(
                        "moviecategory",
                        whereClause,
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }
            case MOVIECATEGORY_ID:
            {
                String id = uri.getLastPathSegment();

                if (selection != null && !selection.isEmpty())
                {
                    count = db.delete(
                            "moviecategory",
                            "_id=" + id + " AND " + selection,
                            selectionArgs
                    );
                }
                else
                {
                    count = db.delete(
                            "moviecategory",
                            "_id=" + id,
                            null
                    );
                }
                break;
            }
            // Deletes from the single table by the ids that the joined filter tables produce,
            // since an SQLite DELETE cannot target a join directly. filter_category_id=9 removes
            // every category with a non-null source_id that shares a movie with category 9. A
            // caller selection, if any, is prepended with AND and applies to the moviecategory
            // row.
            case MOVIECATEGORY_FILTER:
            {
                count = db.delete(
                        "moviecategory",
                        (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") +
                                "moviecategory._id" +
                                " IN ( SELECT moviecategory._id FROM " + buildMovieCategoryTables(uri) +
                                (!TextUtils.isEmpty(buildMovieCategorySelection(uri)) ? (" WHERE " + buildMovieCategorySelection(uri)) : "") +
                                ")",
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }
            case MOVIE:
            {
                count = db.delete(
                        "movie",
                        selection,
                        selectionArgs
                );
                break;
            }
            case MOVIE_ID:
            {
                String id = uri.getLastPathSegment();

                if (selection != null && !selection.isEmpty())
                {
                    count = db.delete(
                            "movie",
                            "_id=" + id + " AND " + selection,
                            selectionArgs
                    );
                }
                else
                {
                    count = db.delete(
                            "movie",
                            "_id=" + id,
                            null
                    );
                }
                break;
            }
            // Same subquery pattern with buildMovieTables and buildMovieSelection. A filter URI
            // with no parameters selects every movie id, so the whole movie table is deleted
            // unless a selection narrows it.
            case MOVIE_FILTER:
            {
                count = db.delete(
                        "movie",
                        (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") +
                                "movie._id" +
                                " IN ( SELECT movie._id FROM " + buildMovieTables(uri) +
                                (!TextUtils.isEmpty(buildMovieSelection(uri)) ? (" WHERE " + buildMovieSelection(uri)) : "") +
                                ")",
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }
            // Parameter terms come first and the caller's selection is appended after them. If no
            // parameter is present, the caller's selection is used alone; with neither, the clause
            // is null and the whole link table is cleared. selectionArgs are forwarded unchanged.
            case MOVIE_TO_MOVIE_CATEGORY:
            {
                String whereClause = null;
                if (uri.getQueryParameter("movie_category_id") != null)
                {
                    whereClause = (TextUtils.isEmpty(whereClause) ? "" : (whereClause + " AND ")) +
                            "movie_category_id=" + sqlValue(uri.getQueryParameter("movie_category_id"));
                }
                if (uri.getQueryParameter("movie_id") != null)
                {
                    whereClause = (TextUtils.isEmpty(whereClause) ? "" : (whereClause + " AND ")) +
                            "movie_id=" + sqlValue(uri.getQueryParameter("movie_id"));
                }
                if (uri.getQueryParameter("sort") != null)
                {
                    whereClause = (TextUtils.isEmpty(whereClause) ? "" : (whereClause + " AND ")) +
                            "sort=" + sqlValue(uri.getQueryParameter("sort"));
                }
                if (whereClause != null)
                {
                    if (!TextUtils.isEmpty(selection))
                    {
                        whereClause = whereClause + " AND " + selection;
                    }
                }
                else
                {
                    whereClause = selection;
                }

                count = db.delete(
                        "movie_to_movie_category",
                        whereClause,
                        selectionArgs
                );
                break;
            }
            // Removes link rows whose category belongs to the source in the path and whose page is
            // set, leaving rows with a null page in place. movie_to_movie_category/clear_cache/3
            // expands to "movie_category_id IN (SELECT moviecategory._id FROM moviecategory WHERE
            // moviecategory.source_id = 3) AND page is not null". The segment is digits because
            // the pattern ends in "#".
            case MOVIE_TO_MOVIE_CATEGORY_CLEAR_CACHE:
            {
                count = db.delete(
                        "movie_to_movie_category",
                        "movie_to_movie_category.movie_category_id" +
                                " IN (SELECT moviecategory._id" +
                                " FROM moviecategory WHERE moviecategory.source_id" +
                                " = " + uri.getLastPathSegment() + ") " +
                                "AND movie_to_movie_category.page is not null" +
                                ((selection != null && !selection.isEmpty()) ? (" AND " + selection) : ""),
                        selectionArgs
                );
                break;
            }

            // Same parameter handling as the movie category case, on seriescategory;
            // source_category_id is matched as quoted text against series_category_id.
            case SERIESCATEGORY:
            {
                String whereClause = selection;
                if (whereClause == null)
                {
                    whereClause = "";
                }
                if (uri.getQueryParameter("source_id") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "source_id=" + sqlValue(uri.getQueryParameter("source_id"));
                }
                if (uri.getQueryParameter("source_category_id") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "series_category_id=" +
                            DatabaseUtils.sqlEscapeString(uri.getQueryParameter("source_category_id"));
                }

                count = db.delete(
                        "seriescategory",
                        whereClause,
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }
            case SERIESCATEGORY_ID:
            {
                String id = uri.getLastPathSegment();

                if (selection != null && !selection.isEmpty())
                {
                    count = db.delete(
                            "seriescategory",
                            "_id=" + id + " AND " + selection,
                            selectionArgs
                    );
                }
                else
                {
                    count = db.delete(
                            "seriescategory",
                            "_id=" + id,
                            null
                    );
                }
                break;
            }
            // Id subquery over buildSeriesCategoryTables and buildSeriesCategorySelection. With
            // global as the only parameter the subquery has no WHERE and selects every category.
            case SERIESCATEGORY_FILTER:
            {
                count = db.delete(
                        "seriescategory",
                        (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") +
                                "seriescategory._id" +
                                " IN ( SELECT seriescategory._id FROM " + buildSeriesCategoryTables(uri) +
                                (!TextUtils.isEmpty(buildSeriesCategorySelection(uri)) ? (" WHERE " + buildSeriesCategorySelection(uri)) : "") +
                                ")",
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }
            case SERIES:
            {
                count = db.delete(
                        "series",
                        selection,
                        selectionArgs
                );
                break;
            }
            case SERIES_ID:
            {
                String id = uri.getLastPathSegment();

                if (selection != null && !selection.isEmpty())
                {
                    count = db.delete(
                            "series",
                            "_id=" + id + " AND " + selection,
                            selectionArgs
                    );
                }
                else
                {
                    count = db.delete(
                            "series",
                            "_id=" + id,
                            null
                    );
                }
                break;
            }
            // Deletes the series ids selected by the filter tables and selection; a filter URI
            // without parameters matches every series.
            case SERIES_FILTER:
            {
                count = db.delete(
                        "series",
                        (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") +
                                "series._id" +
                                " IN ( SELECT series._id FROM " + buildSeriesTables(uri) +
                                (!TextUtils.isEmpty(buildSeriesSelection(uri)) ? (" WHERE " + buildSeriesSelection(uri)) : "") +
                                ")",
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }
            // The link-row delete for series: parameter terms first, then the caller's selection,
            // and a null clause when both are absent.
            case SERIES_TO_SERIES_CATEGORY:
            {
                String whereClause = null;
                if (uri.getQueryParameter("series_category_id") != null)
                {
                    whereClause = (TextUtils.isEmpty(whereClause) ? "" : (whereClause + " AND ")) +
                            "series_category_id=" + sqlValue(uri.getQueryParameter("series_category_id"));
                }
                if (uri.getQueryParameter("series_id") != null)
                {
                    whereClause = (TextUtils.isEmpty(whereClause) ? "" : (whereClause + " AND ")) +
                            "series_id=" + sqlValue(uri.getQueryParameter("series_id"));
                }
                if (uri.getQueryParameter("sort") != null)
                {
                    whereClause = (TextUtils.isEmpty(whereClause) ? "" : (whereClause + " AND ")) +
                            "sort=" + sqlValue(uri.getQueryParameter("sort"));
                }
                if (whereClause != null)
                {
                    if (!TextUtils.isEmpty(selection))
                    {
                        whereClause = whereClause + " AND " + selection;
                    }
                }
                else
                {
                    whereClause = selection;
                }

                count = db.delete(
                        "series_to_series_category",
                        whereClause,
                        selectionArgs
                );
                break;
            }
            // Clears the paged link rows of the series categories owned by the source id in the
            // path; rows with a null page survive.
            case SERIES_TO_SERIES_CATEGORY_CLEAR_CACHE:
            {
                count = db.delete(
                        "series_to_series_category",
                        "series_to_series_category.series_category_id" +
                                " IN (SELECT seriescategory._id" +
                                " FROM seriescategory WHERE seriescategory.source_id" +
                                " = " + uri.getLastPathSegment() + ") " +
                                "AND series_to_series_category.page is not null" +
                                ((selection != null && !selection.isEmpty()) ? (" AND " + selection) : ""),
                        selectionArgs
                );
                break;
            }
            // Only the collection and _ID episode codes can be deleted; SERIESEPISODE_SERIES_ID
            // falls to the default branch and throws.
            case SERIESEPISODE:
            {
                count = db.delete(
                        "seriesepisode",
                        selection,
                        selectionArgs
                );
                break;
            }
            case SERIESEPISODE_ID:
            {
                String id = uri.getLastPathSegment();

                if (selection != null && !selection.isEmpty())
                {
                    count = db.delete(
                            "seriesepisode",
                            "_id=" + id + " AND " + selection,
                            selectionArgs
                    );
                }
                else
                {
                    count = db.delete(
                            "seriesepisode",
                            "_id=" + id,
                            null
                    );
                }
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }

        // One notification for the URI as given, sent only for codes shouldNotify accepts; it is
        // sent even when no row was deleted.
        if (shouldNotify(type))
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Returns null for every URI, so no MIME type is reported for any path.
     */
    @Override
    public final String getType(Uri uri)
    {
        return null;
    }

    /**
     * Inserts one row for a collection code and returns the URI with the new row id appended; an
     * insert on movie that gets id 12 returns .../movie/12. SQLiteDatabase.insert reports failure
     * as -1, which then becomes the last segment of the returned URI. Filter, _ID and unmatched
     * codes throw IllegalArgumentException.
     */
    @Override
    public final Uri insert(Uri uri, ContentValues values)
    {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int type = uriMatcher.match(uri);
        long _id;

        switch (type)
        {
            case SCHEDULE:
            {
                _id = db.insert("schedule", null, values);
                break;
            }
            case TIMER:
            {
                _id = db.insert("timer", null, values);
                break;
            }

            case MOVIECATEGORY:
            {
                _id = db.insert("moviecategory", null, values);
                break;
            }
            case MOVIE:
            {
                _id = db.insert("movie", null, values);
                break;
            }
            case MOVIE_TO_MOVIE_CATEGORY:
            {
                _id = db.insert("movie_to_movie_category", null, values);
                break;
            }

            case SERIESCATEGORY:
            {
                _id = db.insert("seriescategory", null, values);
                break;
            }
            case SERIES:
            {
                _id = db.insert("series", null, values);
                break;
            }
            case SERIES_TO_SERIES_CATEGORY:
            {
                _id = db.insert("series_to_series_category", null, values);
                break;
            }
            case SERIESEPISODE:
            {
                _id = db.insert("seriesepisode", null, values);
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }

        Uri resultUri = ContentUris.withAppendedId(uri, _id);

        // The per-row URI is notified. Observers registered for descendants of the collection URI
        // also receive it, but only for codes that shouldNotify accepts.
        if (shouldNotify(type))
        {
            getContext().getContentResolver().notifyChange(resultUri, null);
        }

        return resultUri;
    }

    /**
     * Only constructs the helper; returning true tells the framework that the provider loaded.
     */
    @Override
    public final boolean onCreate()
    {
        dbHelper = new ExtendedDatabaseHelper(getContext());
        return true;
    }

    /**
     * Checks or rewrites the projection, then sets up an SQLiteQueryBuilder per match code with
     * tables, fixed where terms and DISTINCT. It runs the builder on the readable database with
     * the caller's selection, args and sort order. SQLiteQueryBuilder combines the appendWhere
     * terms with the caller's selection using AND, so a caller can narrow a code's built-in filter
     * but cannot widen it.
     */
    @Override
    public final Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        // Stays null unless a column needs a table prefix; it then becomes a copy of the
        // projection, so the caller's array is not modified.
        String[] projectionReplacements = null;

        int type = uriMatcher.match(uri);

        // A null projection skips all checks and selects every column of the FROM clause.
        if (projection != null)
        {
            switch (type)
            {
                case TIMER:
                case TIMER_ID:
                {
                    // containsAll compares exact strings, so any name not in the whitelist is
                    // rejected, including expressions such as count(*).
                    if (!Arrays.asList(timerColumns).containsAll(
                            Arrays.asList(projection)))
                    {
                        throw new IllegalArgumentException("No Column found in Projection (timer).");
                    }
                    break;
                }

                case SCHEDULE:
                case SCHEDULE_ID:
                {
                    if (!Arrays.asList(scheduleColumns).containsAll(
                            Arrays.asList(projection)))
                    {
                        throw new IllegalArgumentException("No Column found in Projection (schedule).");
                    }
                    break;
                }

                case MOVIECATEGORY:
                case MOVIECATEGORY_ID:
                case MOVIECATEGORY_FILTER:
                {
                    // Filter queries join tables that share names such as _id, source_id and
                    // browsable, so unqualified names are prefixed instead of checked against the
                    // whitelist. title becomes moviecategory.title, and moviecategory.title is
                    // kept as is.
                    if (type == MOVIECATEGORY_FILTER)
                    {
                        // Prefix columns with the table name
                        for (int i = 0; i < projection.length; i++)
                        {
                            String column = projection[i];
                            // A substring test, so a name that already contains "moviecategory."
                            // anywhere is left unchanged.
                            if (!column.contains("moviecategory."))
                            {
                                if (projectionReplacements == null)
                                {
                                    // The copy is made at the first replacement; later
                                    // replacements write into the same copy.
                                    projectionReplacements = Arrays.copyOf(projection, projection.length);
                                }
                                projectionReplacements[i] = "moviecategory." + column;
                            }
                        }
                    }

                    else if (!Arrays.asList(movieCategoryColumns).containsAll(
                            Arrays.asList(projection)))
                    {
                        throw new IllegalArgumentException("No Column found in Projection (movie category).");
                    }
                    break;
                }
                case MOVIE:
                case MOVIE_ID:
                case MOVIE_FILTER:
                case MOVIE_SOURCE_CATEGORY:
                {
                    // For MOVIE_FILTER and MOVIE_SOURCE_CATEGORY the joined link table also has
                    // columns such as page and movie_id, so unqualified names are bound to the
                    // movie table; _id becomes movie._id.
                    if (type == MOVIE_FILTER ||
                            type == MOVIE_SOURCE_CATEGORY)
                    {
                        // Prefix columns with the table name
                        for (int i = 0; i < projection.length; i++)
                        {
                            String column = projection[i];
                            if (!column.contains("movie."))
                            {
                                if (projectionReplacements == null)
                                {
                                    projectionReplacements = Arrays.copyOf(projection, projection.length);
                                }
                                projectionReplacements[i] = "movie." + column;
                            }
                        }
                    }

                    else if (!Arrays.asList(movieColumns).containsAll(
                            Arrays.asList(projection)))
                    {
                        throw new IllegalArgumentException("No Column found in Projection (movie).");
                    }
                    break;
                }
                case MOVIE_TO_MOVIE_CATEGORY:
                {
                    // The link table has no prefixing step; its queries never join, so plain names
                    // are unambiguous.
                    if (!Arrays.asList(movieToMovieCategoryColumns)
                            .containsAll(Arrays.asList(projection)))
                    {
                        throw new IllegalArgumentException("No Column found in Projection (movie to movie categories).");
                    }
                    break;
                }

                case SERIESCATEGORY:
                case SERIESCATEGORY_ID:
                case SERIESCATEGORY_FILTER:
                {
                    // The series category filter joins series and both link copies, so names are
                    // bound to seriescategory in the same way.
                    if (type == SERIESCATEGORY_FILTER)
                    {
                        // Prefix columns with the table name
                        for (int i = 0; i < projection.length; i++)
                        {
                            String column = projection[i];
                            if (!column.contains("seriescategory."))
                            {
                                if (projectionReplacements == null)
                                {
                                    projectionReplacements = Arrays.copyOf(projection, projection.length);
                                }
                                projectionReplacements[i] = "seriescategory." + column;
                            }
                        }
                    }

                    else if (!Arrays.asList(seriesCategoryColumns).containsAll(
                            Arrays.asList(projection)))
                    {
                        throw new IllegalArgumentException("No Column found in Projection (series category).");
                    }
                    break;
                }
                case SERIES:
                case SERIES_ID:
                case SERIES_FILTER:
                case SERIES_SOURCE_CATEGORY:
                {
                    // In series filter and source-category joins, _id and page also exist on the
                    // link table, so they are qualified as series._id and series.page.
                    if (type == SERIES_FILTER ||
                            type == SERIES_SOURCE_CATEGORY)
                    {
                        // Prefix columns with the table name
                        for (int i = 0; i < projection.length; i++)
                        {
                            String column = projection[i];
                            if (!column.contains("series."))
                            {
                                if (projectionReplacements == null)
                                {
                                    projectionReplacements = Arrays.copyOf(projection, projection.length);
                                }
                                projectionReplacements[i] = "series." + column;
                            }
                        }
                    }

                    else if (!Arrays.asList(seriesColumns).containsAll(
                            Arrays.asList(projection)))
                    {
                        throw new IllegalArgumentException("No Column found in Projection (series).");
                    }
                    break;
                }
                case SERIES_TO_SERIES_CATEGORY:
                {
                    if (!Arrays.asList(seriesToSeriesCategoryColumns)
                            .containsAll(Arrays.asList(projection)))
                    {
                        throw new IllegalArgumentException("No Column found in Projection (series to series categories).");
                    }
                    break;
                }

                // Episode codes never join, so only the whitelist check applies.
                case SERIESEPISODE:
                case SERIESEPISODE_ID:
                case SERIESEPISODE_SERIES_ID:
                {
                    if (!Arrays.asList(seriesEpisodeColumns).containsAll(
                            Arrays.asList(projection)))
                    {
                        throw new IllegalArgumentException("No Column found in Projection (seriesEpisode).");
                    }
                    break;
                }
            }
        }

        // The projection switch has no default branch, so an unmatched code passes it and throws
        // in this switch.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (type)
        {
            case TIMER:
            {
                qb.setTables("timer");
                break;
            }
            case TIMER_ID:
            {
                qb.setTables("timer");
                // The numeric segment is appended unquoted; the builder then AND-s the caller's
                // selection to it.
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            case SCHEDULE:
            {
                qb.setTables("schedule");
                break;
            }
            case SCHEDULE_ID:
            {
                qb.setTables("schedule");
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }

            // source_id is converted by sqlValue, while source_category_id is compared as quoted
            // text against movie_category_id. source_id=2&source_category_id=abc gives
            // "source_id=2 AND movie_category_id='abc'". With neither parameter, no fixed
            // condition is added.
            case MOVIECATEGORY:
            {
                qb.setTables("moviecategory");

                String whereClause = "";
                if (uri.getQueryParameter("source_id") != null)
                {
                    whereClause = (TextUtils.isEmpty(whereClause) ? "" : " AND ") +
                            "source_id=" + sqlValue(uri.getQueryParameter("source_id"));
                }
                if (uri.getQueryParameter("source_category_id") != null)
                {
                    whereClause = ((!TextUtils.isEmpty(whereClause) ? whereClause + " AND " : "") +
                            "movie_category_id=" +
                            DatabaseUtils.sqlEscapeString(uri.getQueryParameter("source_category_id"))
                    );
                }
                if (!TextUtils.isEmpty(whereClause))
                {
                    qb.appendWhere(whereClause);
                }
                break;
            }
            case MOVIECATEGORY_ID:
            {
                qb.setTables("moviecategory");
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            case MOVIECATEGORY_FILTER:
            {
                // The FROM clause and the WHERE terms come from the same URI, so the c and c2c
                // aliases that the selection names are present whenever filter_category_id is.
                qb.setTables(buildMovieCategoryTables(uri));

                String selectionFilter = buildMovieCategorySelection(uri);
                if (!TextUtils.isEmpty(selectionFilter))
                {
                    qb.appendWhere(selectionFilter);
                }
                // DISTINCT collapses the one-row-per-link output of the joins back to one row per
                // distinct projected row.
                qb.setDistinct(true);
                break;
            }
            case MOVIE:
            {
                qb.setTables("movie");
                break;
            }
            case MOVIE_ID:
            {
                qb.setTables("movie");
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            case MOVIE_FILTER:
            {
                // category_id=5&page=2 joins the link and category tables with INNER JOIN and
                // keeps movies whose link to category 5 sits on page 2.
                qb.setTables(buildMovieTables(uri));

                String selectionFilter = buildMovieSelection(uri);
                if (!TextUtils.isEmpty(selectionFilter))
                {
                    qb.appendWhere(selectionFilter);
                }
                qb.setDistinct(true);
                break;
            }
            // appendWhere concatenates raw text, so " AND " is added by hand whenever an earlier
            // parameter produced a term; movie_id=3&sort=1 gives "movie_id=3 AND sort=1".
            case MOVIE_TO_MOVIE_CATEGORY:
            {
                qb.setTables("movie_to_movie_category");
                if (uri.getQueryParameter("movie_category_id") != null)
                {
                    qb.appendWhere("movie_category_id=" + sqlValue(uri.getQueryParameter("movie_category_id")));
                }
                if (uri.getQueryParameter("movie_id") != null)
                {
                    if (uri.getQueryParameter("movie_category_id") != null)
                    {
                        qb.appendWhere(" AND ");
                    }
                    qb.appendWhere("movie_id=" + sqlValue(uri.getQueryParameter("movie_id")));
                }
                if (uri.getQueryParameter("sort") != null)
                {
                    if (uri.getQueryParameter("movie_category_id") != null ||
                            uri.getQueryParameter("movie_id") != null)
                    {
                        qb.appendWhere(" AND ");
                    }
                    qb.appendWhere("sort=" + sqlValue(uri.getQueryParameter("sort")));
                }
                break;
            }
            // source_id=2&category_id=5 returns movies of source 2 that have no link row or have a
            // link to category 5, and excludes a movie linked only to category 7. A missing
            // source_id or category_id becomes the keyword null through sqlValue.
            case MOVIE_SOURCE_CATEGORY:
            {
                // Movies of the source that have no category or the given category
                qb.setTables(
                        "movie" +
                                " LEFT JOIN movie_to_movie_category ON movie_to_movie_category" +
                                ".movie_id" +
                                " = " +
                                "movie._id"
                );

                qb.appendWhere(
                        "movie.source_id" +
                                "=" + sqlValue(uri.getQueryParameter("source_id")) +
                                " AND (" +
                                "movie_to_movie_category.movie_category_id" +
                                " is null" +
                                " OR " +
                                "movie_to_movie_category.movie_category_id" +
                                "=" + sqlValue(uri.getQueryParameter("category_id")) +
                                ")"
                );
                // A movie with several links to the requested category would otherwise appear once
                // per link.
                qb.setDistinct(true);
                break;
            }

            // Same fixed-term rules as the movie category query, on series_category_id.
            case SERIESCATEGORY:
            {
                qb.setTables("seriescategory");

                String whereClause = "";
                if (uri.getQueryParameter("source_id") != null)
                {
                    whereClause = (TextUtils.isEmpty(whereClause) ? "" : " AND ") +
                            "source_id=" + sqlValue(uri.getQueryParameter("source_id"));
                }
                if (uri.getQueryParameter("source_category_id") != null)
                {
                    whereClause = ((!TextUtils.isEmpty(whereClause) ? whereClause + " AND " : "") +
                            "series_category_id=" +
                            DatabaseUtils.sqlEscapeString(uri.getQueryParameter("source_category_id"))
                    );
                }
                if (!TextUtils.isEmpty(whereClause))
                {
                    qb.appendWhere(whereClause);
                }
                break;
            }
            case SERIESCATEGORY_ID:
            {
                qb.setTables("seriescategory");
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            case SERIESCATEGORY_FILTER:
            {
                // Uses the same builder pair as the SERIESCATEGORY_FILTER delete and update, so
                // reads and writes through a filter URI address the same categories.
                qb.setTables(buildSeriesCategoryTables(uri));

                String selectionFilter = buildSeriesCategorySelection(uri);
                if (!TextUtils.isEmpty(selectionFilter))
                {
                    qb.appendWhere(selectionFilter);
                }
                qb.setDistinct(true);
                break;
            }
            case SERIES:
            {
                qb.setTables("series");
                break;
            }
            case SERIES_ID:
            {
                qb.setTables("series");
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            case SERIES_FILTER:
            {
                // A filter URI with no parameters reads the series table alone, still with
                // DISTINCT applied.
                qb.setTables(buildSeriesTables(uri));

                String selectionFilter = buildSeriesSelection(uri);
                if (!TextUtils.isEmpty(selectionFilter))
                {
                    qb.appendWhere(selectionFilter);
                }
                qb.setDistinct(true);
                break;
            }
            // Parameter terms are concatenated through appendWhere with hand-placed AND
            // separators, in the fixed order category, series, sort.
            case SERIES_TO_SERIES_CATEGORY:
            {
                qb.setTables("series_to_series_category");
                if (uri.getQueryParameter("series_category_id") != null)
                {
                    qb.appendWhere("series_category_id=" + sqlValue(uri.getQueryParameter("series_category_id")));
                }
                if (uri.getQueryParameter("series_id") != null)
                {
                    if (uri.getQueryParameter("series_category_id") != null)
                    {
                        qb.appendWhere(" AND ");
                    }
                    qb.appendWhere("series_id=" + sqlValue(uri.getQueryParameter("series_id")));
                }
                if (uri.getQueryParameter("sort") != null)
                {
                    if (uri.getQueryParameter("series_category_id") != null ||
                            uri.getQueryParameter("series_id") != null)
                    {
                        qb.appendWhere(" AND ");
                    }
                    qb.appendWhere("sort=" + sqlValue(uri.getQueryParameter("sort")));
                }
                break;
            }
            // Series of the source that are uncategorised or linked to category_id; a series
            // linked only to other categories is excluded.
            case SERIES_SOURCE_CATEGORY:
            {
                // Series of the source that have no category or the given category
                qb.setTables(
                        "series" +
                                " LEFT JOIN series_to_series_category ON series_to_series_category" +
                                ".series_id" +
                                " = " +
                                "series._id"
                );

                qb.appendWhere(
                        "series.source_id" +
                                "=" + sqlValue(uri.getQueryParameter("source_id")) +
                                " AND (" +
                                "series_to_series_category.series_category_id" +
                                " is null" +
                                " OR " +
                                "series_to_series_category.series_category_id" +
                                "=" + sqlValue(uri.getQueryParameter("category_id")) +
                                ")"
                );
                qb.setDistinct(true);
                break;
            }

            case SERIESEPISODE:
            {
                qb.setTables("seriesepisode");
                break;
            }
            case SERIESEPISODE_ID:
            {
                qb.setTables("seriesepisode");
                qb.appendWhere("_id=" + uri.getLastPathSegment());
                break;
            }
            // Lists the episodes of one series: seriesepisode/series/8 returns rows with
            // series_id=8, which the caller's selection and sortOrder can narrow and order
            // further.
            case SERIESEPISODE_SERIES_ID:
            {
                qb.setTables("seriesepisode");
                qb.appendWhere("series_id=" + uri.getLastPathSegment());
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // Reads use the readable database; the builder emits the final SELECT with DISTINCT when
        // set and no GROUP BY or HAVING.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor returnCursor = qb.query(
                db,
                projectionReplacements != null ? projectionReplacements : projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder
        );

        // Cursor change tracking follows shouldNotify, so cursors for movie, series and link-table
        // codes get no notification URI.
        if (shouldNotify(type))
        {
            returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return returnCursor;
    }

    /**
     * Updates by match code with the same clause rules as delete. Collection codes pass the
     * selection through, _ID codes prepend _id=<segment>, category and link codes add parameter
     * terms, and filter codes update the ids selected by a subquery. Link-table updates work here
     * although executeBulkUpdate rejects them, while clear-cache, source-category and by-series
     * codes throw. Returns the number of rows changed.
     */
    @Override
    public final int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs
    ) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int type = uriMatcher.match(uri);

        int count;
        switch (type)
        {
            case TIMER:
            {
                count = db.update(
                        "timer",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case TIMER_ID:
            {
                String id = uri.getLastPathSegment();

                // timer/5 with selection is_active=? and args {"1"} updates row 5 only while the
                // condition holds; the caller's selection follows _id=5 joined with "and".
                if (selection != null && !selection.isEmpty())
                {
                    count = db.update(
                            "timer",
                            values,
                            "_id=" + id + " and " + selection
                            ,
                            selectionArgs
                    );
                }
                else
                {
                    // With no selection the args are dropped, since the id clause has no
                    // placeholders.
                    count = db.update(
                            "timer",
                            values,
                            "_id=" + id
                            ,
                            null
                    );
                }
                break;
            }
            case SCHEDULE:
            {
                count = db.update(
                        "schedule",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case SCHEDULE_ID:
            {
                String id = uri.getLastPathSegment();

                if (selection != null && !selection.isEmpty())
                {
                    count = db.update(
                            "schedule",
                            values,
                            "_id=" + id + " and " + selection
                            ,
                            selectionArgs
                    );
                }
                else
                {
                    count = db.update(
                            "schedule",
                            values,
                            "_id=" + id
                            ,
                            null
                    );
                }
                break;
            }

            // With neither a selection nor parameters the clause is empty, and
            // SQLiteDatabase.update then writes the values to every category row.
            case MOVIECATEGORY:
            {
                String whereClause = selection;
                if (whereClause == null)
                {
                    whereClause = "";
                }
                if (uri.getQueryParameter("source_id") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "source_id=" + sqlValue(uri.getQueryParameter("source_id"));
                }
                if (uri.getQueryParameter("source_category_id") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "movie_category_id=" +
                            DatabaseUtils.sqlEscapeString(uri.getQueryParameter("source_category_id"));
                }

                // The args go only with a non-empty caller selection, because it alone may contain
                // placeholders.
                count = db.update(
                        "moviecategory",
                        values,
                        whereClause,
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }
            case MOVIECATEGORY_ID:
            {
                String id = uri.getLastPathSegment();

                if (selection != null && !selection.isEmpty())
                {
                    count = db.update(
                            "moviecategory",
                            values,
                            "_id=" + id + " and " + selection
                            ,
                            selectionArgs
                    );
                }
                else
                {
                    count = db.update(
                            "moviecategory",
                            values,
                            "_id=" + id
                            ,
                            null
                    );
                }
                break;
            }
            // Selects ids exactly as the MOVIECATEGORY_FILTER query would, then writes the values
            // to those category rows only.
            case MOVIECATEGORY_FILTER:
            {
                count = db.update(
                        "moviecategory",
                        values,
                        (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") +
                                "moviecategory._id" +
                                " IN ( SELECT moviecategory._id FROM " + buildMovieCategoryTables(uri) +
                                (!TextUtils.isEmpty(buildMovieCategorySelection(uri)) ? (" WHERE " + buildMovieCategorySelection(uri)) : "") +
                                ")",
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }
            case MOVIE:
            {
                count = db.update(
                        "movie",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case MOVIE_ID:
            {
                String id = uri.getLastPathSegment();

                if (selection != null && !selection.isEmpty())
                {
                    count = db.update(
                            "movie",
                            values,
                            "_id=" + id + " and " + selection
                            ,
                            selectionArgs
                    );
                }
                else
                {
                    count = db.update(
                            "movie",
                            values,
                            "_id=" + id
                            ,
                            null
                    );
                }
                break;
            }
            case MOVIE_FILTER:
            {
                // Writes to the movie rows whose ids the filter joins select; with
                // browsable=1&favorite=1 this touches favourite movies that are uncategorised or
                // in a browsable category.
                count = db.update(
                        "movie",
                        values,
                        (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") +
                                "movie._id" +
                                " IN ( SELECT movie._id FROM " + buildMovieTables(uri) +
                                (!TextUtils.isEmpty(buildMovieSelection(uri)) ? (" WHERE " + buildMovieSelection(uri)) : "") +
                                ")",
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }
            // Unlike delete, the caller's selection comes first and the parameter terms follow.
            // movie_id=3 with values page=2 sets page 2 on every link row of movie 3. Args are
            // passed only when a selection exists.
            case MOVIE_TO_MOVIE_CATEGORY:
            {
                String whereClause = selection;
                if (whereClause == null)
                {
                    whereClause = "";
                }
                if (uri.getQueryParameter("movie_category_id") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "movie_category_id=" + sqlValue(uri.getQueryParameter("movie_category_id"));
                }
                if (uri.getQueryParameter("movie_id") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "movie_id=" + sqlValue(uri.getQueryParameter("movie_id"));
                }
                if (uri.getQueryParameter("sort") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "sort=" + sqlValue(uri.getQueryParameter("sort"));
                }

                count = db.update(
                        "movie_to_movie_category",
                        values,
                        whereClause,
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }

            // Category update keyed by source_id through sqlValue and by source_category_id as
            // quoted text against series_category_id.
            case SERIESCATEGORY:
            {
                String whereClause = selection;
                if (whereClause == null)
                {
                    whereClause = "";
                }
                if (uri.getQueryParameter("source_id") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "source_id=" + sqlValue(uri.getQueryParameter("source_id"));
                }
                if (uri.getQueryParameter("source_category_id") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "series_category_id=" +
                            DatabaseUtils.sqlEscapeString(uri.getQueryParameter("source_category_id"));
                }

                count = db.update(
                        "seriescategory",
                        values,
                        whereClause,
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }
            case SERIESCATEGORY_ID:
            {
                String id = uri.getLastPathSegment();

                if (selection != null && !selection.isEmpty())
                {
                    count = db.update(
                            "seriescategory",
                            values,
                            "_id=" + id + " and " + selection
                            ,
                            selectionArgs
                    );
                }
                else
                {
                    count = db.update(
                            "seriescategory",
                            values,
                            "_id=" + id
                            ,
                            null
                    );
                }
                break;
            }
            case SERIESCATEGORY_FILTER:
            {
                // Updates the series categories that SERIESCATEGORY_FILTER would list for the same
                // URI.
                count = db.update(
                        "seriescategory",
                        values,
                        (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") +
                                "seriescategory._id" +
                                " IN ( SELECT seriescategory._id FROM " + buildSeriesCategoryTables(uri) +
                                (!TextUtils.isEmpty(buildSeriesCategorySelection(uri)) ? (" WHERE " + buildSeriesCategorySelection(uri)) : "") +
                                ")",
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }
            case SERIES:
            {
                count = db.update(
                        "series",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case SERIES_ID:
            {
                String id = uri.getLastPathSegment();

                if (selection != null && !selection.isEmpty())
                {
                    count = db.update(
                            "series",
                            values,
                            "_id=" + id + " and " + selection
                            ,
                            selectionArgs
                    );
                }
                else
                {
                    count = db.update(
                            "series",
                            values,
                            "_id=" + id
                            ,
                            null
                    );
                }
                break;
            }
            case SERIES_FILTER:
            {
                // Updates the series rows selected by buildSeriesTables and buildSeriesSelection
                // through an id subquery.
                count = db.update(
                        "series",
                        values,
                        (!TextUtils.isEmpty(selection) ? (selection + " AND ") : "") +
                                "series._id" +
                                " IN ( SELECT series._id FROM " + buildSeriesTables(uri) +
                                (!TextUtils.isEmpty(buildSeriesSelection(uri)) ? (" WHERE " + buildSeriesSelection(uri)) : "") +
                                ")",
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }
            // Same composition as the movie link update: caller selection first, then
            // series_category_id, series_id and sort terms.
            case SERIES_TO_SERIES_CATEGORY:
            {
                String whereClause = selection;
                if (whereClause == null)
                {
                    whereClause = "";
                }
                if (uri.getQueryParameter("series_category_id") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "series_category_id=" + sqlValue(uri.getQueryParameter("series_category_id"));
                }
                if (uri.getQueryParameter("series_id") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "series_id=" + sqlValue(uri.getQueryParameter("series_id"));
                }
                if (uri.getQueryParameter("sort") != null)
                {
                    whereClause = (!TextUtils.isEmpty(whereClause) ? (whereClause + " AND ") : "") +
                            "sort=" + sqlValue(uri.getQueryParameter("sort"));
                }

                count = db.update(
                        "series_to_series_category",
                        values,
                        whereClause,
                        TextUtils.isEmpty(selection) ? null : selectionArgs
                );
                break;
            }

            // Episode updates accept only the collection and _ID codes; the by-series code throws.
            case SERIESEPISODE:
            {
                count = db.update(
                        "seriesepisode",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            }
            case SERIESEPISODE_ID:
            {
                String id = uri.getLastPathSegment();

                if (selection != null && !selection.isEmpty())
                {
                    count = db.update(
                            "seriesepisode",
                            values,
                            "_id=" + id + " and " + selection
                            ,
                            selectionArgs
                    );
                }
                else
                {
                    count = db.update(
                            "seriesepisode",
                            values,
                            "_id=" + id
                            ,
                            null
                    );
                }
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }

        // One notification for the request URI after the update, sent even when no row changed and
        // only for codes shouldNotify accepts.
        if (shouldNotify(type))
        {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }
}
