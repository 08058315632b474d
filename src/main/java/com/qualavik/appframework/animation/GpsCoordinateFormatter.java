/*
 * Converts a coordinate in decimal degrees into a degree/minute/second string with thousandths of
 * a second and drops the sign; latitudeRef and longitudeRef return the hemisphere letter instead.
 */
package com.qualavik.appframework.animation;

public class GpsCoordinateFormatter
{
    private static StringBuilder buffer = new StringBuilder(20);

    /**
     * Synchronized because every call shares one StringBuilder. Example: 37.5 gives 37 degrees, 30
     * minutes and 0, so the result is "37/1,30/1,0/1000,".
     */
    public static final synchronized String convert(double value)
    {
        double decimal = Math.abs(value);
        int degree = (int) decimal;
        decimal *= 60;
        decimal -= (degree * 60.0d);
        int minute = (int) decimal;
        decimal *= 60;
        decimal -= (minute * 60.0d);
        int second = (int) (decimal * 1000.0d);

        buffer.setLength(0);
        buffer.append(degree);
        buffer.append("/1,");
        buffer.append(minute);
        buffer.append("/1,");
        buffer.append(second);
        buffer.append("/1000,");

        return buffer.toString();
    }

    public static String latitudeRef(double latitude)
    {
        return latitude < 0.0d ? "S" : "N";
    }

    public static String longitudeRef(double longitude)
    {
        return longitude < 0.0d ? "W" : "E";
    }
}
