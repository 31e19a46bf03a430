/*
 * Base activity that holds at most one dialog: setDialog dismisses the previous dialog before
 * keeping the new one, and onDestroy passes null so a held dialog is dismissed before the activity
 * goes.
 */
package com.bridera.navi;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.util.Log;

public abstract class BasicActivity extends Activity {

	private Dialog dialog = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		setDialog(null);
		super.onDestroy();
	}

	protected void setDialog(Dialog d) {
		if (null != dialog) {
			Log.d(getClass().getSimpleName(), "Release dialog: " + dialog);
			dialog.dismiss();
		}
		dialog = d;
	}
}
