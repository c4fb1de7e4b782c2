/*
 * Declares an empty public class with no fields or declared methods.
 */
package com.talsarel.BedAndBreakfast.uiparts;

public class CampingsWaarderingen {}
