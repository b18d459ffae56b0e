package com.miritix.tatiana;

/**
 * How tracks are played. STREAM plays each track from where it lies, asset or URL.
 */
public enum PlayerType {
    STREAM
}
