/*
 * Holds one permission name as a string constant, nested under permission.
 */
package com.talsarel.BedAndBreakfast;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.talsarel.BedAndBreakfast.permission.MAPS_RECEIVE";
    }
}
