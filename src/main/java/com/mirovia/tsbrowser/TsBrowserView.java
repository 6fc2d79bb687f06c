/*
 * Shows the natively rendered screen: the constructor connects to the host part of g_selHost and
 * hands native code a screen-sized bitmap, onDraw has native code render into that bitmap and
 * copies it to the canvas in a self-invalidating loop, and touches become clicks, drags and pinch
 * zooms for native code. On a failed connect a dialog offers to reopen the host picker or finish
 * the activity. Rotate swaps in a bitmap of transposed size and hands it over through
 * ChangeOrient.
 */
package com.mirovia.tsbrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class TsBrowserView extends View 
{
    private static native String Connect(String strHost,Bitmap bmpBuf,AssetManager mgr,String strApp,int bHorzUI);   
    private static native void ChangeOrient(Bitmap mBmpBuf);
	private static native void renderPlasma(Bitmap mBmpBuf);
    private static native void clickPlasma(int nAct,float fX,float fY);
    private static native void OnMotionDrag(float fScrX,float fScrY,float fOffsetX,float fOffsetY);
    private static native void ChangeScale(float fScrX,float fScrY,float scale);
    
    /**
     * Static, so constructing a new view replaces the buffer used by an older one.
     */
    public static Bitmap mBitmap = null;
    
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * DRAG after one finger goes down, ZOOM after a second finger lands more than 10 px away, NONE
     * once any finger lifts.
     */
    private int mMode = NONE;
    private float mLastDist;
    private float mLastX,mLastY;
    /**
     * Set to 1 only when Connect returns an empty error text; onDraw renders only while it is
     * nonzero.
     */
    public int mConnectOk = 0;
	
	public TsBrowserView(Activity activity,int width,int height) 
	{
		super(activity);
		
		mBitmap = Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);
		AssetManager mgr = activity.getAssets();   
		Context ctx = TsBrowser.g_context.getApplicationContext();
		String strPath = ctx.getFilesDir().getAbsolutePath();
			
		// A project...host entry connects to the part after the first three dots; a bare entry is
		// used whole.
		int p = TsBrowser.g_selHost.indexOf("...");
		String strHost;
		if(p < 0)
			strHost = TsBrowser.g_selHost;
		else
			strHost = TsBrowser.g_selHost.substring(p+3);
		
		// Runs on the calling thread, during construction, and passes the app files directory as
		// strApp.
		String strErr = Connect(strHost,mBitmap,mgr,strPath,TsBrowser.g_bHorzUI);
		
		// An empty error text means success.
		if(strErr.isEmpty())
			mConnectOk = 1;
		else
		{
			mConnectOk = 0;
			
			DialogInterface.OnClickListener retryClick = new DialogInterface.OnClickListener() 
			  {
			       public void onClick(DialogInterface dialog, int whichButton)
			       {
			    	   // Retry reopens the picker; choosing a host there builds a new view and
			    	   // connects again.
			    	   TsBrowser.ShowMainDlg();
			       }
			  };
			 DialogInterface.OnClickListener exitClick = new DialogInterface.OnClickListener() 
			 {
			       public void onClick(DialogInterface dialog, int whichButton) 
			       {  
			    	   TsBrowser.g_context.finish();
			       }
			};

	        new AlertDialog.Builder(activity)
	         .setTitle("连接数据库")
	         .setIcon(android.R.drawable.ic_dialog_alert)
	         .setMessage(strErr)
	         .setCancelable(false)
	         .setPositiveButton("继续尝试...",retryClick)
	         .setNegativeButton("退出",exitClick)
	         .show();
		}
	}	
	
	/**
	 * A buffer counts as landscape only when wider than tall, so a 720x1200 buffer with
	 * bLandScape=false returns early; otherwise a buffer with the stored width and height swapped
	 * is built and passed to native code.
	 */
	public void Rotate(boolean bLandScape)
	{
		if(mBitmap == null)
			return;
		Log.d(TsBrowser.LOGNAME,"OnRotate...");

		boolean bCurLandScape = mBitmap.getHeight() < mBitmap.getWidth();
		if(bLandScape == bCurLandScape)
			return;

		mBitmap = null;
		if(bLandScape)
			mBitmap = Bitmap.createBitmap(TsBrowser.mPrjHeight,TsBrowser.mPrjWidth,Bitmap.Config.ARGB_8888);
		else
			mBitmap = Bitmap.createBitmap(TsBrowser.mPrjWidth,TsBrowser.mPrjHeight,Bitmap.Config.ARGB_8888);

		ChangeOrient(mBitmap);
	}

    /**
     * Renders and copies a frame then sleeps 16 ms, or idles 60 ms, and invalidates itself to
     * schedule the next pass, so drawing repeats continuously on the UI thread.
     */
    protected void onDraw(Canvas canvas) 
    {
        if(mConnectOk != 0 && TsBrowser.s_bDraw)
        {        
             renderPlasma(mBitmap);
             canvas.drawBitmap(mBitmap, 0,0, null);
             SystemClock.sleep(16);
        }
        else
        	SystemClock.sleep(60);
        
        invalidate();
    }
    
    /**
     * Distance between the first two pointers; called only on events that carry a second pointer.
     */
    private float spacing(MotionEvent event) 
    {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
     }
    
    private PointF mMid = new PointF();
    private void midPoint(PointF point, MotionEvent event) 
    {
       float x = event.getX(0) + event.getX(1);
       float y = event.getY(0) + event.getY(1);
       point.set(x / 2, y / 2);
    }
    
    public boolean onTouchEvent(MotionEvent event) 
    {
    	// ACTION_MASK strips the pointer index so secondary-pointer events match the constants
    	// below.
    	int nAct = event.getAction() & MotionEvent.ACTION_MASK;

    	float fCurX = event.getX();  
    	float fCurY = event.getY();
    	// Only primary down and up reach clickPlasma, in every mode, before the drag state is
    	// updated.
    	if(nAct == MotionEvent.ACTION_DOWN || nAct == MotionEvent.ACTION_UP)
    		clickPlasma(nAct,fCurX,fCurY);
		
    	if(nAct == MotionEvent.ACTION_DOWN) 
    	{  
    		mMode = DRAG;
    		mLastX = fCurX; 
    		mLastY = fCurY;
        } 
        else if (nAct == MotionEvent.ACTION_UP) 
        {
            mMode = NONE; 
        } 
        else if (nAct == MotionEvent.ACTION_POINTER_UP) 
        {
            mMode = NONE;
        } 
        else if (nAct == MotionEvent.ACTION_POINTER_DOWN) 
        { 
        	// mLastDist becomes the baseline for the next scale factor; under 10 px the mode is
        	// left as it was.
        	float newDist = mLastDist = spacing(event);
           if(newDist > 10f)
           { 
              mMode = ZOOM;
           }
        } 
        else if (nAct == MotionEvent.ACTION_MOVE) 
        {
           if (mMode == DRAG) 
           {
        	   // Offsets are from the previous move, not the down point, so native code receives
        	   // incremental steps.
        	   float offsetX = fCurX - mLastX;
        	   float offsetY = fCurY - mLastY;
        	   OnMotionDrag(fCurX,fCurY,offsetX,offsetY);
           		
        	   mLastX = fCurX;
        	   mLastY = fCurY;
           } 
           else if (mMode == ZOOM) 
           {
        	   midPoint(mMid, event);
        	   float newDist = spacing(event);
        	   // Scale is relative to the previous move: fingers going from 100 px to 120 px apart
        	   // send 1.2, then 120 becomes the baseline.
        	   ChangeScale(mMid.x,mMid.y,newDist/mLastDist);
        	   
        	   mLastDist = newDist;
           }
        } 
        // Returning true claims the gesture, so the following move and up events come to this
        // view.
        return true;
    }
}
