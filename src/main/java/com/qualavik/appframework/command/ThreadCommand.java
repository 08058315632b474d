/*
 * Runs handleCommand on a new background thread, then posts a message keyed by its id so the
 * listener fires on the shared handler's thread. cancel sets the flag and waits for the worker to
 * finish. Because the flag is checked under the object's lock before firing, a completed cancel
 * suppresses the callback.
 */
package com.qualavik.appframework.command;

import android.os.Message;

public abstract class ThreadCommand extends BaseCommand implements Runnable {
    protected Thread thread = null;
    protected int commandId;
    protected volatile boolean cancelled = false;

    public ThreadCommand() {
        commandId = BaseCommand.nextId();
    }

    @Override
    public void cancel() {

        if(thread != null && !cancelled) {
            synchronized (this) {
                cancelled = true;
            }
            try {
                // Blocks the caller until handleCommand returns; the worker's completion message
                // is then ignored because cancelled is already true.
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    @Override
    public void execute() {
        thread = new Thread(this);
        thread.start();
    }

    public boolean isCancelled() {
        return cancelled;
    }


    @Override
    public void handleCommandMessage(Message msg) {
        if (msg.what == commandId) {
            synchronized (this) {
                if (!cancelled)
                    Fire();
            }
        }
    }

    @Override
    public void run() {
        handleCommand();
        Message msg = obtainMessage(commandId, 0, 0);
        sendDelayed(msg, 0);
    }

    public abstract void handleCommand();
}
