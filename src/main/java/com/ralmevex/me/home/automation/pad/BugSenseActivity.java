/*
 * Starts BugSenseHandler crash reporting with the API key when the activity is created, and starts
 * its session again each time the activity comes back to the foreground.
 */
package com.ralmevex.me.home.automation.pad;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bugsense.trace.BugSenseHandler;

public class BugSenseActivity extends FragmentActivity {

	private static final String APIKEY = "YOUR_BUGSENSE_API_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* BugSense */
		BugSenseHandler.initAndStartSession(this, APIKEY);
	}

	@Override
	protected void onStart() {
		super.onStart();

		/* BugSense */
		BugSenseHandler.startSession(this);
	}
}
