/*
 * Animation interpolator mapping time t to 1 − e^(−t/amplitude)·cos(frequency·t), which starts at
 * 0 and oscillates around 1 with swings that shrink as t grows.
 */
package com.telravio.eduportlms.helper;

public class BounceInterpolator implements android.view.animation.Interpolator {
    private double mAmplitude = 1;
    private double mFrequency = 10;

    public BounceInterpolator(double amplitude, double frequency) {
        mAmplitude = amplitude;
        mFrequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                Math.cos(mFrequency * time) + 1);
    }
}
