/*
 * Shows the stored account name and copies it to the clipboard on request. Both the display and
 * the copy action depend on "user_registered" in the "account" preferences, read once in onCreate.
 * When that flag is false, the name view is left untouched and the copy control shows a
 * register-first hint instead.
 */
package net.lanlanor.newgp.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.views.DialogUtils;

public class VpnAccUserActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccuser);
        setupWindow();

        ((ImageButton) findViewById(R.id.actionbar_back))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        ((TextView) findViewById(R.id.actionbar_title))
                .setText(R.string.vpn_account_name);

        TextView copy = (TextView) findViewById(R.id.vpnaccuser_copy);
        TextView hint = (TextView) findViewById(R.id.vpnaccuser_copy_hint);

        TextView name = (TextView) findViewById(R.id.vpnaccuser_name);

        SharedPreferences preference = this.getSharedPreferences(
                "account", Context.MODE_PRIVATE);
        // Declared final so the anonymous click listener can capture it; its value is fixed when
        // the activity is created, so a later registration only shows up here after the activity
        // is recreated.
        final boolean isRegistered = preference.getBoolean("user_registered",
                false);
        if (isRegistered) {
            // Passing null as the default means a missing "username" key sets the name view to
            // empty text.
            String strName = preference.getString("username", null);
            name.setText(strName);
        }

        copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isRegistered) {
                    DialogUtils
                            .showHint(VpnAccUserActivity.this,
                                    R.string.vpn_hint,
                                    R.string.vpn_account_copy_name_hint);

                    // The name is read from preferences again at click time, so the copied value
                    // is the one stored now, not the one displayed at creation. The confirmation
                    // hint is shown before the clipboard write, and "copy name" is only the clip's
                    // label.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("copy name",
                            preference.getString("username", null));
                    clipboard.setPrimaryClip(clip);
                }

                else {
                    DialogUtils.showHint(VpnAccUserActivity.this,
                            R.string.vpn_hint,
                            R.string.vpn_register_first);
                }

            }
        });
    }
}
