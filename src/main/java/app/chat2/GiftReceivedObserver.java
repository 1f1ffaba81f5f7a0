/*
 * Shows a toast for a received gift. The update carries an Object array whose slot 0 is the gift
 * id and slot 1 a GiftInPackageMeta. The gift list is loaded with no progress indicator, and its
 * callback looks the id up in the loaded meta and, when found, formats the gift's name and price
 * into the hint.
 */
package app.chat2;

import android.app.Activity;

import com.lanbevex.yzn_pro.R;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rbchat.logic.chat_friend.gift.GiftsProvider;
import com.renvovan.rbchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftInPackageMeta;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftsMeta;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;

import app.observer.UpdateObserver;

public class GiftReceivedObserver extends UpdateObserver
{
	private Activity activity = null;

	public GiftReceivedObserver(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onUpdate(Observable observable, Object data)
	{
		final Object[] obj = (Object[]) data;

		final String giftId = (String) obj[0];
		final GiftInPackageMeta meta = (GiftInPackageMeta) obj[1];

		// 加载礼物列表，成功后提示收到的礼物
		new GiftsProvider.LoadGiftsTask(activity)
				.setShowProgress(false)
				.execute(GiftsProvider.getInstance().getGiftsMeta(false), new Observer()
				{
					@Override
					public void update(Observable obs, Object loadedGiftsMeta)
					{
						// An id missing from the loaded list shows nothing.
						final Gift gift = ((GiftsMeta) loadedGiftsMeta).getGift(giftId);
						if(gift != null)
						{
							// The hint string takes the gift name as argument 0 and the price as
							// argument 1.
							WidgetUtils.showToast(activity, MessageFormat.format(activity.getString(R.string.chatting_gift_received_hint)
											, gift.getGift_name()
											, gift.getPrice())
									, WidgetUtils.ToastType.OK);
						}
					}
				});
	}
}
