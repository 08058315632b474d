package com.peltazo.motion;

/**
 * Low-pass filter that follows gravity, and so the device's tilt. Its smoothing follows the mode
 * of each sample: 0 normal, 1 walking (smoothed harder, so steps don't shake the tilt), 4
 * floating (follows faster).
 */
public class SwitchableFilter {
    static final int MODE_NORMAL = 0;
    static final int MODE_WALKING = 1;
    static final int MODE_FLOATING = 4;

    public double x;
    public double y;
    public double z;

    double filterConstant;

    /**
     * sampleRate in samples a second, cutoff in Hz: faster changes than the cutoff are smoothed
     * away.
     */
    public void updateGain(int sampleRate, int cutoff) {
        double dt = 1.0 / sampleRate;
        double rc = 1.0 / cutoff;
        filterConstant = dt / (dt + rc);
    }

    /**
     * Starts again from this sample, which becomes the filtered value at once.
     */
    public void reStart(double ax, double ay, double az) {
        x = ax;
        y = ay;
        z = az;
    }

    public void addAcceleration(int mode, double ax, double ay, double az) {
        double alpha = filterConstant;
        if (mode == MODE_WALKING)
            alpha = filterConstant / 4;
        else if (mode == MODE_FLOATING)
            alpha = Math.min(filterConstant * 2, 1.0);

        x = ax * alpha + x * (1.0 - alpha);
        y = ay * alpha + y * (1.0 - alpha);
        z = az * alpha + z * (1.0 - alpha);
    }
}
