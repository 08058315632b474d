/*
 * Timer command: execute posts a message keyed by this command's id after the given delay. When
 * the handler delivers it, the listener fires; cancel removes the still-pending message.
 */
package com.qualavik.appframework.command;

import android.os.Message;

public class DelayedCommand extends BaseCommand {
    protected long delayMillis;
    protected int commandId;

    public DelayedCommand(long delayMillis) {
        commandId = nextId();
        this.delayMillis = delayMillis;
    }

    @Override
    public void cancel() {
        cancelMessages(commandId);
    }

    @Override
    public void execute() {
        Message msg = obtainMessage(commandId, 0, 0);
        sendDelayed(msg, delayMillis);

    }

    @Override
    protected void handleCommandMessage(Message msg) {
        if (msg.what == commandId) {
            Fire();
        }
    }
}
