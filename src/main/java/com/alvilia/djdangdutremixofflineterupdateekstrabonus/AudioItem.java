package com.alvilia.djdangdutremixofflineterupdateekstrabonus;

/**
 * One track of a Playlist. file is a local path or an http(s) URL.
 */
public class AudioItem {
    public String file;
    public String title;
    public String description;
    public String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
