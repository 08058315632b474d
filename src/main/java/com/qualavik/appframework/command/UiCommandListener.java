/*
 * Callback for a UI command given as a what code, an object and two integer arguments.
 */
package com.qualavik.appframework.command;

public interface UiCommandListener {
    void onUICommand(int what, Object obj, int arg1, int arg2);
}
