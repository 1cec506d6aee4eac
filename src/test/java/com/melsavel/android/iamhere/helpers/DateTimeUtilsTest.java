/*
 * Two plain JUnit tests of DateTimeUtils: minutes from milliseconds under a locale that writes
 * decimals with a comma, and the remaining-time text of a zone that ends more than a day ahead.
 */
package com.melsavel.android.iamhere.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsavel.android.iamhere.ComplexGeofence;

import org.junit.Test;

import java.util.Locale;

/**
 * The time figures of the zones: minutes from milliseconds and the time left to a zone's end.
 */
public class DateTimeUtilsTest {

    @Test
    public void minutesAreReadBackUnderADecimalComma() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // 90000 ms / 60000 = 1.5 minutes, which must come back as 1.5 under a German default
            // locale.
            assertEquals(1.5f, DateTimeUtils.millisToMinutes(90000), 0);
        } finally {
            // Restores the JVM-wide default locale, so that tests run afterwards are not affected.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void timeLeftCountsWholeDaysAhead() {
        ComplexGeofence zone = ComplexGeofence.FromAnnotation(null);
        // The end is 26 h 30 min 30 s ahead: (26 * 60 + 30) * 60 + 30 = 95430 s, times 1000 for
        // milliseconds.
        zone.setExpirationDate(System.currentTimeMillis() + ((26 * 60 + 30) * 60 + 30) * 1000L);

        String left = DateTimeUtils.zoneExpirationString(zone);

        // Hours count past 24 instead of rolling into days; the seconds are left open because time
        // passes between setting the date and building the text.
        assertTrue(left, left.startsWith("The zone ends for 26 : 30 : "));
    }
}
