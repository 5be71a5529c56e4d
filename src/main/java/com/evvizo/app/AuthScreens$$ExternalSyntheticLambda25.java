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

public final class AuthScreens$$ExternalSyntheticLambda25 implements View.OnClickListener {
    public final /* synthetic */ AuthScreens f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ AuthScreens.Field f$3;
    public final /* synthetic */ AuthScreens.Field f$4;
    public final /* synthetic */ boolean[] f$5;
    public final /* synthetic */ Runnable f$6;
    public final /* synthetic */ Map f$7;
    public final /* synthetic */ TextView f$8;
    public final /* synthetic */ LinearLayout f$9;

    /**
     * Only references are stored here, not copies, and nothing is checked for null at this point.
     */
    public /* synthetic */ AuthScreens$$ExternalSyntheticLambda25(AuthScreens authScreens, EditText editText, EditText editText2, AuthScreens.Field field, AuthScreens.Field field2, boolean[] flags, Runnable runnable, Map map, TextView textView, LinearLayout linearLayout) {
        this.f$0 = authScreens;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = field;
        this.f$4 = field2;
        this.f$5 = flags;
        this.f$6 = runnable;
        this.f$7 = map;
        this.f$8 = textView;
        this.f$9 = linearLayout;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, after the captured values in constructor order.
        this.f$0.onPasswordAction(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, view);
    }
}
