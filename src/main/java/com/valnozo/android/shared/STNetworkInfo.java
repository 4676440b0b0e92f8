/*
 * Takes a one-time snapshot of the device's network state when constructed. The operator name and
 * roaming state come from the telephony service, and the connection type comes from the active
 * network. The getters only return these stored values, so a new instance is needed to see later
 * changes.
 */
package com.valnozo.android.shared;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class STNetworkInfo {

	private boolean roaming;
	private boolean mobile;
	private boolean wifi;
	private String networkOperatorName;
	
	private Context context;
	
	/*
	 * Reads the network operator name and roaming state from the telephony service,
	 * and whether the active connection is mobile or wifi.
	 */
	public STNetworkInfo(Context passedContext) {
		
		this.context = passedContext;
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Without a telephony service, roaming stays false and the operator name stays null.
		if(tm != null){
			String networkOperatorName = tm.getNetworkOperatorName();
			if(networkOperatorName != null){
				this.networkOperatorName = networkOperatorName;
			}
			if(tm.isNetworkRoaming()){
				roaming = true;
			}else{
				roaming = false;
			}
		}

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no connected active network, mobile and wifi both stay false; a connected network
		// of another type also leaves both false, and at most one of them is ever true.
		if (info != null) {
			if (info.isConnected()) {
				if(info.getType() == ConnectivityManager.TYPE_MOBILE){
					mobile = true;
				}else{
					mobile = false;
				}

				if(info.getType() == ConnectivityManager.TYPE_WIFI){
					wifi = true;
				}else{
					wifi = false;
				}
            }
        }
	}

	public boolean isRoaming() {
		return roaming;
	}

	public boolean isWifi() {
		return wifi;
	}

	public boolean isMobile() {
		return mobile;
	}

	public String getNetworkOperatorName() {
		return networkOperatorName;
	}
	
	
}
