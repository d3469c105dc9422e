package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Android's part for the app under Robolectric: it starts the activities the app asks for
 * (keeping a back stack, honouring CLEAR_TOP), finishes those that finish, runs the main looper
 * and reads what the top screen shows.
 */
public class AppHost {

    /**
     * The back stack, with the bottom screen first and the top screen last.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Intents whose class is not in this process. They are recorded only and never started.
     */
    private final List<Intent> outside = new ArrayList<>();

    /** Launches an activity as the launcher would. */
    public <T extends Activity> T launch(Class<T> cls) {
        start(new Intent(RuntimeEnvironment.getApplication(), cls));
        return cls.cast(top());
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper for the given time, letting background work (downloads) go on. */
    public void run(double seconds) {
        // Worked: 0.25 s rounds to 3 steps of 100 ms. Even 0 runs one step.
        long steps = Math.max(1, Math.round(seconds * 10));
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
            try {
                // Real time between steps lets background threads progress while the looper is
                // paused.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the looper until the condition holds or the time is up; returns the condition. */
    public boolean runUntil(double seconds, java.util.function.BooleanSupplier condition) {
        // The condition is checked before each 0.1 s step and once more after the time is up.
        for (int i = 0; i < seconds * 10; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(0.1);
        }
        return condition.getAsBoolean();
    }

    /**
     * Ends every screen, top first, as when the user leaves the app for good: each is finished and
     * destroyed, so it lets go of the notifications it observes (which later tests would
     * otherwise deliver to it).
     */
    public void finishAll() {
        // Only the top screen was resumed, so only it is paused and stopped; the rest were stopped
        // when covered.
        boolean top = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
            c.get().finish();
            end(c, top);
            top = false;
        }
        // Runs work that the destroyed screens posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses Back on the top screen. */
    public void back() {
        // If the screen finishes itself, settle removes it and resumes the one beneath.
        top().onBackPressed();
        run(0.2);
    }

    private void settle() {
        // Repeats until nothing changes, since a screen started or resumed here may start or
        // finish others.
        boolean changed = true;
        while (changed) {
            changed = false;
            // Robolectric hands back the newest intent first; Android starts them in the order asked.
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // Inserting at 0 reverses Robolectric's newest-first order.
                started.add(0, next);
            }
            for (Intent next : started) {
                start(next);
                changed = true;
            }
            // Goes from the top down, so removing an entry does not shift the ones not yet
            // visited.
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    end(c, true);
                    if (wasTop && !stack.isEmpty()) {
                        // The revealed screen goes through restart to postResume, as when Back
                        // reveals it.
                        stack.get(stack.size() - 1).restart().start().resume().postResume();
                    }
                    changed = true;
                }
            }
        }
    }

    /**
     * Ends the screen: paused and stopped when it was running, then destroyed. Robolectric runs
     * view animations without drawing, so those of an ended screen would go on (Android stops
     * drawing its window): they are dropped first, while its views are still in the window.
     */
    private static void end(ActivityController<? extends Activity> c, boolean running) {
        clearAnimations(c.get().getWindow().getDecorView());
        if (running) {
            c.pause().stop();
        }
        c.destroy();
    }

    private static void clearAnimations(View view) {
        if (view.getAnimation() != null) {
            view.getAnimation().setAnimationListener(null); // it never ends on Android either
            view.clearAnimation();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clearAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Activity> cls;
        try {
            // An intent without a component, such as one matched by action, is treated as another
            // app's screen.
            if (intent.getComponent() == null) {
                throw new ClassNotFoundException(intent.toString());
            }
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            outside.add(intent); // another app's screen (or the system's chooser): nothing to show here
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                // Matches the exact class; a subclass does not count.
                if (stack.get(i).get().getClass() == cls) {
                    // Screens above the match are ended first, from the top down.
                    while (stack.size() > i + 1) {
                        end(stack.remove(stack.size() - 1), true);
                    }
                    ActivityController<? extends Activity> existing = stack.get(i);
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                        // With SINGLE_TOP the existing instance gets the intent. If it finished on
                        // receiving it, a new one is started instead.
                        existing.newIntent(intent);
                        if (existing.get().isFinishing()) {
                            break;
                        }
                        existing.restart().start().resume().postResume();
                        return;
                    }
                    // Without SINGLE_TOP the existing instance is ended and a new one is started
                    // in its place.
                    end(stack.remove(i), true);
                    break;
                }
            }
        }
        // A top screen that is finishing is not stopped here; settle ends it.
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(controller);
        // Robolectric's setup takes the screen from create through resume and makes it visible.
        controller.setup();
    }

    /** The screens from the bottom of the back stack to the top. */
    public List<Activity> screens() {
        List<Activity> screens = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            screens.add(c.get());
        }
        return screens;
    }

    /** The intents for other apps' screens (or the system's chooser) the app started, oldest first. */
    public List<Intent> outside() {
        // The live list, so callers see intents started later too.
        return outside;
    }

    /** The texts of the visible text views on the top screen, in layout order. */
    public List<String> texts() {
        return texts(top());
    }

    public static List<String> texts(Activity screen) {
        return screen == null ? new ArrayList<>() : texts(screen.getWindow().getDecorView());
    }

    /** The texts of the visible text views in the view and its descendants, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : all(view, TextView.class)) {
            // Empty text views are skipped.
            if (text.getText().length() > 0 && visibleIn(text, view)) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** Whether the view and its parents up to root are visible. */
    public static boolean visibleIn(View view, View root) {
        // Walks up the parents and gives false at the first view that is not VISIBLE before root
        // is reached.
        for (View v = view; v.getVisibility() == View.VISIBLE; v = (View) v.getParent()) {
            if (v == root) {
                return true;
            }
        }
        return false;
    }

    /** The views of the type under root, the root included, in layout order. */
    public static <T> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root is added before its children, so the order is depth first, parents first.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** Draws the top screen's window, at the size the app laid it out, into a PNG file. */
    public void writeScreen(String path) throws IOException {
        View decor = top().getWindow().getDecorView();
        // The decor must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
