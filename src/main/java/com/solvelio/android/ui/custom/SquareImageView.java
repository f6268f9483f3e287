/*
 * Image view that measures as usual, then sets its height to the measured width so it always lays
 * out as a square.
 */
package com.solvelio.android.ui.custom;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        setMeasuredDimension(w, w);  // Make a square
    }
}
