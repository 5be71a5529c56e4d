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

    static void add(MainActivity a) {
        a.add(a.ui.section(L.t("ظاهر و زبان")));
        LinearLayout card = a.ui.card();

        card.addView(a.ui.label(L.t("تم")));
        // Index 0 is dark and 1 is light. A change saves the flag, applies it through Ui.theme,
        // then recreates the activity so every view is rebuilt.
        card.addView(choice(a, L.english ? new String[]{"Dark", "Light"}
                        : new String[]{"تیره", "روشن"},
                a.store.lightTheme() ? 1 : 0,
                i -> { a.store.setLightTheme(i == 1); Ui.theme(i == 1); a.recreate(); }),
                Ui.match());

        card.addView(a.ui.label("زبان / Language"), a.ui.marginTop(10));
        card.addView(choice(a, new String[]{"فارسی", "English"},
                "en".equals(a.store.language()) ? 1 : 0,
                i -> { a.store.setLanguage(i == 1 ? "en" : "fa");
                    // The language is saved first, so LFiles.load reads the newly chosen value
                    // from the store.
                    LFiles.load(a.getApplication(), a.store.language()); a.recreate(); }),
                Ui.match());

        a.add(card);
    }

    private static RadioGroup choice(MainActivity a, String[] labels, int selected, Pick pick) {
        RadioGroup group = new RadioGroup(a);
        group.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0; i < labels.length; i++) {
            RadioButton b = new RadioButton(a);
            // Button ids are 100 plus the index, and the listener subtracts 100 to get the index
            // back; the layout weight of 1 splits the row evenly.
            b.setId(100 + i);
            // Both groups use these ids, so a restored checked state would land in the wrong group
            // after recreate() and pick again; the store gives the selection instead.
            b.setSaveEnabled(false);
            b.setText(labels[i]);
            b.setTextColor(Ui.TEXT);
            b.setTypeface(a.ui.regular);
            group.addView(b, new RadioGroup.LayoutParams(0, -2, 1f));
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
