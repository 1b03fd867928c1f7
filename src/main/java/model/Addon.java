package model;

/**
 * Source type described by an addon JSON file in the app's external files folder ("addons").
 */
public class Addon {
    public String key;
    public String name;
    public Features features;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public Features getFeatures() {
        return features != null ? features : new Features();
    }

    /**
     * What the source type asks for and provides; missing entries are false.
     */
    public static class Features {
        public boolean url;
        public boolean username;
        public boolean password;
        public boolean userAgent;
        public boolean epgUrl;
        public boolean logos;
        public boolean groups;
        public boolean catchup;
        public boolean archive;
        public boolean vod;
        public boolean series;
        public boolean radio;

        public boolean hasUrl() { return url; }
        public boolean hasUsername() { return username; }
        public boolean hasPassword() { return password; }
        public boolean hasUserAgent() { return userAgent; }
        public boolean hasEpgUrl() { return epgUrl; }
        public boolean hasLogos() { return logos; }
        public boolean hasGroups() { return groups; }
        public boolean hasCatchup() { return catchup; }
        public boolean hasArchive() { return archive; }
        public boolean hasVod() { return vod; }
        public boolean hasSeries() { return series; }
        public boolean hasRadio() { return radio; }
    }
}
