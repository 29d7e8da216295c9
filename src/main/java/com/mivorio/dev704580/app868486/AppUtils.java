package com.mivorio.dev704580.app868486;

import android.content.Context;

/**
 * The app's name and colours.
 */
public final class AppUtils
{
    private AppUtils()
    {
    }
    
    public static int getAccentColor(Context context)
    {
        return ThemeUtils.getAttributeColor(context, R.attr.colorAccent);
    }
    
    /**
     * The app's label, as plain text for share and status messages; the screens pass their accent
     * colour, which plain text does not carry.
     */
    public static String getAppName(Context context, int accentColor)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
