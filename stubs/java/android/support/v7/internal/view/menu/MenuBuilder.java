// Stand-in for appcompat-v7's android.support.v7.internal.view.menu.MenuBuilder, which is not
// served. It wraps the framework Toolbar's menu (returned by the stand-in v7 Toolbar's getMenu)
// and adds setOptionalIconsVisible, which PPToolbar calls by reflection to show icons in the
// overflow popup.
package android.support.v7.internal.view.menu;

import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * Unlike appcompat's MenuBuilder, which is built from a Context and keeps its own items, this
 * class keeps no items: every Menu call goes straight to the wrapped framework menu, which holds
 * all item state.
 */
public class MenuBuilder implements Menu {
    private final Menu menu;

    public MenuBuilder(Menu menu) {
        this.menu = menu;
    }

    /**
     * Shows or hides item icons in the overflow popup (passed on to the framework menu; ignored
     * where the framework menu cannot do it).
     */
    public void setOptionalIconsVisible(boolean visible) {
        try {
            menu.getClass().getMethod("setOptionalIconsVisible", Boolean.TYPE).invoke(menu, visible);
        } catch (Exception e) {
            // the popup then shows text only
        }
    }

    public MenuItem add(CharSequence title) {
        return menu.add(title);
    }

    public MenuItem add(int titleRes) {
        return menu.add(titleRes);
    }

    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return menu.add(groupId, itemId, order, title);
    }

    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return menu.add(groupId, itemId, order, titleRes);
    }

    public SubMenu addSubMenu(CharSequence title) {
        return menu.addSubMenu(title);
    }

    public SubMenu addSubMenu(int titleRes) {
        return menu.addSubMenu(titleRes);
    }

    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return menu.addSubMenu(groupId, itemId, order, title);
    }

    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return menu.addSubMenu(groupId, itemId, order, titleRes);
    }

    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
            Intent intent, int flags, MenuItem[] outSpecificItems) {
        return menu.addIntentOptions(groupId, itemId, order, caller, specifics, intent, flags, outSpecificItems);
    }

    public void removeItem(int id) {
        menu.removeItem(id);
    }

    public void removeGroup(int groupId) {
        menu.removeGroup(groupId);
    }

    public void clear() {
        menu.clear();
    }

    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        menu.setGroupCheckable(group, checkable, exclusive);
    }

    public void setGroupVisible(int group, boolean visible) {
        menu.setGroupVisible(group, visible);
    }

    public void setGroupEnabled(int group, boolean enabled) {
        menu.setGroupEnabled(group, enabled);
    }

    public boolean hasVisibleItems() {
        return menu.hasVisibleItems();
    }

    public MenuItem findItem(int id) {
        return menu.findItem(id);
    }

    public int size() {
        return menu.size();
    }

    public MenuItem getItem(int index) {
        return menu.getItem(index);
    }

    public void close() {
        menu.close();
    }

    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        return menu.performShortcut(keyCode, event, flags);
    }

    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return menu.isShortcutKey(keyCode, event);
    }

    public boolean performIdentifierAction(int id, int flags) {
        return menu.performIdentifierAction(id, flags);
    }

    public void setQwertyMode(boolean isQwerty) {
        menu.setQwertyMode(isQwerty);
    }
}
