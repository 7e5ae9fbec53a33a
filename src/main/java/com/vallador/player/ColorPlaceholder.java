/*
 * Declares an empty abstract class; it has no members and cannot be instantiated.
 */
package com.vallador.player;

public abstract class ColorPlaceholder {
}
