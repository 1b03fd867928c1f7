/*
 * Describes a server by id, name and version, together with a Features object of optional
 * capability flags. Server has getters for features, id and name only. Every Features getter turns
 * an absent (null) flag into false, so callers always receive a plain boolean for each of the
 * twelve flags.
 */
package app.iptv.model;

/**
 * Описание сервера и поддерживаемых им функций.
 */
public class Server {

    private Features features;
    private String id;
    private String name;
    private String version;

    public final Features getFeatures() {
        return features;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    /**
     * Функции, поддерживаемые сервером. Отсутствующее значение считается false.
     */
    public class Features {
        /**
         * Each flag has three states: true, false, or null for not reported, and null reads as
         * false through its getter. Features is a non-static inner class, so each instance belongs
         * to an enclosing Server.
         */
        private Boolean authentication;
        private Boolean channelSorting;
        private Boolean channelTags;
        private Boolean discover;
        private Boolean dvrLocation;
        private Boolean dvrStopTime;
        private Boolean epg;
        private Boolean host;
        private Boolean password;
        private Boolean port;
        private Boolean timeshiftLocation;
        private Boolean username;

        /**
         * Unboxes only when non-null, so a missing flag returns false instead of throwing
         * NullPointerException. Every getter below follows the same pattern.
         */
        public final boolean getAuthentication() {
            if (authentication != null) {
                return authentication;
            }
            return false;
        }

        public final boolean getChannelSorting() {
            if (channelSorting != null) {
                return channelSorting;
            }
            return false;
        }

        public final boolean getChannelTags() {
            if (channelTags != null) {
                return channelTags;
            }
            return false;
        }

        public final boolean getDiscover() {
            if (discover != null) {
                return discover;
            }
            return false;
        }

        public final boolean getDvrLocation() {
            if (dvrLocation != null) {
                return dvrLocation;
            }
            return false;
        }

        public final boolean getDvrStopTime() {
            if (dvrStopTime != null) {
                return dvrStopTime;
            }
            return false;
        }

        public final boolean getEpg() {
            if (epg != null) {
                return epg;
            }
            return false;
        }

        public final boolean getHost() {
            if (host != null) {
                return host;
            }
            return false;
        }

        public final boolean getPassword() {
            if (password != null) {
                return password;
            }
            return false;
        }

        public final boolean getPort() {
            if (port != null) {
                return port;
            }
            return false;
        }

        public final boolean getTimeshiftLocation() {
            if (timeshiftLocation != null) {
                return timeshiftLocation;
            }
            return false;
        }

        public final boolean getUsername() {
            if (username != null) {
                return username;
            }
            return false;
        }
    }
}
