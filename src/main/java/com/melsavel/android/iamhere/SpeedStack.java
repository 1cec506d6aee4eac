/*
 * Keeps a newest-first history of at most 120 nonzero speed samples with a running sum, the
 * maximum and the average, and turns them into a speed to use in calculations. addSpeed is the
 * only way samples enter: it may first reset the history, then inserts the sample, trims the tail
 * and refreshes the maximum and average. getSpeedForCalculation reads that state. It returns the
 * maximum until five samples exist, and after that the higher of a max/average blend and the
 * current reading. All state sits in plain fields with no locking, shared through the lazily
 * created instance from getInstance.
 */
package com.melsavel.android.iamhere;

import android.util.Log;

import com.melsavel.android.iamhere.data.Constants;
import com.melsavel.android.iamhere.helpers.DateTimeUtils;
import com.melsavel.android.iamhere.motionchange.FilesHelper;

import java.util.ArrayList;
import java.util.Collections;

public class SpeedStack {

    private static SpeedStack INSTANCE;
    /**
     * Age limit in seconds; isOld multiplies it by 1000, so 600 s becomes 600000 ms.
     */
    private final int maxLocationAgeInSeconds = 10 * 60; //10 min
    private final int maxListSize = 120;
    private String returned;
    private int counter = 0;
    private double maxSpeed = 0d;
    /**
     * sum is a float, so each double speed is narrowed by the compound additions in addSpeed;
     * averageSpeed is sum divided by the list size.
     */
    private float averageSpeed, sum = 0f;
    /**
     * Smallest timestamp passed to addSpeed since the list was last empty.
     */
    private long oldestSpeedTime;

    /**
     * Index 0 holds the most recently added sample and the last index the oldest, because later
     * samples are inserted at the front.
     */
    private ArrayList<SpeedTime> speedList = new ArrayList<>();

    private final String TAG = "SpeedStack";

    public class SpeedTime implements Comparable<SpeedTime> {
        private double speed;
        private long time;

        SpeedTime(double speed, long time) {
            this.speed = speed;
            this.time = time;
        }

        public double getSpeed() {
            return speed;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        @Override
        public String toString() {
            return "SpeedTime{" +
                    "speed=" + speed +
                    '}';
        }

        /**
         * True when DateTimeUtils.intervalFrom(time) exceeds ten minutes expressed in
         * milliseconds.
         */
        boolean isOld() {
            return DateTimeUtils.intervalFrom(time) > (maxLocationAgeInSeconds * 1000);
        }

        /**
         * Used to compare the speed of each object for getting the max speed.
         * @param speedObj the object for the comparison.
         * @return 0 if equal, negative value if speedObj is greater and positive value if speedObj is less.
         */
        @Override
        public int compareTo(final SpeedTime speedObj) {
            return Double.compare(speed, speedObj.speed);
        }
    }

    public SpeedStack() {

    }

    public static synchronized SpeedStack getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SpeedStack();
        }
        return INSTANCE;
    }

    /**
     * Clears the history and totals, then re-adds the previous maximum as one sample stamped with
     * the current wall-clock time, so later readings start from that peak; if the old maximum was
     * 0, addSpeed drops it and the list stays empty.
     */
    private void reset() {
        final double max = maxSpeed;
        Log.d(TAG, "Reset");
        speedList.clear();
        maxSpeed = 0;
        averageSpeed = 0;
        sum = 0;

        addSpeed(max, System.currentTimeMillis());
    }

    /**
     * Checks only the element at index 0, which is the most recently inserted sample; an empty
     * list never triggers a reset.
     */
    private boolean shouldReset() {
        if (speedList.size() > 0) {
            return speedList.get(0).isOld();
        }
        return false;
    }

    private void resetIfNeeded() {
        if (shouldReset()) {
            reset();
        }
    }

    /**
     * Samples of exactly 0 return at once, so they touch neither the sum, the average nor the
     * reset check.
     */
    void addSpeed(final double currentSpeed, final long location_elapsed_time) {
        if (currentSpeed == 0) {
            Log.d(TAG, "Speed 0");
            return;
        }
        // Runs before the insert, so after a reset the re-added peak is the first element and the
        // new sample goes in front of it.
        resetIfNeeded();

        // First sample: list, maximum, oldest time and sum all start from this one value.
        if (speedList.size() == 0) {
            speedList.add(new SpeedTime(currentSpeed, location_elapsed_time));
            maxSpeed = currentSpeed;
            oldestSpeedTime = location_elapsed_time;
            sum += currentSpeed;
        } else {
            if (currentSpeed > maxSpeed) {
                maxSpeed = currentSpeed;
            } if (oldestSpeedTime > location_elapsed_time) {
                oldestSpeedTime = location_elapsed_time;
            }

            speedList.add(0, new SpeedTime(currentSpeed, location_elapsed_time));
            sum += currentSpeed;

            // Past 120 entries the tail sample, the oldest, is dropped and its speed subtracted so
            // the sum and average cover only kept samples.
            if (speedList.size() > maxListSize) {
                SpeedTime speedToBeRemoved = speedList.get(speedList.size() - 1);

                sum -= speedToBeRemoved.speed;
                speedList.remove(speedToBeRemoved);

                // The maximum is rescanned only when the dropped value equals it; Collections.max
                // uses compareTo, which orders by speed alone.
                if (speedToBeRemoved.getSpeed() == maxSpeed) {
                    maxSpeed = Collections.max(speedList).getSpeed();
                }
            }
        }

        calculateAverageSpeed();

        Log.d(TAG, "Count: " + speedList.size());
        Log.d(TAG, "MaxSpeed: " + maxSpeed);
        Log.d(TAG, "CurrSpeed: " + currentSpeed);
        Log.d(TAG, "AverageSpeed: " + averageSpeed);

        FilesHelper.appendSpeedStack("count: " + speedList.size());
        FilesHelper.appendSpeedStack("cur: " + currentSpeed);
        FilesHelper.appendSpeedStack("max: " + maxSpeed);
        FilesHelper.appendSpeedStack("avrg: " + averageSpeed);
    }

    /**
     * Called only from addSpeed right after an insert, so the list holds at least one sample and
     * the size is never zero here.
     */
    private void calculateAverageSpeed() {
        averageSpeed = sum / speedList.size();
    }

    /**
     * With fewer than five samples the stored maximum is returned whatever currentSpeed is.
     */
    double getSpeedForCalculation(final float currentSpeed) {

        if (speedList.size() < 5) {
            Log.d(TAG, "MaxSpeedForCalculation");
        	/*
                Too few samples, return the max speed.
        	 */
            return maxSpeed;
        }

        // Midpoint between average and maximum: average 10 and maximum 20 give 10 + (20 - 10) / 2
        // = 15, and a current reading of 18 would be returned instead because it is higher.
        double correctedSpeed = averageSpeed + (maxSpeed - averageSpeed) / 2;

        Log.d(TAG, "GpsSpeed: " + currentSpeed);
        Log.d(TAG, "CorrectedSpeed: " + correctedSpeed);

        if (currentSpeed > correctedSpeed) {
            return currentSpeed;
        }

        return correctedSpeed;
    }

    public ArrayList<SpeedTime> getSpeedList() {
        return speedList;
    }

    public int getCounter() { return counter; }

    public void setCounter(int counter) { this.counter = counter; }

    public long getUpdateInterval() {
        return Constants.UPDATE_INTERVAL;
    }

    public float getMinDistance() {
        return 0;
    }

    public String getReturned() {
        return returned;
    }

    public void setReturned(String returned) {
        this.returned = returned;
    }
}
