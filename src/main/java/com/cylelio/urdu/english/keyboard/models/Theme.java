package com.cylelio.urdu.english.keyboard.models;

import java.util.List;

/**
 * The catalogue as Gson reads it: {"themes": [ThemeItem, ...]}.
 */
public class Theme {
    /**
     * Null when the JSON has no themes key, because Gson leaves the field unset.
     */
    private List<ThemeItem> themes;

    public List<ThemeItem> getThemes() {
        return themes;
    }
}
