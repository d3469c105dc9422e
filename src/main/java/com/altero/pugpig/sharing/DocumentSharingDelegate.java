package com.altero.pugpig.sharing;

import android.content.Intent;

import java.util.List;

/**
 * A sharing service that ShareManager offers in its chooser.
 */
public interface DocumentSharingDelegate {

    /** Whether the service can share the current page; also finds the apps getIntents targets. */
    boolean canShare();

    /** One share intent per target app found by canShare. */
    List<Intent> getIntents();
}
