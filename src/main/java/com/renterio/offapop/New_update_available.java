/*
 * Shows an update prompt built from the launching intent and sends the user to this package's
 * store listing. The version name and change notes come from the extras; without extras, or
 * without "version_name", the heading is blank and a default change line is shown. The skip button
 * is hidden when the screen is created, though its handler stays attached. The update button opens
 * the store app and falls back to the web listing.
 */
package com.renterio.offapop;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class New_update_available extends AppCompatActivity {

    Button updateButton;
    Button skipButton;
    SharedPreferences loginPrefs;
    TextView versionAvailText;
    TextView changesText;
    Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_update_available);

        extras = getIntent().getExtras();

        loginPrefs = getSharedPreferences("loginPref", MODE_PRIVATE);

        versionAvailText = (TextView) findViewById(R.id.version_avail);
        changesText = (TextView) findViewById(R.id.changes_in_version);

        if (extras != null) {
            if (extras.containsKey("version_name")) {
                versionAvailText.setText(String.format("New Version %1$s Update!", extras.getString("version_name")));
                // update_details is read only when version_name is present; if it is absent, the
                // notes view gets null and shows nothing.
                changesText.setText(extras.getString("update_details"));
            } else {
                versionAvailText.setText("");
                changesText.setText(" - Bug Fixes");
            }
        } else {
            versionAvailText.setText("");
            changesText.setText(" - Bug Fixes");
        }

        skipButton = (Button) findViewById(R.id.skip);
        // Hidden here, so the user cannot bypass the update from this screen unless code elsewhere
        // makes the button visible.
        skipButton.setVisibility(View.GONE);
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // active_status is 0 when the preference is missing, which sends the user to
                // Login; the value 1 written after mobile verification sends them to MainActivity.
                if (loginPrefs.getInt("active_status", 0) == 0) {
                    finish();
                    Intent i = new Intent(New_update_available.this, Login.class);
                    startActivity(i);
                } else {
                    finish();
                    Intent i = new Intent(New_update_available.this, MainActivity.class);
                    startActivity(i);
                }
            }
        });

        updateButton = (Button) findViewById(R.id.update);
        updateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The market: scheme targets an installed store app; when no activity can handle
                // it, startActivity throws ActivityNotFoundException.
                final Uri marketUri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    startActivity(marketIntent);
                } catch (ActivityNotFoundException anf) {
                    // The fallback opens the same listing through the https web address and then
                    // tells the user that no market app was found.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                    Toast.makeText(New_update_available.this, " unable to find market app", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
