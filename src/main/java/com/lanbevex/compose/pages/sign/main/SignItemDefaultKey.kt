/*
 * Builds list keys from the entry id, with a fallback for entries that have none.
 */
package com.lanbevex.compose.pages.sign.main

import kotlin.jvm.internal.Ref

class SignItemDefaultKey(private val defKey: Ref.IntRef) : (SignInfo?) -> String{
    override fun invoke(info: SignInfo?): String {
        // A null info or id takes the next shared counter value, so the first gives "defKey_1" and
        // the second "defKey_2".
        return info?.id ?: "defKey_${++defKey.element}"
    }


}
