/*
 * Maps a JSON manifest through Gson's @SerializedName keys: a profile version and a list of pages.
 * Each page holds its contents plus title, video and image names and a hasGooglePlay flag, and
 * each content entry holds a list of content names and a subtitle name. Keys missing from the JSON
 * leave the matching field at its Java default: null for lists and strings, 0 or false otherwise.
 * Only pages, titleName and subtitleName can be changed after parsing.
 */
package jp.co.draratro.mc.musicpro.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ProjectManifest {

    @SerializedName("profileVersion")
    private int profileVersion;

    @SerializedName("pages")
    private List<PageEntry> pages;

    public List<PageEntry> getPages() {
        return pages;
    }

    public int getProfileVersion() {
        return profileVersion;
    }

    public void setPages(List<PageEntry> pages) {
        this.pages = pages;
    }

    public static class ContentEntry implements Serializable {

        @SerializedName("contentNames")
        private List<String> contentNames;

        @SerializedName("subtitleName")
        private String subtitleName;

        public List<String>  getContentNames() {
            return contentNames;
        }

        public String getSubtitleName() {
            return subtitleName;
        }

        public void setSubtitleName(String subtitleName) {
            this.subtitleName = subtitleName;
        }
    }

    public static class PageEntry implements Serializable {
        @SerializedName("contents")
        private List<ContentEntry> contents;

        public List<ContentEntry> getContents() {
            return contents;
        }

        /**
         * Returns the hasGooglePlay field declared further down; false when the key is absent.
         */
        public boolean isGooglePlay() {
            return hasGooglePlay;
        }

        public String getImageName() {
            return imageName;
        }

        @SerializedName("titleName")
        private String titleName;

        public String getTitleName() {
            return titleName;
        }

        public String getVideoName() {
            return videoName;
        }

        @SerializedName("videoName")
        private String videoName;

        @SerializedName("hasGooglePlay")
        private boolean hasGooglePlay;

        @SerializedName("imageName")
        private String imageName;

        public void setTitleName(String titleName) {
            this.titleName = titleName;
        }
    }
}
