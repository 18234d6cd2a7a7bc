package com.google.android.exoplayer2.extractor;

/** Stand-in for ExoPlayer 2's container parsers: the stand-in player does not parse the stream. */
public class DefaultExtractorsFactory {
}
