/*
 * Shows one promo as an image stretched to fill the view, with an activity indicator centred over
 * it while the image loads. The manager fills in its metadata (placement, spacing, layout size,
 * link, type) and two index-paired lists: image URLs and the pixel size of each image. When the
 * view's size changes, it repositions both child views, picks the image variant that best fits the
 * current size, and asks the shared manager for that variant's bytes. The image URLs and
 * dimensions must be set before layout or before the size helpers are called.
 */
package com.altero.pugpig.promoslots;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.ui.ActivityIndicatorView;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.net.URL;
import java.util.ArrayList;

public class PromoSlot extends RelativeLayout {
	private String placement;
	private int spacing;
	private int layoutWidth;
	private int layoutHeight;
	private URL link;
	private PromoSlotTypes type;
	
	/**
	 * Paired by index with imageDimensions: entry i there gives the width and height of the image
	 * at entry i here.
	 */
	private ArrayList<URL> imageUrls;
	private ArrayList<Size> imageDimensions;

	private ImageView imageView;
	private ActivityIndicatorView activityIndicator;
	
	/**
	 * Size at which the child views were last laid out; null until the first layout pass.
	 */
	private Size lastLayoutSize;
	
	public PromoSlot(Context context) {
		super(context);
		init();
	}

	public PromoSlot(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PromoSlot(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Size size = new Size(getWidth(), getHeight());
		// Position-only layout passes leave the size unchanged, so they do not trigger a new image
		// fetch.
		if ( lastLayoutSize == null || !lastLayoutSize.equals(size) ) {
			layoutSubviews();
			lastLayoutSize = size;
		}
	}

	/**
	 * FIT_XY stretches the bitmap to the view bounds whatever its aspect ratio. The indicator is
	 * added second so it draws above the image, and it stays hidden until a fetch starts.
	 */
	void init() {
		imageView = new ImageView(getContext());
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(imageView);
		
		activityIndicator = new ActivityIndicatorView(getContext());
		addView(activityIndicator);
		
		activityIndicator.setVisibility(View.GONE);
	}
	
	/**
	 * Uses the aspect ratio of the first dimension entry, so the list must not be empty. For
	 * example, a 600x300 image at width 320 gives a height of 160. A zero width or height in that
	 * entry gives an infinite or NaN result rather than an exception, because the arithmetic is in
	 * float.
	 */
	public float promoHeightForWidth(float width) {
		Size dim = imageDimensions.get(0);
		return width*dim.height/dim.width;
	}

	public float promoWidthForHeight(float height) {
		Size dim = imageDimensions.get(0);
		return height*dim.width/dim.height;
	}
	
	/**
	 * Measures each candidate on its longer side against the view's matching side, using
	 * getWidth() and getHeight(). A candidate replaces the current best when the best is smaller
	 * than the view and the candidate is larger, or when the candidate is closer without going
	 * from too large to too small. For a view 300 wide and candidates 200x100, 400x200 and 320x160
	 * in that order, the picks go 200x100 (off by 100), then 400x200 (crosses from below to
	 * above), then 320x160 (off by 20 instead of 100).
	 */
	private URL URLForSize(Size size) {
		Size bestFit = new Size(0, 0);

		ArrayList<Size> sizes = imageDimensions;
		
		for ( int index = 0; index < sizes.size(); ++index ) {
			Size candidate = sizes.get(index);
			float scale = 1.0f;
			float newVal, old;
			if ( candidate.width > candidate.height ) {
				newVal = candidate.width - getWidth()*scale;
				old = bestFit.width - getWidth()*scale;
			} else {
				newVal = candidate.height - getHeight()*scale;
				old = bestFit.height - getHeight()*scale;
			}
			if ( bestFit == null ||
					(old < 0 && newVal > 0) || 
					(Math.abs(old) > Math.abs(newVal) && !(old > 0 && newVal < 0) )
				) {
				bestFit = candidate;
			}
		}
		
		// The index is found through Size equality. If it is not a valid index into imageUrls, for
		// example when there are fewer URLs than dimensions, the first URL is used.
		int bestFitIdx = 0;
		if ( bestFit != null ) {
			bestFitIdx = imageDimensions.indexOf(bestFit);
		}
		if ( bestFitIdx >= 0 && bestFitIdx < imageUrls.size() ) {
			return imageUrls.get(bestFitIdx);
		} else {
			return imageUrls.get(0);
		}
	}

	public void layoutSubviews() {

		// Compares against lastLayoutSize, which onLayout updates only after this call, so the
		// first pass at a new size always runs.
		if ( !new Size(getWidth(), getHeight()).equals(lastLayoutSize) ) {
			lastLayoutSize = new Size(getWidth(), getHeight());
			PPViewUtils.setViewFrame(imageView, new Rect(0, 0, getWidth(), getHeight()));
			PPViewUtils.setCenter(activityIndicator, new Point(getWidth()/2, getHeight()/2));
			updateImage();
		}
	}
	
	@SuppressWarnings("unused")
	private void updateImage() {
		
		// Shown before the fetch starts; it is hidden only after data arrives and is decoded.
		activityIndicator.setVisibility(View.VISIBLE);

		final URL urlForImage = URLForSize(new Size(getWidth(), getHeight()));
		
		// The manager may call back at once from its cache, or later after a download finishes.
		PromoSlotsManager.sharedInstance().fetchDataForURL(urlForImage, new RunnableWith<byte[]>() {
			public void run(byte[] data){
				if ( data != null ) {
					Bitmap image = BitmapUtils.decodeByteArray(data);
					imageView.setImageBitmap(image);
					activityIndicator.setVisibility(View.GONE);
				} else {
					// With no data, the same method is scheduled again by its name "updateImage",
					// with a delay argument of 20.0; the indicator stays visible meanwhile. The
					// name string must match the method, which is reached only this way, hence the
					// unused-warning suppression.
					Dispatch.performSelectorAfterDelay(PromoSlot.this, "updateImage", null, 20.0);
				}
			}
		});
	}

	public String placement() {
		return placement;
	}

	public ArrayList<URL> imageUrls() {
		return imageUrls;
	}

	public void setPlacement(String placement) {
		this.placement = placement;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setLayoutWidth(int layoutWidth) {
		this.layoutWidth = layoutWidth;
	}

	public void setLayoutHeight(int layoutHeight) {
		this.layoutHeight = layoutHeight;
	}

	public URL link() {
		return link;
	}

	public void setLink(URL link) {
		this.link = link;
	}

	public PromoSlotTypes type() {
		return type;
	}

	public void setType(PromoSlotTypes type) {
		this.type = type;
	}

	public void setImageUrls(ArrayList<URL> imageUrls) {
		this.imageUrls = imageUrls;
	}

	public void setImageDimensions(ArrayList<Size> imageDimensions) {
		this.imageDimensions = imageDimensions;
	}

	public int spacing() {
		return spacing;
	}

	public int layoutWidth() {
		return layoutWidth;
	}

	public int layoutHeight() {
		return layoutHeight;
	}
	
	
}
