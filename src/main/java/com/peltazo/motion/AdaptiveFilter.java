package com.peltazo.motion;

/**
 * High-pass filter that takes gravity out of accelerometer samples, leaving the quick moves. A
 * change smaller than NOISE_STEP counts as noise and is damped harder.
 */
public class AdaptiveFilter {
    static final double NOISE_STEP = 0.02;
    static final double NOISE_ATTENUATION = 3.0;

    public double x;
    public double y;
    public double z;

    double lastX;
    double lastY;
    double lastZ;
    double filterConstant;

    /**
     * sampleRate in samples a second, cutoff in Hz: slower changes than the cutoff are removed.
     */
    public void updateGain(int sampleRate, int cutoff) {
        double dt = 1.0 / sampleRate;
        double rc = 1.0 / cutoff;
        filterConstant = rc / (dt + rc);
    }

    public void addAcceleration(double ax, double ay, double az) {
        double step = Math.abs(norm(x, y, z) - norm(ax, ay, az));
        double noise = Math.min(Math.max(step / NOISE_STEP - 1.0, 0.0), 1.0);
        double alpha = noise * filterConstant + (1.0 - noise) * filterConstant / NOISE_ATTENUATION;

        x = alpha * (x + ax - lastX);
        y = alpha * (y + ay - lastY);
        z = alpha * (z + az - lastZ);
        lastX = ax;
        lastY = ay;
        lastZ = az;
    }

    static double norm(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }
}
