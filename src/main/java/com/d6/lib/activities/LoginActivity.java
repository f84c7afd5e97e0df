/*
 * Reads the UserFeed passed by FeedActivity and titles the screen with its feed. The button posts
 * a JSON login through the app's Volley queue. The body pairs the registration's uuid and feed
 * identifier with the typed user name and password. A response stores the returned name and email
 * and finishes with RESULT_OK, so the caller registers the feed. An error keeps the screen open
 * with a message.
 */
package com.d6.lib.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.d6.lib.D6CommunicatorApplication;
import com.d6.lib.R;
import com.d6.lib.models.UserFeed;
import com.d6.lib.utils.SharedPreferencesManager;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Signs the user in to the secure feed of the "userFeed" extra. The server checks the user name and
 * password for that registration; success stores the user's name and email and returns RESULT_OK.
 */
public class LoginActivity extends ActionBarActivity {
    private UserFeed userFeed;
    private EditText userName;
    private EditText password;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        userFeed = (UserFeed) getIntent().getSerializableExtra("userFeed");
        getSupportActionBar().setTitle(userFeed.getFeed().getTitle());
        userName = (EditText) findViewById(R.id.edit_user_name);
        password = (EditText) findViewById(R.id.edit_password);
        message = (TextView) findViewById(R.id.text_message);
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    private void login() {
        // Blank fields are rejected locally, so no request is sent.
        if (userName.getText().length() == 0 || password.getText().length() == 0) {
            message.setText(R.string.login_empty);
            return;
        }
        HashMap<String, Object> body = new HashMap<>();
        body.put("uuid", userFeed.getUuid());
        body.put("feed", userFeed.getIdentifier());
        body.put("username", userName.getText().toString());
        body.put("password", password.getText().toString());
        // The endpoint is the server_url string resource with "login" appended directly.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, getString(R.string.server_url) + "login",
                new JSONObject(body), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject user) {
                // optString gives an empty string for a missing key, so an answer without name or
                // email still counts as success and stores empty values.
                SharedPreferencesManager.getInstance(getApplicationContext()).setUser(user.optString("name"), user.optString("email"));
                setResult(RESULT_OK);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only an HTTP 401 shows the refused message; no response at all, as on timeout or
                // no network, or any other status shows the connection message.
                boolean refused = error.networkResponse != null && error.networkResponse.statusCode == 401;
                message.setText(refused ? R.string.login_refused : R.string.connection_failed);
            }
        });
        ((D6CommunicatorApplication) getApplication()).getRequestQueue().add(request);
    }
}
