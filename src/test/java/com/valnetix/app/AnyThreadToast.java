package com.valnetix.app;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Compose tests resume the screens' coroutines on the thread that finished the network call, where
 * the app's main dispatcher would bring them back to the main thread: a toast made there gets the
 * main looper instead of failing for want of one.
 */
@Implements(Toast.class)
public class AnyThreadToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ReflectionHelpers.callConstructor(Toast.class,
            ClassParameter.from(Context.class, context), ClassParameter.from(Looper.class, Looper.getMainLooper()));
        toast.setDuration(duration);
        toast.setText(text);
        return toast;
    }
}
