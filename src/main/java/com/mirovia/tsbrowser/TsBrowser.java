/*
 * Hosts the launcher activity that lets the user pick, add, edit or auto-select a host entry, then
 * replaces its content with a TsBrowserView that connects at once. It also offers static helpers,
 * working on shared static state, that draw text into bitmaps kept by integer cookie, create and
 * drop those bitmaps, read the last known location, and show dialogs whose results go back through
 * native methods. Host entries are stored as one comma-joined preference string, each entry being
 * a bare host or a project name, three dots, then the host. onCreate must set g_context before any
 * static helper runs, and g_selHost must hold an entry before OnInputHost builds the view.
 */
package com.mirovia.tsbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TsBrowser extends Activity 
{ 
	/**
	 * Tag for every Log call in both files.
	 */
	public final static String LOGNAME = "libTsMain";
	
	/**
	 * Set in onCreate; every static helper uses it for dialogs, system services or finish, so none
	 * of them can run before onCreate.
	 */
	public static Activity g_context;
	private static ListView g_hostList;
	public static ArrayAdapter<String> g_adapter;
	public static String g_selHost;
	/**
	 * Screen size in pixels, overwritten by OnInputHost from the display metrics; Rotate in the
	 * view swaps the two values to build a landscape buffer.
	 */
	public static int mPrjWidth = 720;
	public static int mPrjHeight = 1200;
	public static EditText g_inputEdit = null;
	/**
	 * Cookie of the most recent input dialog, handed back with the edited text; a newer
	 * InputEditBox call replaces it.
	 */
	public static int g_nCookie = 0;
	public static int g_nSelect = 0;
	/**
	 * Cleared while paused or while the scan activity is open; TsBrowserView.onDraw skips native
	 * rendering while it is false.
	 */
	public static boolean s_bDraw = true;
	/**
	 * True when the screen was wider than tall at connect time; onConfigurationChanged then
	 * ignores rotations.
	 */
	public static boolean s_bHorz = false;
	public static AlertDialog g_mainDlg = null;
	/**
	 * Stored as 0 or 1 under the preference keys autoconn and horzui; g_bHorzUI is also passed to
	 * the native Connect.
	 */
	public static int g_bAutoConn = 0;
	public static int g_bHorzUI = 0;
	
	private TsBrowserView mTsView = null;
	
 	/**
 	 * Loads the native libraries once, when the class is initialized, so they are in place before
 	 * any native method below is called.
 	 */
 	static 
 	{
		System.loadLibrary("TsLOCCHS");
		System.loadLibrary("TsCommon");
		System.loadLibrary("ScnBaseDrvs");
		System.loadLibrary("TsAgg");		
		System.loadLibrary("WndCtrlBase");		
		System.loadLibrary("WndBaseCtrls");		
		System.loadLibrary("WndBaseGraphs");		
		System.loadLibrary("WndElectrics");		
		System.loadLibrary("WndPipes");		
		System.loadLibrary("WndRareCtrls");
 		System.loadLibrary("TsReport");
 		System.loadLibrary("TsMaps");
 		System.loadLibrary("WndVideos");
 		System.loadLibrary("WndAdvCtrls");
 		System.loadLibrary("TsScnCore");		
 		System.loadLibrary("TsBrowser");
	}

	/**
	 * Native entry points; the int cookies they take are the ones earlier handed to helpers such
	 * as InputEditBox and CreateBmpData.
	 */
	private static native void FireInputEditChange(int pCookie,String strText);
	private static native void SetObjConfig(int pCookie,int nCfg,String strFile);	
	private static native String GetObjConfig(int pCookie,int nCfg);
	private static native void stopMain();	//当应用退出时，需要调用该接口
	private static native void Login(String strUser,String strPass); 
	private static native void ScanQRCodeOk(String strResult);
	private static native void CreateBmpDataOk(int pDataCookie,Bitmap bmp);
	
	 /**
	  * Returns the latitude of the last known fix from the best enabled provider, or 0 if no provider
	  * is enabled or none has a fix yet.
	  */
	 static double GetGpsLat()
	 {
	     LocationManager locationManager = (LocationManager)g_context.getSystemService(Context.LOCATION_SERVICE);  
	     // 查找到服务信息  
	     Criteria criteria = new Criteria();   
	     criteria.setAccuracy(Criteria.ACCURACY_FINE); // 高精度  
	     criteria.setAltitudeRequired(false);  
	     criteria.setBearingRequired(false);  
	     criteria.setCostAllowed(true); // 允许产生话费  
	     criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗  
	     String provider = locationManager.getBestProvider(criteria, true);
	     Location loc = provider == null ? null : locationManager.getLastKnownLocation(provider);
	     return loc == null ? 0 : loc.getLatitude();
	 }
	 
	 /**
	  * Same lookup as GetGpsLat, but returns longitude, or 0 when there is no provider or no fix.
	  */
	 static double GetGpsLng()
	 {
	       LocationManager locationManager = (LocationManager)g_context.getSystemService(Context.LOCATION_SERVICE);  
	       // 查找到服务信息  
	       Criteria criteria = new Criteria();   
	       criteria.setAccuracy(Criteria.ACCURACY_FINE); // 高精度  
	       criteria.setAltitudeRequired(false);  
	       criteria.setBearingRequired(false);  
	       criteria.setCostAllowed(true); // 允许产生话费  
	       criteria.setPowerRequirement(Criteria.POWER_LOW); // 低功耗  
	       String provider = locationManager.getBestProvider(criteria, true);
	       Location loc = provider == null ? null : locationManager.getLastKnownLocation(provider);
	       return loc == null ? 0 : loc.getLongitude();
	 }
	 
	 /**
	  * Measures the single-line advance width of strText at text size nSize with a default Paint;
	  * no wrapping is applied.
	  */
	 static float CalcTextSize(String strText,int nSize)
	 {
		 Paint p = new Paint();
		 p.setTextSize(nSize);
		 return p.measureText(strText);
	 }
	 
	 /**
	  * Draws strText into the bitmap registered under nCookie, clipped to clx1..cly2, in r,g,b
	  * with full alpha. Alignment code 0 means left or top, 2 means right or bottom, anything else
	  * centre; bit 0 of nExtFormat allows wrapping of an overlong single line.
	  */
	 static void DrawText(String strText,int nCookie,int nSize,float x1,float y1,float x2,float y2,int nHorAlign,int nVerAlign,int nExtFormat,int r,int g,int b,float clx1,float cly1,float clx2,float cly2)
	 {
		Bitmap bmp = g_mapBitmap.get(nCookie);
		// An unknown cookie, for example one already passed to ClearBmpData, is logged and the
		// call does nothing.
		if(bmp == null)
		{
			Log.i(LOGNAME,"DrawText cookie="+nCookie);
	        return;
		}
		Canvas canvas = new Canvas(bmp);
		canvas.clipRect(clx1, cly1, clx2, cly2);
		Paint p = new Paint();
		p.setTextSize(nSize);
		
		// Text with a line break always takes the wrapped path; a single line wraps only with bit
		// 0 set and when it overflows, e.g. 300 px of text in a 200 px wide box.
		boolean bMultiRow = strText.contains("\n");
		if(!bMultiRow && (nExtFormat & 1) != 0)
		{
			float cx = p.measureText(strText);
			if(cx > (x2-x1))
				bMultiRow = true;
		}
		if(bMultiRow)
		{
			TextPaint tp = new TextPaint();  
			tp.setAntiAlias(true);
			tp.setTextSize(nSize);
			tp.setARGB(255,r,g,b);
			Layout.Alignment ha = Layout.Alignment.ALIGN_CENTER;
			if(nHorAlign == 0)
				ha = Layout.Alignment.ALIGN_NORMAL;
			else if(nHorAlign == 2)
				ha = Layout.Alignment.ALIGN_OPPOSITE;
				
	        // StaticLayout wraps to the box width and applies the horizontal alignment within it;
	        // lines stack downward from y1.
	        StaticLayout sl = new StaticLayout(strText, tp,(int) (x2-x1), ha, 1.0F, 0.0F, false);
	        // The layout draws at its own origin, so the canvas is shifted to the box corner; the
	        // canvas is local, so the shift ends with this call.
	        canvas.translate(x1, y1);
	        sl.draw(canvas); 
	        return;
		}
		
		p.setAntiAlias(true);
		float dx,dy;
		if(nHorAlign == 0)
		{
			p.setTextAlign(Paint.Align.LEFT);
			dx = x1;
		}
		else if(nHorAlign == 2)
		{
			p.setTextAlign(Paint.Align.RIGHT);
			dx = x2;
		}
		else
		{
			p.setTextAlign(Paint.Align.CENTER);
			dx = (x1+x2)/2.0f;
		}
		
		// Top puts the baseline nSize below y1, bottom puts it on y2, centre uses the font
		// metrics: y1=0, y2=100, top=-30, bottom=8 gives dy=(0+100-8+30)/2=61.
		if(nVerAlign == 0)
		{
			dy = y1+nSize;
		}
		else if(nVerAlign == 2)
		{
			dy = y2;
		}
		else
		{
			Paint.FontMetricsInt fm = p.getFontMetricsInt();
			dy = (y1+y2-fm.bottom-fm.top)/2.0f;
		}
		
		p.setARGB(255,r,g,b);
	    canvas.drawText(strText, dx, dy, p); 
	 }
	 
	 /**
	  * Allocates a width by height ARGB buffer, registers it under pDataCookie so DrawText can
	  * find it, then passes it to native code tagged with pClassCookie. Reusing a cookie replaces
	  * the earlier map entry; zero or negative sizes make Bitmap.createBitmap throw.
	  */
	 static void CreateBmpData(int pDataCookie,int pClassCookie,int width,int height)
	 {
		 Bitmap b = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
		 g_mapBitmap.put(pDataCookie,b);

		 CreateBmpDataOk(pClassCookie,b);
	 }
	 /**
	  * Only drops the map entry; later DrawText calls with this cookie are ignored.
	  */
	 static void ClearBmpData(int pDataCookie)
	 {
		 g_mapBitmap.remove(pDataCookie);
	 }
	 
	 static void AndroidExit(final String strMsg) //程序退出
	 {
		 HikVideo.Exit(); //退出前先释放录像资源 
		 
		 // An empty message finishes at once; otherwise finishing waits until the user confirms
		 // the alert.
		 if (strMsg.length() == 0) 
			 g_context.finish();
		 else
		 {
			 DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() 
			 {
			       public void onClick(DialogInterface dialog, int whichButton) 
			       {  
			    	   g_context.finish();
			       }
			};
	         
			 new AlertDialog.Builder(g_context)
	         .setTitle("关闭客户端")
	         .setIcon(android.R.drawable.ic_dialog_alert)
	         .setMessage(strMsg)
	         .setPositiveButton("确定",okClick)
	         .show();
		 }
	 }
	 
	 /**
	  * Shows the login layout; confirming passes both fields' text to native Login, cancelling
	  * does nothing.
	  */
	 static void LoginDlg() 
	 {
		 View ltView = g_context.getLayoutInflater().inflate(R.layout.login, null);
		 final EditText userName = ltView.findViewById(R.id.editText1);
		 final EditText password = ltView.findViewById(R.id.editText2);
		 DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() 
		 {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			    	 	Login(userName.getText().toString(),password.getText().toString());						
			        }
		 };

		 new AlertDialog.Builder(g_context)
	         .setTitle("用户登录")
	         .setPositiveButton("确定",okClick)
	         .setNegativeButton("取消",null)
		     .setView(ltView)
	         .show();
     }
	 
	 /**
	  * Returns 0 as soon as the dialog is shown, without waiting for the button, which only
	  * dismisses it.
	  */
	 static int MessageBox(String title,String message)
	 {
	        new AlertDialog.Builder( g_context ).setTitle( title )  
	                .setMessage( message )  
	                .setPositiveButton( "确定", 
	                        new DialogInterface.OnClickListener() {

	                            public void onClick( DialogInterface dialog, int whichButton ) {

	                            } } ).show();
	        
	        return 0;
	 }
	 
	 /**
	  * Returns 0 at once; the text reaches native code later through FireInputEditChange, and only
	  * if the user confirms. Edit box and cookie live in statics, so the OK handler reads
	  * whichever call came last.
	  */
	 static int InputEditBox(String strText,int nCookie,int bPassword)
	 {
		 g_nCookie = nCookie;
		 if(g_inputEdit != null)
			 g_inputEdit = null;
		 g_inputEdit = new EditText(g_context);
		 if(bPassword != 0)
			 g_inputEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		 g_inputEdit.setText(strText);
		 
		 DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() 
		 {
			       public void onClick(DialogInterface dialog, int whichButton)
			       {
			    	   FireInputEditChange(g_nCookie,g_inputEdit.getText().toString());
			       }
		  };
		  new AlertDialog.Builder(g_context)
		         .setTitle("请输入...")
		         .setView(g_inputEdit)
		         .setPositiveButton("确定",okClick)
		         .setNegativeButton("取消",null)
		         .show();
		   
		 return 0;
	 }
	 
	 /**
	  * Takes the current display size as the project size, records whether it is landscape, and
	  * sets a new TsBrowserView as content; that constructor connects to g_selHost immediately.
	  */
	 void OnInputHost()
	 {
         DisplayMetrics dm = new DisplayMetrics();  
         getWindowManager().getDefaultDisplay().getMetrics(dm);  
         mPrjWidth = dm.widthPixels;
         mPrjHeight = dm.heightPixels;
         Log.d(LOGNAME, mPrjWidth+"--"+mPrjHeight);
         
         s_bHorz = mPrjWidth > mPrjHeight;
         mTsView = new TsBrowserView(this,mPrjWidth,mPrjHeight);
         setContentView(mTsView);      
     }
	 
     /**
      * Clearing s_bDraw pauses native rendering while the activity is not in front.
      */
     public void onPause() 
     {
    	 s_bDraw = false;
         super.onPause();
     }
	        
     public void onResume() 
     {
    	 s_bDraw = true;
	     super.onResume();
	 }
     
     /**
      * getPosition returns -1 when g_selHost is not in the list, which ShowHostDlg treats as
      * adding a new entry.
      */
     public void onEditMainDlgItem(View view)
     {
    	 ShowHostDlg(g_adapter.getPosition(g_selHost));
     }
     
     /**
      * Stops drawing and starts CaptureActivity with request code 0; onActivityResult turns
      * drawing back on.
      */
     static void ScanQRCode() 
     {
     	s_bDraw = false;
     	Intent intent = new Intent(g_context, CaptureActivity.class);
     	g_context.startActivityForResult(intent, 0);
     }
     
     /**
      * Any result re-enables drawing; only RESULT_OK forwards the extra named result to native
      * code, and the request code is not checked.
      */
     protected void onActivityResult(int requestCode, int resultCode, Intent data)
     {  
         super.onActivityResult(requestCode, resultCode, data);  
         if(resultCode == RESULT_OK)  
         {  
             Bundle bundle = data.getExtras();  
             String scanResult = bundle.getString("result");  
             
             ScanQRCodeOk(scanResult);
         }  
         s_bDraw = true;
     }
     
     public void onCloseMainDlg(View view)
     {
    	 g_mainDlg.dismiss();
    	 g_context.finish();
     }
     
     /**
      * Joins entries with commas in list order and commits them under host, the key onCreate
      * splits again, so an entry containing a comma would reload as two.
      */
     public void SaveHostList()
     {
		 String strList = "";
	     for(int i = 0;i < g_adapter.getCount();i++)
	     {
	         if(i > 0)
	             strList += ',';
	         strList += g_adapter.getItem(i);
	     }
	     
         SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);  
         SharedPreferences.Editor editor = sharedata.edit();
         editor.putString("host", strList);
         editor.commit();
     }
     
	 public void onAddMainDlgItem(View view)
	 {
		 ShowHostDlg(-1);
	 }
	 
	 /**
	  * Adds a host at the top when nEdit is -1; otherwise opens filled from entry nEdit and
	  * replaces it in place.
	  */
	 void ShowHostDlg(final int nEdit)
	 {
    	 // Both fields start empty when adding; when editing they are filled from the stored
    	 // entry.
    	 View hi_view = g_context.getLayoutInflater().inflate(R.layout.hostinfo, null);
    	 final EditText host = hi_view.findViewById(R.id.editText1);
    	 final EditText prj = hi_view.findViewById(R.id.editText2);
    	 if(nEdit >= 0)
    	 {
    		 String strOld = g_adapter.getItem(nEdit);
    		 // The entry is split at the first three dots: "demo...hostA" puts demo in the project
    		 // field and hostA in the host field; without dots the whole entry is the host.
    		 int p = strOld.indexOf("...");
    		 host.setText(strOld.substring(p < 0 ? 0 : p+3));
    		 if(p >= 0)
    			 prj.setText(strOld.substring(0, p));
    	 }
    	 
	     DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() 
	     {
	           public void onClick(DialogInterface dialog, int whichButton)
	           {
	        	   String strHost = host.getText().toString();
	        	   // An empty host closes the dialog with no change.
	        	   if(strHost.length() == 0)
	        	       return;
	        	   // Full-width colons are normalized to ASCII colons before the entry is built.
	        	   strHost = strHost.replace("：", ":");
	        	   String strPrj = prj.getText().toString();
	        	   if(strPrj.length() == 0)
	        		   g_selHost = strHost;
	        	   else
	        		   g_selHost = strPrj+"..."+strHost;
	        	   
	        	   // Editing removes the old entry and inserts the new one at the same index;
	        	   // adding passes -1, so Math.max places it at index 0. The new text also becomes
	        	   // the selected host.
	        	   if(nEdit >= 0)
	        		   g_adapter.remove(g_adapter.getItem(nEdit));
	        	   g_adapter.insert(g_selHost, Math.max(nEdit, 0));
	        	   g_adapter.notifyDataSetChanged();
	        	   g_hostList.setSelection(Math.max(nEdit, 0));
	        	   g_hostList.invalidate();
	        	   
	        	   SaveHostList();
	           }
	      };
	         
	      new AlertDialog.Builder(this)
	      .setTitle("请输入数据库服务器").setIcon(android.R.drawable.ic_dialog_info)
	      .setView(hi_view)
	      .setPositiveButton("确定",okClick)
	      .setNegativeButton("取消",null)
	      .show();
	 }
	 
     /**
      * Moves the chosen host to the front so the next launch preselects it, saving only when the
      * order changes, then connects.
      */
     public void onConnMainDlg(View view)
     {
    	 g_mainDlg.dismiss();
    	 
    	 if(g_adapter.getCount() > 0 && g_selHost != g_adapter.getItem(0))
    	 {
	    	 g_adapter.remove(g_selHost);
	    	 g_adapter.insert(g_selHost, 0);
	    	 SaveHostList();
    	 }
    	 
    	 OnInputHost();
     }
     
	 /**
	  * Removes the selected entry, selects the new first entry or an empty string when none
	  * remain, then saves.
	  */
	 public void onDelMainDlgItem(View view)
	 {
		g_adapter.remove(g_selHost);
		g_selHost = g_adapter.getCount() > 0 ? g_adapter.getItem(0) : "";
		g_adapter.notifyDataSetChanged();
	    g_hostList.invalidate();
	    
	    SaveHostList();
	 }
	 
	 /**
	  * Mirrors the check box into the static flag and into the preference onCreate reads at the
	  * next start.
	  */
	 public void onClickAutoConn(View view)
     {  
	     CheckBox cb =(CheckBox)view;
	     SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);  
	     SharedPreferences.Editor editor = sharedata.edit();
	     if(cb.isChecked()) 
	     {  
	    	 g_bAutoConn = 1;
	     }  
	     else  
	     {  
	    	 g_bAutoConn = 0;
	     }
	     editor.putInt("autoconn", g_bAutoConn);
	     editor.commit();
     }  
	 
	 public void onClickHorzUI(View view)
     {  
	     CheckBox cb =(CheckBox)view;
	     SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);  
	     SharedPreferences.Editor editor = sharedata.edit();
	     if(cb.isChecked()) 
	     {  
	    	 g_bHorzUI = 1;
	     }  
	     else  
	     {  
	    	 g_bHorzUI = 0;
	     }
	     editor.putInt("horzui", g_bHorzUI);
	     editor.commit();
     }  
	 
	 /**
	  * Tapping a row only records it as g_selHost; nothing connects here.
	  */
	 private static AdapterView.OnItemClickListener mHostListOnItemClick = new AdapterView.OnItemClickListener() 
	 {  
         @Override   
         public void onItemClick(AdapterView<?> parent, View view, int position,  
                 long id) {  
        	 g_selHost = g_adapter.getItem(position);
         }  
     };
          
	 /**
	  * Builds the host picker over the shared g_adapter. It cannot be cancelled; onConnMainDlg and
	  * onCloseMainDlg dismiss it. It is also reopened by the retry button in TsBrowserView.
	  */
	 public static void ShowMainDlg()
	 {
		 View startView = g_context.getLayoutInflater().inflate(R.layout.start, null);
    	 g_hostList = startView.findViewById(R.id.listView_ip);
    	 g_hostList.setAdapter(g_adapter);
    	 g_hostList.setOnItemClickListener(mHostListOnItemClick); 
    	 g_hostList.setSelection(0);
    	 CheckBox cbAutoConn = startView.findViewById(R.id.checkBox1); 
    	 cbAutoConn.setChecked(g_bAutoConn != 0);
    	 CheckBox cbHorzUI = startView.findViewById(R.id.checkBox2); 
    	 cbHorzUI.setChecked(g_bHorzUI != 0);
         g_mainDlg = new AlertDialog.Builder(g_context)
        	 .setTitle("连接数据库")
        	 .setCancelable(false)
             .setView(startView)
        	 .show();
	 }
	 	 
    /**
     * Bitmaps keyed by data cookie, filled by CreateBmpData and emptied by ClearBmpData; the map
     * keeps each bitmap reachable until then.
     */
    @SuppressLint("UseSparseArrays") 
    public static Map<Integer, Bitmap> g_mapBitmap = new HashMap<Integer, Bitmap>();
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The title-less full-screen window is requested before any content is set, which
        // OnInputHost may do below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        g_context = this;
         
        // A non-empty auto_host resource skips the saved list and the picker and connects straight
        // away.
        String strAutoHost = getResources().getString(R.string.auto_host);      	 
        Log.d(LOGNAME,"auto_host:"+strAutoHost);
        if(strAutoHost.length() > 0)
        {
            g_selHost = strAutoHost;
            OnInputHost();  
 	        super.onCreate(savedInstanceState);
 	        return;
        }
    	 
    	SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);  
    	String strLastHost = sharedata.getString("host", "");
    	g_bAutoConn = sharedata.getInt("autoconn", 0);
    	g_bHorzUI = sharedata.getInt("horzui", 0);
        // An empty stored string splits into one empty entry, so strHosts.length is at least 1 and
        // a fresh install lists one blank host.
        String[] strHosts = strLastHost.split(",");  
        List<String> hostList = new ArrayList<String>();  
        for(int i = 0 ; i < strHosts.length ; i++)
        {  
        	hostList.add(strHosts[i]);
        }
        g_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, hostList);
        
        if(strHosts.length > 0)
    	{  
        	g_selHost = strHosts[0];
        	// With autoconnect on, the first saved host is used without showing the picker.
        	if(g_bAutoConn != 0)
        	{
        		OnInputHost();
  		        super.onCreate(savedInstanceState);
  		        return;
        	}
    	}
        
        ShowMainDlg();
        super.onCreate(savedInstanceState);
    }
    /**
     * Only a session started in portrait reacts to rotation; the view itself returns early when
     * its buffer already has the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {  
    	 super.onConfigurationChanged(newConfig);  
         if(mTsView == null || s_bHorz)
        	 return;
         mTsView.Rotate(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE); 
    }

    /**
     * stopMain runs every time the activity stops, not only when it exits.
     */
    @Override  
    public void onStop() 
    {  		
    	stopMain();  	
    	super.onStop();  
    }
}
