/*
 * Shows a screen with two input method buttons: one opens the system input method settings, and
 * the other brings up the system input method picker. The overridden hooks supply the layout id
 * and the title.
 */
package com.lenovo.optimizer.defaultapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import com.galdevio.ui.AbsActivity;
import com.lenovo.optimizer.R;

public class SwitchInputMethodActivity extends AbsActivity {

    private Button checkButton;
    private Button setButton;

    @Override
    protected final int getContentLayoutId() {
        return R.layout.defaultmgr_set_input_mtd;
    }

    @Override
    protected final void initListeners() {
        // The title is set here, while the click handlers are attached in onInitialize.
        setTitle(R.string.defaultmgr_input_method_title);
    }

    @Override
    protected final void onInitialize(Bundle savedInstanceState) {
        checkButton = (Button) findViewById(R.id.btn_check_input_mtd);
        setButton = (Button) findViewById(R.id.btn_set_input_mtd);

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_INPUT_METHOD_SETTINGS);
                startActivity (intent);
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                InputMethodManager imeMgr = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Gets the service from the application context; the picker lets the user choose
                // the current input method.
                imeMgr.showInputMethodPicker();
            }
        });
    }

    @Override
    protected final Intent getBackIntent() {
        return null;
    }
}
