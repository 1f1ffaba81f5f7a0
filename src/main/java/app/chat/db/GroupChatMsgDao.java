/*
 * Stores and edits group-chat messages in groupchat_msg the same way ChatMsgDao handles one-to-one
 * messages. Rows are scoped by owner uid and group id _gid, and each row has two extra columns,
 * finger_print_of_parent and atIds. It is also a lazily created shared instance that must be
 * open()ed through BaseDao before use. clearAtIds matches its argument against
 * finger_print_of_protocal, while markGroupRevoked matches finger_print_of_parent.
 */
package app.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.util.Log;

import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.logic.chat_root.model.Message;

import common.AppLogger;

public class GroupChatMsgDao extends BaseDao {

	private static final String TAG = "b";
	
	private static GroupChatMsgDao instance;

	private GroupChatMsgDao(Context context) {
		super(context);
	}

	public static GroupChatMsgDao getInstance(Context context) {
		if (instance == null) {
			instance = new GroupChatMsgDao(context);
		}
		return instance;
	}

	/**
	 * Same escaping as in ChatMsgDao: the value is quoted, inner quotes are doubled, and null
	 * becomes the text 'null'.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Returns the new row id, or -1 when the insert fails; atIds and finger_print_of_parent are
	 * stored as given, null included.
	 */
	private long insertGroupMsg(String accountUid, String _gid, String senderId, String senderDisplayName,
			long date, String text, String msgType,
			String finger_print_of_protocal, String finger_print_of_parent, int readedFlg, String atIds)
	{
		ContentValues cv = new ContentValues();
		cv.put("_acount_uid", accountUid);//用户自已的uid
		cv.put("_gid", _gid);//群Id
		cv.put("senderId", senderId);
		cv.put("senderDisplayName", senderDisplayName);
		cv.put("date", date);
		cv.put("text", text);
		cv.put("msgType", msgType);
		cv.put("finger_print_of_protocal", finger_print_of_protocal);
		cv.put("finger_print_of_parent", finger_print_of_parent);
		cv.put("readedFlg", readedFlg);
		cv.put("atIds", atIds);

		return super.insertRow("groupchat_msg", null, cv);
	}

	@Override
	public String getTableName() {
		return "groupchat_msg";
	}

	public long deleteByGroupId(String _max_uid, String _gid)
	{
		// Removes the owner's whole history for one group and returns the number of rows deleted.
		String where = "_acount_uid"
				+ "=" + quote(_max_uid) +
				" and _gid="
				+ quote(_gid);
		return super.deleteRows("groupchat_msg", where);
	}

	public long deleteByFingerPrint(String _max_uid, String finger_print_of_protocal) {
		String where = "_acount_uid"
				+ "=" + quote(_max_uid) +
				" and finger_print_of_protocal="
				+ quote(finger_print_of_protocal);
		return super.deleteRows("groupchat_msg", where);
	}

	/**
	 * 插入一条群消息。
	 *
	 * @param _max_uid 当前登陆用户id
	 * @param _gid 群id
	 * @param entity
	 * @return
	 */
	public long insertMessage(String _max_uid, String _gid, Message entity) {
		// As in ChatMsgDao, a null entity or a non-String text is logged and yields -1.
		if (entity != null && (entity.getText() == null || entity.getText() instanceof String)) {
			return this.insertGroupMsg(
					_max_uid //设值用户自已的uid
					, _gid //设值本次chat时的聊天目标gid
					, entity.getSenderId()
					, entity.getSenderDisplayName()
					, entity.getDate()
					, entity.getText()
					, String.valueOf(entity.getMsgType())
					, entity.getFingerPrintOfProtocal()
					, entity.getFingerPrintOfParent()
					, entity.getReadedFlg()
					, entity.getAtIds());
		} else {
			Log.w(GroupChatMsgDao.class.getSimpleName(), "未知的text类型："
					+ (entity != null && entity.getText()!=null? entity.getText() : "null"));
			return -1l;
		}
	}

	/**
	 * 清除一条群聊天消息的@信息。
	 *
	 * @param accountUid
	 * @param fingerPrintOfParent 按finger_print_of_protocal字段匹配的消息指纹
	 */
	public long clearAtIds(String accountUid, String fingerPrintOfParent) {
		// sql update约束的值
		ContentValues values = new ContentValues();
		// The column is set to an empty string rather than NULL; the update returns the number of
		// rows changed.
		values.put("atIds", "");

		// sql update的where条件
		String fingerPrintWhere = "finger_print_of_protocal=" + quote(fingerPrintOfParent);
		String where = "_acount_uid=" + quote(accountUid) +
				" and " + fingerPrintWhere;

		AppLogger.d(TAG, "updateForAt时where=" + where);
		return super.updateRows("groupchat_msg", values, where);
	}

	/**
	 * 标识一条群聊天消息为已撤回状态。
	 *
	 * @param accountUid 用来加强where语句的
	 * @param fingerPrintOfParent 消息的父指纹，用它来在SQLite中定位消息
	 * @param meta 撤回的参数都在RevokedMeta中
	 */
	public long markGroupRevoked(String accountUid, String fingerPrintOfParent, RevokedMeta meta) {
		// sql update约束的值
		ContentValues values = new ContentValues();
		// “撤回”消息类型
		values.put("msgType", String.valueOf(91));
		// 消息内容字段存的是RevokedMeta的json
		values.put("text", RevokedMeta.toJSON(meta));

		// sql update的where条件
		String fingerPrintWhere = "finger_print_of_parent=" + quote(fingerPrintOfParent);
		// Every row of this owner whose parent fingerprint matches is revoked, so one call can
		// change several rows. Their text becomes the RevokedMeta JSON, and the count is returned.
		String where = "_acount_uid=" + quote(accountUid) +
				" and " + fingerPrintWhere;

		Log.i(TAG, "【消息撤回-群聊】updateForRevoke时where=" + where);
		return super.updateRows("groupchat_msg", values, where);
	}
}
