/*
 * Declares an empty final class in this package, with no members.
 */
package com.callevik.redroid;

public final class MainActivity$2$$ExternalSyntheticBackport0 {}
