/*
 * Checks the two acceleration filters numerically: AdaptiveFilter removes any constant input so
 * only changes pass, and SwitchableFilter follows a new reading more slowly when its first
 * argument is 1 than when it is 0.
 */
package com.peltazo.motion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FilterTest {
    @Test
    public void theAdaptiveFilterTakesSteadyGravityOutAndKeepsAJolt() {
        AdaptiveFilter filter = new AdaptiveFilter();
        filter.updateGain(120, 5);
        for (int i = 0; i < 600; i++)
            filter.addAcceleration(0, 0, -1.09);
        // After 600 equal samples, the steady -1.09 on z is filtered out to within 0.001.
        assertEquals(0, filter.z, 0.001);

        filter.addAcceleration(0.5, 0, -1.09);
        assertTrue(filter.x > 0.4);
        for (int i = 0; i < 600; i++)
            filter.addAcceleration(0.5, 0, -1.09);
        // Held long enough, a constant 0.5 on x counts as steady too and is filtered out.
        assertEquals(0, filter.x, 0.001);
    }

    @Test
    public void theSwitchableFilterFollowsTiltMoreSlowlyWhileWalking() {
        SwitchableFilter normal = new SwitchableFilter();
        SwitchableFilter walking = new SwitchableFilter();
        normal.updateGain(120, 5);
        walking.updateGain(120, 5);
        normal.reStart(0, 0, -1);
        walking.reStart(0, 0, -1);
        assertEquals(-1, normal.z, 0);

        for (int i = 0; i < 10; i++) {
            normal.addAcceleration(0, 0.5, -0.8, -0.6);
            walking.addAcceleration(1, 0.5, -0.8, -0.6);
        }
        // Both filters start from y 0 and head for -0.8, so after ten samples the normal one is
        // lower than the walking one but has not yet reached -0.8.
        assertTrue(normal.y < walking.y);
        assertTrue(normal.y > -0.8);
        for (int i = 0; i < 2000; i++)
            walking.addAcceleration(1, 0.5, -0.8, -0.6);
        assertEquals(-0.8, walking.y, 0.001);
    }
}
