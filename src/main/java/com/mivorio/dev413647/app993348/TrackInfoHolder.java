/*
 * Lets a screen cancel whichever lookup it holds without knowing its type; a cancelled AsyncTask
 * skips onPostExecute, so the listener then gets nothing.
 */
package com.mivorio.dev413647.app993348;

/**
 * The track-info lookup a screen keeps while it runs (MetadataTask, AssetInfoTask or
 * StreamInfoTask), so that closing the progress dialog or the screen can cancel it.
 * AsyncTask's cancel(boolean) implements it.
 */
interface TrackInfoHolder {

    boolean cancel(boolean mayInterruptIfRunning);
}
