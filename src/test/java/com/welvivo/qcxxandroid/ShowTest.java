/*
 * Robolectric tests for the show screens: the feed, search, likes, comments, publishing, the
 * personal space and its notices, relative times and retrying a failed load-more. Each test seeds
 * data through call on server session-bean names, logs a user in, then drives activities. When one
 * activity starts another, next follows the started intent and opens the target with that same
 * intent, recording it in last so a result can be handed back with receiveResult. XMPP connections
 * and services opened during a test are collected in fields and closed in disconnect. search must
 * run before searchResult because it stores the MainActivity and intent the result is delivered
 * to.
 */
package com.welvivo.qcxxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welvivo.qcxxandroid.base.BigImageView;
import com.welvivo.qcxxandroid.base.MainActivity;
import com.welvivo.qcxxandroid.base.NewDialog;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.chat.xmpp.XmppGlobals;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.chat.xmpp.smack.MsgInstance;
import com.welvivo.qcxxandroid.util.DataHelper;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.Globals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ShowTest extends StandInTest {
	/**
	 * Each connection from connect is added before it tries to connect, so disconnect reaches
	 * every one, including attempts that failed.
	 */
	private final List<XMPPTCPConnection> connections = new ArrayList<XMPPTCPConnection>();
	/**
	 * The nanoTime suffix makes show text unique per test instance, so exact matches (show, myRow)
	 * and prefix counts (mine) pick only this test's shows.
	 */
	private final String tag = "秀" + System.nanoTime();
	/**
	 * Filled by serviceToBind and loginWithXmpp; every entry is logged out after the test.
	 */
	private final List<XmppService> services = new ArrayList<XmppService>();
	/**
	 * Overwritten by every next call; tests that still need an earlier intent for receiveResult
	 * copy it first, as pubIntent and commentIntent do.
	 */
	private Intent last;
	/**
	 * Set only by search and read by searchResult; calling searchResult without search first finds
	 * these null.
	 */
	private MainActivity searchMain;
	private Intent searchIntent;

	@Before
	public void serviceToBind() {
		services.add(startXmppService());
	}

	@After
	public void disconnect() {
		// Test-side connections are closed before the app's services log out.
		for (XMPPTCPConnection c : connections) {
			c.disconnect();
		}
		for (XmppService s : services) {
			s.Loginout();
		}
	}

	// Feed from MainActivity: 10 a page, the footer loads page 2, refresh reloads page 1.
	@Test
	public void feedPagesAndRefreshReloadsPageOne() throws Exception {
		// Twelve shows leave ten for page one and two for the footer's page two; the newest, "
		// 11", is listed first.
		String owner = registerUser("页主");
		for (int n = 0; n < 12; n++) {
			saveShow(owner, tag + " " + n, 0, "");
		}
		logIn(owner, "pw123");
		ShowListActivity feed = feed();
		ListView lv = (ListView) feed.findViewById(R.id.listView);
		// mine counts only this test's rows, so reaching 10 means page one has arrived.
		waitFor(() -> mine(lv) == 10);
		assertEquals(tag + " 11", texts(lv, R.id.show_content).get(0));
		assertTrue(lv.findViewById(R.id.xlistview_footer_content).performClick());
		waitFor(() -> mine(lv) == 12);
		saveShow(owner, tag + " new", 0, "");
		// onRefresh is called directly; once the new show heads the list, a count of 10 proves the
		// refresh replaced the 12 rows with page one instead of appending.
		feed.onRefresh();
		waitFor(() -> texts(lv, R.id.show_content).get(0).equals(tag + " new"));
		assertEquals(10, list(lv).getCount());
	}

	// Search: ShowSearchDialog's text, sex and type reach the feed through MainActivity.
	@Test
	public void searchDialogFiltersByTextSexAndType() throws Exception {
		String man = registerUser("男生");
		String woman = newNumber();
		// The second user is registered with sex '0' so the sex filter has a matching show to
		// exclude.
		call("com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean", "register", "[{'phoneNum':'" + woman
				+ "','passWord':'pw123','nickName':'女生','sex':'0','inSchool':'2014','school':'101','prof':'10101-2'}]");
		// Only the first show passes all three filters: the second has type 0, the third another
		// author, the fourth lacks the tag.
		saveShow(man, tag + " 男专业", 2, "");
		saveShow(man, tag + " 男生活", 0, "");
		saveShow(woman, tag + " 女专业", 2, "");
		saveShow(man, "别的 男专业", 2, "");
		logIn(man, "pw123");
		ShowSearchDialog dialog = search(tag);
		// The man and show2 clicks choose the sex and the type 2 filter; the hit's type text is
		// then checked.
		dialog.findViewById(R.id.man).performClick();
		dialog.findViewById(R.id.show2).performClick();
		ListView lv = (ListView) searchResult(dialog).findViewById(R.id.listView);
		waitFor(() -> list(lv) != null);
		assertEquals(List.of(tag + " 男专业"), texts(lv, R.id.show_content));
		assertEquals("专业秀", texts(lv, R.id.show_type).get(0));
	}

	// A search without hits says so.
	@Test
	public void searchWithNoHitSaysNothingFound() throws Exception {
		logIn(registerUser("搜"), "pw123");
		// The tag makes the search text unique, so no show can match.
		searchResult(search(tag + "无此内容"));
		waitFor(() -> ShadowToast.showedToast("没有搜索到相关内容"));
	}

	// Like/unlike: the server's likes follow, the owner gets one type-6 notice over XMPP.
	@Test
	public void likeAndUnlikeChangeServerCountAndNotifyOwner() throws Exception {
		String owner = registerUser("被赞");
		// The owner's listening connection exists before the like, so the notice has somewhere to
		// arrive.
		List<ChatMsgBean> got = listen(owner);
		saveShow(owner, tag, 0, "p1");
		String showId = showId(tag);
		// loginWithXmpp leaves the liker with a connected XmppService.
		String me = loginWithXmpp("点赞");
		ListView lv = (ListView) feed().findViewById(R.id.listView);
		waitFor(() -> list(lv) != null);
		TextView zan = (TextView) myRow(lv).findViewById(R.id.zan_text);
		assertEquals("0", zan.getText().toString());
		assertTrue(zan.performClick());
		// Waits for both the server's like record and the owner's notice before checking the row's
		// count.
		waitFor(() -> likes(showId, me) == 1 && got.size() == 1);
		assertEquals("1", zan.getText().toString());
		ChatMsgBean notice = got.get(0);
		assertEquals("6", notice.getType());
		assertEquals(showId, notice.getPrepare2());
		assertEquals(me, notice.getFromUserId());
		assertTrue(zan.performClick());
		waitFor(() -> likes(showId, me) == 0);
		assertEquals("0", zan.getText().toString());
		// Still one notice once the unlike has reached the server, so the unlike sent none before
		// that point.
		assertEquals(1, got.size());
	}

	// Row actions: likers list, image viewer at the tapped image, WeChat share.
	@Test
	public void rowOpensLikersImageViewerAndShare() throws Exception {
		String owner = registerUser("图主");
		String fan = registerUser("粉丝" + tag);
		saveShow(owner, tag, 0, "a1,a2");
		String showId = showId(tag);
		// A type 2 action with isZan true records the fan's like, so the likers list below has one
		// name.
		call("com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean", "saveCommonAction",
				"[{'primary_id':'" + showId + "','your_id':'-2','action_type':2,'me_id':'" + fan + "','isZan':'true'}]");
		logIn(owner, "pw123");
		ShowListActivity feed = feed();
		ListView lv = (ListView) feed.findViewById(R.id.listView);
		waitFor(() -> list(lv) != null);
		View row = myRow(lv);
		assertTrue(row.findViewById(R.id.zanRight).performClick());
		ZanUserListActivity likers = next(feed, ZanUserListActivity.class);
		assertEquals(showId, last.getStringExtra("primaryId"));
		ListView ll = (ListView) likers.findViewById(R.id.list);
		waitFor(() -> list(ll) != null);
		assertEquals(List.of("粉丝" + tag), texts(ll, R.id.name));

		ViewPager vp = (ViewPager) row.findViewById(R.id.vp);
		PagerAdapter pages = vp.getAdapter();
		assertEquals(2, pages.getCount());
		// instantiateItem builds the second image page ("a2"); clicking it opens the viewer at
		// index 1 with that image's URL.
		assertTrue(((View) pages.instantiateItem(vp, 1)).performClick());
		BigImageView viewer = next(feed, BigImageView.class);
		assertEquals(Globals.serverUrl + "/upload/images/" + showId + "/a2.jpg",
				last.getStringArrayListExtra("list").get(1));
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.vp)).getCurrentItem());

		assertTrue(row.findViewById(R.id.share).performClick());
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.weixin).performClick());
		// The share request recorded by WXAPIFactory must target the session scene with the fixed
		// title.
		SendMessageToWX.Req req = WXAPIFactory.lastRequest;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals("青春秀秀", req.message.title);
	}

	// subType 3 only; a show published from ShowPubActivity appears after the refresh result.
	@Test
	public void internshipListShowsPublishedShowAfterRefresh() throws Exception {
		String me = registerUser("实习");
		saveShow(me, tag + " 实习", 3, "");
		saveShow(me, tag + " 生活", 0, "");
		logIn(me, "pw123");
		MainActivity main = main();
		// Click handlers take a View; null is passed because these handlers are called directly.
		main.shixi(null);
		ShiXiActivity shixi = next(main, ShiXiActivity.class);
		ListView lv = (ListView) shixi.findViewById(R.id.list);
		waitFor(() -> list(lv) != null);
		assertEquals(tag + " 实习", texts(lv, R.id.show_content).get(0));
		assertFalse(texts(lv, R.id.show_content).contains(tag + " 生活"));
		assertTrue(texts(lv, R.id.show_type).stream().allMatch("实习秀"::equals));
		shixi.pub(null);
		ShowPubActivity pub = next(shixi, ShowPubActivity.class);
		// The publish request intent is kept for handing the result back to ShiXiActivity later.
		Intent pubIntent = last;
		((TextView) pub.findViewById(R.id.content)).setText(tag + " 新实习");
		click(pub, R.id.pub);
		waitFor(pub::isFinishing);
		// The saved show has subType 3, which came from the publish screen opened from the
		// internship list.
		assertEquals(3, ((Number) show(tag + " 新实习").get("subType")).intValue());
		// Separately built activities are not linked by Robolectric, so the publish result is
		// handed back by hand, triggering the reload.
		shadowOf(shixi).receiveResult(pubIntent, shadowOf(pub).getResultCode(), shadowOf(pub).getResultIntent());
		waitFor(() -> texts(lv, R.id.show_content).get(0).equals(tag + " 新实习"));
	}

	// Empty text is not published.
	@Test
	public void publishRefusesEmptyText() throws Exception {
		String me = registerUser("空发");
		logIn(me, "pw123");
		// The "shixi" extra is set as it is when publishing from the internship list.
		ShowPubActivity pub = open(ShowPubActivity.class, new Intent().putExtra("shixi", "3"));
		((TextView) pub.findViewById(R.id.content)).setText("   ");
		click(pub, R.id.pub);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(pub.isFinishing());
		// No show by this user reached the server records.
		assertTrue(web.shows.stream().noneMatch(s -> me.equals(s.get("userId"))));
	}

	// Publish row plus own shows; delete after the NewDialog confirm.
	@Test
	public void mySpaceListsOwnShowsAndDeletesAfterConfirm() throws Exception {
		String me = registerUser("空间");
		saveShow(me, tag + " 旧", 0, "");
		saveShow(me, tag + " 新", 0, "");
		MyShowListActivity space = mySpace(me);
		ListView lv = (ListView) space.findViewById(R.id.listView);
		waitFor(() -> list(lv) != null);
		// Row 0 is the publish row, which has no show_content view, so texts gives ""; own shows
		// follow newest first.
		assertEquals(List.of("", tag + " 新", tag + " 旧"), texts(lv, R.id.show_content));
		assertTrue(row(lv, 0).performClick());
		assertEquals(ShowPubActivity.class.getName(), waitForStarted(space).getComponent().getClassName());
		assertTrue(row(lv, 1).findViewById(R.id.delete).performClick());
		NewDialog confirm = next(space, NewDialog.class);
		assertEquals("确认删除?", text(confirm, R.id.msg));
		click(confirm, R.id.txt_enter);
		// last is the NewDialog intent from next, so the confirm result reaches the space screen
		// as its answer.
		shadowOf(space).receiveResult(last, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		// Waits until the show is gone from the server records, then checks the list dropped it
		// too.
		waitFor(() -> show(tag + " 新") == null);
		assertEquals(List.of("", tag + " 旧"), texts(lv, R.id.show_content));
		assertTrue(show(tag + " 旧") != null);
	}

	// Cancel in NewDialog deletes nothing (also after a reload from the server).
	@Test
	public void cancelInDeleteDialogDeletesNothing() throws Exception {
		String me = registerUser("取消");
		saveShow(me, tag, 0, "");
		MyShowListActivity space = mySpace(me);
		ListView lv = (ListView) space.findViewById(R.id.listView);
		waitFor(() -> list(lv) != null);
		assertTrue(row(lv, 1).findViewById(R.id.delete).performClick());
		NewDialog confirm = next(space, NewDialog.class);
		click(confirm, R.id.txt_exit);
		shadowOf(space).receiveResult(last, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
		// The old adapter is kept so the wait below ends only when a reload sets a new one, and
		// the assertion then reads reloaded rows.
		ListAdapter before = list(lv);
		space.onRefresh();
		waitFor(() -> list(lv) != before);
		assertEquals(List.of("", tag), texts(lv, R.id.show_content));
		assertTrue(show(tag) != null);
	}

	// A received type-6 notice is counted, listed in MyShowMsgListActivity and then read.
	@Test
	public void unreadNoticeCountClearsAfterReading() throws Exception {
		String other = registerUser("丙");
		String me = loginWithXmpp("收信");
		saveShow(me, tag, 0, "");
		String showId = showId(tag);
		// This connection only sends, so its received messages go to a throwaway list.
		XMPPTCPConnection c = connect(other, new CopyOnWriteArrayList<ChatMsgBean>());
		// The notice goes to the logged-in user's bare address as a chat message.
		Message m = new Message(me + "@" + XmppGlobals.domain, Message.Type.chat);
		m.setBody(notice(other, me, showId));
		c.sendStanza(m);
		// unread counting one unread incoming row shows the app's XmppService stored the notice.
		waitFor(() -> unread(me) == 1);
		// A controller is kept so the space screen can be taken through its lifecycle after the
		// messages are read.
		ActivityController<MyShowListActivity> ctl = Robolectric.buildActivity(MyShowListActivity.class, myShowsIntent()).setup();
		MyShowListActivity space = ctl.get();
		assertEquals("1条新消息", text(space, R.id.msgCount));
		click(space, R.id.msgLin);
		MyShowMsgListActivity msgs = next(space, MyShowMsgListActivity.class);
		ListView lv = (ListView) msgs.findViewById(R.id.listView);
		assertEquals(List.of("赞了你的秀秀"), texts(lv, R.id.content));
		assertEquals("丙", texts(lv, R.id.nick_name).get(0));
		// Cycling back to resumed makes the space screen recheck unread messages; after reading,
		// the message bar is gone and the count is 0.
		ctl.pause().stop().restart().start().resume();
		assertEquals(View.GONE, space.findViewById(R.id.msgLin).getVisibility());
		assertEquals(0, unread(me));
		// Tapping the notice opens the comments of the show named in its prepare2 field.
		lv.performItemClick(row(lv, 0), 0, 0);
		Intent open = shadowOf(msgs).getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(showId, open.getStringExtra("showsId"));
	}

	// Comments newest first, 10 a page, the footer loads the rest; a comment posted after that
	// reloads page 1, new comment first.
	@Test
	public void commentsArePaged() throws Exception {
		String owner = registerUser("评主");
		saveShow(owner, tag, 0, "");
		String showId = showId(tag);
		// Twelve comments: page one holds ten, newest ("评论11") first; the footer loads the last
		// two, ending with "评论0".
		for (int n = 0; n < 12; n++) {
			call("com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean", "saveComment", "[{'primary_id':'" + showId
					+ "','comment_type':'1','comment_content':'评论" + n + "','me_id':'" + owner + "'}]");
		}
		logIn(owner, "pw123");
		CommentsActivity comments = open(CommentsActivity.class,
				new Intent().putExtra("showsId", showId).putExtra("toUserId", owner).putExtra("clickShowsImg", ""));
		ListView lv = (ListView) comments.findViewById(R.id.list);
		waitFor(() -> list(lv) != null);
		assertEquals(10, list(lv).getCount());
		assertEquals("评论11", texts(lv, R.id.content).get(0));
		assertEquals("刚刚", texts(lv, R.id.comment_time).get(0));
		assertTrue(lv.findViewById(R.id.xlistview_footer_content).performClick());
		waitFor(() -> list(lv).getCount() == 12);
		assertEquals("评论0", texts(lv, R.id.content).get(11));
		((TextView) comments.findViewById(R.id.msg)).setText(tag + " 新");
		click(comments, R.id.send);
		// After posting, page one is reloaded, so the new comment leads and the count falls back
		// from 12 to 10.
		waitFor(() -> texts(lv, R.id.content).get(0).equals(tag + " 新"));
		assertEquals(10, list(lv).getCount());
	}

	// A comment from the feed is saved, listed, sent to the owner and counted back (101, num).
	@Test
	public void newCommentIsSavedListedNotifiedAndCounted() throws Exception {
		String owner = registerUser("评论主");
		List<ChatMsgBean> got = listen(owner);
		saveShow(owner, tag, 0, "c1");
		String showId = showId(tag);
		String me = loginWithXmpp("评者");
		ShowListActivity feed = feed();
		ListView lv = (ListView) feed.findViewById(R.id.listView);
		waitFor(() -> list(lv) != null);
		assertTrue(myRow(lv).findViewById(R.id.comment_text).performClick());
		CommentsActivity comments = next(feed, CommentsActivity.class);
		Intent commentIntent = last;
		// The empty-list toast means the initial load finished before the comment is typed.
		waitFor(() -> ShadowToast.showedToast("暂无评论"));
		((TextView) comments.findViewById(R.id.msg)).setText(tag + " 好看");
		click(comments, R.id.send);
		ListView cl = (ListView) comments.findViewById(R.id.list);
		waitFor(() -> list(cl) != null && got.size() == 1);
		assertEquals(List.of(tag + " 好看"), texts(cl, R.id.content));
		assertTrue(web.comments.stream().anyMatch(c -> showId.equals(c.get("primaryId")) && me.equals(c.get("meId"))));
		assertEquals("6", got.get(0).getType());
		assertEquals(tag + " 好看", got.get(0).getContent());
		// back sets result code 101 with the new comment count in "num"; the feed row shows that
		// count once the result is handed over.
		comments.back(null);
		assertEquals(101, shadowOf(comments).getResultCode());
		assertEquals(1, shadowOf(comments).getResultIntent().getIntExtra("num", 0));
		shadowOf(feed).receiveResult(commentIntent, 101, shadowOf(comments).getResultIntent());
		assertEquals("1", ((TextView) row(lv, 0).findViewById(R.id.comment_text)).getText().toString());
	}

	// Empty comment refused.
	@Test
	public void emptyCommentRefused() throws Exception {
		assertCommentRefused("  ", "请输入评论内容");
	}

	// A comment over 100 characters refused.
	@Test
	public void commentOver100CharsRefused() throws Exception {
		// 101 characters, one over the limit.
		assertCommentRefused("长".repeat(101), "内容长度不能大于100");
	}

	// Rule: a show row's time as DateTimeUtil.getTimeIntervalStr gives it, from just now to a date.
	@Test
	public void feedRowShowsRelativeTime() throws Exception {
		String nick = "时" + tag;
		String me = registerUser(nick);
		// Minutes before now: 14400 (ten days), 2880 (two days), 180, 5 and 0; for example 180
		// should read as three hours ago.
		long[] agoMinutes = { 10 * 24 * 60, 2 * 24 * 60, 3 * 60, 5, 0 };
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (long ago : agoMinutes) {
			// subType 3 puts these shows in ShiXiActivity's list.
			saveShow(me, tag + ago, 3, "");
			// The stored publish time is overwritten in the saved record so each show has a chosen
			// age.
			show(tag + ago).put("pubTime", f.format(new Date(System.currentTimeMillis() - ago * 60000)));
		}
		ListView lv = (ListView) Robolectric.buildActivity(ShiXiActivity.class).setup().get().findViewById(R.id.list);
		waitFor(() -> list(lv) != null);
		List<String> times = new ArrayList<String>();
		for (int n = 0; n < list(lv).getCount(); n++) {
			View row = row(lv, n);
			// Only rows by this test's unique nick name are read; they come newest first, so the
			// list runs from just now to the ten-day date.
			if (nick.equals(((TextView) row.findViewById(R.id.pub_nickName)).getText().toString())) {
				times.add(((TextView) row.findViewById(R.id.show_time)).getText().toString());
			}
		}
		// Past two days the time is shown as a plain date, so the expected text is formatted the
		// same way.
		String tenDays = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 10 * 86400000L));
		assertEquals(List.of("刚刚", "5分钟前", "3小时前", "2天前", tenDays), times);
	}

	// Nick names and signs with a comma reach the space screen whole from the publisher's head,
	// the comment's head, the likers grid and the likers list.
	@Test
	public void headTapsPassNickNamesWithCommas() throws Exception {
		// Nick names and the sign contain commas so the test can check they arrive whole in the
		// intent extras.
		String owner = registerUser("主,人");
		String fan = registerUser("粉,丝");
		call("com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean", "updateUserInfo",
				"[{'userId':'" + fan + "','columnName':'sign','columnValue':'你好,世界'}]");
		saveShow(owner, tag, 0, "");
		String showId = showId(tag);
		call("com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean", "saveComment", "[{'primary_id':'" + showId
				+ "','comment_type':'1','comment_content':'好','me_id':'" + fan + "'}]");
		call("com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean", "saveCommonAction",
				"[{'primary_id':'" + showId + "','your_id':'-2','action_type':2,'me_id':'" + fan + "','isZan':'true'}]");
		logIn(owner, "pw123");
		ShowListActivity feed = feed();
		ListView lv = (ListView) feed.findViewById(R.id.listView);
		waitFor(() -> list(lv) != null);
		View row = myRow(lv);
		assertTrue(row.findViewById(R.id.my_head).performClick());
		// The publisher's own head opens the owner's space with an empty sign.
		assertSpace(waitForStarted(feed), owner, "主,人", "");
		assertTrue(row.findViewById(R.id.comment_head).performClick());
		assertSpace(waitForStarted(feed), fan, "粉,丝", "你好,世界");
		GridView grid = (GridView) row.findViewById(R.id.gridView);
		// The likers grid's first cell is built from its adapter and its head clicked.
		assertTrue(grid.getAdapter().getView(0, null, grid).findViewById(R.id.headImg).performClick());
		assertSpace(waitForStarted(feed), fan, "粉,丝", "你好,世界");
		assertTrue(row.findViewById(R.id.zanRight).performClick());
		ZanUserListActivity likers = next(feed, ZanUserListActivity.class);
		ListView ll = (ListView) likers.findViewById(R.id.list);
		waitFor(() -> list(ll) != null);
		ll.performItemClick(row(ll, 0), 1, 0);
		assertSpace(waitForStarted(likers), fan, "粉,丝", "你好,世界");
	}

	// A failed load-more says so and stops the footer; the next one loads the same page
	// (feed, internship shows, likers, my space).
	@Test
	public void failedLoadMoreCanBeRetried() throws Exception {
		String owner = registerUser("重试");
		// Eleven internship shows fill page one and leave one for the retried page, in both the
		// feed and ShiXiActivity.
		for (int n = 0; n < 11; n++) {
			saveShow(owner, tag + " " + n, 3, "");
		}
		String showId = showId(tag + " 0");
		// Eleven likes from new users give the likers list the same ten-plus-one split.
		for (int n = 0; n < 11; n++) {
			call("com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean", "saveCommonAction", "[{'primary_id':'"
					+ showId + "','your_id':'-2','action_type':2,'me_id':'" + registerUser("赞" + n) + "','isZan':'true'}]");
		}
		logIn(owner, "pw123");
		ListView lv = (ListView) feed().findViewById(R.id.listView);
		waitFor(() -> mine(lv) == 10);
		// The arguments are the expected failure toast and the condition met once the retried page
		// has loaded.
		loadMoreAfterFailure(lv, "服务繁忙，请稍后再试", () -> mine(lv) == 11);
		ListView sx = (ListView) Robolectric.buildActivity(ShiXiActivity.class).setup().get().findViewById(R.id.list);
		waitFor(() -> mine(sx) == 10);
		loadMoreAfterFailure(sx, "服务繁忙，请稍后再试", () -> mine(sx) == 11);
		ListView ll = (ListView) open(ZanUserListActivity.class, new Intent().putExtra("primaryId", showId))
				.findViewById(R.id.list);
		waitFor(() -> list(ll) != null);
		loadMoreAfterFailure(ll, "服务繁忙，请稍后再试", () -> list(ll).getCount() == 11);
		ListView ms = (ListView) open(MyShowListActivity.class, myShowsIntent()).findViewById(R.id.listView);
		waitFor(() -> mine(ms) == 10);
		loadMoreAfterFailure(ms, "服务繁忙，请稍后再试", () -> mine(ms) == 11);
	}

	/**
	 * Checks that the started intent opens MyShowListActivity with the user's id, nick name and
	 * sign unchanged, and a head image URL built from serverUrl and the id.
	 */
	private static void assertSpace(Intent space, String id, String nickName, String sign) {
		assertEquals(MyShowListActivity.class.getName(), space.getComponent().getClassName());
		assertEquals(id, space.getStringExtra("id"));
		assertEquals(nickName, space.getStringExtra("nickName"));
		assertEquals(sign, space.getStringExtra("sign"));
		assertEquals(Globals.serverUrl + "/upload/images/" + id + "/.jpg", space.getStringExtra("headImg"));
	}

	/**
	 * Comments on a fresh show; the toast must match and no comment for that show may reach the
	 * server records.
	 */
	private void assertCommentRefused(String text, String toast) throws Exception {
		String owner = registerUser("拒评");
		saveShow(owner, tag, 0, "");
		String showId = showId(tag);
		CommentsActivity comments = open(CommentsActivity.class,
				new Intent().putExtra("showsId", showId).putExtra("toUserId", owner).putExtra("clickShowsImg", ""));
		((TextView) comments.findViewById(R.id.msg)).setText(text);
		click(comments, R.id.send);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(web.comments.stream().noneMatch(c -> showId.equals(c.get("primaryId"))));
	}

	/**
	 * Each call saves one show with pub_type 0; imgs holds comma-separated image names, so "a1,a2"
	 * gives two image pages.
	 */
	private static void saveShow(String user, String text, int subType, String imgs) throws Exception {
		call("com.welvivo.qcxx.sessionbean.show.impl.ShowsSessionBean", "saveShows", "[{'user_id':'" + user
				+ "','pub_type':0,'sub_type':" + subType + ",'pub_content':'" + text + "','pub_imgs':'" + imgs + "'}]");
	}

	/**
	 * Returns the first server record with exactly this text, or null; tests read null as deleted.
	 */
	private static Map<String, Object> show(String text) {
		return web.shows.stream().filter(s -> text.equals(s.get("pubContent"))).findFirst().orElse(null);
	}

	private static String showId(String text) {
		// Throws if no show has this text, because show returns null.
		return String.valueOf(show(text).get("showsId"));
	}

	/**
	 * Counts like records by this user on this show: 1 after a like, 0 once the unlike removed it.
	 */
	private static long likes(String showId, String me) {
		return web.actions.stream().filter(a -> showId.equals(a.get("primaryId")) && me.equals(a.get("meId"))).count();
	}

	private static long unread(String me) {
		try {
			// Counts stored messages to this user with msgtype 1 that are still unread; the
			// checked exception is wrapped so this works inside waitFor lambdas.
			return DataHelper.getInstance(RuntimeEnvironment.getApplication()).getChatMsgDAO().queryBuilder().where().eq("toUserId", me).and()
					.eq("msgtype", 1).and().eq("isReaded", 0).countOf();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static MainActivity main() {
		// Every call builds a new MainActivity through create, start and resume.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private ShowListActivity feed() {
		MainActivity main = main();
		main.newShows(null);
		return next(main, ShowListActivity.class);
	}

	private ShowSearchDialog search(String text) {
		MainActivity main = main();
		// Opening the search dialog from a fresh MainActivity; that activity and the dialog's
		// intent are kept for searchResult.
		main.searchShows(null);
		ShowSearchDialog dialog = next(main, ShowSearchDialog.class);
		searchMain = main;
		searchIntent = last;
		((TextView) dialog.findViewById(R.id.editText)).setText(text);
		return dialog;
	}

	private ShowListActivity searchResult(ShowSearchDialog dialog) {
		click(dialog, R.id.ok);
		// The dialog's result is handed to MainActivity, which then starts the filtered feed that
		// next opens.
		shadowOf(searchMain).receiveResult(searchIntent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		return next(searchMain, ShowListActivity.class);
	}

	private Intent myShowsIntent() {
		MainActivity main = main();
		main.myShows(null);
		// The intent is only read, not opened; taking it from the started queue leaves that queue
		// empty.
		return shadowOf(main).getNextStartedActivity();
	}

	private MyShowListActivity mySpace(String me) {
		// Logs in first because the expected intent carries the logged-in user's id.
		logIn(me, "pw123");
		Intent i = myShowsIntent();
		assertEquals(me, i.getStringExtra("id"));
		return open(MyShowListActivity.class, i);
	}

	private <T extends Activity> T next(Activity from, Class<T> type) {
		// Waits for the intent the activity started, checks its target class and opens that class
		// with the same intent.
		last = waitForStarted(from);
		assertEquals(type.getName(), last.getComponent().getClassName());
		return open(type, last);
	}

	private String loginWithXmpp(String nick) throws Exception {
		String me = registerUser(nick);
		logIn(me, "pw123");
		XmppService service = startXmppService();
		services.add(service);
		// Each poll calls onStartCommand again and passes once it returns a positive value and the
		// service reports a connection.
		waitFor(() -> service.onStartCommand(null, 0, 1) > 0 && service.isConnected());
		return me;
	}

	private List<ChatMsgBean> listen(String user) throws Exception {
		// Copy-on-write because messages are added from Smack's listener thread while the test
		// thread reads the list.
		List<ChatMsgBean> got = new CopyOnWriteArrayList<ChatMsgBean>();
		connect(user, got);
		return got;
	}

	private XMPPTCPConnection connect(String user, List<ChatMsgBean> got) throws Exception {
		// Up to three attempts; a failed attempt is disconnected and retried, and the third
		// failure is rethrown.
		for (int attempt = 1;; attempt++) {
			XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost(XmppGlobals.host)
					.setPort(XmppGlobals.port).setServiceName(XmppGlobals.domain).setUsernameAndPassword(user, "pw123")
					.setSecurityMode(SecurityMode.required).build());
			// The listener is attached before login so no message is missed; each body is parsed
			// by MsgInstance with 1 as its second argument.
			c.addAsyncStanzaListener(p -> got.add(MsgInstance.getChatMsgBean(((Message) p).getBody(), 1)),
					StanzaTypeFilter.MESSAGE);
			connections.add(c);
			try {
				c.connect();
				c.login();
				return c;
			} catch (Exception e) {
				c.disconnect();
				if (attempt == 3) {
					throw e;
				}
			}
		}
	}

	private static String notice(String from, String to, String showId) throws Exception {
		// A type 6 notice from the given user naming the show in prepare2; the nick name matches
		// the sender registered in the unread test.
		JSONObject b = new JSONObject().put("chatTopic", XmppGlobals.getChatTopic(from, to)).put("type", "6")
				.put("content", "").put("fromUserId", from).put("imgUrl", "").put("nickName", "丙").put("toUserId", to)
				.put("toImgUrl", "").put("toNickName", "").put("timeSend", DateTimeUtil.getNowDateTime());
		return b.put("fileSize", "").put("timeLen", "0").put("fileData", "").put("timeStamp", "").put("prepare1", "")
				.put("prepare2", showId).toString();
	}

	private static ListAdapter list(ListView lv) {
		ListAdapter a = lv.getAdapter();
		// ListView wraps its adapter when header or footer views exist; unwrapping keeps counts
		// and positions to the data rows only, and null before any adapter is set.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static View row(ListView lv, int pos) {
		// Builds a fresh row with no view to reuse; clicks on it use the listeners the adapter
		// attached.
		return list(lv).getView(pos, null, lv);
	}

	private static List<String> texts(ListView lv, int id) {
		List<String> out = new ArrayList<String>();
		// Stops at once while no adapter is set, giving an empty list; a row without the view
		// yields "".
		for (int n = 0; list(lv) != null && n < list(lv).getCount(); n++) {
			TextView t = (TextView) row(lv, n).findViewById(id);
			out.add(t == null ? "" : t.getText().toString());
		}
		return out;
	}

	private View myRow(ListView lv) {
		View row = row(lv, 0);
		// Fails unless the first row is this test's show, which is the newest.
		assertEquals(tag, ((TextView) row.findViewById(R.id.show_content)).getText().toString());
		return row;
	}

	private long mine(ListView lv) {
		// Counts rows whose text starts with this test's tag, ignoring other users' shows.
		return texts(lv, R.id.show_content).stream().filter(t -> t.startsWith(tag)).count();
	}

	// Image viewer: saving with no external storage to write to says it failed and keeps the menu open.
	@Test
	public void imageSaveWithoutStorageSaysFailed() throws Exception {
		// Points external storage at a directory under the temp directory that the test never
		// creates.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(
				java.nio.file.Paths.get(System.getProperty("java.io.tmpdir"), "unmounted" + tag));
		BigImageView viewer = open(BigImageView.class, new Intent().putExtra("item", 0).putStringArrayListExtra("list",
				new ArrayList<String>(List.of(Globals.serverUrl + "/upload/images/x/a1.jpg"))));
		ViewPager vp = (ViewPager) viewer.findViewById(R.id.vp);
		// A long press on the first image page opens the save menu as a popup.
		assertTrue(vp.getChildAt(0).performLongClick());
		android.widget.PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Clicking the menu's text item tries the save, which has to fail; the menu stays open
		// afterwards.
		assertTrue(menu.getContentView().findViewById(R.id.text).performClick());
		assertEquals("保存失败,请重新保存", ShadowToast.getTextOfLatestToast());
		assertTrue(menu.isShowing());
	}
}
