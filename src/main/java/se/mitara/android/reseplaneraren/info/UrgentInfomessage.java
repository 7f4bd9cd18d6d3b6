/*
 * Shows one urgent message from the "message" extra. When OK is pressed, it stores the extra's
 * case number as LAST_URGENT_CASENO in "prefs" and closes. UrgentInfoFragment then skips that case
 * and any lower one, while leaving without pressing OK stores nothing, so the message can appear
 * again.
 */
package se.mitara.android.reseplaneraren.info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.mitara.android.reseplaneraren.BaseActivity;
import se.mitara.android.reseplaneraren.R;

public class UrgentInfomessage extends BaseActivity {

    private TextView messageView;

    private String message;
    private SharedPreferences prefs;
    private long caseNo;

    public void okButtonPressed(View view) {
        // The value is committed synchronously before finish, so the fragment's check on its next
        // resume already sees it.
        prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LAST_URGENT_CASENO", caseNo);
        editor.commit();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.urgent_info_message);
        messageView = (TextView) findViewById(R.id.urgent_info_message_messagetext);
        setTitle(R.string.urgent_info_message_title_string);
        Intent intent = getIntent();
        message = intent.getStringExtra("message");
        // A missing CASENO extra gives 0, which is stored as the acknowledged case number when OK
        // is pressed.
        caseNo = intent.getLongExtra("CASENO", 0);
        messageView.setText(message);
    }

}
