/*
 * Holds the package name and the preference-file name built from it.
 */
package com.lanralix.neurosdk.modes;

public class Defines {
     public static final String packageName = "com.lanralix.neurotracker";
     public static final String SHOW_PREFERENCES = packageName + ".userpref";

}
