/*
 * Tracks the selected and pressed segments as two indices, where -1 means none. Every setter and
 * every touch change goes through refresh, which recolours each segment and the outline paint.
 * dispatchDraw then draws the border and dividers over the segments. The control takes all touches
 * itself, maps each one to a segment by its x position, and selects on release.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

/**
 * A row of equal segments showing drawable icons, one of which is selected. Icons are tinted with
 * the normal colour, the highlighted colour while pressed, and the selected colour when selected;
 * the selected segment is also filled with a pale shade of the selected colour and the control is
 * outlined in it. Tapping another segment selects it and sends control event 2.
 */
public class PPSegmentedControl extends LinearLayout implements Control {

    // The theme's value for a colour it does not set; such a colour keeps the default.
    private static final int NO_COLOR = PPColorUtils.NO_COLOR;

    private final Control.EventManager _events = new Control.EventManager(this);
    private final Paint _outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int _normalColor = Color.GRAY;
    private int _highlightedColor = Color.BLUE;
    private int _selectedColor = Color.BLUE;
    private int _selectedItem = -1;
    private int _pressedItem = -1;

    public PPSegmentedControl(Context context) {
        this(context, null);
    }

    public PPSegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        _outline.setStyle(Paint.Style.STROKE);
        // The border is at least 1 pixel wide even on low-density screens.
        _outline.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
    }

    /** One segment per item; an item is a drawable resource id (Integer). */
    public void setItems(ArrayList<Object> items) {
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            ImageView segment = new ImageView(getContext());
            Object item = items.get(i);
            // An item that is not an Integer gives a segment with no icon.
            if (item instanceof Integer) {
                segment.setImageResource((Integer) item);
            }
            segment.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int pad = Math.round(6 * getResources().getDisplayMetrics().density);
            segment.setPadding(pad, pad, pad, pad);
            // Width 0 with weight 1 gives every segment an equal share of the row.
            addView(segment, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // A selection past the new item count is cleared.
        if (_selectedItem >= items.size()) {
            _selectedItem = -1;
        }
        refresh();
    }

    public void setNormalColor(int color) {
        // The view refreshes even when the colour is NO_COLOR and is kept.
        if (color != NO_COLOR) _normalColor = color;
        refresh();
    }

    public void setHighlightedColor(int color) {
        if (color != NO_COLOR) _highlightedColor = color;
        refresh();
    }

    public void setSelectedColor(int color) {
        if (color != NO_COLOR) _selectedColor = color;
        refresh();
    }

    /** Selects the segment at the index (-1 for none) without sending an event. */
    public void setSelectedItem(int index) {
        _selectedItem = index;
        refresh();
    }

    public int selectedItem() {
        return _selectedItem;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true keeps every touch from the segment views, so all touches reach
        // onTouchEvent here.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int index = segmentAt(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Dragging updates the highlight as it goes. Moving off the control gives -1,
                // which removes the highlight.
                if (index != _pressedItem) {
                    _pressedItem = index;
                    refresh();
                }
                return true;
            case MotionEvent.ACTION_UP:
                _pressedItem = -1;
                // Lifting over the selected segment, or outside the control, only clears the
                // highlight and sends no event. The new selection is drawn before listeners are
                // told.
                if (index >= 0 && index != _selectedItem) {
                    _selectedItem = index;
                    refresh();
                    sendActionsForControlEvents(2);
                } else {
                    refresh();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                _pressedItem = -1;
                refresh();
                return true;
        }
        // Other actions are still consumed so the rest of the gesture keeps arriving.
        return true;
    }

    private int segmentAt(float x, float y) {
        // A touch above or below the control hits no segment.
        if (y < 0 || y > getHeight()) {
            return -1;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The left edge is inclusive and the right edge exclusive, so x on a shared edge
            // belongs to the right-hand segment.
            if (x >= child.getLeft() && x < child.getRight()) {
                return i;
            }
        }
        return -1;
    }

    private void refresh() {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView segment = (ImageView) getChildAt(i);
            // Pressed wins over selected, and selected wins over normal.
            int color = i == _pressedItem ? _highlightedColor : i == _selectedItem ? _selectedColor : _normalColor;
            // SRC_IN paints the icon's shape in the colour. The colour's alpha is forced to full,
            // so a translucent theme colour still tints at full strength.
            segment.setColorFilter(color | 0xFF000000, PorterDuff.Mode.SRC_IN);
            // The fill is the selected colour at alpha 0x33: selected 0xFF0000FF gives 0x330000FF.
            segment.setBackgroundColor(i == _selectedItem ? (_selectedColor & 0x00FFFFFF) | 0x33000000 : Color.TRANSPARENT);
        }
        _outline.setColor(_selectedColor | 0xFF000000);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Insetting by half the stroke keeps the whole border inside the view.
        float half = _outline.getStrokeWidth() / 2;
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, _outline);
        // A divider is drawn at the left edge of each segment after the first.
        for (int i = 1; i < getChildCount(); i++) {
            float x = getChildAt(i).getLeft();
            canvas.drawLine(x, 0, x, getHeight(), _outline);
        }
    }

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        _events.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        _events.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        _events.sendActionsForControlEvents(controlEvents, this);
    }
}
