/*
 * Decides which SIM card the client uses and whether setup can go on. SIM details are read from
 * the telephony services into a static per-slot map. On API 22 and later they are read per slot
 * through the subscription service; on older platforms, and as a fallback, they come from the
 * default SIM at slot 0. reset() runs that map through a fixed chain of checks to reach one
 * SimEngineState and module state, and getPage() turns that state into a setup-wizard page.
 * setEnabled() registers a broadcast receiver that re-reads the SIM data and runs reset() whenever
 * the SIM state changes. The static getters give the chosen SIM's values only in primary device
 * mode.
 */
package fi.dormeza.vowifi.application.engine;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Pair;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;
import fi.dormeza.vowifi.application.setupwizard.SetupWizardActivity;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.settings.EngineConfig;

import ir.mci.vowifi.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Engine component handling SIM card
 * 
 */
public final class SimEngine extends Module  {

	/**
	 * Static so the static SIM readers can use them; the constructor sets both, so a SimEngine
	 * must be built before any SIM is read.
	 */
	private static TelephonyManager telephonyManager;
	/**
	 * Stays null below API 22, so every use of it is guarded by an SDK version check.
	 */
	private static SubscriptionManager subscriptionManager;

	/**
	 * The outcome of the last reset(): the error states, waiting for SIM data, a choice between
	 * SIMs, a SIM swap in progress, or ready.
	 */
	private enum SimEngineState {
		SIM_ENGINE_ERROR_NO_TELEPHONY_SUPPORT,
		SIM_ENGINE_ERROR_NO_SIM,
		SIM_ENGINE_ERROR_SIM_LOCKED,
		SIM_ENGINE_ERROR_INCORRECT_SIM,
		SIM_ENGINE_PENDING,
		SIM_ENGINE_MULTIPLE_CHOICE,
		SIM_ENGINE_READY,
		SIM_ENGINE_SIM_UPDATE
	}

	/**
	 * Null until reset() first decides a state, and again after the module is disabled; getPage()
	 * returns null while it is null.
	 */
	private static SimEngineState simEngineState;

	/**
	 * Snapshot of one SIM slot; the fields are filled field by field by updateSimInfo() or
	 * updateDefaultSim().
	 */
	private static final class SimInfo {

		int subscriptionId;
		String imsi;
		String imei;
		int mnc;
		int mcc;
		String number;
		int simState;
		boolean roaming;
		String countryIso;

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			String simStateString = "UNKNOWN";
			switch(simState) {
				case TelephonyManager.SIM_STATE_UNKNOWN: simStateString = "SIM_STATE_UNKNOWN"; break;
				case TelephonyManager.SIM_STATE_ABSENT: simStateString = "SIM_STATE_ABSENT"; break;
				case TelephonyManager.SIM_STATE_PIN_REQUIRED: simStateString = "SIM_STATE_PIN_REQUIRED"; break;
				case TelephonyManager.SIM_STATE_PUK_REQUIRED: simStateString = "SIM_STATE_PUK_REQUIRED"; break;
				case TelephonyManager.SIM_STATE_NETWORK_LOCKED: simStateString = "SIM_STATE_NETWORK_LOCKED"; break;
				case TelephonyManager.SIM_STATE_READY: simStateString = "SIM_STATE_READY"; break;
				case TelephonyManager.SIM_STATE_NOT_READY: simStateString = "SIM_STATE_NOT_READY"; break;
				case TelephonyManager.SIM_STATE_PERM_DISABLED: simStateString = "SIM_STATE_PERM_DISABLED"; break;
				case TelephonyManager.SIM_STATE_CARD_IO_ERROR: simStateString = "SIM_STATE_CARD_IO_ERROR"; break;
			}
			builder.append("Id " + subscriptionId + "\n");
			builder.append("State " + simStateString + "\n");
			builder.append("MCC " + mcc + "\n");
			builder.append("MNC " + mnc + "\n");
			builder.append("NUMBER " + number + "\n");
			builder.append("IMSI " + imsi + "\n");
			builder.append("IMEI " + imei + "\n");
			builder.append("Roaming " + roaming + "\n");
			return builder.toString();
		}

	}

	/**
	 * Keyed by SIM slot index; updateDefaultSim() only ever uses key 0.
	 */
	private static HashMap<Integer, SimInfo> simInfoBySlot = new HashMap<Integer, SimInfo>();
	/**
	 * The SIM whose values the static getters report; it is set to null whenever reset() ends in
	 * an error state.
	 */
	private static SimInfo activeSim = null;
	/**
	 * Held only during SIM_ENGINE_SIM_UPDATE, until the delayed runnable in reset() makes it
	 * active.
	 */
	private static SimInfo pendingSim = null;
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	public SimEngine() {
		Context context = RcsApplication.getAppContext();
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			subscriptionManager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
		}
	}

	/**
	 * Builds the single close action that every error page offers; running it calls
	 * SetupWizardActivity.deactivateClient().
	 */
	private SetupPage.PageAction buildCloseOption(SetupPage page) {
		SetupPage.PageAction action = page.new PageAction();
		action.text = RcsApplication.getAppContext().getString(R.string.label_close);
		action.runnable = new Runnable() {
			@Override
			public void run() {
				SetupWizardActivity.deactivateClient();
			}
		};
		return action;
	}

	@Override
	public SetupPage getPage() {
		SetupPage page = null;
		if (simEngineState != null) {
			Context context = RcsApplication.getAppContext();
			final String appName = context.getString(R.string.app_name);
			final String operatorName = context.getString(R.string.operator_name);
			page = new SetupPage();

			switch(simEngineState) {
				case SIM_ENGINE_ERROR_NO_TELEPHONY_SUPPORT:
					page.title = context.getString(R.string.activation_sim_err_no_telephony_title);
					page.description = context.getString(R.string.activation_sim_err_no_telephony_description, appName);
					page.type = SetupPage.PageType.DEFAULT;
					page.primaryAction = buildCloseOption(page);
					break;

				case SIM_ENGINE_ERROR_NO_SIM:
					page.title = context.getString(R.string.activation_sim_err_no_sim_title);
					page.description = context.getString(R.string.activation_sim_err_no_sim_description, appName);
					page.type = SetupPage.PageType.DEFAULT;
					page.primaryAction = buildCloseOption(page);
					break;

				case SIM_ENGINE_ERROR_SIM_LOCKED:
					page.title = context.getString(R.string.activation_sim_err_sim_locked_title);
					page.description = context.getString(R.string.activation_sim_err_sim_locked_description);
					page.type = SetupPage.PageType.DEFAULT;
					page.primaryAction = buildCloseOption(page);
					break;

				case SIM_ENGINE_ERROR_INCORRECT_SIM:
					page.title = context.getString(R.string.activation_sim_err_incorrect_sim_title);
					page.description = context.getString(R.string.activation_sim_err_incorrect_sim_description, appName, operatorName);
					page.type = SetupPage.PageType.DEFAULT;
					page.primaryAction = buildCloseOption(page);
					break;

				// Both waiting states show a reading page with no actions; the next reset() or the
				// delayed swap moves the state on.
				case SIM_ENGINE_PENDING:
				case SIM_ENGINE_SIM_UPDATE:
					page.title = context.getString(R.string.activation_sim_reading_sim_title);
					page.description = context.getString(R.string.activation_sim_reading_sim_description);
					page.type = SetupPage.PageType.DEFAULT;
					break;

				case SIM_ENGINE_MULTIPLE_CHOICE:
					page.title = context.getString(R.string.activation_sim_select_sim_title);
					page.description = context.getString(R.string.activation_sim_select_sim_description);
					// Only the first two entries of simChoices are offered, even if reset() left
					// more SIMs in the list.
					final SimInfo simA = simChoices.get(0);
					final SimInfo simB = simChoices.get(1);
					SetupPage.PageAction secondaryAction = page.new PageAction();
					SetupPage.PageAction primaryAction = page.new PageAction();
					if (simA.number == null || simA.number.isEmpty()) {
						secondaryAction.text = context.getString(R.string.activation_sim_sim_a_default_name);
					} else {
						secondaryAction.text = simA.number;
					}
					if (simB.number == null || simB.number.isEmpty()) {
						primaryAction.text = context.getString(R.string.activation_sim_sim_b_default_name);
					} else {
						primaryAction.text = simB.number;
					}
					// Choosing a SIM stores its IMSI, so a later reset() with several SIMs finds
					// it through "ClientSelectedIMSI" and selects it again without asking.
					secondaryAction.runnable = new Runnable() {
						@Override
						public void run() {
							activeSim = simA;
							AppPreferences.setString("ClientSelectedIMSI", simA.imsi);
							simEngineState = SimEngineState.SIM_ENGINE_READY;
							setState(ModuleState.ENABLED);
							requestUiUpdate();
						}
					};
					primaryAction.runnable = new Runnable() {
						@Override
						public void run() {
							activeSim = simB;
							AppPreferences.setString("ClientSelectedIMSI", simB.imsi);
							simEngineState = SimEngineState.SIM_ENGINE_READY;
							setState(ModuleState.ENABLED);
							requestUiUpdate();
						}
					};
					page.primaryAction = primaryAction;
					page.secondaryAction = secondaryAction;
					break;

				case SIM_ENGINE_READY:
					return null;
			}
		}
		return page;
	}

	/**
	 * Non-null exactly while a receiver is registered; setEnabled() uses this to register at most
	 * once.
	 */
	BroadcastReceiver simStateReceiver = null;

	/**
	 * SIM data is refreshed before reset so the new state reflects the current slots. The receiver
	 * is registered at most once while the module is not disabled, and unregistered when it is; the
	 * last SIM state is then forgotten, so the next enable applies its state again.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Context context = RcsApplication.getAppContext();

		// Outside primary device mode no SIM data is read, and reset() enables the module straight
		// away.
		if (EngineConfig.isPrimaryDeviceMode()) {
			updateAllSims();
		}
		reset();

		if (state == ModuleState.DISABLED) {
			simEngineState = null;
			if (simStateReceiver != null) {
				context.unregisterReceiver(simStateReceiver);
				simStateReceiver = null;
			}
		} else {
			if (simStateReceiver == null) {
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.intent.action.SIM_STATE_CHANGED");
				simStateReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// A missing or negative "slot" extra falls back to re-reading every SIM;
						// for example, an extra of -1 calls updateAllSims().
						Bundle bundle = intent.getExtras();
						Integer simSlot = null;
						if (bundle != null) {
							simSlot = bundle.getInt("slot", -1);
						}

						if (simSlot == null || simSlot < 0) {
							updateAllSims();
						} else {
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
								updateSimInfo(simSlot);
							} else {
								updateDefaultSim();
							}
						}
						// The state is worked out again after each refresh, so a removed, locked
						// or swapped SIM changes the page and the active SIM.
						reset();
					}
				};
				context.registerReceiver(simStateReceiver, filter);
			}
		}
	}

	@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP_MR1)
	private static void updateSimInfo(int slotIndex) {
		// The default subscription's IMSI stands in for a single SIM's when the per-slot lookup gives
		// none.
		String imsi = telephonyManager.getSubscriberId();
		// A slot with no active subscription is dropped from the map, so reset() no longer sees
		// it.
		SubscriptionInfo info = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(slotIndex);
		if (info == null) {
			simInfoBySlot.remove(slotIndex);
		} else {
			SimInfo simInfo = simInfoBySlot.get(slotIndex);
			if (simInfo == null) {
				simInfo = new SimInfo();
				simInfoBySlot.put(slotIndex, simInfo);
			}
			simInfo.mcc = info.getMcc();
			simInfo.mnc = info.getMnc();
			if (EngineConfig.isReadMsisdnFromSim()) {
				simInfo.number = info.getNumber();
			}
			simInfo.subscriptionId = info.getSubscriptionId();
			// These are cleared before each read, so a value from an earlier read cannot survive a
			// lookup that now fails.
			simInfo.imsi = null;
			simInfo.imei = null;
			simInfo.simState = TelephonyManager.SIM_STATE_UNKNOWN;
			simInfo.roaming = subscriptionManager.isNetworkRoaming(simInfo.subscriptionId);
			simInfo.countryIso = info.getCountryIso();
			telephonyManager.getSimState();

			// Per-slot variants are looked up by reflection
			try {
				Method method = Class.forName("android.telephony.TelephonyManager").getMethod("getSubscriberId", int.class);
				simInfo.imsi = (String) method.invoke(telephonyManager, simInfo.subscriptionId);
			} catch (Exception e) { }

			try {
				Method method = Class.forName("android.telephony.TelephonyManager").getMethod("getDeviceId", int.class);
				// The IMEI and SIM state are looked up by slot index, while the IMSI above is
				// looked up by subscription id.
				simInfo.imei = (String) method.invoke(telephonyManager, slotIndex);
			} catch (Exception e) { }

			try {
				Method method = Class.forName("android.telephony.TelephonyManager").getMethod("getSimState", int.class);
				simInfo.simState = (int) method.invoke(telephonyManager, slotIndex);
			} catch (Exception e) { }

			// Where the per-slot lookups give nothing, a single active SIM is the default one.
			if (subscriptionManager.getActiveSubscriptionInfoCount() == 1) {
				if (simInfo.imsi == null) {
					simInfo.imsi = imsi;
				}
				if (simInfo.simState == TelephonyManager.SIM_STATE_UNKNOWN) {
					simInfo.simState = telephonyManager.getSimState();
				}
			}
		}
	}

	/**
	 * Set by reset() whenever the user must pick a SIM, and read by getPage() to label and bind
	 * the two choices.
	 */
	private static ArrayList<SimInfo> simChoices;
	
	/**
	 * Returns true only when a SIM is already active and its IMSI is null or differs from the
	 * candidate's; with no active SIM it returns false, so the first SIM found goes straight to
	 * ready.
	 */
	private static boolean hasImsiChanged(SimInfo simInfo) {
		if (activeSim != null &&
				(activeSim.imsi == null ||
						!activeSim.imsi.equals(simInfo.imsi))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each getter returns null unless the client is in primary device mode and a SIM is active.
	 */
	public static String getImsi() {
		if (EngineConfig.isPrimaryDeviceMode() && activeSim != null) {
			return activeSim.imsi;
		} else {
			return null;
		}
	}

	public static String getImei() {
		if (EngineConfig.isPrimaryDeviceMode() && activeSim != null) {
			return activeSim.imei;
		} else {
			return null;
		}
	}

	public static String getPhoneNumber() {
		if (EngineConfig.isPrimaryDeviceMode() && activeSim != null) {
			return activeSim.number;
		} else {
			return null;
		}
	}

	/**
	 * MCC and MNC are stored as ints, so they come back as plain decimal strings; an MNC stored as
	 * 1 gives "1".
	 */
	public static String getMcc() {
		if (EngineConfig.isPrimaryDeviceMode() && activeSim != null) {
			return String.valueOf(activeSim.mcc);
		} else {
			return null;
		}
	}

	public static String getMnc() {
		if (EngineConfig.isPrimaryDeviceMode() && activeSim != null) {
			return String.valueOf(activeSim.mnc);
		} else {
			return null;
		}
	}

	public static boolean hasTelephony() {
		Context context = RcsApplication.getAppContext();
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * On API 22+ this reads the slots that are listed; a slot missing from the list is dropped.
	 */
	private static void updateAllSims() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			List<SubscriptionInfo> simList = subscriptionManager.getActiveSubscriptionInfoList();
			// A null list means the subscription service gave nothing, so the default SIM is read
			// instead.
			if (simList != null) {
				// The map is cleared first, so slots that are no longer listed disappear rather
				// than keep old data.
				simInfoBySlot.clear();
				for (SubscriptionInfo simInfo : simList) {
					updateSimInfo(simInfo.getSimSlotIndex());
				}
			} else {
				updateDefaultSim();
			}
		} else {
			updateDefaultSim();
		}
	}

	/**
	 * Replaces the whole map with a single entry at slot 0, built from the default-SIM telephony
	 * calls.
	 */
	private static void updateDefaultSim() {
		simInfoBySlot.clear();
		SimInfo simInfo = new SimInfo();
		if (EngineConfig.isReadMsisdnFromSim()) {
			simInfo.number = telephonyManager.getLine1Number();
		}
		simInfo.simState = telephonyManager.getSimState();
		simInfo.imei = telephonyManager.getDeviceId();
		simInfo.imsi = telephonyManager.getSubscriberId();
		String simOperator = telephonyManager.getSimOperator();
		// The operator string is split after three characters into MCC and MNC; for example
		// "12345" gives MCC 123 and MNC 45. A string of four characters or fewer leaves both at 0.
		if (simOperator != null && simOperator.length() > 4) {
			simInfo.mnc = Integer.valueOf(simOperator.substring(3));
			simInfo.mcc = Integer.valueOf(simOperator.substring(0, 3));
		}
		simInfo.roaming = telephonyManager.isNetworkRoaming();
		simInfo.countryIso = telephonyManager.getSimCountryIso();
		simInfoBySlot.put(0, simInfo);
	}

	/**
	 * Returns null when the resource array is empty or holds no usable pair; reset() takes null to
	 * mean that any network is allowed.
	 */
	private static List<Pair<Integer, Integer>> getLockedNetworks() {
		Context context = RcsApplication.getAppContext();
		String mccMnc[] = context.getResources().getStringArray(R.array.locked_networks);
		if (mccMnc.length == 0) {
			return null;
		} else {
			List<Pair<Integer, Integer>> lockedNetworks = new LinkedList<Pair<Integer, Integer>>();
			// Entries are "mcc,mnc"; malformed entries are skipped
			nextPair:
			for (String pair : mccMnc) {
				// "123, 45" parses as MCC 123 and MNC 45, since whitespace is ignored. A second
				// comma or any other character drops the entry. An entry whose MCC or MNC works
				// out to 0 is also dropped.
				int mcc = 0;
				int mnc = 0;
				boolean parsingMcc = true;
				for (int i = 0; i < pair.length(); i++) {
					char c = pair.charAt(i);
					if (Character.isDigit(c)) {
						if (parsingMcc) {
							mcc = mcc * 10 + (c - '0');
						} else {
							mnc = mnc * 10 + (c - '0');
						}
					} else if (c == ',') {
						if (parsingMcc) {
							parsingMcc = false;
						} else {
							continue nextPair;
						}
					} else if (!Character.isWhitespace(c)) {
						continue nextPair;
					}
				}
				if (mnc != 0 && mcc != 0) {
					lockedNetworks.add(new Pair<Integer, Integer>(mcc, mnc));
				}
			}
			if (lockedNetworks.size() == 0) {
				return null;
			} else {
				return lockedNetworks;
			}
		}
	}

	@Override
	public void reset() {
		if (enabled) {
			if (EngineConfig.isPrimaryDeviceMode()) {
				SimEngineState newState;
				if (!hasTelephony()) {
					activeSim = null;
					newState = SimEngineState.SIM_ENGINE_ERROR_NO_TELEPHONY_SUPPORT;
				} else {
					ArrayList<SimInfo> simList = new ArrayList<SimInfo>();
					for (SimInfo si : simInfoBySlot.values()) {
						if (si != null && si.simState != TelephonyManager.SIM_STATE_ABSENT) {
							simList.add(si);
						}
					}
					if (simList.size() == 0) {
						activeSim = null;
						newState = SimEngineState.SIM_ENGINE_ERROR_NO_SIM;
					} else {
						for (Iterator<SimInfo> iter = simList.iterator(); iter.hasNext(); ) {
							SimInfo si = iter.next();
							if (si.simState == TelephonyManager.SIM_STATE_PIN_REQUIRED ||
									si.simState == TelephonyManager.SIM_STATE_PUK_REQUIRED) {
								iter.remove();
							}
						}
						if (simList.size() == 0) {
							activeSim = null;
							newState = SimEngineState.SIM_ENGINE_ERROR_SIM_LOCKED;
						} else {
							for (Iterator<SimInfo> iter = simList.iterator(); iter.hasNext(); ) {
								SimInfo si = iter.next();
								if (si.simState == TelephonyManager.SIM_STATE_NETWORK_LOCKED) {
									iter.remove();
								}
							}
							if (simList.size() == 0) {
								activeSim = null;
								newState = SimEngineState.SIM_ENGINE_ERROR_INCORRECT_SIM;
							} else {
								List<Pair<Integer, Integer>> lockedNetworks = getLockedNetworks();
								if (lockedNetworks != null) {
									for (Iterator<SimInfo> iter = simList.iterator(); iter.hasNext(); ) {
										SimInfo si = iter.next();
										boolean matchFound = false;
										for (Pair<Integer, Integer> network : lockedNetworks) {
											if (si.mcc == network.first && si.mnc == network.second) {
												matchFound = true;
												break;
											}
										}
										if (!matchFound) {
											iter.remove();
										}
									}
								}
								if (simList.size() == 0) {
									activeSim = null;
									newState = SimEngineState.SIM_ENGINE_ERROR_INCORRECT_SIM;
								} else {
									// Wait until every SIM is ready and its IMSI is known
									boolean imsiMissing = false;
									for (SimInfo si : simList) {
										if (si.simState != TelephonyManager.SIM_STATE_READY) {
											imsiMissing = true;
											break;
										} else if (si.imsi == null || si.imsi.isEmpty()) {
											imsiMissing = true;
											break;
										}
									}
									if (imsiMissing) {
										newState = SimEngineState.SIM_ENGINE_PENDING;
									} else if (simList.size() == 1) {
										// With only one SIM, any stored choice is cleared, so a
										// later multi-SIM setup asks again.
										AppPreferences.setString("ClientSelectedIMSI", null);
										if (hasImsiChanged(simList.get(0))) {
											pendingSim = simList.get(0);
											newState = SimEngineState.SIM_ENGINE_SIM_UPDATE;
										} else {
											activeSim = simList.get(0);
											newState = SimEngineState.SIM_ENGINE_READY;
										}
									} else {
										// A stored IMSI that matches none of the SIMs left is
										// treated like no choice, and the user is asked.
										String preferedImsi = AppPreferences.getString("ClientSelectedIMSI");
										if (preferedImsi == null) {
											simChoices = simList;
											newState = SimEngineState.SIM_ENGINE_MULTIPLE_CHOICE;
										} else {
											SimInfo choosenSi = null;
											for (SimInfo si : simList) {
												if (preferedImsi.equals(si.imsi)) {
													choosenSi = si;
													break;
												}
											}
											if (choosenSi != null) {
												if (hasImsiChanged(choosenSi)) {
													pendingSim = choosenSi;
													newState = SimEngineState.SIM_ENGINE_SIM_UPDATE;
												} else {
													activeSim = choosenSi;
													newState = SimEngineState.SIM_ENGINE_READY;
												}
											} else {
												simChoices = simList;
												newState = SimEngineState.SIM_ENGINE_MULTIPLE_CHOICE;
											}
										}
									}
								}
							}
						}
					}
				}
				// The state's actions run only when the state changes, except for MULTIPLE_CHOICE:
				// it is applied every time so the page picks up the newly built simChoices.
				if (newState != simEngineState || newState == SimEngineState.SIM_ENGINE_MULTIPLE_CHOICE) {
					simEngineState = newState;
					switch(simEngineState) {
						case SIM_ENGINE_ERROR_NO_TELEPHONY_SUPPORT:
							setState(ModuleState.ACTIVE);
							requestUiUpdate();
							break;

						case SIM_ENGINE_ERROR_NO_SIM:
							setState(ModuleState.ACTIVE);
							requestUiUpdate();
							break;

						case SIM_ENGINE_ERROR_SIM_LOCKED:
							setState(ModuleState.ACTIVE);
							break;

						case SIM_ENGINE_ERROR_INCORRECT_SIM:
							setState(ModuleState.ACTIVE);
							requestUiUpdate();
							break;

						case SIM_ENGINE_PENDING:
							setState(ModuleState.ACTIVE);
							break;

						case SIM_ENGINE_MULTIPLE_CHOICE:
							setState(ModuleState.ACTIVE);
							requestUiUpdate();
							break;

						case SIM_ENGINE_READY:
							setState(ModuleState.ENABLED);
							requestUiUpdate();
							break;

						case SIM_ENGINE_SIM_UPDATE:
							// For a SIM swap, the module stays ACTIVE while the wizard shows the
							// reading page.
							setState(ModuleState.ACTIVE);
							// After 1500 ms the pending SIM becomes active and the module is
							// enabled, unless the state has moved on meanwhile.
							mainHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// This check stops the swap if a later reset() moved the state
									// away from SIM_UPDATE during the delay.
									if (simEngineState != SimEngineState.SIM_ENGINE_SIM_UPDATE) {
										return;
									}
									activeSim = pendingSim;
									pendingSim = null;
									simEngineState = SimEngineState.SIM_ENGINE_READY;
									setState(ModuleState.ENABLED);
								}
							}, 1500);
							break;
					}
				}
			} else {
				// Outside primary device mode no SIM checks run and the module is simply enabled.
				setState(ModuleState.ENABLED);
			}
		} else {
			setState(ModuleState.DISABLED);
		}
	}

	@Override
	protected void finalize() throws Throwable {
	    super.finalize();
		if (simStateReceiver != null) {
			Context context = RcsApplication.getAppContext();
			context.unregisterReceiver(simStateReceiver);
			simStateReceiver = null;
		}
	}

}
