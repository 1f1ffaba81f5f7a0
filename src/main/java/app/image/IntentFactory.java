/*
 * Builds the Android Intents that open the app's screens. For many screens it also has a matching
 * read method that takes the same extras back out on the receiving side. Each builder stores its
 * arguments under fixed string keys such as "__gid__" or "__friendInfo__", and its reader uses
 * exactly those keys, so a key or value type changed on one side has to change on the other.
 * Readers return a raw ArrayList whose element order is what callers index by, with primitives
 * boxed. Two builders touch shared state: newAddUserQrIntent reads the local user from
 * MyApplication's IM manager, and newLogoutIntent clears it.
 */
package app.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanbevex.compose.pages.share.model.ShareBean;
import com.eva.android.shortvideo.ShortVideoRecordActivity;
import com.eva.android.widget.CommonWebActivity2;
import com.renvovan.rainbowchat.http.logic.dto.GroupEntity;
import com.renvovan.rainbowchat.http.logic.dto.RosterElementEntity;
import com.renvovan.rainbowchat.http.logic.dto.UserRegisterDTO;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rbchat.logic.chat_friend.gift.GiftsHistoryActivity;
import com.renvovan.rbchat.logic.chat_friend.vv.VideoCallComeActivity;
import com.renvovan.rbchat.logic.chat_friend.vv.VideoCallOutActivity;
import com.renvovan.rbchat.logic.chat_group.GroupChattingActivity;
import com.renvovan.rbchat.logic.chat_guest.TempChattingActivity;
import com.renvovan.rbchat.logic.chat_root.model.LocationMeta;
import com.renvovan.rbchat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.renvovan.rbchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.renvovan.rbchat.logic.chat_root.sendlocation.GetLocationActivity;
import com.renvovan.rbchat.logic.chat_root.sendlocation.ViewLocationActivity;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetChooseActivity;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilter4Friend;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilter4Group;
import com.renvovan.rbchat.logic.chat_root.targetchoose.TargetSourceFilter4LatestChatting;
import com.renvovan.rbchat.logic.main.LoginActivity;
import com.renvovan.rbchat.logic.main.MainActivity;
import com.renvovan.rbchat.logic.more.HelpActivity;
import com.renvovan.rbchat.logic.profile.photo.PhotosViewActivity;
import com.renvovan.rbchat.logic.profile.photo.PreviewAndUploadActivity;
import com.renvovan.rbchat.logic.profile.photo.ViewPhotoActivity;
import com.renvovan.rbchat.logic.profile.voice.PVoiceViewActivity;
import com.renvovan.rbchat.logic.qrcode.QRCodeGenerateActivity;
import com.renvovan.rbchat.logic.qrcode.QRCodeScanActivity;
import com.renvovan.rbchat.logic.register.ForgetPassWordActivity;
import com.renvovan.rbchat.logic.register.RegisterActivity;
import com.renvovan.rbchat.logic.register.RegisterSuccessActivity;
import com.renvovan.rbchat.logic.sns_friend.ChatInfoActivity;
import com.renvovan.rbchat.logic.sns_friend.FindFriendFormActivity;
import com.renvovan.rbchat.logic.sns_friend.FindFriendResultActivity2;
import com.renvovan.rbchat.logic.sns_friend.FriendInfoActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendRemarkEditActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendReqProcessActivity;
import com.renvovan.rbchat.logic.sns_friend.FriendsReqListActivity;
import com.renvovan.rbchat.logic.sns_friend.InviteFriendActivity;
import com.renvovan.rbchat.logic.sns_group.GroupInfoActivity;
import com.renvovan.rbchat.logic.sns_group.GroupMemberActivity;
import com.renvovan.rbchat.logic.sns_group.GroupsActivity;
import com.renvovan.rbchat.logic.sns_group.JoinGroupActivity;

import java.io.Serializable;
import java.util.ArrayList;

import app.videoupload.StorageDirs;
import app.util.IntentBuilder;

/**
 * 统一生成各种Intent意图的工厂类，同时也提供了
 * 场景化的Intent参数解析方法，方便程序中参数的读取。
 */
public abstract class IntentFactory{

	/**
	 * 图片查看界面.
	 * 
	 * @param c
	 * @param fileUrl 图片的网络URL或本地文件存储路径
	 * @param secretKey
	 * @param canMgr 是否可对此图片进行管理，true表示可以
	 * @param xmPicToUpLeft
	 * @param xmPicToUpTop
	 * @return
	 */
    public static Intent newViewPhotoIntent(Context c, int defaultShowResId, String fileUrl, String secretKey, boolean canMgr, String xmPicToUpLeft, String xmPicToUpTop){
    	// canMgr is handed to IntentBuilder as the string "1" or "0", not as a boolean. It goes in
    	// the slot after secretKey, and the two position strings follow it.
    	return IntentBuilder.newIntent(c, defaultShowResId, fileUrl, ViewPhotoActivity.class, -1, -1, secretKey, canMgr?"1":"0", xmPicToUpLeft, xmPicToUpTop, null, null);
    }
	
    /**
     * 个人头像浏览界面。
     * 
     * @param c
     * @param photoOfUid 
     * @param canMgr
     * @return
     */
    public static Intent newPhotosViewIntent(Context c, String photoOfUid, boolean canMgr){
		// The uid and manage flag use the keys "__photoOfUid__" and "__canMgr__".
		// readPhotoOwnerExtras and readPhotoPermissionExtras both read this pair back.
		Intent intent = new Intent(c, PhotosViewActivity.class);
		intent.putExtra("__photoOfUid__", photoOfUid);
		intent.putExtra("__canMgr__", canMgr);
		return intent;
    }
    
    /**
     * 声音意图入口。
     * 
     * @param c
     * @param photoOfUid 
     * @param canMgr
     * @return
     */
    public static Intent newPVoiceViewIntent(Context c, String photoOfUid, boolean canMgr){
		// Uses the same two keys as newPhotosViewIntent, so the same photo readers work for the
		// voice screen.
		Intent intent = new Intent(c, PVoiceViewActivity.class);
		intent.putExtra("__photoOfUid__", photoOfUid);
		intent.putExtra("__canMgr__", canMgr);
		return intent;
    }
     
    /**
     * 头像所有者参数。
     */
    public static ArrayList readPhotoOwnerExtras(Intent intent) {

        // A missing "__canMgr__" extra reads as false, so an intent without it grants no manage
        // rights. A missing uid reads as null.
        String photoOfUid = intent.getStringExtra("__photoOfUid__");
   		boolean canMgr = intent.getBooleanExtra("__canMgr__", false);

        // Double-brace initialisation builds an anonymous ArrayList subclass. Index 0 is the uid
        // String and index 1 is a boxed Boolean.
        return new ArrayList() {
			{
				add(photoOfUid);
				add(canMgr);
			}
		};
    }
    /**
     * 群成员查看列表界面.
     *
     * @param c
     * @param usedFor 查看的目的
     * @param gid 群id
     * @param defaultSelectedUid 默认选中的成员
     * @return
     */
    public static Intent newGroupMemberIntent(Context c, int usedFor, String gid, boolean isGroupOwner, String defaultSelectedUid){
        // All four extras are always written, so a null defaultSelectedUid is stored as a null
        // entry under its key.
        Intent intent = new Intent(c, GroupMemberActivity.class);
        intent.putExtra("__usedFor__", usedFor);
        intent.putExtra("__gid__", gid);
        intent.putExtra("__isGroupOwner__", isGroupOwner);
        intent.putExtra("__defaultSelectedUid__", defaultSelectedUid);
        return intent;
    }
    /**
     * 群成员列表界面参数。
     */
    public static ArrayList readGroupMemberExtras(Intent intent) {

        // usedFor reads as -1 when the extra is absent, and isGroupOwner reads as false.
        int usedFor = intent.getIntExtra("__usedFor__", -1);
        String gid = intent.getStringExtra("__gid__");
        boolean isGroupOwner = intent.getBooleanExtra("__isGroupOwner__", false);
        String defaultSelectedUid = intent.getStringExtra("__defaultSelectedUid__");

        // Order is usedFor (Integer), gid, isGroupOwner (Boolean), defaultSelectedUid. Callers
        // index by these positions.
        return new ArrayList() {
			{
				add(usedFor);
				add(gid);
				add(isGroupOwner);
				add(defaultSelectedUid);
			}
		};
    }
    
    /**
     * 头像所有者参数。
     */
    public static ArrayList readPhotoPermissionExtras(Intent intent) {

        // Reads the same keys with the same defaults as readPhotoOwnerExtras and returns an
        // identical two-element list.
        String photoOfUid = intent.getStringExtra("__photoOfUid__");
   		boolean canMgr = intent.getBooleanExtra("__canMgr__", false);

        return new ArrayList() {
			{
				add(photoOfUid);
				add(canMgr);
			}
		};
    }
    /**
     * 主界面入口。
     * 
     * @param c
     * @return
     */
    public static Intent newMainIntent(Context c) {
        Intent intent = new Intent(c, MainActivity.class);
        // setFlags replaces any flags already on the Intent rather than adding to them, so
        // CLEAR_TOP is the only flag set here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 如果MainActivity已经处于界面堆栈中的话则清除其之上的界面
        return intent;
    }
    /**
     * 主界面入口。
     *
     * @param c
     * @return
     */
    public static Intent newMainShareIntent(Context c, ShareBean sb) {
        Intent intent = new Intent(c, MainActivity.class);
        // The share bean goes under "__shareBean__". The friend, group and temp chatting share
        // builders use the same key.
        intent.putExtra("__shareBean__", sb);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 如果MainActivity已经处于界面堆栈中的话则清除其之上的界面
        return intent;
    }

    /**
     * toUid and toGid fill the builder slots that newViewPhotoIntent uses for secretKey and the
     * manage flag. Both are passed through as given, null included.
     */
    public static Intent newPreviewSendIntent(Context c, int defaultShowResId, String uri, String toUid, String toGid) {
        return IntentBuilder.newIntent(c, defaultShowResId, uri, PreviewAndSendActivity.class, -1, -1, toUid, toGid, null, null, null, null);
    }
    public static Intent newPreviewUploadIntent(Context c, int defaultShowResId, String uri, String dir) {
        // The upload directory goes in the first free slot, and every later slot is null.
        return IntentBuilder.newIntent(c, defaultShowResId, uri, PreviewAndUploadActivity.class, -1, -1, dir, null, null, null, null, null);
    }

    /**
     * 加群QRCode界面.
     *
     * @param c
     * @param gid 群ID
     * @return
     */
    public static Intent newJoinGroupQrIntent(Context c, String gid){
        // Reuses the generic QR screen with a fixed join-group prefix and the group id as the
        // data. newAddUserQrIntent does the same with a different prefix.
        return newQrCodeGenerateIntent(c, "examplechat://join_group/", gid);
    }
    /**
     * QRCode界面.
     *
     * @param c
     * @param qrPrefix 二维码数据前缀
     * @param id 二维码数据
     * @return
     */
    public static Intent newQrCodeGenerateIntent(Context c, String qrPrefix, String id){
        Intent intent = new Intent(c, QRCodeGenerateActivity.class);
        // Prefix and id are stored separately, under "__scheme__" and "__id__". readQrSchemeExtras
        // returns them in that order.
        intent.putExtra("__scheme__", qrPrefix);
        intent.putExtra("__id__", id);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 如果QRCodeGenerateActivity已经处于界面堆栈中的话则清除其之上的界面
        return intent;
    }
    /**
     * QRCode界面参数。
     */
    public static ArrayList readQrSchemeExtras(Intent intent) {
        String scheme = intent.getStringExtra("__scheme__");
        String id = intent.getStringExtra("__id__");
        return new ArrayList() {
            {
                add(scheme);
                add(id);
            }
        };
    }

    /**
     * 加群界面.
     *
     * @param c
     * @param qrv 群QR随机值
     * @param joinBy 来自什么入口.
     * @return
     */
    public static Intent newJoinGroupIntent(Context c, String qrv, int joinBy){
        Intent intent = new Intent(c, JoinGroupActivity.class);
        // The join source is stored as an int under "__join_by__". readJoinGroupExtras reads it
        // back with 0 as the default.
        intent.putExtra("__qrv__", qrv);
        intent.putExtra("__join_by__", joinBy);
        return intent;
    }
    /**
     * JoinGroupIntent界面参数。
     */
    public static ArrayList readJoinGroupExtras(Intent intent) {
        String qrv = intent.getStringExtra("__qrv__");
        // A missing "__join_by__" reads as 0, the same as an explicit entry value of 0.
        int joinBy = intent.getIntExtra("__join_by__", 0);
        return new ArrayList() {
            {
                add(qrv);
                add(joinBy);
            }
        };
    }

    /**
     * 名片QRCode界面.
     *
     * @param c
     * @return 当前用户信息不存在时返回null
     */
    public static Intent newAddUserQrIntent(Context c) {
        // The local user is looked up when this is called. If nobody is logged in, the method
        // returns null, so callers should check before starting the Intent.
        RosterElementEntity myInfo = MyApplication.getInstance().getImManager().getLocalUserInfo();
        if(myInfo != null)
        {
            Intent intent = newQrCodeGenerateIntent(c, "examplechat://add_user/", myInfo.getUser_uid());
            return intent;
        }
        return null;
    }

    /**
     * 二维码扫描界面.
     * 注意：此方法不做当前用户是否有效的判断，请自行保证用户已登录！
     *
     * @param c
     * @return
     */
    public static Intent newQrCodeScanIntent(Context c) {
        Intent intent = new Intent(c, QRCodeScanActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 如果QRCodeScanActivity已经处于界面堆栈中的话则清除其之上的界面
        return intent;
    }

    /**
     * 注册界面.
     *
     * @param activity
     * @return
     */
    public static Intent newRegisterIntent(Activity activity) {
        Intent intent = new Intent(activity, RegisterActivity.class);
        return intent;
    }
    /**
     * 注册成功的界面.
     *
     * @param activity
     * @param userRegisterDTO
     * @return
     */
    public static Intent newRegisterSuccessIntent(Activity activity, UserRegisterDTO userRegisterDTO){
        Intent intent = new Intent(activity, RegisterSuccessActivity.class);
        // readRegisterDtoExtra reads this back through getSerializableExtra under the same
        // "__UserRegisterDTO__" key.
        intent.putExtra("__UserRegisterDTO__", userRegisterDTO);
        return intent;
    }

    /**
     * 获取UserRegisterDTO对象的extra值.
     *
     * @param intent
     * @return
     */
    public static UserRegisterDTO readRegisterDtoExtra(Intent intent) {

        // Gives null when the key is absent. It throws ClassCastException if the key holds some
        // other Serializable type.
        UserRegisterDTO userRegisterDTO = (UserRegisterDTO) intent.getSerializableExtra("__UserRegisterDTO__");
        return userRegisterDTO;
    }

    /**
     * 忘记密码界面.
     */
    public static Intent newForgetPasswordIntent(Context c) {
        return new Intent(c, ForgetPassWordActivity.class);
    }

    /**
     * 群基本信息界面.
     *
     * @param c
     * @return
     */
    public static Intent newGroupInfoIntent(Context c, GroupEntity groupInfo){
        Intent intent = new Intent(c, GroupInfoActivity.class);
        // readGroupInfoExtras reads this back under "__groupInfo__".
        intent.putExtra("__groupInfo__", groupInfo);
        return intent;
    }

    /**
     * 获取GroupInfo对象的extra值.
     *
     * @param intent
     * @return
     */
    public static ArrayList readGroupInfoExtras(Intent intent) {

        // The group comes back as an untyped Object in a one-element list, so the caller casts it
        // to GroupEntity.
        Object groupInfo = intent.getSerializableExtra("__groupInfo__");
        return new ArrayList() {
            {
                add(groupInfo);
            }
        };
    }

    /**
     * 目标选择界面（带分享内容）。
     */
    public static Intent newTargetChooseIntent(Context c,
                                               int supportedTargetSource,
                                               TargetSourceFilter4LatestChatting latestChattingFilter,
                                               TargetSourceFilter4Friend friendFilters,
                                               TargetSourceFilter4Group groupFilters,
                                               ShareBean sb,
                                               String imgPath) {
        Intent intent = new Intent(c, TargetChooseActivity.class);
        // supportedTargetSource is always stored. Each filter and the share bean are added only
        // when non-null, so the receiver sees null for any that were left out.
        intent.putExtra("__supportedTargetSource__", supportedTargetSource);
        if (latestChattingFilter != null)
            intent.putExtra("__targetSourceFilterLatestChatting__", latestChattingFilter);
        if (friendFilters != null)
            intent.putExtra("__targetSourceFilterFriend__", friendFilters);
        if (groupFilters != null)
            intent.putExtra("__targetSourceFilterGroup__", groupFilters);
        // The share bean goes under "__shared__", separate from the "__extraObj__" key used by
        // newTargetChooseWithExtraIntent.
        if (sb != null)
            intent.putExtra("__shared__", sb);

        return intent;
    }
    /**
     * 目标选择界面（带附加对象）。
     */
    public static Intent newTargetChooseWithExtraIntent(Context c,
                                               int supportedTargetSource,
                                               TargetSourceFilter4LatestChatting latestChattingFilter,
                                               TargetSourceFilter4Friend friendFilters,
                                               TargetSourceFilter4Group groupFilters,
                                               Serializable extraObj) {
        Intent intent = new Intent(c, TargetChooseActivity.class);
        // Uses the same source and filter keys as newTargetChooseIntent. The only difference is
        // that an arbitrary Serializable replaces the share bean.
        intent.putExtra("__supportedTargetSource__", supportedTargetSource);
        if (latestChattingFilter != null)
            intent.putExtra("__targetSourceFilterLatestChatting__", latestChattingFilter);
        if (friendFilters != null)
            intent.putExtra("__targetSourceFilterFriend__", friendFilters);
        if (groupFilters != null)
            intent.putExtra("__targetSourceFilterGroup__", groupFilters);
        if (extraObj != null)
            intent.putExtra("__extraObj__", extraObj);

        return intent;
    }
    /**
     * 目标选择界面的相关参数。
     */
    public static ArrayList readTargetSourceExtras(Intent intent) {

        // Source reads as -1 when absent. Each filter and the extra object read as null when their
        // builder skipped them.
        int supportedTargetSource = intent.getIntExtra("__supportedTargetSource__", -1);
        Object latestChattingFilter = intent.getSerializableExtra("__targetSourceFilterLatestChatting__");
        Object friendFilters = intent.getSerializableExtra("__targetSourceFilterFriend__");
        Object groupFilters = intent.getSerializableExtra("__targetSourceFilterGroup__");
        Object extraObj = intent.getSerializableExtra("__extraObj__");

        // Order is source (Integer), latest-chatting filter, friend filter, group filter, extra
        // object. Every element after the first may be null.
        return new ArrayList() {
            {
                add(supportedTargetSource);
                add(latestChattingFilter);
                add(friendFilters);
                add(groupFilters);
                add(extraObj);
            }
        };
    }

    /**
     * 发起短视频录制界面.
     *
     * @param c
     * @return
     */
    public static Intent newShortVideoRecordIntent(Context c) {
        Intent intent = new Intent(c, ShortVideoRecordActivity.class);
        // The save directory is resolved from StorageDirs when the Intent is built, not when the
        // recording screen starts.
        intent.putExtra("__saveDir__", StorageDirs.getShortVideoDir());
        return intent;
    }

    /**
     * 发起临时聊天界面.
     *
     * @param c
     * @param userUid 好友的uid.
     * @param userNickName 好友的昵称.
     * @return
     */
    public static Intent newTempChattingIntent(Context c, String userUid, String userNickName){
        // Passes 0 as the history limit, which is also the default readTempChattingExtras uses
        // when the extra is missing.
        return newTempChattingWithLimitIntent(c, userUid, userNickName, 0);
    }
    /**
     * 发起临时聊天界面.
     *
     * @param c
     * @param userUid 好友的uid.
     * @param userNickName 好友的昵称.
     * @param maxChattingHistory
     * @return
     */
    public static Intent newTempChattingWithLimitIntent(Context c, String userUid, String userNickName, int maxChattingHistory){
        Intent intent = new Intent(c, TempChattingActivity.class);
        intent.putExtra("__fromUserUid__", userUid);
        intent.putExtra("__fromUserNickName__", userNickName);
        // The history limit is stored under "__maxFriend__". readTempChattingExtras reads it back
        // with getIntExtra.
        intent.putExtra("__maxFriend__", maxChattingHistory);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 注意：如果TempChattingActivity已经处于界面堆栈中的话则还将其“唤醒”
        return intent;
    }
    // 只多了一个shared的处理
    public static Intent newTempChattingShareIntent(Context c, String userUid, String userNickName, ShareBean sb){
        Intent intent = new Intent(c, TempChattingActivity.class);
        intent.putExtra("__fromUserUid__", userUid);
        intent.putExtra("__fromUserNickName__", userNickName);
        // The share variant fixes the history limit at 0 and adds the bean under "__shareBean__".
        intent.putExtra("__maxFriend__", 0);
        intent.putExtra("__shareBean__", sb);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 注意：如果TempChattingActivity已经处于界面堆栈中的话则还将其“唤醒”
        return intent;
    }
    /**
     * 获取TempChattingIntent时携带过来的参数.
     *
     * @param intent
     * @return
     */
    public static ArrayList readTempChattingExtras(Intent intent){
        // Uid and nickname are read with getSerializableExtra. They come back as Object (Strings
        // when built here) and need a cast. Both are null when absent.
        Object friendUid = intent.getSerializableExtra("__fromUserUid__");
        Object friendNickName = intent.getSerializableExtra("__fromUserNickName__");
        int maxChattingHistory = intent.getIntExtra("__maxFriend__", 0);
        // Order is uid, nickname, limit (Integer).
        return new ArrayList() {
            {
                add(friendUid);
                add(friendNickName);
                add(maxChattingHistory);
            }
        };
    }

    /**
     * Opens the friend request list with no extras.
     */
    public static Intent newFriendsReqListIntent(Context c) {
        Intent intent = new Intent(c, FriendsReqListActivity.class);
        return intent;
    }
    /**
     * 获取视频呼入界面携带过来的好友uid.
     *
     * @param intent
     * @return
     */
    public static String readFriendUidForInit(Intent intent){
        // Returns null when newVideoCallComeIntent was given a null uid, because that builder then
        // leaves the extra out.
        return intent.getStringExtra("__friendUIDForInit__");
    }
    /**
     * 获取视频呼出界面携带过来的好友uid.
     *
     * @param intent
     * @return
     */
    public static String readFriendUidForInit2(Intent intent){
        // Reads the same "__friendUIDForInit__" key, which newVideoCallOutIntent writes.
        return intent.getStringExtra("__friendUIDForInit__");
    }

    public static Intent newVideoCallComeIntent(Context c, String friendUid) {
        Intent intent = new Intent(c, VideoCallComeActivity.class);
        // The extra is written only for a non-null uid. An absent key and a null uid both read
        // back as null.
        if(friendUid != null)
            intent.putExtra("__friendUIDForInit__", friendUid);
        return intent;
    }
    public static Intent newVideoCallOutIntent(Context c, String friendUid) {
        Intent intent = new Intent(c, VideoCallOutActivity.class);
        // Same rule as the incoming-call builder: no extra is written for a null uid.
        if(friendUid != null)
            intent.putExtra("__friendUIDForInit__", friendUid);
        return intent;
    }

    public static Intent newViewLocationIntent(Context c, LocationMeta locationMeta) {
        Intent intent = new Intent(c, ViewLocationActivity.class);
        // readLocationMetaExtra reads this back under "__locationMeta__".
        intent.putExtra("__locationMeta__", locationMeta);
        return intent;
    }
    /**
     * 获取位置详情Intent时携带过来的参数.
     *
     * @param intent
     * @return
     */
    public static ArrayList readLocationMetaExtra(Intent intent){
        // The location comes back as an Object in a one-element list, null when absent, and needs
        // a cast to LocationMeta.
        Object lm = intent.getSerializableExtra("__locationMeta__");
        return new ArrayList() {
            {
                add(lm);
            }
        };
    }

    public static Intent newBigFileViewerIntent(Context c, String fileName, String fileDir, String fileMd5,
                                                long fileSizeSecondKey, boolean canDownload){
        Intent intent = new Intent(c, BigFileViewerActivity.class);
        intent.putExtra("__fileName__", fileName);
        intent.putExtra("__fileDir__", fileDir);
        intent.putExtra("__fileMd5__", fileMd5);
        // The size argument is stored as a long under "__fileLength__", and readBigFileExtras
        // reads it with getLongExtra.
        intent.putExtra("__fileLength__", fileSizeSecondKey);
        intent.putExtra("__canDownload__", canDownload);
        return intent;
    }
    /**
     * 获取超大附件查看Intent时携带过来的参数.
     *
     * @param intent
     * @return
     */
    public static ArrayList readBigFileExtras(Intent intent){
        Object fileName = intent.getSerializableExtra("__fileName__");
        Object fileDir = intent.getSerializableExtra("__fileDir__");
        Object fileMd5 = intent.getSerializableExtra("__fileMd5__");
        // A missing length reads as 0. A missing canDownload reads as false.
        long fileLength = intent.getLongExtra("__fileLength__", 0);
        boolean canDownload = intent.getBooleanExtra("__canDownload__", false);
        // Order is name, dir, md5, length (Long), canDownload (Boolean). The first three are
        // Objects read through getSerializableExtra.
        return new ArrayList() {
            {
                add(fileName);
                add(fileDir);
                add(fileMd5);
                add(fileLength);
                add(canDownload);
            }
        };
    }

    public static Intent newCommonWebIntent(Activity activity, String url, String title, boolean forSafe){
        Intent intent = new Intent(activity, CommonWebActivity2.class);
        intent.putExtra("__url__", url);
        intent.putExtra("__title__", title);
        // forSafe is stored as a primitive boolean, but readWebExtras reads it back as an Object.
        intent.putExtra("__for_safe__", forSafe);
        return intent;
    }
    /**
     * 获取网页界面携带过来的参数.
     *
     * @param intent
     * @return
     */
    public static ArrayList readWebExtras(Intent intent){
        Object url = intent.getSerializableExtra("__url__");
        Object title = intent.getSerializableExtra("__title__");
        // Because it is read with getSerializableExtra, forSafe arrives as a boxed Boolean, or as
        // null rather than false when the extra is missing.
        Object forSafe = intent.getSerializableExtra("__for_safe__");
        return new ArrayList() {
            {
                add(url);
                add(title);
                add(forSafe);
            }
        };
    }

    /**
     * 聊天信息界面.
     *
     * @param c
     * @param uid
     * @param nickname
     * @return
     */
    public static Intent newChatInfoIntent(Context c, String uid ,String nickname){
        Intent intent = new Intent(c, ChatInfoActivity.class);
        // readChatInfoExtras reads these two strings back under "__uid__" and "__nickname__".
        intent.putExtra("__uid__", uid);
        intent.putExtra("__nickname__", nickname);
        return intent;
    }

    /**
     * 获取聊天信息界面的参数.
     *
     * @param intent
     * @return
     */
    public static ArrayList readChatInfoExtras(Intent intent){
        String uid = intent.getStringExtra("__uid__");
        String nickname = intent.getStringExtra("__nickname__");
        // Order is uid then nickname, each null when absent.
        return new ArrayList() {
            {
                add(uid);
                add(nickname);
            }
        };
    }

    /**
     * 获取FriendInfo对象的extra值.
     *
     * @param intent
     * @return
     */
    public static ArrayList readFriendInfoExtras(Intent intent){

        // Matches the "__friendInfo__" key written by newFriendInfoIntent and
        // newFriendReqProcessIntent. readRosterEntityExtras reads the same key.
        Object tmp = intent.getSerializableExtra("__friendInfo__");
        return new ArrayList() {
            {
                add(tmp);
            }
        };
    }

    /**
     * 在线状态和用户性别参数。
     */
    public static ArrayList readOnlineStatusExtras(Intent intent){
        // Matches newFindFriendResultIntent, which stores both values as Strings. They come back
        // as Objects, null when absent.
        Object status = intent.getSerializableExtra("__onlineStatus__");
        Object male = intent.getSerializableExtra("__male__");
        return new ArrayList() {
            {
                add(status);
                add(male);
            }
        };
    }

    /**
     * 发起聊天的入口，并携带要转发的分享内容.
     *
     * @param c
     * @param friendUid 好友uid
     * @return
     */
    public static Intent newFriendChattingShareIntent(Context c, String friendUid, ShareBean sb){
        Intent intent = new Intent(c, FriendChattingActivity.class);
        // The friend uid key contains a '$'. readFriendCallExtras reads it with the identical
        // spelling.
        intent.putExtra("__selected$friend__", friendUid);
        intent.putExtra("__startupRealTimeVoiceBeCallingForInit__", false);
        // This stores an int 0, but readFriendCallExtras uses getLongExtra, whose default 0
        // applies when the stored value is not a long. The time therefore reads back as 0 either
        // way.
        intent.putExtra("__startupRealTimeVoiceBeCallingTimeForInit__", 0);
        intent.putExtra("__shareBean__", sb);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 注意：如果FriendChattingActivity已经处于界面堆栈中的话则还将其“唤醒”
        return intent;
    }

    /**
     * 发起聊天的入口（内部使用本方法重载版实现）.
     *
     * @param c
     * @param friendUid 好友uid
     * @return
     */
    public static Intent newFriendChattingIntent(Context c, String friendUid){
        // Delegates with the not-being-called flag false and a time of 0.
        return newFriendChattingCallIntent(c, friendUid, false, 0);
    }

    /**
     * 发起聊天的入口.
     *
     * @param c
     * @param friendUid 要聊的好友uid
     * @param isStartupRealTimeVoiceBeCalling true表示该聊天是被实时语音呼叫时启动的
     * @param realTimeVoiceBeCallingTimeForInit
     * @return
     */
    public static Intent newFriendChattingCallIntent(Context c, String friendUid, boolean isStartupRealTimeVoiceBeCalling, long realTimeVoiceBeCallingTimeForInit){
        Intent intent = new Intent(c, FriendChattingActivity.class);
        intent.putExtra("__selected$friend__", friendUid);
        intent.putExtra("__startupRealTimeVoiceBeCallingForInit__", isStartupRealTimeVoiceBeCalling);
        // Stored as a long here, which matches the getLongExtra read in readFriendCallExtras.
        intent.putExtra("__startupRealTimeVoiceBeCallingTimeForInit__", realTimeVoiceBeCallingTimeForInit);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 注意：如果FriendChattingActivity已经处于界面堆栈中的话则还将其“唤醒”
        return intent;
    }
    /**
     * 获取FriendUid的值.
     *
     * @param intent
     * @return
     */
    public static ArrayList readFriendUidExtras(Intent intent){
        // Matches the "__friend_uid__" key written by newFriendRemarkEditIntent.
        Object fUid = intent.getSerializableExtra("__friend_uid__");
        return new ArrayList() {
            {
                add(fUid);
            }
        };
    }
    /**
     * 好友相关的实时语音呼叫参数。
     */
    public static ArrayList readFriendCallExtras(Intent intent){

        Object fri = intent.getSerializableExtra("__selected$friend__");
        boolean isStartupRealTimeVoiceBeCallingForInit = intent.getBooleanExtra("__startupRealTimeVoiceBeCallingForInit__", false);
        // 重要：注意下面的用long去get的方式
        long realTimeVoiceBeCallingTimeForInit = intent.getLongExtra("__startupRealTimeVoiceBeCallingTimeForInit__", 0);

        // Order is friend uid (Object), being-called flag (Boolean), call time (Long).
        return new ArrayList() {
            {
                add(fri);
                add(isStartupRealTimeVoiceBeCallingForInit);
                add(realTimeVoiceBeCallingTimeForInit);
            }
        };
    }
    /**
     * 获取RosterElementEntity的值.
     *
     * @param intent
     * @return
     */
    public static ArrayList readRosterEntityExtras(Intent intent){
        // Reads the same "__friendInfo__" key as readFriendInfoExtras, so both return the same
        // value.
        Object rst = intent.getSerializableExtra("__friendInfo__");
        return new ArrayList() {
            {
                add(rst);
            }
        };
    }

    public static Intent newGiftsHistoryIntent(Activity activity, String localUserUid, String thisAllIdentKey){
        Intent intent = new Intent(activity, GiftsHistoryActivity.class);
        // readGiftHistoryExtras reads these back under "__local_uid__" and "__gift_ident__".
        intent.putExtra("__local_uid__", localUserUid);
        intent.putExtra("__gift_ident__", thisAllIdentKey);
        return intent;
    }
    /**
     * 获取GiftHistory参数。
     */
    public static ArrayList readGiftHistoryExtras(Intent intent){
        String localUid = intent.getStringExtra("__local_uid__");
        String giftIdent = intent.getStringExtra("__gift_ident__");
        // Order is local uid then gift ident, each null when absent.
        return new ArrayList() {
            {
                add(localUid);
                add(giftIdent);
            }
        };
    }

    public static Intent newFindFriendFormIntent(Activity activity){
        // Opens the search form with no extras.
        return new Intent(activity, FindFriendFormActivity.class);
    }
    public static Intent newFindFriendResultIntent(Activity activity, String onlineStatus, String male){
        Intent intent = new Intent(activity, FindFriendResultActivity2.class);
        // Both filters are stored as Strings. readOnlineStatusExtras returns them as Objects.
        intent.putExtra("__onlineStatus__", onlineStatus);
        intent.putExtra("__male__", male);
        return intent;
    }

    public static Intent newFriendRemarkEditIntent(Context c, String friendUid){
        // The remark screen reads this uid through readFriendUidExtras.
        Intent intent = new Intent(c, FriendRemarkEditActivity.class);
        intent.putExtra("__friend_uid__", friendUid);
        return intent;
    }
    public static Intent newFriendInfoIntent(Context c, RosterElementEntity friendInfo)
    {
        Intent intent = new Intent(c, FriendInfoActivity.class);
        // The friend entity goes under "__friendInfo__", the key that both friend-info readers
        // use.
        intent.putExtra("__friendInfo__", friendInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 如果FriendInfoActivity已经处于界面堆栈中的话则清除其之上的界面
        return intent;
    }
    public static Intent newFriendReqProcessIntent(Context c, RosterElementEntity fri){
        Intent intent = new Intent(c, FriendReqProcessActivity.class);
        // Uses the same "__friendInfo__" key as the friend info screen, so the same readers work
        // here.
        intent.putExtra("__friendInfo__", fri);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 如果FriendReqProcessActivity已经处于界面堆栈中的话则清除其之上的界面
        return intent;
    }

    /**
     * 群聊界面.
     *
     * @param c
     * @return
     */
    public static Intent newGroupChattingIntent(Context c, String groupId, String groupName){
        Intent intent = new Intent(c, GroupChattingActivity.class);
        // readGroupChatExtras reads the id and name back as Objects from "__gid__" and
        // "__gname__".
        intent.putExtra("__gid__", groupId);
        intent.putExtra("__gname__", groupName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 注意：如果GroupChattingActivity已经处于界面堆栈中的话则还将其“唤醒”
        return intent;
    }
    public static Intent newGroupChattingShareIntent(Context c, String groupId, String groupName, ShareBean shareBean){
        Intent intent = new Intent(c, GroupChattingActivity.class);
        intent.putExtra("__gid__", groupId);
        intent.putExtra("__gname__", groupName);
        // Same as newGroupChattingIntent, plus the share bean under "__shareBean__".
        intent.putExtra("__shareBean__", shareBean);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);   // 注意：如果GroupChattingActivity已经处于界面堆栈中的话则还将其“唤醒”
        return intent;
    }

    public static Intent newGroupsIntent(Context c, boolean isGoHomeOnBackPressed) {
        Intent intent = new Intent(c, GroupsActivity.class);
        // newGroupsIntent always writes the go-home flag, so the reader's default only applies to
        // Intents built elsewhere.
        intent.putExtra("__goHomeOnBackPressed__", isGoHomeOnBackPressed);
        return intent;
    }
    public static ArrayList readGoHomeExtras(Intent intent){
        // The default is true, so an intent without this extra behaves as if going home on back
        // were requested.
        boolean isGoHomeOnBackPressed = intent.getBooleanExtra("__goHomeOnBackPressed__", true);
        return new ArrayList() {
            {
                add(isGoHomeOnBackPressed);
            }
        };
    }

    public static Intent newGetLocationIntent(Activity activity){
        // Opens the location picker with no extras.
        Intent intent = new Intent(activity, GetLocationActivity.class);
        return intent;
    }

    public static ArrayList readGroupChatExtras(Intent intent){

        Object tmp1 = intent.getSerializableExtra("__gid__");
        Object tmp2 = intent.getSerializableExtra("__gname__");
        // Order is gid then group name. Both are Objects needing a cast and are null when absent.
        return new ArrayList() {
            {
                add(tmp1);
                add(tmp2);
            }
        };
    }

    public static Intent newHelpIntent(Context c, int finishAction, boolean isFromJiaocheng){

        Intent intent = new Intent(c, HelpActivity.class);
        // These keys have no surrounding underscores. readHelpExtras uses the same spellings.
        intent.putExtra("finish_action", finishAction);
        intent.putExtra("isJiaocheng", isFromJiaocheng);
        return intent;
    }
    /**
     * 获取HelpIntent的相关参数.
     *
     * @param intent
     * @return
     */
    public static ArrayList readHelpExtras(Intent intent){
        // finish_action reads as -1 when absent, and isJiaocheng reads as false.
        int finish_action = intent.getIntExtra("finish_action", -1);
        boolean isJiaocheng = intent.getBooleanExtra("isJiaocheng", false);
        return new ArrayList() {
            {
                add(finish_action);
                add(isJiaocheng);
            }
        };
    }

    /**
     * 邀请好友界面，并预填邮件地址.
     *
     * @param activity
     * @param mail 邮件地址
     * @return
     */
    public static Intent newInviteFriendByMailIntent(Activity activity, String mail){
        Intent intent = new Intent(activity, InviteFriendActivity.class);
        // newInviteFriendIntent opens the same screen without this extra.
        intent.putExtra("__sendToMail__", mail);
        return intent;
    }
    /**
     * 邀请好友界面 - 获取传递过来的mail字符串.
     *
     * @param intent
     * @return
     */
    public static String readSendToMailExtra(Intent intent){
        // Null when the screen was opened through newInviteFriendIntent, because no mail is stored
        // there.
        String mail = intent.getStringExtra("__sendToMail__");
        return mail;
    }
    /**
     * 邀请好友界面.
     *
     * @param activity
     * @return
     */
    public static Intent newInviteFriendIntent(Activity activity){
        Intent intent = new Intent(activity, InviteFriendActivity.class);
        return intent;
    }
    /**
     * 登录界面.
     *
     * @param activity
     * @param uidOrEmail
     * @param password
     * @return
     */
    public static Intent newLoginIntent(Activity activity, String uidOrEmail, String password){
        Intent intent = new Intent(activity, LoginActivity.class);
        // readLoginExtras reads the credentials back under these two keys.
        intent.putExtra("__loginUidOrEmail__", uidOrEmail);
        intent.putExtra("__loginPassword__", password);
        return intent;
    }
    /**
     * 获取登录界面的相关参数.
     *
     * @param intent
     * @return
     */
    public static ArrayList readLoginExtras(Intent intent) {
        // Both values come back as Objects through getSerializableExtra and are null when the
        // screen was opened without them.
        Object uidOrEmail = intent.getSerializableExtra("__loginUidOrEmail__");
        Object password = intent.getSerializableExtra("__loginPassword__");
        return new ArrayList() {
            {
                add(uidOrEmail);
                add(password);
            }
        };
    }
    /**
     * 清除本地用户信息后返回登录界面.
     *
     * @param c
     * @return
     */
    public static Intent newLogoutIntent(Context c) {
        // The local user is cleared as soon as this builder runs, before any screen opens. It
        // stays cleared even if the returned Intent is never started.
        MyApplication.from(c).getImManager().setLocalUserInfo(null);
        return new Intent(c, LoginActivity.class);
    }
}
