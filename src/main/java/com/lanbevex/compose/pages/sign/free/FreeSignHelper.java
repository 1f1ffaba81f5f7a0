/*
 * Empty abstract class with no members, so it holds nothing and cannot be instantiated.
 */
package com.lanbevex.compose.pages.sign.free;

public abstract class FreeSignHelper {
}
