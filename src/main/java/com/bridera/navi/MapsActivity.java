/*
 * Shows every map package known to ProfileManager as a table row with a name, a progress text and
 * an action button, and lets the user download, cancel or remove a map through the bound
 * MapDownloadService, or open a downloaded map by tapping its name. Each onResume starts a thread
 * that refreshes the profile and posts RESET_UI, and uihandler then rebuilds all rows on the main
 * thread. Worker threads post UPDATE_VIEW with a row index and optional toast text, and download
 * broadcasts redraw the row that matches their area. A row's position is used as the index into
 * both the profile list and mapViews, and as its views' ids, so all three must stay in the same
 * order.
 */
package com.bridera.navi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bridera.download.MapDownloadService;
import com.bridera.download.MapPackage;
import com.bridera.download.ProfileManager;
import com.bridera.download.ResourceManager;
import com.bridera.jni.Native;
import com.bridera.nav.R;
import com.bridera.utility.FileUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression covers the anonymous Handler below, which keeps a reference to this
 * activity.
 */
@SuppressLint("HandlerLeak")
public class MapsActivity extends BasicActivity {

	/**
	 * Message codes for uihandler: RESET_UI rebuilds every row, UPDATE_UI redraws the existing
	 * rows, and UPDATE_VIEW redraws the one row given in arg1, first toasting obj if it is a
	 * String.
	 */
	private static final int RESET_UI = 0;
	private static final int UPDATE_UI = 1;
	private static final int UPDATE_VIEW = 2;

	private TableLayout table = null;
	/**
	 * One holder per map, where entry i belongs to profile.getMap(i). It stays null until the
	 * first rebuild.
	 */
	private List<ViewHolder> mapViews = null;

	private ProfileManager profile = null;
	private ResourceManager resource = null;
	
	// map name
	private View.OnClickListener textListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			int len = profile.getMapQty();
			// Both sizes are checked because the profile list can change after the rows were
			// built.
			if(id < 0 || id >= mapViews.size() || id >= len) {
				Log.w(MapsActivity.class.getSimpleName(), "Invalid button id #" + v.getId());
				return;
			}
			MapPackage remote = profile.getMap(id);
			Log.d(MapsActivity.class.getSimpleName(), "Click button #" + v.getId() + " of " + remote.name + ", " + remote.area);
			if (!remote.primary) {

				// The primary map's files are checked first, and if they are missing the dialog
				// names the primary map, not the tapped one.
				MapPackage primary = profile.getLocalMap(profile.getPrimary());
				if (profile.isMapExists(primary)) {
					MapPackage local = profile.getLocalMap(remote);
					if (profile.isMapExists(local)) {
						Log.d(MapsActivity.class.getSimpleName(), "Open map: " + remote.name + ", " + remote.area);
						FileUtility.remove(Native.GetMapDataFolder()
								+ File.separatorChar + "CONFIG" + File.separatorChar + "BOOTUP.DAT");
						profile.updateMultiMap(remote, true);
						Intent intent = new Intent(MapsActivity.this, AcitvationDialogAcitvity.class);
						startActivity(intent);
						MapsActivity.this.finish();
					} else {
						// Without a local entry, the remote entry's name is used in the dialog.
						showFailOpenMapDialog(local != null ? local : remote);
					}
				} else {
					showFailOpenMapDialog(primary != null ? primary : profile.getPrimary());
				}
			}
		}
	};

	// action button
	private View.OnClickListener buttonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final int id = v.getId();
			int len = profile.getMapQty();
			if(id < 0 || id >= mapViews.size() || id >= len) {
				Log.w(MapsActivity.class.getSimpleName(), "Invalid button id #" + v.getId());
				return;
			}
			
			// The holder and the map are taken by the same index, so they describe the same row.
			final ViewHolder holder = mapViews.get(id);
			final MapPackage map = profile.getMap(id);
			Log.d(MapsActivity.class.getSimpleName(), "Click button #" + v.getId() + " of " + map.name + ", " + map.area);
			
			// Disabled to block repeated taps while work runs. It is enabled again when updateView
			// redraws the row, or by the dialog's "no" button or its cancelling.
			holder.button.setEnabled(false);

			switch (map.status) {
			case NONE:
			case UPDATEABLE:
				downloadMap(id, map);
				break;
			case CANCELABLE:
				cancelMap(id, map);
				break;
			case REMOVEABLE:
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MapsActivity.this);
				builder.setTitle(android.R.string.dialog_alert_title);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				String msg = resource.getString(MapsActivity.this,
						R.string.label_remove, "label_remove") + " "
						+ map.name + "?";
				builder.setMessage(msg);
				builder.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// removeMap posts UPDATE_VIEW when it ends, and that redraw
								// enables the button again.
								removeMap(id, map);
								dialog.dismiss();
							}
						});
				builder.setNegativeButton(android.R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								holder.button.setEnabled(true);
								dialog.dismiss();
							}
						});
				// Back or a touch outside the dialog keeps the map, as "no" does.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						holder.button.setEnabled(true);
					}
				});
				Dialog build = builder.create();
				build.setOwnerActivity(MapsActivity.this);
				setDialog(build);
				build.show();
				break;
			default:
				break;
			}
		}
	};

	// ui handler
	private Handler uihandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			Log.i(MapsActivity.class.getSimpleName(),
					"handleMessage: what = " + msg.what + " arg1 = " + msg.arg1
							+ " obj = " + msg.obj);
			super.handleMessage(msg);
			switch (msg.what) {
			case RESET_UI:
				// A non-empty list rebuilds the rows and shows a hint. An empty list shows a
				// failure dialog whose OK button finishes the activity.
				int len = profile.getMapQty();
				if (len > 0) {
					rebuildTableView();

					MapPackage primary = profile.getPrimary();
					// if open map then show hint of Back button otherwise of
					// First Download
					// Without a primary map in the list, neither hint applies.
					if (null != primary && profile.hasLocalMaps()) {
						Toast.makeText(
								MapsActivity.this.getApplicationContext(),
								resource.getString(MapsActivity.this,
										R.string.msg_tip_openmap,
										"msg_tip_openmap"), Toast.LENGTH_SHORT)
								.show();
					} else if (null != primary) {
						// The download hint is formatted with the primary map's name and shown for
						// longer than the open-map hint.
						Toast.makeText(
								MapsActivity.this.getApplicationContext(),
								String.format(
										resource.getString(MapsActivity.this,
												R.string.msg_tip_download,
												"msg_tip_download"),
										primary.name), Toast.LENGTH_LONG)
								.show();
					}

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MapsActivity.this);
					builder.setTitle(android.R.string.dialog_alert_title);
					builder.setIcon(android.R.drawable.ic_dialog_alert);
					builder.setMessage(resource.getString(MapsActivity.this,
							R.string.msg_maps_failure, "msg_maps_failure"));
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
									MapsActivity.this.finish();
								}
							});
					Dialog dialog = builder.create();
					dialog.setOwnerActivity(MapsActivity.this);
					setDialog(dialog);
					dialog.show();
				}
				break;
			case UPDATE_UI:
				updateViews();
				break;
			case UPDATE_VIEW:
				// cancelMap and removeMap send a null obj when they fail, so no toast appears, but
				// the row is still redrawn.
				int index = msg.arg1;
				if (null != msg.obj && msg.obj instanceof String) {
					Toast.makeText(MapsActivity.this.getApplicationContext(),
							(String) msg.obj, Toast.LENGTH_SHORT).show();
				}
				if (0 <= index && index < profile.getMapQty())
					updateView(profile.getMap(index), mapViews.get(index));
				else
					Log.e(MapsActivity.class.getSimpleName(),
							"Invalid index = " + index + ", qty = "
									+ profile.getMapQty());
				break;
			}
		}
	};

	// receiver for downloading
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!intent.getAction().equals("com.bridera.broadcast.download.task"))
				Log.e(MapsActivity.class.getSimpleName(), "Invalid message.");
			else {
				if (intent.hasExtra("task")) {
					String area = intent.getStringExtra("task");
					MapPackage map = profile.getMap(area);
					if (map != null) {
						if (map.complete) {
							String msg;
							if (map.completeBytes == map.bytes) {
								msg = String.format(resource.getString(
										MapsActivity.this,
										R.string.msg_download_success,
										"msg_download_success"), map.name);
							} else {
								String path = Native.GetMapDataFolder();
								long available = FileUtility
										.getAvailableSpace(path);
								if (available + map.completeBytes < map.bytes)
									msg = String.format(resource.getString(
											MapsActivity.this,
											R.string.msg_insufficient_storage,
											"msg_insufficient_storage"),
											map.name);
								else
									msg = String
											.format(resource.getString(
													MapsActivity.this,
													R.string.msg_download_fail,
													"msg_download_fail"),
													map.name);
							}
							Toast.makeText(context, msg, Toast.LENGTH_SHORT)
									.show();
							Log.i(MapsActivity.class.getSimpleName(), msg);
						} else {
							// An unfinished download is only logged here, and the row redraw below
							// shows its new percentage.
							Log.v(MapsActivity.class.getSimpleName(),
									"Update progress " + map.name + ", "
											+ map.completeBytes + " / "
											+ map.bytes);
						}

						// The row is found by area rather than by position in the broadcast, so a
						// reordered list still updates the right row. Before the rows are built for
						// the list, there is none to update.
						int index = profile.indexOfMap(area);
						if (index >= 0 && index < profile.getMapQty() && null != mapViews && index < mapViews.size()) {
							updateView(profile.getMap(index),
									mapViews.get(index));
						}
					}
				}
			}
		}
	};
	
	// connection to download service
	private MapDownloadService service = null;
	/**
	 * The service field is set on connect and cleared on disconnect. downloadMap and cancelMap
	 * test it for null, so a tap before the connection exists ends as a failure.
	 */
	private ServiceConnection onService = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			Log.v(MapsActivity.class.getSimpleName(), "onServiceConnected");
			service = ((MapDownloadService.LocalBinder)rawBinder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.v(MapsActivity.class.getSimpleName(), "onServiceDisconnected");
			service = null;
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
        // One stretched table inside a ScrollView, so a long list scrolls. Rows are added later by
        // rebuildTableView.
        ScrollView view = new ScrollView(this);
		table = new TableLayout(this);
		table.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		table.setStretchAllColumns(true);
		view.addView(table);
		setContentView(view);

		profile = ProfileManager.getInstance(this);
		resource = ResourceManager.getInstance();
		
		Intent intent = new Intent(this, MapDownloadService.class);
		// BIND_AUTO_CREATE creates the service if it is not running. onDestroy unbinds it.
		bindService(intent, onService, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		Log.v(this.getClass().getSimpleName(), "onStart");
		super.onStart();
		// The tip appears on every start until the user turns it off in the dialog.
		showTipDialog();
	}

	@Override
	protected void onResume() {
		Log.v(this.getClass().getSimpleName(), "onResume");
		super.onResume();

		// register for receiving new tasks
		Log.v(this.getClass().getSimpleName(), "Register receiver.");
		// Registered here and unregistered in onPause, so progress broadcasts are handled only
		// while the activity is in the foreground.
		registerReceiver(receiver, new IntentFilter(
				"com.bridera.broadcast.download.task"));

		// create UI
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					profile.refresh(MapsActivity.this);
					while (!profile.isInitialized())
						Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				uihandler.sendEmptyMessage(RESET_UI);
			}
		}).start();
	}

	@Override
	protected void onPause() {
		Log.v(this.getClass().getSimpleName(), "onPause");
		unregisterReceiver(receiver);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.v(this.getClass().getSimpleName(), "onDestory");
		unbindService(onService);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity and reports the key as handled. Other keys go to the
		// superclass.
		boolean ret = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
	
	/**
	 * Every row and holder is recreated in list order, so row i, holder i and view id i all match
	 * profile.getMap(i). updateViews then fills in texts and buttons. Nothing happens if the table
	 * has not been built.
	 */
	private void rebuildTableView() {
		Log.i(this.getClass().getSimpleName(), "rebuild table view");
		if (null != table) {
			table.removeAllViews();
			if (mapViews == null)
				mapViews = new ArrayList<ViewHolder>();
			else
				mapViews.clear();
			for (int i = 0, len = profile.getMapQty(); i < len; ++i) {
				mapViews.add(new ViewHolder());
				View row = createTableRow(i, profile.getMap(i), mapViews.get(i));
				table.addView(row);
			}
			updateViews();
		}
	}

	/**
	 * Keeps the three views of one row so they can be redrawn without searching the table.
	 */
	static class ViewHolder {
		public TextView nameText = null;
		public TextView percentText = null;
		public Button button = null;
	}

	/**
	 * The id becomes the view id of both the name and the button, and the listeners turn it back
	 * into a list position. The label is numbered from 1: id 0, name "A" and size "20MB" give
	 * "1-A(20MB)". The name starts out not clickable until updateView decides.
	 */
	private View createTableRow(int id, MapPackage map, ViewHolder holder) {
		holder.nameText = new TextView(this);
		holder.nameText.setId(id);
		holder.nameText.setGravity(Gravity.CENTER_VERTICAL);
		holder.nameText.setOnClickListener(textListener);
		holder.nameText.setClickable(false);

		holder.percentText = new TextView(this);
		holder.percentText.setGravity(Gravity.RIGHT);

		holder.button = new Button(this);
		holder.button.setId(id);
		holder.button.setOnClickListener(buttonListener);

		TableRow row = new TableRow(this);
		row.addView(holder.nameText);
		row.addView(holder.percentText);
		row.addView(holder.button);

		holder.nameText.setText((id + 1) + "-" + map.name + "(" + map.size
				+ ")");
		holder.button.setId(id);

		return row;
	}

	private void updateViews() {
		int len = profile.getMapQty();
		// All rows are redrawn only when there is one holder per map. Otherwise, for example
		// before the first rebuild, only an error is logged.
		if (len > 0 && mapViews != null && mapViews.size() == len) {
			for (int i = 0; i < len; ++i) {
				updateView(profile.getMap(i), mapViews.get(i));
			}
		} else {
			Log.e(this.getClass().getSimpleName(), "Invalid view status!");
		}
	}

	private void updateView(MapPackage map, ViewHolder holder) {
		if (map == null || holder == null) {
			Log.e(this.getClass().getSimpleName(), "Invalid parameters: map = "
					+ map + ", holder = " + holder);
			return;
		}

		// Clickability, colour and enabled state are reset first because a row is redrawn each
		// time its status changes.
		holder.nameText.setClickable(false);
		holder.nameText.setTextColor(Color.WHITE);
		holder.button.setEnabled(true);
		long percent;
		switch (map.status) {
		case NONE:
			holder.button.setText(resource.getString(MapsActivity.this,
					R.string.label_download, "label_download"));
			break;
		case CANCELABLE:
			// Integer percent: 750 of 2000 bytes gives 37. A total of zero or less, or a finished
			// count, shows 100, which also avoids dividing by zero.
			if (map.bytes <= 0 || map.completeBytes >= map.bytes) {
				percent = 100;
			} else {
				percent = map.completeBytes * 100 / map.bytes;
			}
			holder.percentText.setText(percent + "% " + map.getDownloadSpeed());
			holder.button.setText(android.R.string.cancel);
			break;
		case UPDATEABLE:
		case REMOVEABLE:
			// The primary map is greyed and cannot be opened from its name. Other downloaded maps
			// turn cyan and become clickable.
			if (map.primary)
				holder.nameText.setTextColor(Color.GRAY);
			else {
				holder.nameText.setClickable(true);
				holder.nameText.setTextColor(Color.CYAN);
			}

			if (MapPackage.MapStatus.REMOVEABLE == map.status) {
				holder.button.setText(resource.getString(MapsActivity.this,
						R.string.label_remove, "label_remove"));
			} else {
				holder.button.setText(resource.getString(MapsActivity.this,
						R.string.label_update, "label_update"));
			}
			break;
		// An unknown status shows a disabled download button.
		default:
			Log.e(this.getClass().getSimpleName(), map.name
					+ "'s status is invalid: " + map.status);
			holder.button.setText(resource.getString(MapsActivity.this,
					R.string.label_download, "label_download"));
			holder.button.setEnabled(false);
			break;
		}
		// INVISIBLE rather than GONE keeps the progress column in place in every row.
		holder.percentText.setVisibility(MapPackage.MapStatus.CANCELABLE == map.status ? View.VISIBLE
				: View.INVISIBLE);
	}

	// thread for downloading
	private void downloadMap(final int id, final MapPackage map) {
		Log.v(this.getClass().getSimpleName(), "Start downloading #" + id + " " + map.name + ", " + map.area);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg;
				if (null == map.files) {
					profile.loadRemoteFiles(map);
				}
				if (null != map.files && null != service) {
					service.downloadMap(map, profile.getLocalMap(map));
					profile.getMap(id).status = MapPackage.MapStatus.CANCELABLE;
					msg = String.format(resource.getString(MapsActivity.this,
							R.string.msg_download_start, "msg_download_start"),
							map.name);
				} else {
					Log.w(MapsActivity.class.getSimpleName(), "Failed to download "
							+ map.name + ":" + map.url);
					msg = String.format(resource.getString(MapsActivity.this,
							R.string.msg_download_fail, "msg_download_fail"),
							map.name);
				}
				Log.d(MapsActivity.class.getSimpleName(), msg);
				Message info = uihandler
						.obtainMessage(UPDATE_VIEW, id, 0, msg);
				uihandler.sendMessage(info);
			}
		}).start();
	}

	// thread for cancel downloading
	private void cancelMap(final int id, final MapPackage map) {
		Log.v(this.getClass().getSimpleName(), "Start cancelling #" + id + " " + map.name + ", " + map.area);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg = null;
				if (null != service) {
					service.cancelMap(map);
					MapPackage profileMap = profile.getMap(id);
					profileMap.status = MapPackage.MapStatus.NONE;
					msg = String.format(resource.getString(MapsActivity.this,
							R.string.msg_download_cancelled,
							"msg_download_cancelled"), map.name);
				} else {
					Log.e(MapsActivity.class.getSimpleName(), "Failed to cancel "
							+ map.name + ":" + map.url);
				}
				Message info = uihandler.obtainMessage(UPDATE_VIEW, id, 0, msg);
				uihandler.sendMessage(info);
			}
		}).start();
	}

	/**
	 * The "removing" toast is shown at once on the calling thread, and the deletion runs on a
	 * worker thread. Only a successful removal resets the status to NONE, and either way
	 * UPDATE_VIEW redraws the row.
	 */
	private void removeMap(final int id, final MapPackage map) {
		Log.v(this.getClass().getSimpleName(), "Start removing #" + id + " " + map.name + ", " + map.area);
		String msg = String
				.format(resource.getString(MapsActivity.this,
						R.string.msg_remove_map, "msg_remove_map"), map.name);
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg = null;
				if (profile.removeLocalMap(map.area)) {
					map.status = MapPackage.MapStatus.NONE;
					msg = String.format(resource.getString(MapsActivity.this,
							R.string.msg_remove_success, "msg_remove_success"),
							map.name);
				} else {
					Log.e(MapsActivity.class.getSimpleName(), "Failed to delete "
							+ map.name + ":" + map.url);
				}
				Message info = uihandler.obtainMessage(UPDATE_VIEW, id, 0, msg);
				uihandler.sendMessage(info);
			}
		}).start();
	}

	private void showTipDialog() {
		Log.v(this.getClass().getSimpleName(), "Show tip dialog");
		// The tip is shown only while the is_show_tip preference is true.
		if (true == isShowTipDialog()) {

			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.download_tip, null);

			TextView textView = (TextView) layout.findViewById(R.id.tipText);
			textView.setText(resource.getString(MapsActivity.this,
					R.string.msg_download_tip, "msg_download_tip"));

			final CheckBox tipCheck = (CheckBox) layout
					.findViewById(R.id.tipCheck);
			tipCheck.setText(resource.getString(MapsActivity.this,
					R.string.label_do_not_show, "label_do_not_show"));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setView(layout);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

							boolean isChecked = tipCheck.isChecked();

							SharedPreferences settings = getSharedPreferences(
									"sunaviprefs", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							// The stored value is the opposite of the checkbox, so ticking "do not
							// show" writes false. Closing the dialog without OK stores nothing, so
							// the tip returns on the next start.
							editor.putBoolean("is_show_tip",
									!isChecked);
							editor.commit();

							dialog.dismiss();
							Log.d(this.getClass().getSimpleName(),
									"Do not show again, " + isChecked);
						}
					});
			Dialog dialog = builder.create();
			dialog.setOwnerActivity(this);
			setDialog(dialog);
			dialog.show();
		}
	}

	/**
	 * Tells the user that the named map's files are missing. The OK button has no listener and
	 * only closes the dialog.
	 */
	private void showFailOpenMapDialog(MapPackage map) {
		Log.v(this.getClass().getSimpleName(), "Show tip dialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(android.R.string.dialog_alert_title);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(String.format(resource.getString(
				MapsActivity.this, R.string.msg_file_missing,
				"msg_file_missing"), map.name));
		builder.setPositiveButton(android.R.string.ok, null);
		Dialog dialog = builder.create();
		dialog.setOwnerActivity(this);
		setDialog(dialog);
		dialog.show();
	}

	private boolean isShowTipDialog() {
		SharedPreferences settings = getSharedPreferences(
				"sunaviprefs", MODE_PRIVATE);
		// The default is true, so the tip shows until the user first opts out.
		return settings.getBoolean("is_show_tip", true);
	}
}
