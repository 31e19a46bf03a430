/*
 * Shows a single-field input screen and returns a result code to whoever started it. The iMethod
 * extra picks numeric or text input, and sTitle sets the heading. OK and the keyboard's action key
 * save the text under key "text" in the "text" preferences file and return RESULT_OK. Cancel saves
 * it under "cancel" in the "cancel" file, and both Cancel and Back return RESULT_CANCELED. The
 * text travels through these preference files, not through the result Intent.
 */
package com.bridera.navi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bridera.download.ResourceManager;
import com.bridera.nav.R;

public class InputMethodActivity extends Activity {
	public static final int InputMethodAlpha = 0;
	public static final int InputMethodNum = 1;
	private EditText edittextinput;
	private TextView textview;
	private Button buttoninputok; 
	private Button buttoninputcancel; 
	private String text;
	private Intent intent;
	private ResourceManager resource = null;

    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        resource = ResourceManager.getInstance();
        // Skipped when bridera's static notification manager is null.
        if(bridera.mNotificationManager != null) {
        	bridera.mNotificationManager.cancel(Config.app_notification_id);
        }
        setContentView(R.layout.input); 
		edittextinput =(EditText)findViewById(R.id.editTextinput);
            
		textview =(TextView)findViewById(R.id.textView);
		intent= getIntent();
		// Only InputMethodNum gives a numeric keyboard. Any other value, including a missing
		// extra (InputMethodAlpha), gives text input.
		int iMethod =intent.getIntExtra("iMethod", InputMethodAlpha);
		if(iMethod==InputMethodNum){
			edittextinput.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		else{
			edittextinput.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		textview.setBackgroundColor(Color.DKGRAY);
		textview.setTextColor(Color.WHITE);
		String sTitle =intent.getStringExtra("sTitle");
		// A missing sTitle extra falls back to a fixed heading.
		if(sTitle==null){
			textview.setText("Input window");
		}
		else{
			textview.setText(sTitle);
		}
		
		textview.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		buttoninputok=(Button)findViewById(R.id.buttonOK);
		buttoninputcancel=(Button)findViewById(R.id.buttonCancel);
		intent= getIntent();		
		buttoninputok.setOnClickListener(new OnClickListener(){ 
			@Override  
			public void onClick(View view){
				// The result carries no data; the typed text is available only from the "text"
				// preferences file.
				text = edittextinput.getText().toString();
				SharedPreferences settings =getSharedPreferences("text", MODE_PRIVATE); 
				SharedPreferences.Editor editor = settings.edit();        
				editor.putString("text",text);
				if (editor.commit()) {					
					// Set only when the commit succeeds; otherwise the caller gets the default
					// RESULT_CANCELED.
					setResult(RESULT_OK);
				}	

				finish();
			}
		});
		
		buttoninputcancel.setOnClickListener(new OnClickListener(){ 
			@Override
			public void onClick(View view){
				// Whether or not the commit succeeds, the result is RESULT_CANCELED, which is also
				// the Activity default.
				String text = edittextinput.getText().toString();
				SharedPreferences settings =getSharedPreferences("cancel", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();        	  
	        	  editor.putString("cancel", text);
	     	      if (editor.commit()) {
	     	       
	     	        	setResult(RESULT_CANCELED);
	     	      }
	     	     finish();
		      
			}
		});
		final Toast m_Toast = Toast.makeText(getApplicationContext(),resource.getString(this,R.string.msg_input_prompt, "msg_input_prompt"), Toast.LENGTH_LONG);
		edittextinput.setOnEditorActionListener(new EditText.OnEditorActionListener(){	
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// After a successful commit the screen finishes and the method returns false, so
				// the action is not consumed. If the commit fails it returns true, and the screen
				// stays open with no result set.
				boolean bReturnValue = false;
				text = edittextinput.getText().toString();
				SharedPreferences settings = getSharedPreferences("text",MODE_PRIVATE); 
				SharedPreferences.Editor editor = settings.edit();        	  
	        	  editor.putString("text", text);
	        	  m_Toast.cancel();    
	        	  Log.e("bridera","onEditorAction");
	       	     if (editor.commit()) {
	       	     		Log.e("bridera","EditorInfo.IME_ACTION_UNSPECIFIED");
	       	     	
					setResult(RESULT_OK);   
					finish();
					try {
				        Thread.sleep(200); 
					} catch (InterruptedException e) {
							e.printStackTrace();
					}
				}
				else{
					bReturnValue = true;
				}
				return bReturnValue;				
			}
        });
	}

   
    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent event){
        boolean ret = false;
        
        Log.d("Suanvi KeyCode", String.valueOf(KeyCode));

    	// Back returns RESULT_CANCELED and consumes the key; other keys return false without
    	// calling super.onKeyDown.
    	switch (KeyCode){
            case KeyEvent.KEYCODE_BACK:
            	Log.d("Suanvi KEYCODE_BACK KeyCode", String.valueOf(KeyCode));
            	setResult(RESULT_CANCELED); 
            	finish();
            	ret = true;
                break;
        	default:
            Log.d("Suanvi KeyCode", String.valueOf(KeyCode));
        	break;
    	}
    	return ret;
    }
}
