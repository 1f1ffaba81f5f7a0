package app.lang;

import kotlin.Unit;

public abstract class UnitObject {

    /** The value a coroutine is resumed with when it starts. */
    public static final Unit INSTANCE = Unit.INSTANCE;
}
