/*
 * Full-screen activity that shows one image, loaded with Picasso from the string extra
 * "ImageBitmapData" and cropped to fill the view.
 */
package com.example.tthomas.profix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class Post_ImageFullScreenViewer extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_image_full_screen_viewer);

        ImageView fullScreenImageSlider = (ImageView) findViewById(R.id.imgFullScreenViewer);

        Intent intent = getIntent();

        if (intent != null) {

            String imagePath = intent.getStringExtra("ImageBitmapData");

            try {
                // An empty extra shows the img_vendor drawable. A missing extra makes length()
                // throw, which is caught and logged, and the view is left without an image.
                if (imagePath.length() > 0) {
                    // ic__compact_camera is shown while the download runs.
                    Picasso.with(fullScreenImageSlider.getContext()).load(imagePath)
                            .fit().centerCrop().placeholder(R.drawable.ic__compact_camera)
                            .fit().centerCrop()
                            .into((fullScreenImageSlider));
                } else {
                    Picasso.with(fullScreenImageSlider.getContext()).load(R.drawable.img_vendor)
                            .fit().centerCrop().placeholder(R.drawable.img_vendor)
                            .fit().centerCrop()
                            .into(fullScreenImageSlider);
                }
            } catch (Exception e) {
                Log.d("ImageFullScreenViewer","Post Image Slider Adapter Exception", e);
            }
        }

    }
}
