package com.fendenia.nurse;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Message;
import android.view.View;

import com.fendenia.network.AsyncUpdateTask;
import com.fendenia.network.DownloadService;
import com.fendenia.utils.CommonUtils;
import com.fendenia.utils.MessageDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestBase {

	private Activity openSettings() throws Exception {
		login();
		run("tap \"以后再说\"", "tap tabs:2", "tap personal_setting");
		return phone.top();
	}

	@Test
	public void showsTheVersionAndCleansTheCache() throws Exception {
		File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "page.html");
		FileOutputStream out = new FileOutputStream(cached);
		out.write(new byte[4096]);
		out.close();
		openSettings();
		assertEquals("当前版本  1.0", text("setting_curver"));
		assertNotEquals("0 KB", text("setting_cache"));
		run("tap \"清除缓存\"");
		assertEquals("0 KB", text("setting_cache"));
		assertFalse(cached.exists());
	}

	@Test
	public void sharesThroughThePickedPlatform() throws Exception {
		openSettings();
		run("tap \"邀请好友\"", "tap \"微信\"");
		assertTrue(reported().contains("toast: 分享成功"));
	}

	@Test
	public void sendsSuggestionsAndShowsAboutUs() throws Exception {
		openSettings();
		run("tap \"意见反馈\"", "tap bt_suggestion_submit");
		assertTrue(reported().contains("toast: 请输入您的批评与建议"));
		run("type et_suggestion_input 排班提醒很好用", "tap bt_suggestion_submit");
		assertTrue(reported().contains("toast: 感谢您的宝贵意见"));
		assertEquals("1001: 排班提醒很好用", phone.server.suggestions.get(0));
		run("back", "tap \"关于我们\"");
		assertTrue(phone.top() instanceof AboutUsActivity);
		assertEquals("关于我们", text("tv_top_title"));
	}

	@Test
	public void downloadsTheNewerPackageAndHandsItToTheInstaller() throws Exception {
		Activity settings = openSettings();
		File apk = new File(CommonUtils.getAbsolutePackagePath(), "ttpeihu_Update.apk");
		signAs(settings, apk, "0a0b", "0a0b");
		run("tap \"检查更新\"");
		assertEquals("1.1 版：日程提交更稳定，修复若干问题。", text("tv_dialog_message"));
		run("tap \"立即更新\"");
		assertEquals(phone.server.getUrl() + "/files/update.apk", CommonUtils.getPreferenceString("packageUrl", null));
		assertTrue(settleUntil("leaves the app").contains("leaves the app: android.intent.action.VIEW file://" + apk));
		assertEquals(new File("stubs/server/files/update.apk").length(), apk.length());
	}

	@Test
	public void aDownloadCutOffMidwayClearsItsNotificationAndSaysSo() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try (Socket socket = server.accept()) {
					socket.getInputStream().read(new byte[4096]);
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n".getBytes());
					socket.getOutputStream().write(new byte[3000]);
				} catch (IOException e) {
				}
			}
		}.start();
		CommonUtils.putPreferenceValue("packageUrl", "http://localhost:" + server.getLocalPort() + "/update.apk");
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		DownloadService.DownloadBinder binder = (DownloadService.DownloadBinder) service.onBind(null);
		binder.start();
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		String log = settleUntil("toast");
		server.close();
		assertTrue(log.contains("toast: 下载失败"));
		assertEquals(0, shadowOf(notifications).size());
		assertTrue(binder.isCanceled());
	}

	/** What the phone reports while the download thread runs, up to the first report holding the text (5 s at most). */
	private String settleUntil(String text) throws InterruptedException {
		String log = reported();
		for (int i = 0; i < 100 && !log.contains(text); i++) {
			Thread.sleep(50);
			phone.settle();
			log += reported();
		}
		return log;
	}

	/** The installed app's and the archive's signing certificates, as the package manager reports them. */
	private void signAs(Context context, File apk, String installed, String archived) {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] { new Signature(installed) };
		PackageInfo archive = new PackageInfo();
		archive.packageName = context.getPackageName();
		archive.signatures = new Signature[] { new Signature(archived) };
		shadowOf(context.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
	}

	@Test
	public void updateCheckSaysNewestOnlyWhenAsked() throws Exception {
		Activity settings = openSettings();
		shadowOf(settings.getPackageManager()).getInternalMutablePackageInfo(settings.getPackageName()).versionCode = 2;
		reported();
		new AsyncUpdateTask(settings).execute(0);
		phone.settle();
		assertFalse(reported().contains("toast"));
		run("tap \"检查更新\"");
		assertTrue(reported().contains("toast: 当前已是最新版本"));
	}

	@Test
	public void installsOnlyAPackageSignedAsThisApp() throws Exception {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		File apk = new File(CommonUtils.getAbsolutePackagePath(), "ttpeihu_Update.apk");
		for (String signature : new String[] { "0a0b", "0c0d" }) {
			new FileOutputStream(apk).close();
			signAs(service, apk, "0a0b", signature);
			Message install = new Message();
			install.what = DownloadService.DOWNLOAD_INSTALL;
			service.handleMessage(install);
		}
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("file://" + apk, intent.getDataString());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(apk.exists());
	}

	@Test
	public void dialogButtonsCloseItAndRunTheirListener() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MessageDialog dialog = new MessageDialog(activity, "标题", "内容");
		final View[] clicked = new View[1];
		dialog.setPositiveButton("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clicked[0] = v;
			}
		});
		dialog.setNegativeButton("取消", null);
		dialog.show();
		dialog.findViewById(R.id.btn_negative).performClick();
		assertFalse(dialog.isShowing());
		assertNull(clicked[0]);
		dialog.show();
		dialog.findViewById(R.id.btn_positive).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(R.id.btn_positive, clicked[0].getId());
	}

	@Test
	public void exitClosesEveryScreen() throws Exception {
		Activity main = login();
		run("tap \"以后再说\"", "tap tabs:2", "tap personal_setting");
		Activity settings = phone.top();
		Phone.catchExit();
		try {
			run("tap \"退出\"");
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(phone.exited);
		assertTrue(main.isFinishing());
		assertTrue(settings.isFinishing());
	}
}
