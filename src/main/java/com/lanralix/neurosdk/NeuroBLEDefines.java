/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanralix.neurosdk;

public class NeuroBLEDefines {
}
