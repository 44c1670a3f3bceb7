/*
 * Shows a logo read from the app's assets and waits about 1.5 seconds on a background thread. It
 * then opens MainActivity and finishes itself, so Back does not return to this screen.
 */
package org.zalmezo.viewpoint1demo;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.InputStream;

public class SplashActivity extends AppCompatActivity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // try-with-resources closes the asset stream. If the file is missing or cannot be decoded,
        // the image view keeps whatever the layout gives it.
        try (InputStream logo = getAssets().open("Classroom/cls.png")) {
            Drawable imgLogo = Drawable.createFromStream(logo, null);
            ((ImageView) findViewById(R.id.splash_image)).setImageDrawable(imgLogo);
        } catch (Exception ignored) {}

        Thread splashThread = new Thread() {
            public void run() {

                try {
                    sleep(1500);
                } catch (Exception ignored) {}

                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        };

        splashThread.start();
    }

}
