/*
 * Klarna registration screen subclass that sets RESULT_CANCELED after the library's back handling
 * and routes the persistable-bundle onCreate to the single-bundle version.
 */
package se.cytatia.bim;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.klarna.ondemand.RegistrationActivity;

public class MaterialRegistrationActivity extends RegistrationActivity {

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }
}
