/*
 * Plain holder of three public doubles, x, y and z, with no behavior.
 */
package com.peltazo.motion;

public class Vector3D {
    public double x;
    public double y;
    public double z;
}
