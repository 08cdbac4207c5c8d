/*
 * Stand-in for the Symbol EMDK: the manager of the device's EMDK features. Only the profile
 * feature is offered.
 */
package com.symbol.emdk;

import android.content.Context;

public class EMDKManager {

	public enum FEATURE_TYPE {
		PROFILE
	}

	public interface EMDKListener {
		void onOpened(EMDKManager emdkManager);

		void onClosed();
	}

	private ProfileManager profileManager = new ProfileManager();

	private EMDKManager() { }

	/** Opens the manager and hands it to the listener's onOpened before returning. */
	public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
		if (context == null || listener == null) {
			return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, "no context or listener");
		}
		listener.onOpened(new EMDKManager());
		return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS, "SUCCESS");
	}

	/** @return the ProfileManager for PROFILE, null after release() */
	public synchronized Object getInstance(FEATURE_TYPE type) {
		return (type == FEATURE_TYPE.PROFILE) ? profileManager : null;
	}

	public synchronized void release() {
		profileManager = null;
	}
}
