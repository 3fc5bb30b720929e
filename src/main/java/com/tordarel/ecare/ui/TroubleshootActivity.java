/*
 * Hosts a renderer fragment for a troubleshooting session, started with a token taken from the
 * launching intent, and closes itself when the fragment reports a final result. The token is read
 * in onCreate, the fragment is added at once if a token exists, and onResult decides whether to
 * finish.
 */
package com.tordarel.ecare.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.torredor.cemrenderer.lib.CemRendererFragment;
import com.torredor.cemrenderer.lib.CemRendererResult;
import com.tordarel.ecare.R;

public class TroubleshootActivity extends AppCompatActivity implements CemRendererFragment.Callback {

    /**
     * Stays empty when the intent has no extras; getString can set it to null when the key is
     * absent, which openRenderer checks.
     */
    private String token = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshoot);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            token = extras.getString("token");
        }
        openRenderer();
    }

    private void openRenderer() {
        // Without a token nothing is added and the screen stays empty.
        if (token != null && !token.isEmpty()) {
            CemRendererFragment cemRendererFragment = CemRendererFragment.Companion.newInstance(
                    token, "https://asmp-test.operator.example", null, false);
            // commitNow adds the fragment synchronously, before onCreate returns.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, cemRendererFragment)
                    .commitNow();
        }
    }

    @Override
    public void onResult(CemRendererResult cemRendererResult) {
        // SESSION_ENDED and OK close the screen after a 1000 ms delay; CANCELLED does so only when
        // getRootToolWorkflow is true, with a null value counting as false; any other type leaves
        // the screen open.
        switch (cemRendererResult.getType()) {
            case SESSION_ENDED:
            case OK:
                new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1000);
                break;
            case CANCELLED:
                if (cemRendererResult.getRootToolWorkflow() != null &&
                        cemRendererResult.getRootToolWorkflow()) {
                    new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1000);
                }
                break;
        }
    }
}
