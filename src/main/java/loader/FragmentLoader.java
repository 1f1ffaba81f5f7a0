/*
 * Runs onLoaded once the given fragment has a view. It runs at once if the view already exists,
 * and otherwise through an observer on the fragment's view-lifecycle-owner LiveData scoped to the
 * activity.
 */
package loader;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

/**
 * 等待一个已放入界面的Fragment建好视图后回调{@link #onLoaded()}.
 */
public abstract class FragmentLoader
{
	private final Activity activity;
	private final Fragment fragment;

	public FragmentLoader(Activity activity, Fragment fragment)
	{
		this.activity = activity;
		this.fragment = fragment;
	}

	/**
	 * 视图已建好时立即回调，否则在视图建好后回调一次.
	 */
	public void load()
	{
		if (fragment.getView() != null)
		{
			onLoaded();
			return;
		}
		// The activity must be a FragmentActivity, or this cast throws.
		fragment.getViewLifecycleOwnerLiveData().observe((FragmentActivity) activity, new Observer<LifecycleOwner>()
		{
			@Override
			public void onChanged(LifecycleOwner owner)
			{
				if (owner != null && owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.INITIALIZED))
				{
					// The observer removes itself before calling back, so onLoaded runs once even
					// if the owner changes again.
					fragment.getViewLifecycleOwnerLiveData().removeObserver(this);
					onLoaded();
				}
			}
		});
	}

	/** Fragment的视图已建好. */
	protected abstract void onLoaded();
}
