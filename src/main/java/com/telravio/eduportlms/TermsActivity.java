/*
 * Shows the static terms screen from its layout, with a back handler that a view click can call.
 */
package com.telravio.eduportlms;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class TermsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
    }

    public void handleBackButton(View view) {
            onBackPressed();
    }
}
