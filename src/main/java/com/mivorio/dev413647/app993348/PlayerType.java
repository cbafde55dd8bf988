/*
 * Single-value enum of the playback kinds that the player intents select.
 */
package com.mivorio.dev413647.app993348;

/**
 * How tracks are played. The intents carry it as PLAYER_TYPE 0: the app has the one type.
 */
public enum PlayerType {
    STREAM
}
