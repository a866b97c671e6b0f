// Replaces the support library's FragmentActivity (android.support.v4.app): only its hook for
// keeping an object across a configuration change.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    /** What a subclass keeps across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    // The framework calls this on a configuration change; subclasses override the custom hook instead.
    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Unlike the library, kept without fragment state.
        return onRetainCustomNonConfigurationInstance();
    }
}
