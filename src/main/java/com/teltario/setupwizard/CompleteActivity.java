/*
 * Inflates the complete layout, sizes its header to cover the status and action bars, and wires
 * the right image to goToExit.
 */
package com.teltario.setupwizard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The last page: shows that setup is complete; next goes to EXIT.
 */
public class CompleteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // header_text and right_image must exist in this layout, or the lookups below return null
        // and onCreate throws.
        setContentView(R.layout.complete);
        ((TextView) findViewById(R.id.header_text)).setHeight(getStatusBarHeight() + getActionBarHeight());
        findViewById(R.id.right_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToExit();
            }
        });
    }
}
