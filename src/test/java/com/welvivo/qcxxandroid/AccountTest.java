/*
 * Robolectric tests that drive the account screens end to end: first-run catalog sync in
 * StartActivity, login, registration with school picking, and password reset by SMS code. Each
 * test builds real activities, types into their fields and calls their button methods. It then
 * waits through inherited helpers such as waitForStarted and waitForToast. Finally it checks
 * shared preferences, the local SchoolBean table, and the user and SMS records held by the base
 * class's web object. Tests that change web.replies or Globals.serverUrl alter static state shared
 * with other tests.
 */
package com.welvivo.qcxxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.j256.ormlite.dao.Dao;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.MainActivity;
import com.welvivo.qcxxandroid.bean.SchoolBean;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.DataHelper;
import com.welvivo.qcxxandroid.util.Globals;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends StandInTest {

	/**
	 * Goes through DataHelper's shared instance, so rows written here are the same ones the
	 * activities read.
	 */
	private static Dao<SchoolBean, Integer> schools() {
		return DataHelper.getInstance(RuntimeEnvironment.getApplication()).getSchoolDAO();
	}

	/**
	 * Inserts one row that is not in the server catalog, so tests can tell a reload (row gone)
	 * from a kept table (row still there).
	 */
	private static void putOldSchoolRow() throws Exception {
		SchoolBean old = new SchoolBean();
		old.setCdname("旧学校");
		old.setCdType(1);
		schools().create(old);
	}

	/**
	 * Used as the sign that start-up sync has finished; the saved-login and server-down tests
	 * expect it to stay hidden.
	 */
	private static boolean welcomeShown(StartActivity a) {
		return a.findViewById(R.id.welcome).getVisibility() == View.VISIBLE;
	}

	/**
	 * Returns only once the welcome view is visible, so callers start from a finished sync.
	 */
	private static StartActivity startSynced() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitFor(() -> welcomeShown(start));
		return start;
	}

	private static void assertStarted(Class<?> type, Intent intent) {
		// Compares only the component class name, not extras or flags.
		assertEquals(type.getName(), intent.getComponent().getClassName());
	}

	private static void type(android.app.Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Clicks the list row showing that name, as the user taps it. */
	private static void pick(ListView list, String name) {
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Builds a fresh row view for each position, matches the name stored at index 1 of its
			// String[] tag, and clicks that row with the adapter's own id.
			View row = ad.getView(i, null, list);
			if (name.equals(((String[]) row.getTag())[1])) {
				list.performItemClick(row, i, ad.getItemId(i));
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static String lastSmsCode(String tel) {
		String code = null;
		for (Map<String, Object> m : web.sms) {
			// Scans every recorded SMS, so the last code sent to that number wins; null means none
			// was sent.
			if (tel.equals(m.get("tel"))) {
				code = String.valueOf(m.get("param"));
			}
		}
		return code;
	}

	/**
	 * Opens FindActivity, requests a code for the number and returns the NextFindActivity built
	 * from the intent it started.
	 */
	private static NextFindActivity sendCode(String number) {
		FindActivity find = Robolectric.buildActivity(FindActivity.class).setup().get();
		type(find, R.id.photoedt, number);
		click(find, R.id.find);
		Intent next = waitForStarted(find);
		assertStarted(NextFindActivity.class, next);
		return open(NextFindActivity.class, next);
	}

	// A newer catalog version replaces the local SchoolBean rows, stores the version, shows welcome.
	@Test
	public void firstRunLoadsNewerCatalog() throws Exception {
		putOldSchoolRow();
		// Storing the server version minus one makes the local catalog look outdated, which forces
		// the reload.
		BaseActivity.remedit.putInt("dataBaseVersion", web.dataBaseVersion - 1).commit();
		StartActivity start = startSynced();
		assertEquals(web.catalog.size(), schools().countOf());
		assertTrue(schools().queryForEq("cdname", "旧学校").isEmpty());
		assertEquals(web.dataBaseVersion, BaseActivity.remsp.getInt("dataBaseVersion", 0));
		// Nothing is started: without a saved login the screen stays on welcome.
		assertNull(shadowOf(start).peekNextStartedActivity());
	}

	// The same version shows welcome and keeps the local rows.
	@Test
	public void sameVersionShowsWelcomeWithoutReload() throws Exception {
		putOldSchoolRow();
		BaseActivity.remedit.putInt("dataBaseVersion", web.dataBaseVersion).commit();
		startSynced();
		// Only the planted row remains, showing the table was not reloaded.
		assertEquals(1, schools().countOf());
	}

	// Saved number and password go straight to MainActivity, no catalog check.
	@Test
	public void savedLoginOpensMain() throws Exception {
		// A saved number and password take the login path; dataBaseVersion staying 0 shows the
		// catalog check never ran.
		BaseActivity.editor.putString("number", newNumber()).putString("pWord", "pw123").commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertStarted(MainActivity.class, waitForStarted(start));
		assertFalse(welcomeShown(start));
		assertEquals(0, BaseActivity.remsp.getInt("dataBaseVersion", 0));
	}

	// Server down gives the busy toast and no welcome.
	@Test
	public void serverDownShowsBusyToast() throws Exception {
		int port;
		// Binding port 0 picks a free port, and closing it right away leaves nothing listening
		// there, so the request fails with a refused connection.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Globals.serverUrl = "http://127.0.0.1:" + port + "/wechat";
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		waitForToast("服务繁忙，请稍后再试");
		assertFalse(welcomeShown(start));
	}

	// A malformed version or catalog reply gives the busy toast; the failed reload keeps old rows and version.
	@Test
	public void malformedRepliesShowBusyToast() throws Exception {
		putOldSchoolRow();
		BaseActivity.remedit.putInt("dataBaseVersion", web.dataBaseVersion - 1).commit();
		try {
			// The first round breaks the version reply. The second round, after clearing it,
			// breaks only the catalog reply, so the version check passes and the reload fails.
			web.replies.put("getCurrVersion", "[{\"returnStr\":\"false\"}]");
			Robolectric.buildActivity(StartActivity.class).setup();
			waitForToast("服务繁忙，请稍后再试");
			web.replies.clear();
			ShadowToast.reset();
			web.replies.put("listCommonData", "[{\"cdId\":\"1\"}]");
			StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
			waitForToast("服务繁忙，请稍后再试");
			// The loading view is hidden again after the failure, and the planted row and old
			// version survive.
			assertEquals(View.GONE, start.findViewById(R.id.loadLin).getVisibility());
			assertEquals(1, schools().countOf());
			assertEquals(web.dataBaseVersion - 1, BaseActivity.remsp.getInt("dataBaseVersion", 0));
		} finally {
			// Clearing in finally keeps the broken replies from leaking into later tests.
			web.replies.clear();
		}
	}

	// Welcome -> login fills prefs from the server's user, opens MainActivity, XMPP logs in.
	@Test
	public void loginFillsPrefsAndXmppConnects() throws Exception {
		String number = registerUser("登录甲");
		StartActivity start = startSynced();
		// Button methods are called directly with a null view; StartActivity finishes itself when
		// it moves to login.
		start.toLogin(null);
		Intent toLogin = waitForStarted(start);
		assertStarted(LoginActivity.class, toLogin);
		assertTrue(start.isFinishing());
		LoginActivity login = open(LoginActivity.class, toLogin);
		type(login, R.id.phoneNum, number);
		type(login, R.id.passWord, "pw123");
		login.login(null);
		assertStarted(MainActivity.class, waitForStarted(login));
		String[][] want = { { "userId", number }, { "phoneNum", number }, { "pWord", "pw123" },
				{ "nickName", "登录甲" }, { "myschool", "101" }, { "mySchoolName", "华中科技大学" },
				{ "myschoolCity", "10" }, { "myprof", "10101-2" }, { "myProfName", "计算机科学与技术" },
				{ "myinSchool", "2014" }, { "classes", "" }, { "classesId", "" } };
		// Each pair holds a key and its expected value; the key also serves as the assertion
		// message.
		for (String[] kv : want) {
			assertEquals(kv[0], kv[1], BaseActivity.sp.getString(kv[0], null));
		}
		// The service reads userId and pWord from the preferences just filled, so it logs in with
		// the same account; Loginout afterwards closes that connection.
		XmppService service = startXmppService();
		waitFor(service::isConnected);
		service.Loginout();
	}

	// A wrong password is refused, nothing stored, no MainActivity.
	@Test
	public void wrongPasswordRefused() throws Exception {
		String number = registerUser("登录乙");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.phoneNum, number);
		type(login, R.id.passWord, "wrong");
		login.login(null);
		waitForToast("手机号或密码错误");
		assertNull(shadowOf(login).peekNextStartedActivity());
		// userId staying empty shows that a refused login writes nothing to preferences.
		assertEquals("", BaseActivity.sp.getString("userId", ""));
	}

	// Welcome -> register with school and major picked in DeteShooleActivity, then log in.
	@Test
	public void registerWithPickedSchoolThenLogIn() throws Exception {
		StartActivity start = startSynced();
		start.toRegdit(null);
		Intent toReg = waitForStarted(start);
		assertStarted(RegditActivity.class, toReg);
		RegditActivity reg = open(RegditActivity.class, toReg);
		reg.agreement(null);
		Intent toAgree = waitForStarted(reg);
		assertStarted(AgreementActivity.class, toAgree);
		WebView page = open(AgreementActivity.class, toAgree).findViewById(R.id.txthtml);
		// The agreement page loads a bundled asset rather than a server page.
		assertEquals("file:///android_asset/txthtml.html", shadowOf(page).getLastLoadedUrl());

		reg.choseSchool(null);
		Intent toDete = waitForStarted(reg);
		DeteShooleActivity dete = open(DeteShooleActivity.class, toDete);
		ListView list = dete.findViewById(R.id.country_lvcountry);
		type(dete, R.id.school, "华中");
		// Typing a prefix filters the list to matching schools; picking one replaces the rows with
		// its majors.
		assertEquals(1, list.getAdapter().getCount());
		pick(list, "华中科技大学");
		assertEquals(3, list.getAdapter().getCount());
		pick(list, "计算机科学与技术");
		dete.next(null);
		// 101 is the result code DeteShooleActivity returns on Next, and RegditActivity receives
		// it below.
		assertEquals(101, shadowOf(dete).getResultCode());
		Intent result = shadowOf(dete).getResultIntent();
		assertEquals("华中科技大学", result.getStringExtra("xx"));
		assertEquals("计算机科学与技术", result.getStringExtra("zy"));
		assertEquals("101", BaseActivity.sp.getString("xxid", ""));
		assertEquals("10101-2", BaseActivity.sp.getString("zyid", ""));
		// Delivers the result to RegditActivity by hand, as the system would after
		// DeteShooleActivity finishes.
		shadowOf(reg).receiveResult(toDete, 101, result);
		assertEquals("华中科技大学 计算机科学与技术", text(reg, R.id.school_name));

		String number = newNumber();
		type(reg, R.id.phoneNum, number);
		type(reg, R.id.passWord, "reg789");
		type(reg, R.id.nickname, "新同学");
		((RadioGroup) reg.findViewById(R.id.sexChose)).check(R.id.women);
		type(reg, R.id.txt_inschool, "2015");
		reg.regdit(null);
		Intent toLogin = waitForStarted(reg);
		assertStarted(LoginActivity.class, toLogin);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		// Checking the women button stores sex 0 on the server.
		assertEquals(0, ((Number) web.user(number).get("sex")).intValue());

		LoginActivity login = open(LoginActivity.class, toLogin);
		// The registered number arrives prefilled, and login is then called without typing either
		// field.
		assertEquals(number, text(login, R.id.phoneNum));
		login.login(null);
		assertStarted(MainActivity.class, waitForStarted(login));
		assertEquals("101", BaseActivity.sp.getString("myschool", ""));
		assertEquals("10101-2", BaseActivity.sp.getString("myprof", ""));
		assertEquals("2015", BaseActivity.sp.getString("myinSchool", ""));
	}

	// Next (and register) without a school -> "请选择学校", nothing returned or sent.
	@Test
	public void nextWithoutSchoolRefused() throws Exception {
		startSynced();
		RegditActivity reg = Robolectric.buildActivity(RegditActivity.class).setup().get();
		reg.choseSchool(null);
		DeteShooleActivity dete = open(DeteShooleActivity.class, waitForStarted(reg));
		// Next with nothing picked keeps the picker open; register then refuses for the same
		// reason, and the number never reaches the server.
		dete.next(null);
		assertEquals("请选择学校", ShadowToast.getTextOfLatestToast());
		assertFalse(dete.isFinishing());
		String number = newNumber();
		type(reg, R.id.phoneNum, number);
		type(reg, R.id.passWord, "pw123");
		type(reg, R.id.nickname, "无校");
		((RadioGroup) reg.findViewById(R.id.sexChose)).check(R.id.man);
		type(reg, R.id.txt_inschool, "2014");
		reg.regdit(null);
		assertEquals("请选择学校", ShadowToast.getTextOfLatestToast());
		assertNull(web.user(number));
	}

	// The prefix lists schools only; a school without majors gets Next at once and id city+school+"-1".
	@Test
	public void schoolWithoutMajorsGetsFallbackMajorId() throws Exception {
		startSynced();
		// Empty xx and zy extras start the picker with no earlier choice.
		Intent in = new Intent().putExtra("xx", "").putExtra("zy", "");
		DeteShooleActivity dete = open(DeteShooleActivity.class, in);
		ListView list = dete.findViewById(R.id.country_lvcountry);
		type(dete, R.id.school, "武汉");
		// The prefix matches two schools, and Next stays hidden until a school without majors is
		// picked.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, dete.findViewById(R.id.next).getVisibility());
		pick(list, "武汉理工大学");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, dete.findViewById(R.id.next).getVisibility());
		dete.next(null);
		assertEquals(101, shadowOf(dete).getResultCode());
		assertEquals("103", BaseActivity.sp.getString("xxid", ""));
		// The fallback major id joins city, school and "-1": "10" + "103" + "-1" gives "10103-1".
		assertEquals("10103-1", BaseActivity.sp.getString("zyid", ""));
	}

	// A taken number is refused by the server; a nick name over 6 Chinese characters by the screen.
	@Test
	public void registerRefusesTakenNumberAndLongNick() throws Exception {
		String taken = registerUser("已注册");
		RegditActivity reg = Robolectric.buildActivity(RegditActivity.class).setup().get();
		reg.choseSchool(null);
		shadowOf(reg).receiveResult(waitForStarted(reg), 101,
				new Intent().putExtra("xx", "华中科技大学").putExtra("zy", "软件工程"));
		type(reg, R.id.phoneNum, taken);
		type(reg, R.id.passWord, "other1");
		type(reg, R.id.nickname, "七个汉字的昵称");
		((RadioGroup) reg.findViewById(R.id.sexChose)).check(R.id.man);
		type(reg, R.id.txt_inschool, "2014");
		reg.regdit(null);
		// The seven-character nick is refused on the screen before any request; the six-character
		// one reaches the server, which refuses the taken number.
		assertEquals("昵称不能大于6个汉字长度", ShadowToast.getTextOfLatestToast());
		type(reg, R.id.nickname, "六个汉字昵称");
		reg.regdit(null);
		waitForToast("该手机号已注册");
		// The existing user's password is unchanged, so the refused registration overwrote
		// nothing.
		assertEquals("pw123", web.user(taken).get("passWord"));
		assertNull(shadowOf(reg).peekNextStartedActivity());
	}

	// The SMS code reaches the stand-in; right code + new password -> login works with it.
	@Test
	public void resetPasswordThenLogIn() throws Exception {
		String number = registerUser("找回甲");
		LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
		first.forgetPasswd(null);
		Intent toFind = waitForStarted(first);
		assertStarted(FindActivity.class, toFind);
		FindActivity find = open(FindActivity.class, toFind);
		type(find, R.id.photoedt, number);
		click(find, R.id.find);
		Intent toNext = waitForStarted(find);
		assertStarted(NextFindActivity.class, toNext);
		String code = lastSmsCode(number);
		// The code read from the recorded SMS is four digits and is typed back as the user would.
		assertTrue(code.matches("\\d{4}"));
		NextFindActivity next = open(NextFindActivity.class, toNext);
		type(next, R.id.input_sms, code);
		type(next, R.id.edt_psw, "new456");
		type(next, R.id.edt_coppsw, "new456");
		next.next(null);
		Intent toLogin = waitForStarted(next);
		assertStarted(LoginActivity.class, toLogin);
		assertEquals("new456", web.user(number).get("passWord"));
		LoginActivity login = open(LoginActivity.class, toLogin);
		assertEquals(number, text(login, R.id.phoneNum));
		login.login(null);
		assertStarted(MainActivity.class, waitForStarted(login));
		// The new password is also what gets saved to preferences after logging in.
		assertEquals("new456", BaseActivity.sp.getString("pWord", ""));
	}

	// The find button is enabled only for exactly 11 digits.
	@Test
	public void findNeedsElevenDigits() {
		FindActivity find = Robolectric.buildActivity(FindActivity.class).setup().get();
		View button = find.findViewById(R.id.find);
		assertFalse(button.isEnabled());
		type(find, R.id.photoedt, "1390000000");
		assertFalse(button.isEnabled());
		type(find, R.id.photoedt, "13900000001");
		assertTrue(button.isEnabled());
		type(find, R.id.photoedt, "1390000000");
		// Going back to ten digits disables the button again, so the check runs on every text
		// change.
		assertFalse(button.isEnabled());
	}

	// A number no user has gets "该号码不存在", no SMS, no next screen.
	@Test
	public void unknownNumberRefused() {
		String unknown = newNumber();
		FindActivity find = Robolectric.buildActivity(FindActivity.class).setup().get();
		type(find, R.id.photoedt, unknown);
		click(find, R.id.find);
		waitForToast("该号码不存在，请填写正确的电话号码");
		assertNull(lastSmsCode(unknown));
		assertNull(shadowOf(find).peekNextStartedActivity());
	}

	// A wrong code is refused and the password stays.
	@Test
	public void wrongCodeRefused() throws Exception {
		String number = registerUser("找回乙");
		NextFindActivity next = sendCode(number);
		type(next, R.id.input_sms, "0000");
		type(next, R.id.edt_psw, "new456");
		type(next, R.id.edt_coppsw, "new456");
		next.next(null);
		waitForToast("验证码错误");
		assertNull(shadowOf(next).peekNextStartedActivity());
		// The password registerUser set is still in place.
		assertEquals("pw123", web.user(number).get("passWord"));
	}

	// Differing passwords are refused; a used code cannot reset again.
	@Test
	public void codeUsedOnceAndPasswordsMustMatch() throws Exception {
		String number = registerUser("找回丙");
		NextFindActivity next = sendCode(number);
		String code = lastSmsCode(number);
		type(next, R.id.input_sms, code);
		type(next, R.id.edt_psw, "new456");
		type(next, R.id.edt_coppsw, "new457");
		next.next(null);
		// The mismatch toast is read at once, without waiting, so it comes before any server call.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
		type(next, R.id.edt_coppsw, "new456");
		next.next(null);
		waitForStarted(next);
		// A fresh screen reusing the spent code gets the code-error toast, and the password keeps
		// the value from the first reset.
		NextFindActivity again = Robolectric.buildActivity(NextFindActivity.class).setup().get();
		type(again, R.id.input_sms, code);
		type(again, R.id.edt_psw, "third7");
		type(again, R.id.edt_coppsw, "third7");
		again.next(null);
		waitForToast("验证码错误");
		assertEquals("new456", web.user(number).get("passWord"));
	}
}
