/*
 * Maps Android runtime permission names to enum constants, each flagged critical or not, and
 * reports which permissions from a configuration-dependent required subset the app still lacks.
 * getMissingPermissions builds that subset from EngineConfig on its first call. It checks each
 * entry with ContextCompat against the application context and returns the missing permission
 * strings, or null when all are granted.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.pm.PackageManager;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.engine.AutoconfigManager;
import fi.dormeza.vowifi.application.settings.EngineConfig;

import java.util.HashSet;
import java.util.Iterator;

public enum AppPermission
{
    READ_CALENDAR(false, "android.permission.READ_CALENDAR"),
    WRITE_CALEÎDAR(false, "android.permission.WRITE_CALENDAR"),
    CAMERA(false, "android.permission.CAMERA"),
    READ_CONTACTS(true, "android.permission.READ_CONTACTS"),
    WRITE_CONTACTS(false, "android.permission.WRITE_CONTACTS"),
    GET_ACCOUNTS(false, "android.permission.GET_ACCOUNTS"),
    ACCESS_FINE_LOCATION(true, "android.permission.ACCESS_FINE_LOCATION"),
    ACCESS_COARSE_LOCATION(true, "android.permission.ACCESS_COARSE_LOCATION"),
    READ_PHONE_STATE(true, "android.permission.READ_PHONE_STATE"),
    CALL_PHONE(false, "android.permission.CALL_PHONE"),
    READ_CALL_LOG(false, "android.permission.READ_CALL_LOG"),
    WRITE_CALL_LOG(false, "android.permission.WRITE_CALL_LOG"),
    ADD_VOICEMAIL(false, "com.android.voicemail.permission.ADD_VOICEMAIL"),
    USE_SIP(true, "android.permission.USE_SIP"),
    PROCESS_OUTGOING_CALLS(true, "android.permission.PROCESS_OUTGOING_CALLS"),
    BODY_SENSORS(false, "android.permission.BODY_SENSORS"),
    SEND_SMS(false, "android.permission.SEND_SMS"),
    RECEIVE_SMS(true, "android.permission.RECEIVE_SMS"),
    READ_SMS(false, "android.permission.READ_SMS"),
    RECEIVE_WAP_PUSH(false, "android.permission.RECEIVE_WAP_PUSH"),
    RECEIVE_MMS(false, "android.permission.RECEIVE_MMS"),
    READ_EXTERNAL_STORAGE(false, "android.permission.READ_EXTERNAL_STORAGE"),
    WRITE_EXTERNAL_STORAGE(true, "android.permission.WRITE_EXTERNAL_STORAGE"),
    RECORD_AUDIO(true, "android.permission.RECORD_AUDIO");

    /**
     * Built lazily by the first getMissingPermissions call and reused afterwards, so the
     * EngineConfig values read at that moment decide the set for the rest of the process.
     */
    private static HashSet<AppPermission> requiredPermissions;
    public final boolean critical;
    public final String permissionName;
    
    private AppPermission(boolean critical, String permissionName)
    {
      this.critical = critical;
      this.permissionName = permissionName;
    }
    
    public static String[] getMissingPermissions()
    {
    	HashSet<Object> grantedSet = new HashSet<Object>();
    	HashSet<Object> missingSet = new HashSet<Object>();
    	HashSet<Object> criticalSet = new HashSet<Object>();
    	Iterator iterator = null;
    	Object[] names = null;
    	// Only constants added in this block are ever checked; ones never added here, such as
    	// CAMERA or USE_SIP, play no part in the result.
    	if (requiredPermissions == null) {
    		requiredPermissions = new HashSet<AppPermission>();
    	    requiredPermissions.add(READ_CONTACTS);
    	    requiredPermissions.add(WRITE_CONTACTS);
    	    requiredPermissions.add(GET_ACCOUNTS);
    	    // Location permissions are required only for a non-zero location mode; mode 0 leaves
    	    // both out.
    	    if (EngineConfig.getLocationMode() != 0) {
    	    	requiredPermissions.add(ACCESS_FINE_LOCATION);
    	    	requiredPermissions.add(ACCESS_COARSE_LOCATION);
    	    }
    	    requiredPermissions.add(READ_PHONE_STATE);
    	    requiredPermissions.add(CALL_PHONE);
    	    requiredPermissions.add(PROCESS_OUTGOING_CALLS);
    	    // RECEIVE_SMS is required only when an OTP profile other than NONE is configured.
    	    if (EngineConfig.getOtpMode() != AutoconfigManager.ProfileId.NONE) {
    	    	requiredPermissions.add(RECEIVE_SMS);
    	    }
    	    // The storage pair is required if filename input is shown or a non-empty SMS-over-IP
    	    // service center is configured.
    	    if ((EngineConfig.isShowFilenameInput()) || (!EngineConfig.getSmsOverIpServiceCenter().isEmpty())) {
    	    	requiredPermissions.add(READ_EXTERNAL_STORAGE);
    	        requiredPermissions.add(WRITE_EXTERNAL_STORAGE);
    	    }
    	    
    	    requiredPermissions.add(RECORD_AUDIO);
    	}
    	
    	iterator = requiredPermissions.iterator();
    	while (iterator.hasNext())
    	{	
    		AppPermission permission = (AppPermission)iterator.next();
    		// Only an exact PERMISSION_GRANTED result counts as granted; any other result puts the
    		// permission in the missing set.
    		boolean permitted = android.support.v4.content.ContextCompat.checkSelfPermission(RcsApplication.getAppContext(), permission.permissionName) == PackageManager.PERMISSION_GRANTED;
    		
    		if (permitted) {
    			grantedSet.add(permission);
    		} else {
    			missingSet.add(permission);
    			if (permission.critical) {
    				criticalSet.add(permission);
    			}
    		}
    		
    	}
    	
    	names = new String[missingSet.size()];
    	// Returns null rather than an empty array when everything is granted, so callers must
    	// null-check.
    	if (missingSet.size() == 0) {
    		return null;
    	}
    	
    	// Names come out in HashSet iteration order of missingSet, not in enum declaration order;
    	// each index reads the same unchanged set, so the order is consistent within one call.
    	for (int i = 0; i < names.length; i++)
    	{
    		names[i] = ((AppPermission)missingSet.toArray()[i]).permissionName;
    		
    	}
    	return (String[])names;	
    }
}
