package com.altero.pugpig.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.altero.pugpig.app.Application;

import java.lang.reflect.Method;

/**
 * A simple alert with a title, a message, a cancel button and an optional second button, shown
 * over the top activity. When a button is pressed the delegate, if any, gets
 * {@code alertViewClickedButtonAtIndex(AlertView, int)} with 0 for the cancel button and 1 for the
 * other (found by name, whatever its access).
 */
public class AlertView {

    private final String _title, _message, _cancelButtonTitle, _otherButtonTitle;
    private final Object _delegate;

    /**
     * Either button title may be null to leave that button out.
     */
    public AlertView(String title, String message, Object delegate, String cancelButtonTitle, String otherButtonTitle) {
        _title = title;
        _message = message;
        _delegate = delegate;
        _cancelButtonTitle = cancelButtonTitle;
        _otherButtonTitle = otherButtonTitle;
    }

    public void show() {
        // With no live activity on top, the alert is only logged.
        final Activity activity = Application.topActivity();
        if (activity == null || activity.isFinishing()) {
            Log.w("AlertView", "No activity to show the alert: " + _title);
            return;
        }
        // Dialogs must be built on the UI thread, so show may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(_title).setMessage(_message);
                if (_cancelButtonTitle != null) {
                    builder.setNegativeButton(_cancelButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clicked(0);
                        }
                    });
                }
                if (_otherButtonTitle != null) {
                    builder.setPositiveButton(_otherButtonTitle, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            clicked(1);
                        }
                    });
                }
                // Closing the dialog without a button, for example with Back, tells the delegate
                // nothing.
                builder.show();
            }
        });
    }

    /**
     * If no class in the delegate's chain declares the handler, the press is ignored.
     */
    private void clicked(int index) {
        if (_delegate == null) {
            return;
        }
        // getDeclaredMethod sees only a class's own methods, so the chain is walked up to reach an
        // inherited handler.
        for (Class<?> c = _delegate.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("alertViewClickedButtonAtIndex", AlertView.class, int.class);
                // Allows a private or package-private handler.
                m.setAccessible(true);
                m.invoke(_delegate, this, index);
                return;
            } catch (NoSuchMethodException e) {
                // Look in the superclass.
            } catch (Exception e) {
                // Also covers exceptions thrown by the handler itself, which arrive wrapped.
                throw new RuntimeException(e);
            }
        }
    }
}
