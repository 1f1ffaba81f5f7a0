package groups;

/**
 * 聊天中的群名片：点击后以与群二维码相同的加群参数（"群id/分享者uid"）进入加群界面。
 */
public class GroupCardHelper
{
	/**
	 * @param gid 名片中的群id
	 * @param sharedByUid 发出此名片的用户uid
	 * @return 加群界面的参数
	 */
	public static String resolveGroupId(String gid, String sharedByUid)
	{
		return gid + "/" + sharedByUid;
	}
}
