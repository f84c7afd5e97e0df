/*
 * Shows the languages array in a spinner with the stored choice preselected. Save stores the new
 * index, passes the code Lang.encodeLang gives for it to the application, and returns RESULT_OK;
 * leaving without saving changes nothing.
 */
package com.d6.lib.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.d6.lib.D6CommunicatorApplication;
import com.d6.lib.R;
import com.d6.lib.utils.Lang;
import com.d6.lib.utils.SharedPreferencesManager;

/**
 * Lets the user choose the language; saving stores it and returns RESULT_OK.
 */
public class SettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        final SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(getApplicationContext());
        final Spinner language = (Spinner) findViewById(R.id.spinner_language);
        language.setAdapter(ArrayAdapter.createFromResource(this, R.array.languages, android.R.layout.simple_spinner_dropdown_item));
        // The stored choice is a position in R.array.languages, so reordering that array changes
        // which language a saved index selects.
        language.setSelection(sharedPreferencesManager.getLanguageChoice());
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedPreferencesManager.setLanguageChoice(language.getSelectedItemPosition());
                ((D6CommunicatorApplication) getApplication()).setLanguage(Lang.encodeLang(language.getSelectedItemPosition()));
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
