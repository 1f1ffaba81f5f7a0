package app.lang;

import kotlin.ResultKt;

public abstract class FailureFactory {

    /**
     * The boxed value of a failed kotlin.Result holding the exception, as resumeWith expects it.
     */
    public static Object createFailure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }
}
