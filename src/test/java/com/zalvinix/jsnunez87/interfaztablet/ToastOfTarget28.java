package com.zalvinix.jsnunez87.interfaztablet;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Part of the test host: on a device, an app that targets SDK 28 (as this one does) gets toasts
 * with a view, which Ctes's toasts colour. Robolectric's toasts have none, so this one adds it.
 */
@Implements(Toast.class)
public class ToastOfTarget28 extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView view = new TextView(context);
        view.setText(text);
        toast.setView(view);
        return toast;
    }
}
