/*
 * Keeps parental-control rating data for TV content. It builds a catalogue of rating systems once
 * and caches it, finds the systems for the default locale's country, and checks rating ids against
 * the content ratings stored in TvSettings, gated by that object's parental-controls flag.
 * getInstance returns one shared instance, so its blockedRatings list and listener set are shared
 * by every caller. addBlockedRatings records a matching rating and notifies listeners; after that,
 * isRatingListBlocked stops reporting lists that contain it as blocked. Ratings leave this class
 * as flattened TvContentRating strings in the "com.android.tv" domain.
 */
package app.tvrating;

import android.content.Context;
import android.media.tv.TvContentRating;

import androidx.fragment.app.FragmentActivity;

import app.settings.TvSettings;

import app.tvrating.RatingSystem.RatingSystemBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class TvRatingManager {
    /**
     * Ratings recorded by addBlockedRatings, in the order they were recorded. Because this is an
     * ArrayList, recording the same rating twice stores it twice. isRatingListBlocked returns
     * false as soon as it meets any entry held here, and nothing in this class removes entries.
     */
    public final ArrayList blockedRatings = new ArrayList();
    /**
     * RatingsListener objects that are told through onRatingsChanged when addBlockedRatings
     * records a rating. Because this is a HashSet, adding an equal listener again keeps a single
     * entry.
     */
    public final HashSet listeners = new HashSet();
    /**
     * Null until the first getRatingSystems call, which fills it with the full catalogue and then
     * returns this same list on later calls.
     */
    public RatingSystemList ratingSystems;
    public static TvRatingManager instance;

    /**
     * Double-checked creation: the unlocked read serves every call after the first. The second
     * read under the class lock stops two threads that both saw null from building two managers.
     */
    public static TvRatingManager getInstance() {
        TvRatingManager instanceRef = instance;
        if (instanceRef == null) {
            synchronized (TvRatingManager.class) {
                instanceRef = instance;
                if (instanceRef == null) {
                    instanceRef = new TvRatingManager();
                    instance = instanceRef;
                }
            }
        }
        return instanceRef;
    }

    /**
     * Builds the catalogue on the first call and caches it in ratingSystems. The order of the
     * systems matters: getRatingForCode and getRatingSystemsForCountry walk them in this order, so
     * an earlier system wins a substring match and comes first in country results. Systems are
     * assembled either inline, following RatingSystemBuilder.build's rule that an empty list
     * becomes null, or through the builder itself. Both ways split region strings on commas and
     * remove the surrounding whitespace.
     */
    public final List<RatingSystem> getRatingSystems() {
        ArrayList regions;
        ArrayList ratings;
        String[] values;
        String[] r;
        int len;
        int i;
        if (this.ratingSystems == null) {
            RatingSystemList ratingSystemList = new RatingSystemList();
            regions = new ArrayList();
            ratings = new ArrayList();
            // Splitting a single code yields a one-element array, so regions ends up holding just
            // that code.
            values = "AR".split("\\s*,\\s*");
            for(String val : values) {
                ((ArrayList) regions).add(val);
            }

            ((ArrayList) ratings).add(new Rating(null, "AR_TV_ATP", "ATP"));
            ((ArrayList) ratings).add(new Rating(13, "AR_TV_SAM_13", "SAM 13"));
            ((ArrayList) ratings).add(new Rating(16, "AR_TV_SAM_16", "SAM 16"));
            ((ArrayList) ratings).add(new Rating(18, "AR_TV_SAM_18", "SAM 18"));
            // Both lists were filled just above, so the empty-list checks never turn them into
            // null here.
            ratingSystemList.add(new RatingSystem("AR_TV", ((ArrayList) regions).size() <= 0 ? null : regions, ((ArrayList) ratings).size() <= 0 ? null : ratings));

            // A shared boxed 18 used as the minimum age of every 18-level rating that follows.
            // Minimum ages are not unique within a system; for example, AU_TV_PG, M, MA and AV all
            // carry 15.
            Integer minAge = (Integer) 18;
            // Fresh lists are needed for each system. RatingSystem keeps the list objects it
            // receives, so reusing the previous lists would leak the earlier system's regions and
            // ratings into this one.
            regions = new ArrayList();
            ratings = new ArrayList();
            values = "AU".split("\\s*,\\s*");
             r = values;
            len = r.length;

            for(i = 0; i < len; ++i) {
                String region = r[i];
                ((ArrayList) regions).add(region);
            }

            ((ArrayList) ratings).add(new Rating(2, "AU_TV_P", "P"));
            ((ArrayList) ratings).add(new Rating(5, "AU_TV_C", "C"));
            ((ArrayList) ratings).add(new Rating(null, "AU_TV_G", "G"));
            ((ArrayList) ratings).add(new Rating(15, "AU_TV_PG", "PG"));
            ((ArrayList) ratings).add(new Rating(15, "AU_TV_M", "M"));
            ((ArrayList) ratings).add(new Rating(15, "AU_TV_MA", "MA"));
            ((ArrayList) ratings).add(new Rating(15, "AU_TV_AV", "AV"));
            ((ArrayList) ratings).add(new Rating(minAge, "AU_TV_R", "R"));
            // Ratings keep insertion order, which is not sorted by age: AU_TV_G, with no age, sits
            // between C (5) and PG (15).
            ratingSystemList.add(new RatingSystem("AU_TV", ((ArrayList) regions).size() > 0 ? regions : null, ((ArrayList) ratings).size() <= 0 ? null : ratings));
            regions = new ArrayList();
            ratings = new ArrayList();
            values = "BR".split("\\s*,\\s*");
            r = values;
            len = r.length;

            for(i = 0; i < len; ++i) {
                String region = r[i];
                ((ArrayList) regions).add(region);
            }

            ((ArrayList) ratings).add(new Rating(null, "BR_TV_L", "GA"));
            ((ArrayList) ratings).add(new Rating(10, "BR_TV_10", "PG-10"));
            ((ArrayList) ratings).add(new Rating(12, "BR_TV_12", "PG-12"));
            ((ArrayList) ratings).add(new Rating(14, "BR_TV_14", "PG-14"));
            ((ArrayList) ratings).add(new Rating(16, "BR_TV_16", "PG-16"));
            ((ArrayList) ratings).add(new Rating(minAge, "BR_TV_18", "PG-18"));
            ratingSystemList.add(new RatingSystem("BR_TV", ((ArrayList) regions).size() > 0 ? regions : null, ((ArrayList) ratings).size() <= 0 ? null : ratings));
            regions = new ArrayList();
            ratings = new ArrayList();
            values = "CA".split("\\s*,\\s*");
            r = values;
            len = r.length;

            for(i = 0; i < len; ++i) {
                String region = r[i];
                ((ArrayList) regions).add(region);
            }

            ((ArrayList) ratings).add(new Rating(null, "CA_TV_EN_EXEMPT", "E"));
            ((ArrayList) ratings).add(new Rating(null, "CA_TV_EN_C", "C"));
            ((ArrayList) ratings).add(new Rating(8, "CA_TV_EN_C8", "C8"));
            ((ArrayList) ratings).add(new Rating(null, "CA_TV_EN_G", "G"));
            ((ArrayList) ratings).add(new Rating(14, "CA_TV_EN_PG", "PG"));
            ((ArrayList) ratings).add(new Rating(14, "CA_TV_EN_14", "14+"));
            ((ArrayList) ratings).add(new Rating(minAge, "CA_TV_EN_18", "18+"));
            ratingSystemList.add(new RatingSystem("CA_TV_EN", ((ArrayList) regions).size() > 0 ? regions : null, ((ArrayList) ratings).size() <= 0 ? null : ratings));
            regions = new ArrayList();
            ratings = new ArrayList();
            // CA is listed a second time for the French system, so getRatingSystemsForCountry
            // returns both CA_TV_EN and CA_TV_FR for a CA locale, in that order.
            values = "CA".split("\\s*,\\s*");
            r = values;
            len = r.length;

            for(i = 0; i < len; ++i) {
                String region = r[i];
                ((ArrayList) regions).add(region);
            }

            ((ArrayList) ratings).add(new Rating(null, "CA_TV_FR_E", "E"));
            ((ArrayList) ratings).add(new Rating(null, "CA_TV_FR_G", "G"));
            ((ArrayList) ratings).add(new Rating(8, "CA_TV_FR_8", "8ans+"));
            ((ArrayList) ratings).add(new Rating(13, "CA_TV_FR_13", "13ans+"));
            ((ArrayList) ratings).add(new Rating(16, "CA_TV_FR_16", "16ans+"));
            ((ArrayList) ratings).add(new Rating(minAge, "CA_TV_FR_18", "18ans+"));
            ratingSystemList.add(new RatingSystem("CA_TV_FR", ((ArrayList) regions).size() <= 0 ? null : regions, ((ArrayList) ratings).size() <= 0 ? null : ratings));
            // From here some systems go through RatingSystemBuilder. build reads name at the
            // moment it is called, so name is set first; an unset name would give the system a
            // null name.
            RatingSystemBuilder rb = new RatingSystemBuilder();
            rb.name = "DTMB";
            // Nine comma-separated codes. addRegions trims the space after each comma, so the list
            // holds bare codes such as "CU".
            rb.addRegions("CN, CU, HK, KH, KM, MO, LA, PK, TL");
            rb.addRating(new Rating(4, "DTMB_4", "4"));
            rb.addRating(new Rating(5, "DTMB_5", "5"));
            rb.addRating(new Rating(6, "DTMB_6", "6"));
            rb.addRating(new Rating(7, "DTMB_7", "7"));
            rb.addRating(new Rating(8, "DTMB_8", "8"));
            rb.addRating(new Rating(9, "DTMB_9", "9"));
            rb.addRating(new Rating(10, "DTMB_10", "10"));
            rb.addRating(new Rating(11, "DTMB_11", "11"));
            rb.addRating(new Rating(12, "DTMB_12", "12"));
            rb.addRating(new Rating(13, "DTMB_13", "13"));
            rb.addRating(new Rating(14, "DTMB_14", "14"));
            rb.addRating(new Rating(15, "DTMB_15", "15"));
            rb.addRating(new Rating(16, "DTMB_16", "16"));
            rb.addRating(new Rating(17, "DTMB_17", "17"));
            rb.addRating(new Rating(minAge, "DTMB_18", "18"));
            ratingSystemList.add(rb.build());
            rb = new RatingSystemBuilder();
            rb.name = "DVB";
            // Twenty-four countries. NZ and TH also have their own systems further down, so each
            // of those countries matches two systems.
            rb.addRegions("AM, BG, CH, DE, DK, FI, GR, HU, ID, IE, IL, IS, MY, NL, NZ, PL, PT, RO, RS, SI, TH, TR, TW, UA");
            rb.addRating(new Rating(4, "DVB_4", "4"));
            rb.addRating(new Rating(5, "DVB_5", "5"));
            rb.addRating(new Rating(6, "DVB_6", "6"));
            rb.addRating(new Rating(7, "DVB_7", "7"));
            rb.addRating(new Rating(8, "DVB_8", "8"));
            rb.addRating(new Rating(9, "DVB_9", "9"));
            rb.addRating(new Rating(10, "DVB_10", "10"));
            rb.addRating(new Rating(11, "DVB_11", "11"));
            rb.addRating(new Rating(12, "DVB_12", "12"));
            rb.addRating(new Rating(13, "DVB_13", "13"));
            rb.addRating(new Rating(14, "DVB_14", "14"));
            rb.addRating(new Rating(15, "DVB_15", "15"));
            rb.addRating(new Rating(16, "DVB_16", "16"));
            rb.addRating(new Rating(17, "DVB_17", "17"));
            rb.addRating(new Rating(minAge, "DVB_18", "18"));
            ratingSystemList.add(rb.build());
            rb = new RatingSystemBuilder();
            rb.name = "ES_DVB";
            rb.addRegions("ES");
            rb.addRating(new Rating(null, "ES_DVB_ALL", "All"));
            rb.addRating(new Rating(4, "ES_DVB_4", "4"));
            rb.addRating(new Rating(5, "ES_DVB_5", "5"));
            rb.addRating(new Rating(6, "ES_DVB_6", "6"));
            rb.addRating(new Rating(7, "ES_DVB_7", "7"));
            rb.addRating(new Rating(8, "ES_DVB_8", "8"));
            rb.addRating(new Rating(9, "ES_DVB_9", "9"));
            rb.addRating(new Rating(10, "ES_DVB_10", "10"));
            rb.addRating(new Rating(11, "ES_DVB_11", "11"));
            // ES_DVB_C shares minimum age 12 with ES_DVB_12, and ES_DVB_X below shares 18 with
            // ES_DVB_18, so an age alone does not identify one rating.
            rb.addRating(new Rating(12, "ES_DVB_C", "Children"));
            rb.addRating(new Rating(12, "ES_DVB_12", "12"));
            rb.addRating(new Rating(13, "ES_DVB_13", "13"));
            rb.addRating(new Rating(14, "ES_DVB_14", "14"));
            rb.addRating(new Rating(15, "ES_DVB_15", "15"));
            rb.addRating(new Rating(16, "ES_DVB_16", "16"));
            rb.addRating(new Rating(17, "ES_DVB_17", "17"));
            rb.addRating(new Rating(minAge, "ES_DVB_18", "18"));
            rb.addRating(new Rating(minAge, "ES_DVB_X", "X-Rated"));
            ratingSystemList.add(rb.build());
            rb = new RatingSystemBuilder();
            rb.name = "FR_DVB";
            rb.addRegions("FR");
            rb.addRating(new Rating(null, "FR_DVB_U", "Universal"));
            rb.addRating(new Rating(4, "FR_DVB_4", "4"));
            rb.addRating(new Rating(5, "FR_DVB_5", "5"));
            rb.addRating(new Rating(6, "FR_DVB_6", "6"));
            rb.addRating(new Rating(7, "FR_DVB_7", "7"));
            rb.addRating(new Rating(8, "FR_DVB_8", "8"));
            rb.addRating(new Rating(9, "FR_DVB_9", "9"));
            rb.addRating(new Rating(10, "FR_DVB_10", "10"));
            rb.addRating(new Rating(11, "FR_DVB_11", "11"));
            rb.addRating(new Rating(12, "FR_DVB_12", "12"));
            rb.addRating(new Rating(13, "FR_DVB_13", "13"));
            rb.addRating(new Rating(14, "FR_DVB_14", "14"));
            rb.addRating(new Rating(15, "FR_DVB_15", "15"));
            rb.addRating(new Rating(16, "FR_DVB_16", "16"));
            rb.addRating(new Rating(17, "FR_DVB_17", "17"));
            rb.addRating(new Rating(minAge, "FR_DVB_18", "18"));
            ratingSystemList.add(rb.build());
            rb = new RatingSystemBuilder();
            rb.name = "ISDB";
            // Nineteen countries. ISDB is the only builder-made system here whose ages go past 18,
            // up to 20.
            rb.addRegions("AO, BO, BZ, BW, CL, CR, EC, GT, HN, JP, LK, MV, NI, PE, PH, PY, SV, UY, VE");
            rb.addRating(new Rating(4, "ISDB_4", "4"));
            rb.addRating(new Rating(5, "ISDB_5", "5"));
            rb.addRating(new Rating(6, "ISDB_6", "6"));
            rb.addRating(new Rating(7, "ISDB_7", "7"));
            rb.addRating(new Rating(8, "ISDB_8", "8"));
            rb.addRating(new Rating(9, "ISDB_9", "9"));
            rb.addRating(new Rating(10, "ISDB_10", "10"));
            rb.addRating(new Rating(11, "ISDB_11", "11"));
            rb.addRating(new Rating(12, "ISDB_12", "12"));
            rb.addRating(new Rating(13, "ISDB_13", "13"));
            rb.addRating(new Rating(14, "ISDB_14", "14"));
            rb.addRating(new Rating(15, "ISDB_15", "15"));
            rb.addRating(new Rating(16, "ISDB_16", "16"));
            rb.addRating(new Rating(17, "ISDB_17", "17"));
            rb.addRating(new Rating(minAge, "ISDB_18", "18"));
            rb.addRating(new Rating(19, "ISDB_19", "19"));
            rb.addRating(new Rating(20, "ISDB_20", "20"));
            ratingSystemList.add(rb.build());
            // The remaining single-country systems go back to inline assembly.
            regions = new ArrayList();
            ratings = new ArrayList();
            values = "KR".split("\\s*,\\s*");
            r = values;
            len = r.length;

            for(i = 0; i < len; ++i) {
                String region = r[i];
                ((ArrayList) regions).add(region);
            }

            ((ArrayList) ratings).add(new Rating(null, "KR_TV_ALL", "All"));
            ((ArrayList) ratings).add(new Rating(7, "KR_TV_7", "7"));
            ((ArrayList) ratings).add(new Rating(12, "KR_TV_12", "12"));
            ((ArrayList) ratings).add(new Rating(15, "KR_TV_15", "15"));
            ((ArrayList) ratings).add(new Rating(19, "KR_TV_19", "19"));
            ratingSystemList.add(new RatingSystem("KR_TV", ((ArrayList) regions).size() > 0 ? regions : null, ((ArrayList) ratings).size() <= 0 ? null : ratings));
            regions = new ArrayList();
            ratings = new ArrayList();
            values = "NZ".split("\\s*,\\s*");
            r = values;
            len = r.length;

            for(i = 0; i < len; ++i) {
                String region = r[i];
                ((ArrayList) regions).add(region);
            }

            ((ArrayList) ratings).add(new Rating(null, "NZ_TV_G", "G"));
            ((ArrayList) ratings).add(new Rating(null, "NZ_TV_PGR", "PGR"));
            ((ArrayList) ratings).add(new Rating(null, "NZ_TV_AO", "AO"));
            // None of the three NZ_TV ratings carries a minimum age.
            ratingSystemList.add(new RatingSystem("NZ_TV", ((ArrayList) regions).size() <= 0 ? null : regions, ((ArrayList) ratings).size() <= 0 ? null : ratings));
            regions = new ArrayList();
            ratings = new ArrayList();
            values = "SG".split("\\s*,\\s*");
            r = values;
            len = r.length;

            for(i = 0; i < len; ++i) {
                String region = r[i];
                ((ArrayList) regions).add(region);
            }

            ((ArrayList) ratings).add(new Rating(null, "SG_TV_G", "G"));
            ((ArrayList) ratings).add(new Rating(null, "SG_TV_PG", "PG"));
            ((ArrayList) ratings).add(new Rating(13, "SG_TV_PG13", "PG13"));
            ((ArrayList) ratings).add(new Rating(16, "SG_TV_NC16", "NC16"));
            ((ArrayList) ratings).add(new Rating(18, "SG_TV_M18", "M18"));
            ((ArrayList) ratings).add(new Rating(21, "SG_TV_R21", "R21"));
            // SG_TV_R21's age of 21 is the highest in the catalogue.
            ratingSystemList.add(new RatingSystem("SG_TV", ((ArrayList) regions).size() <= 0 ? null : regions, ((ArrayList) ratings).size() <= 0 ? null : ratings));
            regions = new ArrayList();
            ratings = new ArrayList();
            values = "TH".split("\\s*,\\s*");
            r = values;
            len = r.length;

            for(i = 0; i < len; ++i) {
                String region = r[i];
                ((ArrayList) regions).add(region);
            }

            ((ArrayList) ratings).add(new Rating(4, "TH_TV_4", "4"));
            ((ArrayList) ratings).add(new Rating(6, "TH_TV_6", "6"));
            ((ArrayList) ratings).add(new Rating(10, "TH_TV_10", "10"));
            ((ArrayList) ratings).add(new Rating(13, "TH_TV_13", "13"));
            ((ArrayList) ratings).add(new Rating(18, "TH_TV_18", "18"));
            ((ArrayList) ratings).add(new Rating(19, "TH_TV_19", "19"));
            ratingSystemList.add(new RatingSystem("TH_TV", ((ArrayList) regions).size() <= 0 ? null : regions, ((ArrayList) ratings).size() <= 0 ? null : ratings));
            regions = new ArrayList();
            ratings = new ArrayList();
            values = "US".split("\\s*,\\s*");
            r = values;
            len = r.length;

            for(i = 0; i < len; ++i) {
                String region = r[i];
                ((ArrayList) regions).add(region);
            }

            ((ArrayList) ratings).add(new Rating(null, "US_TV_Y", "TV-Y"));
            ((ArrayList) ratings).add(new Rating(7, "US_TV_Y7", "TV-Y7"));
            ((ArrayList) ratings).add(new Rating(null, "US_TV_G", "TV-G"));
            ((ArrayList) ratings).add(new Rating(14, "US_TV_PG", "TV-PG"));
            ((ArrayList) ratings).add(new Rating(14, "US_TV_14", "TV-14"));
            ((ArrayList) ratings).add(new Rating(17, "US_TV_MA", "TV-MA"));
            ratingSystemList.add(new RatingSystem("US_TV", ((ArrayList) regions).size() <= 0 ? null : regions, ((ArrayList) ratings).size() <= 0 ? null : ratings));
            regions = new ArrayList();
            ratings = new ArrayList();
            // US also appears twice: US_TV for television and US_MV for the movie ratings below. A
            // US locale gets both.
            values = "US".split("\\s*,\\s*");
            r = values;
            len = r.length;

            for(i = 0; i < len; ++i) {
                String region = r[i];
                ((ArrayList) regions).add(region);
            }

            ((ArrayList) ratings).add(new Rating(null, "US_MV_G", "G"));
            ((ArrayList) ratings).add(new Rating(null, "US_MV_PG", "PG"));
            ((ArrayList) ratings).add(new Rating(13, "US_MV_PG13", "PG-13"));
            ((ArrayList) ratings).add(new Rating(17, "US_MV_R", "R"));
            ((ArrayList) ratings).add(new Rating(17, "US_MV_NC17", "NC-17"));
            ratingSystemList.add(new RatingSystem("US_MV", ((ArrayList) regions).size() <= 0 ? null : regions, ((ArrayList) ratings).size() > 0 ? ratings : null));
            // Assigned only after all sixteen systems are added, so the cached field never points
            // at a half-built list.
            this.ratingSystems = ratingSystemList;
        }

        return this.ratingSystems;
    }

    /**
     * Returns the catalogue systems whose regions include the default locale's country code,
     * compared exactly and case-sensitively, in catalogue order. For example, a locale with
     * country NZ gives [DVB, NZ_TV]. Systems with null regions are skipped. The inner loop does
     * not stop at a match, so a system that listed the same code twice would be added twice.
     */
    public final ArrayList getRatingSystemsForCountry() {
        ArrayList systems = new ArrayList();
        String countryCode = Locale.getDefault().getCountry();

        for(Object system : this.getRatingSystems()) {
            List regions = ((RatingSystem) system).regions;
            if(regions != null) {
                for(Object region : regions) {
                    if(((String) region).equals(countryCode)) {
                        systems.add(system);
                    }
                }
            }
        }

        return systems;
    }

    /**
     * A null id is never blocked. Any other id is checked as a one-element list, so it follows
     * exactly the rules of isRatingListBlocked.
     */
    public final boolean isRatingBlocked(Context context, String ratingId) {
        if(ratingId == null) {
            return false;
        } else {
            List ratings = Collections.singletonList(ratingId);
            return this.isRatingListBlocked(context, ratings);
        }
    }

    /**
     * Returns false when parental controls are off, when the list is null, or when the list is
     * empty. Otherwise entries are read in order and the first decisive one settles the result. A
     * recorded entry gives false. "rating_blocked", or an entry among the stored content ratings,
     * gives true. "rating_allowed", or another String that is not stored, gives false. For
     * example, with stored {US_TV_MA}, the list [rating_none, US_TV_MA] gives true, but [US_TV_G,
     * US_TV_MA] gives false because US_TV_G decides first.
     */
    public final boolean isRatingListBlocked(Context context, List<String> list) {
        if(!isEnabled(context)) {
            return false;
        } else if(list == null) {
            return false;
        } else {
            boolean blocked = false;
            TvSettings tvSettings = new TvSettings(context);

            for(Object next : list) {
                // Ratings already recorded through addBlockedRatings are not reported as blocked again.
                if(this.blockedRatings.contains(next)) {
                    return false;
                }

                if("rating_blocked".equals(next) || tvSettings.getContentRatings() != null && tvSettings.getContentRatings().contains(next)) {
                    blocked = true;
                    break;
                }

                if(!"rating_allowed".equals(next)) {
                    // 1 means a String other than "rating_none" that is absent from non-null
                    // stored ratings; such an entry ends the scan with false. 0 covers
                    // "rating_none", null, non-String entries and null stored ratings; these move
                    // on to the next entry.
                    int mode = (next instanceof String
                            && !((String) next).equals("rating_none")
                            && tvSettings.getContentRatings() != null
                            && !tvSettings.getContentRatings().contains(next)) ? 1 : 0;
                    if(mode == 0) {
                        continue;
                    }
                }

                return false;
            }

            return blocked;
        }
    }

    /**
     * Finds the first entry that is "rating_blocked" or among the stored content ratings, appends
     * it to blockedRatings, notifies every listener and stops, so later entries are never looked
     * at. A null list, or one with no such entry, changes nothing and notifies no one. Unlike
     * isRatingListBlocked, this method does not check whether parental controls are on.
     */
    public final void addBlockedRatings(FragmentActivity context, List list) {
        if(list != null) {
            TvSettings tvSettings = new TvSettings(context);
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                Object next = iterator.next();
                if("rating_blocked".equals(next) || tvSettings.getContentRatings() != null && tvSettings.getContentRatings().contains(next)) {
                    this.blockedRatings.add(next);

                    // Listeners must not add or remove listeners from onRatingsChanged, because
                    // changing the HashSet during this loop may throw
                    // ConcurrentModificationException.
                    for(Object listener : this.listeners) {
                        ((RatingsListener) listener).onRatingsChanged();
                    }

                    return;
                }
            }

        }
    }

    public final void addListener(RatingsListener listener) {
        this.listeners.add(listener);
    }

    public final void removeListener(RatingsListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Turns a rating code into a flattened TvContentRating string, or returns null. The code is
     * upper-cased with Locale.ROOT so the result does not depend on the device language. A first
     * pass over all systems looks for an exact id; only if none matches does a second pass take
     * the first id that contains the code. For example, "us_tv_ma" gives
     * "com.android.tv/US_TV/US_TV_MA", while "18" has no exact id and first matches AR_TV_SAM_18
     * in AR_TV.
     */
    public final String getRatingForCode(String code) {
        if(code != null) {
            Locale locale = Locale.ROOT;
            code = code.toUpperCase(locale);
            List<RatingSystem> systems = this.getRatingSystems();
            if(systems != null) {
                // Any exception in either pass, such as one from a system whose ratings list is
                // null, is swallowed, and the method then returns null.
                try {
                    Iterator<RatingSystem> systemIterator = systems.iterator();

                    Iterator<Rating> ratingIterator;
                    while(systemIterator.hasNext()) {
                        RatingSystem system = systemIterator.next();
                        ratingIterator = system.ratings.iterator();

                        while(ratingIterator.hasNext()) {
                            Rating rating = ratingIterator.next();
                            if(rating.id.equals(code)) {
                                return createRating(system, rating).flattenToString();
                            }
                        }
                    }

                    // The second pass restarts from the first system, so a substring hit in an
                    // early system beats one in a later system.
                    systemIterator = systems.iterator();

                    while(systemIterator.hasNext()) {
                        RatingSystem next = systemIterator.next();
                        ratingIterator = next.ratings.iterator();

                        while(ratingIterator.hasNext()) {
                            Rating subrating = ratingIterator.next();
                            if(subrating.id.contains(code)) {
                                return createRating(next, subrating).flattenToString();
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        return null;
    }

    /**
     * Reads the parental-controls switch through a new TvSettings on each call.
     * isRatingListBlocked checks this first and reports nothing as blocked while it is off.
     */
    public static boolean isEnabled(Context context) {
        return new TvSettings(context).isParentalControlsEnabled();
    }

    /**
     * Builds the platform rating with the fixed "com.android.tv" domain, the system's name and the
     * rating id, and no sub-ratings.
     */
    public static TvContentRating createRating(RatingSystem ratingSystem, Rating rating) {
        return TvContentRating.createRating("com.android.tv", ratingSystem.name, rating.id);
    }

    /**
     * The three sentinel ids used in the blocking checks come back unchanged. Every other id
     * becomes the flattened TvContentRating string; for example, US_TV with US_TV_PG gives
     * "com.android.tv/US_TV/US_TV_PG".
     */
    public static String getRatingName(RatingSystem ratingSystem, Rating rating) {
        String id = rating.id;
        switch(id) {
            case "rating_none":
            case "rating_allowed":
            case "rating_blocked":
                return id;
            default:
                return createRating(ratingSystem, rating).flattenToString();
        }
    }

    /**
     * Returns the first entry that is "rating_blocked" or among the stored content ratings,
     * scanning in order. The scan gives up with null at the first "rating_allowed", or at a
     * non-null entry other than "rating_none" that is not stored while stored ratings exist; other
     * entries are skipped. The list must not be null. Unlike isRatingListBlocked, this method
     * consults neither the parental-controls flag nor blockedRatings.
     */
    public static String findBlockedRating(Context context, ArrayList list) {
        TvSettings tvSettings = new TvSettings(context);

        for(Object next : (Iterable)list) {
            if("rating_blocked".equals(next) || tvSettings.getContentRatings() != null && tvSettings.getContentRatings().contains(next)) {
                return (String)next;
            }

            if("rating_allowed".equals(next) || next != null && !"rating_none".equals(next) && tvSettings.getContentRatings() != null && !tvSettings.getContentRatings().contains(next)) {
                break;
            }
        }

        return null;
    }

    /**
     * Callback for changes to blockedRatings, fired from addBlockedRatings after a rating is
     * recorded.
     */
    public interface RatingsListener {
        void onRatingsChanged();
    }
}
