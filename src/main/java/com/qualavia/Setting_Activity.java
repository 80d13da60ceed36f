/*
 * Shows SettingsFragment in the fragment_frame container, tagged with its simple class name.
 */
package com.qualavia;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

public class Setting_Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_);
        // a recreated activity gets its fragment back from the saved state
        if (savedInstanceState == null) {
           SettingsFragment settingsFragment=new SettingsFragment();
            FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
        // The tag lets the fragment be looked up again with findFragmentByTag.
        transaction.add(R.id.fragment_frame,settingsFragment,SettingsFragment.class.getSimpleName());
        transaction.commit();
        }
    }
}
