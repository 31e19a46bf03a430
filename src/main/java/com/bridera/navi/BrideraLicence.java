package com.bridera.navi;

import android.content.Context;
import android.util.Log;

import com.bridera.jni.Native;
import com.bridera.utility.DeviceUtility;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

public class BrideraLicence {
	
	private Context m_context = null;
	
	/**
	 * The package name, IMEI and MAC are handed to the native layer here, so they are set before
	 * either licence check runs.
	 */
	public BrideraLicence(Context context) {
		m_context = context;
		Native.SetPackageName(context.getPackageName());
		Native.SetIMEI(DeviceUtility.getIMEI(context));
		Native.SetMAC(DeviceUtility.getMAC(context));
	}
	
	public int isLicenceExist() {
		return Native.IsLicenceExist();
	}
	
	public int isLicenceValid() {
		return Native.IsLicenceValid();
	}
	
	/**
	 * Overwrites the app-private file of that name with the string's bytes in the platform default
	 * charset; errors are only printed.
	 */
	public void WriteFileData(String strFileName, String strMessage){
        try{
            FileOutputStream fout =m_context.openFileOutput(strFileName, Context.MODE_PRIVATE);
            byte [] bytes = strMessage.getBytes();
            fout.write(bytes);
            fout.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    } 
    /**
     * Reads the whole file in one read sized by available() and decodes it as UTF-8. Returns an
     * empty string when the file is missing, empty or unreadable.
     */
    public String ReadFileData(String strFileName){
        String strResult="";
        try{
            FileInputStream fin = m_context.openFileInput(strFileName);
            int iLen = fin.available();
            if(iLen>0)
            {
            	String strLog = "BrideraLicence: ReadFileData, iLen = "+iLen;
                Log.e("bridera",strLog);
            	byte [] buffer = new byte[iLen];
                fin.read(buffer);       
                strResult = EncodingUtils.getString(buffer, "UTF-8");
                strLog = "BrideraLicence: ReadFileData, strResult = "+strResult;
                Log.e("bridera",strLog);
            }
            fin.close();  
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return strResult;
    }
    /**
     * A new licence is needed when the native layer reports 0 for either existence or validity.
     */
    public boolean isNeedGetNewLicence(){
    	return isLicenceExist()==0||isLicenceValid()==0;
    }
}
