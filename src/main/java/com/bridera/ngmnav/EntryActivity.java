/*
 * Shows an entry screen with two choices: one button opens MapsActivity and the other opens
 * AcitvationDialogAcitvity, and either choice finishes this activity. setupLayout picks the
 * portrait or landscape layout, attaches the two shared listeners to that layout's buttons, and
 * sets their labels through the ResourceManager singleton. Because setupLayout uses that
 * singleton, onCreate must fetch it before calling setupLayout. A configuration change runs
 * setupLayout again.
 */
package com.bridera.ngmnav;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.bridera.R;
import com.bridera.download.ResourceManager;
import com.bridera.navi.AcitvationDialogAcitvity;
import com.bridera.navi.BasicActivity;
import com.bridera.navi.MapsActivity;

public class EntryActivity extends BasicActivity {

	private View.OnClickListener downloaderListener = new View.OnClickListener () {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(EntryActivity.this, MapsActivity.class);
			EntryActivity.this.startActivity(intent);
			// Finishing after the start takes this screen off the back stack, so Back from the
			// target screen does not return here.
			EntryActivity.this.finish();
		}
		
	};
	
	private View.OnClickListener navigationListener = new View.OnClickListener () {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(EntryActivity.this, AcitvationDialogAcitvity.class);
			EntryActivity.this.startActivity(intent);
			EntryActivity.this.finish();
		}
		
	};
	
	private ResourceManager resource = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);
		
		resource = ResourceManager.getInstance();
		
		setupLayout();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(getClass().getSimpleName(), "onConfigurationChanged");
		
		// Inflating the layout again creates new button views, so the listeners and labels have to
		// be set again or the new buttons would do nothing.
		setupLayout();
	}
	
	private void setupLayout() {
		Configuration config = getResources().getConfiguration();

		Button openDownloaderButton, openNavigationButton;
		// Any orientation other than portrait, including undefined, falls through to entry_h. Both
		// layouts must hold buttons with the ids openDownloader and openNavigation, or
		// findViewById returns null and the calls below throw.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.entry_v);
			
			openDownloaderButton = (Button)findViewById(R.id.openDownloader);
			openDownloaderButton.setOnClickListener(downloaderListener);
			
			openNavigationButton = (Button)findViewById(R.id.openNavigation);
			openNavigationButton.setOnClickListener(navigationListener);
		}
		else {
			setContentView(R.layout.entry_h); 

			openDownloaderButton = (Button)findViewById(R.id.openDownloader);
			openDownloaderButton.setOnClickListener(downloaderListener);
			
			openNavigationButton = (Button)findViewById(R.id.openNavigation);
			openNavigationButton.setOnClickListener(navigationListener);
		}
		
		// The labels are set after both branches, so they apply to whichever layout was inflated;
		// the key name is passed alongside the resource id.
		openDownloaderButton.setText(resource.getString(this, R.string.label_open_downloader, "label_open_downloader"));
		openNavigationButton.setText(resource.getString(this, R.string.label_open_navigation, "label_open_navigation"));
	}
}
