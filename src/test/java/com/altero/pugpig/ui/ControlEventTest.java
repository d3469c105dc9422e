/*
 * Registers named actions on a Control.EventManager and sends event bits to check how a method
 * name is resolved on the target. Private methods of a superclass are found. A one-argument method
 * is used when the sent object fits its parameter, and the no-argument method otherwise. An
 * override in the target's own class runs instead of the superclass method. The last test covers
 * duplicate registration, unregistered bits and removal.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Control events reaching their targets' methods by name, as the screens register them. */
@RunWith(RobolectricTestRunner.class)
public class ControlEventTest {

    /**
     * Event bits used as masks; CHANGED | LOAD registers or sends both events at once.
     */
    private static final int CHANGED = 2, LOAD = 1 << 22;

    /** The screens' targets often declare their actions private, in a superclass. */
    static class BaseScreen {
        final ArrayList<String> calls = new ArrayList<>();
        Object argument;

        private void filterClicked() {
            calls.add("filterClicked");
        }

        /**
         * Takes the sent object, so a LOAD event sent with a StringBuilder must arrive as that
         * same instance.
         */
        private void runScriptOnLoad(StringBuilder html) {
            argument = html;
        }

        private void selectionChanged(Control control) {
            calls.add("selectionChanged(Control)");
        }

        void layoutSubviews() {
            calls.add("base layoutSubviews");
        }
    }

    /** The overloads stand in different classes, so the choice does not rest on the order a class lists its methods in. */
    static class Screen extends BaseScreen {
        private void selectionChanged() {
            calls.add("selectionChanged()");
        }

        @Override
        void layoutSubviews() {
            calls.add("layoutSubviews");
        }
    }

    /**
     * Constructed with the test as its owner; a target is passed with each registration.
     */
    private final Control.EventManager events = new Control.EventManager(this);
    private final Screen screen = new Screen();

    @Test
    public void privateSuperclassMethodsAreCalledWithAndWithoutTheArgument() {
        StringBuilder html = new StringBuilder("<html>");
        events.addActionForControlEvents(screen, "filterClicked", CHANGED);
        events.addActionForControlEvents(screen, "runScriptOnLoad", LOAD);

        // filterClicked takes no argument, so the sender string is dropped.
        events.sendActionsForControlEvents(CHANGED, "sender");
        assertEquals("[filterClicked]", screen.calls.toString());
        events.sendActionsForControlEvents(LOAD, html);
        assertSame(html, screen.argument);
        // runScriptOnLoad records no call, so the count staying at 1 shows that LOAD did not also
        // reach filterClicked.
        assertEquals(1, screen.calls.size());
    }

    @Test
    public void aMatchingOneArgumentMethodIsPreferredElseTheNoArgumentOne() {
        events.addActionForControlEvents(screen, "selectionChanged", CHANGED);
        events.sendActionsForControlEvents(CHANGED, new TableOfContentsControl(RuntimeEnvironment.getApplication()));
        // A TableOfContentsControl fits the Control parameter; a string does not, so the
        // no-argument overload runs.
        events.sendActionsForControlEvents(CHANGED, "not a control");
        assertEquals("[selectionChanged(Control), selectionChanged()]", screen.calls.toString());
    }

    @Test
    public void anOverrideInTheTargetsClassWins() {
        events.addActionForControlEvents(screen, "layoutSubviews", CHANGED);
        events.sendActionsForControlEvents(CHANGED, this);
        assertEquals("[layoutSubviews]", screen.calls.toString());
    }

    @Test
    public void actionsAreCalledOncePerEventUntilRemoved() {
        events.addActionForControlEvents(screen, "filterClicked", CHANGED);
        events.addActionForControlEvents(screen, "filterClicked", CHANGED | LOAD);
        // The same target and name are registered twice, once for CHANGED and once for both bits,
        // yet sending both bits runs the action once. Bit 1 << 25 was never registered and reaches
        // nothing.
        events.sendActionsForControlEvents(CHANGED | LOAD, null);
        events.sendActionsForControlEvents(1 << 25, null);
        assertEquals(1, screen.calls.size());

        // Only one of the next three sends reaches filterClicked, bringing the count to 2. The
        // last removal passes a null name for LOAD.
        events.removeActionForControlEvents(screen, "filterClicked", CHANGED);
        events.sendActionsForControlEvents(CHANGED, null);
        events.sendActionsForControlEvents(LOAD, null);
        events.removeActionForControlEvents(screen, null, LOAD);
        events.sendActionsForControlEvents(LOAD, null);
        assertEquals(2, screen.calls.size());
    }
}
