/*
 * Adapts a per-item content-type function to the index-based form a lazy list requests, looking
 * each index up in items.
 */
package com.lanbevex.compose.pages.sign.main

class ItemContentTypeProvider(
    private val contentType: (SignInfo?) -> Any?,
    private val items: List<SignInfo>
    ) : (Int) -> Any?{
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }


}
