package fi.dormeza.vowifi.application.engine;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;
import fi.dormeza.vowifi.application.utils.AppPermission;

import ir.mci.vowifi.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * Setup step that requests the missing app permissions.
 */
public final class ActivationStep extends Module {

	/**
	 * INITIAL shows the explanation, ACCEPTED shows the system permission request, FAILED offers
	 * retry or the app settings page.
	 */
	enum ActivationState {INITIAL, ACCEPTED, FAILED};
	
	boolean permissionGranted = false;
	String[] permissions = null;
	ActivationState step = ActivationState.INITIAL;
	
	/**
	 * A null result means nothing is missing and the step turns ENABLED; otherwise it becomes
	 * ACTIVE and the UI is refreshed.
	 */
	private void updateActivation() {
		if (enabled) {
			permissions = AppPermission.getMissingPermissions();
			if (permissions == null) {
				if (state == ModuleState.ACTIVE) {
					// No permissions missing anymore, leave the step and refresh the UI
					setState(ModuleState.ENABLED);
					requestUiUpdate();
				} else {
					// Mark the permission step complete
					setState(ModuleState.ENABLED);
				}					
			} else {
				if (state != ModuleState.ACTIVE) {
					// Start the step
					setState(ModuleState.ACTIVE);
					// Re-entering the step after it has already run goes straight to the failure
					// page rather than the introduction.
					if (step != ActivationState.INITIAL) {
						step = ActivationState.FAILED;
					}
				}
				// If permissions are still missing after the request, the step moves from ACCEPTED
				// to FAILED.
				if (step == ActivationState.ACCEPTED) {
					step = ActivationState.FAILED;
				}
				requestUiUpdate();
			}
		}
	}

	private SetupPage.PermissionCallback permissionCallback =
		new SetupPage.PermissionCallback() {
			@Override
			public void onResult(boolean[] result, boolean cancelled[]) {
				boolean completed = true;
				// A permission counts as failed only when it was denied and the request was not
				// cancelled.
				for (int i = 0; i < result.length; i++) {
					if (!result[i] && !cancelled[i]) {
						completed = false;
					}
				}
				permissionGranted = completed;
				updateActivation();
			}
		};

    @Override
	public SetupPage getPage() {
    	SetupPage page = null;
		Context context = RcsApplication.getAppContext();
    	if (state == ModuleState.ACTIVE && permissions != null) {
			page = new SetupPage();			
			// Refresh permission state
			page.onResumeRunnable = new Runnable() {
				@Override
				public void run() {
					// Refresh missing permissions from the API
					String[] newPermissions = AppPermission.getMissingPermissions();
					String[] oldPermissions = permissions;
					// An empty array is treated like null so both mean nothing is missing before
					// the comparison.
					if (newPermissions != null && newPermissions.length == 0) {
						// Null is expected value for completed, set array to null
						newPermissions = null;
					}
					if (oldPermissions != null && oldPermissions.length == 0) {
						// Null is expected value for completed, set array to null
						oldPermissions = null;
					}
					// Compare the changes
					boolean changed = false;
					if (newPermissions == null && oldPermissions == null) {
						// Nothing missing before or now
						changed = false;
					} else if ((newPermissions == null && oldPermissions != null) ||
					    (newPermissions != null && oldPermissions == null)	||
					    newPermissions.length != oldPermissions.length) {
						// Something is different
						changed = true;
					} else {
						Collection<String> added = new ArrayList<String>(Arrays.asList(newPermissions));
						Collection<String> deleted = new ArrayList<String>(Arrays.asList(oldPermissions));
						// Check diff
						added.removeAll(Arrays.asList(oldPermissions));
						deleted.removeAll(Arrays.asList(newPermissions));
						// Changed if sizes differs
						changed = (added.size() != 0 || deleted.size() != 0); 
					}
					// Update state if needed
					if (changed) {
						// Current activation step will not be valid anymore so we will restart the permission step
						updateActivation();
					}
				}
			};
			switch (step) {
			case INITIAL:
				// Launch the first step
				page.title = context.getString(R.string.activation_permission_title, context.getString(R.string.app_name));
				page.description = context.getString(R.string.activation_permission_text, context.getString(R.string.app_name));
				page.type = SetupPage.PageType.DEFAULT;
				// Next button
				SetupPage.PageAction action = page.new PageAction();
				action.text = context.getString(R.string.label_next);
				action.runnable = new Runnable() {				
					@Override
					public void run() {
						// Set step 2
						step = ActivationState.ACCEPTED;
						requestUiUpdate();
					}
				};
				page.primaryAction = action;
				break;
			case ACCEPTED:
				// Accept permissions step
				page.title = context.getString(R.string.activation_permission_title, context.getString(R.string.app_name));
				page.description = context.getString(R.string.activation_permission_text, context.getString(R.string.app_name));
				page.type = SetupPage.PageType.DATA_CONNECTION_REQUIRED;
				page.permissionRequest = page.new PermissionRequest();
				page.permissionRequest.permissions = permissions;
				page.permissionRequest.resultListener = permissionCallback;
				break;
			case FAILED:
				// Retry or navigate to settings step
				page.title = context.getString(R.string.activation_permission_title_error, context.getString(R.string.app_name));
				page.description = context.getString(R.string.activation_permission_text, context.getString(R.string.app_name));
				page.type = SetupPage.PageType.DEFAULT;
				// Retry button
				action = page.new PageAction();
		    	// Offer step 2 retry if needed
				if (!permissionGranted) {
					action.text = context.getString(R.string.label_retry);
					action.runnable = new Runnable() {
						@Override
						public void run() {
				    		// Set step and launch permission dialog
							step = ActivationState.ACCEPTED;
							requestUiUpdate();						
						}
					};
				}
				page.primaryAction = action;
		    	// Settings button
				action = page.new PageAction();
				action.text = context.getString(R.string.label_settings);
				action.intent = new Intent();
				action.intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				action.intent.setData(Uri.fromParts("package", RcsApplication.getAppContext().getPackageName(), null));	
				// Returning from the settings page re-checks the missing permissions.
				action.runnable = new Runnable() {
					@Override
					public void run() {
						// Update step status
						updateActivation();
					}
				};
				page.secondaryAction = action;
				break;
			}
    	}
    	return page;
	}

    @Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			updateActivation();
		} else {
			setState(ModuleState.DISABLED);
		}
	}

}
