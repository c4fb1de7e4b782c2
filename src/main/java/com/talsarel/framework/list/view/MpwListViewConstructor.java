/*
 * Declares a public class with no fields or methods.
 */
package com.talsarel.framework.list.view;

public class MpwListViewConstructor {

}
