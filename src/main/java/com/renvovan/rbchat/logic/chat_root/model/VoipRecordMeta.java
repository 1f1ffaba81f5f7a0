/*
 * Holds one call record: voice or video, how the call ended, and an int duration. MessageExt
 * serializes it with Gson as the content of type-9 messages, then parses it back with fromJSON to
 * build the preview text.
 */
package com.renvovan.rbchat.logic.chat_root.model;

import com.google.gson.Gson;

/**
 * VoIP语聊/视频通话时的聊天记录内容。
 */
public class VoipRecordMeta
{
	/**
	 * VoIP的类型：语音通话。
	 */
	public static final int VOIP_TYPE_VOICE = 0;
	/**
	 * VoIP的类型：视频通话。
	 */
	public static final int VOIP_TYPE_VIDEO = 1;
	
	/**
	 * VoIP请求被发起人取消了（作为聊天记录的类型）。
	 */
	public static final int RECORD_TYPE_REQUEST_CANCEL = 0;
	/**
	 * VoIP请求被被请求人拒绝了（作为聊天记录的类型）。
	 */
	public static final int RECORD_TYPE_REQUEST_REJECT = 1;
	/**
	 * VoIP请求无人接听超时了（作为聊天记录的类型）。
	 */
	public static final int RECORD_TYPE_CALLING_TIMEOUT = 2;
	/**
	 * VoIP正常聊天了（作为聊天记录的类型）。
	 */
	public static final int RECORD_TYPE_CHATTING_DURATION = 3;
	
	/**
	 * These defaults equal Java's zero values, so a field missing from the JSON reads the same
	 * whether or not the initializers run during Gson parsing.
	 */
	private int voipType = VOIP_TYPE_VOICE;
	private int recordType = RECORD_TYPE_REQUEST_CANCEL;
	private int duration = 0;
	
	public VoipRecordMeta(int voipType, int recordType)
	{
		this(voipType, recordType, 0);
	}
	
	public VoipRecordMeta(int voipType, int recordType, int duration)
	{
		this.voipType = voipType;
		this.recordType = recordType;
		// MessageExt shows this value only when the record type is RECORD_TYPE_CHATTING_DURATION
		// and the value is above 0.
		this.duration = duration;
	}
	
	public int getDuration() {
		return duration;
	}

	public int getRecordType() {
		return recordType;
	}

	public int getVoipType() {
		return voipType;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setRecordType(int recordType) {
		this.recordType = recordType;
	}

	public void setVoipType(int voipType) {
		this.voipType = voipType;
	}

	public static VoipRecordMeta fromJSON(String _jsonStr)
	{
		// Gson returns null for null or empty input, which the preview code handles as a record
		// that failed to parse.
		VoipRecordMeta oo =  new Gson().fromJson(_jsonStr, VoipRecordMeta.class);
		return oo;
	}
}
