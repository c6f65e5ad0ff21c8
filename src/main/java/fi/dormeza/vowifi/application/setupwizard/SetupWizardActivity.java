/*
 * Shows whichever SetupPage ModuleManager reports as active, switching views on and off by page
 * type, binding its buttons to PageActions and collecting a phone number, PIN or autoconfiguration
 * source from the user. updateUi does the rendering and stores the page in the static config
 * field, which the click, result and permission callbacks then read. Input watchers call
 * isInputValid, which rebuilds the static enteredInput and enables or disables the primary button.
 * Actions either post a runnable to the handler or start an activity for result and run the
 * runnable when the result arrives. The static relaunchOrExit and deactivateClient restart or
 * close the wizard through intents carrying EXIT and HIDE extras, which onCreate and onNewIntent
 * check before drawing anything.
 */
package fi.dormeza.vowifi.application.setupwizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import fi.dormeza.vowifi.application.MainActivity;
import fi.dormeza.vowifi.application.RcsApplication;
import fi.dormeza.vowifi.application.engine.ModuleManager;
import fi.dormeza.vowifi.application.messaging.MessagingActivity;
import fi.dormeza.vowifi.application.settings.AppPreferences;
import fi.dormeza.vowifi.application.settings.EngineConfig;
import fi.dormeza.vowifi.application.utils.PhoneNumberFormatter;

import ir.mci.vowifi.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SetupWizardActivity extends AppCompatActivity {

    /**
     * Fixed request codes 1 to 3 stay below nextRequestCode's start of 100, so they never collide
     * with codes handed out to page actions.
     */
    private final int countryPickerRequestCode = 1;

    /**
     * Result is handled in onActivityResult: OK runs the page's primary runnable, anything else
     * runs the secondary runnable and deactivates the client.
     */
    private final int tutorialRequestCode = 2;
    /**
     * Passed to requestPermissions for DATA_CONNECTION_REQUIRED pages; onRequestPermissionsResult
     * does not check the code it gets back.
     */
    private final int permissionRequestCode = 3;
    /**
     * The page last loaded by updateUi. It is static, so it outlives this activity instance and
     * the static relaunchOrExit can read it; it must be non-null before isInputValid runs.
     */
    private static SetupPage config = null;
    /**
     * Rebuilt on every isInputValid call: null when the input is incomplete or the page takes no
     * input, otherwise the value in its final form.
     */
    private static String enteredInput;
    /**
     * Request code to the action that started an activity for it; each entry is removed when its
     * result arrives.
     */
    private SparseArray<SetupPage.PageAction> pendingActions = new SparseArray<>();
    private CountDownTimer countdownTimer = null;
    /**
     * Incremented after each action intent is started, so every pending action has its own key in
     * pendingActions.
     */
    private int nextRequestCode = 100;
    /**
     * Created on the thread that builds the activity; runnables are posted to it so they run after
     * the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Keeps the country button in step with the typed calling code. A numeric entry triggers a
     * region lookup, for example "44" resolves to region "GB". Any text that is not an integer,
     * including empty text, resets the button and clears the field.
     */
    private TextWatcher countryCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            Integer parsedCountryCodeEntry = null;
            try {
                // Integer.valueOf throws on empty or non-digit text, which sends control to the
                // reset branch below.
                parsedCountryCodeEntry = Integer.valueOf( s.toString() );
            } catch ( NumberFormatException e ) {
                parsedCountryCodeEntry = null;
            }
            if ( parsedCountryCodeEntry != null ) {
                // Passing null as the region makes setSelectedCountry derive it from the calling
                // code.
                setSelectedCountry(parsedCountryCodeEntry, null);
            } else {
                Button b = ( Button) findViewById( R.id.country_name_button );
                b.setText( getString( R.string.activation_config_msisdn_select_country ) );
                // A null tag means no region is selected; onSaveInstanceState and the country
                // picker both read this tag.
                b.setTag(null);
                EditText e = ( EditText )findViewById( R.id.country_code_edit_text );
                // The watcher is detached while the field is cleared, so this setText does not
                // re-enter onTextChanged.
                e.removeTextChangedListener( countryCodeWatcher );
                e.setText( "" );
                e.addTextChangedListener( countryCodeWatcher );
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after onTextChanged has settled the field, so the button reflects the final
            // text.
            updatePrimaryButton();
        }
    };
    /**
     * Only refreshes the primary button, which also recomputes enteredInput as a side effect.
     */
    private TextWatcher validationWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updatePrimaryButton();
        }
    };
    /**
     * When the keyboard's Done action is pressed with valid input, the primary button is clicked
     * for the user. Returning false leaves the event unconsumed, so the default editor handling
     * still runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            // isInputValid also refreshes enteredInput, so the click handler sees the current
            // value.
            if ((actionId == EditorInfo.IME_ACTION_DONE) && isInputValid()) {
                Button primaryButton = ( Button )findViewById( R.id.primary_button );
                primaryButton.performClick();
            }
            return false;
        }
    };

    /**
     * The container view is shown only when the action has both a runnable and non-empty text. An
     * action that only carries an intent stays hidden. onActionButtonClick identifies which button
     * was pressed by this container's id.
     */
    private void bindActionButton( int buttonId, int textViewId, SetupPage.PageAction action ) {
        View v = findViewById( buttonId );
        TextView tv = ( TextView )findViewById( textViewId );
        String txt = null;
        if ( action != null && action.runnable != null ) {
            txt = action.text;
        }
        if ( txt != null && !txt.isEmpty() ) {
            v.setVisibility( View.VISIBLE );
            tv.setText( txt );
        } else {
            v.setVisibility( View.GONE );
        }
    }

    /**
     * Same visibility rule as bindActionButton. The background colour comes from action.style: 1
     * is the positive colour, 2 the negative colour, and any other value the primary colour.
     */
    private void bindButton( int buttonId, SetupPage.PageAction action ) {
        Button b = ( Button )findViewById( buttonId );
        String txt = null;
        if ( action != null && action.runnable != null ) {
            txt = action.text;
        }
        if ( txt != null && !txt.isEmpty() ) {
            b.setVisibility( View.VISIBLE );
            b.setText( txt );
            if( action.style == 1 ){
                b.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.positive_button_background));
            }
            else if(action.style == 2){
                b.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.negative_button_background));
            }
            else{
                b.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.primary));
            }
        } else {
            b.setVisibility( View.GONE );
        }
    }

    /**
     * Restarts the wizard on the current active page, or closes it. If no page has been shown and
     * none is active, nothing happens.
     */
    public static void relaunchOrExit() {
        Context ctx = RcsApplication.getAppContext();
        SetupPage p = ModuleManager.getActivePage();

        if ( config == null && p == null ) {
            return;
        }
        // With an active page, EXIT is sent to MainActivity and MessagingActivity, then the wizard
        // is brought forward. Because of SINGLE_TOP, a running wizard receives this in
        // onNewIntent, which calls updateUi.
        if ( p != null ) {
            Intent i = new Intent( ctx, MainActivity.class );
            i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION );
            i.putExtra("EXIT", true);
            ctx.startActivity(i);

            i = new Intent( ctx, MessagingActivity.class );
            i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION );
            i.putExtra( "EXIT",true );
            // Any failure to start MessagingActivity is swallowed so that the wizard relaunch
            // below still happens.
            try {
                ctx.startActivity(i);

            } catch(Exception e) {}

            i = new Intent( ctx, SetupWizardActivity.class );
            i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION );
            ctx.startActivity( i );
        } else {
            // No active page: close the wizard
            Intent i = new Intent( ctx, SetupWizardActivity.class );
            i.putExtra( "EXIT", true );
            i.putExtra( "HIDE", true);
            i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION );
            ctx.startActivity( i );
        }
    }

    /**
     * Closes the wizard with EXIT and HIDE, then stores the ClientDeactivated preference.
     * onBackPressed and a non-OK tutorial result lead here.
     */
    public static void deactivateClient() {
        Context ctx = RcsApplication.getAppContext();
        Intent i = new Intent( ctx, SetupWizardActivity.class );
        i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION );
        i.putExtra( "EXIT", true );
        i.putExtra( "HIDE", true);
        ctx.startActivity( i );
        AppPreferences.setBoolean("ClientDeactivated", true);
    }

    /**
     * Returns the value from the most recent isInputValid call, or null.
     */
    public static String getEnteredInput() {
        return enteredInput;
    }

    /**
     * id is a calling code. A null region is looked up with libphonenumber. When the region is
     * non-empty, the button shows its localized country name and stores the region as its tag.
     * Otherwise only the tag is cleared and the button text is left unchanged.
     */
    private void setSelectedCountry( int id, String iso ) {
        if ( iso == null ) {
            iso = PhoneNumberUtil.getInstance().getRegionCodeForCountryCode( id );
        }
        if ( iso != null && iso.length() > 0 ) {
            Locale loc = new Locale("", iso);
            Button b = ( Button )findViewById( R.id.country_name_button );
            b.setText( loc.getDisplayCountry() );
            b.setTag(iso);
            String newText = String.valueOf( id );
            EditText e = ( EditText )findViewById( R.id.country_code_edit_text );
            // The field is rewritten only when its text differs, and the watcher is detached
            // meanwhile so the write cannot loop back into this method.
            if ( !e.getText().toString().equals( newText ) ) {
                e.removeTextChangedListener( countryCodeWatcher );
                e.setText( newText );
                e.addTextChangedListener( countryCodeWatcher );
            }
        } else {
            ( ( Button )findViewById( R.id.country_name_button ) ).setTag(null);
        }
    }

    /**
     * An intent takes precedence over a runnable. The runnable of an intent action runs only after
     * its activity returns a result, through onActivityResult.
     */
    private void performAction(SetupPage.PageAction action) {
        if ( action != null ) {
            if ( action.intent != null ) {
                // The action is stored before the activity starts, so the result callback can
                // always find it.
                pendingActions.put( nextRequestCode, action );
                startActivityForResult( action.intent, nextRequestCode );
                nextRequestCode++;
            } else if ( action.runnable != null ) {
                handler.post( action.runnable );
            }
        }
    }

    /**
     * Returns true for an EXIT intent so the caller skips all UI setup. HIDE also removes the task
     * from recents on Lollipop and later, while earlier releases simply finish.
     */
    private boolean handleExitIntent( Intent i ) {
        boolean exitIntent = i.getBooleanExtra( "EXIT", false );
        if ( exitIntent ) {
            if ( i.getBooleanExtra( "HIDE", false )) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    finishAndRemoveTask();
                } else {
                    finish();
                }
            } else {
                finish();
            }
            cancelCountdown();
        }
        return exitIntent;
    }

    /**
     * Re-reads the active page and redraws every part of the screen for it. Each view's visibility
     * is set on both branches because the same layout is reused from page to page.
     */
    private void updateUi() {
        hideKeyboard();
        config = ModuleManager.getActivePage();
        // No active page means the wizard is done, so it closes itself.
        if ( config == null ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {
                finish();
            }
            cancelCountdown();
            return;
        }
        // Tutorial pages are delegated to TutorialActivity and nothing else is drawn; the outcome
        // comes back under tutorialRequestCode.
        if ( config.type == SetupPage.PageType.TUTORIAL ) {
            Intent i = new Intent( this, TutorialActivity.class );
            startActivityForResult( i, tutorialRequestCode );
            return;
        }
        View root = findViewById( android.R.id.content );
        boolean setDefaultBackground = false;
        // Background precedence: the page's own drawable, then a drawable named bg_setupwizard
        // found by name (id 0 if the app has none), then a plain colour. The colour is also used
        // if setting that drawable throws.
        if ( config.backgroundResId != 0 ) {
            root.setBackgroundResource( config.backgroundResId );
        } else {
            int defaultBgResId = getResources().getIdentifier( "bg_setupwizard", "drawable", getPackageName() );
            if ( defaultBgResId != 0 ) {
                try {
                    root.setBackgroundResource( defaultBgResId );
                } catch ( Throwable t ) {
                    setDefaultBackground = true;
                }
            } else {
                setDefaultBackground = true;
            }
        }
        if ( setDefaultBackground ) {
            root.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.setup_wizard_background));
        }
        View appBar = this.findViewById( R.id.appbar );
        if( config.hideAppBar ) {
            appBar.setVisibility( View.GONE );
        } else {
            appBar.setVisibility( View.VISIBLE );
        }
        View footer = this.findViewById( R.id.footer );
        if( config.hideFooter ) {
            footer.setVisibility( View.GONE );
        } else {
            // Footer resources are looked up by name; when both are missing, the footer is hidden
            // instead of being shown empty.
            int footerIconId = getResources().getIdentifier( "ic_wizard_footer_logo", "drawable", this.getPackageName() );
            int footerTextId = getResources().getIdentifier( "wizard_footer_text", "string", this.getPackageName() );
            ImageView footerLogoView = ( ImageView )findViewById( R.id.footer_logo );
            TextView footerTextView = ( TextView )findViewById( R.id.footer_text );
            if ( footerIconId == 0 && footerTextId == 0 ) {
                footer.setVisibility(View.GONE);
            } else {
                footer.setVisibility(View.VISIBLE);
                if ( footerIconId != 0 ) {
                    footerLogoView.setImageResource( footerIconId );
                }
                if ( footerTextId != 0 ) {
                    footerTextView.setText( footerTextId );
                }
            }
        }
        View waitingStateLayout = findViewById( R.id.waiting_state_layout );
        View waitingStateSpinner = findViewById( R.id.waiting_state_spinner );
        final AppCompatTextView countdownView = ( AppCompatTextView )findViewById( R.id.waiting_state_countdown_text );

        if ( config.type == SetupPage.PageType.WAITING ) {
            waitingStateLayout.setVisibility( View.VISIBLE );
            waitingStateSpinner.setVisibility( View.VISIBLE );
            // A countdownMillis of -1 means no countdown. Otherwise any running timer is cancelled
            // first, so only one timer ever updates the view.
            if ( config.countdownMillis != -1 ) {
                cancelCountdown();
                countdownView.setVisibility( View.VISIBLE );
                // Ticks once a second. The formatter uses UTC, so a millisecond count prints as
                // elapsed minutes and seconds: 90000 gives "01:30". At an hour or more the minutes
                // wrap, so 3660000 also gives "01:00".
                countdownTimer = new CountDownTimer( config.countdownMillis, 1000 ) {
                    SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.getDefault());
                    {
                        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    }
                    AppCompatTextView countdownText;
                    {
                        countdownText = countdownView;
                        countdownText.setText( formatter.format( new Date( config.countdownMillis ) ) );
                    }
                    @Override
                    public void onTick(long millisUntilFinished) {
                        countdownText.setText( formatter.format( new Date( millisUntilFinished ) ) );
                    }
                    @Override
                    public void onFinish() {
                        cancelCountdown();
                    }
                }.start();
            } else {
                countdownView.setVisibility( View.GONE );
            }
        } else {
            waitingStateLayout.setVisibility( View.GONE );
            waitingStateSpinner.setVisibility( View.GONE );
            countdownView.setVisibility( View.GONE);
            cancelCountdown();
        }

        TextView title = ( TextView )findViewById( R.id.title_textview );
        if ( config.title != null && !config.title.isEmpty() ) {
            title.setVisibility( View.VISIBLE );
            title.setText( config.title );
            if( config.type == SetupPage.PageType.TUTORIAL_STYLE ) {
                title.setTextColor(ContextCompat.getColor(this, R.color.setup_wizard_tutorial_text));
            }else{
                title.setTextColor(ContextCompat.getColor(this, R.color.setup_wizard_title_color));
            }
        } else {
            title.setVisibility( View.GONE );
        }
        TextView desc = ( TextView )findViewById( R.id.description_textview );
        if ( config.description != null && !config.description.isEmpty() ) {
            desc.setVisibility( View.VISIBLE );
            // Web URLs are turned into spans, and LinkMovementMethod makes them respond to taps.
            SpannableString s = new SpannableString( config.description );
            Linkify.addLinks( s, Linkify.WEB_URLS );
            desc.setText( s );
            desc.setMovementMethod( LinkMovementMethod.getInstance() );
            if( config.type == SetupPage.PageType.TUTORIAL_STYLE ) {
                desc.setTextColor(ContextCompat.getColor(this, R.color.setup_wizard_tutorial_text));
            }else{
                desc.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            }
        } else {
            desc.setText( null );
            desc.setVisibility( View.GONE );
        }
        ImageView illustration = ( ImageView )findViewById( R.id.image );
        ImageView logo = ( ImageView )findViewById( R.id.logo );
        // TUTORIAL_STYLE pages show the image as a logo. Other pages use the illustration, capped
        // at 60% of the display height: a display 1920 px tall gives a maximum of 1152 px.
        if ( config.type == SetupPage.PageType.TUTORIAL_STYLE ) {
            illustration.setVisibility( View.GONE );
            if(config.imageResId != 0 ) {
                logo.setVisibility( View.VISIBLE );
                logo.setImageResource( config.imageResId );
            } else {
                logo.setVisibility( View.GONE );
            }
        } else {
            logo.setVisibility( View.GONE );
            if ( config.imageResId != 0 ) {
                illustration.setVisibility( View.VISIBLE );
                illustration.setImageResource( config.imageResId );

                WindowManager wm = ( WindowManager )getSystemService( Context.WINDOW_SERVICE );
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize( size );
                illustration.setMaxHeight((int) (size.y * 0.6));
            } else {
                illustration.setVisibility( View.GONE );
            }
        }
        // Binding every page action hides the buttons whose actions are missing or have no text.
        bindButton( R.id.primary_button, config.primaryAction );
        bindButton(R.id.secondary_button, config.secondaryAction);
        bindActionButton(R.id.actionButton1, R.id.actionButtonText1, config.action1);
        bindActionButton( R.id.actionButton2, R.id.actionButtonText2, config.action2 );

        View msisdnLayout = findViewById( R.id.msisdn_input_layout );
        if ( config.type == SetupPage.PageType.USER_INPUT ) {
            msisdnLayout.setVisibility( View.VISIBLE );
        } else {
            msisdnLayout.setVisibility( View.GONE );
        }

        View passwordLayout = findViewById( R.id.pin_input_layout );
        if ( config.type == SetupPage.PageType.PIN_INPUT_NUMERIC ) {
            passwordLayout.setVisibility( View.VISIBLE );
        } else if ( config.type == SetupPage.PageType.PIN_INPUT_ALPHANUMERIC ) {
            passwordLayout.setVisibility( View.VISIBLE );
        } else {
            passwordLayout.setVisibility( View.GONE );
        }

        View autoconfSrcLayout = findViewById(R.id.source_input_layout);
        if (config.type == SetupPage.PageType.AUTOCONF_SRC_INPUT) {
            autoconfSrcLayout.setVisibility(View.VISIBLE);
        } else {
            autoconfSrcLayout.setVisibility(View.GONE);
        }
        // The focused field depends on the page type. Both PIN types share one field and differ
        // only in input type: digits only, or masked text.
        EditText focusedInput = null;
        if (config.type == SetupPage.PageType.USER_INPUT) {
            focusedInput = ( EditText )findViewById( R.id.msisdn_edit_text );
        } else if ( config.type == SetupPage.PageType.PIN_INPUT_NUMERIC ) {
            focusedInput = ( EditText )findViewById( R.id.password_edittext );
            focusedInput.setInputType( InputType.TYPE_CLASS_NUMBER );
        } else if ( config.type == SetupPage.PageType.PIN_INPUT_ALPHANUMERIC ) {
            focusedInput = ( EditText )findViewById( R.id.password_edittext );
            focusedInput.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        } else if ( config.type == SetupPage.PageType.AUTOCONF_SRC_INPUT ) {
            focusedInput = (EditText) findViewById(R.id.autoconf_url_edittext);
        }
        if ( focusedInput != null ) {
            if( config.type == SetupPage.PageType.USER_INPUT ) {
                // The prefilled number is split into calling code (first) and local part (second).
                // A locked calling code overrides the parsed one. Writing the code field triggers
                // countryCodeWatcher when it is attached.
                if (config.prefilledInput != null && config.prefilledInput.length() > 0) {
                    Pair<String,String> parsedMsisdn = PhoneNumberFormatter.parseCountryCodeAndNumber(config.prefilledInput);
                    if ( parsedMsisdn != null ) {
                        focusedInput.setText(parsedMsisdn.second);
                        EditText countryInput = ( EditText )findViewById(R.id.country_code_edit_text);
                        if ( EngineConfig.getLockedCountryCode().length() > 0 ) {
                            countryInput.setText( EngineConfig.getLockedCountryCode() );
                        } else {
                            countryInput.setText(parsedMsisdn.first);
                        }
                    }
                }
            } else if ( config.type == SetupPage.PageType.AUTOCONF_SRC_INPUT ) {
                // A "file:" source inside the storage directory is shown as a name relative to it,
                // for example "file:/store/conf.xml" with directory "/store/" gives "conf.xml". A
                // path outside the directory leaves the name empty. The URL field is then cleared
                // and focus moves to the filename field. isInputValid rebuilds the same "file:"
                // form.
                EditText filenameInput = (EditText) findViewById(R.id.autoconf_file_edittext);
                if (config.prefilledInput != null && config.prefilledInput.startsWith("file:")) {
                    String fsSrcName = config.prefilledInput.substring("file:".length());
                    String dir = EngineConfig.getStorageDirectory();
                    filenameInput.setText(fsSrcName.startsWith(dir) ? fsSrcName.substring(dir.length()) : null);
                    focusedInput.setText(null);
                    focusedInput = filenameInput;
                } else {
                    filenameInput.setText(null);
                    focusedInput.setText(config.prefilledInput);
                }
            } else {
                focusedInput.setText( config.prefilledInput );
            }
            final EditText f = focusedInput;
            focusedInput.requestFocus();
            // The keyboard request is posted rather than made directly, so it runs after the focus
            // change has been applied.
            focusedInput.postDelayed( new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = ( InputMethodManager )getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.showSoftInput( f, InputMethodManager.SHOW_IMPLICIT );
                }
            },0);
        } else {
            hideKeyboard();
        }
        // Runs after the prefills so the button and enteredInput match what is now on screen.
        updatePrimaryButton();

        // Permissions are requested only on DATA_CONNECTION_REQUIRED pages that name them; the
        // outcome goes to the page's resultListener.
        if ( config.type == SetupPage.PageType.DATA_CONNECTION_REQUIRED
                && config.permissionRequest != null && config.permissionRequest.permissions != null ) {
            ActivityCompat.requestPermissions( this, config.permissionRequest.permissions, permissionRequestCode );
        }
        if ( config.delayedRunnable != null ) {
            // Runs two seconds after the page is drawn, on the activity's handler.
            handler.postDelayed( config.delayedRunnable, 2000 );
        }
    }

    /**
     * Also nulls the field, so it can be called repeatedly and from onFinish.
     */
    final void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Clears enteredInput, then rebuilds it for the current page type. DEFAULT pages and types
     * without a case return true with enteredInput null. For USER_INPUT, code "44" and number
     * "7700900123" give "+447700900123". Needs config to be non-null.
     */
    private boolean isInputValid() {
        boolean res = true;
        enteredInput = null;
        if ( config.type != SetupPage.PageType.DEFAULT ) {
            switch ( config.type ) {
                case SetupPage.PageType.USER_INPUT: {
                    String countryCode = ((EditText) findViewById(R.id.country_code_edit_text)).getText().toString();
                    String msisdnEntered = ((EditText) findViewById(R.id.msisdn_edit_text)).getText().toString();
                    res = (countryCode.length() > 0 && msisdnEntered.length() > 0);
                    if (res) {
                        enteredInput = "+" + countryCode + msisdnEntered;
                    }
                    break;
                }
                // Numeric PIN pages use the same check as alphanumeric ones.
                case SetupPage.PageType.PIN_INPUT_NUMERIC: {
                    // Fall-through
                }
                case SetupPage.PageType.PIN_INPUT_ALPHANUMERIC: {
                    String pinEntered = ( ( EditText )findViewById( R.id.password_edittext ) ).getText().toString();
                    res = pinEntered.length() > 0;
                    if ( res ) {
                        enteredInput = pinEntered;
                    }
                    break;
                }
                // A non-empty URL wins. Otherwise a filename becomes "file:" plus the storage
                // directory plus the name.
                case SetupPage.PageType.AUTOCONF_SRC_INPUT: {
                    EditText autoconfSrcEditText = ((EditText) findViewById(R.id.autoconf_url_edittext));
                    String srcEntered = autoconfSrcEditText.getText().toString();
                    if (srcEntered != null && srcEntered.length() > 0) {
                        enteredInput = srcEntered;
                    } else {
                        srcEntered = ((EditText) findViewById(R.id.autoconf_file_edittext)).getText().toString();
                        if (srcEntered != null && srcEntered.length() > 0) {
                            enteredInput = "file:" + EngineConfig.getStorageDirectory() + srcEntered;
                        }
                    }

                    break;
                }
            }

        }
        return res;
    }

    private void updatePrimaryButton() {
        ( ( Button )findViewById( R.id.primary_button ) ).setEnabled( isInputValid() );
    }

    /**
     * Only acts when a view has focus, because the window token comes from the focused view.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The clicked view's parent is compared with the two action containers, so the click must come
     * from a direct child of actionButton1 or actionButton2. Any other parent leaves action null,
     * and performAction then does nothing.
     */
    public void onActionButtonClick( View v ) {
        if ( config != null ) {
            int id = ((View) v.getParent()).getId();
            SetupPage.PageAction action = null;
            if (id == R.id.actionButton1) {
                action = config.action1;
            } else if (id == R.id.actionButton2) {
                action = config.action2;
            }
            performAction(action);
        }
    }

    @Override
    public void onActivityResult( int req, int result, Intent data ) {
        // Action results are checked first: their codes start at 100, so they never match the
        // fixed codes below.
        SetupPage.PageAction action = pendingActions.get( req );
        if ( action != null ) {
            pendingActions.remove( req );
            if ( action.runnable != null ) {
                handler.post( action.runnable );
            }
        } else if ( req == countryPickerRequestCode && result == Activity.RESULT_OK ) {
            // A CountryInfo provides the display name, the region code and the calling code for
            // the selected country.
            CountryInfo country = data.getParcelableExtra( "selection_result" );
            if ( country != null ) {
                Button b = ( Button )findViewById( R.id.country_name_button );
                b.setText(country.name);
                b.setTag( country.regionCode );
                EditText e = ( EditText )findViewById( R.id.country_code_edit_text );
                // The picker result sets both the code and the button directly, so the watcher is
                // detached to keep it from looking the region up again from the code; the primary
                // button is refreshed here instead.
                e.removeTextChangedListener( countryCodeWatcher );
                e.setText(country.callingCode);
                e.addTextChangedListener( countryCodeWatcher );
                updatePrimaryButton();
            }
        } else if (req == tutorialRequestCode) {
            if (result == Activity.RESULT_OK ) {
                // Tutorial accepted: the page's primary runnable runs. Anything else, including a
                // cancel, runs the secondary runnable and then deactivates the client.
                if( config.primaryAction != null && config.primaryAction.runnable != null ) {
                    handler.post(config.primaryAction.runnable);
                }
            } else {
                if( config.secondaryAction != null && config.secondaryAction.runnable != null ) {
                    handler.post(config.secondaryAction.runnable);
                }
                deactivateClient();
            }
        }
    }

    /**
     * Back does not return to an earlier page; it closes the wizard and marks the client
     * deactivated.
     */
    @Override
    public void onBackPressed() {
        deactivateClient();
    }

    /**
     * The picker opens only when no calling code is locked, and it receives the currently selected
     * region, if any, to start from.
     */
    public void onCountryNameButtonClick( View v ) {
        if ( EngineConfig.getLockedCountryCode().isEmpty() ) {
            Intent i = new Intent( this, CountryPickerActivity.class );
            Button b = ( Button )findViewById( R.id.country_name_button );
            if ( b.getTag() != null ) {
                i.putExtra( "current_region", ( String )b.getTag() );
            }
            startActivityForResult( i, countryPickerRequestCode );
        }
    }

    /**
     * Exit intents are honoured before any layout is set. Otherwise the calling code is restored
     * from saved state, or taken from a locked code, or from the SIM country. Then the listeners
     * are wired and updateUi draws the active page.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        if ( !handleExitIntent( getIntent() ) ) {
            setContentView( R.layout.setup_wizard_activity );
            if ( savedInstanceState != null ) {
                ( ( EditText )findViewById( R.id.country_code_edit_text) ).setText( savedInstanceState.getString( "msisdnCountryCode" ) );
                ( ( EditText )findViewById( R.id.msisdn_edit_text ) ).setText( savedInstanceState.getString( "msisdnExtension" ) );
                // Only the region is restored for the button, because its display name is rebuilt
                // from the current locale.
                String countryIso = savedInstanceState.getString( "msisdnSelectedCountryIso", "" );
                if ( countryIso != null && !countryIso.isEmpty() ) {
                    Locale l = new Locale( "", countryIso );
                    Button b = ( Button )findViewById( R.id.country_name_button );
                    b.setText( l.getDisplayCountry() );
                    b.setTag(countryIso);
                }
            } else {
                // A locked code such as "98" is parsed to an int, and its region is found in
                // setSelectedCountry.
                if (EngineConfig.getLockedCountryCode().length() > 0) {
                    setSelectedCountry(Integer.valueOf(EngineConfig.getLockedCountryCode()), null);
                } else {
                    TelephonyManager tm = ( TelephonyManager )getSystemService(Context.TELEPHONY_SERVICE);
                    if ( tm != null ) {
                        // The SIM country is uppercased to match libphonenumber's region codes. An
                        // unknown or empty region gives 0, and no country is preselected.
                        int cc = PhoneNumberUtil.getInstance().getCountryCodeForRegion( tm.getSimCountryIso().toUpperCase(Locale.US) );
                        if ( cc > 0 ) {
                            setSelectedCountry( cc, tm.getSimCountryIso().toUpperCase( Locale.US ) );
                        }
                    }
                }
            }

            EditText e = ( (EditText) findViewById(R.id.country_code_edit_text));
            // setSelectedCountry above may already have attached the watcher; it is attached once.
            e.removeTextChangedListener( countryCodeWatcher );
            // With a locked code, the code field cannot take focus, the picker button is hidden
            // and no watcher is attached, so the code cannot change.
            if(EngineConfig.getLockedCountryCode().length() != 0) {
                e.setFocusable(false);
                Button b = ( (Button)findViewById(R.id.country_name_button) );
                b.setVisibility(View.GONE);
            }
            else{
                e.addTextChangedListener( countryCodeWatcher );
            }
            e = ( EditText )findViewById( R.id.msisdn_edit_text );
            e.addTextChangedListener( validationWatcher );
            e.setOnEditorActionListener( editorActionListener );
            e = ( EditText )findViewById( R.id.password_edittext );
            e.addTextChangedListener( validationWatcher );
            e.setOnEditorActionListener( editorActionListener );

            EditText acShowEdit = ((EditText) findViewById(R.id.autoconf_url_edittext));
            // The URL field is shown and validated only when EngineConfig enables it.
            if ( EngineConfig.isShowAcUrlInput() ) {
                acShowEdit.setVisibility(View.VISIBLE);
                acShowEdit.addTextChangedListener(validationWatcher);
                acShowEdit.setOnEditorActionListener(editorActionListener);
            } else {
                acShowEdit.setVisibility(View.GONE);
            }
            View acFileNameLayout = findViewById(R.id.autoconf_file_edittext_layout);
            // The filename field is likewise gated by EngineConfig. Its description names the
            // storage directory that the entered name is appended to.
            if ( EngineConfig.isShowFilenameInput() ) {
                acFileNameLayout.setVisibility(View.VISIBLE);
                e = ( EditText ) findViewById(R.id.autoconf_file_edittext);
                e.addTextChangedListener(validationWatcher);
                e.setOnEditorActionListener(editorActionListener);
                ( ( TextView )findViewById( R.id.autoconf_file_edittext_description )).setText(
                        getString( R.string.activation_config_man_filename_description, EngineConfig.getStorageDirectory() )
                );
            } else {
                acFileNameLayout.setVisibility(View.GONE);
            }
            updateUi();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so it no longer updates a view of a destroyed activity.
        cancelCountdown();
        super.onDestroy();
    }

    /**
     * SINGLE_TOP launches from relaunchOrExit and deactivateClient arrive here while the wizard is
     * running.
     */
    @Override
    protected void onNewIntent( Intent i ) {
        super.onNewIntent( i );
        if ( !handleExitIntent( i ) ) {
            updateUi();
        }
    }

    /**
     * For USER_INPUT pages the number assembled by the last isInputValid call is checked first. An
     * invalid number puts an error on the field, and the action does not run.
     */
    public void onPrimaryButtonClick( View v ) {
        if ( config != null ) {
            if (config.type == SetupPage.PageType.USER_INPUT
                    && !PhoneNumberFormatter.isValidNumber(enteredInput)) {
                ((EditText) findViewById(R.id.msisdn_edit_text))
                        .setError(getString(R.string.activation_config_msisdn_number_is_not_valid_hint));
            } else {
                performAction(config.primaryAction);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Builds two arrays parallel to permissions. The first marks which were granted. The
        // second marks denials for which no rationale should be shown, meaning the permission can
        // only be changed from the app's settings. Both go to the page's listener.
        if ( config != null && config.permissionRequest != null && config.permissionRequest.resultListener != null && permissions.length > 0 ) {
            boolean[] permissionResults = new boolean[permissions.length];
            boolean[] permissionsUnsettedInAppInfo = new boolean[permissions.length];
            for ( int i = 0; i < permissions.length; ++i ) {
                permissionsUnsettedInAppInfo[i] = false;
                if ( grantResults[i] == PackageManager.PERMISSION_GRANTED ) {
                    permissionResults[i] = true;
                } else {
                    // Results other than GRANTED and DENIED leave both flags false.
                    if ( grantResults[i] == PackageManager.PERMISSION_DENIED ) {
                        permissionResults[i] = false;
                        boolean allowProceed = ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[i] );
                        if (!allowProceed) {
                            permissionsUnsettedInAppInfo[i] = true;
                        }
                    }
                }
            }
            config.permissionRequest.resultListener.onResult( permissionResults, permissionsUnsettedInAppInfo );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current page's resume runnable is posted each time the activity comes to the
        // foreground.
        if ( config != null && config.onResumeRunnable != null ) {
            handler.post( config.onResumeRunnable );
        }
    }

    /**
     * Saves the calling code, the number and the selected region tag; onCreate restores them when
     * it is given saved state.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        outState.putString( "msisdnCountryCode", ( ( EditText )findViewById( R.id.country_code_edit_text ) ).getText().toString() );
        outState.putString( "msisdnExtension", ( ( EditText )findViewById( R.id.msisdn_edit_text ) ).getText().toString() );

        Button b = ( Button )findViewById( R.id.country_name_button );
        if ( b.getTag() != null ) {
            outState.putString( "msisdnSelectedCountryIso", ( String ) b.getTag() );
        }
    }

    /**
     * The secondary action runs through performAction, so its intent, if it has one, takes
     * precedence over its runnable.
     */
    public void onSecondaryButtonClick( View v ) {
        if ( config != null ) {
            performAction(config.secondaryAction);
        }
    }
}
