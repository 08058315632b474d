/*
 * A ThreadCommand that syncs OpenUDID with the session's context, then blocks until an ID can be
 * read, and exposes it through getUdid.
 */
package com.qualavik.appframework.deviceid;

import android.content.Context;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.command.ThreadCommand;

public class UdidFetcher extends ThreadCommand {
	String udid;
	
	public UdidFetcher() {
	}
	
	public String getUdid() {
		return udid;
	}

	@Override
	public void handleCommand() {
		Context context = SessionManager.getInstance().getContext();

		OpenUDID.sync(context);
		
		// Poll until the UDID becomes available
		while(true){
			udid = OpenUDID.getOpenUDID();
			if(udid!=null) {
				return;
			}

			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	
}
