/*
 * Orders episodes by season, then by episode number, then by lower-cased title, comparing each
 * with VersionComparator.compareVersions. A present field sorts before a null one, and the pair
 * counts as equal when either episode is null.
 */
package app.calrarex;

import java.util.Comparator;

import app.catalog.provider.Episode;
import app.settings2.VersionComparator;

public final class EpisodeComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        Episode left = (Episode) first;
        Episode right = (Episode) second;
        if (left != null && right != null) {
            String rightEpisodeNum = right.episodeNum;
            String rightSeason = right.season;
            String leftSeason = left.season;
            // A set season sorts first. A left season with a null right one gives -1, and the
            // reverse gives 1. Two null seasons, or an equal compare, fall through to episode
            // numbers.
            if (leftSeason != null) {
                if (rightSeason != null) {
                    int result = VersionComparator.compareVersions(leftSeason, rightSeason);
                    if (result != 0) {
                        return result;
                    }
                } else {
                    return -1;
                }
            } else if (rightSeason != null) {
                return 1;
            }
            String leftEpisodeNum = left.episodeNum;
            if (leftEpisodeNum != null) {
                // Episode numbers follow the same null rule as seasons, so an episode with a
                // number precedes one without it in the same season.
                if (rightEpisodeNum == null) {
                    return -1;
                }
                int result = VersionComparator.compareVersions(leftEpisodeNum, rightEpisodeNum);
                if (result != 0) {
                    return result;
                }
            } else if (rightEpisodeNum != null) {
                return 1;
            }
            String leftTitle = left.title;
            String rightLower = null;
            String leftLower;
            if (leftTitle != null) {
                leftLower = leftTitle.toLowerCase();
            } else {
                leftLower = null;
            }
            String rightTitle = right.title;
            if (rightTitle != null) {
                rightLower = rightTitle.toLowerCase();
            }
            // Missing titles become empty strings so the final compare never receives null. For
            // example, "Pilot" and a null title are compared as "pilot" against "".
            if (leftLower == null) {
                leftLower = "";
            }
            if (rightLower == null) {
                rightLower = "";
            }
            return VersionComparator.compareVersions(leftLower, rightLower);
        }
        return 0;
    }
}
