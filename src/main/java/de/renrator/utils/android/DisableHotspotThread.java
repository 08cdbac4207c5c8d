/*
 * Turns off the device's Wi-Fi hotspot through the EMDK profile service when the access point
 * reports state 13. The run opens the EMDK manager, which answers asynchronously, then blocks on a
 * semaphore until the listener has stored the EMDK and profile managers. It then submits a profile
 * XML that sets Hotspot and ToggleHotspot to 0 and logs any errors the result reports. A static
 * flag lets only one run proceed at a time across all instances, and the managers are released at
 * the end whatever happened.
 */
package de.renrator.utils.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Xml;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.ProfileManager;

import de.renrator.InternalDev;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Disables the Wi-Fi hotspot on devices supporting the Symbol EMDK.
 */
public class DisableHotspotThread extends Thread {
	
	EMDKManager emdkManager = null;
	ProfileManager profileManager = null;
	private Context context = null;
	/**
	 * Static, so it is shared by every instance: a second thread started while one is running
	 * returns at once from run without doing anything.
	 */
	private static final AtomicBoolean running = new AtomicBoolean();
	
	public DisableHotspotThread(Context context){
		this.context = context;
	}
	
	@Override
	public void run(){
		
		// The flag is cleared only at the very end of run, after cleanup, so overlapping calls are
		// ignored rather than queued.
		if(!running.compareAndSet(false, true)) return;
		
		InternalDev.devLog("DisableHotspotThread. STARTED");
		
		try{
			WifiManager mngr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if(mngr != null){
				// The state getter is looked up by reflection; if it is absent, the exception
				// falls to the catch below and only cleanup runs.
				Method m = mngr.getClass().getMethod("getWifiApState");
				int wifiState = (Integer)m.invoke(mngr);
				InternalDev.devLog("WifiApState = " + wifiState);
				// 13 = hotspot enabled
				if (wifiState == 13) {
					// This call returns before the managers are ready; they arrive later in
					// onOpened, which is why the semaphore is acquired next.
					EMDKResults results = EMDKManager.getEMDKManager(context, emdkListener);
					if(results.statusCode == EMDKResults.STATUS_CODE.SUCCESS){
						
						// make sure that emdkListener initalizes EMDKManager and ProfileManager
						semaphore.acquire();
						
						if(profileManager != null){
							String[] modifyData = new String[1];
							
							  modifyData[0] =
								    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" 
								    + "<characteristic type=\"Profile\">" 
								            + "<parm name=\"ProfileName\" value=\"WifiProfile-1\"/>" 
								            + "<characteristic version=\"8.1\" type=\"Wi-Fi\">\n" 
								            + "<characteristic type=\"HotspotConfiguration\">\n" 
								            + "<parm name=\"Hotspot\" value=\"0\" />\n" 
								            + "<parm name=\"ToggleHotspot\" value=\"0\" />\n" 
								            + "</characteristic>" 
								    + "</characteristic>" 
								    + "</characteristic>";
							  
							// Only a CHECK_XML status leads to parsing the status string; other
							// status codes are not examined.
							results = profileManager.processProfile("WifiProfile-1", ProfileManager.PROFILE_FLAG.SET, modifyData);
							if(results.statusCode == EMDKResults.STATUS_CODE.CHECK_XML){
								
								if(!isXmlResultOk(results.getStatusString()))
									InternalDev.devLog("DisableHotspotThread. Profile not applied: " + results.getStatusString());
							}
							
						}
					}
				}
			}
			
		}catch(Exception e){ InternalDev.devLog(e); }
		
		
		// Runs whether or not the block above threw, so a manager opened by onOpened is always
		// released here.
		try{
			if(profileManager != null) profileManager = null;
			if(emdkManager != null){
				emdkManager.release();
				emdkManager = null;
			}
		}catch(Exception e){ InternalDev.devLog(e); } 
		
		InternalDev.devLog("DisableHotspotThread. COMPLETED");
		running.set(false);
	}
	
	/**
	 * Starts with zero permits, so acquire in run waits until onOpened releases one.
	 */
	final Semaphore semaphore = new Semaphore(0, true);
	private final EMDKManager.EMDKListener emdkListener = new EMDKManager.EMDKListener() {
		@Override
		public void onOpened(EMDKManager emdkManager) {
			 DisableHotspotThread.this.emdkManager = emdkManager;
			 profileManager = (ProfileManager) DisableHotspotThread.this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.PROFILE);
			 // notify another thread, that the Managers are already initalized
			 semaphore.release();
		}
		@Override
		public void onClosed() {
			 // The cleanup in run checks emdkManager for null again, so a release here is not
			 // repeated there.
			 if (DisableHotspotThread.this.emdkManager != null) {
				 DisableHotspotThread.this.emdkManager.release();
				 DisableHotspotThread.this.emdkManager = null;
			 }
		}
	};
	
	
    /**
     * Returns false on the first start tag named parm-error or characteristic-error, or on any
     * parse failure, and true once the document ends without either.
     */
    private static boolean isXmlResultOk(String data)
    {

    	try{
		    XmlPullParser parser = Xml.newPullParser();
		    parser.setInput(new StringReader(data));
	        int eventType;
	
	        try
	        {
	            eventType = parser.getEventType();
	
	            while (eventType != XmlPullParser.END_DOCUMENT)
	            {
	                // Only used under START_TAG, where the parser has a tag name.
	                String name = parser.getName();
	                switch (eventType)
	                {
		                case XmlPullParser.START_TAG:
		                    if (name.equals("parm-error")) 
		                    {
		                        return false;
		
		                    }
		                    else if (name.equals("characteristic-error"))
		                    {
		                        return false;
		                    }   
		                    break;	
	                }	                	                
	                eventType = parser.next();
	            }
	        }
	        catch (Exception e)
	        {
	            InternalDev.devLog(e);
	            return false;
	        }
    	}catch(XmlPullParserException e){
    		InternalDev.devLog(e);
    		return false;
    	}

        return true;

    }
}
