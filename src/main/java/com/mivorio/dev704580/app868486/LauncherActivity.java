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
    static final Class<?>[] SCREENS = { Audio461322.class, Audio459279.class, Audio459281.class, Audio459282.class, Audio459400.class, Audio459401.class, Audio459402.class, Audio461342.class, Audio461343.class, Audio461349.class, Audio461581.class, Audio461678.class, Audio461679.class, Audio461574.class, Audio461577.class };
    static final int[] SCREEN_TITLES = { R.string.Audio461322_activity_title, R.string.Audio459279_activity_title, R.string.Audio459281_activity_title, R.string.Audio459282_activity_title, R.string.Audio459400_activity_title, R.string.Audio459401_activity_title, R.string.Audio459402_activity_title, R.string.Audio461342_activity_title, R.string.Audio461343_activity_title, R.string.Audio461349_activity_title, R.string.Audio461581_activity_title, R.string.Audio461678_activity_title, R.string.Audio461679_activity_title, R.string.Audio461574_activity_title, R.string.Audio461577_activity_title };
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String[] titles = new String[SCREEN_TITLES.length];
        for (int i = 0; i < titles.length; i++)
        {
            titles[i] = getString(SCREEN_TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }
    
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
