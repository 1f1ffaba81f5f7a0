package app.observer;

import java.util.Observable;
import java.util.Observer;

/**
 * 数据更新通知的观察者：收到 {@link #update(Observable, Object)} 时回调 {@link #onUpdate(Observable, Object)}，
 * 其默认实现再回调 {@link #onSendComplete(Observable, Object)}。子类按需重写其中之一。
 */
public abstract class UpdateObserver implements Observer
{
	@Override
	public void update(Observable observable, Object data)
	{
		onUpdate(observable, data);
	}

	/**
	 * 数据已更新.
	 */
	protected void onUpdate(Observable observable, Object data)
	{
		onSendComplete(observable, data);
	}

	/**
	 * 消息发送完成（默认空实现）.
	 */
	protected void onSendComplete(Observable observable, Object data)
	{
	}
}
