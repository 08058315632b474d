/*
 * Supplies the shared state and message plumbing for commands: a tag, an opaque data object, an
 * error code read as success when zero, and a completion listener. Subclasses post messages to one
 * static Handler with themselves as msg.obj. The handler then calls handleCommandMessage on that
 * command, so completion is reported on the handler's thread.
 */
package com.qualavik.appframework.command;

import android.os.Handler;
import android.os.Message;

public abstract class BaseCommand implements Command {
    protected Object data = null;
    protected int tag = 0;
    protected int errorCode = 0;
    protected CommandListener listener;

    static int idCounter = 0;

    /**
     * One Handler is shared by every command, and it casts msg.obj back to BaseCommand, so every
     * message posted here must carry a command as its obj.
     */
    static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            BaseCommand cmd = (BaseCommand)msg.obj;
            cmd.handleCommandMessage(msg);
        }
    };

    /**
     * Synchronized so that commands built on different threads still get distinct ids; the first
     * id handed out is 1.
     */
    static synchronized protected int nextId() {
        idCounter++;
        return idCounter;
    }

    public void Fire() {
        if(listener != null)
            listener.onCommandCompleted(this);
    }
    @Override
    public void setTag(int tag) {
        this.tag = tag;
    }

    @Override
    public int getTag() {
        return tag;
    }

    @Override
    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public Object getData() {
        return data;
    }

    public void setOnCommandResult(CommandListener l) {
        listener = l;
    }

    @Override
    public boolean isSucceeded() {
        return errorCode == 0;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    protected Message obtainMessage(int what, int arg1, int arg2) {
        return handler.obtainMessage(what, arg1, arg2, this);
    }

    /**
     * A delay of zero or less posts the message at once instead of scheduling it.
     */
    protected void sendDelayed(Message msg, long delayMillis) {
        if(delayMillis > 0)
            handler.sendMessageDelayed(msg, delayMillis);
        else
            handler.sendMessage(msg);
    }

    /**
     * Removes every pending message with this what value from the shared handler, whichever
     * command posted it, so callers pass their own unique id.
     */
    protected void cancelMessages(int what) {
        handler.removeMessages(what);
    }


    protected void handleCommandMessage(Message msg) {
    }
}
