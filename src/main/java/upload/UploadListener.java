/*
 * Callbacks for a chunked upload's progress and end, which UploadManager posts to the main thread.
 */
package upload;

/**
 * 分块上传任务的事件回调（在主线程中调用）。块序号从1起算，currentChunk为下一个要上传的块，totalChunks为总块数.
 */
public interface UploadListener
{
	/**
	 * progress is completed chunks times 100 divided by totalChunks; for example, chunk 1 of 3
	 * gives 33, with currentChunk 2.
	 */
	void onUploading(String fileName, String fileMd5, String filePath, int progress, int currentChunk, int totalChunks);

	void onUploadSuccess(String fileName, String fileMd5, String filePath, int currentChunk, int totalChunks);

	void onPause(String fileName, String fileMd5, String filePath, int currentChunk, int totalChunks);

	/** @param errorCode 服务端应答的HTTP状态码，网络出错时为-1 */
	void onError(String fileName, String fileMd5, String filePath, int errorCode, int currentChunk, int totalChunks);
}
