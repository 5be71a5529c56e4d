/*
 * Runnable that, each time it runs, calls AuthScreens.updatePasswordVisibility with the two
 * EditTexts, the boolean array and the two ImageViews fixed at construction. The array is held by
 * reference, so each run sees its current contents as changed by any other holder.
 */
package com.evvizo.app;

import android.widget.EditText;
import android.widget.ImageView;

public final class PasswordVisibility implements Runnable {
    public final AuthScreens screens;
    public final EditText pass;
    public final EditText confirm;
    public final boolean[] show;
    public final ImageView passEye;
    public final ImageView confirmEye;

    public PasswordVisibility(AuthScreens screens, EditText pass, EditText confirm, boolean[] show, ImageView passEye, ImageView confirmEye) {
        this.screens = screens;
        this.pass = pass;
        this.confirm = confirm;
        this.show = show;
        this.passEye = passEye;
        this.confirmEye = confirmEye;
    }

    @Override
    public final void run() {
        // Arguments go through in constructor order, after the screen; a run does nothing else.
        this.screens.updatePasswordVisibility(this.pass, this.confirm, this.show, this.passEye, this.confirmEye);
    }
}
