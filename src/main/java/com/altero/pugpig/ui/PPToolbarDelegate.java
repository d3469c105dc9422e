package com.altero.pugpig.ui;

/** Asked first when a toolbar icon is clicked. */
public interface PPToolbarDelegate {
    /**
     * @param icon the icon's name in lower case
     * @return true if the click was handled, so the toolbar's default action is skipped
     */
    boolean handleIconClick(String icon);
}
