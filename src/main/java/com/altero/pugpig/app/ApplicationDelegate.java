package com.altero.pugpig.app;

/**
 * Marks the application delegate class named by the manifest meta-data "ApplicationDelegate";
 * Application creates one instance of it and hands it out through Application.delegate().
 */
public interface ApplicationDelegate {
}
