package com.melsavel.android.iamhere.views;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Calls onDrawableTouch when a touch lands on the right compound drawable of its TextView;
 * any other touch goes on as usual.
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {

    private static final int DRAWABLE_RIGHT = 2;
    private final TextView view;

    public RightDrawableOnTouchListener(TextView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Drawable drawable = view.getCompoundDrawables()[DRAWABLE_RIGHT];
        if (event.getAction() == MotionEvent.ACTION_UP && drawable != null
                && event.getX() >= view.getWidth() - view.getPaddingRight() - drawable.getBounds().width()) {
            return onDrawableTouch(event);
        }
        return false;
    }

    public abstract boolean onDrawableTouch(MotionEvent event);
}
