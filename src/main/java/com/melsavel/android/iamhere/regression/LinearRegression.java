package com.melsavel.android.iamhere.regression;

import android.util.Log;

import com.melsavel.android.iamhere.PolynomialRegression;
import com.melsavel.android.iamhere.SpeedStack;
import com.melsavel.android.iamhere.data.Constants;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Estimates the present speed from the samples kept in SpeedStack.
 */
public class LinearRegression {

    private static final String TAG = "LinearRegression";
    /**
     * The same 5-sample threshold that SpeedStack uses before it trusts its own figures.
     */
    private static final int MIN_SAMPLES = 5;

    /**
     * Fits a straight line (PolynomialRegression of degree 1) to speed over time, time counted in
     * seconds before now, and returns its value for now in m/s. With fewer than 5 samples it
     * returns the highest kept speed, as SpeedStack does; with none, or a predicted speed of zero
     * or less, Constants.SPEED_WHEN_SPEED_IS_ZERO. Example: 4, 5, 6, 7 and 8 m/s taken 4, 3, 2, 1
     * and 0 s ago give 8.
     */
    public static double process() {
        ArrayList<SpeedStack.SpeedTime> samples = SpeedStack.getInstance().getSpeedList();
        int n = samples.size();
        if (n == 0) {
            return Constants.SPEED_WHEN_SPEED_IS_ZERO;
        }
        if (n < MIN_SAMPLES) {
            return Collections.max(samples).getSpeed();
        }

        long now = System.currentTimeMillis();
        double[] x = new double[n];
        double[] y = new double[n];
        for (int i = 0; i < n; i++) {
            x[i] = (samples.get(i).getTime() - now) / 1000d;
            y[i] = samples.get(i).getSpeed();
        }

        double speed = new PolynomialRegression(x, y, 1).predict(0);
        Log.d(TAG, "Predicted speed: " + speed);
        if (speed <= 0) {
            return Constants.SPEED_WHEN_SPEED_IS_ZERO;
        }
        return speed;
    }
}
