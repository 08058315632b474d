package com.qualavik.appframework.animation;

import android.text.format.Time;

/**
 * android.text.format.Time under the framework's name.
 */
public class DateTime extends Time {
}
