package com.talnerix.keyboardplussamsung.models;

import java.io.Serializable;

/**
 * One theme of the themes server, as listed in response.themes[].
 */
public class Themes implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String store_link;
    private String title_color;
    private String icon;
    private String[] screens;

    // guid, rank and featured come with each theme; no screen reads them.
    public Themes(String guid, String title, String store_link, String title_color, int rank, int featured, String icon, String[] screens) {
        this.title = title;
        this.store_link = store_link;
        this.title_color = title_color;
        this.icon = icon;
        this.screens = screens;
    }

    public String getTitle() {
        return title;
    }

    public String getStore_link() {
        return store_link;
    }

    public String getTitle_color() {
        return title_color;
    }

    public String getIcon() {
        return icon;
    }

    public String[] getScreens() {
        return screens;
    }

    public void setScreens(String[] screens) {
        this.screens = screens;
    }
}
