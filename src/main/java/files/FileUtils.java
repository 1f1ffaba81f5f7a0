/*
 * Static helpers that work on plain path strings. getExtension builds on getFileName, and both
 * return null for a null path, while deleteFile reports false for one.
 */
package files;

import java.io.File;

/**
 * 文件路径与文件删除相关的工具方法。
 */
public abstract class FileUtils
{
	/**
	 * 删除文件.
	 *
	 * @return true表示文件已被删除
	 */
	public static boolean deleteFile(String filePath)
	{
		if(filePath == null)
			return false;
		File file = new File(filePath);
		// isFile is checked first, so a directory or a missing path gives false without delete
		// being tried.
		return file.isFile() && file.delete();
	}

	/**
	 * 取路径中的文件名（最后一个"/"之后的部分），如"/a/b.jpg"返回"b.jpg".
	 */
	public static String getFileName(String filePath)
	{
		if(filePath == null)
			return null;
		return filePath.substring(filePath.lastIndexOf('/') + 1);
	}

	/**
	 * 取文件扩展名（不含"."，小写），如"b.JPG"返回"jpg"，无扩展名时返回null.
	 */
	public static String getExtension(String filePath)
	{
		String fileName = getFileName(filePath);
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		return dot < 0 ? null : fileName.substring(dot + 1).toLowerCase();
	}
}
