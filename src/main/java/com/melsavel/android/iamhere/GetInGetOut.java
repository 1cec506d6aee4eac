package com.melsavel.android.iamhere;

import android.util.Log;

/**
 * Keeps the last ten scan results.
 * Can get in when the last five results are all 1,
 * can get out when the last five results are all 2.
 */

public class GetInGetOut {

    private String TAG = "GetInGetOut";
    private byte getIn[] = new byte[10];

    private byte pointer;


    public GetInGetOut() {
        initialize();
    }

    /**
     * Needs at least five entries and examines the five newest, pointer-1 down to pointer-5.
     * With pointer 10 that is indices 9..5.
     */
    public boolean canGetIn() {
        if(pointer<5){
            return false;
        }
        int counter = 0;
        for (int i = pointer-1; i >pointer-6; i--) {
            if (getIn[i] == 1) {
                counter++;
            }
        }
        if (counter == 5)
            return true;
        else return false;
    }

    public boolean canGetOut() {
        Log.i(TAG,"Pointer: "+pointer);
        if(pointer<5){
            return false;
        }
        int counter = 0;
        for (int i = pointer-1; i >pointer-6; i--) {
            if (getIn[i] == 2) {
                counter++;
            }
        }
        if (counter == 5)
            return true;
        else return false;
    }

    /*
    Appends an element; once full, the oldest element is dropped
     */
    public void addElement(byte element) {

        // Until the buffer is full, pointer is the element count. After that it stays at 10 and
        // the window slides instead.
        if(pointer<10){
            getIn[pointer] = element;
            pointer++;
        }
        else{
            // Drops the oldest entry at index 0 by shifting the rest one place left.
            System.arraycopy(getIn,1,getIn,0,9);
            getIn[9]=element;
        }
    }

    private void initialize() {
        pointer = 0;
        initailizeGetInArray();
    }

    private void initailizeGetInArray() {
        for (byte element : getIn)
            element = 0;
    }
}
