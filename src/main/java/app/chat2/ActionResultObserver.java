/*
 * Routes a String[] update to the subclass's session-started or session-ended callback.
 */
package app.chat2;

import java.util.Observable;

import app.observer.UpdateObserver;

public abstract class ActionResultObserver extends UpdateObserver
{
	@Override
	public void onUpdate(Observable o, Object arg)
	{
		if(arg != null)
		{
			// Slot 0 is the uid, slot 1 the flag and slot 2 extra info; a flag other than "1" or
			// "0" is ignored.
			String[] ret = (String[])arg;
			if("1".equals(ret[1]))
				onSessionStarted(ret[0], ret[2]);
			else if("0".equals(ret[1]))
				onSessionEnded(ret[0], ret[2]);
		}
	}

	protected abstract void onSessionEnded(String uid, String extraInfo);
	protected abstract void onSessionStarted(String uid, String extraInfo);
}
