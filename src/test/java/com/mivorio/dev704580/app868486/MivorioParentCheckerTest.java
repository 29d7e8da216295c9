/*
 * Tests MivorioActivity.ParentChecker.isReachable with a stub screen whose declared parent class
 * names each case sets. One parent that is an app screen is enough even next to a missing class. A
 * list holding only the screen itself, a missing class and an empty name is rejected, and so is a
 * null array.
 */
package com.mivorio.dev704580.app868486;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MivorioParentCheckerTest
{
    /** A screen whose parent names the test sets. */
    public static class Screen extends MivorioActivity
    {
        /**
         * Returned as is by getParentClassNamesArray, and may be null.
         */
        String[] parents;
        
        @Override
        protected void setContentView()
        {
        }
        
        @Override
        public String[] getParentClassNamesArray()
        {
            return parents;
        }
    }
    
    private static Screen screen(String... parents)
    {
        // The activity is only built, never created, so no lifecycle method runs before
        // isReachable reads its parents.
        Screen screen = Robolectric.buildActivity(Screen.class).get();
        screen.parents = parents;
        return screen;
    }
    
    @Test
    public void aParentMustBeAnotherScreenOfTheApp()
    {
        assertTrue(new MivorioActivity.ParentChecker().isReachable(
            screen("com.example.Missing", LauncherActivity.class.getName()), "material"));
        assertFalse(new MivorioActivity.ParentChecker().isReachable(
            screen(Screen.class.getName(), "com.example.Missing", ""), "material"));
        assertFalse(new MivorioActivity.ParentChecker().isReachable(screen((String[]) null), "material"));
    }
}
