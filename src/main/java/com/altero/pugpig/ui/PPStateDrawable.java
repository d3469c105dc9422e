/*
 * A state-list drawable that tints an image with a color chosen from the current state. The
 * pressed color wins, then the normal color if the state is enabled, otherwise the disabled color.
 * The color's alpha becomes the drawable's alpha and its RGB is applied as an SRC_ATOP filter, so
 * the image's visible pixels take the color and keep their shape. A separate selected flag adds
 * the selected state to whatever state the view reports before the color is chosen.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

// Used for buttons with various clickable states. 

public class PPStateDrawable extends StateListDrawable
{
    // Colors
    private int chosenColor = PPColorUtils.NO_COLOR;
    private int normalColor = Color.BLACK;
    /**
     * Starts equal to normalColor; every constructor overwrites all three colors through init.
     */
    private int pressedColor = normalColor;
    private int disabledColor = Color.GRAY;
    private boolean isSelected = false;
    
    public PPStateDrawable(int drawableId, int tint) 
    {
        init(Application.context().getResources().getDrawable(drawableId), 
                tint, 
                PPColorUtils.disabledColorForColor(tint), 
                PPColorUtils.highlightColorForColor(tint),
                null);
    }
    
    /**
     * An id of 0 means no second image; otherwise that image goes to init as its selectedDrawable,
     * used for the selected and default states.
     */
    public PPStateDrawable(int drawableId, int tint, int disabledDrawableId) 
    {
        init(Application.context().getResources().getDrawable(drawableId), 
                tint, 
                PPColorUtils.disabledColorForColor(tint), 
                PPColorUtils.highlightColorForColor(tint),
                disabledDrawableId == 0? null : Application.context().getResources().getDrawable(disabledDrawableId));
    }
    
    public PPStateDrawable(Drawable drawable, int normalColor, int disabledColor, int pressedColor) 
    {
        init(drawable, normalColor, disabledColor, pressedColor, null);
    }
    
    void init(Drawable drawable, int normalColor, int disabledColor, int pressedColor, Drawable selectedDrawable) 
    {
        setColors(normalColor, disabledColor, pressedColor);

        // A state list uses the first entry whose spec matches, so order matters: a state holding
        // both selected and enabled gets the selected entry, and a pressed-and-enabled state
        // matches the enabled entry first.
        addState(new int[] { android.R.attr.state_selected}, selectedDrawable != null ? selectedDrawable : drawable);
        addState(new int[] { android.R.attr.state_enabled}, drawable);
        addState(new int[] { android.R.attr.state_pressed}, drawable);
        addState(new int[] {}, selectedDrawable == null ? drawable : selectedDrawable);
    }
    
    public void setColors(int normalColor, int disabledColor, int pressedColor) 
    {
        this.normalColor = normalColor;
        this.disabledColor = disabledColor;
        this.pressedColor = pressedColor;
        
        // The current state is reapplied so new colors show at once instead of on the next state
        // change.
        onStateChange(super.getState());
    }
    
    public void setColor(int normalColor) 
    {
        // Derive the disabled and pressed colors from the normal color
        setColors(normalColor, PPColorUtils.disabledColorForColor(normalColor), PPColorUtils.highlightColorForColor(normalColor));
    }

    @Override
    protected boolean onStateChange(int[] state) 
    {
        // For example, a state of enabled and pressed gives pressedColor in either order because
        // of the break, enabled alone gives normalColor, and an empty or selected-only state keeps
        // disabledColor.
        int newColor = disabledColor;
        
        if(isSelected) {
            state = stateSetWithState(state, android.R.attr.state_selected);
        }
        
        for (int value : state) 
        {
            if (value == android.R.attr.state_pressed) 
            {
                newColor = pressedColor;
                break;
            }
            
            if (value == android.R.attr.state_enabled) 
            {
                newColor = normalColor;
            }
        }
        
        // Alpha and filter are set only when the chosen color changes. For example, 0x80FF0000
        // sets alpha 128 and a fully opaque red filter.
        if (newColor != chosenColor)
        {
            super.setAlpha(Color.alpha(newColor));
            chosenColor = newColor;

            // Apply colors ignoring the alpha channel
            super.setColorFilter(PPColorUtils.colorWithAlpha(chosenColor, 255), PorterDuff.Mode.SRC_ATOP);
        }
        // The base class receives the state with selected added, so the image it picks also
        // follows the isSelected flag.
        return super.onStateChange(state);
    }
    
    @Override
    public boolean isStateful() 
    {
        // Always stateful, so the owning view passes every state change here.
        return true;
    }
    
    public void setSelected(boolean selected) {
        if(selected != isSelected) {
            isSelected = selected;
            // The last state the view set is recomputed with the new flag, then a redraw is
            // requested.
            onStateChange(getState());
            invalidateSelf();
        }
    }
    
    /**
     * Returns the same array if it already holds the state; otherwise it returns a new array with
     * the state appended, leaving the input unchanged.
     */
    private static int[] stateSetWithState(int[] stateSet, int state) {
        ArrayList<Integer> states = new ArrayList<Integer>();
        
        for (int i : stateSet) {
            if(i == state) {
                return stateSet;
            }
            states.add(i);
        }
        states.add(state);
        
        stateSet = new int[states.size()];
        for(int a=0; a<stateSet.length; a++) {
            stateSet[a] = states.get(a);
        }
        
        return stateSet;
    }
}
