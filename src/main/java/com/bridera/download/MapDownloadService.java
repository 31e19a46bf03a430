/*
 * Runs map downloads in the background, one DownloadWorker thread per map package, and shows their
 * combined progress in an ongoing notification. Bound clients call downloadMap or cancelMap
 * through LocalBinder. Each worker calls onNotify on its own thread; onNotify throttles updates,
 * records finished maps in the profile and broadcasts the map's area, then posts to uihandler,
 * which sums the task list and redraws or cancels the notification. The service calls stopSelf
 * only from onUnbind or cancelMap, and only when the task list is empty.
 */
package com.bridera.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.bridera.nav.R;
import com.bridera.navi.Config;
import com.bridera.navi.MapsActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapDownloadService extends Service implements DownloadWorkerListener {
    /**
     * Key of the broadcast extra that carries the map's area.
     */
    public static final String    TASK = "task";
    public static final String RECEIVER = "receiver";
	/**
	 * Action of the broadcast sent on each progress or completion notice.
	 */
	public static final String BROADCAST_DOWNLOAD_TASK = "com.bridera.broadcast.download.task";
	
    private LocalBinder binder = new LocalBinder();
	// Workers remove themselves on their own threads while the UI thread sums the list, so each
	// loop goes over a copy.
	private List<DownloadWorker> tasks = new CopyOnWriteArrayList<DownloadWorker>();
	/**
	 * Cleared in onDestroy; onNotify treats a null manager as a service that is no longer alive.
	 */
	private NotificationManager nm = null;
	private Notification notification = null;
	/**
	 * Throttle timestamp for non-final broadcasts, kept apart from each worker's own throttle.
	 */
	private long lastTime = 0;
    private ProfileManager profile = null;
    private ResourceManager resource = null;

	// Updates the download progress notification; runs on the thread that created the service.
	private Handler uihandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
        	if (null != nm) {
        		if (!tasks.isEmpty()) {
        	        long totalBytes = 0, downloadBytes = 0;
        	        int totalQty = 0, finishedQty = 0;
        	        for (DownloadWorker task : tasks) {
        	        	totalBytes += task.remoteMap.bytes;
        	        	downloadBytes += task.remoteMap.completeBytes;
        	        	totalQty += null != task.remoteMap.files ? task.remoteMap.files.length : 0;
        	        	finishedQty += task.remoteMap.completeQty;
        	        }

    	        	// Keep the totals from falling below the completed amounts so progress never exceeds 100%
    	        	if (totalBytes < downloadBytes) {
    	        		totalBytes = downloadBytes;
    	        	}

        	    	if (totalQty < finishedQty) {
        	    		totalQty = finishedQty;
        	    	}

        	        long percent = 100;
        	        if (totalBytes > 0 && downloadBytes < totalBytes) {
        	        	percent = 100 * downloadBytes / totalBytes;
        	        }
        	        
        	        notification.contentView.setTextViewText(R.id.titleText, resource.getString(MapDownloadService.this, R.string.msg_downloading, "msg_downloading") + " " + finishedQty + "/" + totalQty + " (" + percent + "%)");
        	        notification.contentView.setProgressBar(R.id.progressBar, 100, (int)percent, false);
            		nm.notify(Config.app_notification_id, notification);
        		}
        		else {
	            	// With no tasks left, the progress notification is removed.
	            	nm.cancel(Config.app_notification_id);
        		}
        	}
            super.handleMessage(msg);
        }
    };

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(this.getClass().getSimpleName(), "onBind " + intent);
		// In-process clients receive the binder and use it to reach this instance directly.
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.v(this.getClass().getSimpleName(), "onUnbind " + intent);
        boolean retVal = super.onUnbind(intent);
        // The service stops on unbind only when no download is running; otherwise it keeps the
        // workers alive.
        if (0 == tasks.size()) {
        	Log.d(this.getClass().getSimpleName(), "Stop server since there's no task: " + tasks.size() );
        	stopSelf();
        }

        return retVal;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Set up notification baloon
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); // Notification Manager

		// Opens the maps screen when the notification is tapped
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(MapDownloadService.this, MapsActivity.class), 0);

		// Set up notification
		notification = new Notification(R.drawable.downloader, getString(R.string.label_downloader), System.currentTimeMillis());
		// The notification is built once here and reused by every uihandler update.
		notification.flags |= Notification.FLAG_ONGOING_EVENT; // Ongoing, can't be cleared
		notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.download_notification);
		notification.contentIntent = contentIntent;
        
        profile = ProfileManager.getInstance(this);
        resource = ResourceManager.getInstance();
	}
	
	@Override
	public void onDestroy() {
		// Teardown happens only when no task remains; otherwise the notification manager is kept.
		if (0 == tasks.size()) {
			Log.v(this.getClass().getSimpleName(), "onDestroy");
        	nm.cancel(Config.app_notification_id);
            nm = null;
			super.onDestroy();
		}
		else {
			Log.v(this.getClass().getSimpleName(), "onDestroy, keep running");
		}
	}
	
	@Override
    public void onStart(Intent intent, int startId) {
		Log.v(this.getClass().getSimpleName(), "onStart");
		super.onStart(intent, startId);
	}

	@Override
	public void onNotify(DownloadWorker task) {
		if (nm != null && !tasks.isEmpty() && tasks.contains(task)) {
	        if (task.isComplete()) {
	        	MapPackage map = task.remoteMap;
	        	Log.d(this.getClass().getSimpleName(), "Downloaded finished, " + map.name + ", " + map.downloadBytes + " / " + map.bytes + ", task removed, list size = " + tasks.size());
	        	removeTask(task);
	        	
	        	// Update profile
                if (profile.isMapExists(map) && profile.updateMultiMap(map, true)) {
        			if (map.downloadBytes != map.bytes) {
        				map.downloadBytes = map.bytes;
        			}

        			map.status = MapPackage.MapStatus.REMOVEABLE;
        			profile.recordMap(map);
                }
                else {
        			Log.w(this.getClass().getSimpleName(), "Failed to download " + map.area + ", " + map.completeBytes + " / " + map.bytes + "(" + map.completeQty + " / " + (null != map.files ? map.files.length : 0) + ")");
        			// Otherwise the map is reset to NONE and each file whose bytes are short is
        			// logged.
        			map.status = MapPackage.MapStatus.NONE;
        			
        			// Print uncompleted files
        			MapFile file;
        			for (int i = 0; null != map.files && i < map.files.length; i++) {
        				file = map.files[i];
        				if (file.completeBytes != file.bytes) {
                			Log.w(this.getClass().getSimpleName(), map.area + ":" + file.target + " " + file.completeBytes + " / " + file.bytes);
        				}
        			}
                }
	        }
	        else {
				// Progress broadcasts are throttled again here, while a completion is always
				// broadcast.
				long nowTime = System.currentTimeMillis();
				if (lastTime + Config.NOTIFY_PERIOD > nowTime) {
					return;
				}
				else {
					lastTime = nowTime;
				}
	        }
	        
	        Log.d(this.getClass().getSimpleName(), "Sending broadcast: " + task.remoteMap.area + ", list size " + tasks.size());
    		Intent intent = new Intent(BROADCAST_DOWNLOAD_TASK);
    		intent.putExtra(TASK, task.remoteMap.area);
    		sendBroadcast(intent);
		}
		else {
			// A notice from an untracked task, or one arriving after destruction, detaches and
			// cancels that worker.
			Log.e(this.getClass().getSimpleName(), "Not alive or " + task.remoteMap.name + " not in task list, list size = " + tasks.size());
			removeTask(task);
		}
		
		if (null != uihandler) {
			// The update is posted, so uihandler redraws the notification on its own thread rather
			// than the worker's.
			uihandler.sendEmptyMessage(0);
		}
	}

	public void downloadMap(MapPackage remoteMap, MapPackage localMap) {
		if (null != remoteMap) {
			// Check there's possible duplicate task
			for (DownloadWorker task : tasks) {
				// Duplicates are found by map name, ignoring case; a second request for the same
				// map is dropped.
				if (task.remoteMap.name.equalsIgnoreCase(remoteMap.name)) {
					Log.w(this.getClass().getSimpleName(), "Duplicate download map task: " + remoteMap.name);
					return;
				}
			}

			Log.d(this.getClass().getSimpleName(), "Add new download map task: " + remoteMap.name);
			DownloadWorker task = new DownloadWorker(remoteMap, localMap);
			// The service is registered and the task listed before the thread starts, so the
			// worker's first notice finds it in the list.
			task.registerListener(this);
			tasks.add(task);
			
			// Show downloading icon in notification bar
			uihandler.sendEmptyMessage(0);
			
			task.start();
			Log.d(this.getClass().getSimpleName(), "Task added, list size = " + tasks.size());
		}
		else {
    		Log.e(ProfileManager.class.getSimpleName(), "Invalid parameters: map = " + remoteMap);
		}
	}
	
	/**
	 * Tasks are matched by area, ignoring case, and only the first match is cancelled.
	 */
	public void cancelMap(MapPackage map) {
		if (null == map || tasks.isEmpty()) {
			return;
		}
		
		for (DownloadWorker task : tasks) {
			if (task.remoteMap.area.equalsIgnoreCase(map.area)) {
	        	Log.e(this.getClass().getSimpleName(), "Cancel download map task: " + map.area);
				removeTask(task);
	        	Log.e(this.getClass().getSimpleName(), "Task removed, list size = " + tasks.size());
	        	uihandler.sendEmptyMessage(0);
	        	return;
			}
		}
		
		// When no task matches, the other downloads go on; the service stops only when none is left.
		Log.e(this.getClass().getSimpleName(), "There's no such download map task: " + map.name + ", list size = " + tasks.size());
		if (tasks.isEmpty()) {
			stopSelf();
		}
	}
	
	private void removeTask(DownloadWorker task) {
		// This should be done before cancel call
		task.unregisterListener(this);
		if (!task.isComplete()) {
			task.cancel();
		}

		if (!tasks.isEmpty()) {
			// The worker stops at its next check; removing it here drops it from the progress
			// totals at once.
			tasks.remove(task);
		}
	}

	/**
	 * Gives bound clients in the same process the service instance, so they can call downloadMap
	 * and cancelMap.
	 */
	public class LocalBinder extends Binder {
		public MapDownloadService getService() {
	    	return MapDownloadService.this;
	    }
	}
}
