package com.cylelio.urdu.english.keyboard.models;

/**
 * One catalogue entry. Thumb and url are relative to the base URL; the archive at url unpacks to
 * the folder named by themeFolderName.
 */
public class ThemeItem {
    /**
     * Gson fills these by field name, so each must match its catalogue key. A missing key leaves
     * null.
     */
    private String themeName;
    private String themeThumb;
    private String themeUrl;
    private String themeFolderName;

    public String getThemeName() {
        return themeName;
    }

    public String getThemeThumb() {
        return themeThumb;
    }

    public String getThemeUrl() {
        return themeUrl;
    }

    public String getThemeFolderName() {
        return themeFolderName;
    }
}
