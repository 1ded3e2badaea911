/*
 * STREAM is the only playback mode the screens can choose.
 */
package com.mivorio.dev127586.app1066667;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
