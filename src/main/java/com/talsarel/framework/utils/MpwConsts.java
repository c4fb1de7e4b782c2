/*
 * Shared constants: punctuation and separators, distance units, URL pieces, and a default map
 * bounding box with a zoom range.
 */
package com.talsarel.framework.utils;

public class MpwConsts {

    public static final String BRACKET_OPEN = "(";
    public static final String BRACKET_CLOSE = ")";

    public static final String SPACE = " ";
    public static final String SPACE_MINUS_SPACE = " - ";
    public static final String COMMA = ",";
    public static final String COMMA_SPACE = ", ";
    public static final String NEWLINE = "\n";

    public static final String EMPTY_STRING = "";
    public static final String UNDERSCORE = "_";
    public static final String DOT = ".";

    /**
     * Units carry a leading space so they can follow a number directly, e.g. 12 + METER gives "12
     * m".
     */
    public static final String METER = " m";
    public static final String KM = " km";

    public static final String HTML_NEWLINE = "<BR>";

    public static final String ONBEKEND = "Onbekend";

    public static final String DUMMY_DEVICE_ID = "DUMMY_DEVICE_ID";

    public static final String DASH = "-";

    /**
     * A system property key for System.getProperty, not the separator text itself.
     */
    public static final String LINE_SEPARATOR = "line.separator";

    /**
     * Divide metres by this to get kilometres, e.g. 2500 / 1000.0 = 2.5.
     */
    public static final double DIVIDER_M_TO_KM_1000D = 1000.0D;

    // Zoom level range for offline maps
    public static final int MIN_OFFLINE_MAP_ZOOM_LEVEL = 6;
    public static final int MAX_OFFLINE_MAP_ZOOM_LEVEL = 13;

    /**
     * Box corners as latitude/longitude: left-top is the north-west corner, so its latitude is
     * larger than the right-bottom one.
     */
    public static final double DEFAULT_EUROPE_LEFTTOP_LAT = 71.65761355046605;
    public static final double DEFAULT_EUROPE_LEFTTOP_LON = -24.6258544921875;
    public static final double DEFAULT_EUROPE_RIGHTBOTTOM_LAT = 22.39579284633252;
    public static final double DEFAULT_EUROPE_RIGHTBOTTOM_LON = 35.826416015625;
    public static final double DEFAULT_EUROPE_CENTER_LAT = 48.6908333333D;
    public static final double DEFAULT_EUROPE_CENTER_LON = 9.14055555556D;

    public static final String FORWARD_SLASH = "/";

    public static final String HTML_HTTP = "http://";
    public static final String HTML_HTTPS = "https://";

    public static final String QUESTIONMARK = "?";
    public static final String AMPERSAND = "&";
    public static final String SEMICOLUMN = ":";

    public static final String SINGLE_QUOTE = "'";
}
