package com.altero.pugpig.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dispatch;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Full-screen viewer for an image of the current page: the page's img element whose id is the
 * image ID gives the picture (src), its caption (alt) and its copyright (data-copyright). A tap
 * closes the viewer.
 */
public class ImageViewController extends StandardViewController {

    /**
     * Matches from "<img" up to the first ">"; the word boundary skips tags such as "<imgs".
     */
    private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);

    private PagedDocControl docControl;
    private String imageID;
    private ImageView imageView;
    private Label captionLabel;
    private Label copyrightLabel;
    private Label positionLabel;
    private boolean showsPositionIndicator = true;
    private int backgroundColor = Color.BLACK;

    /**
     * Must come before viewDidLoad, since loadImage reads both fields; returns this so the call
     * can follow construction.
     */
    public Object initWithDocControl(PagedDocControl docControl, String imageID) {
        this.docControl = docControl;
        this.imageID = imageID;
        return this;
    }

    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        view().setBackgroundColor(backgroundColor);
        imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismissViewController();
            }
        });
        view().addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        positionLabel = new Label(this);
        labels.addView(positionLabel);
        // The accessors return the labels already made and styled, if any.
        labels.addView(captionLabel());
        labels.addView(copyrightLabel());
        view().addView(labels, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        positionLabel.setTextColor(Color.WHITE);
        loadImage();
    }

    private void loadImage() {
        if (docControl == null || docControl.dataSource() == null || imageID == null) {
            return;
        }
        // Uses the page docControl shows now.
        URL pageURL = docControl.dataSource().urlForPageNumber(docControl.pageNumber());
        byte[] html = pageURL != null ? DataUtils.dataWithContentsOfURL(pageURL) : null;
        if (html == null) {
            return;
        }
        Matcher matcher = IMG_TAG.matcher(new String(html));
        int count = 0, position = 0;
        String src = null, caption = null, copyright = null;
        // position is the 1-based index of the matching tag among all img tags; with three images
        // and the id on the second, the label reads "2 / 3". If several tags share the id, the
        // last one wins.
        while (matcher.find()) {
            count++;
            String tag = matcher.group();
            if (imageID.equals(attribute(tag, "id"))) {
                position = count;
                src = attribute(tag, "src");
                caption = attribute(tag, "alt");
                copyright = attribute(tag, "data-copyright");
            }
        }
        captionLabel.setText(caption);
        // An empty or missing caption hides its label rather than leaving a blank line.
        captionLabel.setVisibility(caption == null || caption.isEmpty() ? View.GONE : View.VISIBLE);
        copyrightLabel.setText(copyright);
        copyrightLabel.setVisibility(copyright == null || copyright.isEmpty() ? View.GONE : View.VISIBLE);
        positionLabel.setText(position + " / " + count);
        // With no matching tag position stays 0, so the indicator is hidden.
        positionLabel.setVisibility(showsPositionIndicator && position > 0 ? View.VISIBLE : View.GONE);
        if (src != null) {
            try {
                // src is resolved against the page URL: page ".../issue/page1.html" and src
                // "img/a.jpg" give ".../issue/img/a.jpg".
                final URL imageURL = new URL(pageURL, src);
                new Thread(new Runnable() {
                    public void run() {
                        // Download and decoding run off the main thread; only setImageBitmap is
                        // posted back, since views must be touched on the main thread.
                        final Bitmap bitmap = BitmapUtils.decodeByteArray(DataUtils.dataWithContentsOfURL(imageURL));
                        Dispatch.dispatchOnMainThread(new Runnable() {
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
                    }
                }).start();
            } catch (java.net.MalformedURLException e) {
                // an unusable src leaves the viewer without a picture
            }
        }
    }

    private static String attribute(String tag, String name) {
        // The whitespace before the name stops "id" matching inside "data-id"; the value must be
        // quoted, and the backreference makes it end at the same kind of quote, so unquoted values
        // give null.
        Matcher m = Pattern.compile("\\s" + Pattern.quote(name) + "\\s*=\\s*([\"'])(.*?)\\1", Pattern.CASE_INSENSITIVE).matcher(tag);
        return m.find() ? m.group(2) : null;
    }

    /**
     * Read in viewDidLoad only.
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /**
     * Read by loadImage, which runs from viewDidLoad.
     */
    public void setShowsPositionIndicator(boolean shows) {
        showsPositionIndicator = shows;
    }

    // The labels are made on first use: the launcher's onInit styles them before the view loads.
    public Label captionLabel() {
        if (captionLabel == null) {
            captionLabel = new Label(this);
        }
        return captionLabel;
    }

    public Label copyrightLabel() {
        if (copyrightLabel == null) {
            copyrightLabel = new Label(this);
        }
        return copyrightLabel;
    }
}
