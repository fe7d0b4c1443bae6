/*
 * Shows a blocking screen whose one button opens the address passed in the "update_url" intent
 * extra through an ACTION_VIEW intent, so the system picks the app that handles it.
 */
package ru.syvitro.dark.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import ru.syvitro.dark.R;

public class BlockActivity extends AppCompatActivity {

    private static final String TAG                                     = BlockActivity.class.getSimpleName();

    private String                      updateUrl;


    private Button                      btnUpdate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block);
        initializeComponents();

        updateUrl  = getIntent().getStringExtra("update_url");
        // The listener reads the field only when tapped, after onCreate has set it from the intent
        // just above.
        btnUpdate.setOnClickListener(view -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
        });
    }

    private void initializeComponents(){


        btnUpdate = findViewById(R.id.btn_install_dialog);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

}
