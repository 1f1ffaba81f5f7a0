/*
 * Declares a callable that takes any number of untyped arguments and returns an untyped result.
 */
package app.func

import kotlin.jvm.internal.FunctionBase

/**
 * kotlin 可变长度参数的lambda
 *
 */
interface VarargFunction : Function<Any?>, FunctionBase<Any?> {
    operator fun invoke(vararg args: Any?): Any?
}
