package com.altero.pugpig.ui;

import android.content.Context;

/**
 * The synopsis strip: thumbs of the page size the synopsis sets, separated by page separation
 * insets. A negative left plus right inset is the gap between thumbs (e.g. 0,-10,0,-10 gives 20).
 * Taps are left to the synopsis, which zooms the tapped thumb into the page.
 */
public class PPPagedDocThumbnailControl extends PagedDocThumbnailControl {

    private Size pageSize;
    private EdgeInsets pageSeparation = new EdgeInsets(0, 0, 0, 0);

    public PPPagedDocThumbnailControl(Context context) {
        super(context);
        // The synopsis shows which page is current, so the strip does not highlight a thumb.
        highlightsCurrentThumb = false;
    }

    public Size pageSize() {
        // Falls back to the base class's thumb size until setPageSize is called.
        return thumbSize();
    }

    public void setPageSize(Size size) {
        pageSize = size;
        repositionContent();
    }

    public void setPageSeparation(EdgeInsets separation) {
        // null means no separation, so gap() never sees null insets.
        pageSeparation = separation != null ? separation : new EdgeInsets(0, 0, 0, 0);
        repositionContent();
    }

    public EdgeInsets pageSeparation() {
        return pageSeparation;
    }

    @Override
    Size thumbSize() {
        return pageSize != null ? pageSize : super.thumbSize();
    }

    @Override
    float gap() {
        // Only a net negative left plus right inset makes a gap. Positive insets give 0, e.g.
        // 5,0,5,0.
        return Math.max(0, -(pageSeparation.left + pageSeparation.right));
    }

    @Override
    void thumbTapped(int thumb) {
    }
}
