/*
 * Shows one off-screen RGB_565 bitmap that other code draws into. Writers bracket their changes
 * with BrideraViewLock and BrideraViewUnLock, and onDraw holds the same lock while copying the
 * bitmap to the canvas, so a frame is never drawn halfway through an update.
 */
package com.bridera.navi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.util.concurrent.Semaphore;

class BrideraView extends View {
	/**
	 * One permit, so only one holder of BrideraViewLock at a time, onDraw included.
	 */
	private Semaphore m_sDrawSemaphore = new Semaphore(1);
	/**
	 * Static, so it is shared by every instance and replaced each time the sized constructor runs.
	 */
	public static Bitmap mBitmap;
	/**
	 * Leaves mBitmap as it is, so a bitmap must already exist before onDraw runs.
	 */
	public BrideraView(Context context) { 
	        super(context);
	}
	public BrideraView(Context context, int nWidth, int nHeight){
	        super(context); 
	        mBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.RGB_565);
	} 
	public void BrideraViewLock(){
		try{
    	    m_sDrawSemaphore.acquire();
    	}
    	catch(Exception e){
    			Log.i("bridera","BrideraViewLock failed");
    	        e.printStackTrace();
    	}
	}
	public void BrideraViewUnLock(){
		m_sDrawSemaphore.release();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		BrideraViewLock();
		canvas.drawBitmap(mBitmap, 0, 0, null);
		BrideraViewUnLock();
	}
}
