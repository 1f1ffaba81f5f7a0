/*
 * Starts or resumes Kotlin coroutines from Java by building a continuation, wrapping it with the
 * interceptor from its context and resuming it with Unit through the cancellable dispatch path.
 * Any Throwable raised while doing so is handed to the given continuation as a failed Result and
 * then rethrown unchecked to the caller, so both sides see the failure. The $default variant fills
 * in the optional cancellation handler the way Kotlin default arguments do.
 */
package app.coroutine;

import app.func.OneArgFunction;
import app.func.SuspendReceiverBlock;

import app.lang.FailureFactory;
import app.lang.UnitObject;

import kotlin.Result;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineStarter {

    public static final void startCoroutine(OneArgFunction block,
           Continuation completion
    ){
        try {
            // createCoroutineUnintercepted only builds the coroutine; intercepted lets the
            // context's dispatcher decide the thread before the first resume with Unit runs the
            // block.
            Continuation delegate = IntrinsicsKt.intercepted(
                    IntrinsicsKt.createCoroutineUnintercepted(block,completion));
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(delegate, UnitObject.INSTANCE, null);
        } catch (Throwable e){
            resumeWithException(completion,e);
        }
    }

    public static final void startCoroutineWithReceiver(SuspendReceiverBlock block,
                                                  Object receiver,
                                                  Continuation completion,
                                                  OneArgFunction onCancellation
    ){

        try {
            Continuation delegate = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            Result.Companion companion = Result.Companion;
            // onCancellation is handed to resumeCancellableWith unchanged.
            DispatchedContinuationKt.resumeCancellableWith(delegate, UnitObject.INSTANCE, onCancellation);
        } catch (Throwable e){
            resumeWithException(completion,e);
        }
    }

    /**
     * Resumes an already created continuation rather than a new block, reporting a failure to
     * callerContinuation instead of to the frame itself.
     */
    public static final void resumeCoroutine(Continuation frameContinuation,Continuation callerContinuation){
        try {
            Continuation delegate = IntrinsicsKt.intercepted(frameContinuation);
            Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith(delegate, UnitObject.INSTANCE, null);
        } catch (Throwable e){
            resumeWithException(callerContinuation,e);
        }
    }

    // Bit 4 of the mask means onCancellation was left at its default (null)
    public static void startCoroutineWithReceiver$default(SuspendReceiverBlock block,
                                                          Object receiver,
                                                          Continuation completion,
                                                          OneArgFunction onCancellation,
                                                          int mask,
                                                          Object marker
    ){
        // With mask 4, null is passed whatever onCancellation holds; with mask 0, onCancellation
        // is passed through.
        startCoroutineWithReceiver(block, receiver, completion, (mask & 4) != 0 ? null : onCancellation);
    }

    private static final void resumeWithException(Continuation completion,Throwable exception){
        Result.Companion companion = Result.Companion;
        completion.resumeWith(FailureFactory.createFailure(exception));
        // Never returns normally: the exception reaches the caller after completion has already
        // been resumed with it.
        throw CoroutineStarter.<RuntimeException>sneakyThrow(exception);
    }

    // Rethrows any Throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so checked exceptions pass through without a
        // ClassCastException.
        throw (T) thrown;
    }

}
