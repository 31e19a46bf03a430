/*
 * Downloads the files of one remote map package on a background thread into the native map data
 * folder, skipping or resuming files already on disk. run walks the package's files; needDownload
 * compares each existing file with its local record to decide whether to skip, delete or continue
 * it, and doDownload streams the remaining bytes, using an HTTP Range request when resuming.
 * Progress is written straight into the shared MapPackage and MapFile counters, which other
 * threads read, and listeners are told through notifyListener, which is throttled by
 * NOTIFY_PERIOD. cancel only sets a flag that the file loop and the read loop check.
 */
package com.bridera.download;

import android.util.Log;

import com.bridera.jni.Native;
import com.bridera.navi.Config;
import com.bridera.utility.FileUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class DownloadWorker extends Thread {
	private static final int BUFFER_SIZE = 8192;
	/**
	 * One read buffer is reused for every file; each worker has its own because each worker is its
	 * own thread.
	 */
	byte[] buffer = new byte[BUFFER_SIZE];
	
	/**
	 * Public so the service can read its progress counters; this thread updates completeBytes,
	 * completeQty and downloadBytes on it while downloading.
	 */
	public MapPackage remoteMap = null;
    /**
     * Record of what was downloaded before; its files are matched to remote files by target to
     * decide whether to skip or resume.
     */
    private MapPackage localMap = null;
    /**
     * Written by cancel() from another thread and read in the loops here, so it is volatile.
     */
    private volatile boolean cancelled = false;
	private List<DownloadWorkerListener> listeners = new ArrayList<DownloadWorkerListener>();
	/**
	 * Time of the last throttled notification; it is set to the start time in run, so the first
	 * throttled notice comes one period after the download starts.
	 */
	private long lastTime = 0;

	public DownloadWorker(MapPackage remoteMap, MapPackage localMap) {
        this.remoteMap = remoteMap;
        this.localMap = localMap;
	}
	
	public void registerListener(DownloadWorkerListener listener) {
		// A listener that is already registered is not added again.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void unregisterListener(DownloadWorkerListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	@Override
	public void run() {
		if (null != remoteMap) {
    		Log.d(this.getClass().getSimpleName(), "Start downloading: " + remoteMap.name + ", " + remoteMap.area);
            // Progress counters are reset here, so the per-file code below can add to them from
            // zero.
            remoteMap.resetDownloadProperties();

            lastTime = System.currentTimeMillis();
            remoteMap.startTime = lastTime;

            String folder = Native.GetMapDataFolder();
            MapFile remoteFile, localFile;
            for(int i = 0; i < remoteMap.files.length; i++) {
            	// Cancellation is checked between files as well as between reads, so remaining
            	// files are never started once the flag is set.
            	if (isCancelled()) {
            		Log.d(this.getClass().getSimpleName(), "Cancel download remaining files of " + remoteMap.name + ", " + i + " / " + remoteMap.files.length);
            		break;
				}

                remoteFile = remoteMap.files[i];
                Log.v(this.getClass().getSimpleName(), "Downloading " + remoteMap.name + ":" + remoteFile.name + " (#" + (i + 1) + ", " + remoteMap.completeQty + " / " + remoteMap.files.length + ")");
                try {
                    // Targets use '/' separators and are converted to the platform separator under
                    // the map data folder.
                    String path = folder + File.separator + remoteFile.target.replace('/', File.separatorChar);
                    File file = new File(path);
                    // Rejects targets that resolve outside the folder, such as "../x"; the
                    // exception is caught below, so only that file is skipped.
                    if (!isInsideFolder(new File(folder + File.separator), file)) {
                        throw new IOException("Target outside map data folder: " + remoteFile.target);
                    }
                    if (remoteFile.bytes > 0) {
                        localFile = getLocalFile(remoteFile);
                        // With no local record, the blank MapFile has a null name, so needDownload
                        // judges the existing file by its size alone.
                        if (null == localFile) {
                        	localFile = new MapFile();
                        }

                        if (file.exists()) {
                        	Log.d(this.getClass().getSimpleName(), file.getPath() + " exists");
                        	if (!needDownload(file, remoteFile, localFile)) {
                        		// A file that is skipped is credited in full to both the file and
                        		// the map totals and counted as finished.
                        		remoteFile.completeBytes = remoteFile.bytes;
                                remoteMap.completeBytes += remoteFile.bytes;
                                remoteMap.completeQty++;
                                notifyListener(false);
                        		continue;
                        	}
                        	
                        	// needDownload has set localFile.bytes to the length on disk, or to 0
                        	// if it deleted the file, so the map is credited with exactly the
                        	// bytes that are kept.
                        	remoteFile.completeBytes = localFile.bytes;
                            remoteMap.completeBytes += remoteFile.completeBytes;
                        }
                        else {
                        	Log.d(this.getClass().getSimpleName(), file.getPath() + " does not exists");
                        	localFile.bytes = 0;
                        	remoteFile.completeBytes = 0;
                        }

                        doDownload(file, remoteFile, folder);
                    }
                    else {
                        // A zero-byte entry needs no network access: an empty file is created and
                        // counted as finished.
                        FileUtility.createNewFile(file);
                        remoteMap.completeQty++;
                        notifyListener(false);                    	
                    }
                }
                catch (Exception e) {
                    // A failure on one file is logged and the loop moves on to the next file.
                    e.printStackTrace();
                }
            }

            Log.d(this.getClass().getSimpleName(), "Notify: download complete");
            // Set after the loop even if files failed or the download was cancelled; listeners
            // judge the outcome from the counters.
            remoteMap.complete = true;
		}
		
		// The immediate notice bypasses the throttle but not the cancel flag, so a cancelled
		// worker sends no final notice.
		notifyListener(true);
	}
	
	/**
	 * Writes the missing bytes of remoteFile into file, continuing from completeBytes when
	 * possible, and keeps the file and map counters in step; false is returned only for an HTTP
	 * status other than 200 or 206 on a resume.
	 */
	public boolean doDownload(File file, MapFile remoteFile, String folder) throws IOException {
        boolean retVal = true;
        FileUtility.createNewFile(file);

        if (remoteFile.bytes > 0) {
        	URL url = new URL(remoteFile.url);
        	URLConnection conn = url.openConnection();
        	RandomAccessFile fout = new RandomAccessFile(file.getPath(), "rw");
        	// A resume is attempted only when some bytes are already kept; a fresh file goes
        	// straight to the stream without any status check.
        	if (remoteFile.completeBytes > 0) {
        		int statusCode;
                Log.d(this.getClass().getSimpleName(), "Try to continue " + file.getPath() + " from " + remoteFile.completeBytes + " to " + remoteFile.bytes);
        		if (conn instanceof HttpURLConnection) {
        			Log.d(this.getClass().getSimpleName(), "It's http protocol, support continuous download: " + remoteFile.url);
        			conn.setAllowUserInteraction(true);
        			// For example, with 400 of 1000 bytes kept, this asks for "bytes=400-1000",
        			// and writing starts at offset 400.
        			conn.setRequestProperty("Range", "bytes=" + remoteFile.completeBytes + "-" + remoteFile.bytes );
        			fout.seek(remoteFile.completeBytes);

        			HttpURLConnection httpConn = (HttpURLConnection)conn;
        			statusCode = httpConn.getResponseCode();
        			// 200 (whole file) and 206 (partial content) are both accepted; any other
        			// status gives up this file.
        			if (HttpURLConnection.HTTP_OK != statusCode && !(remoteFile.completeBytes > 0 && HttpURLConnection.HTTP_PARTIAL == statusCode)) {
        				Log.w(this.getClass().getSimpleName(), "Invalid status code = " + statusCode + ": " + remoteFile.url + " > " + url.toString());
                        notifyListener(false);
                        fout.close();
                        return false;
        			}

                    // On a 206 response the content length covers only the rest, so the kept bytes
                    // are added back: 600 received plus 400 kept gives 1000.
                    long fileSize = conn.getContentLength();
                    if (HttpURLConnection.HTTP_PARTIAL == statusCode) {
                    	fileSize += remoteFile.completeBytes;
                    }
                    else {
                    	// A 200 response ignored the range and brings the whole file: it is written
                    	// again from offset 0, and the bytes credited to the map total are taken back.
                    	fout.setLength(0);
                    	if (null != remoteMap) {
                    		remoteMap.completeBytes -= remoteFile.completeBytes;
                    	}
                    	remoteFile.completeBytes = 0;
                    }

                    // When the server's size differs from the listed size, the server's size is
                    // taken and the map's total is recomputed.
                    if (remoteFile.bytes != fileSize) {
            			if (null != remoteMap) {
                    		Log.w(this.getClass().getSimpleName(), remoteMap.area + ":" + remoteFile.target + " was assigned invalid size: "
                    				+ remoteFile.bytes + " != " + fileSize);
                    		remoteFile.bytes = fileSize;
                    		remoteMap.updateSize();
            			}
            			else {
            				remoteFile.bytes = fileSize;
            			}
            		}
        		}
        		else {
        			Log.d(this.getClass().getSimpleName(), "Restart from begin since it's unknown protocal: " + remoteFile.url);
        			// Non-HTTP connections cannot request a range, so the file is written again
        			// from offset 0, and the bytes credited to the map total are taken back.
        			if (null != remoteMap) {
        				remoteMap.completeBytes -= remoteFile.completeBytes;
        			}
        			remoteFile.completeBytes = 0;
        		}
        	}
        	else {
                Log.d(this.getClass().getSimpleName(), "Retrieve new file " + file.getPath());
        	}
        	
        	// Check available space before downloading
        	long availableSpace = FileUtility.getAvailableSpace(folder);
        	// Only the bytes still missing must fit; for example, 1000 total with 400 kept needs
        	// more than 600 bytes free.
        	if (remoteFile.bytes - remoteFile.completeBytes < availableSpace) {
	        	BufferedInputStream stream = new BufferedInputStream(conn.getInputStream(), BUFFER_SIZE);	        	
	        	// Using buffer read in stream, and write to local file
	        	int length;
	        	// Each chunk is counted in the file and map totals before it is written, and a
	        	// throttled notice follows every chunk.
	        	while((length = stream.read(buffer, 0, BUFFER_SIZE)) != -1) {
	        		if (isCancelled()) {
                		Log.d(this.getClass().getSimpleName(), "Cancel download file: " + file.getPath());
	        			break;
	        		}

	        		if (length > 0) {
	        			remoteFile.completeBytes += length;

	        			if (null != remoteMap) {
	                        remoteMap.completeBytes += length;
	                        remoteMap.downloadBytes += length;
	        			}
	
	                    fout.write(buffer, 0, length);
	                    notifyListener(false);
	        		}
	        	}

                stream.close();
	        	
	        	// The file counts as finished only if the loop ended without a cancel and the byte
	        	// count matches the expected size exactly.
	        	if (!isCancelled()) {
		        	if (remoteFile.bytes == remoteFile.completeBytes && null != remoteMap) {
		        		remoteMap.completeQty++;
		        	}
	        	}
        	}
        	else {
        		Log.e(this.getClass().getSimpleName(), "Not enough available space " + availableSpace + " for " + file.getPath() + " because " + remoteFile.bytes +" - " + remoteFile.completeBytes);
        	}

            fout.close();
        }
        else {
            // Listeners still get a throttled notice when there is nothing to fetch.
            notifyListener(false);
        }
        
        return retVal;
	}
	
	/**
	 * Only sets the flag; the worker thread stops at its next check, between reads or between
	 * files.
	 */
	public void cancel() {
		if (null != remoteMap) {
			Log.d(this.getClass().getSimpleName(), "Cancelling download worker for: " + remoteMap.name);
		}

		cancelled = true;
	}
	
	public boolean isComplete() {
		// A worker without a map has nothing to do, so it counts as complete.
		return null != remoteMap ? remoteMap.complete : true;
	}
	
	/**
	 * Returns false when the existing file can be kept as it is; as a side effect it sets
	 * localFile.bytes to the bytes kept and may delete the file or set remoteFile.completeBytes.
	 */
	private boolean needDownload(File file, MapFile remoteFile, MapFile localFile) {
    	boolean retVal = true;

    	if (null == file || null == remoteFile || null == localFile) {
    		return retVal;
    	}
    	
		localFile.bytes = file.length();
		
		if (null != localFile.name) {
			// A named local record wins by tag: an equal or higher tag keeps a non-empty file,
			// while a lower tag or an empty file gets a full download.
			if (localFile.tag >= remoteFile.tag && 0 != localFile.bytes) {
				Log.d(this.getClass().getSimpleName(), "Skip newer " + (null != remoteMap ? remoteMap.name : "") + ":" + remoteFile.name + " = " + localFile.name);
	    		remoteFile.completeBytes = remoteFile.bytes;
	    		retVal = false;
	    	}
	    	else {
	    		file.delete(); // This old file was deleted first
	    		localFile.bytes = 0;
	    		Log.d(this.getClass().getSimpleName(), "Delete older: " + remoteFile.name + " = " + localFile.name);
	    	}
		}
		else if (localFile.bytes > remoteFile.bytes) {
    		// Without a record, a file larger than expected cannot be a prefix of the remote file,
    		// so it is deleted and downloaded again.
    		Log.d(this.getClass().getSimpleName(), "Delete invalid: " + (null != remoteMap ? remoteMap.name : "") + ":" + remoteFile.name +
    				" because of local = " + localFile.bytes + " > remote = " + remoteFile.bytes);
    		file.delete();
    		localFile.bytes = 0;
		}
    	else if (localFile.bytes == remoteFile.bytes) {
    		// Same size as expected is taken as finished.
    		Log.d(this.getClass().getSimpleName(), "Skip finished " + (null != remoteMap ? remoteMap.name : "") + ":" + remoteFile.name + ", local = " + localFile.bytes + " == remote = " + remoteFile.bytes);
    		remoteFile.completeBytes = localFile.bytes;
    		retVal = false;
    	}
    	else if (localFile.bytes > 0) {
        	// A shorter file is resumed: for example, 400 bytes kept of 1000 continues from 400.
        	remoteFile.completeBytes = localFile.bytes;
        	Log.d(this.getClass().getSimpleName(), "Continue download " + (null != remoteMap ? remoteMap.name : "") + ":" + remoteFile.name);
    	}
		
		return retVal;
	}

	/**
	 * Non-immediate notices are dropped unless NOTIFY_PERIOD has passed since the last notice that
	 * was sent; nothing is sent at all after a cancel.
	 */
	private void notifyListener(boolean immediately) {
		if (!isCancelled()) {
			if (!immediately) {
				long nowTime = System.currentTimeMillis();
				if (lastTime + Config.NOTIFY_PERIOD > nowTime) {
					return;
				}
				else {
					lastTime = nowTime;
				}
			}
			
			// Iterate over a copy since a listener may unregister itself while being notified
			for (DownloadWorkerListener listener : new ArrayList<DownloadWorkerListener>(listeners)) {
				listener.onNotify(this);
			}
		}
	}

    /**
     * Returns the first local file whose target matches ignoring case, or null when there is no
     * local map or no match.
     */
    private MapFile getLocalFile(MapFile remoteFile) {
    	MapFile retVal = null;

        if (null == localMap || null == localMap.files) {
        	return retVal;
        }

        MapFile localFile;
    	for(int i = 0; i < localMap.files.length; i++) {
            localFile = localMap.files[i];
            if (remoteFile.target.equalsIgnoreCase(localFile.target)) {
            	retVal = localFile;
            	break;
            }
        }
        
        return retVal;
    }

    private boolean isCancelled() {
		return cancelled;
	}

    /**
     * Canonical paths resolve ".." and links; the trailing separator keeps a sibling such as
     * "/maps2" from matching the base "/maps".
     */
    private static boolean isInsideFolder(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
}
