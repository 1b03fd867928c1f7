/*
 * Holds optional genre flags shared by Program and VideoInfo, which extend this class, and maps
 * them to a short list of category names. The flags are independent booleans from the XML, but
 * getCategoryNames picks a single category by fixed precedence, so a program tagged with several
 * genres is reported under the first one that matches.
 */
package app.config;

import java.util.ArrayList;

import org.simpleframework.xml.Element;

public class ProgramCategories {

    @Element(required = false)
    private Boolean cat_action;

    @Element(required = false)
    private Boolean cat_movie;

    @Element(required = false)
    private Boolean cat_kids;

    @Element(required = false)
    private Boolean cat_sports;

    @Element(required = false)
    private Boolean cat_comedy;

    @Element(required = false)
    private Boolean cat_drama;

    @Element(required = false)
    private Boolean cat_horror;

    @Element(required = false)
    private Boolean cat_thriller;

    @Element(required = false)
    private Boolean cat_adult;

    @Element(required = false)
    private Boolean cat_documentary;

    @Element(required = false)
    private Boolean cat_educational;

    @Element(required = false)
    private Boolean cat_news;

    @Element(required = false)
    private Boolean cat_reality;

    @Element(required = false)
    private Boolean cat_music;

    @Element(required = false)
    private Boolean cat_soap;

    @Element(required = false)
    private Boolean cat_serial;

    @Element(required = false)
    private Boolean cat_special;

    @Element(required = false)
    private Boolean cat_romance;

    @Element(required = false)
    private Boolean cat_scifi;

    @Element(required = false)
    private Boolean premiere;

    /**
     * Returns zero, one or two names: one top-level name, plus COMEDY or DRAMA only under MOVIES.
     * Example: kids and comedy both set gives FAMILY_KIDS alone; comedy and drama gives MOVIES,
     * COMEDY; no flags gives an empty array.
     */
    public final String[] getCategoryNames() {
        ArrayList<String> list = new ArrayList<>();
        try {
            Boolean bool = this.cat_kids;
            Boolean bool2 = Boolean.TRUE;
            // The comparison is by reference to Boolean.TRUE, so a null or false flag never
            // matches and needs no separate null check.
            if (bool == bool2) {
                list.add("FAMILY_KIDS");
            } else if (this.cat_sports == bool2) {
                list.add("SPORTS");
            } else if (this.cat_movie == bool2 || this.cat_action == bool2 || this.cat_comedy == bool2 || this.cat_drama == bool2 || this.cat_horror == bool2 || this.cat_romance == bool2 || this.cat_scifi == bool2 || this.cat_thriller == bool2 || this.cat_adult == bool2) {
                list.add("MOVIES");
                if (this.cat_comedy == bool2) {
                    list.add("COMEDY");
                } else if (this.cat_drama == bool2) {
                    list.add("DRAMA");
                }
            } else if (this.cat_documentary == bool2 || this.cat_educational == bool2) {
                list.add("EDUCATION");
            } else if (this.cat_news == bool2) {
                list.add("NEWS");
            } else if (this.cat_reality == bool2 || this.cat_soap == bool2) {
                list.add("ENTERTAINMENT");
            } else if (this.cat_music == bool2) {
                list.add("MUSIC");
            } else if (this.premiere == bool2) {
                // premiere is checked last, so PREMIER appears only when none of the genre flags
                // above is set.
                list.add("PREMIER");
            }
        } catch (Exception e) {
        }
        return list.toArray(new String[list.size()]);
    }
}
