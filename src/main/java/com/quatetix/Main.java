/*
 * Lists the downloaded and subscribed content for the current industry code and directory path, as
 * read from DBHelper, and lets the user open, pause, resume, retry or delete items. Clicking a
 * directory row moves m_sCurrPath down one level. The Back button and Back key move it up by
 * cutting the last "%"-separated segment, and null means the top level. Download changes are
 * written to the database first and then sent to the DownloadService action with a "tag" extra.
 * While the activity is resumed, a Timer posts message 1 every 3000 ms to myHandler on the UI
 * thread, which runs updateUI unless edit mode is on. Edit mode (bIsManager) shows checkboxes
 * together with the select-all, delete and cancel buttons.
 */
package com.quatetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatetix.DRMAgent.DRMAgent;
import com.quatetix.Db.DBHelper;
import com.quatetix.FileUtils.FileDirectory;
import com.quatetix.org.xhrd.android.fbreader.FBReader;
import com.xhrd.bsls.R;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity {
	private TextView myText;
	private ListView lv;
	private ImageButton btn_latestNews;
	private ImageButton btn_aboutus;
	private ImageButton btn_mysubscrition;
	private ImageButton btn_mybookshelf;
	private ImageButton btn_imageswitch;
	/**
	 * Each reload replaces this list as a whole. Click handlers index it by row position, so it
	 * must always be the list the current adapter was built from.
	 */
	private ArrayList<ContentInfo> contentInfoList = new ArrayList<ContentInfo>();
	private ContentItemAdapter myAdapter;
	private DBHelper mDB;
	private DRMAgent m_pDRMAgent;
	private Button btnRefresh;
	private Button btnBack;
	private Button btnEdit;
	private Button btnSelectAll;
	private Button btnDelete;
	private Button btnCancel;
	/**
	 * These are the view holders of the adapter built last, refreshed by initListView. updateUI
	 * reads each row's ContentInfo and progress bar from them.
	 */
	private ArrayList<ContentItemAdapter.ContentItemViewHolder> holders = null;
	/**
	 * True while in edit mode. In that mode, item clicks do not open files or change downloads,
	 * and timer ticks do not rebuild the list, so checkbox choices are kept.
	 */
	private boolean bIsManager = false;
	/**
	 * onResume creates a new Timer each time because a cancelled java.util.Timer cannot schedule
	 * tasks again. onPause cancels it.
	 */
	private Timer timer;
	String TAG = "[ContentList:]";
	/**
	 * Null means the top level. getParentDirectoryName treats the text after the last "%" as the
	 * innermost level.
	 */
	private String m_sCurrPath = null;
	private int aaa = 0;

	/**
	 * Builds a new adapter over the current contentInfoList and takes its holders. Every
	 * reassignment of contentInfoList is followed by this call so the rows, click positions and
	 * updateUI all see the same list.
	 */
	private void initListView() {
		myAdapter = new ContentItemAdapter(this, this.contentInfoList);
		holders = myAdapter.getHolders();
		lv.setAdapter(myAdapter);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// Only the CONFIG_HOME_DIR_1 home depends on external storage. show() does not block, so
		// the rest of onCreate still runs while the dialog is up, and its OK button finishes the
		// activity.
		if (ConfigInfo.getHomeDir().equals(ConfigInfo.CONFIG_HOME_DIR_1) && !availableMedia()) {
			new AlertDialog.Builder(this)
					.setTitle("提示")
					.setMessage("没有插入SD存储卡，无法下载或阅读本地内容，请检查安装后重试！")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Main.this.finish();
								}
							}).show();
		}
		System.out.println("[main:]---->on create");
		initMenu();
		mDB = DBHelper.getInstance(this);
		m_sCurrPath = ConfigInfo.getCurrentPath();
		// This is the first load, for whatever path ConfigInfo holds as current.
		this.contentInfoList = mDB.getContentRecordByCat(
				ConfigInfo.getIndustryCode(), this.m_sCurrPath);
		for (int i = 0; i < contentInfoList.size(); i++) {
			System.out.println("xusong_contentInfoList_ProductPath_" + i + "="
					+ contentInfoList.get(i).getProductPath());
		}
		// When there is nothing to list, WebBrowser is opened instead. That is skipped only when
		// the home needs storage that is not mounted.
		if (contentInfoList.isEmpty()) {
			if (!(ConfigInfo.getHomeDir().equals(ConfigInfo.CONFIG_HOME_DIR_1))
					|| availableMedia()) {
				Intent intent = new Intent(Main.this, WebBrowser.class);
				startActivity(intent);
			}
		}
		myText = (TextView) findViewById(R.id.TextViewUserName);
		myText.setText(ConfigInfo.getMainTitle());

		// 设备证书和密钥的路径
		m_pDRMAgent = new DRMAgent(ConfigInfo.getCertBasePath() + "DeviceCert",
				ConfigInfo.getCertBasePath() + "DeviceKey");

		lv = (ListView) this.findViewById(R.id.ListViewContents);
		// Sets the adapter directly, so holders stays null until onResume calls initListView
		// before the timer starts.
		lv.setAdapter(new ContentItemAdapter(Main.this, contentInfoList));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() { // 为ListView的单个items添加监听器
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// This entry reflects the database as it was at the last reload. The WAIT and FAIL
				// branches below check the database again before acting.
				ContentInfo cInfo = contentInfoList.get(position);
				if (cInfo.getIsDirectory()) {
					// 目录处理
					EReaderLog.log(
							TAG,
							EReaderLog.LOG_TRACE,
							"click directory,old Path:"
									+ Main.this.m_sCurrPath);
					// Descends into the clicked directory. The refresh, edit and back buttons are
					// shown because the view is now below the top level.
					Main.this.m_sCurrPath = DBHelper.getDirectoryName(
							Main.this.m_sCurrPath, cInfo.getProductPath());
					EReaderLog.log(TAG, EReaderLog.LOG_TRACE, "CurrPath:"
							+ Main.this.m_sCurrPath);
					btnRefresh.setVisibility(View.VISIBLE);
					btnEdit.setVisibility(View.VISIBLE);
					btnBack.setVisibility(View.VISIBLE);
					contentInfoList = mDB.getContentRecordByCat(
							ConfigInfo.getIndustryCode(), m_sCurrPath);
					initListView();
				} else if (!bIsManager) {
					// Finished items are decrypted if needed and then opened. decryptFile shows
					// its own error dialog and returns null on failure, and then nothing is
					// opened.
					if (cInfo.getStatus() == ContentInfo.DOWN_DONE) {
						// 直接打开
						String file = decryptFile(cInfo);
						if (file != null) {
							openFile(file, cInfo.getOriginFileType());
						}
					} else if (cInfo.getStatus() == ContentInfo.DOWN_WAIT) {
						// A waiting item is switched to PAUSE only if the stored row still says
						// WAIT. No service intent is sent, so a paused waiting item is just taken
						// out of the queue.
						ArrayList<ContentInfo> ccInfos = mDB
								.getContentRecordByGuid(cInfo
										.getProductGuid());
						if (!ccInfos.isEmpty()) {
							ContentInfo ccInfo = ccInfos.get(0);
							if (ccInfo.getStatus() == ContentInfo.DOWN_WAIT) {
								cInfo.setStatus(ContentInfo.DOWN_PAUSE);
								mDB.updateContentRecord(
										cInfo.getProductGuid(), "Status",
										cInfo.getStatus());
								System.out.println(position
										+ " WAIT------>PAUSE");
							}
							System.out.println(position + " not really wait.");
						}
					} else if (cInfo.getStatus() == ContentInfo.DOWN_ING) {
						// pause
						cInfo.setStatus(ContentInfo.DOWN_PAUSE);
						// The new status goes to the database before the service is started with
						// tag "1", which is used for pausing, along with the ContentInfo.
						mDB.updateContentRecord(cInfo.getProductGuid(),
								"Status", cInfo.getStatus());
						Intent intent = new Intent();
						intent.putExtra("tag", "1");
						intent.putExtra("cInfo",
								contentInfoList.get(position));
						intent.setAction("com.quatetix.industryservice.DownloadService");
						intent.setPackage(getPackageName());
						startService(intent);
						System.out.println(position + " DOWNING------>PAUSE");
					} else if (contentInfoList.get(position).getStatus() == ContentInfo.DOWN_PAUSE) {
						// resume
						cInfo.setStatus(ContentInfo.DOWN_ING);
						// Resuming writes DOWN_ING and starts the service with tag "2".
						mDB.updateContentRecord(cInfo.getProductGuid(),
								"Status", cInfo.getStatus());
						Intent intent = new Intent();
						intent.putExtra("tag", "2");
						intent.putExtra("cInfo",
								contentInfoList.get(position));
						intent.setAction("com.quatetix.industryservice.DownloadService");
						intent.setPackage(getPackageName());
						startService(intent);
						System.out.println(position + " PAUSE------>DOWNING");
					} else if (contentInfoList.get(position).getStatus() == ContentInfo.DOWN_FAIL) {
						// A retry happens only when the stored row still reads DOWN_FAIL. It then
						// follows the same DOWN_ING and tag "2" path as a resume.
						ArrayList<ContentInfo> ccInfos = mDB
								.getContentRecordByGuid(cInfo
										.getProductGuid());
						if (!ccInfos.isEmpty()) {
							ContentInfo ccInfo = ccInfos.get(0);
							if (ccInfo.getStatus() == ContentInfo.DOWN_FAIL) {
								cInfo.setStatus(ContentInfo.DOWN_ING);
								mDB.updateContentRecord(
										cInfo.getProductGuid(), "Status",
										cInfo.getStatus());
								Intent intent = new Intent();
								intent.putExtra("tag", "2");
								intent.putExtra("cInfo",
										contentInfoList
												.get(position));
								intent.setAction("com.quatetix.industryservice.DownloadService");
								intent.setPackage(getPackageName());
								startService(intent);
								System.out.println(position
										+ " fail------>DOWNING");
							}
						}

					}
					// After any branch, the list is reloaded from the database so each row shows
					// the status written above.
					contentInfoList = mDB.getContentRecordByCat(
							ConfigInfo.getIndustryCode(), m_sCurrPath);
					initListView();
				}
			}
		});
		btnRefresh = (Button) findViewById(R.id.ImageButtonRefresh);
		btnRefresh.setVisibility(View.GONE);
		btnRefresh.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Reloads the current directory from the database without changing the path.
				contentInfoList = mDB.getContentRecordByCat(
						ConfigInfo.getIndustryCode(), m_sCurrPath);
				initListView();
			}
		});
		btnBack = (Button) findViewById(R.id.ImageButtonBack);
		btnBack.setVisibility(View.GONE);
		btnBack.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				EReaderLog.log(TAG, EReaderLog.LOG_TRACE,
						"onKeyDown, m_sCurrPath:" + Main.this.m_sCurrPath);
				// Moves up one level. For example, "a%b" becomes "a", while "a" or any other path
				// without "%" becomes null, the top level.
				Main.this.m_sCurrPath = getParentDirectoryName(Main.this.m_sCurrPath);
				EReaderLog.log(TAG, EReaderLog.LOG_TRACE,
						"getParentDirectoryName return:" + Main.this.m_sCurrPath);
				contentInfoList = mDB.getContentRecordByCat(
						ConfigInfo.getIndustryCode(), m_sCurrPath);
				// 仍在子目录中时保留刷新、编辑和返回
				int shown = m_sCurrPath == null ? View.GONE : View.VISIBLE;
				// The buttons are hidden again only once the path is back at the top level.
				btnEdit.setVisibility(shown);
				btnRefresh.setVisibility(shown);
				btnBack.setVisibility(shown);
				initListView();

			}
		});
		btnEdit = (Button) findViewById(R.id.ImageButtonEdit);
		btnEdit.setText(" 编辑 ");
		btnEdit.setVisibility(View.GONE);
		btnEdit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 弹出管理窗口

				bIsManager = true;
				// Enters edit mode. The selection buttons replace the navigation buttons until
				// cancel, the Back key or onResume leaves the mode.
				btnDelete.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.VISIBLE);
				btnSelectAll.setVisibility(View.VISIBLE);
				btnEdit.setVisibility(View.GONE);
				btnRefresh.setVisibility(View.GONE);
				btnBack.setVisibility(View.GONE);
				// Reloads the list, then shows an unchecked checkbox on every entry before the
				// adapter is rebuilt, so no earlier selection carries over.
				contentInfoList = mDB.getContentRecordByCat(
						ConfigInfo.getIndustryCode(), m_sCurrPath);
				for (int i = 0; i < contentInfoList.size(); i++) {
					contentInfoList.get(i).setisShowCheckBox(true);
					contentInfoList.get(i).setIsChecked(false);
					System.out.println("contentInfoList.get(i).getContentName()="
							+ contentInfoList.get(i).getContentName());
				}
				initListView();
			}
		});
		btnSelectAll = (Button) findViewById(R.id.ButtonSelectAll);
		btnSelectAll.setText(" 全选 ");
		btnSelectAll.setVisibility(View.GONE);
		btnSelectAll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 执行全选操作
				for (int i = 0; i < contentInfoList.size(); i++) {
					// Only the in-memory entries are marked as checked. The adapter is rebuilt
					// afterwards so the checkboxes are redrawn as checked.
					contentInfoList.get(i).setIsChecked(true);
				}
				initListView();
			}
		});
		btnDelete = (Button) findViewById(R.id.ImageButtonOK);
		btnDelete.setText(" 删除 ");
		btnDelete.setVisibility(View.GONE);
		btnDelete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 删除选中的内容
				int i;
				// For each checked entry, the database row is removed first. Unfinished items are
				// reported through UDSThread, and then the files are deleted under the home
				// directory.
				for (i = 0; i < contentInfoList.size(); i++) {
					ContentInfo cInfo = contentInfoList.get(i);
					if (true == cInfo.getIsChecked()) {
						mDB.deleteContentRecord(cInfo.getProductGuid());
						if (cInfo.getStatus() != ContentInfo.DOWN_DONE) {
							// The report is an HTTP call, so it runs on its own thread and does
							// not hold up the UI thread.
							UDSThread uds = new UDSThread(cInfo);
							uds.start();
						}
						FileDirectory
								.deleteContent(ConfigInfo.getHomeDir(), cInfo);
						System.out.println("remove " + i);
					}
				}

				// Edit mode stays on after a delete, so the reloaded entries show their checkboxes
				// again, all unchecked.
				contentInfoList = mDB.getContentRecordByCat(
						ConfigInfo.getIndustryCode(), m_sCurrPath);
				for (i = 0; i < contentInfoList.size(); i++) {
					contentInfoList.get(i).setisShowCheckBox(true);
					contentInfoList.get(i).setIsChecked(false);
				}
				initListView();
			}
		});
		btnCancel = (Button) findViewById(R.id.ImageButtonCancel);
		btnCancel.setText(" 取消 ");
		btnCancel.setVisibility(View.GONE);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 取消管理操作，同时该框隐藏
				bIsManager = false;
				// Leaves edit mode and restores the navigation buttons. The reload without
				// checkbox flags shows normal rows again.
				btnDelete.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnSelectAll.setVisibility(View.GONE);
				btnEdit.setVisibility(View.VISIBLE);
				btnRefresh.setVisibility(View.VISIBLE);
				btnBack.setVisibility(View.VISIBLE);
				contentInfoList = mDB.getContentRecordByCat(
						ConfigInfo.getIndustryCode(), m_sCurrPath);
				initListView();
			}
		});

	}

	private void initMenu() {
		// Wires the bottom menu buttons to the other screens of the app.
		btn_mybookshelf = (ImageButton) findViewById(R.id.ImageButtonMyBookshelf);
		btn_mysubscrition = (ImageButton) findViewById(R.id.ImageButtonMySubscription);
		btn_aboutus = (ImageButton) findViewById(R.id.ImageButtonAboutUs);
		btn_latestNews = (ImageButton) findViewById(R.id.ImageButtonLatestNews);
		btn_imageswitch = (ImageButton) findViewById(R.id.ImageSwitch);

		btn_latestNews.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(Main.this, HomeActivity.class);
				// 清除当前页面
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// 已在栈顶时不重复创建
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);

			}
		});
		btn_aboutus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, AboutUs.class);
				// REORDER_TO_FRONT brings an existing AboutUs instance to the front instead of
				// stacking a new one. The two buttons below do the same for their screens.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		btn_mysubscrition.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, WebBrowser.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});
		
		btn_imageswitch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Main.this, Image_SwitchActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		});

	}

	/*
	 * 解密内容文件，返回可打开的文件路径，失败时返回null
	 */
	private String decryptFile(ContentInfo cInfo) {
		// Three paths are built. filePath is the decrypted output: the CO directory plus the
		// product GUID plus the original file type, for example "<CO dir>g1.pdf" for GUID "g1" and
		// type ".pdf". sCOFile and sROFile are the downloaded content and rights files, named
		// after the last part of their URLs.
		String filePath = null;
		String sCOFile = null;
		String sROFile = null;
		int rv = 0;
		filePath = FileDirectory.getCOPath(ConfigInfo.getHomeDir(),
				cInfo.getCategoryId())
				+ cInfo.getProductGuid() + cInfo.getOriginFileType();
		sCOFile = FileDirectory.getCOPath(ConfigInfo.getHomeDir(),
				cInfo.getCategoryId())
				+ FileDirectory.getFileNameByURL(cInfo.getCoUrl());
		sROFile = FileDirectory.getRoPath(ConfigInfo.getHomeDir())
				+ FileDirectory.getFileNameByURL(cInfo.getRoUrl());

		File roFile = new File(sROFile);
		// Without the rights file, the item is reported as damaged or incomplete and null is
		// returned. This check comes before the type check, so it also applies to files that are
		// not ".dcf".
		if (!roFile.exists()) {
			System.out.println(sROFile + "  ROFILE dosenot exist.");

			System.out.println("DRM:DRM_VerifyPIN error:" + rv);
			new AlertDialog.Builder(Main.this)
					.setTitle("错误")
					.setMessage("文件损坏或不完整，请删除后重新下载...")
					.setPositiveButton("返回",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
			filePath = null;
			return filePath;
		}

		// Only ".dcf" content is decrypted. Any other file is opened directly from its download
		// path.
		if (sCOFile.endsWith(".dcf")) {
			System.out.println("DRM " + sCOFile + sROFile);
			try {
				// DRMAgent calls report success as 0. Any other value is shown to the user as an
				// error code, and null is returned.
				rv = m_pDRMAgent.DRM_VerifyPIN("123456".getBytes());

				if (rv != 0) {
					System.out.println("DRM:DRM_VerifyPIN error:" + rv);
					new AlertDialog.Builder(Main.this)
							.setTitle("错误")
							.setMessage(
									"系统错误码" + rv
											+ ", 请联系客服解决...")
							.setPositiveButton("返回",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
					filePath = null;
					return filePath;
				}

				// Writes the whole decrypted file to filePath, which is the path returned to the
				// caller on success.
				rv = m_pDRMAgent.DRM_DecryptWholeFile(sCOFile, sROFile,
						filePath);
				if (rv != 0) {
					System.out.println("DRM:DecryptWholeFile error:" + rv);
					new AlertDialog.Builder(Main.this)
							.setTitle("错误")
							.setMessage(
									"系统错误码" + rv
											+ ", 请联系客服解决...")
							.setPositiveButton("返回",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
					filePath = null;
					return filePath;
				}
			} catch (Exception e) {
				e.printStackTrace();
				filePath = null;
				return filePath;
			}
		} else {
			filePath = new String(sCOFile);
		}

		return filePath;
	}

	private void openFile(String file, String fileType) {
		System.out.println("openfile:PATH:" + file);

		// regionMatches with ignoreCase true compares only the first characters of fileType
		// against the extension. For example, ".PDF" matches ".pdf".
		if (fileType.regionMatches(true, 0, ".pdf", 0, ".pdf".length())) {
			// PDF, video and audio files are handed to an external app through ACTION_VIEW with a
			// file Uri and a MIME type. When no app can handle them, a dialog asks the user to
			// install a reader or player.
			String type = "application/pdf";
			File f = new File(file);
			Intent intent1 = new Intent();
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.setAction(Intent.ACTION_VIEW);
			intent1.setDataAndType(Uri.fromFile(f), type);
			try {
				startActivity(intent1);
			} catch (ActivityNotFoundException e) {
				new AlertDialog.Builder(Main.this)
						.setTitle("提醒")
						.setMessage("您尚未安装pdf阅读器，无法开启该文档，请您安装后再试")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).show();
			}
		} else if (fileType.regionMatches(true, 0, ".epub", 0, ".epub".length())) {
			// EPUB files are opened in the app's own FBReader. The plain path is parsed as the
			// Uri, with no file scheme added.
			Uri uri = Uri.parse(file);
			Intent intent = new Intent(this, FBReader.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			startActivity(intent);
		} else if ((fileType.regionMatches (true, 0, ".mp4", 0, ".mp4".length()))||(fileType.regionMatches (true, 0, ".3gp", 0, ".3gp".length())) || (fileType.regionMatches(true, 0, ".flv", 0, ".flv".length()))){
			String type = null;
			String filetype = null;
			// Picks the MIME type and the name used in the missing-player message. For example,
			// ".3gp" falls through to "video/3gpp" and "3gp".
			if(fileType.regionMatches(true, 0, ".mp4", 0, ".mp4".length())){
				type = "video/mp4";
				filetype = "mp4";
			}else if(fileType.regionMatches(true, 0, ".flv", 0, ".flv".length())){
				type = "video/flv";
				filetype = "flv";
			}else {
				type = "video/3gpp";
				filetype = "3gp";
			}
			File f = new File(file);
			Intent intent1 = new Intent();
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.setAction(Intent.ACTION_VIEW);
			intent1.setDataAndType(Uri.fromFile(f), type);
			try {
				startActivity(intent1);
			} catch (ActivityNotFoundException e) {
				new AlertDialog.Builder(Main.this)
				.setTitle("提醒")
				.setMessage("您尚未安装"+filetype+"播放器，无法播放该视频，请您安装后再试")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).show();
			}
		}else if(fileType.regionMatches(true, 0, ".mp3", 0,".mp3".length())) {
			// MP3 uses the same external-viewer path with "audio/mpeg".
			String type = "audio/mpeg";
			String filetype = "mp3";
			File f = new File(file);
			Intent intent1 = new Intent();
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent1.setAction(Intent.ACTION_VIEW);
			intent1.setDataAndType(Uri.fromFile(f), type);
			try {
				startActivity(intent1);
			} catch (ActivityNotFoundException e) {
				new AlertDialog.Builder(Main.this)
				.setTitle("提醒")
				.setMessage("您尚未安装"+filetype+"播放器，无法播放该视频，请您安装后再试")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}).show();
			}
		} else {
			// For any other type, a toast shows the extension taken from the file path after its
			// last dot, not the stored file type.
			Toast.makeText(
					this,
					"文件格式暂不支持（格式为"
							+ file.substring(file.lastIndexOf("."),
									file.length()) + "）", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Compares each visible row's in-memory status with its stored row. A move from WAIT or FAIL
	 * to DOWN_ING or DOWN_DONE, or from DOWN_ING to FAIL, ERROR_RES, DONE or PAUSE, rebuilds the
	 * whole list. A row still downloading only has its progress bar updated. Each rebuild replaces
	 * holders, but the for-each loop keeps going over the list it started with.
	 */
	private void updateUI() {
		if (holders != null && !holders.isEmpty()) {
			for (ContentItemAdapter.ContentItemViewHolder oneHolder : holders) {
				// Null entries in holders are skipped.
				if (oneHolder == null)
					continue;
				ContentInfo ccInfo = oneHolder.getCInfo();
				if (ccInfo.getStatus() == ContentInfo.DOWN_WAIT) {
					ArrayList<ContentInfo> cInfos = mDB
							.getContentRecordByGuid(ccInfo.getProductGuid());
					if (!cInfos.isEmpty()) {
						ContentInfo cInfo = cInfos.get(0);
						if (cInfo.getStatus() == ContentInfo.DOWN_ING) {
							System.out.println("[Main:------>]wait----ing");
							contentInfoList = mDB.getContentRecordByCat(
									ConfigInfo.getIndustryCode(), m_sCurrPath);
							initListView();
						} else if (cInfo.getStatus() == ContentInfo.DOWN_DONE) {
							contentInfoList = mDB.getContentRecordByCat(
									ConfigInfo.getIndustryCode(), m_sCurrPath);
							initListView();
						}
					}
				} else if (ccInfo.getStatus() == ContentInfo.DOWN_FAIL) {
					ArrayList<ContentInfo> cInfos = mDB
							.getContentRecordByGuid(ccInfo.getProductGuid());
					if (!cInfos.isEmpty()) {
						ContentInfo cInfo = cInfos.get(0);
						if (cInfo.getStatus() == ContentInfo.DOWN_ING) {
							System.out.println("[Main:------>]fail----ing");
							contentInfoList = mDB.getContentRecordByCat(
									ConfigInfo.getIndustryCode(), m_sCurrPath);
							initListView();
						} else if (cInfo.getStatus() == ContentInfo.DOWN_DONE) {
							contentInfoList = mDB.getContentRecordByCat(
									ConfigInfo.getIndustryCode(), m_sCurrPath);
							initListView();
						}
					}
				} else if (ccInfo.getStatus() == ContentInfo.DOWN_ING) {
					ArrayList<ContentInfo> cInfos = mDB
							.getContentRecordByGuid(ccInfo.getProductGuid());
					if (!cInfos.isEmpty()) {
						ContentInfo cInfo = cInfos.get(0);
						if (cInfo.getStatus() == ContentInfo.DOWN_FAIL) {
							contentInfoList = mDB.getContentRecordByCat(
									ConfigInfo.getIndustryCode(), m_sCurrPath);
							initListView();
						} else if (cInfo.getStatus() == ContentInfo.DOWN_ERROR_RES) {
							contentInfoList = mDB.getContentRecordByCat(
									ConfigInfo.getIndustryCode(), m_sCurrPath);
							initListView();
						} else if (cInfo.getStatus() == ContentInfo.DOWN_DONE) {
							contentInfoList = mDB.getContentRecordByCat(
									ConfigInfo.getIndustryCode(), m_sCurrPath);
							initListView();
						} else if (cInfo.getStatus() == ContentInfo.DOWN_PAUSE) {
							contentInfoList = mDB.getContentRecordByCat(
									ConfigInfo.getIndustryCode(), m_sCurrPath);
							initListView();
						} else {
							// The row is still DOWN_ING in the database, so only its progress bar
							// moves, to the stored progress.
							oneHolder.prgBar.setProgress(cInfo.getProgress());
						}
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Stops the periodic refresh while the activity is not in the foreground. onResume starts
		// a new timer.
		timer.cancel();
		System.out.println(" Main-----> on Pause");
		super.onPause();

	}

	@Override
	protected void onResume() {
		// Reapplies the title in case the configured title changed while another screen was
		// showing.
		myText = (TextView) findViewById(R.id.TextViewUserName);
		myText.setText(ConfigInfo.getMainTitle());
		// Returning to this screen always drops edit mode and any selection.
		if (bIsManager) {
			bIsManager = false;
			btnDelete.setVisibility(View.GONE);
			btnCancel.setVisibility(View.GONE);
			btnSelectAll.setVisibility(View.GONE);
			btnEdit.setVisibility(View.VISIBLE);
			btnRefresh.setVisibility(View.VISIBLE);
			btnBack.setVisibility(View.VISIBLE);
		}
		// 查数据表中状态为”等待下载“的，重启下载服务
		contentInfoList = mDB.getContentRecordByCat(
				ConfigInfo.getIndustryCode(), m_sCurrPath);

		// Both queries cover the whole industry, not just the current directory.
		ArrayList<ContentInfo> wait_cInfos = mDB
				.getContentRecordByStatusAndIndustryCode(ContentInfo.DOWN_WAIT,
						ConfigInfo.getIndustryCode());
		ArrayList<ContentInfo> fail_cInfos = mDB
				.getContentRecordByStatusAndIndustryCode(
						ContentInfo.DOWN_FAIL, ConfigInfo.getIndustryCode());
		if (fail_cInfos != null && !fail_cInfos.isEmpty()) {
			Iterator<ContentInfo> it = fail_cInfos.iterator();
			while (it.hasNext()) {
				ContentInfo cInfo = it.next();
				System.out.println("[Main---DownService]-------failInfos");
				// Failed downloads are queued again: they get a new DownloadTime and then
				// DOWN_WAIT.
				mDB.updateContentRecord(cInfo.getProductGuid(),
						"DownloadTime", System.currentTimeMillis());
				mDB.updateContentRecord(cInfo.getProductGuid(), "Status",
						ContentInfo.DOWN_WAIT);
			}
		}
		if (wait_cInfos != null && !wait_cInfos.isEmpty()) {
			Iterator<ContentInfo> it = wait_cInfos.iterator();
			while (it.hasNext()) {
				ContentInfo cInfo = it.next();
				System.out.println("[Main---DownService]-------waitInfos");
				// Waiting items only get their DownloadTime reset to now.
				mDB.updateContentRecord(cInfo.getProductGuid(),
						"DownloadTime", System.currentTimeMillis());
			}
		}
		// The service is started with tag "6" only when nothing is DOWN_ING and at least one item
		// waits. The wait list is read again so it includes the failed items reset above.
		ArrayList<ContentInfo> ing_cInfos = mDB
				.getContentRecordByStatusAndIndustryCode(ContentInfo.DOWN_ING,
						ConfigInfo.getIndustryCode());
		if (ing_cInfos == null || ing_cInfos.isEmpty()) {
			wait_cInfos = mDB
					.getContentRecordByStatusAndIndustryCode(
							ContentInfo.DOWN_WAIT,
							ConfigInfo.getIndustryCode());
			if (wait_cInfos != null && !wait_cInfos.isEmpty()) {
				System.out
						.println("ing_cInfos is empty.  wait_cInfos is not empty.");
				Intent intent = new Intent();
				intent.putExtra("tag", "6");
				intent.setAction("com.quatetix.industryservice.DownloadService");
				intent.setPackage(getPackageName());
				startService(intent);
			}
		}
		// Builds the adapter from the list reloaded at the start of onResume.
		initListView();
		System.out.println(" Main-----> on Resume");
		// 定时运行
		timer = new Timer();
		// The first tick fires at once (delay 0), and then one fires every 3000 ms at a fixed
		// rate.
		timer.scheduleAtFixedRate(new MyTask(), 0, 3000);
		super.onResume();
	}

	/**
	 * Runs on the Timer's background thread. It only posts message 1 and leaves all view work to
	 * myHandler.
	 */
	private class MyTask extends TimerTask {
		@Override
		public void run() {
			Message myMessage = new Message();
			myMessage.what = 1;
			myHandler.sendMessage(myMessage);
		}
	}

	/**
	 * A Handler created with no Looper argument is tied to the thread that constructs the
	 * activity, the UI thread, so updateUI touches views there.
	 */
	private Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				// Ticks in edit mode are skipped, so a rebuild cannot reset the checkboxes
				// mid-selection.
				if (!bIsManager) {
					updateUI();
				}

				break;

			}
		}
	};

	/**
	 * Returns everything before the last "%". It returns null when sPath is null or has no "%".
	 */
	private String getParentDirectoryName(String sPath) {
		String sParentDirectoryName = null;
		if (sPath != null) {
			int iEnd = sPath.lastIndexOf("%");
			if (iEnd != -1)
				sParentDirectoryName = sPath.substring(0, iEnd);
		}
		return sParentDirectoryName;
	}

	// 手机返回键监听窗口
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In edit mode, Back only leaves edit mode. Otherwise it climbs one level, and at the top
		// level it finishes the activity. false is returned after super has already handled the
		// key.
		super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bIsManager) {
				bIsManager = false;
				btnDelete.setVisibility(View.GONE);
				btnCancel.setVisibility(View.GONE);
				btnSelectAll.setVisibility(View.GONE);
				btnEdit.setVisibility(View.VISIBLE);
				btnRefresh.setVisibility(View.VISIBLE);
				btnBack.setVisibility(View.VISIBLE);
				contentInfoList = mDB.getContentRecordByCat(
						ConfigInfo.getIndustryCode(), m_sCurrPath);
				initListView();
			} else {
				if (m_sCurrPath != null) {

					EReaderLog.log(TAG, EReaderLog.LOG_TRACE,
							"onKeyDown, m_sCurrPath:" + Main.this.m_sCurrPath);
					Main.this.m_sCurrPath = getParentDirectoryName(Main.this.m_sCurrPath);
					EReaderLog.log(TAG, EReaderLog.LOG_TRACE,
							"getParentDirectoryName return:" + Main.this.m_sCurrPath);
					contentInfoList = mDB.getContentRecordByCat(
							ConfigInfo.getIndustryCode(), m_sCurrPath);
					// As with the Back button, the navigation buttons stay visible until the top
					// level is reached.
					int shown = m_sCurrPath == null ? View.GONE : View.VISIBLE;
					btnEdit.setVisibility(shown);
					btnRefresh.setVisibility(shown);
					btnBack.setVisibility(shown);
					initListView();
				} else {
					finish();
				}
				System.out.println("press fanhui.");
			}
		}
		return false;
	}

	/**
	 * Reports an unfinished deleted item to the URL that ConfigInfo builds for the PLAT_FAIL
	 * status.
	 */
	class UDSThread extends Thread {
		private ContentInfo cInfo;

		public UDSThread(ContentInfo cInfo) {
			this.cInfo = cInfo;
		}

		@Override
		public void run() {
			super.run();
			String reponseUrl = ConfigInfo.getResUrl(cInfo, ContentInfo.PLAT_FAIL);
			System.out.println("the responseUrl is " + reponseUrl);
			try {
				URL rurl = new URL(reponseUrl);
				HttpURLConnection conRespon = (HttpURLConnection) rurl
						.openConnection();
				try {
					// getResponseCode sends the request and waits for the reply. The code is only
					// logged, and the connection is closed in the finally block either way.
					int responnum = conRespon.getResponseCode();

					System.out
							.println("the responseCode of the updateDownloadTask is  "
									+ responnum);
				} finally {
					conRespon.disconnect();
				}
			} catch (Exception e) {
				// Any network or URL error is only logged. The local delete has already happened
				// by then.
				e.printStackTrace();
				System.out
						.println("the responseCode of the updateDownloadTask --- Exception  ");
			}
		}
	}

	@Override
	protected void onStop() {
		System.out.println(" Main-----> on Stop");
		super.onStop();
	}

	@Override
	protected void onStart() {
		System.out.println(" Main-----> on Start");
		super.onStart();
	}

	/**
	 * Returns true only for MEDIA_MOUNTED. A read-only mount or a missing card returns false.
	 */
	private boolean availableMedia() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
}
