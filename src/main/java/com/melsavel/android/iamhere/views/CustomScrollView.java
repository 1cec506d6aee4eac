package com.melsavel.android.iamhere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that tells whether it has anything to scroll.
 */
public class CustomScrollView extends ScrollView {

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @return whether the content is taller than the view itself
     */
    public boolean canScroll() {
        View child = getChildAt(0);
        return child != null && child.getHeight() + getPaddingTop() + getPaddingBottom() > getHeight();
    }
}
