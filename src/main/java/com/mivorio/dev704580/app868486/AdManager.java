package com.mivorio.dev704580.app868486;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this build: no ad is requested or shown.
 * loadAd only hides the screen's ad container so that it takes no space.
 */
public final class AdManager
{
    private AdManager()
    {
    }
    
    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
        {
            adLayout.setVisibility(View.GONE);
        }
    }
    
    public static void onRestart()
    {
    }
}
