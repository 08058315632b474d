/*
 * Sets the text of the TextView with the given id under a root view.
 */
package com.qualavik.appframework.animation;

import android.view.View;
import android.widget.TextView;

public class ViewHelper {
    public static void setTextView(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}
