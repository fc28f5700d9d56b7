package com.welvivo.qcxxandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvivo.qcxxandroid.base.MainActivity;
import com.welvivo.qcxxandroid.util.Globals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class TopicTest extends StandInTest {
	/**
	 * The bean that topic and comment post to.
	 */
	private static final String CD = "com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean";

	@Test // Topic list -> its comments; a new comment is listed and raises the count on both screens
	public void hotTopicCommentRaisesCount() throws Exception {
		// loggedIn registers a fresh number and logs it in through LoginActivity, so the screens
		// below act as this user.
		String me = loggedIn("话题甲");
		String title = uniq("话题");
		String id = topic(me, 0, title);
		// Two seeded comments, so the row should show a count of 2. They are listed newest first,
		// c2 before c1.
		String c1 = comment(me, id, uniq("评一")), c2 = comment(me, id, uniq("评二"));
		HotTopicActivity hot = Robolectric.buildActivity(HotTopicActivity.class).setup().get();
		ListView list = hot.findViewById(R.id.list);
		// Waits until the list has laid out a row carrying this title.
		View row = row(list, title);
		TextView num = row.findViewById(R.id.num);
		assertEquals("2", num.getText().toString());
		// The id argument is 0; the position comes from the row view itself.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent it = waitForStarted(hot);
		assertEquals(id, it.getStringExtra("topicId"));
		MyAnsweritemActivity item = open(MyAnsweritemActivity.class, it);
		ListView comments = item.findViewById(R.id.list);
		waitFor(() -> col(comments, "commentContent").equals(Arrays.asList(c2, c1)));
		// The label has two spaces between the word and the count.
		assertEquals("评论  2", text(item, R.id.pl));
		String mine = uniq("新评论");
		((EditText) item.findViewById(R.id.msg)).setText(mine);
		click(item, R.id.send);
		waitFor(() -> col(comments, "commentContent").equals(Arrays.asList(mine, c2, c1)));
		assertEquals("评论  3", text(item, R.id.pl));
		// This screen stores commentType as the string "3", the same type the comment helper uses.
		assertEquals("3", byKey("commentContent", mine, web.comments).get("commentType"));
		// back(null) sets this activity's result; receiveResult then passes it to the list screen,
		// since Robolectric does not deliver results between activities.
		item.back(null);
		shadowOf(hot).receiveResult(it, shadowOf(item).getResultCode(), shadowOf(item).getResultIntent());
		// num is the same TextView read earlier, so the count must be updated in the row already
		// shown.
		assertEquals("3", num.getText().toString());
	}

	@Test // A topic published from the list (HotTopicFabuActivity) is listed after the refresh
	public void publishedTopicListed() throws Exception {
		String me = loggedIn("话题乙");
		HotTopicActivity hot = Robolectric.buildActivity(HotTopicActivity.class).setup().get();
		click(hot, R.id.pub);
		Intent it = waitForStarted(hot);
		HotTopicFabuActivity fabu = open(HotTopicFabuActivity.class, it);
		// The form's title comes from the intent that the list screen started.
		assertEquals("发起话题", text(fabu, R.id.back));
		String title = uniq("新话题");
		((EditText) fabu.findViewById(R.id.content)).setText(title);
		click(fabu, R.id.pub);
		// Publishing replies asynchronously, so the test waits for the form to finish rather than
		// checking at once.
		waitFor(fabu::isFinishing);
		assertTrue(ShadowToast.showedToast("发布成功"));
		Map<String, Object> t = byKey("title", title, web.topics);
		assertEquals(me, t.get("userId"));
		assertEquals(0, t.get("topicType"));
		shadowOf(hot).receiveResult(it, shadowOf(fabu).getResultCode(), shadowOf(fabu).getResultIntent());
		ListView list = hot.findViewById(R.id.list);
		waitFor(() -> col(list, "title").contains(title));
	}

	@Test // An empty (blank) topic is refused
	public void emptyTopicRefused() throws Exception {
		String me = loggedIn("话题丙");
		// The form is opened directly, with the backName extra the list would otherwise supply.
		HotTopicFabuActivity fabu = open(HotTopicFabuActivity.class, new Intent().putExtra("backName", "发起话题"));
		((EditText) fabu.findViewById(R.id.content)).setText("   ");
		// The blank text counts as empty. The check runs before any request, so the toast is read
		// without waiting.
		click(fabu, R.id.pub);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(fabu.isFinishing());
		// The number is new to this test, so any topic under it could only have come from this
		// form.
		assertTrue(web.topics.stream().noneMatch(t -> me.equals(t.get("userId"))));
	}

	@Test // Over 100 characters is refused (typing past 100 is cut back; a 101-char text set at once is refused on publish)
	public void overLongTopicRefused() throws Exception {
		String me = loggedIn("话题戊");
		HotTopicFabuActivity fabu = open(HotTopicFabuActivity.class, new Intent().putExtra("backName", "发起话题"));
		EditText content = fabu.findViewById(R.id.content);
		content.setText(String.join("", Collections.nCopies(100, "字")));
		// Places the cursor at the end, so the append types a 101st character.
		content.setSelection(100);
		content.getText().append("多");
		// The watcher cuts the text back to 100 characters and shows the limit toast.
		assertEquals("你输入的字数已经超过了限制！", ShadowToast.getTextOfLatestToast());
		assertEquals(100, content.getText().length());
		// Setting 101 characters at once is not cut back: the counter shows 100 − 101 = −1.
		content.setText(String.join("", Collections.nCopies(101, "字")));
		assertEquals("还能输入-1字符", text(fabu, R.id.slience_text));
		click(fabu, R.id.pub);
		// Publishing refuses the text synchronously, so no request is sent.
		assertEquals("内容不能超过100个字符", ShadowToast.getTextOfLatestToast());
		assertFalse(fabu.isFinishing());
		assertTrue(web.topics.stream().noneMatch(t -> me.equals(t.get("userId"))));
	}

	@Test // HotTopitamActivity lists a topic's comments, refuses an empty one and posts a type-2 one
	public void topicItemScreenComments() throws Exception {
		String me = loggedIn("话题丁");
		String title = uniq("话题");
		String id = topic(me, 0, title);
		String old = comment(me, id, uniq("旧评"));
		HotTopitamActivity a = open(HotTopitamActivity.class,
				new Intent().putExtra("topicId", id).putExtra("title", title).putExtra("pubTime", "2014-09-01 10:00:00"));
		assertEquals(title, text(a, R.id.title));
		ListView list = a.findViewById(R.id.list);
		waitFor(() -> col(list, "commentContent").equals(Arrays.asList(old)));
		// With the message box empty, the prompt is shown synchronously.
		click(a, R.id.send);
		assertEquals("请输入留言内容", ShadowToast.getTextOfLatestToast());
		String mine = uniq("新评");
		((EditText) a.findViewById(R.id.msg)).setText(mine);
		click(a, R.id.send);
		waitFor(() -> col(list, "commentContent").equals(Arrays.asList(mine, old)));
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		// This screen stores commentType "2", unlike MyAnsweritemActivity's "3".
		assertEquals("2", byKey("commentContent", mine, web.comments).get("commentType"));
	}

	@Test // rule: the home screen's feedback opens HotTopicFabuActivity with topicType 2, which thanks the user
	public void feedbackIsTopicTypeTwo() throws Exception {
		loggedIn("反馈甲");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Calls the home screen's feedback handler directly with a null view.
		main.feedback(null);
		HotTopicFabuActivity fabu = open(HotTopicFabuActivity.class, waitForStarted(main));
		assertEquals("意见反馈", text(fabu, R.id.back));
		String text = uniq("反馈");
		((EditText) fabu.findViewById(R.id.content)).setText(text);
		click(fabu, R.id.pub);
		waitFor(fabu::isFinishing);
		assertEquals("感谢您的反馈", ShadowToast.getTextOfLatestToast());
		// topicType is compared as an Integer, as in publishedTopicListed.
		assertEquals(2, byKey("title", text, web.topics).get("topicType"));
	}

	@Test // The hot list shows the 3 most answered questions, most first
	public void threeHotQuestions() throws Exception {
		String me = loggedIn("答疑甲");
		long most = web.comments.stream().collect(Collectors.groupingBy(c -> c.get("primaryId"), Collectors.counting()))
				.values().stream().max(Long::compare).orElse(0L);
		List<String> titles = new ArrayList<>();
		// Runs q = 3, 2, 1, 0. Each question with q above 0 gets most + q comments, so all three
		// beat every older topic; q = 0 gets no comments and must stay out of the hot list.
		// Example: with most = 5, the three get 8, 7 and 6 comments.
		for (int q = 3; q >= 0; q--) {
			String t = uniq("热问" + q);
			String id = topic(me, 1, t);
			for (long c = 0; q > 0 && c < most + q; c++) {
				comment(me, id, "答" + c);
			}
			if (q > 0) {
				// Titles are added in the order q = 3, 2, 1, which is the most-answered-first
				// order the list must show.
				titles.add(t);
			}
		}
		AnswerActivity a = Robolectric.buildActivity(AnswerActivity.class).setup().get();
		ListView hot = a.findViewById(R.id.list2);
		// list2 is the hot list; bomlist is used for search results.
		waitFor(() -> col(hot, "title").equals(titles));
	}

	@Test // Search by part of a title lists the question, and its row opens it
	public void searchByTitle() throws Exception {
		String me = loggedIn("答疑乙");
		String title = uniq("搜索问题");
		String id = topic(me, 1, title);
		// substring(2) drops the two-character prefix, so the search term is only part of the
		// title. Example: "搜索问题123" searches "问题123".
		AnswerActivity a = search(title.substring(2));
		ListView list = a.findViewById(R.id.bomlist);
		View row = row(list, title);
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent it = waitForStarted(a);
		assertEquals(MyAnsweritemActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(id, it.getStringExtra("topicId"));
	}

	@Test // A search with no hit shows its toast and lists nothing
	public void searchWithoutHit() {
		AnswerActivity a = search(uniq("无此问题"));
		// The toast text ends with a space, which must match exactly.
		waitForToast("没有查找到相关问题 ");
		// When nothing matches, no adapter is ever set on the results list.
		assertNull(((ListView) a.findViewById(R.id.bomlist)).getAdapter());
	}

	@Test // "my questions" lists only the user's own questions
	public void myQuestions() throws Exception {
		// Another user's question is stored first, so the list has to filter by user, not merely
		// show everything.
		topic(registerUser("答疑丁"), 1, uniq("别人的问题"));
		String me = loggedIn("答疑丙");
		String title = uniq("我的问题");
		topic(me, 1, title);
		AnswerActivity a = Robolectric.buildActivity(AnswerActivity.class).setup().get();
		a.myclick(null);
		MyAnserActivity my = open(MyAnserActivity.class, waitForStarted(a));
		assertEquals("我的问题", text(my, R.id.back));
		ListView list = my.findViewById(R.id.list);
		waitFor(() -> col(list, "title").equals(Arrays.asList(title)));
	}

	@Test // rule: a user without questions gets "暂无数据" on "my questions"
	public void noQuestionsYet() throws Exception {
		loggedIn("答疑己");
		// The backTxt extra gives the screen its title; there are no rows for this new user.
		open(MyAnserActivity.class, new Intent().putExtra("backTxt", "我的问题"));
		waitForToast("暂无数据");
	}

	@Test // Asking a question stores it as the user's topicType 1 and closes the form
	public void askQuestion() throws Exception {
		String me = loggedIn("答疑戊");
		AnswerActivity a = Robolectric.buildActivity(AnswerActivity.class).setup().get();
		a.fabu(null);
		FabuanswerActivty f = open(FabuanswerActivty.class, waitForStarted(a));
		String q = uniq("怎么选课");
		((EditText) f.findViewById(R.id.content)).setText(q);
		click(f, R.id.pub);
		waitFor(f::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		Map<String, Object> t = byKey("title", q, web.topics);
		assertEquals(me, t.get("userId"));
		// Compared as an Integer, like the topic helper's bare-number topicType.
		assertEquals(1, t.get("topicType"));
	}

	@Test // An empty question is refused
	public void emptyQuestionRefused() throws Exception {
		String me = loggedIn("答疑庚");
		// No text is entered, so the content is empty when pub is tapped.
		FabuanswerActivty f = Robolectric.buildActivity(FabuanswerActivty.class).setup().get();
		click(f, R.id.pub);
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(f.isFinishing());
		assertTrue(web.topics.stream().noneMatch(t -> me.equals(t.get("userId"))));
	}

	@Test // error path: server unreachable while asking -> "服务繁忙" and the form stays open
	public void askWithServerDown() throws Exception {
		loggedIn("答疑辛");
		FabuanswerActivty f = Robolectric.buildActivity(FabuanswerActivty.class).setup().get();
		// Points at loopback port 1, where this test expects the request to fail; the next test's
		// pointAtStandIns restores the address.
		Globals.serverUrl = "http://127.0.0.1:1/qcxx";
		((EditText) f.findViewById(R.id.content)).setText(uniq("问题"));
		click(f, R.id.pub);
		waitForToast("服务繁忙，请稍后再试");
		assertFalse(f.isFinishing());
	}

	@Test // A failed load-more stops its spinner and the next one loads page 2; a topic
	// published after that reloads page 1 alone, with the new topic
	public void topicLoadMoreFailsThenPublishReloadsFirstPage() throws Exception {
		String me = loggedIn("话题己");
		for (int t = 0; t < 20; t++) {
			topic(me, 0, uniq("旧话题" + t));
		}
		HotTopicActivity hot = Robolectric.buildActivity(HotTopicActivity.class).setup().get();
		ListView list = hot.findViewById(R.id.list);
		// The first page holds 10 rows; the size counts only rows loaded into the list.
		waitFor(() -> col(list, "title").size() == 10);
		// The failed tap adds nothing; the retry loads page 2 and brings the count to 20.
		loadMoreAfterFailure(list, "服务繁忙，请稍后再试", () -> col(list, "title").size() == 20);
		click(hot, R.id.pub);
		Intent it = waitForStarted(hot);
		HotTopicFabuActivity fabu = open(HotTopicFabuActivity.class, it);
		String title = uniq("新话题");
		((EditText) fabu.findViewById(R.id.content)).setText(title);
		click(fabu, R.id.pub);
		waitFor(fabu::isFinishing);
		shadowOf(hot).receiveResult(it, shadowOf(fabu).getResultCode(), shadowOf(fabu).getResultIntent());
		// Back at 10 rows with the new title: the reload replaced both pages with page 1 instead
		// of appending to them.
		waitFor(() -> col(list, "title").size() == 10 && col(list, "title").contains(title));
	}

	@Test // A failed load-more of "my questions" stops its spinner; the next one loads page 2
	public void myQuestionsLoadMoreFails() throws Exception {
		String me = loggedIn("答疑壬");
		// 11 questions, so page 2 holds exactly one row.
		for (int q = 0; q < 11; q++) {
			topic(me, 1, uniq("我的问题" + q));
		}
		MyAnserActivity my = open(MyAnserActivity.class, new Intent().putExtra("backTxt", "我的问题"));
		ListView list = my.findViewById(R.id.list);
		waitFor(() -> col(list, "title").size() == 10);
		loadMoreAfterFailure(list, "服务繁忙，请稍后再试", () -> col(list, "title").size() == 11);
	}

	private static String loggedIn(String nick) throws Exception {
		String number = registerUser(nick);
		logIn(number, "pw123");
		return number;
	}

	private static String uniq(String prefix) {
		// Uniqueness relies on System.nanoTime returning a different value on each call.
		return prefix + System.nanoTime();
	}

	private static String topic(String user, int type, String title) throws Exception {
		call(CD, "saveCommonTopic", "[{'userId':'" + user + "','topicType':" + type + ",'title':'" + title + "'}]");
		return byKey("title", title, web.topics).get("topicId").toString();
	}

	private static String comment(String user, String id, String text) throws Exception {
		// Keys here are snake_case, unlike the topic helper's. The comment is stored as type '3'
		// and the text is returned so callers can compare lists.
		call(CD, "saveComment", "[{'primary_id':'" + id + "','comment_type':'3','comment_content':'" + text
				+ "','me_id':'" + user + "'}]");
		return text;
	}

	private static Map<String, Object> byKey(String key, String value, List<Map<String, Object>> rows) {
		// Returns the first match. If no row has the value, get() throws NoSuchElementException;
		// unique titles keep duplicates from hiding the intended row.
		return rows.stream().filter(r -> value.equals(r.get(key))).findFirst().get();
	}

	private static AnswerActivity search(String words) {
		AnswerActivity a = Robolectric.buildActivity(AnswerActivity.class).setup().get();
		// Calls the search handler with a null view before typing into the search box.
		a.sceclick(null);
		EditText s = a.findViewById(R.id.searcher);
		s.setText(words);
		// Fires the search action on the box's editor-action listener, as the keyboard's search
		// key would.
		s.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return a;
	}

	private static ListAdapter rows(ListView l) {
		ListAdapter a = l.getAdapter();
		// Headers and footers, such as the load-more footer, wrap the adapter in a
		// HeaderViewListAdapter. Unwrapping it means getCount and getItem cover only data rows.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static List<String> col(ListView l, String key) {
		List<String> out = new ArrayList<>();
		ListAdapter a = rows(l);
		// A list with no adapter yields an empty list.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			// optString gives "" when a row lacks the key.
			out.add(((JSONObject) a.getItem(i)).optString(key));
		}
		return out;
	}

	private static View row(ListView l, String title) {
		// A one-element array, so the lambda can store the view it finds.
		View[] found = new View[1];
		waitFor(() -> {
			// Only laid-out children are searched, so a row scrolled out of view is never found.
			for (int c = 0; c < l.getChildCount(); c++) {
				Object t = l.getChildAt(c).getTag();
				// Matches rows whose tag is an Object[] with the title at index 1; if several
				// match, the last one wins.
				if (t instanceof Object[] && title.equals(((Object[]) t)[1].toString())) {
					found[0] = l.getChildAt(c);
				}
			}
			return found[0] != null;
		});
		return found[0];
	}
}
