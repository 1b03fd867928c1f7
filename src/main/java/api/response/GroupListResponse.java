/*
 * Models a bare array of groups under js; each group has id and title getters, while alias and
 * censored are stored without getters.
 */
package api.response;

import java.util.Arrays;
import java.util.List;

public class GroupListResponse {
    private Group[] js;

    public final List<Group> getGroups() {
        return js != null ? Arrays.asList(js) : null;
    }

    public static class Group {
        private String id;
        private String title;
        private String alias;
        private Integer censored;

        public final String getId() { return id; }
        public final String getTitle() { return title; }
    }
}
