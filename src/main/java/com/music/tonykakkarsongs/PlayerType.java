package com.music.tonykakkarsongs;

/**
 * How tracks are played: streamed from their url or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
