/*
 * Names MainActivity as the target class returned to LauncherActivity.
 */
package fi.dormeza.vowifi.application;

public class LaunchActivityMain extends LauncherActivity {

    @Override
    protected final Class<?> getTargetActivity() {
        return MainActivity.class;
    }
}
