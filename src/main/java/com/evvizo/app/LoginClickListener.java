/*
 * Forwards a click on the login view to MainActivity's
 * _lambda$buildLogin$48$com_evvizo_app_MainActivity, passing the five views captured at
 * construction and then the clicked view.
 */
package com.evvizo.app;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Lambda companion of {@link MainActivity}. */
public final class LoginClickListener implements View.OnClickListener {
    public final MainActivity f$0;
    public final EditText f$1, f$2;
    public final TextView f$3, f$4;
    public final LinearLayout f$5;

    /**
     * The arguments are stored in order as f$0 through f$5, and each click passes f$1 to f$5 back
     * in that same order.
     */
    public LoginClickListener(MainActivity a, EditText u, EditText p, TextView s, TextView app, LinearLayout pc) {
        f$0 = a; f$1 = u; f$2 = p; f$3 = s; f$4 = app; f$5 = pc;
    }

    @Override public void onClick(View v) {
        f$0._lambda$buildLogin$48$com_evvizo_app_MainActivity(f$1, f$2, f$3, f$4, f$5, v);
    }
}
