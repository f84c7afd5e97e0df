package com.d6.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.d6.lib.D6CommunicatorApplication;
import com.d6.lib.daos.UserFeedDao;

/**
 * Routes the start: followed feeds go to the main screen; otherwise a single-school app registers
 * its school automatically, and any other app lets the user choose feeds.
 */
public class RegistrationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        D6CommunicatorApplication application = (D6CommunicatorApplication) getApplication();
        Class<?> next = FeedActivity.class;
        if (application.getDaoSession().getUserFeedDao().queryBuilder().where(UserFeedDao.Properties.Active.eq(true)).count() > 0) {
            next = MainActivity.class;
        } else if (application.isSingleSchool()) {
            next = AutoRegisterActivity.class;
        }
        startActivity(new Intent(getApplicationContext(), next));
        finish();
    }
}
