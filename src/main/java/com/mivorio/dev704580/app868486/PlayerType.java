package com.mivorio.dev704580.app868486;

/**
 * How the screens play their tracks. The PLAYER_TYPE extra of the AudioService intents carries
 * the ordinal (0 for STREAM).
 */
public enum PlayerType {
    STREAM
}
