/*
 * Builds the appearance and language card in MainActivity: two radio groups whose picks are saved
 * to the store and then applied by recreating the activity. choice builds each group and forwards
 * only a pick that differs from the starting selection.
 */
package com.evvizo.app;

import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** Theme and language settings. */
final class LookSettings {

    private LookSettings() {}

    static void add(MainActivity activity) {
        activity.add(activity.ui.section(L.t("ظاهر و زبان")));
        LinearLayout card = activity.ui.card();

        card.addView(activity.ui.label(L.t("تم")));
        // Index 0 is dark and 1 is light. A change saves the flag, applies it through Ui.theme,
        // then recreates the activity so every view is rebuilt.
        card.addView(choice(activity, L.english ? new String[]{"Dark", "Light"}
                        : new String[]{"تیره", "روشن"},
                activity.store.lightTheme() ? 1 : 0,
                i -> { activity.store.setLightTheme(i == 1); Ui.theme(i == 1); activity.recreate(); }),
                Ui.match());

        card.addView(activity.ui.label("زبان / Language"), activity.ui.marginTop(10));
        card.addView(choice(activity, new String[]{"فارسی", "English"},
                "en".equals(activity.store.language()) ? 1 : 0,
                i -> { activity.store.setLanguage(i == 1 ? "en" : "fa");
                    // The language is saved first, so LFiles.load reads the newly chosen value
                    // from the store.
                    LFiles.load(activity.getApplication(), activity.store.language()); activity.recreate(); }),
                Ui.match());

        activity.add(card);
    }

    private static RadioGroup choice(MainActivity activity, String[] labels, int selected, Pick pick) {
        RadioGroup group = new RadioGroup(activity);
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < labels.length; i++) {
            RadioButton b = new RadioButton(activity);
            // Button ids are 100 plus the index, and the listener subtracts 100 to get the index
            // back; the layout weight of 1 splits the row evenly.
            b.setId(100 + i);
            // Both groups use these ids, so a restored checked state would land in the wrong group
            // after recreate() and pick again; the store gives the selection instead.
            b.setSaveEnabled(false);
            b.setText(labels[i]);
            b.setTextColor(Ui.TEXT);
            b.setTypeface(activity.ui.regular);
            group.addView(b, new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        group.check(100 + selected);
        group.setOnCheckedChangeListener((g, id) -> {
            int picked = id - 100;
            // Picks equal to the starting index are ignored, so moving back to the original option
            // triggers nothing.
            if (picked != selected) pick.on(picked);
        });
        return group;
    }

    private interface Pick {
        void on(int index);
    }
}
