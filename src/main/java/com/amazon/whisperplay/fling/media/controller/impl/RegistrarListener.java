/*
 * Watches registrar events and reports remote devices that offer the given service id to
 * WhisperplayControllerAdaptor, as added or removed. The local device is ignored in both
 * directions, and discovery and search completion are only logged.
 */
package com.amazon.whisperplay.fling.media.controller.impl;

import android.util.Log;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TProcessor;

class RegistrarListener extends DefaultCallback implements RegistrarCb.Iface {

	private static final String TAG = "RegistrarListener";
	

    /**
     * This field is static, so every instance compares against the id given to the most recently
     * constructed one.
     */
    private static String mServiceId;
    
    
    RegistrarListener(String aServiceId) {
    	super();
    	mServiceId = aServiceId;
	}


    @Override
    public TProcessor createProcessor() {

        Log.d(TAG, "RegistrarCb: create processor");

        // Wraps this object in the RegistrarCb processor so incoming registrar messages are sent
        // to the methods below.
        return new RegistrarCb.Processor<RegistrarCb.Iface>(this);
    }

	@Override
	public void discoveryComplete(String adapter) {

        Log.d(TAG, "RegistrarCb: discovery complete");

	}
	
	@Override
	public void searchComplete(String sid) {
        Log.d(TAG, "RegistrarCb: search complete entered");
        
    }
	
	@Override
    public Object getProcessorImpl() {
        return this;
    }


    @Override
    public void serviceAdded(Device wpdevice, Description desc,
			String adapter) {

    	if (WhisperLinkUtil.isLocalDevice(wpdevice)) {
            // skip adding the local device!
            return;
        }
        
        
        // An addition is reported only when the service id matches and the adapter is not tcomm;
        // the same service seen on any other adapter is reported.
        if (desc.getSid().equals(mServiceId) && !adapter.equals("tcomm")) {

            Log.d(TAG, "RegistrarCb: service added - " + wpdevice.getUuid() + " [" + adapter + "]");

            WhisperplayControllerAdaptor.deviceAdded(wpdevice);
        }
	}
    
    
    @Override
    public void serviceRemoved(Device wpdevice, Description desc,
    		String adapter) {
    
    	if (WhisperLinkUtil.isLocalDevice(wpdevice)) {
            // skip removing the local device!
            return;
        }
        // Removals are matched on service id alone, with no adapter filter, and the log lists the
        // routes the device still has.
        if (desc.getSid().equals(mServiceId)) {
			
            Log.d(TAG, "RegistrarCb: route removed - " + wpdevice.getUuid() + " [" + adapter + "] remain routes"  + wpdevice.getRoutes().toString());

            WhisperplayControllerAdaptor.deviceRemoved(wpdevice);
        }
    }


}
