/*
 * Forwards a click on the login view to MainActivity's onLoginClick, passing the five views
 * captured at construction and then the clicked view.
 */
package com.evvizo.app;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Lambda companion of {@link MainActivity}. */
public final class LoginClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText identifierField, passwordField;
    public final TextView signInButton, message;
    public final LinearLayout devicePanel;

    /**
     * The arguments are stored in order, and each click passes the five views back in that same
     * order.
     */
    public LoginClickListener(MainActivity activity, EditText identifierField, EditText passwordField,
            TextView signInButton, TextView message, LinearLayout devicePanel) {
        this.activity = activity; this.identifierField = identifierField; this.passwordField = passwordField;
        this.signInButton = signInButton; this.message = message; this.devicePanel = devicePanel;
    }

    @Override public void onClick(View v) {
        activity.onLoginClick(identifierField, passwordField, signInButton, message, devicePanel, v);
    }
}
