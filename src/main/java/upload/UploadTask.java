/*
 * Holds the settings of one chunked upload. Builder writes straight into one package-private
 * instance, and build returns that same object, so any field left unset stays null except
 * startChunk, which starts at 1.
 */
package upload;

/**
 * 一个分块上传任务：把文件从startChunk块起逐块提交到uploadUrl，key标识任务（通常为文件MD5）.
 */
public class UploadTask
{
	String key;
	String fileName;
	String fileMd5;
	String filePath;
	String uploadUrl;
	int startChunk = 1;
	UploadListener listener;

	public static class Builder
	{
		private final UploadTask task = new UploadTask();

		public Builder setKey(String key) { task.key = key; return this; }
		public Builder setFileName(String fileName) { task.fileName = fileName; return this; }
		public Builder setFileMd5(String fileMd5) { task.fileMd5 = fileMd5; return this; }
		public Builder setFilePath(String filePath) { task.filePath = filePath; return this; }
		public Builder setUploadUrl(String uploadUrl) { task.uploadUrl = uploadUrl; return this; }
		/**
		 * Values below 1 are raised to 1, so 0 or -5 both become 1 and the first chunk is always
		 * numbered 1.
		 */
		public Builder setStartChunk(int startChunk) { task.startChunk = Math.max(startChunk, 1); return this; }
		public Builder setListener(UploadListener listener) { task.listener = listener; return this; }

		public UploadTask build() { return task; }
	}
}
