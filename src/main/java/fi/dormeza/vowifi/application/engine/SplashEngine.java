/*
 * Shows a two-step splash in the setup wizard while the module is ACTIVE: a logo page, then a
 * tutorial page. The logo page's delayed runnable moves to the tutorial page and asks for a UI
 * update. The tutorial page's primary action enables the module, and both of its actions return to
 * the logo step for next time. setEnabled() decides from a stored preference whether the splash is
 * shown at all.
 */
package fi.dormeza.vowifi.application.engine;

import android.content.Context;

import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.setupwizard.SetupPage;
import fi.dormeza.vowifi.application.settings.AppPreferences;

import ir.mci.vowifi.R;

/**
 * Engine component handling splash screen
 * 
 */
public final class SplashEngine extends Module  {

	static final class SplashState {
		public static final int LOGO_SHOWN = 1;
		public static final int WELCOME_DONE = 2;
	}

	/**
	 * Tracks which of the two splash pages getPage() builds; only the page actions change it.
	 */
	int splashState = SplashState.LOGO_SHOWN;
	private int logoResId;
	private int backgroundResId;

	SplashEngine() {
		Context context = RcsApplication.getAppContext();
		// getIdentifier returns 0 when the drawable does not exist, and getPage() then leaves the
		// page's image or background unset.
		logoResId = context.getResources().getIdentifier("ic_splash_logo", "drawable", context.getPackageName());
		backgroundResId = context.getResources().getIdentifier("bg_splash", "drawable", context.getPackageName());
	}

	@Override
	public SetupPage getPage() {
		SetupPage page = null;
		if (state == ModuleState.ACTIVE) {
				Context context = RcsApplication.getAppContext();
				page = new SetupPage();
				page.hideAppBar = page.hideFooter = true;
				if (splashState == SplashState.LOGO_SHOWN) {
					page.type = SetupPage.PageType.TUTORIAL_STYLE;
					page.showActions = false;
					if (backgroundResId != 0) {
						page.backgroundResId = backgroundResId;
					}
					if (logoResId != 0) {
						page.imageResId = logoResId;
					}
					page.title = context.getString(R.string.app_name);
					// Whatever runs this after the logo page moves the splash on to the tutorial
					// page.
					page.delayedRunnable = new Runnable() {
						@Override
						public void run() {
							splashState = SplashState.WELCOME_DONE;
							requestUiUpdate();
						}
					};
				} else {
					page.type = SetupPage.PageType.TUTORIAL;
					page.primaryAction = page.new PageAction("", new Runnable() {
						@Override
						public void run() {
							splashState = SplashState.LOGO_SHOWN;
							setState(ModuleState.ENABLED);
							requestUiUpdate();
						}
					});
					// The secondary action only resets the step and leaves the module state as it
					// is.
					page.secondaryAction = page.new PageAction("",
							new Runnable() {
								@Override
								public void run() {
									splashState = SplashState.LOGO_SHOWN;
								}
							}
					);
				}
		}
		return page;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		if (enabled) {
			// When "DoNotShowWelcomeWizard" is true, which is also the default when it is unset,
			// the module goes ACTIVE and the splash is shown.
			if (AppPreferences.getBoolean("DoNotShowWelcomeWizard", true)) {
				setState(ModuleState.ACTIVE);
			} else {
				setState(ModuleState.ENABLED);
			}
		} else {
			setState(ModuleState.DISABLED);
		}
	}

}
