/*
 * Binds chat list rows. It picks an item layout for a message type and side, then fills a
 * ChatItemViewHolder with the message's text, picture, gift, file, video, contact card, location,
 * call record or quote preview. inflateItemLayout and bindMessageContent switch on the same
 * message type codes, so a row built for one layout is filled by the matching branch; for plain
 * text, bindMessageContent goes on to bindQuote. Images come from the given AsyncBitmapLoader,
 * Glide or AvatarLoader, and late async results ask the passed adapter to redraw. The send-status
 * methods read the message's secondary send status (0 to 4) to drive progress and prompt views,
 * and bindSendStatus also starts the image or voice uploads that move that status forward.
 */
package com.renvovan.rbchat.logic.chat_root;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.BitmapLoader;

import app.chat.QuoteBar;

import com.bumptech.glide.Glide;
import com.eva.android.widget.ARecyclerViewAdapter;
import com.eva.android.widget.AsyncBitmapLoader;
import com.eva.android.widget.WidgetUtils;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rainbowchat.im.dto.QuoteMeta;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.cache.AvatarLoader;
import com.renvovan.rbchat.logic.chat_friend.gift.GiftsProvider;
import com.renvovan.rbchat.logic.chat_friend.gift.model.Gift;
import com.renvovan.rbchat.logic.chat_friend.gift.model.GiftsMeta;
import com.renvovan.rbchat.logic.chat_root.components.BpmMsgMsgViewKt;
import com.renvovan.rbchat.logic.chat_root.components.MsgRecordMsgViewKt;
import com.renvovan.rbchat.logic.chat_root.components.ShareLinkMsgViewKt;
import com.renvovan.rbchat.logic.chat_root.components.WorkOrderMsgViewKt;
import com.renvovan.rbchat.logic.chat_root.model.ContactMeta;
import com.renvovan.rbchat.logic.chat_root.model.FileMeta;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.chat_root.model.MessageExt;
import com.renvovan.rbchat.logic.chat_root.model.VoipRecordMeta;

import face.FaceSpanHelper;

import com.renvovan.rbchat.logic.chat_root.sendfile.BigFileViewerActivity;

import app.image2.RoundedImageUtils;

import java.text.MessageFormat;
import java.util.Observable;
import java.util.Observer;
import java.util.WeakHashMap;

import app.location2.LocationMapUtils;

import mention.AtSpanHelper;

import storage.FileDirUtils;

import util.StringUtils;

import app.videoupload.StorageDirs;

import app.chat.voice.VoiceFileUtils;

public abstract class ChatItemViewHelper {

	private static final String logTag = "x";

	/** The message most recently bound to each holder, so late async results can skip recycled rows. */
	private static final WeakHashMap<ChatItemViewHolder, Message> boundMessages = new WeakHashMap<ChatItemViewHolder, Message>();

	/**
	 * Returns a row view inflated with a null parent for a message type. right selects the
	 * right-hand variant for types that have one; system info, revoked and work order types use a
	 * single layout whatever right is. Unknown types, and any inflation exception (which is
	 * logged), yield null, so callers must handle a null view.
	 */
	static View inflateItemLayout(LayoutInflater inflater, int msgType, boolean right) {
		try {
			switch (msgType) {
				case 0:
					return inflater.inflate(right ? R.layout.chatting_list_item_right : R.layout.chatting_list_item_left, null);
				case 90:
				case 10003:
					return inflater.inflate(R.layout.chatting_list_item_systeminfo, null);
				case 1:
					return inflater.inflate(right ? R.layout.chatting_list_item_right_image : R.layout.chatting_list_item_left_image, null);
				case 2:
					return inflater.inflate(right ? R.layout.chatting_list_item_right_voice : R.layout.chatting_list_item_left_voice, null);
				// Types 3 and 4 share the gift layout; bindMessageContent later tells them apart
				// by showing the dialogue for 4 and the price for 3.
				case 3:
				case 4:
					return inflater.inflate(right ? R.layout.chatting_list_item_right_gift : R.layout.chatting_list_item_left_gift, null);
				case 5:
					return inflater.inflate(right ? R.layout.chatting_list_item_right_file : R.layout.chatting_list_item_left_file, null);
				case 6:
					return inflater.inflate(right ? R.layout.chatting_list_item_right_shortvideo : R.layout.chatting_list_item_left_shortvideo, null);
				case 7:
					return inflater.inflate(right ? R.layout.chatting_list_item_right_contact : R.layout.chatting_list_item_left_contact, null);
				case 8:
					return inflater.inflate(right ? R.layout.chatting_list_item_right_location : R.layout.chatting_list_item_left_location, null);
				case 91:
					return inflater.inflate(R.layout.chatting_list_item_revoked, null);
				case 9:
					return inflater.inflate(right ? R.layout.chatting_list_item_right_voip : R.layout.chatting_list_item_left_voip, null);
				case 10002:
					return inflater.inflate(right ? R.layout.chatting_list_item_right_msg_record : R.layout.chatting_list_item_left_msg_record, null);
				case 10001:
					return inflater.inflate(R.layout.chatting_list_item_left_work_order, null);
				case 10004:
				case 10005:
					return inflater.inflate(right ? R.layout.chatting_list_item_right_new_msg_type : R.layout.chatting_list_item_left_new_msg_type, null);
				default:
					break;
			}
		} catch (Exception e) {
			Log.w(logTag, e);
		}
		return null;
	}

	/**
	 * Shows a placeholder at once, then starts an avatar load into iv. talkType 0 uses the
	 * single-user avatar loader and any other value uses the group loader. Passing -1 for
	 * placeAndErrorImgRid picks the matching default icon; for example, a group card with -1 shows
	 * groupchat_groups_icon_default until its avatar arrives. A null id leaves only the
	 * placeholder, and a null iv does nothing.
	 */
	private static void loadAvatar(Context ctx, int talkType, String id, ImageView iv, int cornerRadius, int placeAndErrorImgRid) {
		// Any Glide request still pending on iv is cleared before the placeholder is set, so an
		// older load for a recycled row cannot overwrite it.
		if (iv != null) {
			// 清除glide请求
			Glide.with(ctx).clear(iv);

			if (talkType == 0) {
				if (placeAndErrorImgRid == -1)
					placeAndErrorImgRid = R.drawable.main_alarms_chat_message_icon;

				iv.setImageResource(placeAndErrorImgRid);

				if (id != null) {
					AvatarLoader.loadAvatarWithContext(ctx, id, null, iv, cornerRadius, placeAndErrorImgRid, true, false);
				}
			} else {
				if (placeAndErrorImgRid == -1)
					placeAndErrorImgRid = R.drawable.groupchat_groups_icon_default;

				iv.setImageResource(placeAndErrorImgRid);

				if (id != null) {
					AvatarLoader.loadGroupAvatar(Glide.with(ctx), id, iv, cornerRadius, false, placeAndErrorImgRid);
				}
			}
		}
	}

	/**
	 * Shared loader for location previews and video thumbnails. It asks asyncImageLoader for a
	 * cached bitmap; on a miss it shows a placeholder while the loader fetches httpRequestURI,
	 * cached as fileName, and reports back through the callback. cornerRadius is in dp and
	 * converted to pixels; values of 0 or less (the location preview passes -1) skip rounding, and
	 * borderColor and backgroundColor are used only when rounding. A -1 placeholder or error id
	 * leaves the current image untouched in that case.
	 */
	private static void loadImageWithCallback(final Context ctx, final BaseAdapter adapter, ImageView iv, String httpRequestURI, String fileName, AsyncBitmapLoader asyncImageLoader, final int placeAndErrorImgRid, final int errorImgRid, final int cornerRadius, final int borderColor, final int backgroundColor) {
		// 获取已有的图片，没有时通过回调异步加载
		Bitmap cacheBitmap = asyncImageLoader.loadBitmap(iv, httpRequestURI, fileName, new AsyncBitmapLoader.ImageCallback() {
			@Override
			public void onImageLoaded(ImageView iv, Bitmap bitmap) {
				// Example: the video thumb passes 14, so the bitmap is rounded with
				// WidgetUtils.dip2px(ctx, 14) pixels.
				if (cornerRadius > 0) {
					int iconRadius = WidgetUtils.dip2px(ctx, cornerRadius);
					RoundedImageUtils.setRoundedBitmap(ctx, bitmap, iv, iconRadius, borderColor, backgroundColor);
				} else {
					iv.setImageBitmap(bitmap);
				}
				// The bitmap arrives after the row was bound, so the adapter is notified to make
				// the list rebind its visible rows.
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onImageFailed(ImageView iv) {
				if (errorImgRid != -1) {
					if (cornerRadius > 0) {
						int iconRadius = WidgetUtils.dip2px(ctx, cornerRadius);
						RoundedImageUtils.setRoundedResource(ctx, errorImgRid, iv, iconRadius, borderColor, backgroundColor);
					} else {
						iv.setImageResource(errorImgRid);
					}
				}
			}
		});

		// A null result means no cached bitmap is available yet; the callback above fills the view
		// later.
		if (cacheBitmap == null) {
			if (placeAndErrorImgRid != -1) {
				if (cornerRadius > 0) {
					RoundedImageUtils.setRoundedResource(ctx, errorImgRid, iv, WidgetUtils.dip2px(ctx, cornerRadius), borderColor, backgroundColor);
				} else {
					iv.setImageResource(placeAndErrorImgRid);
				}
			}
		} else {
			if (cornerRadius > 0) {
				int iconRadius = WidgetUtils.dip2px(ctx, cornerRadius);
				RoundedImageUtils.setRoundedBitmap(ctx, cacheBitmap, iv, iconRadius, borderColor, backgroundColor);
			} else {
				iv.setImageBitmap(cacheBitmap);
			}
		}
	}

	/**
	 * Requests a scaled bitmap with 450 and 450 as the size arguments, and always shows the image
	 * rounded at 14dp through applyRoundedImage. target is refreshed when an async image arrives
	 * if it is a BaseAdapter or an ARecyclerViewAdapter; any other object, including null, gets no
	 * refresh. A failed load swaps in the send-failure picture.
	 */
	public static void loadChatPicture(final Context ctx, final Object target, ImageView iv, String httpRequestURI, String fileName, AsyncBitmapLoader asyncImageLoader) {
		// 获取已有的图片，没有时通过回调异步加载
		Bitmap cacheBitmap = asyncImageLoader.loadScaledBitmap(iv, httpRequestURI, fileName, new AsyncBitmapLoader.ImageCallback() {
			@Override
			public void onImageLoaded(ImageView iv, Bitmap bitmap) {
				applyRoundedImage(ctx, bitmap, iv);
				if (target instanceof BaseAdapter) {
					((BaseAdapter) target).notifyDataSetChanged();
				} else if (target instanceof ARecyclerViewAdapter) {
					((ARecyclerViewAdapter) target).notifyDataSetChanged();
				}
			}

			@Override
			public void onImageFailed(ImageView iv) {
				loadResourceImage(ctx, R.drawable.chatting_send_pic_faild, iv);
			}
		}, 450, 450);

		// On a cache miss the default picture shows until the callback replaces it.
		if (cacheBitmap == null) {
			loadResourceImage(ctx, R.drawable.chatting_send_pic_defalt, iv);
		} else {
			applyRoundedImage(ctx, cacheBitmap, iv);
		}
	}

	/**
	 * Location previews use the same default image as placeholder and error image, and pass -1 as
	 * the radius, so they are not rounded.
	 */
	private static void loadLocationPreview(final Context ctx, final BaseAdapter adapter, ImageView iv, String httpRequestURI, String fileName, AsyncBitmapLoader asyncImageLoader) {
		loadImageWithCallback(ctx, adapter, iv, httpRequestURI, fileName, asyncImageLoader, R.drawable.chatting_location_preview_default, R.drawable.chatting_location_preview_default, -1, -1, -1);
	}

	/**
	 * Video thumbnails use the default thumb as placeholder and error image and are rounded at
	 * 14dp with the given border and background values.
	 */
	private static void loadShortVideoThumb(final Context ctx, final BaseAdapter adapter, ImageView iv, String httpRequestURI, String fileName, AsyncBitmapLoader asyncImageLoader) {
		loadImageWithCallback(ctx, adapter, iv, httpRequestURI, fileName, asyncImageLoader, R.drawable.common_default_short_video_thumb_120dp_3x, R.drawable.common_default_short_video_thumb_120dp_3x, 14, 1, R.color.white);
	}

	/**
	 * Drives the progress bar row from the secondary send status. States 0 and 4 hide it, 1 shows
	 * it, 2 shows it and applies the stored progress, and 3 applies the final progress and then
	 * hides it. States 0 and 3 also reset the stored progress to 0, so a message that re-enters
	 * state 2 starts its bar from zero. Other values leave the views as they are.
	 */
	static void updateSendProgress(Message msgEntity, ChatItemViewHolder viewHolder) {
		switch (msgEntity.getSendStatusSecondary()) {
			case 0:
				viewHolder.rightView.setVisibility(View.GONE);
				msgEntity.setSendStatusSecondaryProgress(0);
				break;
			case 1:
				viewHolder.rightView.setVisibility(View.VISIBLE);
				break;
			case 2:
				viewHolder.rightView.setVisibility(View.VISIBLE);
				viewHolder.progressBar.setProgress(msgEntity.getSendStatusSecondaryProgress());
				break;
			case 3:
				viewHolder.progressBar.setProgress(msgEntity.getSendStatusSecondaryProgress());
				viewHolder.rightView.setVisibility(View.GONE);
				msgEntity.setSendStatusSecondaryProgress(0);
				break;
			case 4:
				viewHolder.rightView.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Updates the status prompt and hint text from the secondary send status. In state 1 it also
	 * starts the upload of the file named by the message text: type 1 uploads it as an image, type
	 * 2 as voice, and other types start nothing. The callback moves the status to 2 while sending,
	 * 3 on success and 4 on failure, so later binds take the plain display branches below. On
	 * success the observer receives an Object array holding the message text and its protocol
	 * fingerprint.
	 */
	static void bindSendStatus(final Context ctx, final Message msgEntity, final View promptView, final TextView textView, final Observer observer, final int type) {
		switch (msgEntity.getSendStatusSecondary()) {
			case 0:
				setStatusVisibility(promptView, textView, false);
				break;
			case 1:
				setStatusView(promptView, textView, true, ctx.getString(R.string.chat_sendpic_send_status_sencondary_hint_pending));
				// Without a file name there is nothing to upload, so the pending hint stays and no
				// upload starts.
				if (msgEntity.getText() == null)
					return;

				final String msg_content_base64 = msgEntity.getText();
				final String fp = msgEntity.getFingerPrintOfProtocal();

				// The callback updates the message entity as well as the prompt and text views
				// captured here.
				Message.SendStatusSecondaryResult callback = new Message.SendStatusSecondaryResult() {
					@Override
					public void processing() {
						msgEntity.setSendStatusSecondary(2);
						setStatusView(promptView, textView, true, ctx.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
					}

					@Override
					public void processOk() {
						msgEntity.setSendStatusSecondary(3);
						setStatusVisibility(promptView, textView, false);
						if (observer != null) {
							observer.update(null, new Object[]{msg_content_base64, fp});
						}
					}

					@Override
					public void processFaild() {
						// Failure also sets the primary send status to 2. The prompt is not
						// changed here; the failure hint appears when the row is next bound in
						// state 4.
						msgEntity.setSendStatusSecondary(4);
						msgEntity.setSendStatus(2);
					}
				};
				// 按文件类型处理待发送的文件
				switch (type) {
					case 1:
						FileDirUtils.processImageUpload(ctx, msg_content_base64, callback, false);
						break;
					case 2:
						VoiceFileUtils.processVoiceUpload(ctx, msg_content_base64, callback, false);
						break;
				}

				break;
			case 2:
				setStatusView(promptView, textView, true, ctx.getString(R.string.chat_sendpic_send_status_sencondary_hint_sending));
				break;
			case 3:
				setStatusVisibility(promptView, textView, false);
				break;
			case 4:
				setStatusView(promptView, textView, true, ctx.getString(R.string.chat_sendpic_send_status_sencondary_hint_faild));
				break;
		}
	}

	/**
	 * Text version of the progress display. State 1 shows "%0", and state 2 shows "%" followed by
	 * the stored progress, so progress 37 gives "%37". States 0 and 3 hide the row and clear the
	 * label; state 4 hides the row but keeps the last label text.
	 */
	static void updateSendProgressText(Message msgEntity, ChatItemViewHolder viewHolder) {
		switch (msgEntity.getSendStatusSecondary()) {
			case 0:
				viewHolder.rightView.setVisibility(View.GONE);
				viewHolder.countView.setText("");
				break;
			case 1:
				viewHolder.rightView.setVisibility(View.VISIBLE);
				viewHolder.countView.setText("%0");
				break;
			case 2:
				viewHolder.rightView.setVisibility(View.VISIBLE);
				viewHolder.countView.setText("%" + msgEntity.getSendStatusSecondaryProgress());
				break;
			case 3:
				viewHolder.rightView.setVisibility(View.GONE);
				viewHolder.countView.setText("");
				break;
			case 4:
				viewHolder.rightView.setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * Fills the holder's views from msgEntity according to its type. The same holder fields
	 * (nameView, subtitleView, avatarView) carry different data for each type, matching the layout
	 * chosen by inflateItemLayout. Types not listed here, including 0, are treated as text with
	 * face and mention spans plus an optional quote.
	 */
	static void bindMessageContent(final Context context, final BaseAdapter adapter, final ChatItemViewHolder viewHolder, final int chatType, final String friendQueryKey, final Message msgEntity,
								   final AsyncBitmapLoader asyncImageLoader) {
		final String msg_content_base64 = msgEntity.getText();
		final int msgType = msgEntity.getMsgType();
		final boolean isOutgoing = msgEntity.isOutgoing();
		// Must be recorded before any async work starts, because the gift observer compares
		// against this entry.
		boundMessages.put(viewHolder, msgEntity);

		switch (msgType) {
			case 1:
				// 消息内容为图片文件名
				if (msg_content_base64 != null) {
					// The download URL always points at the thumbnail, whose name is the image
					// file name prefixed with "th_"; for example, "a.jpg" is fetched as
					// "th_a.jpg".
					String tnfileName = FileDirUtils.getImageDownloadURL(context, "th_" + msg_content_base64, false);
					String mdname = isOutgoing ? msg_content_base64 : "th_" + msg_content_base64;// 发送方用原文件名，接收方用缩略图文件名
					loadChatPicture(context, adapter, viewHolder.avatarView, tnfileName, mdname, asyncImageLoader);
				}
				break;
			case 2:
				// 消息内容为音频文件名
				if (msg_content_base64 != null) {
					// The duration is read from the voice file name and shown with a trailing ''
					// mark, so 12 becomes 12''.
					int tlen = VoiceFileUtils.getDurationFromFileName(msg_content_base64);
					viewHolder.nameView.setText(String.valueOf(tlen) + "''");
				}
				break;
			case 3:
			case 4: {
				GiftsMeta gm = GiftsProvider.getInstance().getGiftsMeta(false);
				final String giftIdent = msg_content_base64;
				// When the gift metadata is already loaded, the drawable and text are set at once;
				// otherwise a background load fills them in later. A gift id that is not found
				// leaves the views unchanged.
				if (gm.isHasLoaded()) {
					if (gm.getGift(msg_content_base64) != null) {
						GiftsMeta.showGiftDrawable(context, viewHolder.avatarView, gm.getGift(msg_content_base64).getRes_drawable_id());

						if (viewHolder.subtitleView != null && msgType == 4) {
							viewHolder.subtitleView.setText(gm.getGift(msg_content_base64).getRes_dialogue());
						}
						if (viewHolder.subtitleView != null && msgType == 3) {
							viewHolder.subtitleView.setText(String.valueOf(gm.getGift(msg_content_base64).getPrice()));
						}

					}
				} else {
					new GiftsProvider.LoadGiftsTask(context).setShowProgress(false).execute(gm, new Observer() {
						@Override
						public void update(Observable observable, Object data) {
							// The row may have been recycled for another message while the load
							// ran; returning here keeps this gift from being drawn over that
							// message.
							if (boundMessages.get(viewHolder) != msgEntity)
								return;
							GiftsMeta gm = (GiftsMeta) data;
							Gift gift = gm.getGift(giftIdent);

							if (gift != null) {
								GiftsMeta.showGiftDrawable(context, viewHolder.avatarView, gift.getRes_drawable_id());

								if (viewHolder.subtitleView != null && msgType == 4) {
									viewHolder.subtitleView.setText(gift.getRes_dialogue());
								}
							} else {
								Log.w(logTag, "gm.getGift(giftIdent) is null!!!!");
							}
						}
					});
				}

				break;
			}
			// File card: shows the name, the formatted size and an icon chosen from the file
			// name's type. A null FileMeta leaves the views as they are.
			case 5: {
				FileMeta fileMeta = FileMeta.fromJSON(msg_content_base64);
				if (fileMeta != null) {
					String fileName = fileMeta.getFileName();
					String fingerPrint = fileMeta.getFileMd5();
					long fileLength = fileMeta.getFileLength();

					viewHolder.nameView.setText(fileName);
					viewHolder.subtitleView.setText(StringUtils.formatFileSize(fileLength, 2));
					Drawable iconDrawable = context.getResources().getDrawable(BigFileViewerActivity.getFileTypeIcon(fileName));
					viewHolder.avatarView.setImageDrawable(iconDrawable);
				}
				break;
			}
			case 6: {
				FileMeta fileMeta = FileMeta.fromJSON(msg_content_base64);
				if (fileMeta != null) {
					String fileName = fileMeta.getFileName();
					String fingerPrint = fileMeta.getFileMd5();
					long fileLength = fileMeta.getFileLength();

					// The video length is read from the file name, as voice durations are, and
					// shown as minutes and seconds.
					if (fileName != null) {
						int shortVideoSec = VoiceFileUtils.getDurationFromFileName(fileName);
						String txt = TimeToolKit.getMMSSFromSS(shortVideoSec);
						viewHolder.nameView.setText(txt);
					}

					// The thumbnail's local name is derived from the video file name, and its URL
					// also uses the file's MD5; loading then goes through the rounded thumb
					// loader.
					final String locationFile = StorageDirs.getThumbFileName(fileName);
					final String httpRequestURI = StorageDirs.getThumbDownloadURL(context, locationFile, fingerPrint);

					loadShortVideoThumb(context, adapter, viewHolder.avatarView, httpRequestURI, locationFile, asyncImageLoader);
				}
				break;
			}
			// Contact card: shows the nickname (or a fallback text when it is empty), the
			// description if present or else an id line, and the avatar. Type 0 is treated as a
			// user and any other type as a group for the id label, the card caption and the avatar
			// loader.
			case 7: {
				// 名片消息解析
				ContactMeta contactMeta = ContactMeta.fromJSON(msg_content_base64);
				if (contactMeta != null) {
					TextView tvName = viewHolder.nameView;
					TextView tvSubtitle = viewHolder.subtitleView;
					TextView tvExtra = viewHolder.extraView;
					ImageView ivAvatar = viewHolder.avatarView;
					String user_uid = contactMeta.getUid();
					String user_nickname = contactMeta.getNickName();
					tvName.setText((StringUtils.isEmpty(user_nickname) ? "未定义" : user_nickname));
					if (contactMeta.getDesc() != null)
						tvSubtitle.setText(contactMeta.getDesc());
					else {
						tvSubtitle.setText((contactMeta.getType() == 0 ? "UID: " : "群ID: ") + (user_uid != null ? user_uid : "未定义"));
					}
					tvExtra.setText(contactMeta.getType() == 0 ? R.string.general_card_user_desc : R.string.general_card_group_desc);
					// Passing -1 as the placeholder picks the default user or group icon.
					loadAvatar(context, contactMeta.getType(), user_uid, ivAvatar, 0, -1);
				}
				break;
			}
			// Location card: when blank, the title falls back to a generic label and the address
			// to the raw coordinates.
			case 8: {
				// 位置消息解析
				LocationMeta locationMeta = LocationMeta.fromJSON(msg_content_base64);
				if (locationMeta != null) {
					String title = locationMeta.getLocationTitle();
					String content = locationMeta.getLocationContent();
					String previewFileName = locationMeta.getPrewviewImgFileName();
					double longitude = locationMeta.getLongitude();
					double latitude = locationMeta.getLatitude();
					viewHolder.nameView.setText(StringUtils.isEmptyTrim(title, true) ? context.getResources().getString(R.string.general_location_desc) : title);
					viewHolder.subtitleView.setText(StringUtils.isEmptyTrim(content, true) ? "经度:" + longitude + " 纬度:" + latitude : content);

					// Without a stored preview file, the preview is a static map built from the
					// coordinates; otherwise the stored preview file's URL is used.
					String httpURL = StringUtils.isEmpty(previewFileName) ? LocationMapUtils.buildStaticMapUrl(context, longitude, latitude) : LocationMapUtils.buildLocationFileUrl(context, previewFileName, false);
					Log.d(logTag, "[AAAAAAAAAAAA]httpURL=" + httpURL);
					// Outgoing messages load through asyncImageLoader, cached under the preview
					// file name; incoming ones load through Glide with the default preview as
					// placeholder.
					if (isOutgoing) {
						loadLocationPreview(context, adapter, viewHolder.avatarView, httpURL, previewFileName, asyncImageLoader);
					} else {
						Glide.with(context).load(httpURL).placeholder(R.drawable.chatting_location_preview_default)
										   .into(viewHolder.avatarView);
					}
				}
			}
				break;
			// Call record: the icon depends on the voip type (0 gives voice, anything else video),
			// and the text depends on the record type and direction. Incoming cancels and rejects
			// are prefixed with "对方". Timeouts use that prefix only for outgoing calls and a
			// separate string for incoming ones.
			case 9: {
				VoipRecordMeta voipRecord = VoipRecordMeta.fromJSON(msg_content_base64);
				if (voipRecord != null) {
					int voipGlobalImageIcon = voipRecord.getVoipType() == 0 ?
							R.drawable.chatting_voip_record_voice : R.drawable.chatting_voip_record_video;
					int recordType = voipRecord.getRecordType();
					String txt = null;
					switch (recordType) {
						case 0: {
							txt = (!isOutgoing ? "对方" : "")
									+ context.getResources().getString(R.string.voip_record_cancel_common);
							break;
						}
						case 1: {
							txt = (!isOutgoing ? "对方" : "") + context.getResources().getString(R.string.voip_record_reject_common);
							break;
						}
						case 2:
							txt = isOutgoing ? "对方" + context.getResources().getString(R.string.voip_record_timeout_common)
									: context.getResources().getString(R.string.voip_record_timeout2_common);
							break;
						case 3: {
							// A zero or negative duration, like an unknown record type, leaves txt
							// null, which clears the label.
							if (voipRecord.getDuration() > 0) {
								String mmssDuration = TimeToolKit.getMMSSFromSS(voipRecord.getDuration());
								// MessageFormat puts the mm:ss duration into the duration string.
								String reasonShort = MessageFormat.format(context.getResources().getString(R.string.voip_record_duration_common), mmssDuration);
								txt = reasonShort;
							}
							break;
						}
						default: {
							txt = null;
							break;
						}
					}
					viewHolder.nameView.setText(txt);
					viewHolder.avatarView.setImageDrawable(context.getResources().getDrawable(voipGlobalImageIcon));
				}
				break;
			}
			// These types hand the holder's Compose hosts to Kotlin builders. The message-record,
			// share-link and BPM types pass the whole message, while work orders pass only the
			// text.
			case 10002: {
				MsgRecordMsgViewKt.setMsgRecordContent(viewHolder.footerCompose, msgEntity, context);
				break;
			}
			case 10001: {
				WorkOrderMsgViewKt.setWorkOrderViewContent(viewHolder.contentCompose, msg_content_base64, context);
				break;
			}
			case 10004: {
				ShareLinkMsgViewKt.setShareLinkContent(viewHolder.headerCompose, msgEntity, context);
				break;
			}
			case 10005: {
				BpmMsgMsgViewKt.setBpmMsgContent(viewHolder.headerCompose, msgEntity, context);
				break;
			}
			default: {
				// 解析表情后显示
				SpannableString spannable = FaceSpanHelper.buildFaceSpannable(context, msg_content_base64, 50, 50, 0);
				// Emoji are rendered at 50 by 50 before mention spans are highlighted. The quote
				// footer is then bound, with the message itself supplying the QuoteMeta fields.
				viewHolder.nameView.setText(AtSpanHelper.highlightMentionsOrEmpty(spannable));
				bindQuote(context, viewHolder, chatType, friendQueryKey, msgEntity);
				break;
			}
		}

	}

	/**
	 * Shows or hides the quote footer of a text row. Empty quote content hides it, and quote
	 * status 1 shows the revoked text with a default thumb. Otherwise the quoted content is
	 * summarized and, depending on the quote type, shown with the sender name prefix and a
	 * thumbnail, file icon, avatar or no picture. An exception hides the footer and is logged, so
	 * the row stays bound without a quote.
	 */
	static void bindQuote(final Context context, final ChatItemViewHolder viewHolder, int chatType, String friendQueryKey, final QuoteMeta quoteMeta) {
		try {
			if (quoteMeta == null || StringUtils.isEmpty(quoteMeta.getQuote_content())) { // 隐藏视图的情况
				viewHolder.footerView.setVisibility(View.GONE);
				viewHolder.subtitleView.setText(null);
			} else {
				viewHolder.footerView.setVisibility(View.VISIBLE);

				// 已撤回的处理
				if (quoteMeta.getQuote_status() == 1) {
					String defaultText = context.getResources().getString(R.string.abstract_chat_message_list_view_quote_revoked);

					viewHolder.leftView.setVisibility(View.GONE);
					viewHolder.avatarView.setImageResource(R.drawable.chatting_msg_item_quote_default);// 加载默认占位图
					viewHolder.subtitleView.setText(defaultText);
				} else {    // 正常的情况
					// 引用的内容(不含昵称)
					String mQuoteTextNoName = MessageExt.parseMessageContentPreview(context, quoteMeta.getQuote_content(), quoteMeta.getQuote_type());
					if (StringUtils.isEmpty(mQuoteTextNoName))
						mQuoteTextNoName = context.getResources().getString(R.string.abstract_chat_message_list_view_quote_unknow);

					String quoterNicknameNCK = QuoteBar.getSenderDisplayName(context, chatType, friendQueryKey, quoteMeta.getQuote_sender_uid(), quoteMeta.getQuote_sender_nick());
					// The name prefix is added only when a display name was found; for example, X
					// gives "X: ", and an empty name gives no prefix.
					String quoterNicknameSimple = !StringUtils.isEmpty(quoterNicknameNCK) ? (quoterNicknameNCK + ": ") : "";
					String quoterText = quoterNicknameSimple + mQuoteTextNoName;

					// 通过Glide清理之前设置的内容
					Glide.with(context).clear(viewHolder.avatarView);

					switch (quoteMeta.getQuote_type()) {
						// Image quotes show only the name prefix as text and load the "th_"
						// thumbnail of the quoted image, rounded at 5.
						case 1: {
							viewHolder.leftView.setVisibility(View.VISIBLE);
							viewHolder.avatarView.setImageResource(R.drawable.chatting_msg_item_quote_default);// 加载默认占位图
							viewHolder.iconView.setVisibility(View.GONE);
							viewHolder.subtitleView.setText(quoterNicknameSimple);

							String imageLongName = quoteMeta.getQuote_content();
							if (imageLongName != null) {
								String imageFileName = "th_" + imageLongName;
								String imageHttpRequestURI = FileDirUtils.getImageDownloadURL(context, imageFileName, false);
								AvatarLoader.loadAvatarWithSize(context, imageHttpRequestURI, imageFileName, viewHolder.avatarView, 5, R.drawable.chatting_msg_item_quote_default, R.drawable.chatting_msg_item_quote_default, false, false);
							}
							break;
						}
						case 2:
							viewHolder.leftView.setVisibility(View.VISIBLE);
							viewHolder.avatarView.setImageResource(R.drawable.chatting_msg_item_quote_voice);// 加载默认占位图
							viewHolder.iconView.setVisibility(View.GONE);
							viewHolder.subtitleView.setText(quoterText);
							break;
						case 3:
						case 4:
							viewHolder.leftView.setVisibility(View.GONE);
							viewHolder.subtitleView.setText(quoterText);
							break;
						// File quotes show the file type icon. If the file JSON cannot be read,
						// the fallback bad-file string is used to pick the icon.
						case 5: {
							viewHolder.leftView.setVisibility(View.VISIBLE);
							viewHolder.iconView.setVisibility(View.GONE);

							String file_name = context.getResources().getString(R.string.abstract_chat_message_list_view_quote_filebad);
							String extra_content = quoteMeta.getQuote_content();
							FileMeta fileMeta = FileMeta.fromJSON(extra_content);
							if (fileMeta != null)
								file_name = fileMeta.getFileName();

							viewHolder.subtitleView.setText(quoterText);
							Drawable drawable = context.getResources().getDrawable(BigFileViewerActivity.getFileTypeIcon(file_name));
							viewHolder.avatarView.setImageDrawable(drawable);
							break;
						}
						// Short video quotes overlay a play icon on a thumbnail resolved the same
						// way as in the video branch of bindMessageContent.
						case 6: {
							viewHolder.leftView.setVisibility(View.VISIBLE);
							viewHolder.avatarView.setImageResource(R.drawable.chatting_msg_item_quote_default);// 加载默认占位图

							viewHolder.iconView.setVisibility(View.VISIBLE);
							viewHolder.iconView.setImageResource(R.drawable.chatting_msg_item_quote_shortvideo_play_icon);
							viewHolder.subtitleView.setText(quoterNicknameSimple);

							String extra_content = quoteMeta.getQuote_content();
							FileMeta fileMeta = FileMeta.fromJSON(extra_content);
							if (fileMeta != null) {
								String fileName = fileMeta.getFileName();
								String fileIngerPrint = fileMeta.getFileMd5();
								String locationFile = StorageDirs.getThumbFileName(fileName);
								String httpRequestURI = StorageDirs.getThumbDownloadURL(context, locationFile, fileIngerPrint);
								AvatarLoader.loadAvatarWithSize(context, httpRequestURI, locationFile, viewHolder.avatarView, 5, R.drawable.chatting_msg_item_quote_default, R.drawable.chatting_msg_item_quote_default, false, false);
							}
							break;
						}
						// Contact quotes start with an unknown-user suffix and replace it with the
						// card's nickname when there is one.
						case 7: {
							viewHolder.leftView.setVisibility(View.VISIBLE);
							viewHolder.avatarView.setImageResource(R.drawable.chatting_msg_item_quote_default);// 加载默认占位图
							viewHolder.iconView.setVisibility(View.GONE);
							viewHolder.subtitleView.setText(quoterText + " 未知用户");

							String extra_content = quoteMeta.getQuote_content();
							ContactMeta contactMeta = ContactMeta.fromJSON(extra_content);
							if (contactMeta != null) {
								String user_uid = contactMeta.getUid();
								String user_nickname = contactMeta.getNickName();
								if (!StringUtils.isEmpty(user_nickname))
									viewHolder.subtitleView.setText(quoterText + " " + user_nickname);

								loadAvatar(context, contactMeta.getType(), user_uid, viewHolder.avatarView, 5, R.drawable.chatting_msg_item_quote_default);
							}
							break;
						}
						case 8:
							viewHolder.leftView.setVisibility(View.VISIBLE);
							viewHolder.iconView.setVisibility(View.GONE);
							viewHolder.avatarView.setImageResource(R.drawable.chatting_msg_item_quote_location);
							viewHolder.subtitleView.setText(quoterText);
							break;
						// Call record quotes are not displayed; an unsupported-quote text is shown
						// instead.
						case 9: {
							viewHolder.leftView.setVisibility(View.GONE);

							String quote_notsupport_tip = context.getResources().getString(R.string.abstract_chat_message_list_view_quote_unsupported);
							viewHolder.subtitleView.setText(quote_notsupport_tip);
							Log.w(logTag, "不支持实时音视频聊天记录消息的引用和显示！");
							break;
						}
						// Other quote types show the prefixed summary text with emoji rendered.
						default: {
							viewHolder.leftView.setVisibility(View.GONE);
							SpannableString defaultSpannable = FaceSpanHelper.buildFaceSpannable(context, quoterText, 50, 50, 0);
							viewHolder.subtitleView.setText(defaultSpannable);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			// Resets to the same hidden state as an empty quote, so a failed row does not keep a
			// stale footer.
			viewHolder.footerView.setVisibility(View.GONE);
			viewHolder.subtitleView.setText(null);

			Log.w(logTag, e);
		}
	}

	/**
	 * Shows or hides promptView without changing the text, because the message passed on is null.
	 */
	static void setStatusVisibility(View promptView, TextView textView, boolean hasError) {
		setStatusView(promptView, textView, hasError ? true : false, null);
	}

	/**
	 * Null views are skipped, and a null msg keeps the current text.
	 */
	static void setStatusView(View promptView, TextView textView, boolean hasError, String msg) {
		if (promptView != null) {
			if (hasError) {
				promptView.setVisibility(View.VISIBLE);
			} else {
				promptView.setVisibility(View.GONE);
			}
		}
		if (textView != null && msg != null) {
			textView.setText(msg);
		}
	}

	/**
	 * A resource that fails to decode leaves the view unchanged.
	 */
	private static void loadResourceImage(Context context, int resId, ImageView imageview) {
		Bitmap bitmap = BitmapLoader.decodeResource(context, resId);
		if (bitmap != null) {
			applyRoundedImage(context, bitmap, imageview);
		}
	}

	/**
	 * All chat pictures are rounded at 14dp, with 1 and R.color.white passed as the border and
	 * background values.
	 */
	private static void applyRoundedImage(Context context, Bitmap bitmap, ImageView imageview) {
		RoundedImageUtils.setRoundedBitmap(context, bitmap, imageview, WidgetUtils.dip2px(context, 14f), 1, R.color.white);
	}

}
