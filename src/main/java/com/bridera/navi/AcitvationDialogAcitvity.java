/*
 * Gates entry to the main bridera activity on a licence check. onCreate and onResume ask
 * BrideraLicence whether a new licence is needed. If not, or if the native certificate call
 * succeeds, the main activity starts and the process exits. Otherwise the user is sent to Wi-Fi
 * settings or asked for a product key. A key starts ActivationHttpThread, which calls the native
 * layer off the UI thread and posts a message id to UIHandler, which dismisses the progress dialog
 * and shows the outcome. The static NextDialog flag gates the error dialogs: they open only while
 * it is true and clear it until their OK is pressed.
 */
package com.bridera.navi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bridera.download.ResourceManager;
import com.bridera.jni.Native;
import com.bridera.nav.R;
import com.bridera.utility.DeviceUtility;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AcitvationDialogAcitvity extends Activity {

	/**
	 * Created in onCreate on the main thread, so the no-argument Handler binds to the main looper
	 * and handleMessage runs where dialogs may be shown.
	 */
	private UIHandler m_UIHandler;
	private BrideraLicence m_Licence;
	private EditText text;
	private String strProductKey;
	private ProgressDialog progress;
	private ResourceManager resource = null;
	
	private static final int BUTTON_OKCANCEL = 0;
	private static final int BUTTON_OK = 1;
	
	/**
	 * Written with DialogTitle and DialogContent by PopUpWindow and read by CreatePopUpWindow;
	 * BUTTON_OKCANCEL (0) or BUTTON_OK (1), and -1 until first set.
	 */
	private int DialogType = -1;
	private String DialogTitle = null;
	private String DialogContent = null;
	
	/**
	 * Static, so it is shared by every instance of this activity in the process; true means
	 * Connectfailed or ShowCertificationError may open a dialog.
	 */
	private static boolean NextDialog = true;
	
	/**
	 * Holds the product key as typed, or the model-plus-IMEI string built by GetSN; empty means
	 * neither is set yet.
	 */
	private  String m_strSN;
	
	/**
	 * Built with the no-argument constructor, so its type is THREAD_TYPE_CERT and run takes the
	 * certificate branch; ProcessSN starts it.
	 */
	ActivationHttpThread m_httpthread;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BRIDERA","Acitvation onCreate");			
		resource = ResourceManager.getInstance();
		m_strSN = "";
		m_UIHandler = new UIHandler();
		m_Licence = new BrideraLicence(this);
		m_httpthread = new ActivationHttpThread();
		// When no licence is needed, go straight to the main activity; ActivityExit finishes this
		// one and ends the process.
		if(!m_Licence.isNeedGetNewLicence())
		{
			EntryBrideraActivity();
			ActivityExit();
			return;	
		}		
	}	

	public void onResume()
	{
		Log.d("BRIDERA","Acitvation onResume");					
		super.onResume();
		if(m_Licence.isNeedGetNewLicence()){
			if(!DeviceUtility.isNetworkConnected(this))
			{
				EntryWifiSettingNotification();
			}
			else
			{
				// The MAC is handed to the native layer first. NaviHttpHandle then runs
				// synchronously on the UI thread: a result of 0 (STATUS_ACTIVATE_RESULT_SUCCESS)
				// enters the app, and any other value asks for a product key.
				Native.SetMAC(DeviceUtility.getMAC(this));
				if(Native.NaviHttpHandle(ActivationHttpThread.THREAD_TYPE_CERT)==ActivationHttpThread.STATUS_ACTIVATE_RESULT_SUCCESS )
				{

					EntryBrideraActivity();
					ActivityExit();
					return;
				}
				else
				{
					EntrySNInputWnd();									
				}
			}
		}
	}
	
	public void onDestroy()
	{
		Log.d("BRIDERA","Acitvation onDestroy");
		super.onDestroy();
	}

	public void EntryWifiSetting()
	{
		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}
	
	protected void EntryWifiSettingNotification()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
      	builder.setCancelable(false);
      	builder.setMessage(resource.getString(this,R.string.msg_turn_on_wifi, "msg_turn_on_wifi"));
      	builder.setTitle(android.R.string.dialog_alert_title);
		builder.setNeutralButton(android.R.string.yes,new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Finishing and restarting this activity before opening Wi-Fi settings leaves
				// settings on top. When the user comes back, the fresh instance runs onResume and
				// checks the network again.
				dialog.dismiss();	
				finish();
				Intent intent = new Intent();
				intent.setClass(AcitvationDialogAcitvity.this, AcitvationDialogAcitvity.class);
				AcitvationDialogAcitvity.this.startActivity(intent);
				EntryWifiSetting();
			}
		});
		builder.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();	
				// Declining ends the whole process through ActivityExit.
				ActivityExit();	
			}
		});
		builder.create().show();
	}
	
	 private void ProcessSN(String SnStr)
	{
		// Keys of 1 to 7 characters are rejected with a retry dialog; an empty key and any key of
		// 8 or more characters go on. For example, "ABC1234" (7) is rejected, while "" is passed
		// on as is.
		if( (SnStr.length() > 0) && (SnStr.length() < 8) ){
			DisplayProductKeyInvalid();
			return;
		}
		m_strSN = SnStr;
		// The key is handed to the native layer before the worker thread starts its request.
		Native.SetSN(m_strSN);		
		ShowProgress();
		m_httpthread.start();
	}
	
	private void DisplayProductKeyInvalid()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
      	builder.setCancelable(false);
      	builder.setTitle(android.R.string.dialog_alert_title);
      	builder.setMessage(resource.getString(this,R.string.msg_invalid_license, "msg_invalid_license"));
		builder.setNegativeButton(android.R.string.ok,new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// OK reopens the key dialog so the user can try again.
				EntrySNInputWnd();
			}
		});
		builder.create().show();		
	}
	
	private void ShowProgress()
    {
		// Clears the dialog gate while the spinner is up; CancelProgress sets it back to true.
		SetGoNextDialog(false);
		CharSequence progresstitle = getString(android.R.string.dialog_alert_title);
		CharSequence progressmes = resource.getString(this,R.string.msg_loading, "msg_loading");
		progress = ProgressDialog.show(this, progresstitle, progressmes, true);
    }	

	public String GetSN()
	{
		// Built once: when no key has been stored, the SN is the native customer ID followed by
		// the device IMEI, and later calls return the stored value.
		if(m_strSN.length() == 0)
		{
			m_strSN = GetModelNumber() + DeviceUtility.getIMEI(this);
			Log.i("bridera",m_strSN);
		}
		return m_strSN;
	}
	
	public String GetModelNumber()
	{
		return Native.GetCustomerID();
	}
	
	/**
	 * Blocking GET. The body is returned, and the progress dialog dismissed, only on status 200.
	 * Any other status or any exception is swallowed and logged as a failed connection, yields
	 * null, and leaves the progress dialog as it was.
	 */
	public String HttpGetData(String strURL)
	{
		String result = null;    
		try
		{
			HttpGet get = new HttpGet(strURL);
			final HttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(get);
			if(response.getStatusLine().getStatusCode()==200){   
				result = EntityUtils.toString(response.getEntity());  
				CancelProgress();
				return result;
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		Log.e("bridera","connect faild");
		
		return null;
	}
	
	void EntrySNInputWnd() 
	{
		LayoutInflater factory = getLayoutInflater();
		// Inflates the key-entry layout and keeps its SnNumber field in text, which the OK
		// listener reads when pressed.
		View Layout = factory.inflate(R.layout.sninput,(ViewGroup) findViewById(R.id.SNInput));				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.btn_star);
		builder.setTitle(resource.getString(this,R.string.title_input_license, "title_input_license"));	
		builder.setView(Layout);
		text = (EditText)Layout.findViewById(R.id.SnNumber);
		builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){			
			public void onClick(DialogInterface dialog, int which){
	        	strProductKey = text.getText().toString();
	        	ProcessSN(strProductKey);
			}
		});		
		
		builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ActivityExit();
			}			
		});
		Dialog dla = builder.create();
		dla.setOnKeyListener(new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				// Back dismisses the dialog and finishes only this activity, unlike Cancel, which
				// ends the whole process.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					Log.d(AcitvationDialogAcitvity.class.getName(), "back button pressed");
					finish();
					return true;
				}
				return false;
			}
		});
		dla.show();
	}

	/**
	 * Called from ActivationHttpThread; posting to m_UIHandler moves the dialog work from the
	 * worker thread to the main thread.
	 */
	public void SendMessageToUI(int MsgID)
	{
		m_UIHandler.sendEmptyMessage(MsgID);			
	}
	
	private void SetGoNextDialog(boolean value )
	{
		NextDialog = value;
	}
	
	private boolean GetGoNextDialog()
	{
		return NextDialog;
	}
	
	/**
	 * Stores the texts in fields and posts a message so CreatePopUpWindow builds the dialog on the
	 * main thread. A second call before that message is handled overwrites the fields, so both
	 * messages then show the latest texts.
	 */
	public void PopUpWindow(String title,String message,int type)
	{
		DialogTitle = title;
		DialogContent = message;
		DialogType = type;
		m_UIHandler.sendEmptyMessage(UIMESSAGE_ID_CREATE_DIALOG);
	}
	
	private void CreatePopUpWindow()
	{
		// Type 0 gives OK and Cancel, type 1 gives OK only, and any other type shows nothing;
		// every button only dismisses the dialog.
		if(DialogType == BUTTON_OKCANCEL)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
	      	builder.setCancelable(false);
	      	builder.setTitle(DialogTitle);
	      	builder.setMessage(DialogContent);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();					
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();					
				}
			});
			builder.create().show();
		}
		else if(DialogType == BUTTON_OK)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
	      	builder.setCancelable(false);
	      	builder.setTitle(DialogTitle);
	      	builder.setMessage(DialogContent);
			builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();					
				}
			});
			
			builder.create().show();
		}
	}
	
	class UIHandler extends Handler
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			// Each activation outcome calls CancelProgress first, which sets the dialog gate back
			// to true, so the error dialog that follows is not held back by the flag ShowProgress
			// cleared.
			switch(msg.what)
			{
				case UIMESSAGE_ID_CREATE_DIALOG:
				{	
					Log.d("bridera","UIMESSAGE_ID_CREATE_DIALOG");
					CreatePopUpWindow();
					break;
				}
				case UIMESSAGE_ID_NETWORKCONFAILD:
				{
					Log.d("bridera","UIMESSAGE_ID_NETWORKCONFAILD");
					CancelProgress();
					Connectfailed();
					break;
				}
				case UIMESSAGE_ID_ACTIVATE_RESULT_TIME_RUN_OUT:
				{
					Log.d("bridera","UIMESSAGE_ID_ACTIVATE_RESULT_TIME_RUN_OUT");
					CancelProgress();
					ShowCertificationError(android.R.string.dialog_alert_title, resource.getString(AcitvationDialogAcitvity.this,R.string.msg_licence_run_out, "msg_licence_run_out"));
					break;
				}
				case UIMESSAGE_ID_ACTIVATE_RESULT_FAILED:
				{
					Log.d("bridera","UIMESSAGE_ID_ACTIVATE_RESULT_FAILED");
					CancelProgress();
					ShowCertificationError(android.R.string.dialog_alert_title,resource.getString(AcitvationDialogAcitvity.this,R.string.msg_activate_fail, "msg_activate_fail"));
					break;
				}
				case UIMESSAGE_ID_ACTIVATE_RESULT_UNKNOWN_ERROR:
				{
					Log.d("bridera","UIMESSAGE_ID_ACTIVATE_RESULT_UNKNOWN_ERROR");
					CancelProgress();
					ShowCertificationError(android.R.string.dialog_alert_title, resource.getString(AcitvationDialogAcitvity.this,R.string.msg_unknown_error, "msg_unknown_error"));
					break;
				}
				case UIMESSAGE_ID_ACTIVATE_RESULT_SUCESS:
				{			
					Log.d("bridera","UIMESSAGE_ID_ACTIVATE_RESULT_SUCESS");
					CancelProgress();
					// Reuses the error dialog to show the OK text; pressing its button ends the
					// process, as in the failure cases.
					ShowCertificationError(android.R.string.dialog_alert_title,getString(android.R.string.ok));
					break;
				}
				case UIMESSAGE_ID_ENTRY_BRIDERA:
				{
					Log.d("bridera","UIMESSAGE_ID_ENTRY_BRIDERA");
					// Posted by the worker thread when the native call returns success.
					EntryBrideraActivity();
					ActivityExit();
					break;
				}
				default:
					break;
			}
		}
	}

	private void CancelProgress()
	{
		// Resets the gate first. Nulling progress makes later calls skip the dismiss, so
		// HttpGetData, the handler and ActivityExit can each call it without a dialog being up.
		SetGoNextDialog(true);
		if(progress != null)
		{
			progress.dismiss();
			progress = null;
		}	
	}
	
	private void Connectfailed()
	{
		// Shows a dialog only while the gate is open, then closes the gate until OK is pressed, so
		// further calls while this dialog is showing open nothing.
		if(GetGoNextDialog())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setCancelable(false);
			builder.setTitle(android.R.string.dialog_alert_title);
			builder.setMessage(resource.getString(this,R.string.msg_network_fail, "msg_network_fail"));
			builder.setNegativeButton(android.R.string.ok,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					SetGoNextDialog(true);
					ActivityExit();							
				}
			});
			builder.create().show();
			SetGoNextDialog(false);
		}
	}
	
	private void ShowCertificationError(int nTitleID,String message)
	{
		if(GetGoNextDialog())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
	      	builder.setCancelable(false);
	      	builder.setTitle(nTitleID);
	      	builder.setMessage(message);
			builder.setNegativeButton(android.R.string.ok,new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					SetGoNextDialog(true);
					ActivityExit();								
				}
			});
			builder.create().show();
			SetGoNextDialog(false);
		}
	}
		
	public void EntryBrideraActivity()
	{
		Intent intent = new Intent();
		intent.setClass(this, bridera.class);
		// With CLEAR_TOP, if bridera is already in the task, the activities above it are cleared
		// rather than a new copy being stacked on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
	}
	
	public void ActivityExit()
	{
		// Dismisses any spinner and finishes; System.exit(0) then ends the whole process, so
		// nothing after a call to this method runs.
		CancelProgress();
		super.finish();
		System.exit(0);
	}
	
	/**
	 * Message ids handled by UIHandler; an id with no case there falls to default and does
	 * nothing.
	 */
	static final int UIMESSAGE_ID_BEGIN = 0;
	static final int UIMESSAGE_ID_CHANGE_BACKLIGHT = 1;
	static final int UIMESSAGE_ID_CREATE_DIALOG = 2;
	static final int UIMESSAGE_ID_REENTRYNAVI = 3;
	static final int UIMESSAGE_ID_NETWORKCONFAILD = 4;
	static final int UIMESSAGE_ID_ACTIVATE_RESULT_TIME_RUN_OUT = 5;
	static final int UIMESSAGE_ID_ACTIVATE_RESULT_FAILED = 6;
	static final int UIMESSAGE_ID_ACTIVATE_RESULT_UNKNOWN_ERROR = 7;
	static final int UIMESSAGE_ID_OPEN_MAP_FAILED = 8;
	static final int UIMESSAGE_ID_ACTIVATE_RESULT_SUCESS = 9;
	static final int UIMESSAGE_ID_ENTRY_BRIDERA = 10;
	static final int UIMESSAGE_ID_END = 9;
	
	class ActivationHttpThread extends Thread
	{
		public static final int THREAD_TYPE_CERT = 0;
		public static final int THREAD_TYPE_CHECK_VALID = 1;
		
		
		/**
		 * Status codes returned by Native.NaviHttpHandle; onResume also compares against the
		 * success code directly.
		 */
		private static final int STATUS_ACTIVATE_RESULT_SUCCESS = 0;
		private static final int STATUS_ACTIVATE_RESULT_FAILED = 1;
		private static final int STATUS_ACTIVATE_RESULT_TIME_RUN_OUT = 2;
		private static final int STATUS_ACTIVATE_RESULT_UNKNOWN_ERROR = 3;
		private static final int STATUS_ACTIVATE_RESULT_NETWORK_CONNECT_FAILD = 4;
		
		private int m_nThreadType;
		
		public ActivationHttpThread()
		{
			m_nThreadType = THREAD_TYPE_CERT;
		}
		
		public ActivationHttpThread(int nThreadType)
		{
			m_nThreadType = nThreadType;
		}
		
		public void run()
		{
			int nRetVal = Native.NaviHttpHandle(THREAD_TYPE_CERT);
			// Maps the native status to a UI message: 4 network failure, 2 licence run out, 1
			// failed, 3 unknown error, 0 enter the app. Any other code posts nothing, so the
			// progress dialog stays up.
			if(m_nThreadType==THREAD_TYPE_CERT)
			{
				if(nRetVal == STATUS_ACTIVATE_RESULT_NETWORK_CONNECT_FAILD )
				{
					SendMessageToUI(UIMESSAGE_ID_NETWORKCONFAILD);
				}
				else if(nRetVal == STATUS_ACTIVATE_RESULT_TIME_RUN_OUT )
				{
					SendMessageToUI(UIMESSAGE_ID_ACTIVATE_RESULT_TIME_RUN_OUT);
				}
				else if(nRetVal == STATUS_ACTIVATE_RESULT_FAILED )
				{
					SendMessageToUI(UIMESSAGE_ID_ACTIVATE_RESULT_FAILED);
				}
				else if(nRetVal == STATUS_ACTIVATE_RESULT_UNKNOWN_ERROR )
				{
					SendMessageToUI(UIMESSAGE_ID_ACTIVATE_RESULT_UNKNOWN_ERROR);
				}
				else if(nRetVal == STATUS_ACTIVATE_RESULT_SUCCESS )
				{
					Log.d("bridera","EntryBrideraActivity");
					SendMessageToUI(UIMESSAGE_ID_ENTRY_BRIDERA);
				}
			}
	        Log.d("bridera","BrideraHttpThread: NaviHttpHandle!");
		}
	}

}
