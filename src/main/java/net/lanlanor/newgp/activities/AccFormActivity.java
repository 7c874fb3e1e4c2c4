/*
 * Subclasses pass three resource ids to the package-private constructor: the action bar title, the
 * explanatory text and the field hint. onCreate applies them to the shared vpnaccform layout and
 * routes the OK button to submit. The field's text is trimmed first, so input made only of spaces
 * reaches submit as an empty string.
 */
package net.lanlanor.newgp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import net.lanlanor.newgp.R;

/**
 * A screen with a text, one field and an OK button that hands the typed text to AccountService:
 * bind email, change password, find password and the email left after a failed registration.
 */
public abstract class AccFormActivity extends BaseActivity {

    private final int title, textRes, hint;
    protected TextView text;
    protected EditText edit;

    /**
     * Only subclasses in this package can call it. The ids are resource ids and are applied only
     * in onCreate.
     */
    AccFormActivity(int title, int textRes, int hint) {
        this.title = title;
        this.textRes = textRes;
        this.hint = hint;
    }

    /**
     * Receives the trimmed text on every OK press, including an empty one. Any check of it is left
     * to the subclass.
     */
    abstract void submit(String input);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpnaccform);
        // Called after setContentView so that the window already has its layout.
        setupWindow();

        ((ImageButton) findViewById(R.id.actionbar_back))
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        ((TextView) findViewById(R.id.actionbar_title)).setText(title);
        text = (TextView) findViewById(R.id.vpnaccform_text);
        text.setText(textRes);
        edit = (EditText) findViewById(R.id.vpnaccform_edit);
        edit.setHint(hint);
        findViewById(R.id.vpnaccform_btn_ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit(edit.getText().toString().trim());
            }
        });
    }
}
