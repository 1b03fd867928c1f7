/*
 * Single recording timer with schedule strings, a status and a nested program-info record; getters
 * return stored values unchanged, so the nested record may be null. Run time ticks are stored
 * without a getter.
 */
package app.api.model;

import java.util.Arrays;
import java.util.List;

public class TimerInfo {
    private String ChannelId;
    private String EndDate;
    private String Id;
    private String Name;
    private String Overview;
    private String ProgramId;
    private ProgramInfo ProgramInfo;
    private Long RunTimeTicks;
    private String SeriesTimerId;
    private String StartDate;
    private String Status;

    /**
     * Non-static inner class, so creating one directly needs an enclosing TimerInfo instance.
     */
    public class ProgramInfo {
        private String[] Genres;
        private ImageTags ImageTags;
        private Long IndexNumber;
        private String OfficialRating;
        private Long ParentIndexNumber;

        public ProgramInfo() {
        }

        public final List<String> getGenres() {
            // An empty list when no genres were set, never null; otherwise a fixed-size view over
            // the array.
            return this.Genres == null ? Arrays.<String>asList() : Arrays.asList(this.Genres);
        }

        public final ImageTags getImageTags() {
            return this.ImageTags;
        }

        public final Long getIndexNumber() {
            return this.IndexNumber;
        }

        public final String getOfficialRating() {
            return this.OfficialRating;
        }

        public final Long getParentIndexNumber() {
            return this.ParentIndexNumber;
        }
    }

    public final String getChannelId() {
        return this.ChannelId;
    }

    public final String getEndDate() {
        return this.EndDate;
    }

    public final String getId() {
        return this.Id;
    }

    public final String getName() {
        return this.Name;
    }

    public final String getOverview() {
        return this.Overview;
    }

    public final String getProgramId() {
        return this.ProgramId;
    }

    /**
     * May be null, so check it before reading genres or image tags through it.
     */
    public final ProgramInfo getProgramInfo() {
        return this.ProgramInfo;
    }

    public final String getSeriesTimerId() {
        return this.SeriesTimerId;
    }

    public final String getStartDate() {
        return this.StartDate;
    }

    /**
     * Status is a free string; its values are not checked here.
     */
    public final String getStatus() {
        return this.Status;
    }
}
