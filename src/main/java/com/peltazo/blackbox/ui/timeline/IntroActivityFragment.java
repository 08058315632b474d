/*
 * Builds one intro page from its index, 0 to 3, choosing one of four layouts; any other index
 * falls back to the first. Only the last page wires its start button, which dispatches the
 * finish-intro event through CommandDispatcher for IntroActivity to handle.
 */
package com.peltazo.blackbox.ui.timeline;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualavik.appframework.command.CommandDispatcher;
import com.peltazo.blackbox.R;
import com.peltazo.blackbox.cache.BlackBoxUtils;

public class IntroActivityFragment extends Fragment {

    /**
     * Page index 0 to 3 set by the adapter. It is kept in the arguments, so a fragment that the
     * system rebuilds with the no-argument constructor gets it back in onCreateView.
     */
    public int position = 0;

    /**
     * Needed so the system can rebuild the fragment; the page index then comes from the arguments.
     */
    public IntroActivityFragment() {
    }

    @SuppressLint("ValidFragment")
	public IntroActivityFragment(int pos) {
		this.position = pos;
		Bundle args = new Bundle();
		args.putInt("position", pos);
		setArguments(args);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        if (getArguments() != null) {
            // The arguments take precedence over the field, since the field is back at 0 after a
            // rebuild.
            position = getArguments().getInt("position");
        }

        switch (position) {
            case 0:
                // Views are inflated without attaching; the pager adds them to its container.
                rootView = inflater.inflate(R.layout.fragment_intro_1, container, false);
                break;
            case 1:
                rootView = inflater.inflate(R.layout.fragment_intro_2, container, false);
                break;
            case 2:
                rootView = inflater.inflate(R.layout.fragment_intro_3, container, false);
                break;
            // The start button exists only in the last layout, so only this case looks it up.
            case 3:
                rootView = inflater.inflate(R.layout.fragment_intro_4, container, false);
                rootView.findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The one event IntroActivity registers for, which starts the permission
                        // check.
                        CommandDispatcher.getInstance().dispatchEvent(BlackBoxUtils.EVT_ID_EVT_FINISH_INTRO, null);
                    }
                });
                break;
            default:
                rootView = inflater.inflate(R.layout.fragment_intro_1, container, false);
                break;
        }

        return rootView;
    }
}
