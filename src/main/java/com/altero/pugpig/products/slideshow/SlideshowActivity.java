package com.altero.pugpig.products.slideshow;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.altero.pugpig.products.lib.R;

/**
 * Onboarding slideshow: shows the images of R.array.slideshow_images one after the other; a tap
 * moves to the next image and the last tap closes the slideshow.
 */
public class SlideshowActivity extends Activity {

    private int[] images;
    private int current;
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TypedArray array = getResources().obtainTypedArray(R.array.slideshow_images);
        images = new int[array.length()];
        for (int i = 0; i < images.length; i++) {
            // An entry that is not a resource reads as 0.
            images[i] = array.getResourceId(i, 0);
        }
        // A TypedArray must be recycled once it has been read.
        array.recycle();

        imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // current changes only in showImage, so a tap on the last image finishes the
                // slideshow.
                showImage(current + 1);
            }
        });
        setContentView(imageView);
        // With no images, the slideshow closes at once.
        showImage(0);
    }

    /** Shows image number index, or closes the slideshow past the last one. */
    void showImage(int index) {
        if (index >= images.length) {
            finish();
            return;
        }
        current = index;
        imageView.setImageResource(images[index]);
    }
}
