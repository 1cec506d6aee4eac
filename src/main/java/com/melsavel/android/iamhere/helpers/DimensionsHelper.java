/*
 * Converts dp to whole pixels by display density: 10 dp at density 2.75 rounds 27.5 to 28.
 */
package com.melsavel.android.iamhere.helpers;

import android.content.res.Resources;

public class DimensionsHelper {

    public static int dpToPx(Resources resources, int dp) {
        return Math.round(dp * resources.getDisplayMetrics().density);
    }
}
