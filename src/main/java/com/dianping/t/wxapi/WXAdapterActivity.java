/*
 * Relays an incoming launch to MainActivity, copying its extras and adding fromWX. It then closes
 * itself once the user comes back to it or it receives a new intent.
 */
package com.dianping.t.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dianping.t.ui.activity.MainActivity;

public class WXAdapterActivity extends Activity {
    private boolean isNewInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isNewInstance = true;
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("fromWX", true);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume follows onCreate directly and is skipped; any later resume means
        // MainActivity was left, so this activity finishes.
        if (isNewInstance) {
            isNewInstance = false;
        } else {
            isNewInstance = false;
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        finish();
    }
}
