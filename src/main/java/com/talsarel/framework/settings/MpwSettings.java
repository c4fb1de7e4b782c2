/*
 * Global settings held as public static non-final fields, so any code can overwrite these defaults
 * at run time.
 */
package com.talsarel.framework.settings;

public class MpwSettings {

    public static boolean accountTestFunctions = false;

    public static String currencySymbol = "€";

    public static String serviceAuthenticationUser = "YOUR_SERVICE_USER";
    public static String serviceAuthenticationPass = "YOUR_SERVICE_PASSWORD";

    public static String offlineMapDirectory = null;

    public static boolean sendOnAllConnections = true;
}
