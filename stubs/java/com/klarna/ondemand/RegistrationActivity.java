/*
 * Stand-in for the Klarna on-demand SDK's registration screen (Klarna's sign-in can't be reached
 * here): it lets the app run on by registering at once and returning a user token made from the
 * settings it was given. It takes no payment.
 */
package com.klarna.ondemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class RegistrationActivity extends Activity {

    public static final String EXTRA_SETTINGS = "settings";
    public static final String EXTRA_USER_TOKEN = "userToken";
    public static final int RESULT_ERROR = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RegistrationSettings settings = (RegistrationSettings) getIntent().getSerializableExtra(EXTRA_SETTINGS);
        if (settings == null) {
            setResult(RESULT_ERROR);
        } else {
            String token = UUID.nameUUIDFromBytes((settings.getPrefillPhoneNumber() + "/"
                    + settings.getConfirmedUserDataId()).getBytes()).toString();
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_USER_TOKEN, token));
        }
        finish();
    }
}
