package com.instreamatic.adman;

/** Stand-in for Instreamatic's ad server regions. */
public enum Region {
    EUROPE,
    GLOBAL,
    INDIA,
}
