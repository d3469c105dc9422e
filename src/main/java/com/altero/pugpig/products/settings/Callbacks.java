package com.altero.pugpig.products.settings;

/**
 * What a host activity of the settings ListFragment provides: the menu to show, whether the
 * detail is shown beside the list, and what to do when an item is picked.
 */
public interface Callbacks {
    /** The items of the settings menu, in display order. */
    MenuOptions menuOptions();

    /** True when the detail pane is shown beside the list. */
    boolean isTwoPaneMode();

    /** Called with the id of the menu item the user picked. */
    void onItemSelected(String id);
}
