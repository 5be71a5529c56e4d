/*
 * Runnable that, each time it runs, calls AuthScreens.updatePasswordVisibility with the two
 * EditTexts, the boolean array and the two ImageViews fixed at construction. The array is held by
 * reference, so each run sees its current contents as changed by any other holder.
 */
package com.evvizo.app;

import android.widget.EditText;
import android.widget.ImageView;

public final class AuthScreens$$ExternalSyntheticLambda23 implements Runnable {
    public final /* synthetic */ AuthScreens f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ boolean[] f$3;
    public final /* synthetic */ ImageView f$4;
    public final /* synthetic */ ImageView f$5;

    public /* synthetic */ AuthScreens$$ExternalSyntheticLambda23(AuthScreens authScreens, EditText editText, EditText editText2, boolean[] flags, ImageView imageView, ImageView imageView2) {
        this.f$0 = authScreens;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = flags;
        this.f$4 = imageView;
        this.f$5 = imageView2;
    }

    @Override
    public final void run() {
        // Arguments go through in constructor order, after the screen; a run does nothing else.
        this.f$0.updatePasswordVisibility(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
