/*
 * Models one chat message on the client: sender, time, type code, raw text, fingerprints, read and
 * @ data, plus UI and transfer state. Its constructors fill it from explicit values, from a string
 * array row or from a MsgDto. getTextObject and getQuoteContentObject decode the raw text by type
 * code into FileMeta, ContactMeta, LocationMeta, RevokedMeta or VoipRecordMeta. The isXxxEnabled
 * checks combine the type code, the send status and isOutgoing, which compares the sender with the
 * local user id from ConnectionManager.
 */
package com.renvovan.rbchat.logic.chat_root.model;

import com.alibaba.fastjson.JSON;
import com.renvovan.rainbowchat.http.logic.dto.TimeToolKit;
import com.renvovan.rainbowchat.im.dto.QuoteMeta;
import com.renvovan.rainbowchat.im.dto.RevokedMeta;

import java.io.Serializable;

import connection.ConnectionManager;

/**
 * 通用即时消息模型类.
 */
public class Message extends QuoteMeta implements Serializable
{
	/**
	 * 消息类型.
	 */
	protected int msgType = 0;
	
	/**
	 * 消息指纹（即消息的唯一标识）.
	 * 
	 * 同 {@link MsgDto} getFingerprint
	 * */
	protected String fingerPrintOfProtocal = null;
	
	/**
	 * 消息的父亲指纹.
	 * 
	 * 同 {@link MsgDto} getParentFp
	 * */
	protected String fingerPrintOfParent = null;
	
 	/**
 	 * 消息已读标识.
 	 * 默认为0（表示未读）.
 	 * */
	protected int readedFlg = 0;
	
	/**
	 * 该消息的@列表（JSON格式）.
	 * 
	 * 同 {@link MsgDto} getAtList
	 */
	protected String atIds = null;
	
	/**
	 * Selection flag for the message list; unlike showTopTime and highlightOnce it is not
	 * transient, so it survives Java serialization.
	 */
	protected boolean selected = false;
	
	/** 发送状态, 值参考 {@link SendStatus}*/
	protected int sendStatus = 0;
	
	/** 消息的次要状态，值参考 {@link SendStatusSecondary} */
	protected int sendStatusSecondary = 0;
	/** 消息的次要状态的进度 */
	protected int sendStatusSecondaryProgress = 0;
	/** 消息的附件类型的下载状态*/
	protected DownloadStatus downloadStatus = new DownloadStatus();
	
	
	/**是否为转发时的外发状态*/
	protected boolean forwardOutgoing = false;
	
	
	/**
	 * 在消息界面上是否要显示时间的标识.
	 */
	protected transient boolean showTopTime = false;
	
	/**是否本消息需要高亮提示一次**/
	protected transient boolean highlightOnce = false;
	
	
	/**
	 * 该消息气泡是否显示发送者头像.
	 * */
	protected boolean showAvatar = true;
	
	
	/**
	 * 消息的发送者ID.
	 * 同 {@link MsgDto} getSrcUid
	 */
	protected String senderId;
	/**
	 * 消息的发送者昵称.
	 * 同 {@link MsgDto} getNickname
	 */
	protected String senderDisplayName;
	
	
	/** 当前消息是否为消息记录中的消息（此时不视为外发消息）*/
	protected boolean isMsgRecordMsg = false;
	
	/**
	 * 消息的发送时间：long型时间戳.
	 * 同 {@link MsgDto} getMsgTime2
	 */
	protected long date;
	/**
	 * 消息内容本身.
	 *  同 {@link MsgDto} getMsgContent
	 */
	protected String text;
	
	
	/**
	 * Leaves every field at its default, e.g. msgType 0, sendStatus 0 (sending) and showAvatar
	 * true; callers fill it with setters.
	 */
	public Message() 
	{

		
	}

	        
    /**
     * Delegates with sendStatusSecondary 0, i.e. SendStatusSecondary.none.
     */
    public Message(String senderId, String senderDisplayName, long date,String text, int msgType)
    {
    	this(senderId, senderDisplayName, date, text,msgType,0);
	}
    
    /**
     * Unlike the array and MsgDto constructors, this one leaves sendStatus at 0 (sending).
     */
    public Message(String senderId, String senderDisplayName, long date,String text, int msgType,int sendStatusSecondary)
    {
    	this.senderId = senderId;
    	this.senderDisplayName = senderDisplayName;
    	this.date = date;
    	this.text = text;
    	this.msgType = msgType;
    	this.sendStatusSecondary = sendStatusSecondary;
    }
    
    /**
     * 从字符串数组构造此对象（[0]发送者ID、[3]消息类型、[4]内容、[5]时间、[6]指纹、[7]父指纹）.
     * @param ss
     * @param senderDisplayName
     */
    public Message(String[] ss, String senderDisplayName)
    {
    	// ss needs at least eight entries, and ss[3] and ss[5] must be numeric, or parseInt and
    	// parseLong throw NumberFormatException.
    	this.senderId = ss[0];
    	this.senderDisplayName = senderDisplayName;
    	this.date = Long.parseLong(ss[5]);
    	this.text = ss[4];
    	this.msgType = Integer.parseInt(ss[3]);
    	this.fingerPrintOfProtocal = ss[6];
    	this.fingerPrintOfParent = ss[7];
    	this.sendStatus = SendStatus.beReceived;
    }
    
    /**
     * 从 {@link MsgDto} 构造此对象.
     * @param dto
     */
    public Message(MsgDto dto) 
    {
    	this.senderId = dto.getSrcUid();
    	this.senderDisplayName = dto.getNickname();
    	// A null time, type or read count falls back to 0, so a dto with no msgTime2 yields date
    	// 0.
    	this.date = dto.getMsgTime2() != null ? dto.getMsgTime2().longValue() : 0L;
    	this.text = dto.getMsgContent();
    	this.msgType = dto.getMsgType() != null ? dto.getMsgType().intValue() : 0;
    	this.fingerPrintOfProtocal = dto.getFingerprint();
    	this.fingerPrintOfParent = dto.getParentFp();
		this.sendStatus = SendStatus.beReceived;
		this.readedFlg = dto.getMsgReadNum() != null ? dto.getMsgReadNum().intValue() : 0;
		// The @ list is kept as its JSON text and read back through getAtIds.
		this.atIds = JSON.toJSONString(dto.getAtList());
    }
	
	public String getAtIds()
	{
		return this.atIds;
	}

	public long getDate()
	{
		return date;
	}
	
	/**
	 * 带时间美化的自动换算格式.
	 * 
	 * @see TimeToolKit#getTimeStringAutoShort2(java.util.Date, boolean, boolean)
	 * @return 美化处理后的时间显示字符串
	 */
	public String getDateHuman()
	{
		// Converts the stored timestamp with TimeToolKit.getDateTime and formats it with both
		// boolean options set to true.
		return TimeToolKit.getTimeStringAutoShort2(TimeToolKit.getDateTime(date), true, true);
	}
	
	public DownloadStatus getDownloadStatus() {
		return downloadStatus;
	}

	public String getFingerPrintOfParent()
	{
		return this.fingerPrintOfParent;
	}
	
	public String getFingerPrintOfProtocal()
	{
		return this.fingerPrintOfProtocal;
	}
	
	public int getMsgType()
	{
		return msgType;
	}
	
	/**
	 * 获取被引用的内容对象.
	 * @return
	 */
	public Object getQuoteContentObject()
	{
		// Decodes the quoted text by the inherited quote_type rather than by this message's own
		// msgType, e.g. quote_type 8 returns a LocationMeta even when msgType is 0.
		return parseTextObject(quote_type, getQuote_content());
	}
	
	/**
	 * 已读标识，默认为0（表示未读）.
	 * */
	public int getReadedFlg()
	{
		return readedFlg;
	}
	
	public int getSendStatus()
	{
		return sendStatus;
	}
	
	public int getSendStatusSecondary()
	{
		return sendStatusSecondary;
	}
	public int getSendStatusSecondaryProgress() {
		return sendStatusSecondaryProgress;
	}
	public String getSenderDisplayName()
	{
		return senderDisplayName;
	}
	public String getSenderId()
	{
		return senderId;
	}
	
	public String getText()
	{
		return text;
	}
	
	/**
	 * 获取被解开的实际消息对象
	 * @return
	 */
	public Object getTextObject()
	{
		// Decodes this message's own text by msgType; parseTextObject decides which types become
		// objects.
		return parseTextObject(msgType, getText());
	}
	
	/**
	 * 按消息类型将消息原文解析为对应的对象.
	 * @param msgType 消息类型
	 * @param text 待解释的消息原文
	 * @return 解释后的消息对象，类型无需解析时返回原文
	 */
	private static Object parseTextObject(int msgType, String text)
	{
		// A null text skips decoding and returns null; types other than 5, 6, 7, 8, 9 and 91
		// return the raw string, e.g. type 0 text comes back unchanged, so callers must check the
		// class of the result.
		if(text != null)
		{
			// 解释文件类消息
			if(msgType == 5)
				return FileMeta.fromJSON(text);
			else if(msgType == 6)
				return FileMeta.fromJSON(text);
			// 解释名片消息
			else if(msgType == 7)
				return ContactMeta.fromJSON(text);
			// 解释位置信息消息
			else if(msgType == 8)
				return LocationMeta.fromJSON(text);
			// 解释撤回消息
			else if(msgType == 91)
				return RevokedMeta.fromJSON(text);
			// 解释通话记录消息
			else if(msgType == 9) {
				return VoipRecordMeta.fromJSON(text);
			}
		}
		return text;
	}
	
	/**
	 * 判断指定的msgType是否表示系统控制类消息.
	 * @param msgType 消息类型
	 * @return true表示是系统控制类消息，否则不是
	 */
	public static boolean isSysCtlMsg(int msgType)
    {
		// Types 90 and 91, plus the system-like type 10003, count as control messages; no other
		// type does.
		return msgType == 90
			|| msgType == 91
			|| isSysLikeMsg(msgType);
    }
	/**
	 * 是否属于系统类似消息.
	 * 
	 * @param msgType
	 * @return
	 */
	public static boolean isSysLikeMsg(int msgType) {
		return msgType == 10003;
	}
	
	/**
	 * 此消息是否是一条控制类消息.
	 * @return true表示是控制消息，否则不是
	 */
	public boolean isControl()
	{
		return isSysCtlMsg(this.msgType);
	}

	public boolean isForwardOutgoing() {
		return forwardOutgoing;
	}
	
	public boolean isHighlightOnce() {
		return highlightOnce;
	}

	public boolean isMsgRecordMsg() {
		return isMsgRecordMsg;
	}

	/**
	 * 是否外发消息，即是否本台设备外发的消息.
	 * @return true表示此消息是本台设备外发的消息
	 */
	public boolean isOutgoing()
	{
		// Messages shown inside a message record are never treated as outgoing, even when the
		// local user sent them.
		if(isMsgRecordMsg)
			return false;
		
		return isOutgoing(this.senderId);
	}
	
	public boolean isQuoteEnabled() {
		
		// 同转发是否可用逻辑
		return isForwardEnabled();
	}
	
	/** 是否可转发：非控制消息且不是类型9、10005的消息，自己发的还须已被服务器收到*/ 
	public boolean isForwardEnabled()
	{
		// Example: an own message still at sendStatus 0 (sending) gives (false && true) || false,
		// so it cannot be forwarded; an incoming one passes whatever its status, since
		// !isOutgoing() is true.
		return !isControl()
				&& msgType != 9
				&& msgType != 10005
				&& ((sendStatus == SendStatus.beReceived && isOutgoing()) || !isOutgoing());
	}
	
	/** 是否可回复：文本消息且不是自己发的*/
	public boolean isReplayEnabled() {
		// isOutgoing returns false for message-record entries, so those can be replied to even if
		// the local user sent them.
		return msgType == 0 && !isOutgoing();
	}
	
	/** 是否消息可以撤回，只要是非控制消息、是自己发的且已被服务器收到都可以*/ 
	public boolean isRevokeEnabled()
	{
		// Requires sendStatus beReceived, so an own message that is still sending (0) or failed
		// (2) cannot be revoked.
		return !isControl()
				&& (isOutgoing() && (sendStatus == SendStatus.beReceived));
	}
	public boolean isSelected() {
		return selected;
	}
	
	public boolean isShowAvatar() {
		return showAvatar;
	}

	public boolean isShowTopTime() {
		return showTopTime;
	}

	public boolean isWxShareEnabled() {
		return msgType == 0 || msgType == 1 || msgType == 5;
	}
	
	public void setAtIds(String atIds)
	{
		this.atIds = atIds;
	}
	
	public void setDate(long date)
	{
		this.date = date;
	}
	
	/**
	 * Returns this so the setters can be chained after construction.
	 */
	public Message setFingerPrintOfParent(String fingerPrintOfParent)
	{
		this.fingerPrintOfParent = fingerPrintOfParent;
		return this;
	}
	
	public Message setFingerPrintOfProtocal(String fingerPrintOfProtocal)
	{
		this.fingerPrintOfProtocal = fingerPrintOfProtocal;
		return this;
	}
	
	public void setForwardOutgoing(boolean forwardOutgoing) {
		this.forwardOutgoing = forwardOutgoing;
	}

	public void setHighlightOnce(boolean highlightOnce) {
		this.highlightOnce = highlightOnce;
	}

	public void setMsgRecordMsg(boolean isMsgRecordMsg) {
		this.isMsgRecordMsg = isMsgRecordMsg;
	}
	
	public void setMsgType(int msgType)
	{
		this.msgType = msgType;
	}
	
	public void setReadedFlg(int readedFlg) {
		this.readedFlg = readedFlg;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSendStatus(int sendStatus)
	{
		this.sendStatus = sendStatus;
	}
	
	public void setSendStatusSecondary(int sendStatusSecondary)
	{
		this.sendStatusSecondary = sendStatusSecondary;
	}
	public void setSendStatusSecondaryProgress(int sendStatusSecondaryProgress)
	{
		this.sendStatusSecondaryProgress = sendStatusSecondaryProgress;
	}

	public void setSenderDisplayName(String senderDisplayName)
	{
		this.senderDisplayName = senderDisplayName;
	}
	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}
	public void setShowAvatar(boolean showAvatar) {
		this.showAvatar = showAvatar;
	}
	public void setShowTopTime(boolean showTopTime)
	{
		this.showTopTime = showTopTime;
	}
	
	public void setText(String text)
	{
		this.text = text;
	}
	/**
	 * Lists only identity, content and two flags; the status, read and @ fields are left out.
	 */
	@Override
	public String toString()
	{
		return "[senderId=" + senderId
				+ ", senderDisplayName=" + senderDisplayName
				+ ", date=" + date
				+ ", text=" + text
				+ ", msgType=" + msgType
				+ ", fingerPrintOfProtocal=" + fingerPrintOfProtocal
				+ ", fingerPrintOfParent=" + fingerPrintOfParent
				
				+ ", highlightOnce=" + highlightOnce
				+ ", forwardOutgoing" + forwardOutgoing + "]";
	}
	
	/** 指定的发送者ID是否为本地当前用户 */
	public static boolean isOutgoing(String senderId)
	{
		// Asks ConnectionManager for the local user id on each call; a null senderId gives false
		// without reaching ConnectionManager.
		return senderId != null && senderId.equals(ConnectionManager.getInstance().getLocalUserId());
	}
	
	
	/**
	 * Tracks an attachment download: status is one of NONE, PROCESSING, PROCESS_OK and
	 * PROCESS_FAILD, and starts at NONE with progress 0; each Message starts with its own
	 * instance.
	 */
	public static class DownloadStatus implements Serializable {
		public int getStatus() {
			return status;
		}
		public void setStatus(int status) {
			this.status = status;
		}
		public int getProgress() {
			return progress;
		}
		public void setProgress(int progress) {
			this.progress = progress;
		}
		/** 附件下载状态值*/
		public final static int NONE = 0;
		public final static int PROCESSING = 1;
		public final static int PROCESS_OK = 2;
		public final static int PROCESS_FAILD = 3;
		/** 附件当前下载状态*/
		private int status = NONE;
		private int progress = 0;
	}
	/**
	 * 消息的发送状态.
	 */
	public interface SendStatus
	{
		/**
		 * Values for sendStatus; 0 is the field default, so a new message counts as sending until
		 * it is set otherwise.
		 */
		public final static int sending = 0;
		public final static int beReceived = 1;
		public final static int sendFaild = 2;
	}

	/**
	 * 消息的次要状态.
	 */
	public interface SendStatusSecondary
	{
		/**目前是空闲状态*/
		public final static int none = 0;
		/**次要状态处理中*/
		public final static int processing = 2;
		/**次要状态OK*/
		public final static int processOk = 3;
		/*** 次要状态Faild*/
		public final static int processFaild = 4;
		
		/**
		 * pending (1) sits between none and processing in value, though it is declared last.
		 */
		public final static int pending = 1;
	}
	
	/**
	 * Callback with one method for each of the processing, OK and failed secondary outcomes.
	 */
	public interface SendStatusSecondaryResult
	{
		/**次要状态处理中*/
		void processing();
		/**次要状态OK*/
		void processOk();
		/*** 次要状态Faild*/
		void processFaild();
	}
	
}
