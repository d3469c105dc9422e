// Stand-in for appcompat-v7's android.support.v7.internal.view.ContextThemeWrapper, which is not
// served: the framework's android.view.ContextThemeWrapper with the same constructor.
package android.support.v7.internal.view;

import android.content.Context;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
