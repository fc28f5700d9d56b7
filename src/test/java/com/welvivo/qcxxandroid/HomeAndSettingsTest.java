/*
 * Robolectric tests for the home grid, the show search, the settings screen (update check, message
 * switches, logout) and the mall, gift and static screens, run against the shared web state and
 * the helpers inherited from StandInTest. Most tests log a fresh user in, build an activity, drive
 * it by clicks or direct handler calls, then check started intents, toasts, dialogs and preference
 * files. Tests that change web.appVersion or web.acLog put the old value back in a finally block,
 * because web is static and is read by every test in the class.
 */
package com.welvivo.qcxxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.welvivo.acxxandroid.jsonlistview.XListView;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.MainActivity;
import com.welvivo.qcxxandroid.base.NewDialog;
import com.welvivo.qcxxandroid.chat.MsgSettingActivity;
import com.welvivo.qcxxandroid.chat.SwitchButton;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeAndSettingsTest extends StandInTest {

	/**
	 * Registers a user under the given nick name and logs in with the fixed password "pw123",
	 * which the logout tests later expect to find remembered; returns the new number.
	 */
	private static String loggedIn(String nick) throws Exception {
		String number = registerUser(nick);
		logIn(number, "pw123");
		return number;
	}

	private static Intent started(Activity a, Class<?> expected) {
		// getNextStartedActivity takes the oldest started intent off the queue, so each call
		// checks exactly one start, in order; if nothing was started it returns null and the
		// getComponent call fails the test.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	private static WebView webView(Activity a) {
		// Assumes the activity's root view is the WebView itself, as the first child of the
		// content frame.
		return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static String asset(Activity a, String path) throws Exception {
		try (InputStream in = a.getAssets().open(path); Scanner s = new Scanner(in, "UTF-8")) {
			// The "\A" delimiter matches only at the start of input, so next() returns the whole
			// asset as one token; an empty asset would make next() throw.
			return s.useDelimiter("\\A").next();
		}
	}

	private static List<Map<String, Object>> ordersOf(String userId) {
		// Filters web.orders by owner, comparing through String.valueOf so that a numeric or a
		// string userId both match the registered number.
		List<Map<String, Object>> r = new ArrayList<>();
		for (Map<String, Object> o : web.orders) {
			if (userId.equals(String.valueOf(o.get("userId")))) {
				r.add(o);
			}
		}
		return r;
	}

	// Every home row opens its screen with the extras it needs; XmppService is started.
	@Test
	public void homeRowsOpenTheirScreens() throws Exception {
		String number = loggedIn("首页");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Creating MainActivity must start XmppService, and it has to be the first service
		// started.
		assertEquals(XmppService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
		// Walks the layout by position: content frame, its first child, that child's second child;
		// the first child of that holds the rows, one per expected class.
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		rows = (ViewGroup) rows.getChildAt(0);
		Class<?>[] expected = { ShowListActivity.class, ShowListActivity.class, ShowSearchDialog.class,
				ShiXiActivity.class, HotTopicActivity.class, AnswerActivity.class, NearActivity.class,
				MyClassActivityitem.class, ClasslActivityDepar.class, MyShowListActivity.class,
				MyZhiTiaoActivity.class, MyZhiTiaoActivity.class, MyDetailActivity.class, SettingActivity.class,
				ScorePlazaActivity.class, YouthGiftDetail.class, NearSchoolmateActivity.class, SXActivity.class,
				ZhifuActivity.class, HotTopicFabuActivity.class };
		// The row count is checked first so that a missing or extra row fails here instead of
		// misaligning the click loop.
		assertEquals(expected.length, rows.getChildCount());
		List<Intent> out = new ArrayList<>();
		for (int i = 0; i < expected.length; i++) {
			assertTrue(rows.getChildAt(i).performClick());
			// Each click is checked right away, so out.get(i) is the intent of row i; the index
			// checks below rely on that order.
			out.add(started(main, expected[i]));
		}
		// Rows 0 and 1 both open ShowListActivity and differ only in orderBy, 0 and 1.
		assertEquals(0, out.get(0).getIntExtra("orderBy", -1));
		assertEquals(1, out.get(1).getIntExtra("orderBy", -1));
		// Row 9, MyShowListActivity, carries the logged-in user's id, nick name, school text and
		// the head image stored in BaseActivity.sp.
		Intent space = out.get(9);
		assertEquals(number, space.getStringExtra("id"));
		assertEquals("首页", space.getStringExtra("nickName"));
		assertTrue(space.getStringExtra("schoolName").contains("2014级"));
		assertEquals(BaseActivity.sp.getString("userHeadImgUrl", "?"), space.getStringExtra("headImg"));
		// Rows 10 and 11 open MyZhiTiaoActivity on tab 0 and tab 1; row 12 opens MyDetailActivity
		// with no id, and row 19 opens HotTopicFabuActivity with topic type 2.
		assertEquals(0, out.get(10).getIntExtra("tabHostValue", -1));
		assertEquals(1, out.get(11).getIntExtra("tabHostValue", -1));
		assertNull(out.get(12).getStringExtra("id"));
		assertEquals(2, out.get(19).getIntExtra("topicType", -1));
	}

	// The search dialog's result is stored for ShowListActivity; cancel opens nothing.
	@Test
	public void homeSearchStoresFiltersAndCancelDoesNothing() throws Exception {
		loggedIn("搜索");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The same request intent serves both dialog runs below; receiveResult hands each dialog's
		// result code and data to MainActivity as the answer to that request.
		main.searchShows(null);
		Intent ask = started(main, ShowSearchDialog.class);
		ShowSearchDialog cancel = open(ShowSearchDialog.class, ask);
		click(cancel, R.id.cancle);
		shadowOf(main).receiveResult(ask, shadowOf(cancel).getResultCode(), shadowOf(cancel).getResultIntent());
		// After cancel nothing is started and the "search" flag stays false, so no filters were
		// stored.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(BaseActivity.sp.getBoolean("search", false));

		ShowSearchDialog dialog = open(ShowSearchDialog.class, ask);
		((TextView) dialog.findViewById(R.id.editText)).setText("找秀秀");
		// Choosing man and show1 must store pubSex 1 and subType 1, with the typed text as
		// searchText.
		dialog.findViewById(R.id.man).performClick();
		dialog.findViewById(R.id.show1).performClick();
		click(dialog, R.id.ok);
		shadowOf(main).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// A confirmed search opens ShowListActivity with orderBy 0.
		assertEquals(0, started(main, ShowListActivity.class).getIntExtra("orderBy", -1));
		assertTrue(BaseActivity.sp.getBoolean("search", false));
		assertEquals(1, BaseActivity.sp.getInt("pubSex", -1));
		assertEquals(1, BaseActivity.sp.getInt("subType", -1));
		assertEquals("找秀秀", BaseActivity.sp.getString("searchText", ""));
	}

	// The server's newer app version brings up the UpdateManager dialog naming it; 立即更新
	// downloads the package from the server and opens the installer on the downloaded file.
	@Test
	public void settingsUpdateCheckOffersNewerVersion() throws Exception {
		loggedIn("更新");
		startXmppService();
		// The device's package installer, as Android has it.
		ComponentName installer = new ComponentName("com.android.packageinstaller",
				"com.android.packageinstaller.PackageInstallerActivity");
		// The filter matches a VIEW intent on a file: URI with the APK MIME type, the same action
		// and type checked on the install intent at the end; adding it to the shadow package
		// manager gives such an intent an activity that handles it.
		IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW);
		apk.addCategory(Intent.CATEGORY_DEFAULT);
		apk.addDataScheme("file");
		apk.addDataType("application/vnd.android.package-archive");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installer);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installer, apk);
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The check does not finish on the test thread, so the dialog is polled for instead of
		// read at once.
		s.updateMessage(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The dialog message must name the server's version, web.appVersion "name".
		assertTrue(shadowOf(d).getMessage().toString().contains(String.valueOf(web.appVersion.get("name"))));
		assertTrue(d.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
		// The positive button starts the download; the install intent appears only once it has
		// finished, hence the wait.
		Intent install = waitForStarted(s);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent's file: URI points at the downloaded file; finding "qcxx-1.1.apk" in
		// its bytes shows it holds what the server sent.
		File downloaded = new File(install.getData().getPath());
		assertTrue(new String(Files.readAllBytes(downloaded.toPath()), "UTF-8").contains("qcxx-1.1.apk"));
	}

	// No newer version at the server -> "已是最新版本", no dialog.
	@Test
	public void settingsUpdateCheckWhenCurrent() throws Exception {
		loggedIn("最新");
		startXmppService();
		// Lowers the server's version code to 1 so the app is not behind; the old value is kept
		// for the finally block.
		Object code = web.appVersion.get("code");
		web.appVersion.put("code", 1);
		try {
			SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
			s.updateMessage(null);
			waitForToast("已是最新版本");
			// Only the toast may appear: no alert dialog at all was shown.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			web.appVersion.put("code", code);
		}
	}

	// Message switches write "settingFile" and come back on reopening; account screen opens and closes.
	@Test
	public void settingsSwitchesPersist() throws Exception {
		loggedIn("开关");
		startXmppService();
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.newMessage(null);
		Intent i = started(s, MsgSettingActivity.class);
		MsgSettingActivity m = open(MsgSettingActivity.class, i);
		// The switches are read back from the "settingFile" preferences, opened in mode 0
		// (private).
		SharedPreferences prefs = m.getSharedPreferences("settingFile", 0);
		int[] ids = { R.id.msg_voice_switch, R.id.msg_vi_switch, R.id.zhitiao_switch };
		String[] keys = { "soundFlag", "vibrateFlag", "zhiTiaoFlag" };
		// Default state per switch: sound on, vibrate off, note on. Each click must flip the
		// switch and write the opposite value under its key; the default passed to getBoolean
		// equals the old value, so a key that was never written fails.
		boolean[] defaults = { true, false, true };
		for (int k = 0; k < 3; k++) {
			assertEquals(defaults[k], ((SwitchButton) m.findViewById(ids[k])).isChecked());
			m.findViewById(ids[k]).performClick();
			assertEquals(!defaults[k], prefs.getBoolean(keys[k], defaults[k]));
		}
		// A second instance built from the same intent must show the flipped states, so they were
		// read from the file and not kept in memory.
		MsgSettingActivity again = open(MsgSettingActivity.class, i);
		for (int k = 0; k < 3; k++) {
			assertEquals(!defaults[k], ((SwitchButton) again.findViewById(ids[k])).isChecked());
		}
		s.zhanghao(null);
		ZhanghaoActivity z = open(ZhanghaoActivity.class, started(s, ZhanghaoActivity.class));
		// backClick on the account screen must finish it.
		z.backClick(null);
		assertTrue(z.isFinishing());
	}

	private static SettingActivity answerLogout(XmppService service, int button) {
		// Waits for the XMPP connection first, so that isConnected afterwards reflects only the
		// dialog's answer.
		waitFor(service::isConnected);
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The back button asks for confirmation through NewDialog instead of leaving at once; the
		// chosen button's result is then delivered back to the settings screen.
		click(s, R.id.backer);
		Intent ask = started(s, NewDialog.class);
		NewDialog d = open(NewDialog.class, ask);
		assertEquals("确认退出?", text(d, R.id.msg));
		click(d, button);
		shadowOf(s).receiveResult(ask, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		return s;
	}

	// Confirmed logout clears prefs, keeps the number, logs out of XMPP, opens LoginActivity.
	@Test
	public void settingsLogout() throws Exception {
		String number = loggedIn("退出");
		XmppService service = startXmppService();
		SettingActivity s = answerLogout(service, R.id.txt_enter);
		// Logout empties BaseActivity.sp entirely, while remsp keeps the number and "pw123" for
		// the next login.
		assertTrue(BaseActivity.sp.getAll().isEmpty());
		assertEquals(number, BaseActivity.remsp.getString("number", ""));
		assertEquals("pw123", BaseActivity.remsp.getString("pWord", ""));
		// The XMPP connection is closed, LoginActivity is the next start and the settings screen
		// finishes.
		assertFalse(service.isConnected());
		started(s, LoginActivity.class);
		assertTrue(s.isFinishing());
	}

	// Cancelling the logout dialog keeps the session.
	@Test
	public void settingsLogoutCancelledKeepsSession() throws Exception {
		String number = loggedIn("留下");
		XmppService service = startXmppService();
		SettingActivity s = answerLogout(service, R.id.txt_exit);
		// Cancel keeps userId in sp and the connection up; nothing starts and the screen stays
		// open.
		assertEquals(number, BaseActivity.sp.getString("userId", ""));
		assertTrue(service.isConnected());
		assertNull(shadowOf(s).getNextStartedActivity());
		assertFalse(s.isFinishing());
		// Loginout closes the connection this test left open, as the confirmed path would have
		// done.
		service.Loginout();
	}

	// The mall page loads from assets with the "cl" bridge; getUserInfo gives id and nick name.
	@Test
	public void mallPageLoadsFromAssets() throws Exception {
		String number = loggedIn("商城");
		ScorePlazaActivity a = Robolectric.buildActivity(ScorePlazaActivity.class).setup().get();
		WebView v = webView(a);
		// The page loads straight from the APK assets, and the asset itself calls cl.buy(, so the
		// page and the "cl" interface name agree.
		assertEquals("file:///android_asset/www/plaza-index.html", shadowOf(v).getLastLoadedUrl());
		assertTrue(asset(a, "www/plaza-index.html").contains("cl.buy("));
		// The activity registers itself as the bridge object.
		assertSame(a, shadowOf(v).getJavascriptInterface("cl"));
		// getUserInfo joins user id and nick name with a comma: the number, then ",商城".
		assertEquals(number + ",商城", a.getUserInfo());
	}

	// Buy records the order and calls the page's buyBack().
	@Test
	public void mallBuyRecordsOrder() throws Exception {
		String number = loggedIn("买家");
		ScorePlazaActivity a = Robolectric.buildActivity(ScorePlazaActivity.class).setup().get();
		// The address contains the number so that this order can be told apart from other users'
		// orders in the shared web.orders.
		String address = "宿舍" + number;
		// Called directly, as the page's cl.buy would; the order request completes in the
		// background, so the toast is awaited.
		a.buy(address, "2", "300", "1");
		waitForToast("下单成功");
		List<Map<String, Object>> mine = ordersOf(number);
		assertEquals(1, mine.size());
		assertEquals(address, mine.get(0).get("address"));
		assertEquals("2", String.valueOf(mine.get(0).get("goodsId")));
		assertEquals("买家", mine.get(0).get("userName"));
		// On success the activity calls back into the page by loading the buyBack() javascript
		// URL.
		assertEquals("javascript:buyBack()", shadowOf(webView(a)).getLastLoadedUrl());
	}

	// The server refuses an order without address -> "系统繁忙", no buyBack.
	@Test
	public void mallRefusedOrder() throws Exception {
		String number = loggedIn("空址");
		ScorePlazaActivity a = Robolectric.buildActivity(ScorePlazaActivity.class).setup().get();
		// An address of blanks only; the server refuses it, so no order is stored for this user
		// and buyBack is never loaded.
		a.buy("  ", "1", "100", "1");
		waitForToast("系统繁忙，请稍候再试");
		assertTrue(ordersOf(number).isEmpty());
		assertNotEquals("javascript:buyBack()", shadowOf(webView(a)).getLastLoadedUrl());
	}

	// Winners count and masked numbers from acLogList.
	@Test
	public void giftWinnersMasked() {
		List<String> ids = new ArrayList<>();
		// Winners are the web.acLog entries with acId "0", in log order; the grid must list them
		// in that same order.
		for (Map<String, Object> l : web.acLog) {
			if ("0".equals(String.valueOf(l.get("acId")))) {
				ids.add(String.valueOf(l.get("userId")));
			}
		}
		YouthGiftDetail g = Robolectric.buildActivity(YouthGiftDetail.class).setup().get();
		// The header shows the count, e.g. "获奖名单（3）" for three winners; waiting on it also waits
		// for the list to load.
		waitFor(() -> text(g, R.id.textNum).equals("获奖名单（" + ids.size() + "）"));
		GridView grid = (GridView) g.findViewById(R.id.gridView);
		assertEquals(ids.size(), grid.getAdapter().getCount());
		for (int i = 0; i < ids.size(); i++) {
			TextView t = (TextView) grid.getAdapter().getView(i, null, grid);
			String id = ids.get(i);
			// Keeps the first three and last four characters of an eleven-digit number with four
			// stars between: 13812345678 becomes 138****5678. substring(7) throws for an id
			// shorter than seven characters, so this formula only fits full numbers.
			assertEquals(id.substring(0, 3) + "****" + id.substring(7), t.getText().toString());
		}
		// Requires 13812345678 among the winners; otherwise indexOf gives -1 and the view lookup
		// fails.
		assertEquals("138****5678", ((TextView) grid.getAdapter().getView(ids.indexOf("13812345678"), null, grid)).getText().toString());
	}

	// A winner whose id is shorter than seven characters is masked too.
	@Test
	public void shortGiftWinnerIdMasked() {
		Map<String, Object> entry = Map.<String, Object>of("acId", "0", "userId", "10086");
		// Added last, the entry is the grid's last item; removing it in finally keeps
		// giftWinnersMasked's formula from meeting a short id.
		web.acLog.add(entry);
		try {
			YouthGiftDetail g = Robolectric.buildActivity(YouthGiftDetail.class).setup().get();
			GridView grid = (GridView) g.findViewById(R.id.gridView);
			waitFor(() -> grid.getAdapter() != null);
			int last = grid.getAdapter().getCount() - 1;
			// The five-character id 10086 keeps its first three characters and gets four stars,
			// with nothing after them.
			assertEquals("100****", ((TextView) grid.getAdapter().getView(last, null, grid)).getText().toString());
		} finally {
			web.acLog.remove(entry);
		}
	}

	// Agreement page from assets, highlighted payment text, SX and nearby-schoolmate layouts.
	@Test
	public void staticScreens() throws Exception {
		AgreementActivity ag = Robolectric.buildActivity(AgreementActivity.class).setup().get();
		assertEquals("file:///android_asset/txthtml.html", shadowOf((WebView) ag.findViewById(R.id.txthtml)).getLastLoadedUrl());
		assertTrue(asset(ag, "txthtml.html").contains("用户协议"));

		ZhifuActivity z = Robolectric.buildActivity(ZhifuActivity.class).setup().get();
		// The payment text must carry exactly one red background span, covering exactly "支付宝协议".
		Spanned s = (Spanned) ((TextView) z.findViewById(R.id.txt)).getText();
		BackgroundColorSpan[] spans = s.getSpans(0, s.length(), BackgroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(Color.RED, spans[0].getBackgroundColor());
		assertEquals("支付宝协议", s.subSequence(s.getSpanStart(spans[0]), s.getSpanEnd(spans[0])).toString());

		NearSchoolmateActivity n = Robolectric.buildActivity(NearSchoolmateActivity.class).setup().get();
		assertTrue(n.findViewById(R.id.listView) instanceof XListView);

		SXActivity sx = Robolectric.buildActivity(SXActivity.class).setup().get();
		// The first child of SXActivity's root layout is a "返回" text view whose click finishes the
		// activity.
		View back = ((ViewGroup) ((ViewGroup) sx.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("返回", ((TextView) back).getText().toString());
		assertTrue(back.performClick());
		assertTrue(sx.isFinishing());
	}
}
