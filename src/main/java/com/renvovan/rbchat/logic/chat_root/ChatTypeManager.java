/*
 * Builds, on the first getInstance call, a map from each MsgType constant value to that field's
 * position in the array getDeclaredFields returns, and turns it into list item view types.
 * Right-side messages use the index directly and left-side ones (isLeft) are shifted by the map
 * size, so getItemCount reports twice the size to cover both ranges.
 */
package com.renvovan.rbchat.logic.chat_root;

import android.util.Log;

import com.renvovan.rainbowchat.im.dto.MsgType;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 聊天列表中itemType的类型定义管理器。
 *
 * <p>通过反射读取MsgType接口中定义的全部消息类型常量，为每种消息类型分配一个连续的索引，
 * 供聊天列表Adapter计算itemType和itemType总数使用。</p>
 */
public class ChatTypeManager {
	private static final String logTag = "y";
	private static ChatTypeManager instance = null;

	/**
	 * key为MsgType中定义的消息类型常量值，value为该常量在MsgType中的声明顺序索引。
	 */
	private HashMap typeIndexMap = new HashMap();

	public ChatTypeManager() {
		try {

			// Interface fields are implicitly static, so getInt ignores this instance; it only
			// supplies an object that implements MsgType.
			MsgTypeHolder m = new ChatTypeManager.MsgTypeHolder();
			// 取出MsgType接口中定义的所有聊天消息相关的常量，
			// typeIndexMap中，MsgType中的常量是key，而它的声明顺序索引则是value
			Field[] msgTypeFields = MsgType.class.getDeclaredFields();
			for (int i = 0; i < msgTypeFields.length; i++) {
				Field assetField = msgTypeFields[i];
				// 静态的，可取它的值
				int assetType = assetField.getInt(m);
				typeIndexMap.put(assetType, i);

				Log.i(logTag, "\u3010\u804a\u5929\u5217\u8868type\u7ba1\u7406\u5668\u3011>>>> \u804a\u5929\u6d88\u606f\u7c7b\u578b\u5e38\u91cf\u540d=" + assetField.getName() + ", \u5e38\u91cf\u503c=" + assetField.getInt(m) + ", \u7d22\u5f15\u503c=" + i);
			}
		} catch (Exception e) {
			Log.e(logTag, "\u3010\u804a\u5929\u5217\u8868type\u7ba1\u7406\u5668\u3011\u3010\u81f4\u547d\u9519\u8bef\uff01\u3011\u5728\u81ea\u52a8\u8ba1\u7b97\u804a\u5929\u5217\u8868itemType\u548citemCount\u8fc7\u7a0b\u4e2d\u53d1\u751f\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684 com.renvovan.rainbowchat.im.dto.MsgType \u63a5\u53e3\u4e2d\u5b9a\u4e49\u7684\u5e38\u91cf\u503c\uff01", e);
		}
	}

	/**
	 * 获得本类的单例。
	 *
	 * @return 单例
	 */
	public static ChatTypeManager getInstance() {
		if (instance == null)
			instance = new ChatTypeManager();

		return instance;
	}

	/**
	 * 获得指定消息类型对应的itemType。
	 *
	 * @param msgType 实际类型 {@link com.renvovan.rainbowchat.im.dto.MsgType}
	 * @param isLeft  为true时返回 typeIndexMap.value + typeIndexMap.size()，否则返回 typeIndexMap.value
	 * @return itemType，出错时返回0
	 */
	public int getItemViewType(int msgType, boolean isLeft) {
		try {
			// isLeft为false时直接返回index，否则返回index+typeIndexMap.size()
			if (!isLeft) {
				int idx = (int) typeIndexMap.get(msgType);
				return idx;
			} else {
				// Example: with 10 constants, a value at index 3 gives 3 on the right and 3 + 10 =
				// 13 on the left, both below getItemCount() = 20.
				int idx = (int) typeIndexMap.get(msgType);
				int size = typeIndexMap.size();
				return idx + size;
			}
		} catch (Exception e) {
			Log.e(logTag, "\u3010\u804a\u5929\u5217\u8868type\u7ba1\u7406\u5668\u3011\u3010\u81f4\u547d\u9519\u8bef\uff01\u3011getItemViewType()\u65f6\u53d1\u751f\u9519\u8bef\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684 com.renvovan.rainbowchat.im.dto.MsgType \u63a5\u53e3\u4e2d\u5b9a\u4e49\u7684\u5e38\u91cf\u503c\uff01", e);
			return 0;
		}
	}

	/**
	 * 返回itemType的总数，即MsgType中定义的常量个数的2倍。
	 *
	 * @return itemType总数
	 */
	public int getItemCount() {
		// 每种消息类型都对应两个itemType，所以这里乘以2
		return typeIndexMap.size() * 2;
	}

	public class MsgTypeHolder implements MsgType {
	}
}
