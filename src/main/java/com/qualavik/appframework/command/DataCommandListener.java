/*
 * Command listener base that carries one caller-supplied object from construction so
 * onCommandCompleted can read it back.
 */
package com.qualavik.appframework.command;

public abstract class DataCommandListener implements Command.CommandListener {
    protected Object data;

    public DataCommandListener(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
