// Small replacement for the DecoView library (not served by Maven Central): one ring of a
// DecoView, with its range, colour, line width and the position it currently shows.
package com.hookedonplay.decoviewlib.charts;

import android.view.animation.Interpolator;

public class SeriesItem {
    private final int color;
    private final float minValue;
    private final float maxValue;
    private final float initialValue;
    private final float lineWidth;
    private final Interpolator interpolator;
    private final long spinDuration;
    private final boolean spinClockwise;
    private float currentValue;

    private SeriesItem(Builder builder) {
        color = builder.color;
        minValue = builder.minValue;
        maxValue = builder.maxValue;
        initialValue = builder.initialValue;
        lineWidth = builder.lineWidth;
        interpolator = builder.interpolator;
        spinDuration = builder.spinDuration;
        spinClockwise = builder.spinClockwise;
        currentValue = initialValue;
    }

    public int getColor() {
        return color;
    }

    public float getMinValue() {
        return minValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public float getInitialValue() {
        return initialValue;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public long getSpinDuration() {
        return spinDuration;
    }

    public boolean getSpinClockwise() {
        return spinClockwise;
    }

    public float getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(float value) {
        currentValue = Math.max(minValue, Math.min(maxValue, value));
    }

    public static class Builder {
        private final int color;
        private float minValue;
        private float maxValue = 100;
        private float initialValue;
        private float lineWidth = 30;
        private Interpolator interpolator;
        private long spinDuration = 1000;
        private boolean spinClockwise = true;

        public Builder(int color) {
            this.color = color;
        }

        public Builder setRange(float minValue, float maxValue, float initialValue) {
            this.minValue = minValue;
            this.maxValue = maxValue;
            this.initialValue = initialValue;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public Builder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public Builder setSpinDuration(long spinDuration) {
            this.spinDuration = spinDuration;
            return this;
        }

        public Builder setSpinClockwise(boolean spinClockwise) {
            this.spinClockwise = spinClockwise;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(this);
        }
    }
}
