/*
 * Spaces RecyclerView items by giving each one a right inset of margin pixels.
 */
package com.melsavel.android.iamhere.adapter;

import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecyclerViewMargin extends RecyclerView.ItemDecoration {
    private int margin;
    private final int columns;

    public RecyclerViewMargin(@IntRange(from = 0) int margin, @IntRange(from = 0) int columns) {
        this.margin = margin;
        this.columns = columns;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        parent.getChildLayoutPosition(view);
        // Only the right edge is set, so in a horizontal row each item, the last one too, is
        // followed by the same gap.
        outRect.right = margin;
    }
}
