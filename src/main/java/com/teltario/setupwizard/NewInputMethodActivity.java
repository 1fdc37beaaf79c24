/*
 * Setup step for choosing an input method. When the vendor keyboard is unavailable, the step is
 * skipped before any layout is set: the activity finishes and moves on to the data connection
 * step. Otherwise it shows its layout, sizes the header, wires the back and next images to their
 * listeners, and hosts a NewInputMethodFragment in its container.
 */
package com.teltario.setupwizard;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.setupwizard.util.SetupUtils;

public class NewInputMethodActivity extends BaseActivity {
    private ImageView backImage;
    private TextView headerText;
    private ImageView nextImage;

    private void initViews() {
        headerText = findViewById(R.id.header_text);
        // The header height is the status bar height plus the action bar height, so the content
        // below starts under both bars.
        headerText.setHeight(getStatusBarHeight() + getActionBarHeight());
        backImage = findViewById(R.id.left_image);
        nextImage = findViewById(R.id.right_image);
        backImage.setOnClickListener(new NewInputMethodFinishListener(this));
        nextImage.setOnClickListener(new NewInputMethodNextListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("NewInputMethodActivity", "display NewInputMethodActivity");
        if (!SetupUtils.isVendorKeyboardAvailable(this)) {
            Log.i("NewInputMethodActivity", "Acme keyboard is unavailable");
            finish();
            goToDataConnection();
            return;
        }
        setContentView(0x7f04002b);
        initViews();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.input_method_fragment, new NewInputMethodFragment());
        transaction.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getActionBar().setTitle(0x7f0b0037);
    }
}
