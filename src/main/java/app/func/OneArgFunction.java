package app.func;

import kotlin.jvm.functions.Function1;

/**
 * A suspend block with no receiver, as the compiler hands it over: one argument (the
 * continuation) and a result.
 */
public interface OneArgFunction<P, R> extends Function1<P, R> {
}
