/*
 * Contract for a command that is executed or cancelled, carries a tag and data, and reports
 * completion and an error code to a listener.
 */
package com.qualavik.appframework.command;

public interface Command {
    interface CommandListener {
        void onCommandCompleted(Command cmd);
    }

    int ERR_SUCCESS = 0;
    void setTag(int tag);
    int getTag();
    void setData(Object data);
    Object getData();
    void execute();
    void cancel();
    boolean isSucceeded();
    int getErrorCode();
}
