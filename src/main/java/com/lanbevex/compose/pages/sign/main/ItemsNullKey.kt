/*
 * A key function that returns null for every item, whatever its type.
 */
package com.lanbevex.compose.pages.sign.main

object ItemsNullKey : (Any?) -> Nothing?{
    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
