package com.altero.pugpig.net.newsstand;

/**
 * A background download of an issue's asset. The download delegate of DocumentManager receives
 * one in connectionDidFailWithError(AssetURLConnection, Exception).
 */
public class AssetURLConnection {
}
