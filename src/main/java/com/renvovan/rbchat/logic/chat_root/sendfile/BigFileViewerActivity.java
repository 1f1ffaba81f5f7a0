/*
 * Shows one large file's icon, name and size, with a single action button whose label and effect
 * follow the file's download state: open, download, pause or continue. initParams reads the file's
 * name, folder, md5, length and a download-check flag from the launching Intent; initViews
 * validates them, builds the views, creates the download observer and sets the first button state.
 * The observer is handed to the application's shared BigFileDownloadManager only while the screen
 * is resumed, and each callback acts only when the manager's current task has this file's md5. A
 * file counts as complete when fileDir/fileName exists with exactly fileLen bytes. If the manager
 * is busy with another file, the user must confirm stopping it before this one starts.
 */
package com.renvovan.rbchat.logic.chat_root.sendfile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eva.android.widget.DataLoadableActivity;
import com.eva.android.widget.WidgetUtils;
import com.eva.android.widget.alert.AlertDialogs;
import com.eva.framework.dto.DataFromServer;
import com.renvovan.rbchat.MyApplication;
import com.renvovan.rbchat.R;
import com.renvovan.rbchat.network.http.bigfile.BigFileDownloadManager;

import java.io.File;
import java.util.ArrayList;

import app.util.FileOpenHelper;
import files.FileUtils;
import app.image.IntentFactory;
import util.StringUtils;

/**
 * 查看大文件所用Activity的实现类。
 */
public class BigFileViewerActivity extends DataLoadableActivity
{
	private final static String LOG_TAG = "BigFileViewerActivity";

	/** 目标文件名。 */
	private String fileName;
	/** 目标文件本地存储路径。 */
	private String fileDir;
	/** 目标文件md5码。 */
	private String fileMd5;
	/** 目标文件大小（即文件长度length，单位：byte）。 */
	private long fileLen;
	/** 是否需要下载查看的检查。 */
	private boolean needsDownloadCheck = false;
	/** 界面Logo图片显示区 */
	private ImageView fileIconView = null;
	/** 界面文件名字显示控件 */
	private TextView fileNameView = null;
	/** 界面文件大小显示控件 */
	private TextView fileSizeView = null;
	/** 进度条控件 */
	private ProgressBar progressBar = null;
	/** 操作按钮（比如："下载文件"、"打开文件"、"暂停下载"） */
	private Button oprButton = null;
	/** 提示信息显示区 */
	private TextView hintView = null;

	/**
	 * 下载事件监听器的句柄对象。
	 */
	private BigFileDownloadManager.DownloadObserver downloadListener = null;

	/**
	 * Registers this screen's observer so progress and state callbacks can update the button,
	 * progress bar and size text while it is visible.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// 界面可见时接收文件下载事件的回调
		MyApplication.getInstance().getImManager().getBigFileDownloadManager().setDownloadObserver(downloadListener);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// 界面不可见时不再接收文件下载事件的回调，后台下载照常进行
		MyApplication.getInstance().getImManager().getBigFileDownloadManager().setDownloadObserver(null);
	}

	/**
	 * Nothing is fetched from a server here; all state comes from the Intent, the local file and
	 * the download manager.
	 */
	@Override
	protected DataFromServer queryData(String... params)
	{
		return null;
	}

	@Override
	protected void refreshToView(Object fromServer)
	{

	}

	@Override
	protected void initParams()
	{
		// The casts assume positions 0 to 4 hold name, folder, md5, length and the check flag, in
		// that order; a null at position 3 or 4 would fail when unboxed.
		ArrayList<Object> beans = IntentFactory.readBigFileExtras(this.getIntent());
		fileName = (String) beans.get(0);
		fileDir = (String) beans.get(1);
		fileMd5 = (String) beans.get(2);
		fileLen = (Long) beans.get(3);
		needsDownloadCheck = (Boolean) beans.get(4);
		Log.w(LOG_TAG, "【文件查看】Intent传进来的参数："
				+ "fileName="+fileName
				+ ", fileDir="+fileDir
				+ ", fileMd5="+fileMd5
				+ ", fileLen="+fileLen
		);

		// A negative length is clamped to 0, which checkFileParams then rejects because it
		// requires fileLen > 0.
		if(fileLen < 0) {
			fileLen = 0;
		}
	}

	@Override
	protected void initListeners()
	{
		this.oprButton.setOnClickListener(v -> onOprBtnClick(v));
	}

    /**
     * Chooses the action from two sources: the local file's length and, when the manager's current
     * task is this file, the manager's status. With needsDownloadCheck false the button only ever
     * opens the file.
     */
    private void onOprBtnClick(View v) {
        if (needsDownloadCheck) {
            BigFileDownloadManager bfdm = MyApplication.getInstance().getImManager().getBigFileDownloadManager();
            if (bfdm.isCurrentFile(fileMd5)) {
                // 如果是当前文件的下载任务，则根据BigFileDownloadManager管理器的实际情况来处理
                if (isFileComplete()) {
                    Log.d(LOG_TAG, "【文件查看-当前任务】[isFileCompelte=true]initListeners调用中。。");
                    openFile();
                } else {
                    Log.d(LOG_TAG, "【文件查看-当前任务】[isFileCompelte=false]initListeners调用中。。（bfdm.getFileStatus()=" + bfdm.getFileStatus() + ")");
                    // Reached only when the local file is not complete. FILE_NOT_COMPLETE and
                    // FILE_DOWNLOAD_PAUSE both go through doDownload2, which resumes from the
                    // bytes already on disk. FILE_DOWNLOADING calls resumeDownload, which pauses
                    // the transfer. FILE_COMPLETE still calls openFile, which checks that the file
                    // exists.
                    switch (bfdm.getFileStatus()) {
                        case FILE_COMPLETE:
                            openFile();
                            break;
                        case FILE_NOT_COMPLETE:
                            doDownload2();
                            break;
                        case FILE_DOWNLOADING:
                            resumeDownload();
                            break;
                        case FILE_DOWNLOAD_PAUSE:
                            doDownload2();
                            break;
                    }
                    // 上面的操作中，可能会根据实际情况修改bfdm.getFileStatus()的值，
                    // 所以，下面需要再根据最新值更新一次按钮上的UI状态
                    updateOprButton(bfdm.getFileStatus());
                }
            } else {
                // The manager is idle or busy with another file, so only the local file decides;
                // doDownload2 asks for confirmation if another download is running.
                if (isFileComplete()) {
                    Log.d(LOG_TAG, "【文件查看-非当前任务】initListeners调用中，用户可以直接打开文件，因为文件已就绪。");
                    openFile();//准备就绪，打开文件
                } else {
                    Log.d(LOG_TAG, "【文件查看-非当前任务】initListeners调用中，用户应是点击 doDownload()了");
                    doDownload2();
                }
            }
        } else {
            openFile();
        }
    }

    @Override
	protected void initViews(Bundle savedInstanceState)
	{
        titleBarId = R.id.big_file_viewer_activity_titleBar;

        setContentView(R.layout.big_file_viewer_activity);

		this.fileIconView = findViewById(R.id.big_file_viewer_activity_fileiconView);
		this.fileNameView = findViewById(R.id.big_file_viewer_activity_filenameView);
		this.fileSizeView = findViewById(R.id.big_file_viewer_activity_filesizeView);
		this.progressBar = findViewById(R.id.big_file_viewer_activity_downloadbar);
		this.oprButton = findViewById(R.id.big_file_viewer_activity_oprBtn);
		this.hintView = findViewById(R.id.big_file_viewer_activity_hintView);

		//初始化界面
		this.progressBar.setVisibility(View.GONE);
		this.hintView.setVisibility(View.GONE);
		setTitle("文件信息");

		//检查文件参数全局变量的值
		if(!checkFileParams())
		{
			//参数不正确，则关闭本Activity
			this.finish();
		}

		//显示文件logo图标
		this.fileIconView.setImageDrawable(getResources().getDrawable(getFileTypeIcon(this.fileName)));
		//显示文件名字
		this.fileNameView.setText(this.fileName);

		// Builds the observer that onResume passes to the download manager.
		initDownloadListener();

		// 据文件下载状态来显示操作按钮的文字和背景色等信息
		initFileStatus();
	}

	/**
	 * 用户确认停止后台正在进行的下载后，开始当前文件的下载。
	 */
	private void onRedownloadConfirmed(BigFileDownloadManager bfdm, DialogInterface dialog, int which) {
		// The other file's download is stopped first, so that when startDownload runs, the manager
		// is no longer busy with it.
		bfdm.stopDownload(true);
		startDownload(bfdm);
	}

	/**
	 * 检查参数全局变量的值。
	 */
	private boolean checkFileParams()
	{
		if (StringUtils.isEmpty(this.fileName)
				|| StringUtils.isEmpty(this.fileDir)
				||this.fileLen <= 0
		){
			WidgetUtils.showAlert(this, "提示", "无效的文件信息参数！");
			Log.w(LOG_TAG, "【文件查看】" + "fileName="+fileName
					+ ", fileDir="+fileDir
					+ ", fileMd5="+fileMd5
					+ ", fileLen="+fileLen);
			return false;
		}

		return true;
	}

	/**
	 * 文件下载逻辑中主动申请（通知的事件会回调到{@link #downloadListener}对象中）
	 * 的文件下载处理方法。
	 */
	private void doDownload2() {
		BigFileDownloadManager bfdm = MyApplication.getInstance().getImManager().getBigFileDownloadManager();
		Log.d(LOG_TAG, "【文件查看】[doDownload] bfdm=" + bfdm + ", bfdm.fileStatus=" + bfdm.getFileStatus());
		// Status is refreshed before isCurrentFile and isDownloading are read, so that the choice
		// below uses the manager's latest state.
		bfdm.refreshStatus();
		// Starts at once when the manager's task is already this file (a resume) or when nothing
		// is downloading; otherwise the user is asked before the running download is stopped.
		if (bfdm.isCurrentFile(this.fileMd5) || !bfdm.isDownloading()) {
			startDownload(bfdm);
		} else {
			// BFDM中正在下载其它文件，需用户确认先停止它
			Log.d(LOG_TAG, "【文件查看】下载管理器中存在未完成的下载任务。。。");
			new AlertDialogs.AlertDialogBuilder(this)
					.setTitle(R.string.general_prompt)
					.setMessage("\"" + bfdm.getFileName() + "\"正在后台下载中，开始新的下载前需先停止该文件的下载，确认要这样做吗？")
					.setPositiveButton(R.string.general_yes, (d, w) -> onRedownloadConfirmed(bfdm, d, w))
					.setNegativeButton(R.string.general_no, null)
					.show();
		}
	}

	/**
	 * 附件合法性检查和通用参数并提交下载请求。
	 */
	private void startDownload(BigFileDownloadManager bfdm)
	{
		// Parameters are checked again here because this path is reached from button clicks and
		// from the confirm dialog.
		if (checkFileParams() && bfdm != null) {
			// 本地已下载的长度
			long currentLength = getDownloadedLength();
			// The resume offset is the size of the local file. A missing file gives 0, so the
			// download starts from the beginning; a file holding 4096 of 10000 bytes resumes at
			// offset 4096.
			currentLength = currentLength <= 0 ? 0 : currentLength;
			// A local file larger than the expected length cannot be resumed, so a hint is shown
			// and no request is sent.
			if(currentLength > fileLen) {
				showHint("下载无法完成，原因是：文件大小异常.");
				Log.w(LOG_TAG, "【文件查看】文下载无法完成，原因是：currentLength="+currentLength+" > fileLength="+fileLen);
				return;
			}
			bfdm.download(this.fileMd5, currentLength
					, this.fileDir
					, this.fileName
					, this.fileLen);
		}
	}

	/**
	 * 打开当前界面上关联的文件。
	 */
	private void openFile()
	{
		File file = getLocalFile();
		if (file.exists()) {
			// FileOpenHelper.openFile returning false means no application could open this file,
			// which is reported to the user.
			if(!FileOpenHelper.openFile(this, file.getAbsolutePath())) {
				WidgetUtils.showAlert(this, "友情提示", "没有找到可以打开此文件的程序，请安装相关程序后再试！");
			}
		} else {
			WidgetUtils.showAlert(this, "友情提示", "文件不存在，请稍后再试！");
		}
	}

	/**
	 * 暂停文件下载。
	 */
	private void resumeDownload()
	{
		// Pauses the running transfer and redraws the button from the manager's new status, so it
		// reads as continue download.
		BigFileDownloadManager bfdm = MyApplication.getInstance().getImManager().getBigFileDownloadManager();
		bfdm.pauseDownload();
		updateOprButton(bfdm.getFileStatus());
	}

	/**
	 * 根据文件名推断本地终端上需要显示的文件logo图标。
	 *
	 * @param filename 文件名
	 * @return 图标资源ID
	 */
	public static int getFileTypeIcon(String filename)
	{
		// The extension is lowercased so that "PDF" and "pdf" match the same icon; a null
		// extension fails every equals test and gets the unknown icon.
		String ext = FileUtils.getExtension(filename);

		if(ext != null)
		ext = ext.toLowerCase();

		if("xls".equals(ext) || "xlsx".equals(ext))
			return R.drawable.file_type_excel_big;
		else if("gif".equals(ext))
			return R.drawable.file_type_gif_big;
		else if("html".equals(ext) || "htm".equals(ext))
			return R.drawable.file_type_html_big;
		else if("jpg".equals(ext) || "jpeg".equals(ext))
			return R.drawable.file_type_jpg_big;
		else if("mp4".equals(ext))
			return R.drawable.file_type_mp4_big;
		else if("pdf".equals(ext))
			return R.drawable.file_type_pdf_big;
		else if("png".equals(ext))
			return R.drawable.file_type_png_big;
		else if("ppt".equals(ext) || "pptx".equals(ext))
			return R.drawable.file_type_ppt_big;
		else if("rar".equals(ext))
			return R.drawable.file_type_rar_big;
		else if("txt".equals(ext))
			return R.drawable.file_type_txt_big;
		else if("apk".equals(ext))
			return R.drawable.file_type_apk_big;
		else if("doc".equals(ext) || "docx".equals(ext))
			return R.drawable.file_type_word_big;
		else if("zip".equals(ext)
				|| "7z".equals(ext)
				|| "gz".equals(ext)
				|| "tar".equals(ext))
			return R.drawable.file_type_zip_big;
		else
			return R.drawable.file_type_unknow_big;
	}

	/**
	 * (File)获取当前文件对应本地文件的大小。
	 *
	 * @return 本地文件已下载的长度(number of bytes)，单位：byte
	 */
	private long getDownloadedLength()
	{
		// File.length() returns 0 for a missing file, so callers see 0 rather than an error before
		// any download.
		return getLocalFile().length();
	}

	/**
	 * 获取文件在本地存储的路径。
	 *
	 * @return 本地文件对象
	 */
	private File getLocalFile()
	{
		String cofPath = this.fileDir + File.separator + this.fileName;
		return new File(cofPath);
	}

	/**
	 * 据文件下载状态来显示操作按钮的文字和背景色等信息。
	 */
	private void initFileStatus()
	{
		// Sets the first UI state. A complete local file shows open. For this manager's current
		// task, the manager's status is shown, plus the progress bar if it is downloading or
		// paused. For any other incomplete file the button shows download, plus the progress bar
		// if part of the file is already on disk.
		if (needsDownloadCheck) {
			File file = getLocalFile();
			if (isFileComplete()) {
				updateOprButton(BigFileDownloadManager.FileStatus.FILE_COMPLETE);
			} else {
				//文件不完整
				Log.i(LOG_TAG, file.getAbsolutePath() + " 未下载完成。。。");

				BigFileDownloadManager bfdm = MyApplication.getInstance().getImManager().getBigFileDownloadManager();
				// 是当前下载任务的话，则需要根据BFDM管理器情况来处理UI显示
				if (bfdm.isCurrentFile(this.fileMd5)) {
					updateOprButton(bfdm.getFileStatus());
					if (bfdm.isDownloading() || bfdm.isPaused()) {
						updateProgressBar(true);
					}
				}
				// 如果不是当前文件下载任务，则显示“下载文件按钮”
				else {
					updateOprButton(BigFileDownloadManager.FileStatus.FILE_NOT_COMPLETE);
					// updateOprButton(FILE_NOT_COMPLETE) has just hidden the progress bar; calling
					// updateProgressBar after it shows the bar again with the partial fraction, so
					// this order matters.
					if (getDownloadedLength() > 0) {
						updateProgressBar(true);
					}
				}
			}
		} else {
			// 无需下载检查时直接显示为“打开文件”状态
			updateOprButton(BigFileDownloadManager.FileStatus.FILE_COMPLETE);
		}
	}

	/**
	 * 初始化文件下载的状态监听器，以便BigFileDownloadManager调用时有值可回调。
	 */
	private void initDownloadListener() {
		this.downloadListener = new BigFileDownloadManager.DownloadObserver() {
			// 当前文件下载监听器中引用的管理器实例
			BigFileDownloadManager bfdm = MyApplication.getInstance().getImManager().getBigFileDownloadManager();

			// Redraws the button from the manager's status, and only for this file's task.
			private void refreshIfCurrent() {
				if (bfdm.isCurrentFile(fileMd5)) {
					updateOprButton(bfdm.getFileStatus());
				}
			}

			@Override
			protected void onProgressUpdate(String extra, Integer... values) {
				// 只处理来自当前文件的通知
				if (bfdm.isCurrentFile(fileMd5)) {
					refreshIfCurrent();
					// values[0] is used directly as the bar's progress, on the same 0 to 100 scale
					// that updateProgressBar computes.
					progressBar.setProgress(values[0]);
					updateSizeText();
				}
			}

			@Override
			protected void onPreExecute(String extra) {
				// 只处理来自当前文件的通知
				if (bfdm.isCurrentFile(fileMd5)) {
					Log.d(LOG_TAG, "[观察者实现类中-当前任务] onPreExecute被调用了！");
					refreshIfCurrent();
					updateProgressBar(true);
					// Clears any earlier error hint, such as the network message, when a new
					// transfer begins.
					showHint(null);
				} else {
					Log.d(LOG_TAG, "[观察者实现类中-非当前任务] onPreExecute被调用了！");
				}
			}

			@Override
			protected void onPause(String extra) {
				// 只处理来自当前文件的通知
				if (bfdm.isCurrentFile(fileMd5)) {
					Log.d(LOG_TAG, "[观察者实现类中-当前任务] onPause被调用了！");
					refreshIfCurrent();
				} else {
					Log.d(LOG_TAG, "[观察者实现类中-非当前任务] onPause被调用了！");
				}
			}

			@Override
			protected void onCancel(String extra) {
				// 只处理来自当前文件的通知
				if (bfdm.isCurrentFile(fileMd5)) {
					Log.d(LOG_TAG, "[观察者实现类中-当前任务] onCancel被调用了！");
					refreshIfCurrent();
				} else {
					Log.d(LOG_TAG, "[观察者实现类中-非当前任务] onCancel被调用了！");
				}
			}

			@Override
			protected void onPostExecuteException(String extra, Exception e) {
				// 只处理来自当前文件的通知
				if (bfdm.isCurrentFile(fileMd5)) {
					Log.d(LOG_TAG, "[观察者实现类中-当前任务] onPostExecute_onException被调用了！");
					refreshIfCurrent();
					// The exception message is only logged; the user sees a fixed network hint.
					showHint("文件下载无法继续，请检查您的网络.");
					Log.d(LOG_TAG, "【文件查看】文件下载停止了，原因是：" + e.getMessage());
				} else {
					Log.d(LOG_TAG, "[观察者实现类中-非当前任务] onPostExecute_onException被调用了！");
				}
			}

			@Override
			protected void onPostExecuteSuccess(String extra, String response) {
				// 只处理来自当前文件的通知
				if (bfdm.isCurrentFile(fileMd5)) {
					Log.d(LOG_TAG, "[观察者实现类中-当前任务] onPostExecute_onSucess被调用了！");
					refreshIfCurrent();
				} else {
					Log.d(LOG_TAG, "[观察者实现类中-非当前任务] onPostExecute_onSucess被调用了！");
				}
			}
		};
	}

	/**
	 * 检查本地是否有完整的文件的。
	 *
	 * @return 如果文件已全部下载到本地且文件的长度的确是服务器端的文件长度则返回true.
	 */
	private boolean isFileComplete()
	{
		File file = getLocalFile();
		// Completeness is judged by exact byte length alone; fileMd5 is not compared against the
		// file's content.
		return file.exists() && file.length() == this.fileLen;
	}

	/**
	 * 便捷地更新操作按钮UI的方法。
	 *
	 * @param status 操作按钮要更新成的状态（具体状态定义请见{@link com.renvovan.rbchat.network.http.bigfile.BigFileDownloadManager.FileStatus}的定义）
	 */
	private void updateOprButton(BigFileDownloadManager.FileStatus status) {
		// Statuses not listed leave the button and bar unchanged, but the size text is refreshed
		// in every case.
		switch (status) {
			// 文件本地已下载完成
			case FILE_COMPLETE:
				this.oprButton.setText("打开文件");
				this.oprButton.setBackgroundResource(R.drawable.common_btn_lightgreen_2019);
				this.progressBar.setVisibility(View.GONE);
				break;
			// 文件尚未下载完成
			case FILE_NOT_COMPLETE:
				this.oprButton.setText("下载文件");
				this.oprButton.setBackgroundResource(R.drawable.common_btn_lightblue_2019);
				this.progressBar.setVisibility(View.GONE);
				break;
			// 文件下载中
			case FILE_DOWNLOADING:
				this.oprButton.setText("暂停下载");
				this.oprButton.setBackgroundResource(R.drawable.common_btn_lightred_2019);
				this.progressBar.setVisibility(View.VISIBLE);
				break;
			// 文件下载已暂停
			case FILE_DOWNLOAD_PAUSE:
				this.oprButton.setText("点击继续下载");
				this.oprButton.setBackgroundResource(R.drawable.common_btn_lightblue_2019);
				this.progressBar.setVisibility(View.VISIBLE);
				break;
		}
		// Refreshing the size text with each button change keeps the "downloaded/total" text in
		// step with the local file.
		updateSizeText();
	}


	/**
	 * 便捷地更新文件大小文本信息的方法（下载未完成时显示"已下载/总大小"）。
	 */
	private void updateSizeText() {
		long downloadedLength = getDownloadedLength();
		// Shows only the total when nothing is on disk or the file is complete. For 4096 of 10000
		// bytes it shows both sizes, formatted to two decimals and joined by a slash.
		if(downloadedLength <= 0 || downloadedLength == this.fileLen) {
			this.fileSizeView.setText(StringUtils.formatFileSize(this.fileLen, 2));
		} else {
			this.fileSizeView.setText(StringUtils.formatFileSize(downloadedLength, 2)
					+ "/" + StringUtils.formatFileSize(this.fileLen, 2));
		}
	}

	/**
	 * 便捷地更新文件下载进度条UI的方法。
	 *
	 * @param show 如果为true则显示进度条，反之则隐藏。
	 */
	private void updateProgressBar(boolean show)
	{
		if(show) {

			this.progressBar.setVisibility(View.VISIBLE);
			long downloadedLength = getDownloadedLength();
			int progress = 0;
			// With 4096 of 10000 bytes, 409600 / 10000 gives 40 (integer division). The
			// multiplication is done in long, so large files do not overflow. If fileLen is 0, any
			// length meets the >= test, so the division is never reached.
			if(downloadedLength >= this.fileLen) {
				progress = 100;
			} else {
				progress = (int)(downloadedLength * 100 / this.fileLen);
			}
			progressBar.setProgress(progress);
		}
		else {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新下载进度的提示区UI显示。
	 *
	 * @param hint 要设置的提示文本内容，如果为空则直接隐藏
	 */
	private void showHint(String hint)
	{
		if(!StringUtils.isEmpty(hint, true)) {
			this.hintView.setVisibility(View.VISIBLE);
		}
		else {
			this.hintView.setVisibility(View.GONE);
		}
		// The text is set even when the hint is hidden, so a null hint also clears the old
		// message.
		this.hintView.setText(hint);
	}
}
