/*
 * Empty deprecated interface with no members.
 */
package com.quavaren.media.cast;

@Deprecated
public interface QuavarenCastApplication {
}
