/*
 * Two mutable global flags, both false until code sets them.
 */
package com.melsavel.android.iamhere.api;

public class Const {
    public static boolean infiniteTimeout = false;
    public static boolean notLoggingEvents = false;
}
