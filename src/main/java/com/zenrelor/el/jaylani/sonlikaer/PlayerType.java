package com.zenrelor.el.jaylani.sonlikaer;

// How the audio service plays a track: STREAM plays it straight from its source.
public enum PlayerType {
    STREAM
}
