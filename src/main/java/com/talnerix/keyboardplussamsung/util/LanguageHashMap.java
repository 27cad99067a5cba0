/*
 * Builds a fixed map from language display names to two-letter locale codes, filled once in the
 * constructor. A lookup by an exact listed name gives its code; any other name, including a
 * different spelling or case, gives null, as HashMap does.
 */
package com.talnerix.keyboardplussamsung.util;

import java.util.HashMap;

/**
 * Maps the language names of KChangeLanguageActivity to their locale codes.
 */
public class LanguageHashMap extends HashMap<String, String> {
    /**
     * Fixed, because HashMap is Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Each put adds one name. A repeated name would silently replace the earlier code, so every
     * name appears once.
     */
    public LanguageHashMap() {
        put("English", "en");
        put("Afrikaans", "af");
        put("Arabic", "ar");
        put("Bulgarian", "bg");
        put("Czech", "cs");
        put("Danish", "da");
        put("Dutch", "nl");
        put("French", "fr");
        put("German", "de");
        put("Greek", "el");
        put("Hungarian", "hu");
        put("Indonesian", "id");
        put("Italian", "it");
        // the screen spells Icelandic this way
        put("Islandic", "is");
        put("Korean", "ko");
        put("Lithuanian", "lt");
        put("Latvian", "lv");
        put("Polish", "pl");
        put("Portuguese", "pt");
        put("Romanian", "ro");
        put("Russian", "ru");
        put("Slovak", "sk");
        put("Slovenian", "sl");
        put("Spanish", "es");
        put("Swedish", "sv");
        put("Thai", "th");
        put("Turkish", "tr");
        put("Ukrainian", "uk");
        put("Vietnamese", "vi");
    }
}
