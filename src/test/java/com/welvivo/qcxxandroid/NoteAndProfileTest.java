/*
 * Tests for notes (纸条) sent over XMPP and for viewing and editing profiles. A second Smack
 * connection, other, logs in as the other user: it records the body of every incoming message in
 * bodies and sends notes that noteFromOther builds and serializes with MsgInstance.getChatMsgBody.
 * On the app side a logged-in user's XmppService stores received notes in the ChatMsgBean DAO,
 * which stored and unread query. The other user must be registered before connecting, and tests
 * wait for the app's connection or bound service before sending; closeOther disconnects the extra
 * connection after every test.
 */
package com.welvivo.qcxxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.MyBaseListView;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.chat.ChatMainActivity;
import com.welvivo.qcxxandroid.chat.ZhiTiaoActivitySend;
import com.welvivo.qcxxandroid.chat.xmpp.XmppGlobals;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.chat.xmpp.smack.MsgInstance;
import com.welvivo.qcxxandroid.util.DataHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kankan.wheel.widget.WheelView;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class NoteAndProfileTest extends StandInTest {
	/**
	 * Set by connectOther to the latest attempt's connection; stays null in tests that never
	 * connect, which closeOther checks.
	 */
	private XMPPTCPConnection other;
	/**
	 * Written by Smack's listener thread and read by the test thread, hence a copy-on-write list.
	 */
	private final List<String> bodies = new CopyOnWriteArrayList<String>();

	@After
	public void closeOther() {
		if (other != null) {
			other.disconnect();
		}
	}

	private static String appUser(String nick) throws Exception {
		String me = registerUser(nick);
		logIn(me, "pw123");
		XmppService service = startXmppService();
		// Because of ||, onStartCommand is called again only on polls where the service is not yet
		// connected; the wait ends once it connects or a call returns a negative value.
		waitFor(() -> service.isConnected() || service.onStartCommand(null, 0, 0) < 0);
		return me;
	}

	private void connectOther(String number) throws Exception {
		for (int tries = 1;; tries++) {
			// A new connection per attempt, with the listener added before connect so that no
			// message arriving right after login is missed; TLS is required.
			other = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setHost(XmppGlobals.host)
					.setPort(XmppGlobals.port).setServiceName(XmppGlobals.domain)
					.setUsernameAndPassword(number, "pw123").setSecurityMode(SecurityMode.required).build());
			other.addAsyncStanzaListener(p -> {
				// The MESSAGE filter makes the cast valid; messages without a body are skipped.
				if (((Message) p).getBody() != null) {
					bodies.add(((Message) p).getBody());
				}
			}, StanzaTypeFilter.MESSAGE);
			try {
				other.connect();
				other.login();
				return;
			} catch (Exception e) {
				other.disconnect();
				// Up to three attempts; each failed connection is disconnected before retrying,
				// and the third failure is rethrown.
				if (tries == 3) {
					throw e;
				}
			}
		}
	}

	private ChatMsgBean noteFromOther(String from, String to, String content) throws Exception {
		// Every field gets a distinct non-null value, so a field-by-field comparison after the
		// round trip notices any field that is lost or swapped.
		ChatMsgBean b = new ChatMsgBean();
		b.setChatTopic(XmppGlobals.getChatTopic(from, to));
		b.setType("5");
		b.setToUserId(to);
		b.setToNickName("to-nick");
		b.setToImgUrl("to-img");
		b.setContent(content);
		b.setFromUserId(from);
		b.setImgUrl("from-img");
		b.setNickName("来信人");
		b.setTimeSend("2024-05-06 07:08:09");
		b.setFileSize("fs");
		b.setTimeLen("tl");
		b.setFileData("fd");
		b.setTimeStamp("ts");
		b.setPrepare1("p1");
		b.setPrepare2("p2");
		// Addressed to the receiver's bare JID on the XMPP domain as a chat message.
		Message m = new Message(to + "@" + XmppGlobals.domain, Message.Type.chat);
		m.setBody(MsgInstance.getChatMsgBody(b));
		other.sendStanza(m);
		return b;
	}

	private static List<ChatMsgBean> stored(String column, Object value) {
		// Wraps SQLException in an unchecked exception so the query can run inside waitFor lambdas
		// and streams.
		try {
			return DataHelper.getInstance(RuntimeEnvironment.getApplication()).getChatMsgDAO().queryForEq(column, value);
		} catch (java.sql.SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private static long unread(String topic) {
		// Counts the topic's stored messages whose isReaded is 0.
		return stored("chatTopic", topic).stream().filter(m -> m.getIsReaded() == 0).count();
	}

	private static List<String> fields(ChatMsgBean b) {
		// Sixteen fields in fixed order; two beans match when every pair is equal, nulls included.
		return Arrays.asList(b.getChatTopic(), b.getType(), b.getToUserId(), b.getToNickName(), b.getToImgUrl(),
				b.getContent(), b.getFromUserId(), b.getImgUrl(), b.getNickName(), b.getTimeSend(), b.getFileSize(),
				b.getTimeLen(), b.getFileData(), b.getTimeStamp(), b.getPrepare1(), b.getPrepare2());
	}

	private static View row(Activity a, int listId) {
		ListView list = (ListView) a.findViewById(listId);
		// Builds the first row straight from the adapter with no recycled view, so the list must
		// hold at least one item.
		return list.getAdapter().getView(0, null, list);
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String value) {
		EditText edit = (EditText) a.findViewById(id);
		// Replaces the whole content of the field's Editable in one edit.
		edit.getText().replace(0, edit.length(), value);
	}

	private static MychildeActivity editor(int child, String value) {
		// Opens MychildeActivity as the profile screen would, with the field selector and the
		// field's current text.
		return open(MychildeActivity.class, new Intent().putExtra("child", child).putExtra("value", value));
	}

	// A note written on ZhiTiaoActivitySend goes out through XmppService and shows on the sent tab.
	@Test
	public void noteSentReachesOtherUserAndSentTab() throws Exception {
		// The receiver is registered and connected before the app user logs in, so its listener is
		// in place before the note goes out.
		String you = registerUser("收条人");
		connectOther(you);
		String me = appUser("递条人");
		ZhiTiaoActivitySend send = open(ZhiTiaoActivitySend.class, new Intent().putExtra("toUserId", you)
				.putExtra("toNickName", "收条人").putExtra("toImgUrl", "http://h/you.jpg"));
		// The send screen needs its bound service before a send can go out.
		waitFor(() -> send.mXmppService != null);
		String text = "纸条" + System.nanoTime();
		type(send, R.id.edit_zhitiao_txt, text);
		click(send, R.id.btn_zhitiao_send);
		assertEquals("递纸条成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(send.isFinishing());
		waitFor(() -> !bodies.isEmpty());
		// bodies holds only this note, since the other user received nothing before it.
		ChatMsgBean got = MsgInstance.getChatMsgBean(bodies.get(0), 1);
		assertEquals(Arrays.asList(text, me, you, XmppGlobals.getChatTopic(me, you)),
				Arrays.asList(got.getContent(), got.getFromUserId(), got.getToUserId(), got.getChatTopic()));
		// Tab 1 lists sent notes; the row tags its name with "id,imageUrl" and hides the unread
		// count.
		View row = row(open(MyZhiTiaoActivity.class, new Intent().putExtra("tabHostValue", 1)), R.id.listView);
		assertEquals("收条人", rowText(row, R.id.name));
		assertEquals(you + ",http://h/you.jpg", row.findViewById(R.id.name).getTag());
		assertEquals(View.GONE, row.findViewById(R.id.num).getVisibility());
	}

	// Received notes are stored unread and notified, counted on the received tab, read in the conversation, answered.
	@Test
	public void receivedNotesUnreadNotifiedThenReadAndAnswered() throws Exception {
		String you = registerUser("来信人");
		String me = appUser("读信人");
		connectOther(you);
		String topic = XmppGlobals.getChatTopic(me, you);
		noteFromOther(you, me, "第一张" + System.nanoTime());
		noteFromOther(you, me, "第二张" + System.nanoTime());
		// Both notes must be stored unread before anything is opened.
		waitFor(() -> unread(topic) == 2);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		// The notification title is the sender's nick name.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("来信人", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		MyZhiTiaoActivity inbox = open(MyZhiTiaoActivity.class, new Intent().putExtra("tabHostValue", 0));
		View row = row(inbox, R.id.listView);
		assertEquals("来信人", rowText(row, R.id.name));
		// The inbox row on tab 0 shows the conversation's unread count, 2 here.
		assertEquals("2", rowText(row, R.id.num));
		((ListView) inbox.findViewById(R.id.listView)).performItemClick(row, 0, 0);
		// The item click opens the chat with the sender's number as phoneNum.
		Intent chat = waitForStarted(inbox);
		assertEquals(you, chat.getStringExtra("phoneNum"));
		ChatMainActivity c = open(ChatMainActivity.class, chat);
		ListView list = (ListView) c.findViewById(R.id.message_chat_listview);
		assertEquals(2, list.getAdapter().getCount());
		// Opening the conversation lists both notes and marks them read.
		assertEquals(0, unread(topic));
		waitFor(() -> c.mXmppService != null);
		String reply = "回信" + System.nanoTime();
		type(c, R.id.edit_msg_txt, reply);
		click(c, R.id.btn_msg_send);
		waitFor(() -> !bodies.isEmpty());
		// bodies stays empty until the reply, so its first entry is the reply's body; the chat
		// list grows from 2 to 3 items.
		assertEquals(reply, MsgInstance.getChatMsgBean(bodies.get(0), 1).getContent());
		assertEquals(3, list.getAdapter().getCount());
	}

	// Rule: MsgInstance body round trip, seen in every field XmppService stores for a received note.
	@Test
	public void receivedNoteKeepsEveryFieldOfItsBody() throws Exception {
		String you = registerUser("字段人");
		String me = appUser("存信人");
		connectOther(you);
		String content = "全字段" + System.nanoTime();
		ChatMsgBean sent = noteFromOther(you, me, content);
		waitFor(() -> !stored("content", content).isEmpty());
		ChatMsgBean got = stored("content", content).get(0);
		assertEquals(fields(sent), fields(got));
		// A note the service stores on receipt has msgtype 1.
		assertEquals(1, got.getMsgtype());
	}

	// Long press on a conversation, "删除", removes it from the list and the DAO.
	@Test
	public void longPressDeleteRemovesConversation() throws Exception {
		String you = registerUser("删信人");
		String me = appUser("留信人");
		connectOther(you);
		String topic = XmppGlobals.getChatTopic(me, you);
		noteFromOther(you, me, "要删" + System.nanoTime());
		waitFor(() -> unread(topic) == 1);
		MyZhiTiaoActivity inbox = open(MyZhiTiaoActivity.class, new Intent().putExtra("tabHostValue", 0));
		MyBaseListView list = (MyBaseListView) inbox.findViewById(R.id.listView);
		// The long-click listener must report the press as handled; item 0 of the dialog it shows
		// is "删除".
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(inbox, R.id.listView), 0, 0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Deleting empties both the list on screen and the topic's rows in the DAO.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, stored("chatTopic", topic).size());
	}

	// An empty note is refused.
	@Test
	public void emptyNoteRefused() {
		startXmppService();
		ZhiTiaoActivitySend send = open(ZhiTiaoActivitySend.class,
				new Intent().putExtra("toUserId", newNumber()).putExtra("toNickName", "某人"));
		// Blanks only count as empty: the send is refused with a toast and the screen stays open.
		type(send, R.id.edit_zhitiao_txt, "   ");
		click(send, R.id.btn_zhitiao_send);
		assertEquals("纸条内容不能为空！", ShadowToast.getTextOfLatestToast());
		assertFalse(send.isFinishing());
	}

	// Own profile from the server; nick name, sign and real name edited in MychildeActivity are saved and shown.
	@Test
	public void ownProfileShownAndFieldsSaved() throws Exception {
		String me = registerUser("旧昵称");
		logIn(me, "pw123");
		// Without an id extra MyDetailActivity shows the logged-in user as loaded from the server,
		// and hides the add-friend button.
		MyDetailActivity d = Robolectric.buildActivity(MyDetailActivity.class).setup().get();
		waitFor(() -> text(d, R.id.nickname).equals("旧昵称"));
		assertEquals("华中科技大学计算机科学与技术2014级", text(d, R.id.school_name));
		assertEquals(View.GONE, d.findViewById(R.id.addFriend).getVisibility());
		// Each pair is a clickable row and the text view showing its value; each edit pairs the
		// new text with the web user key it must be saved under.
		int[][] rows = { { R.id.rel_nick, R.id.nickname }, { R.id.rel_qianming, R.id.f_sign },
				{ R.id.rel_renick, R.id.verity_name } };
		String[][] edits = { { "新昵称", "nickName" }, { "好好学习", "sign" }, { "张三", "verityName" } };
		for (int i = 0; i < 3; i++) {
			click(d, rows[i][0]);
			Intent intent = shadowOf(d).getNextStartedActivity();
			// The editor's child extra is i + 2: 2 for nick name, 3 for sign, 4 for real name.
			assertEquals(i + 2, intent.getIntExtra("child", 0));
			MychildeActivity m = open(MychildeActivity.class, intent);
			type(m, R.id.edt, edits[i][0]);
			// updateUserInfo saves to the server and finishes the editor once that succeeds.
			m.updateUserInfo(null);
			waitFor(m::isFinishing);
			assertEquals(edits[i][0], web.user(me).get(edits[i][1]));
			// The result comes back cancelled and without data, so the profile screen must show
			// the new value without reading it from the result.
			shadowOf(d).receiveResult(intent, Activity.RESULT_CANCELED, null);
			int shown = rows[i][1];
			String value = edits[i][0];
			waitFor(() -> text(d, shown).equals(value));
		}
		// A saved nick name is also copied into BaseActivity.sp.
		assertEquals("新昵称", BaseActivity.sp.getString("nickName", ""));
	}

	// The birthday picked on NewtimeDia's wheels is saved and shown.
	@Test
	public void birthdayPickedSaved() throws Exception {
		String me = registerUser("生日人");
		logIn(me, "pw123");
		MyDetailActivity d = Robolectric.buildActivity(MyDetailActivity.class).setup().get();
		waitFor(() -> text(d, R.id.nickname).equals("生日人"));
		click(d, R.id.rel_time);
		// The wheels count from zero: year item 0 is 1970, so item 25 is 1995; month item 2 is
		// March and day item 4 is the 5th, giving "1995-03-05".
		Dialog dialog = ShadowDialog.getLatestDialog();
		((WheelView) dialog.findViewById(R.id.year)).setCurrentItem(1995 - 1970);
		((WheelView) dialog.findViewById(R.id.month)).setCurrentItem(2);
		((WheelView) dialog.findViewById(R.id.day)).setCurrentItem(4);
		assertTrue(dialog.findViewById(R.id.btn_confirm).performClick());
		waitFor(() -> text(d, R.id.birthday).equals("1995-03-05"));
		assertEquals("1995-03-05", web.user(me).get("birthday"));
	}

	// Someone else's profile; add friend sends a request the server records.
	@Test
	public void otherProfileShownAndFriendRequestRecorded() throws Exception {
		String you = registerUser("别人");
		String me = registerUser("自己");
		logIn(me, "pw123");
		MyDetailActivity d = open(MyDetailActivity.class, new Intent().putExtra("id", you));
		waitFor(() -> text(d, R.id.nickname).equals("别人"));
		// On another user's profile the real-name row is hidden.
		assertEquals(View.GONE, d.findViewById(R.id.rel_renick).getVisibility());
		click(d, R.id.addFriend);
		Intent intent = shadowOf(d).getNextStartedActivity();
		// The add-friend screen receives the other user's id as youid.
		assertEquals(you, intent.getStringExtra("youid"));
		AddFrdActivity add = open(AddFrdActivity.class, intent);
		String memo = "交个朋友" + System.nanoTime();
		type(add, R.id.msg, memo);
		click(add, R.id.send);
		waitForToast("消息已发送，等待好友添加");
		// The server must record one request with this sender, this receiver and the exact memo.
		assertTrue(web.friendRequests.stream().anyMatch(r -> me.equals(r.get("meId"))
				&& you.equals(r.get("yourId")) && memo.equals(r.get("actionMemo"))));
	}

	// A profile id the server does not know.
	@Test
	public void unknownProfileReported() {
		// A fresh number that was never registered, so the server lookup finds no user.
		open(MyDetailActivity.class, new Intent().putExtra("id", newNumber()));
		waitForToast("该用户不存在");
	}

	// An empty nick name is refused.
	@Test
	public void emptyNickNameRefused() {
		MychildeActivity m = editor(2, "原名");
		// Blanks only count as an empty nick name; the editor stays open.
		type(m, R.id.edt, "  ");
		m.updateUserInfo(null);
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
	}

	// A Chinese char counts 2: a 7th is cut while typing, 6 + 1 letter refused, 12 letters pass.
	@Test
	public void nickNameOverSixChineseRefused() throws Exception {
		String me = registerUser("短名");
		logIn(me, "pw123");
		MychildeActivity m = editor(2, "短名");
		assertEquals("还能输入4字符", text(m, R.id.slience_text));
		// One Chinese character counts two units and the limit is twelve: six characters reach it,
		// so appending a seventh (14 units) is undone with a toast.
		type(m, R.id.edt, "一二三四五六");
		((EditText) m.findViewById(R.id.edt)).getText().append("七");
		assertEquals("你输入的字数已经超过了限制！", ShadowToast.getTextOfLatestToast());
		assertEquals("一二三四五六", text(m, R.id.edt));
		// Six characters plus a letter is 13 units: refused on save, and the server keeps the old
		// name.
		type(m, R.id.edt, "一二三四五六a");
		m.updateUserInfo(null);
		assertEquals("昵称不能大于6个汉字长度", ShadowToast.getTextOfLatestToast());
		assertEquals("短名", web.user(me).get("nickName"));
		// Twelve letters are exactly 12 units and are saved.
		type(m, R.id.edt, "abcdefghijkl");
		m.updateUserInfo(null);
		waitFor(m::isFinishing);
		assertEquals("abcdefghijkl", web.user(me).get("nickName"));
	}

	// A stored real name over the limit can be shortened from its first character.
	@Test
	public void overlongNameShortenedAtStart() {
		// Eight characters are 16 units, already over the limit; deleting the first leaves 14,
		// still over, yet the edit must be kept, not undone.
		MychildeActivity m = editor(4, "一二三四五六七八");
		EditText edt = (EditText) m.findViewById(R.id.edt);
		// Puts the cursor after the first character before it is deleted.
		edt.setSelection(1);
		edt.getText().delete(0, 1);
		assertEquals("二三四五六七八", text(m, R.id.edt));
	}

	// An empty friend message is refused.
	@Test
	public void emptyFriendMessageRefused() {
		AddFrdActivity add = open(AddFrdActivity.class, new Intent().putExtra("youid", newNumber()));
		// A single blank counts as empty.
		type(add, R.id.msg, " ");
		click(add, R.id.send);
		assertEquals("消息不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
	}

	// Rule: a field the sender left null drops out of the body; the note is still stored whole and listed.
	@Test
	public void receivedNoteLackingAKeyKeepsTheOtherFields() throws Exception {
		String you = registerUser("无头像");
		String me = appUser("收信人");
		connectOther(you);
		// toNickName, toImgUrl, imgUrl and the later fields stay null, so their keys are absent
		// from the body; the stored note must hold null in exactly those fields and the given
		// values elsewhere.
		ChatMsgBean b = new ChatMsgBean();
		b.setChatTopic(XmppGlobals.getChatTopic(you, me));
		b.setType("5");
		b.setToUserId(me);
		b.setContent("缺字段" + System.nanoTime());
		b.setFromUserId(you);
		b.setNickName("无头像");
		b.setTimeSend("2024-05-06 07:08:09");
		Message m = new Message(me + "@" + XmppGlobals.domain, Message.Type.chat);
		m.setBody(MsgInstance.getChatMsgBody(b));
		other.sendStanza(m);
		waitFor(() -> !stored("content", b.getContent()).isEmpty());
		assertEquals(fields(b), fields(stored("content", b.getContent()).get(0)));
		View row = row(open(MyZhiTiaoActivity.class, new Intent().putExtra("tabHostValue", 0)), R.id.listView);
		assertEquals("无头像", rowText(row, R.id.name));
	}

	// A note that comes 4 s after the last one sounds, and its player is released after playing.
	@Test
	public void noteSoundPlaysAfterQuietAndPlayerReleased() throws Exception {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		// Registers the notice sound's resource URI with the shadow player as 100 ms long with no
		// preparation delay, so playback can finish under Robolectric.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + R.raw.notice),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		List<MediaPlayer> players = new CopyOnWriteArrayList<MediaPlayer>();
		// Records every MediaPlayer created so the test can count and inspect them.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		String you = registerUser("铃声人");
		String me = appUser("听铃人");
		connectOther(you);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		int before = 0;
		for (int i = 0; i < 2; i++) {
			String content = noteFromOther(you, me, "铃" + System.nanoTime()).getContent();
			waitFor(() -> shadowOf(nm).getAllNotifications().stream()
					.anyMatch(n -> content.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
			// After the first note the player count is taken and the test sleeps 4.1 s, just over
			// the four-second quiet gap.
			if (i == 0) {
				before = players.size();
				Thread.sleep(4100);
			}
		}
		// The second note must create exactly one new player.
		assertEquals(before + 1, players.size());
		// Advancing the main looper by one second lets the 100 ms sound finish; that player must
		// then be released, in state END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(before)).getState());
	}

}
