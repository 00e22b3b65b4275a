/*
 * Holds the station list and the notification text as static values shared across the app. The
 * strings inside STATIONS and the title and subtitle can be reassigned at run time.
 */
package com.branonia.branonia.settings;

/**
 * The app's settings. The title and subtitle are the notification's text and change at run time.
 */
public class Config {
    /** The stations that prev and next step through, a name and a stream URL each. */
    public static final String[][] STATIONS = {
            {"Branonia One", "http://localhost:8000/one.mp3"},
            {"Branonia Two", "http://localhost:8000/two.mp3"}
    };

    public static String PLAYER_TITLE = "Branonia";
    public static String PLAYER_SUBTITLE = STATIONS[0][0];
    public static final boolean PLAYER_PREV_NEXT = true;
}
