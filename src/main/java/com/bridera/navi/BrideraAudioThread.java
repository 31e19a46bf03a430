/*
 * Runs a looper thread whose AudioHandler drives one shared MediaPlayer from messages, so callers
 * only post message codes and never touch the player. INITAUDIO must arrive first: it creates the
 * player and installs the completion listener that drains the queue. A caller sets FilePath and
 * then sends PLAYAUDIO, which plays the file at once if the player is idle or else appends it to
 * AudioBuffer. Each time a file finishes, the head of AudioBuffer is removed and played, so queued
 * prompts play in arrival order.
 */
package com.bridera.navi;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class BrideraAudioThread extends Thread {
	public static final int DESTROYAUDIO = 0;
	public static final int INITAUDIO = 1;
	public static final int PLAYAUDIO = 2;
	public static final int PAUSEAUDIO = 3;
	public static final int RESUMEAUDIO = 4;
	public static final int STOPAUDIO = 5;
	public static final int SETAUDIOVOL = 6;
	public static String FilePath;//当前播放文件
	/**
	 * Divided by 10 when applied, so the default 6 gives a gain of 0.6 on both channels.
	 */
	public static float Volume = 6;//音量
	/**
	 * Filled from index 0 with no gaps; a null marks the end, and a path arriving while all ten
	 * slots are used is dropped.
	 */
	public static String[] AudioBuffer = new String[10];//音频文件队列
	/**
	 * Null until run has executed on the started thread; messages cannot be posted before that.
	 */
	public static Handler AudioHandler;
	private static MediaPlayer mp;
	/**
	 * Reports false when INITAUDIO has not yet created a player.
	 */
	public static boolean IsMediaPlaying() {
	      if(mp != null)
	    	  return mp.isPlaying();
	      else
	    	  return false;
	}
	@Override
	public void run() {
		// The handler below binds to this thread's looper, so prepare must come before it and loop
		// must come last.
		Looper.prepare();
		AudioHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.i("bridera", "start AudioHandler");
				super.handleMessage(msg);
				switch (msg.what) {
				case DESTROYAUDIO:{
					if(mp != null){
						Log.e("bridera","DESTROYAUDIO");
						mp.release();
					}
					break;
				}
				case INITAUDIO:{
					mp = new MediaPlayer();
					mp.setVolume(BrideraAudioThread.Volume/10,BrideraAudioThread.Volume/10);
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						@Override
				        public void onCompletion(MediaPlayer mplayer)
						{
							Log.d("bridera", "onCompletion mplayer");
							mp.reset();
							if(BrideraAudioThread.AudioBuffer[0]!=null){ 
								// The head leaves the queue before it loads, so one that fails to
								// load gives its turn to the next.
								String path = BrideraAudioThread.AudioBuffer[0];
								try {
									Log.d("bridera play mplayer", path);
									// shift the queue one place forward
									for(int i = 0;i<AudioBuffer.length;i++){
										if(i+1==AudioBuffer.length||BrideraAudioThread.AudioBuffer[i+1]==null){
											BrideraAudioThread.AudioBuffer[i] = null;
											break;
										}
										BrideraAudioThread.AudioBuffer[i] = BrideraAudioThread.AudioBuffer[i+1]; 
							        }
									mp.setDataSource(path);
									mp.prepare();
									mp.start();
								} catch (Exception e) {
									// Retries with the next queued path; the recursion ends once
									// the queue head is null.
									onCompletion(mplayer);
								}
							}
				        }
					});
					break;
				}
				case PLAYAUDIO:{
					Log.d("PLAYAUDIO: bridera play", FilePath);
					try {
						if(!mp.isPlaying()){
							Log.d("bridera", "play mplayer");
							String strDisplay = "Play: Volume = " + Volume;
							Log.d("bridera", strDisplay);
							// A stopped, paused or failed player takes a new source only once reset.
							mp.reset();
							mp.setDataSource(FilePath);
							mp.prepare();
							mp.start();	
						}else{
							Log.d("bridera play mplayer", "add to buffer");
							// Store into the first empty slot.
							for(int i = 0;i<AudioBuffer.length;i++){
								if(AudioBuffer[i]==null){
									AudioBuffer[i] = FilePath;
									break;
								}
					        }
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("bridera",String.valueOf(e.getMessage()));
					}	
					break;
				}
				case PAUSEAUDIO:{
					if(mp != null){
						Log.e("bridera","PAUSEAUDIO");
						mp.pause();
					}
					break;
				}
				case RESUMEAUDIO:{
					if(mp != null){
						Log.e("bridera","RESUMEAUDIO");
						mp.start();
					}
					break;
				}
				case STOPAUDIO:{
					if(mp != null){
						Log.e("bridera","STOPAUDIO");
						mp.stop();
					}
					break;
				}
				case SETAUDIOVOL:{ 
					if(mp != null){
						Log.i("bridera","SETAUDIOVOL");
						}
					break;
				}
				}
			}
		};

		Looper.loop();
	}
}
