/*
 * Robolectric tests that drive the app's class screens end to end: joining and creating a class,
 * the address book and group SMS, class activities and sign-ups, class shows, the message board,
 * nearby classes with follow, like and notes, department rankings and class detail. Each test
 * first registers fresh users and class names through `call`, `registerUser` and `putInClass`,
 * then logs in. It then builds or opens the screen and checks toasts, `BaseActivity.sp`, the local
 * ORMLite tables and the server records kept in `web`'s lists. Screens that load class data need a
 * logged-in user who is already in a class, which `me` sets up. Most tests also call
 * `startXmppService` before building the screen. The private helpers at the end render adapter
 * rows directly and search the server records.
 */
package com.welvivo.qcxxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.NewDialog;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.bean.CommonAction;
import com.welvivo.qcxxandroid.chat.ZhiTiaoActivityQun;
import com.welvivo.qcxxandroid.chat.xmpp.XmppGlobals;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.DataHelper;
import com.welvivo.qcxxandroid.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ClassTest extends StandInTest {
	/**
	 * Service names passed as the first argument of `call`, which the tests use to seed server
	 * data directly.
	 */
	private static final String USER = "com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean";
	private static final String COMMON = "com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean";
	private static final String SHOWS = "com.welvivo.qcxx.sessionbean.show.impl.ShowsSessionBean";
	/**
	 * The class key used throughout is PROF + YEAR + class name, for example "10101-2" + "2014" +
	 * "C012345".
	 */
	private static final String PROF = "10101-2", YEAR = "2014";


	@Test // SettingActivity -> HomeActivity lists my prof+year's classes; cancel keeps none, confirm joins
	public void joinsClassOfMyProfAndYearAfterConfirm() throws Exception {
		// `older` is joined only by a user whose inSchool is 2013, so it shares the prof but not
		// the year and must stay off the list.
		String cls = newClass(), older = newClass();
		putInClass(registerUser("同学乙"), cls);
		String c = newNumber();
		call(USER, "register", "[{'phoneNum':'" + c + "','passWord':'pw123','nickName':'学长','sex':'1','inSchool':'2013','school':'101','prof':'" + PROF + "'}]");
		putInClass(c, older);
		String a = registerUser("小甲");
		logIn(a, "pw123");
		startXmppService();
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// The click handler is invoked directly with a null view; `waitForStarted` then yields the
		// intent it started.
		s.jrbji(null);
		HomeActivity home = open(HomeActivity.class, waitForStarted(s));
		AdapterView<?> list = home.findViewById(R.id.list);
		waitFor(() -> find(list, R.id.txt, cls) >= 0);
		assertEquals(-1, find(list, R.id.txt, older));
		View r = row(list, find(list, R.id.txt, cls));
		// The first cell of the row's member grid must be the classmate who was put into the class
		// above.
		assertEquals("同学乙", text(row(r.findViewById(R.id.grdview), 0), R.id.img_classname));
		// Cancelling through `txt_exit` must leave both the preferences and the server record
		// without a class.
		answer(home, r.findViewById(R.id.txtadd), R.id.txt_exit, "确认加入" + cls + "吗？");
		// Idling the main looper runs any posted work, so the empty checks below cannot pass just
		// because work is still pending.
		ShadowLooper.idleMainLooper();
		assertEquals("", BaseActivity.sp.getString("classes", ""));
		assertEquals("", classOf(a));
		answer(home, r.findViewById(R.id.txtadd), R.id.txt_enter, "确认加入" + cls + "吗？");
		waitFor(home::isFinishing);
		assertEquals("加入成功", ShadowToast.getTextOfLatestToast());
		assertEquals(cls, BaseActivity.sp.getString("classes", ""));
		// `classesId` is the full class key, not just the class name.
		assertEquals(PROF + YEAR + cls, BaseActivity.sp.getString("classesId", ""));
		assertEquals(cls, classOf(a));
	}

	@Test // HomeActivity's newclass -> Classitem creates the class, stores it and closes both screens
	public void createsClassThroughClassitem() throws Exception {
		String cls = newClass();
		String a = registerUser("小创");
		logIn(a, "pw123");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		click(home, R.id.newclass);
		// The intent is kept so the Classitem result can be routed back to `home` at the end.
		Intent i = shadowOf(home).getNextStartedActivity();
		Classitem c = open(Classitem.class, i);
		((EditText) c.findViewById(R.id.edt)).setText(cls);
		click(c, R.id.btn1);
		waitFor(c::isFinishing);
		assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
		assertEquals(cls, classOf(a));
		assertEquals(PROF + YEAR + cls, BaseActivity.sp.getString("classesId", ""));
		// Delivering RESULT_OK with Classitem's result intent is what makes HomeActivity finish.
		shadowOf(home).receiveResult(i, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		assertTrue(home.isFinishing());
	}

	@Test // A class name of blanks is refused
	public void blankClassNameRefused() throws Exception {
		String a = registerUser("小空");
		logIn(a, "pw123");
		// Built without an intent, so Classitem relies only on the logged-in state.
		Classitem c = Robolectric.buildActivity(Classitem.class).setup().get();
		((EditText) c.findViewById(R.id.edt)).setText("   ");
		click(c, R.id.btn1);
		assertEquals("请输入班级名称", ShadowToast.getTextOfLatestToast());
		assertFalse(c.isFinishing());
		// `classOf` returns null when there is no record at all, so this also requires the user's
		// record to exist with an empty class.
		assertEquals("", classOf(a));
	}


	@Test // Address book shows the classmates; group SMS goes to all their numbers
	public void classmatesGridAndGroupSms() throws Exception {
		String cls = newClass();
		String b = registerUser("同学乙");
		putInClass(b, cls);
		String a = me("小甲", cls);
		startXmppService();
		MyClassActivityitem item = Robolectric.buildActivity(MyClassActivityitem.class).setup().get();
		item.classAddressBook(null);
		MaillistActivity m = open(MaillistActivity.class, waitForStarted(item));
		AdapterView<?> grid = m.findViewById(R.id.grdview);
		// Two cells are expected: the classmate and the logged-in user.
		waitFor(() -> count(grid) == 2);
		String msg = "班会" + cls;
		((EditText) m.findViewById(R.id.edit_msg_txt)).setText(msg);
		click(m, R.id.btn_msg_send);
		waitForToast("群发短信成功!");
		Map<String, Object> sms = sms(msg);
		// `tel` holds comma-separated numbers; comparing sets ignores order and requires both
		// members, the sender included.
		assertEquals(new HashSet<String>(Arrays.asList(a, b)), new HashSet<String>(Arrays.asList(sms.get("tel").toString().split(","))));
		// A successful send clears the input field.
		assertEquals("", text(m, R.id.edit_msg_txt));
	}

	@Test // An empty group SMS is refused
	public void emptySmsRefused() throws Exception {
		String a = me("小甲", newClass());
		startXmppService();
		MaillistActivity m = Robolectric.buildActivity(MaillistActivity.class).setup().get();
		waitFor(() -> count(m.findViewById(R.id.grdview)) == 1);
		click(m, R.id.btn_msg_send);
		assertEquals("消息内容不能为空！", ShadowToast.getTextOfLatestToast());
		// Every recorded SMS is scanned, because the refused send must not reach any of them.
		for (Map<String, Object> s : web.sms) {
			assertFalse(s.get("tel").toString().contains(a));
		}
	}

	@Test // FabuActivity publishes a class activity, the list reloads with it
	public void publishesClassActivity() throws Exception {
		String cls = newClass();
		me("小甲", cls);
		MyClassActivityitem item = Robolectric.buildActivity(MyClassActivityitem.class).setup().get();
		item.classAc(null);
		MyClassActivityAction act = open(MyClassActivityAction.class, waitForStarted(item));
		// The 暂无活动 toast shows the first empty load has finished before publishing starts.
		waitForToast("暂无活动");
		act.pubAc(null);
		Intent i = shadowOf(act).getNextStartedActivity();
		FabuActivity fabu = open(FabuActivity.class, i);
		((EditText) fabu.findViewById(R.id.content)).setText("秋游" + cls);
		click(fabu, R.id.pub);
		waitFor(fabu::isFinishing);
		// Result code 101, delivered back with FabuActivity's result intent, is what triggers the
		// list reload.
		shadowOf(act).receiveResult(i, 101, shadowOf(fabu).getResultIntent());
		AdapterView<?> list = act.findViewById(R.id.list);
		waitFor(() -> count(list) == 1);
		assertEquals("秋游" + cls, text(row(list, 0), R.id.pub_content));
		assertEquals("报名数量：0", text(row(list, 0), R.id.bm_count));
	}

	@Test // Signing up raises the count once, shows 已报名, and the sign-up list names me
	public void signUpCountsAndListsMe() throws Exception {
		String cls = newClass();
		String b = registerUser("组织者");
		putInClass(b, cls);
		// pub_type 2 entries are the ones listed by MyClassActivityAction, as in the publish test.
		call(SHOWS, "saveShows", "[{'user_id':'" + b + "','pub_type':2,'pub_content':'球赛" + cls + "'}]");
		String a = me("报名人", cls);
		MyClassActivityAction act = Robolectric.buildActivity(MyClassActivityAction.class).setup().get();
		AdapterView<?> list = act.findViewById(R.id.list);
		waitFor(() -> count(list) == 1);
		row(list, 0).findViewById(R.id.bm_ac).performClick();
		waitForToast("报名成功");
		View r = row(list, 0);
		assertEquals("已报名", text(r, R.id.bm_ac));
		// The listener is removed after signing up, so a second tap cannot raise the count again.
		assertFalse(r.findViewById(R.id.bm_ac).hasOnClickListeners());
		assertEquals("报名数量：1", text(r, R.id.bm_count));
		// The `bmRight` tag carries the activity's id, which is the primaryId of the type 5
		// sign-up action on the server.
		String showsId = r.findViewById(R.id.bmRight).getTag().toString();
		assertTrue(hasAction(showsId, 5, a));
		r.findViewById(R.id.bmRight).performClick();
		Intent z = shadowOf(act).getNextStartedActivity();
		// The sign-up list is opened with actionType 5, the same type recorded for the sign-up.
		assertEquals(5, z.getIntExtra("actionType", 0));
		ZanUserListActivity zan = open(ZanUserListActivity.class, z);
		AdapterView<?> zl = zan.findViewById(R.id.list);
		waitFor(() -> count(zl) == 1);
		assertEquals("报名人", text(row(zl, 0), R.id.name));
	}

	@Test // After signing up and scrolling on, a reused row shows 报名 for an activity I have not joined
	public void scrolledActivityRowsShowTheirOwnSignUp() throws Exception {
		String cls = newClass();
		String b = registerUser("组织者");
		putInClass(b, cls);
		// Six activities give a list long enough to scroll, so that row views get reused.
		for (int n = 0; n < 6; n++) {
			call(SHOWS, "saveShows", "[{'user_id':'" + b + "','pub_type':2,'pub_content':'活动" + n + "'}]");
		}
		me("报名人", cls);
		MyClassActivityAction act = Robolectric.buildActivity(MyClassActivityAction.class).setup().get();
		ListView list = act.findViewById(R.id.list);
		waitFor(() -> count(list) == 6);
		// Only row 0 is signed up; every row still visible after the scroll is for an activity not
		// joined.
		row(list, 0).findViewById(R.id.bm_ac).performClick();
		waitForToast("报名成功");
		ShadowLooper.idleMainLooper();
		// Scrolling by 2000 pixels moves row 0 off screen; the check after idling confirms the
		// first visible row is past 1.
		list.scrollListBy(2000);
		ShadowLooper.idleMainLooper();
		assertTrue(list.getFirstVisiblePosition() > 1);
		for (int n = 0; n < list.getChildCount(); n++) {
			View r = list.getChildAt(n);
			// Children without `bm_ac`, such as a footer, are skipped.
			if (r.findViewById(R.id.bm_ac) != null) {
				// `pub_content` is the assertion message, so a failure names the row that showed
				// the wrong label.
				assertEquals(text(r, R.id.pub_content), "报名", text(r, R.id.bm_ac));
			}
		}
	}

	@Test // A failed load-more stops loading, and the next one fetches that page (shows, activities, board)
	public void failedLoadMoreRetriesSamePage() throws Exception {
		String cls = newClass();
		String b = registerUser("同学乙");
		putInClass(b, cls);
		// Eleven of each fill the first page of 10 and leave one for page two, matching the waits
		// below.
		for (int n = 0; n < 11; n++) {
			call(SHOWS, "saveShows", "[{'user_id':'" + b + "','pub_type':0,'sub_type':1,'pub_content':'秀" + n + "'}]");
			call(SHOWS, "saveShows", "[{'user_id':'" + b + "','pub_type':2,'pub_content':'活动" + n + "'}]");
			// Board posts are keyed by the class key with comment_type 1.
			call(COMMON, "saveComment", "[{'primary_id':'" + PROF + YEAR + cls + "','comment_type':'1','comment_content':'留言" + n + "','me_id':'" + b + "'}]");
		}
		me("小甲", cls);
		startXmppService();
		// Each screen is paired with the failure toast it shows; the board uses different wording
		// from the other two.
		Object[][] screens = { { MyClassActivityShow.class, "服务繁忙，请稍后再试" }, { MyClassActivityAction.class, "服务繁忙，请稍后再试" },
				{ MyClassActivityLine.class, "系统繁忙，请稍候再试" } };
		for (Object[] s : screens) {
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) s[0]).setup().get();
			AdapterView<?> list = a.findViewById(R.id.list);
			waitFor(() -> count(list) == 10);
			// The failure toast expected from the failed load-more is passed in, and the retry is
			// expected to bring the list to 11 rows.
			loadMoreAfterFailure(list, (String) s[1], () -> count(list) == 11);
		}
	}

	@Test // Class shows list only my class's shows
	public void classShowsOfMyClassOnly() throws Exception {
		String cls = newClass(), other = newClass();
		String b = registerUser("同学乙"), c = registerUser("别班丙");
		putInClass(b, cls);
		putInClass(c, other);
		call(SHOWS, "saveShows", "[{'user_id':'" + b + "','pub_type':0,'sub_type':1,'pub_content':'我班" + cls + "'}]");
		call(SHOWS, "saveShows", "[{'user_id':'" + c + "','pub_type':0,'sub_type':1,'pub_content':'别班" + other + "'}]");
		me("小甲", cls);
		startXmppService();
		MyClassActivityitem item = Robolectric.buildActivity(MyClassActivityitem.class).setup().get();
		item.classShow(null);
		MyClassActivityShow show = open(MyClassActivityShow.class, waitForStarted(item));
		AdapterView<?> list = show.findViewById(R.id.list);
		// Waiting for any row and then asserting exactly one shows the other class's show was left
		// out, not merely still loading.
		waitFor(() -> count(list) > 0);
		assertEquals(1, count(list));
		assertEquals("我班" + cls, text(row(list, 0), R.id.show_content));
	}

	@Test // A message board post is saved under prof+inSchool+class and listed
	public void messageBoardPostListed() throws Exception {
		String cls = newClass();
		String a = me("留言人", cls);
		MyClassActivityitem item = Robolectric.buildActivity(MyClassActivityitem.class).setup().get();
		item.leaveMsg(null);
		MyClassActivityLine line = open(MyClassActivityLine.class, waitForStarted(item));
		// 没有更多内容了 marks the end of the first, empty load before posting.
		waitForToast("没有更多内容了");
		((EditText) line.findViewById(R.id.msg)).setText("留言" + cls);
		click(line, R.id.send);
		waitForToast("留言成功");
		AdapterView<?> list = line.findViewById(R.id.list);
		waitFor(() -> count(list) == 1);
		assertEquals("留言" + cls, text(row(list, 0), R.id.content));
		assertEquals("留言人", text(row(list, 0), R.id.nick_name));
		Map<String, Object> c = comment(a);
		// The server record's primaryId must be the full class key, for example "10101-2" + "2014"
		// + cls.
		assertEquals(PROF + YEAR + cls, c.get("primaryId"));
	}

	@Test // A post made after loading page 2 reloads page 1, with the new message on top
	public void boardPostAfterLoadMoreShowsPageOne() throws Exception {
		String cls = newClass();
		String a = me("留言人", cls);
		for (int n = 0; n < 11; n++) {
			call(COMMON, "saveComment", "[{'primary_id':'" + PROF + YEAR + cls + "','comment_type':'1','comment_content':'旧" + n + "','me_id':'" + a + "'}]");
		}
		MyClassActivityLine line = Robolectric.buildActivity(MyClassActivityLine.class).setup().get();
		AdapterView<?> list = line.findViewById(R.id.list);
		waitFor(() -> count(list) == 10);
		// `performClick` returns true only when a listener ran, so this also asserts the footer is
		// wired to load more.
		assertTrue(list.findViewById(R.id.xlistview_footer_content).performClick());
		waitFor(() -> count(list) == 11);
		((EditText) line.findViewById(R.id.msg)).setText("新留言" + cls);
		click(line, R.id.send);
		waitForToast("留言成功");
		// With 12 posts in total, reloading page 1 shows 10 rows with the new post first, not 12.
		waitFor(() -> ("新留言" + cls).equals(text(row(list, 0), R.id.content)));
		assertEquals(10, count(list));
	}

	@Test // An empty board message is refused
	public void emptyMessageRefused() throws Exception {
		String a = me("留言人", newClass());
		MyClassActivityLine line = Robolectric.buildActivity(MyClassActivityLine.class).setup().get();
		((EditText) line.findViewById(R.id.msg)).setText("  ");
		click(line, R.id.send);
		assertEquals("请输入留言内容", ShadowToast.getTextOfLatestToast());
		// The looper is idled first, so a post that was wrongly queued would already be on the
		// server.
		ShadowLooper.idleMainLooper();
		assertNull(comment(a));
	}


	@Test // Follow and like toggles on a nearby class reach the server and come back
	public void nearbyFollowAndLikeToggles() throws Exception {
		String cls = newClass();
		String a = me("小甲", cls);
		startXmppService();
		NearActivity near = Robolectric.buildActivity(NearActivity.class).setup().get();
		AdapterView<?> list = near.findViewById(R.id.list);
		waitFor(() -> find(list, R.id.txt, cls) >= 0);
		// The header ends with the year followed by 级, for example "2014级".
		assertTrue(text(near, R.id.className).endsWith(YEAR + "级"));
		View r = row(list, find(list, R.id.txt, cls));
		String key = PROF + YEAR + cls;
		// Pairs of view id and server action type: `txt1` maps to type 1 and `txt2` to type 2.
		for (int[] t : new int[][] { { R.id.txt1, 1 }, { R.id.txt2, 2 } }) {
			TextView v = r.findViewById(t[0]);
			assertEquals("0", v.getText().toString());
			v.performClick();
			// The count changes at once on tap, before the server confirms; the wait below then
			// checks the server.
			assertEquals("1", v.getText().toString());
			waitFor(() -> hasAction(key, t[1], a));
			v.performClick();
			assertEquals("0", v.getText().toString());
			waitFor(() -> !hasAction(key, t[1], a));
		}
	}

	@Test // The note panel refuses a note before it opens, then sends to the class's members
	public void notePanelSendsToMembers() throws Exception {
		String cls = newClass();
		String b = registerUser("同学乙");
		putInClass(b, cls);
		me("小甲", cls);
		XmppService svc = startXmppService();
		// Notes go over XMPP, so the service must be connected before anything is sent.
		waitFor(svc::isConnected);
		NearActivity near = Robolectric.buildActivity(NearActivity.class).setup().get();
		AdapterView<?> list = near.findViewById(R.id.list);
		waitFor(() -> find(list, R.id.txt, cls) >= 0);
		click(near, R.id.btn_zhitiao_send);
		// With the panel still hidden and no text, sending is refused.
		assertEquals("纸条内容不能为空！", ShadowToast.getTextOfLatestToast());
		row(list, find(list, R.id.txt, cls)).findViewById(R.id.txt3).performClick();
		// The `Info` extra is a JSON array of the class's members; it is rebuilt into the list
		// that `sendZhitiao` takes.
		JSONArray info = new JSONArray(shadowOf(near).getNextStartedActivity().getStringExtra("Info"));
		List<JSONObject> members = new ArrayList<JSONObject>();
		for (int n = 0; n < info.length(); n++) {
			members.add(info.getJSONObject(n));
		}
		near.sendZhitiao(members, "来纸条了", false);
		assertEquals(View.VISIBLE, near.findViewById(R.id.zhitiao_layout).getVisibility());
		((EditText) near.findViewById(R.id.edit_zhitiao_txt)).setText("面板" + cls);
		click(near, R.id.btn_zhitiao_send);
		assertEquals("递纸条成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, near.findViewById(R.id.zhitiao_layout).getVisibility());
		// `sent` counts local chat rows with msgtype 0 to the member, so exactly one note to `b`
		// was stored.
		assertEquals(1, sent("面板" + cls, b));
	}

	@Test // A group note to a checked classmate arrives over XMPP
	public void groupNoteReachesCheckedClassmate() throws Exception {
		String cls = newClass();
		String b = registerUser("同学乙");
		putInClass(b, cls);
		me("小甲", cls);
		XmppService svc = startXmppService();
		waitFor(svc::isConnected);
		List<String> got = new CopyOnWriteArrayList<String>();
		// A second connection logged in as `b` collects every message body it receives into `got`.
		XMPPTCPConnection bc = connect(b, got);
		try {
			ZhiTiaoActivityQun q = openQun(cls);
			check(q, "同学乙");
			String note = "纸条" + cls;
			send(q, note);
			waitFor(q::isFinishing);
			assertEquals("递纸条成功！", ShadowToast.getTextOfLatestToast());
			// A body matches when it holds the note as a JSON `content` field; null bodies are
			// skipped.
			waitFor(() -> got.stream().anyMatch(s -> s != null && s.contains("\"content\":\"" + note + "\"")));
		} finally {
			// Disconnecting in `finally` closes `b`'s connection even when an assertion fails.
			bc.disconnect();
		}
	}

	@Test // Sending with no classmate checked is refused
	public void noClassmateCheckedRefused() throws Exception {
		String cls = newClass();
		me("小甲", cls);
		startXmppService();
		ZhiTiaoActivityQun q = openQun(cls);
		send(q, "没人收" + cls);
		assertEquals("请选择接收的同学！", ShadowToast.getTextOfLatestToast());
		assertFalse(q.isFinishing());
	}

	@Test // An empty note is refused
	public void emptyNoteRefused() throws Exception {
		String cls = newClass();
		me("小甲", cls);
		startXmppService();
		ZhiTiaoActivityQun q = openQun(cls);
		// Checking one's own entry means only the empty text can cause the refusal.
		check(q, "小甲");
		send(q, "");
		assertEquals("纸条信息不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(q.isFinishing());
	}

	@Test // 3 unanswered notes this week stop the next; a reply this week lets it through
	public void weeklyLimitOfUnansweredNotes() throws Exception {
		String cls = newClass();
		String b = registerUser("冷淡乙");
		putInClass(b, cls);
		String a = me("小甲", cls);
		XmppService svc = startXmppService();
		waitFor(svc::isConnected);
		DataHelper db = DataHelper.getInstance(RuntimeEnvironment.getApplication());
		Dao<CommonAction, Integer> acts = db.getActionDAO();
		// Three actions from `a` to `b`, stamped now, stand for three notes sent this week with no
		// reply.
		for (int n = 0; n < 3; n++) {
			CommonAction x = new CommonAction();
			x.setMeId(a);
			x.setYouId(b);
			x.setActionTime(DateTimeUtil.getNowDateTime());
			acts.create(x);
		}
		ZhiTiaoActivityQun q = openQun(cls);
		check(q, "冷淡乙");
		send(q, "第四张" + cls);
		waitForToast("由于对方未给予回复，冷淡乙不能接收到您的纸条");
		assertTrue(ShadowToast.showedToast("由于对方未给予回复，冷淡乙不能接收到您的纸条"));
		assertEquals(0, sent("第四张" + cls, b));
		// A blocked note adds no action row; the count stays at the three seeded above.
		assertEquals(3, acts.countOf());
		// A chat row from `b` to `a`, type "5" and msgtype 1, stamped now, counts as this week's
		// reply.
		ChatMsgBean reply = new ChatMsgBean();
		reply.setFromUserId(b);
		reply.setToUserId(a);
		reply.setType("5");
		reply.setContent("回你");
		reply.setTimeSend(DateTimeUtil.getNowDateTime());
		reply.setMsgtype(1);
		db.getChatMsgDAO().create(reply);
		q = openQun(cls);
		check(q, "冷淡乙");
		send(q, "回复后" + cls);
		waitFor(q::isFinishing);
		assertEquals(1, sent("回复后" + cls, b));
		// The note that got through records a fourth action.
		assertEquals(4, acts.countOf());
	}


	@Test // ClasslActivityDepar -> both rankings of my prof+year, by shows and by follows+likes
	public void departmentRankings() throws Exception {
		String x = newClass(), y = newClass();
		String b = registerUser("乙班");
		putInClass(b, y);
		// Class `y` gets one action of type 1 and one of type 2 from `b`; class `x` gets only a
		// show, seeded below.
		for (int t = 1; t <= 2; t++) {
			call(COMMON, "saveCommonAction", "[{'primary_id':'" + PROF + YEAR + y + "','action_type':" + t + ",'me_id':'" + b + "','your_id':'-1'}]");
		}
		String a = me("甲班", x);
		call(SHOWS, "saveShows", "[{'user_id':'" + a + "','pub_type':0,'sub_type':1,'pub_content':'秀" + x + "'}]");
		startXmppService();
		ClasslActivityDepar d = Robolectric.buildActivity(ClasslActivityDepar.class).setup().get();
		// The first row of the department list leads to the ranking screen for this prof and year.
		row(d.findViewById(R.id.list), 0).findViewById(R.id.rel).performClick();
		MyClasslActivityDepar m = open(MyClasslActivityDepar.class, shadowOf(d).getNextStartedActivity());
		AdapterView<?> fans = m.findViewById(R.id.renqi_list), showsList = m.findViewById(R.id.fengcai_list);
		String rx = YEAR + "级" + x, ry = YEAR + "级" + y;
		waitFor(() -> find(showsList, R.id.txt, rx) >= 0);
		// In the shows ranking `x`, which has a show, must come before `y`, which has none.
		assertTrue(find(showsList, R.id.txt, ry) > find(showsList, R.id.txt, rx));
		assertTrue(find(fans, R.id.txt, ry) >= 0);
		// In the popularity ranking `y`, which has a follow and a like, must come before `x`.
		assertTrue(find(fans, R.id.txt, ry) < find(fans, R.id.txt, rx));
		assertEquals(BaseActivity.sp.getString("myProfName", "-"), text(m, R.id.yxname));
	}

	@Test // Class detail shows members and server counts; follow/like toggle the counts and the server
	public void classDetailMembersAndToggles() throws Exception {
		String cls = newClass();
		String b = registerUser("同学乙");
		putInClass(b, cls);
		String key = PROF + YEAR + cls;
		// One existing follow makes the follow label start at 关注(1) and become 已关注(2) after the
		// tap.
		call(COMMON, "saveCommonAction", "[{'primary_id':'" + key + "','action_type':1,'me_id':'" + b + "','your_id':'-1'}]");
		String a = me("小甲", cls);
		startXmppService();
		MyClasslActivityDepar m = Robolectric.buildActivity(MyClasslActivityDepar.class).setup().get();
		AdapterView<?> fans = m.findViewById(R.id.renqi_list);
		waitFor(() -> find(fans, R.id.txt, YEAR + "级" + cls) >= 0);
		row(fans, find(fans, R.id.txt, YEAR + "级" + cls)).performClick();
		ClassDetailActivity cd = open(ClassDetailActivity.class, shadowOf(m).getNextStartedActivity());
		AdapterView<?> grid = cd.findViewById(R.id.classdetail_gridview);
		// The two members are `a` and `b`.
		waitFor(() -> count(grid) == 2);
		assertEquals(BaseActivity.sp.getString("myProfName", "-") + cls, text(cd, R.id.classdetail_back));
		// Each entry holds the view id, the action type, the label before the tap and the label
		// after it.
		Object[][] toggles = { { R.id.classdetail_guanzhu, 1, "关注(1)", "已关注(2)" }, { R.id.classdetail_dianzan, 2, "点赞(0)", "已点赞(1)" } };
		for (Object[] t : toggles) {
			int type = (Integer) t[1];
			assertEquals(t[2], text(cd, (Integer) t[0]));
			click(cd, (Integer) t[0]);
			assertEquals(t[3], text(cd, (Integer) t[0]));
			waitFor(() -> hasAction(key, type, a));
			click(cd, (Integer) t[0]);
			assertEquals(t[2], text(cd, (Integer) t[0]));
			waitFor(() -> !hasAction(key, type, a));
		}
	}


	@Test // Follow tapped on a class detail whose member list has not come is refused with a message
	public void classDetailFollowBeforeMembersRefused() throws Exception {
		// With the server down the member list never arrives, so the follow tap has nothing to act
		// on.
		serverDown();
		// `ClassName` is a JSON string with single quotes, carrying the class, the year and the
		// prof name.
		ClassDetailActivity cd = open(ClassDetailActivity.class, new Intent().putExtra("LastBack", "系和院校")
				.putExtra("ClassName", "{'classes':'C1','inSchoolName':'" + YEAR + "','profName':'专业'}"));
		click(cd, R.id.classdetail_guanzhu);
		assertEquals("关注失败！", ShadowToast.getTextOfLatestToast());
	}


	/**
	 * Drops the first five characters of `newNumber()`; for 13800012345 this gives C012345.
	 */
	private static String newClass() {
		return "C" + newNumber().substring(5);
	}

	/**
	 * Joins a user to a class on the server with flag 0, using the shared PROF.
	 */
	private static void putInClass(String user, String cls) throws Exception {
		call(USER, "saveUserClassWeb", "[{'flag':0,'userId':'" + user + "','prof':'" + PROF + "','classes':'" + cls + "'}]");
	}

	/**
	 * Registers and logs in a user, then creates the class through Classitem, which also makes the
	 * user a member. The class name in the preferences confirms the setup is done; returns the
	 * user's number.
	 */
	private static String me(String nick, String cls) throws Exception {
		String n = registerUser(nick);
		logIn(n, "pw123");
		Classitem c = Robolectric.buildActivity(Classitem.class).setup().get();
		((EditText) c.findViewById(R.id.edt)).setText(cls);
		click(c, R.id.btn1);
		waitFor(c::isFinishing);
		assertEquals(cls, BaseActivity.sp.getString("classes", ""));
		return n;
	}

	/**
	 * Taps join, checks the question text in the dialog intent, presses the given dialog button
	 * and routes the result back to `home` with code 101.
	 */
	private static void answer(HomeActivity home, View join, int button, String question) {
		join.performClick();
		Intent ask = shadowOf(home).getNextStartedActivity();
		assertEquals(question, ask.getStringExtra("msg"));
		NewDialog d = open(NewDialog.class, ask);
		click(d, button);
		shadowOf(home).receiveResult(ask, 101, shadowOf(d).getResultIntent());
	}

	/**
	 * Opens NearActivity, waits for the class's row and taps its `txt3`; the started intent must
	 * carry the class as `Banji`.
	 */
	private static ZhiTiaoActivityQun openQun(String cls) {
		NearActivity near = Robolectric.buildActivity(NearActivity.class).setup().get();
		AdapterView<?> list = near.findViewById(R.id.list);
		waitFor(() -> find(list, R.id.txt, cls) >= 0);
		row(list, find(list, R.id.txt, cls)).findViewById(R.id.txt3).performClick();
		Intent i = shadowOf(near).getNextStartedActivity();
		assertEquals(cls, i.getStringExtra("Banji"));
		return open(ZhiTiaoActivityQun.class, i);
	}

	/**
	 * Finds the grid cell whose `img_classname2` text equals the nickname and checks its box; the
	 * name must be present, or `find` returns -1 and `row` fails.
	 */
	private static void check(ZhiTiaoActivityQun q, String nick) {
		AdapterView<?> g = q.findViewById(R.id.qun_grdview);
		((CheckBox) row(g, find(g, R.id.img_classname2, nick)).findViewById(R.id.img_check2)).setChecked(true);
	}

	private static void send(ZhiTiaoActivityQun q, String note) {
		EditText e = q.findViewById(R.id.edit_zhitiao_txt);
		e.setText(note);
		// The edit field is made the current focus before send is clicked.
		shadowOf(q).setCurrentFocus(e);
		click(q, R.id.btn_zhitiao_send);
	}

	/**
	 * Counts stored chat rows with this content, this recipient and msgtype 0, the kind the sender
	 * writes in these tests.
	 */
	private static long sent(String content, String to) throws Exception {
		return DataHelper.getInstance(RuntimeEnvironment.getApplication()).getChatMsgDAO().queryBuilder().where()
				.eq("content", content).and().eq("toUserId", to).and().eq("msgtype", 0).countOf();
	}

	/**
	 * Connects with the app's XMPP host, port and domain, using the shared password `pw123` and
	 * required TLS.
	 */
	private static XMPPTCPConnection connect(String user, List<String> bodies) throws Exception {
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost(XmppGlobals.host)
				.setPort(XmppGlobals.port).setServiceName(XmppGlobals.domain).setUsernameAndPassword(user, "pw123")
				.setSecurityMode(SecurityMode.required).build());
		// The listener is added before `connect` and `login`, so no message that arrives after
		// login is missed.
		c.addAsyncStanzaListener(p -> bodies.add(((Message) p).getBody()), StanzaTypeFilter.MESSAGE);
		c.connect();
		c.login();
		return c;
	}

	/**
	 * Returns the class of the first matching server record, or null when the user has none.
	 */
	private static String classOf(String user) {
		for (Map<String, Object> uc : web.userClasses) {
			if (user.equals(String.valueOf(uc.get("userId")))) {
				return String.valueOf(uc.get("classes"));
			}
		}
		return null;
	}

	/**
	 * Values are compared as strings, so an action type stored as 1 or as "1" both match.
	 */
	private static boolean hasAction(String primaryId, int type, String me) {
		for (Map<String, Object> x : web.actions) {
			if (primaryId.equals(String.valueOf(x.get("primaryId"))) && String.valueOf(type).equals(String.valueOf(x.get("actionType")))
					&& me.equals(String.valueOf(x.get("meId")))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The SMS is matched by its `param`; if none matches, an AssertionError fails the test.
	 */
	private static Map<String, Object> sms(String text) {
		for (Map<String, Object> s : web.sms) {
			if (text.equals(s.get("param"))) {
				return s;
			}
		}
		throw new AssertionError("no SMS " + text);
	}

	/**
	 * Returns the first board comment by this user, or null when there is none.
	 */
	private static Map<String, Object> comment(String me) {
		for (Map<String, Object> c : web.comments) {
			if (me.equals(String.valueOf(c.get("meId")))) {
				return c;
			}
		}
		return null;
	}

	/**
	 * A list with header or footer views wraps its adapter; unwrapping it means counts and rows
	 * cover data items only, never the load-more footer.
	 */
	private static ListAdapter inner(AdapterView<?> v) {
		Object a = v.getAdapter();
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : (ListAdapter) a;
	}

	private static int count(AdapterView<?> v) {
		ListAdapter a = inner(v);
		// An adapter that has not been set yet counts as zero rows, so `waitFor` can poll before
		// loading ends.
		return a == null ? 0 : a.getCount();
	}

	private static View row(AdapterView<?> v, int pos) {
		// Passing a null convertView always makes the adapter build a fresh view from the current
		// data, never a recycled one.
		return inner(v).getView(pos, null, (ViewGroup) v);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * A linear scan that renders each row afresh; returns the first matching position, or -1.
	 */
	private static int find(AdapterView<?> v, int id, String text) {
		for (int n = 0; n < count(v); n++) {
			if (text.equals(text(row(v, n), id))) {
				return n;
			}
		}
		return -1;
	}
}
