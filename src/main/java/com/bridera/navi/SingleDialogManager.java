/*
 * Keeps at most one dialog at a time: setting a new one dismisses the previous, and passing null
 * dismisses and clears the current one.
 */
package com.bridera.navi;

import android.app.Dialog;
import android.util.Log;

public class SingleDialogManager {
	
	private Dialog dialog = null;
	
	public void setDialog(Dialog dialog) {
		if(this.dialog != null) {
			Log.d(this.getClass().getSimpleName(), "Release dialog: " + this.dialog);
			this.dialog.dismiss();
		}
		this.dialog = dialog;
	}

}
