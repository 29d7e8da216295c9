package com.mivorio.dev704580.app868486;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The screens' base activity. It lets the screen set its content view, sets up the toolbar
 * (R.id.toolbar) when the screen enables it, with the Up button when a parent screen exists, and
 * tells the screen the toolbar's colours and when to load its ads again.
 */
public abstract class MivorioActivity
    extends AppCompatActivity
{
    /**
     * Time from the end of onCreate to onDelayedAdLoad.
     */
    static final long AD_LOAD_DELAY_MSEC = 2000L;
    
    private final Handler handler = new Handler();
    
    private final Runnable delayedAdLoad =
        new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        };
    
    private Toolbar toolbar;
    
    /**
     * Tells whether a screen named in getParentClassNamesArray() is declared in the manifest.
     */
    public static class ParentChecker
    {
        public boolean isReachable(MivorioActivity activity, String tag)
        {
            return hasParent(activity);
        }
        
        private static boolean hasParent(MivorioActivity activity)
        {
            String[] names = activity.getParentClassNamesArray();
            if (names != null)
            {
                PackageManager pm = activity.getPackageManager();
                for (String name : names)
                {
                    if (name == null || name.length() == 0 || name.equals(activity.getClass().getName()))
                    {
                        continue;
                    }
                    try
                    {
                        pm.getActivityInfo(new ComponentName(activity, name), 0);
                        return true;
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        // not a screen of this app; try the next name
                    }
                }
            }
            return false;
        }
    }
    
    
    /**
     * Sets the screen's layout; called first in onCreate.
     */
    protected abstract void setContentView();
    
    protected boolean isToolbarEnabled()
    {
        return false;
    }
    
    protected boolean isParentReachable()
    {
        return false;
    }
    
    /**
     * Class names of the screens that can be this screen's parent.
     */
    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }
    
    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }
    
    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }
    
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Called once the screen's onCreate has run, with the toolbar's background colour c and its
     * title and icon colour cTB; -1 stands for a colour that the theme does not give.
     */
    protected void onToolbarSwatchReady(int c, int cTB)
    {
    }
    
    /**
     * Called a while after the screen was created, to load its ads again.
     */
    public void onDelayedAdLoad()
    {
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView();
        
        if (isToolbarEnabled())
        {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable())
                {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }
    
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        
        int c = -1;
        int cTB = -1;
        if (toolbar != null)
        {
            c = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
            toolbar.setBackgroundColor(c);
            
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                cTB = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                toolbar.setTitleTextColor(cTB);
            }
        }
        onToolbarSwatchReady(c, cTB);
        
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MSEC);
    }
    
    
    @Override
    public void onDestroy()
    {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }
    
    
    protected void setToolbarTitle(int titleId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(titleId);
        }
        else
        {
            setTitle(titleId);
        }
    }
    
    
    /**
     * Completes the menu the screen has inflated: with tintIcons the item icons take the toolbar's
     * title colour. Returns true so the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons)
    {
        if (tintIcons && toolbar != null)
        {
            int color = ThemeUtils.getControlColor(toolbar.getContext());
            for (int i = 0; i < menu.size(); i++)
            {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null)
                {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
}
