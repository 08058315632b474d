/*
 * Defers removing views from their parents: addGarbageView hides a view at once and starts a
 * DelayedCommand(100), and onCommandCompleted detaches every collected view and empties the list.
 * Each add cancels the previous pending command before starting a new one, so the batch is handled
 * after the latest add.
 */
package com.qualavik.appframework.animation;

import android.view.View;
import android.view.ViewGroup;

import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.DelayedCommand;

import java.util.ArrayList;

public class GarbageViewCollector implements Command.CommandListener {
    static GarbageViewCollector instance = null;

    public static GarbageViewCollector getInstance()
    {
        if (instance == null)
        {
            instance = new GarbageViewCollector();
        }
        return instance;
    }

    ArrayList<View> garbageViews = new ArrayList<View>();
    DelayedCommand pendingCommand;

    public void addGarbageView(View view)
    {
        view.clearAnimation();
        // Moving the view to x = -1000, setting alpha to 0 and setting GONE hides it until the
        // delayed removal.
        view.setX(-1000);
        view.setAlpha(0);
        view.setVisibility(View.GONE);
        garbageViews.add(view);

        if (pendingCommand != null)
        {
            pendingCommand.cancel();
        }
        pendingCommand = new DelayedCommand(100);
        pendingCommand.setOnCommandResult(this);
        pendingCommand.execute();
    }

    @Override
    public void onCommandCompleted(Command command) {
        pendingCommand = null;
        for (View view : garbageViews)
        {
            view.clearAnimation();
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
            {
                parent.removeView(view);
            }
        }
        garbageViews.clear();
    }
}
