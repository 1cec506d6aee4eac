package com.melsavel.android.iamhere.transition_strategy;

import android.util.Log;

import com.melsavel.android.iamhere.GetInGetOut;

/**
 * Turns one zone's in/out readings into entries and exits. GetInGetOut decides when the last
 * readings agree; this class remembers on which side of the zone the phone is.
 */
public class TransitionHelper {

    public static final int NO_TRANSITION = 0;
    public static final int ENTER = 1;
    public static final int EXIT = 2;

    private static final String TAG = "TransitionHelper";
    private final String zoneName;
    private final GetInGetOut getInGetOut = new GetInGetOut();
    private boolean currentlyIn = false;

    public TransitionHelper(String zoneName) {
        this.zoneName = zoneName;
    }

    /**
     * Adds one reading. Returns ENTER when the phone was out and the last five readings were
     * inside, EXIT when it was in and the last five were outside, otherwise NO_TRANSITION.
     */
    public int addReading(boolean inside) {
        getInGetOut.addElement(inside ? (byte) 1 : (byte) 2);
        if (!currentlyIn && getInGetOut.canGetIn()) {
            setCurrentlyIn(true);
            Log.d(TAG, "Entered " + zoneName);
            return ENTER;
        }
        if (currentlyIn && getInGetOut.canGetOut()) {
            setCurrentlyIn(false);
            Log.d(TAG, "Exited " + zoneName);
            return EXIT;
        }
        return NO_TRANSITION;
    }

    public boolean isCurrentlyIn() {
        return currentlyIn;
    }

    public void setCurrentlyIn(boolean currentlyIn) {
        this.currentlyIn = currentlyIn;
    }
}
