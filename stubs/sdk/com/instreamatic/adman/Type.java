package com.instreamatic.adman;

/** Stand-in for Instreamatic's ad types. */
public enum Type {
    AUDIO,
    VOICE,
}
