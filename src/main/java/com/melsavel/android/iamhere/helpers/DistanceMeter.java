/*
 * Declares a package-private class with no fields or methods.
 */
package com.melsavel.android.iamhere.helpers;

class DistanceMeter {
}
