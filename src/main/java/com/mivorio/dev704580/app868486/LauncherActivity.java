/*
 * Shows a list of screen titles and opens the screen whose row is tapped. onCreate turns each
 * string resource in SCREEN_TITLES into text and gives the texts to an ArrayAdapter behind a
 * ListView built in code, with no layout file. The activity listens for its own row taps.
 * onItemClick uses the tapped row's position as an index into SCREENS, so SCREENS and
 * SCREEN_TITLES must stay the same length and in the same order.
 */
package com.mivorio.dev704580.app868486;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The program's start: lists the screens in the build by their titles and opens the chosen one.
 * The screens name this class as their parent in R.array.activity_000_classes.
 */
public class LauncherActivity
    extends AppCompatActivity
    implements AdapterView.OnItemClickListener
{
    // The screens in the build, with their titles in the same order
    static final Class<?>[] SCREENS = {
        Audio461322.class,
        Audio459279.class,
        Audio459281.class,
        Audio459282.class,
        Audio459400.class,
        Audio459401.class,
        Audio459402.class,
        Audio459404.class,
        Audio459435.class,
        Audio459780.class,
        Audio459781.class,
        Audio459782.class,
        Audio459785.class,
        Audio459786.class,
        Audio459787.class,
        Audio459788.class,
        Audio459790.class,
        Audio459791.class,
        Audio459792.class,
        Audio459793.class,
        Audio459794.class,
        Audio461319.class,
        Audio461320.class,
        Audio461323.class,
        Audio461324.class,
        Audio461325.class,
        Audio461326.class,
        Audio461327.class,
        Audio461328.class,
        Audio461329.class,
        Audio461332.class,
        Audio461333.class,
        Audio461334.class,
        Audio461335.class,
        Audio461336.class,
        Audio461339.class,
        Audio461340.class,
        Audio461341.class,
        Audio461342.class,
        Audio461343.class,
        Audio461345.class,
        Audio461346.class,
        Audio461347.class,
        Audio461348.class,
        Audio461349.class,
        Audio461568.class,
        Audio461569.class,
        Audio461573.class,
        Audio461574.class,
        Audio461575.class,
        Audio461576.class,
        Audio461577.class,
        Audio461578.class,
        Audio461580.class,
        Audio461581.class,
        Audio461676.class,
        Audio461678.class,
        Audio461679.class,
        Audio461682.class,
        Audio461685.class,
        Audio461690.class,
        Audio461691.class,
        Audio461692.class,
        Audio461694.class,
        Audio461695.class,
        Audio461696.class
    };
    /**
     * Entry i is the string resource shown for SCREENS[i]. The list takes its row count from this
     * array, so a title with no matching class makes a row whose tap indexes past the end of
     * SCREENS. A class with no title gets no row and cannot be opened from here.
     */
    static final int[] SCREEN_TITLES = {
        R.string.Audio461322_activity_title,
        R.string.Audio459279_activity_title,
        R.string.Audio459281_activity_title,
        R.string.Audio459282_activity_title,
        R.string.Audio459400_activity_title,
        R.string.Audio459401_activity_title,
        R.string.Audio459402_activity_title,
        R.string.Audio459404_activity_title,
        R.string.Audio459435_activity_title,
        R.string.Audio459780_activity_title,
        R.string.Audio459781_activity_title,
        R.string.Audio459782_activity_title,
        R.string.Audio459785_activity_title,
        R.string.Audio459786_activity_title,
        R.string.Audio459787_activity_title,
        R.string.Audio459788_activity_title,
        R.string.Audio459790_activity_title,
        R.string.Audio459791_activity_title,
        R.string.Audio459792_activity_title,
        R.string.Audio459793_activity_title,
        R.string.Audio459794_activity_title,
        R.string.Audio461319_activity_title,
        R.string.Audio461320_activity_title,
        R.string.Audio461323_activity_title,
        R.string.Audio461324_activity_title,
        R.string.Audio461325_activity_title,
        R.string.Audio461326_activity_title,
        R.string.Audio461327_activity_title,
        R.string.Audio461328_activity_title,
        R.string.Audio461329_activity_title,
        R.string.Audio461332_activity_title,
        R.string.Audio461333_activity_title,
        R.string.Audio461334_activity_title,
        R.string.Audio461335_activity_title,
        R.string.Audio461336_activity_title,
        R.string.Audio461339_activity_title,
        R.string.Audio461340_activity_title,
        R.string.Audio461341_activity_title,
        R.string.Audio461342_activity_title,
        R.string.Audio461343_activity_title,
        R.string.Audio461345_activity_title,
        R.string.Audio461346_activity_title,
        R.string.Audio461347_activity_title,
        R.string.Audio461348_activity_title,
        R.string.Audio461349_activity_title,
        R.string.Audio461568_activity_title,
        R.string.Audio461569_activity_title,
        R.string.Audio461573_activity_title,
        R.string.Audio461574_activity_title,
        R.string.Audio461575_activity_title,
        R.string.Audio461576_activity_title,
        R.string.Audio461577_activity_title,
        R.string.Audio461578_activity_title,
        R.string.Audio461580_activity_title,
        R.string.Audio461581_activity_title,
        R.string.Audio461676_activity_title,
        R.string.Audio461678_activity_title,
        R.string.Audio461679_activity_title,
        R.string.Audio461682_activity_title,
        R.string.Audio461685_activity_title,
        R.string.Audio461690_activity_title,
        R.string.Audio461691_activity_title,
        R.string.Audio461692_activity_title,
        R.string.Audio461694_activity_title,
        R.string.Audio461695_activity_title,
        R.string.Audio461696_activity_title
    };
    
    
    /**
     * The titles are looked up once, in array order, so row i always shows SCREEN_TITLES[i]. A
     * configuration change that recreates the activity looks them up again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The array is sized from SCREEN_TITLES, not SCREENS, so the number of rows follows the
        // titles array.
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++)
        {
            // getString gives the text for the current locale, so the rows show translated titles
            // where the resources have them.
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        ListView list = new ListView(this);
        // simple_list_item_1 is the platform's one-line text row. ArrayAdapter shows each
        // element's toString, which for a String is the title itself.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        // Taps reach onItemClick below through the OnItemClickListener this class implements.
        list.setOnItemClickListener(this);
        setContentView(list);
    }
    
    
    /**
     * position is the index of the tapped row in the adapter, which matches the index into titles
     * and so into SCREENS. The id argument is not used.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Example: tapping the first row (position 0) starts Audio461322, the first class in
        // SCREENS. The Intent is explicit, so the target class must be declared as an activity in
        // the manifest, or startActivity throws ActivityNotFoundException.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
