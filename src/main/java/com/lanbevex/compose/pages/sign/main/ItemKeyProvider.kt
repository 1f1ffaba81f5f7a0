/*
 * Adapts a per-item key function to the index-based form a lazy list requests, looking each index
 * up in items.
 */
package com.lanbevex.compose.pages.sign.main

class ItemKeyProvider(
    private val key: (SignInfo?) -> Any,
    private val items: List<SignInfo>
    ) : (Int) -> Any{
    override fun invoke(index: Int): Any {
        return key(items[index])
    }


}
