/*
 * A ThreadCommand that, when run, asks Google Play services for the advertising ID info using the
 * session's context. Callers read the outcome afterwards through getIdInfo and isAdIdUnavailable.
 */
package com.qualavik.appframework.deviceid;

import android.content.Context;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.command.ThreadCommand;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class AdIdFetcher extends ThreadCommand {

	/**
	 * Set only when Play services is not available. On an IO or repairable error it stays false
	 * while the info stays null.
	 */
	boolean adIdUnavailable;
	AdvertisingIdClient.Info advertisingIdInfo;
	
	public AdIdFetcher() {
	}
	
	public AdvertisingIdClient.Info getIdInfo() {
		return advertisingIdInfo;
	}

	@Override
	public void handleCommand() {
		Context context = SessionManager.getInstance().getContext();
		try {
			// A blocking lookup. On any caught failure the field keeps its previous value, which
			// is null on a first run.
			advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
			adIdUnavailable = true;
		}
		catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		}
	}

	public boolean isAdIdUnavailable() {
		return adIdUnavailable;
	}
	
}
