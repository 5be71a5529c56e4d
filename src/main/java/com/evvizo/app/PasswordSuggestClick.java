/*
 * Click listener that sends each click to AuthScreens.onPasswordAction with nine values fixed at
 * construction, followed by the clicked view. These are two EditTexts, two AuthScreens.Field
 * values, a boolean array, a Runnable, a Map, a TextView and a LinearLayout. The array and the Map
 * are held by reference, so the handler reads and changes the same state as whoever built the
 * listener.
 */
package com.evvizo.app;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public final class PasswordSuggestClick implements View.OnClickListener {
    public final AuthScreens screens;
    public final EditText pass;
    public final EditText confirm;
    public final AuthScreens.Field passField;
    public final AuthScreens.Field confirmField;
    public final boolean[] show;
    public final Runnable apply;
    public final Map values;
    public final TextView copy;
    public final LinearLayout panel;

    /**
     * Only references are stored here, not copies, and nothing is checked for null at this point.
     */
    public PasswordSuggestClick(AuthScreens screens, EditText pass, EditText confirm, AuthScreens.Field passField, AuthScreens.Field confirmField, boolean[] show, Runnable apply, Map values, TextView copy, LinearLayout panel) {
        this.screens = screens;
        this.pass = pass;
        this.confirm = confirm;
        this.passField = passField;
        this.confirmField = confirmField;
        this.show = show;
        this.apply = apply;
        this.values = values;
        this.copy = copy;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, after the captured values in constructor order.
        this.screens.onPasswordAction(this.pass, this.confirm, this.passField, this.confirmField, this.show, this.apply, this.values, this.copy, this.panel, view);
    }
}
