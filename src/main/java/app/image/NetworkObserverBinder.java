/*
 * Wraps ContextRefresher.refresh in an Observer that ignores the observable and its argument. It
 * then hands that Observer, the context and the auto-register flag to the ObservableBase
 * constructor.
 */
package app.image;

import android.content.Context;

import app.observer.ObservableBase;

import java.util.Observable;
import java.util.Observer;

/**
 * Calls {@link ContextRefresher#refresh(Context)} whenever the observed value changes.
 */
public class NetworkObserverBinder extends ObservableBase {

	public NetworkObserverBinder(Context cxt, boolean autoRegisterWhenConstructed) {
		super(cxt, autoRegisterWhenConstructed, createObserver(cxt));
	}

	private static Observer createObserver(Context context) {
		return (observable, o) -> onObservedChange(context, observable, o);
	}

	private static void onObservedChange(Context context, Observable observable, Object o) {
		ContextRefresher.refresh(context);
	}
}
