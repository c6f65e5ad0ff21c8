package fi.dormeza.vowifi.application.setupwizard;

import android.content.Intent;

/**
 * One page of the setup wizard, as a module describes it; SetupWizardActivity shows it.
 */
public class SetupPage {

	/**
	 * Page types; 0 is a plain page.
	 */
	public static final class PageType {
		public static final int DEFAULT = 0;
		public static final int TUTORIAL_STYLE = 1;
		public static final int TUTORIAL = 2;
		public static final int WAITING = 3;
		public static final int USER_INPUT = 4;
		public static final int PIN_INPUT_NUMERIC = 5;
		public static final int PIN_INPUT_ALPHANUMERIC = 6;
		public static final int AUTOCONF_SRC_INPUT = 7;
		public static final int DATA_CONNECTION_REQUIRED = 8;
	}

	public interface PermissionCallback {
		void onResult(boolean[] result, boolean[] cancelled);
	}

	/**
	 * A button or link: a runnable, or an intent whose result runs the runnable. Style 1 is
	 * positive, 2 negative.
	 */
	public class PageAction {
		/**
		 * PageAction is an inner class, so it needs an enclosing page: page.new PageAction().
		 */
		public String text;
		public Runnable runnable;
		public Intent intent;
		public int style;

		public PageAction() {
		}

		public PageAction(String text, Runnable runnable) {
			this.text = text;
			this.runnable = runnable;
		}
	}

	/**
	 * Also an inner class: page.new PermissionRequest().
	 */
	public class PermissionRequest {
		public String[] permissions;
		public PermissionCallback resultListener;
	}

	/**
	 * One of the PageType constants.
	 */
	public int type = PageType.DEFAULT;
	public String title;
	public String description;
	public int backgroundResId;
	public int imageResId;
	public boolean hideAppBar;
	public boolean hideFooter;
	/**
	 * On by default; a page must turn its actions off.
	 */
	public boolean showActions = true;
	public long countdownMillis = -1;
	public String prefilledInput;
	public Runnable delayedRunnable;
	public Runnable onResumeRunnable;
	public PageAction primaryAction;
	public PageAction secondaryAction;
	public PageAction action1;
	public PageAction action2;
	public PermissionRequest permissionRequest;
}
