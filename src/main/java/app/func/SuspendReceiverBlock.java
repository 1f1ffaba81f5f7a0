package app.func;

import kotlin.jvm.functions.Function2;

/**
 * A suspend block with a receiver, as the compiler hands it over: the receiver, the continuation
 * and a result.
 */
public interface SuspendReceiverBlock<T, C, R> extends Function2<T, C, R> {
}
