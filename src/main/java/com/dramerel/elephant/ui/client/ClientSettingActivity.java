/*
 * Hosts ClientSettingsFragment in the layout's container view.
 */
package com.dramerel.elephant.ui.client;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dramerel.elephant.R;

public class ClientSettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_setting);
        // Only on first creation; after a recreation the fragment manager restores the fragment
        // itself, and replacing it again would discard that instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, new ClientSettingsFragment())
                    .commit();
        }

    }
}
