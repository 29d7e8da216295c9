package com.mivorio.dev704580.app868486;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and styles read from the current theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }
    
    /**
     * The resource id the theme attribute points at, or 0 when the theme does not set it.
     */
    public static int getAttributeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }
    
    /**
     * The colour of the theme attribute (a colour state list gives its default colour), or 0.
     */
    public static int getAttributeColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            return a.getColor(0, 0);
        }
        finally
        {
            a.recycle();
        }
    }
    
    public static Context createThemedContext(Context context, int themeResId)
    {
        return new ContextThemeWrapper(context, themeResId);
    }
    
    /**
     * The colour of controls (icons, title) drawn in the given context's theme.
     */
    public static int getControlColor(Context context)
    {
        return getAttributeColor(context, R.attr.colorControlNormal);
    }
    
    /**
     * The colour faded by the theme's disabled alpha, for controls that are off.
     */
    public static int getMutedColor(Context context, int color)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
