/*
 * Owns one process-wide RCS useragent for Wi-Fi calling and offers phonebook lookups to the rest
 * of the app. The constructor runs a one-time static setup: it registers the alarm receiver,
 * initialises the RCS engine and fetches the alarm and power services. setEnabled(true) builds the
 * working directory, copies configuration assets, creates and configures the useragent and starts
 * RCSService; setEnabled(false) stops the service and destroys the useragent. A state listener
 * rebroadcasts every useragent state change and, on Android M and later, schedules the
 * re-registration alarm and holds a partial wake lock while registration is under way. All state
 * is static, so every instance shares one useragent.
 */
package fi.dormeza.vowifi.application.engine;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import fi.dormeza.rcssdk.IRcsUseragentState;
import fi.dormeza.rcssdk.RcsAutoconfiguration;
import fi.dormeza.rcssdk.RcsEngine;
import fi.dormeza.rcssdk.RcsSettings;
import fi.dormeza.rcssdk.RcsUseragent;
import fi.dormeza.rcssdk.utils.RcsFields;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.settings.EngineConfig;
import fi.dormeza.vowifi.application.utils.ContactInfo;
import fi.dormeza.vowifi.application.utils.NetworkUtils;

import ir.mci.vowifi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

/**
 * Creating any instance triggers the one-time static setup, and setEnabled drives the Module state
 * through setState.
 */
public class VoWifiEngine extends Module {

    /**
     * Application context; while it is null, the one-time setup in the constructor has not yet
     * run.
     */
    private static Context context = null;

    private static RcsUseragent useragent = null;

    private static AlarmManager alarmManager;
    private static PendingIntent alarmIntent;
    private static PowerManager powerManager;
    private static PowerManager.WakeLock registrationWakeLock = null;

    /**
     * Becomes true only in setEnabled when an SMS over IP service centre is configured, and
     * nothing in this class resets it to false, even when the useragent is destroyed.
     */
    private static boolean imsiSet = false;

    /**
     * Fired by the alarm that the state listener schedules just before the registration expires.
     */
    private static BroadcastReceiver registrationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-registers only while already registered, and takes a partial wake lock so the
            // device stays awake until the listener sees REGISTERED again and releases it.
            if (useragent != null && useragent.getRegistrationState() == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED) {
                useragent.register();
                if (registrationWakeLock == null) {
                    registrationWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RegistrationWakelock");
                    registrationWakeLock.acquire();
                }
            }
        }
    };

    /**
     * Every callback is rebroadcast with its state, registration state and failure reason, and
     * registration failures with a non-zero reason are logged. Alarm and wake-lock handling runs
     * only on Android M and later, so on older versions no alarm is set and the receiver is never
     * triggered.
     */
    private static IRcsUseragentState useragentStateListener = new IRcsUseragentState() {
        @Override
        public void onStateChanged(RcsUseragent.State state, RcsUseragent.RegistrationState registrationState, int failureReason) {
            Intent intent = new Intent("fi.dormeza.rcs.SERVICE_STATE_CHANGED");
            intent.putExtra("USERAGENT_STATE", state);
            intent.putExtra("REGISTRATION_STATE", registrationState);
            intent.putExtra("FAILURE_REASON", failureReason);

            context.getApplicationContext().sendBroadcast(intent);

            // Log failure
            if (registrationState == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_FAILED && failureReason != 0) {
                AnalyticsLogger.logRegistrationError(failureReason);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean registered = state == RcsUseragent.State.USERAGENT_STATE_CONNECTED && registrationState == RcsUseragent.RegistrationState.USERAGENT_REGISTRATION_STATE_REGISTERED;
                if (registered) {
                    Date nextRegistration = useragent.getNextRegistration();
                    // The alarm fires 10000 ms before the next registration is due; if the next
                    // registration is due at 12:00:00, the receiver runs at 11:59:50.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRegistration.getTime() - 10000, alarmIntent);
                    if (registrationWakeLock != null) {
                        registrationWakeLock.release();
                        registrationWakeLock = null;
                    }

                    // Notify first time registration shown to user.
                    if (!AppPreferences.getBoolean("FirstWiFiRegistrationCompleted", false)) {
                        // Check active method is VPS and the network check passes
                        if (ModuleManager.getService().activeMethod == ConnectionMethod.CallMethod.CALL_METHOD_VPS &&
                                NetworkUtils.isSignalAboveMinimum(context)) {
                            // The preference flag is set only after the alert is sent, so the
                            // alert shows at most once and is retried on later registrations until
                            // the VPS method and the signal check both pass.
                            AlertIntentKeys.sendAlert(AlertIntentKeys.FIRST_WIFI_REGISTRATION);
                            AppPreferences.setBoolean("FirstWiFiRegistrationCompleted", true);
                        }
                    }

                    // Runs on every successful registration, including each re-registration
                    // triggered by the alarm.
                    ModuleManager.setFrameworkEnabled(false);

                } else if (state == RcsUseragent.State.USERAGENT_STATE_DISABLED || state == RcsUseragent.State.USERAGENT_STATE_UNCONFIGURED) {
                    if (registrationWakeLock != null) {
                        registrationWakeLock.release();
                        registrationWakeLock = null;
                    }
                    // A disabled or unconfigured useragent must not be re-registered, so any
                    // pending alarm is dropped.
                    alarmManager.cancel(alarmIntent);

                } else {
                    // Any other state counts as registration in progress: hold the wake lock until
                    // it reaches REGISTERED or is disabled, and drop the old alarm, which a later
                    // REGISTERED callback schedules again.
                    if (registrationWakeLock == null) {
                        registrationWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RegistrationWakelock");
                        registrationWakeLock.acquire();
                    }
                    alarmManager.cancel(alarmIntent);
                }
            }
        }
    };

    public VoWifiEngine() {
        // The static context acts as the guard, so receiver registration, engine init and
        // CallEngine.init run once per process however many instances are created.
        if (context == null) {
            context = RcsApplication.getAppContext();
            IntentFilter filter = new IntentFilter();
            filter.addAction("fi.dormeza.vowifi.application.engine.ALARM_ACTION");
            context.registerReceiver(registrationReceiver, filter);

            RcsEngine.rcsInit();

            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("fi.dormeza.vowifi.application.engine.ALARM_ACTION");
            // Request code 0 with the same action yields the same PendingIntent each time, so the
            // set and cancel calls in the listener and in setEnabled all target one alarm.
            alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            CallEngine.init();
        }
    }

    /**
     * Resolves a number to a ContactInfo: an empty number becomes the anonymous caller label, and
     * otherwise only the first PhoneLookup match supplies name, contact id and photo URI.
     */
    public static ContactInfo lookupContact(String number) {
        if (number.isEmpty()) {
            return new ContactInfo(context.getString(R.string.ip_call_callerid_anonymous));
        } else if (context == null) {
            return new ContactInfo(number);
        } else {
            Cursor phones = null;
            try {
                Uri phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
                String[] projection = { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };

                phones = context.getContentResolver().query(phoneUri, projection, null, null, null);
                // No match, a null cursor or any exception all give a ContactInfo that carries
                // only the number.
                if (phones != null && phones.moveToFirst()) {
                    long contactId = phones.getLong(phones.getColumnIndex(ContactsContract.PhoneLookup._ID));
                    Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                    String name = phones.getString(phones.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    return new ContactInfo(number, name, contactId, photoUri);
                } else {
                    return new ContactInfo(number);
                }

            } catch (Exception e) {
                return new ContactInfo(number);

            } finally {
                // Runs on every return path, including the early returns inside the try block.
                if (phones != null) {
                    phones.close();
                }
            }
        }
    }

    /**
     * Copies the asset into dir only when no file of that name exists there, so files already in
     * the working directory are kept across enables; the data goes through a 1024-byte buffer
     * until read returns -1.
     */
    private static void copyAssetIfMissing(String dir, String file) {
        String filePath = dir + File.separator + file;
        File appFile = new File(filePath);
        if (!appFile.exists()) {
            try {
                appFile.createNewFile();
                InputStream in = context.getAssets().open(file);
                OutputStream out = new FileOutputStream(filePath);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.flush();
                out.close();

            } catch (IOException ioex) {
            }
        }
    }

    /**
     * Warning: useragent may be null on some conditions!
     * @return useragent or null
     */
    public static RcsUseragent getUseragent() {
        return useragent;
    }

    public static boolean isImsiSet() {
        return imsiSet;
    }

    /**
     * Returns one entry per distinct normalised number, sorted by display number; with no context
     * the list is empty.
     */
    public static ArrayList<ContactInfo> getPhonebookContacts() {
        Cursor cursor = null;
        ArrayList<ContactInfo> contacts = new ArrayList<>();
        HashSet<String> numbers = new HashSet<>();

        if (context != null) {
            try {
                cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
                // Any exception, including a null cursor, ends the loop and keeps the contacts
                // gathered so far.
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    // Keeps only digits and plus signs, so "+1 (555) 010-2000" becomes
                    // "+15550102000".
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("[^+0-9]", "");
                    long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

                    // Duplicates are detected after normalisation, so the first row with a given
                    // number wins and later rows with other names are dropped.
                    if (!numbers.contains(number)) {
                        numbers.add(number);
                        contacts.add(new ContactInfo(number, name, contactId, photoUri));
                    }
                }

            } catch (Exception e) {
                // No phonebook contacts.

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Sort by display number
        Collections.sort(contacts, new Comparator<ContactInfo>() {
            @Override
            public int compare(ContactInfo contact1, ContactInfo contact2) {
                return contact1.getDisplayNumber().compareTo(contact2.getDisplayNumber());
            }
        });

        return contacts;
    }

    /**
     * Enabling builds the useragent only when none exists, so repeated calls reuse it; disabling
     * tears it down only if one exists. Either way the Module state is updated last.
     */
    @Override
    public final void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        if (isEnabled) {
            if (useragent == null) {
                if (context != null) {
                    // Get product name from string resources.
                    String productName = RcsApplication.getAppContext().getResources().getString(R.string.product_name);

                    // Generate and create working directory within private directory of application.
                    String workingDir = context.getFilesDir().getPath();
                    // A non-null IMSI gives each SIM its own subdirectory under the app files dir,
                    // keeping separate settings per SIM; with no IMSI the files dir itself is
                    // used.
                    String imsi = SimEngine.getImsi();
                    if (imsi != null) {
                        workingDir += File.separator + imsi;
                    }
                    File workingDirFile = new File(workingDir);
                    if (!workingDirFile.exists()) {
                        workingDirFile.mkdirs();
                    }

                    // Set download directory to "files"
                    String canonicalDownloadDir = workingDir + File.separator + "files";

                    // Check if external storage is available and writable
                    int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    boolean writeGranted = (result == PackageManager.PERMISSION_GRANTED);
                    boolean isExternalStorageWritable = writeGranted && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

                    // If external storage is available and writable, create and set download directory.
                    String downloadDir = null;
                    if (isExternalStorageWritable) {
                        String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                        // Strips everything but letters and digits from the product name, so
                        // "Wi-Fi Call" gives the folder name "WiFiCall".
                        String appName = productName.replaceAll("[^A-Za-z0-9]", "");
                        downloadDir = externalDir + File.separator + appName;
                        File externalFile = new File(downloadDir + File.separator);
                        if (!externalFile.exists() || !externalFile.isDirectory()) {
                            if (externalFile.mkdir()) {
                                externalFile.setWritable(true);
                            }
                        }
                        // If the external folder could not be made, the download directory falls
                        // back to the private "files" folder below.
                        if (!externalFile.exists()) {
                            // Failed to create external storage folder
                            downloadDir = null;
                        }
                    }

                    // If no download directory, create and set to "files"
                    if (downloadDir == null) {
                        new File(canonicalDownloadDir).mkdirs();
                        downloadDir = canonicalDownloadDir;
                    }

                    // These copies are placed in the working directory before the useragent is
                    // created on that directory.
                    copyAssetIfMissing(workingDir, "settings.xml");
                    copyAssetIfMissing(workingDir, "codecs.xml");
                    copyAssetIfMissing(workingDir, "configure.xml");

                    useragent = new RcsUseragent(workingDir);

                    useragent.setEnabled(false);

                    // Configuration profile
                    RcsAutoconfiguration.RcsProfile profile = EngineConfig.getConfigProfile();
                    // The profile is written only when it differs from the one the useragent
                    // already holds.
                    if (useragent.getConfigurationProfile() != profile) {
                        useragent.setConfigurationProfile(profile);
                    }

                    RcsSettings settings = useragent.mSettings;
                    settings.setValue(2037, productName);
                    settings.setValue(2038, "1.0.1804.56");
                    settings.setValue(2021, downloadDir);
                    settings.setValue(2006, 1);
                    settings.setValue(2025, 1);
                    settings.setValue(2030, 7000);
                    settings.setValue(2019, 1);
                    settings.setValue(2013, 5);
                    settings.setValue(2051, 0);
                    settings.setValue(2044, 1);

                    // The feature set stays RCS_FEATURE_ALL (-1) unless an SMS over IP service centre
                    // is configured. Only that case sets the centre value and marks imsiSet as true.
                    int features = RcsUseragent.Features.RCS_FEATURE_ALL;
                    String smsOverIpServiceCenter = EngineConfig.getSmsOverIpServiceCenter();
                    if (!smsOverIpServiceCenter.isEmpty()) {
                        features = 266240;
                        settings.setValue(2052, smsOverIpServiceCenter);
                        imsiSet = true;
                    }
                    useragent.mFeatures.set(features);

                    // Only an already-configured useragent has a current configuration to change;
                    // the edited fields are pushed back through updateConfiguration.
                    if (useragent.isConfigured()) {
                        RcsFields current = useragent.mConfiguration.getCurrent();
                        current.setValue(4063, "1");
                        useragent.updateConfiguration(current);
                    }

                    useragent.mFeatures.toString();

                    // The listener is attached only after all settings are applied, so state
                    // broadcasts start from the configured useragent.
                    useragent.addListener(useragentStateListener);

                    // CallEngine and CallNotifications get the same instance and are cleared again
                    // when the module is disabled.
                    CallEngine.setUseragent(useragent);
                    CallNotifications.setUseragent(useragent);
                }

                // Reached whenever no useragent existed on entry; RCSService is started after the
                // useragent is set up.
                Intent rcsIntent = new Intent(context, RCSService.class);
                context.startService(rcsIntent);
            }

            setState(ModuleState.ENABLED);

        } else {
            if (useragent != null) {
                Intent rcsIntent = new Intent(context, RCSService.class);
                context.stopService(rcsIntent);

                assert useragent != null;
                // Dropping the alarm first stops the receiver from calling register on a useragent
                // that is being destroyed.
                alarmManager.cancel(alarmIntent);
                if (useragent.isEnabled()) {
                    useragent.setEnabled(false);
                }

                // References held by the call classes and the listener are removed before destroy,
                // so none of them is left using the destroyed instance.
                CallNotifications.setUseragent(null);
                CallEngine.setUseragent(null);

                useragent.removeListener(useragentStateListener);

                useragent.destroy();
                useragent = null;
            }

            setState(ModuleState.DISABLED);
        }
    }
}
