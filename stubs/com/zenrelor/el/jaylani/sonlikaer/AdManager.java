// Stand-in for the ad service (AdManager), which is not rebuilt here: it shows no ad.
package com.zenrelor.el.jaylani.sonlikaer;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {

    /** Shows no ad: the slot is left empty and takes no space. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** The real service reloads its ads here; the stand-in has none to reload. */
    public static void refresh() {
    }
}
