/*
 * Subclasses Gson's TypeToken with Object, so getType() on an instance yields the Object type.
 */
package com.lanbevex.compose.utils;

import com.google.gson.reflect.TypeToken;

public final class ComposeUtilsKt$genericType$1 extends TypeToken<Object> {
}
