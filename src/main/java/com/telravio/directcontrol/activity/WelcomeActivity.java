package com.telravio.directcontrol.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import activity.behavior.AppLockBaseActivity;

import app.log.LogUtil;

import com.telravio.mdm.samsung.R;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Welcome screen of the enrollment (WelcomeTask): shows the tenant's welcome page info, given as
 * JSON in EXTRA_WELCOME_INFO, one text value a line; Continue closes it.
 */
public class WelcomeActivity extends AppLockBaseActivity {
    private static final String TAG = "WelcomeActivity";
    public static final String EXTRA_WELCOME_INFO = "com.telravio.directcontrol.activity.EXTRA_WELCOME_INFO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ((TextView) findViewById(R.id.welcome_text)).setText(readWelcomeText(getIntent().getStringExtra(EXTRA_WELCOME_INFO)));
        findViewById(R.id.welcome_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private static String readWelcomeText(String welcomeInfo) {
        StringBuilder text = new StringBuilder();
        if (TextUtils.isEmpty(welcomeInfo)) {
            return "";
        }
        try {
            JSONObject info = new JSONObject(welcomeInfo);
            Iterator<String> keys = info.keys();
            while (keys.hasNext()) {
                Object value = info.opt(keys.next());
                if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append((String) value);
                }
            }
        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "Unreadable welcome info", e);
        }
        return text.toString();
    }
}
