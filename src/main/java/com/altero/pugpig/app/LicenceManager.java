package com.altero.pugpig.app;

/**
 * Process-wide licence holder. Created when Application is loaded, before any Context exists, so
 * it needs none.
 */
public class LicenceManager {
    private static final LicenceManager instance = new LicenceManager();

    private LicenceManager() {
    }

    public static LicenceManager getInstance() {
        return instance;
    }
}
