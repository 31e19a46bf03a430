/*
 * Receives battery-change broadcasts, translates Android's status and plug constants into its own
 * small codes, and keeps the latest values in static fields shared by every instance. It then
 * passes level, scale, voltage, status and plug code to Native.SetBatInfo.
 */
package com.bridera.navi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.bridera.jni.Native;

class BatBroadcastReceiver extends BroadcastReceiver 
{ 
 
 /**
  * Latest values, overwritten by each broadcast; a missing extra leaves 0.
  */
 public static int status;
 public static int plugged;
 public static int health;
 public static int scale;
 public static int level;
 public static int voltage;
 
  
 @Override 
 public void onReceive(Context context, Intent intent) 
 { 
  String action = intent.getAction(); 
  if (Intent.ACTION_BATTERY_CHANGED.equals(action)) 
  { 
   int intstatus=intent.getIntExtra(BatteryManager.EXTRA_STATUS,0);
   // Maps to 1 charging, 2 discharging, 3 not charging, 4 full; an unknown status or a missing
   // extra becomes 0.
   switch(intstatus)
   {
   	case BatteryManager.BATTERY_STATUS_CHARGING:
   		status = 1;//SENSOR_TYPE_BATTERY_STATUS_CHARGING;
   		break;
   	case BatteryManager.BATTERY_STATUS_DISCHARGING:
   		status = 2;//SENSOR_TYPE_BATTERY_STATUS_DISCHARGING;
   		break;
   	case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
   		status = 3;//SENSOR_TYPE_BATTERY_STATUS_NOT_CHARGING;
   		break;
   	case BatteryManager.BATTERY_STATUS_FULL:
   		status = 4;//SENSOR_TYPE_BATTERY_STATUS_FULL;
   		break;
   	default:
   		status = 0;//SENSOR_TYPE_BATTERY_STATUS_UNKNOWN;
   		break;
   }
   intstatus=intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,0);
   // AC becomes 1 and USB 2; unplugged, any other source, or a missing extra becomes 0.
   switch(intstatus)
   {
   	  case BatteryManager.BATTERY_PLUGGED_AC:
		  plugged = 1;//SENSOR_TYPE_BATTERY_PLUGGED_AC;
		  break;
	  case BatteryManager.BATTERY_PLUGGED_USB:
		  plugged = 2;//SENSOR_TYPE_BATTERY_PLUGGED_USB;
		  break;
	  default:
		  plugged = 0;//SENSOR_TYPE_BATTERY_PLUGGED_NONE;
		  break;
   }
   health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH,0);
   // Raw values are passed on; the charge fraction is level divided by scale, for example 45 of
   // 100.
   level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
   scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
   voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
   Native.SetBatInfo(level,scale,voltage,status,plugged);
  }
 } 
}
