/*
 * Stores and edits one-to-one chat messages in chat_msg. Each row is scoped by the logged-in
 * owner's uid (_acount_uid) and the chat partner (_uid), and finger_print_of_protocal locates a
 * single message. Callers reach one shared instance through getInstance and open() it through
 * BaseDao before using it. Deletes and updates build WHERE text from quote()-escaped values. The
 * keyword search runs a grouped UNION over this table and groupchat_msg, then names each hit from
 * the roster or group caches.
 */
package app.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_root.model.Message;
import com.renvovan.rbchat.logic.search.model.MsgSummaryContentDTO;
import com.renvovan.rbchat.logic.search.viewholder.MsgSummaryViewHolder;

import java.util.ArrayList;

import util.StringUtils;

public class ChatMsgDao extends BaseDao {

    private static final String TAG = "a";
    /**
     * Created on the first getInstance call and shared after that; the context BaseDao keeps is
     * the one from that first call.
     */
    private static ChatMsgDao instance;

    private ChatMsgDao(Context context) {
        super(context);
    }

    public static ChatMsgDao getInstance(Context context)
    {
        if(instance == null) {
            instance = new ChatMsgDao(context);
        }
        return instance;
    }

    /**
     * sqlEscapeString wraps the value in single quotes and doubles any inner ones, so a'b becomes
     * 'a''b'. String.valueOf turns null into the text null, so a null argument is compared against
     * the string 'null', not SQL NULL.
     */
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails; _id and _update_time are
     * left to the table defaults.
     */
    private long insertMsg(String accountUid, String uid, String senderId, String senderDisplayName,
                          long date, String text, String msgType,
                          String finger_print_of_protocal, int readedFlg)
    {
        ContentValues cv = new ContentValues();
        cv.put("_acount_uid", accountUid); // 属主用户的uid
        cv.put("_uid", uid);
        cv.put("senderId", senderId);
        cv.put("senderDisplayName", senderDisplayName);
        cv.put("date", date);
        cv.put("text", text);
        cv.put("msgType", msgType);
        cv.put("readedFlg", readedFlg);
        cv.put("finger_print_of_protocal", finger_print_of_protocal);
        return super.insertRow("chat_msg", null, cv);
    }

    @Override
    public String getTableName() {
        return "chat_msg";
    }

    /**
     * Deletes the rows of one owner and one chat target; both values go through quote().
     */
    public long deleteByUid(String _max_uid, String uid)
    {
        // For owner u1 and partner u2 this yields _acount_uid='u1' and _uid='u2', which deletes
        // that whole conversation; the result is the number of rows removed.
        String where = "_acount_uid=" + quote(_max_uid)
                +" and _uid=" + quote(uid);
        return super.deleteRows("chat_msg", where);
    }

    public long deleteByFingerPrint(String _max_uid, String finger_print_of_protocal)
    {
        // Every row of this owner that carries the given fingerprint is deleted, so a repeated
        // fingerprint removes all of its copies.
        String where = "_acount_uid=" + quote(_max_uid)
                +" and finger_print_of_protocal="
                + quote(finger_print_of_protocal);
        return super.deleteRows("chat_msg", where);
    }

    /**
     * 插入一条消息。
     *
     * @param _max_uid 当前登陆用户id
     * @param chattingWithFriendUid 当前好友uid
     * @param entity
     * @return
     */
    public long insertMessage(String _max_uid, String chattingWithFriendUid, Message entity) {
        // Only a null or String text is stored. Any other entity, including a null one, is logged
        // and yields -1, the same value a failed insert returns, so callers test for one result.
        if(entity != null && (entity.getText() == null || entity.getText() instanceof String)) {
            // msgType is stored as text, so 0 becomes "0". The search below still matches
            // msgType=0 because SQLite applies the column's TEXT affinity to that literal.
            return this.insertMsg(
                    _max_uid //设值用户自已的uid
                    , chattingWithFriendUid //设值本次chat时的聊天目标uid
                    , entity.getSenderId()
                    , entity.getSenderDisplayName()
                    , entity.getDate()
                    , entity.getText()
                    , String.valueOf(entity.getMsgType())
                    , entity.getFingerPrintOfProtocal()
                    , entity.getReadedFlg());
        }
        else {
            Log.w(ChatMsgDao.class.getSimpleName(), "未知的text类型："
                    +(entity != null && entity.getText()!=null?entity.getText():"null")
                    );
            return -1l;
        }
    }

    /**
     * search-bar 获取搜索结果的id, 表名,内容。
     * @param keyword
     * @return
     */
    public ArrayList<MsgSummaryContentDTO> searchMessageSummaries(String keyword,int _uid) {
        // Returns an empty list without querying when StringUtils.isEmpty(keyword, true) reports
        // the keyword empty or no user is logged in.
        ArrayList<MsgSummaryContentDTO> result = new ArrayList<MsgSummaryContentDTO>();
        // 获得本session中登陆用户uid
        String user_uid = MyApplication.getInstance().getImManager().getLocalUserInfo() == null
                ? null : MyApplication.getInstance().getImManager().getLocalUserInfo().getUser_uid();

        if(StringUtils.isEmpty(keyword, true) || user_uid == null) {
            Log.w(TAG, "searchAllMessagesSummery()时，无效的参数：keyword="+keyword + ", localUid="+user_uid);
            // 提前结束，返回一个空的列表
            return result;
        }

        // 转义关键字中的单引号，避免破坏SQL语句
        String escapedKeyword = keyword.replace("'", "''");

        // 本次查询要返回的字段内容定义
        String[] selectedColumns = new String[]{
                "chatType"
                ,"cnt"
                ,"dataId"
                ,"date"
                ,"text"
                ,"fp"
                };

        //--------------------------------------------------------------------------------------------------------- 组织最终SQL查询语句 begin
        // 查询出单聊和群聊中属于当前用户、普通文本消息(msgType=0)且内容含keyword的记录，按聊天目标分组汇总
        String querySQL = "(\t\tSELECT 0 as chatType, count(_uid) AS cnt, _uid as dataId, date, text, finger_print_of_protocal as fp\t\tFROM chat_msg \t\tWHERE _acount_uid='"
                + user_uid + "' AND msgType=0 AND text like '%" + escapedKeyword
                + "%' \t\tGROUP BY _uid \t\tUNION all \t\tSELECT 1 as chatType, count(_gid) AS cnt, _gid as dataId, date, text, finger_print_of_protocal as fp\t\tFROM groupchat_msg \t\tWHERE _acount_uid='"
                + user_uid + "' AND msgType=0 AND text like '%" + escapedKeyword + "%' \t\tGROUP BY _gid )";

        // The keyword has its single quotes doubled (it's becomes it''s) so the LIKE literal stays
        // closed. Each UNION branch groups matching text messages by partner or group, giving one
        // row per conversation, with cnt as its number of hits and chatType 0 for single chat or 1
        // for group chat. date, text and fp are bare columns in that aggregate, so SQLite fills
        // them from one row of the group. fullSQL is the statement db.query forms from the same
        // arguments, built here for the log.
        String fullSQL = SQLiteQueryBuilder.buildQueryString(false, querySQL, selectedColumns, null, null, null, "date DESC", null);
        Log.i(TAG, "本次searchAllMessagesSummery()方法内组织完成的SQL="+fullSQL);
        //--------------------------------------------------------------------------------------------------------- 组织最终SQL查询语句 end

        //----------- 下面是执行query的代码段
        SQLiteDatabase db = super.dbManager.getDatabase(false);
        // Passing the parenthesised UNION as the table argument makes it a subquery, and the outer
        // date DESC puts the newest conversations from both tables first.
        Cursor cursor = db.query(
                querySQL
                , selectedColumns
                , null // selection
                , null
                , null , null , "date DESC");

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        cursor.moveToFirst();//将指针移到开始位置
        while (!cursor.isAfterLast()) {
            MsgSummaryContentDTO cp = new MsgSummaryContentDTO();
            // The indexes follow the order of selectedColumns: 0 chatType, 1 cnt, 2 dataId, 3
            // date, 4 text, 5 fp.
            cp.setChatType(cursor.getInt(0));
            cp.setResultCount(cursor.getInt(1));
            cp.setDataId(cursor.getString(2));
            cp.setDate(cursor.getLong(3));
            cp.setText(cursor.getString(4));
            cp.setFp(cursor.getString(5));
            // 会话名称（好友显示名或群名，同搜索结果列表），聊天记录页以它为标题
            if (cp.getChatType() == MsgSummaryContentDTO.SEARCH_RESULT_CHAT_TYPE_SINGLE) {
                // A partner missing from the roster cache falls back to
                // MsgSummaryViewHolder.resolveSenderName. Any chatType other than the single
                // constant is looked up as a group and falls back to the raw id.
                RosterElementEntity friend = MyApplication.getInstance().getImManager().getCacheProvider().findRosterElement(cp.getDataId());
                cp.setDataName(friend != null ? friend.getNickNameWithRemark() : MsgSummaryViewHolder.resolveSenderName(cp.getDataId()));
            } else {
                GroupEntity group = MyApplication.getInstance().getImManager().getGroupsProvider().findGroup(cp.getDataId());
                cp.setDataName(group != null ? group.getG_name() : cp.getDataId());
            }
            Log.w(TAG, "** cp.toString()="+cp.toString());

            result.add(cp);

            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * 标记一条消息为已读状态。
     *
     * @return
     */
    public long markAsRead(String localUid, String finger_print_of_protocal) {
        // sql update约束的值
        ContentValues values = new ContentValues();
        // The update returns the number of rows changed, which is 0 when no row of this owner has
        // the fingerprint.
        values.put("readedFlg", 1);
        // sql update的where条件
        String fingerPrintWhere = "finger_print_of_protocal=" + quote(finger_print_of_protocal);
        String where = "_acount_uid=" + quote(localUid)
                + " and " + fingerPrintWhere;

        Log.i(TAG, "【消息已读】updateForReadState时where=" + where);
        return super.updateRows("chat_msg", values, where);
    }

    /**
     * 标识一条聊天消息为已撤回状态。
     *
     * @param accountUid 用来加强where语句的
     * @param finger_print_of_protocal 消息的指纹，用它来在SQLite中精确定位消息
     * @param meta 撤回的参数都在RevokedMeta中
     */
    public long markAsRevoked(String accountUid, String finger_print_of_protocal, RevokedMeta meta)
    {
        // sql update约束的值
        ContentValues values = new ContentValues();
        // “撤回”消息类型
        values.put("msgType", String.valueOf(91));
        // 消息内容字段存的是RevokedMeta的json
        values.put("text", RevokedMeta.toJSON(meta));

        // sql update的where条件
        String fingerPrintWhere = "finger_print_of_protocal=" + quote(finger_print_of_protocal);
        // The stored text is replaced by the RevokedMeta JSON, so the original content is gone
        // from the row. Rows are found by finger_print_of_protocal within the owner's rows.
        String where = "_acount_uid=" + quote(accountUid)
                + " and " + fingerPrintWhere;

        Log.i(TAG, "【消息撤回】updateForRevoke时where=" + where);
        return super.updateRows("chat_msg", values, where);
    }
}
