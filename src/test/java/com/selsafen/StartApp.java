package com.selsafen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsafen.sip.SipEngine;
import com.selsafen.ui2.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: the operator stand-in starts, the app launches as the phone would
 * (StartActivity, then the SIP service it starts) and the login screen's visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Harness.reset();
        StartActivity start = Harness.launch();
        // The instance is non-null only if launching started the SIP service.
        System.out.println("Operator stand-in at " + Harness.server.address + "; SIP service "
                + (SipEngine.getInstance() != null ? "created" : "missing"));
        System.out.println("Login screen (" + start.getClass().getSimpleName() + "):");
        print(start.getWindow().getDecorView());
        Harness.stop();
    }

    private static void print(View view) {
        // An invisible view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty TextView prints its hint in brackets instead. EditText fields count as
            // TextViews here.
            System.out.println("  " + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) view).getChildCount(); k++)
                print(((ViewGroup) view).getChildAt(k));
        }
    }
}
