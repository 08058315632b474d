/*
 * Turns a latitude and longitude into a readable place name by reverse geocoding with the platform
 * Geocoder. handleCommand runs the lookup and stores the name and an error code on the command,
 * and callers read them through getPlaceName once completion is reported. buildPlaceName assembles
 * a short name from the area, locality, sub-locality and street or feature parts. It orders them
 * largest first with spaces when the device language is Korean, and smallest first with commas
 * otherwise. In full mode it returns the first address line instead. loadAddress is a standalone
 * helper that returns only that first line.
 */
package com.peltazo.blackbox.ui.controls;

import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;

import com.qualavik.appframework.activity.SessionManager;
import com.qualavik.appframework.animation.StringUtil;
import com.qualavik.appframework.command.ThreadCommand;

import java.util.List;

public class PlaceNameCommand extends ThreadCommand {

	/**
	 * True when every character is a digit, hyphen or space, e.g. "123-4" but not "12a"; an empty
	 * string also returns true, though the only caller checks for emptiness first.
	 */
	static boolean isNumericText(String text) {
		for (int i = 0, len = text.length(); i < len; i++) {
			char chr = text.charAt(i);
			if (!Character.isDigit(chr) && chr != '-' && chr != ' ') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Asks for at most one result and removes the fixed prefix text from its first address line;
	 * any Throwable from the geocoder is printed and turned into null.
	 */
	public static String loadAddress(double latitude, double longitude) {
		Geocoder geocoder = new Geocoder(SessionManager.getInstance().getContext());

		try {
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() > 0) {
				String address = addresses.get(0).getAddressLine(0).replace("대한민국 ", "");
				if (address != null) {
					return address;
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null at once when admin area, locality and sub-locality are all missing, so the
	 * caller can move on to another address. The language is read from the current configuration
	 * on each call, so the join order follows the device locale at lookup time.
	 */
	static String buildPlaceName(Address address, boolean useFull) {
		if (useFull) {
			return address.getAddressLine(0).replace("대한민국 ", "");
		}
		Configuration config = SessionManager.getInstance().getContext().getResources().getConfiguration();
		boolean isKorean = config.locale.getLanguage().equals("ko");

		String adminArea = address.getAdminArea();
		String locality = address.getLocality();
		String subLocality = address.getSubLocality();

		if (adminArea == null && locality == null && subLocality == null) {
			return null;
		}

		// With no admin area, locality L and sub-locality S give "L S" in Korean or "S, L"
		// otherwise; a missing part leaves the other one alone.
		if (adminArea == null) {
			String place = locality;
			if (subLocality != null) {
				if (locality == null) {
					place = subLocality;
				} else {
					if (isKorean) {
						place = locality + " " + subLocality;
					} else {
						place = subLocality + ", " + locality;
					}
				}
			}
			locality = place;
		} else if (subLocality == null) {
			if (locality == null) {
				locality = adminArea;
			} else {
				if (isKorean) {
					locality = adminArea + " " + locality;
				} else {
					locality = locality + ", " + adminArea;
				}
			}
		} else {
			// With both admin area and sub-locality present, the locality is dropped: area A and
			// sub-locality S give "A S" or "S, A".
			if (isKorean) {
				locality = adminArea + " " + subLocality;
			} else {
				locality = subLocality + ", " + adminArea;
			}
		}
		// A street name, when present, replaces the feature name; a purely numeric feature name is
		// dropped first, so a bare lot number such as "12-3" never shows.
		String featureName = address.getFeatureName();
		// drop a feature name that is a plain lot number
		if (!StringUtil.isEmpty(featureName) && isNumericText(featureName)) {
			featureName = null;
		}
		String thoroughfare = address.getThoroughfare();
		if (!StringUtil.isEmpty(thoroughfare)) {
			featureName = thoroughfare;
		}
		// Joins area text and street: area "A S" and street "R" give "A S R" in Korean or "R, A S"
		// otherwise. When both are empty, control falls through to null.
		if (StringUtil.isEmpty(locality)) {
			if (!StringUtil.isEmpty(featureName)) {
				return featureName;
			}
		} else if (StringUtil.isEmpty(featureName)) {
			if (!StringUtil.isEmpty(locality)) {
				return locality;
			}
		} else {
			if (isKorean) {
				return locality + " " + featureName;
			} else {
				return featureName + ", " + locality;
			}
		}
		return null;
	}

	/**
	 * Requests a single result, so the loop sees at most one address; any Throwable is printed and
	 * the method returns null.
	 */
	public static String loadPlaceName(double latitude, double longitude, boolean useFull) {
		Geocoder geocoder = new Geocoder(SessionManager.getInstance().getContext());
		try {
			List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
			if (addresses != null && addresses.size() > 0) {
				for (Address address : addresses) {
					String placeName = buildPlaceName(address, useFull);
					if (placeName != null) {
						return placeName;
					}
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return null;
	}

	double latitude;
	double longitude;
	boolean useFull;
	String placeName;

	public PlaceNameCommand(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.useFull = false;
	}

	public PlaceNameCommand(double latitude, double longitude, boolean useFull) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.useFull = useFull;
	}

	public String getPlaceName() {
		return this.placeName;
	}

	@Override
	public void handleCommand() {
		// The name is stored on the command before completion is reported, so the listener can
		// read it; errorCode is -1 when no name was built and 0 otherwise.
		this.placeName = loadPlaceName(this.latitude, this.longitude, this.useFull);
		this.errorCode = this.placeName == null ? -1 : 0;
	}
}
