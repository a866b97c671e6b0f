package com.zenrelor.el.jaylani.sonlikaer;

import android.content.Context;

final class ActivityTitles {

    private ActivityTitles() {
    }

    // The title of the screen at this index of R.array.activity_000_classes: its
    // "<class>_activity_title" string. An unknown index gives the app's name.
    static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            // getIdentifier gives 0 when the app has no string of that name, so a class without
            // its own title also gets the app's label.
            int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
