/*
 * Shows the name and email that LoginActivity stored, read once when the screen is created.
 */
package com.d6.lib.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.d6.lib.R;
import com.d6.lib.utils.SharedPreferencesManager;

/**
 * The signed-in user's name and email.
 */
public class ProfileActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(getApplicationContext());
        ((TextView) findViewById(R.id.text_name)).setText(sharedPreferencesManager.getUserName());
        ((TextView) findViewById(R.id.text_email)).setText(sharedPreferencesManager.getUserEmail());
    }
}
