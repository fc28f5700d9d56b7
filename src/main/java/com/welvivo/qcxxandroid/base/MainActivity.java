/*
 * Home screen. On create it registers with MyActivityManager and starts XmppService; after that,
 * each button's click method opens one screen through open(), which adds extras only when a bundle
 * is given. The show list gets its search conditions through the shared preferences, not the
 * intent. allShows clears pubSex, subType and searchText before opening the list. onActivityResult
 * writes them, and the search flag, from ShowSearchDialog's reply before opening it.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.welvivo.qcxxandroid.AnswerActivity;
import com.welvivo.qcxxandroid.ClasslActivityDepar;
import com.welvivo.qcxxandroid.HotTopicActivity;
import com.welvivo.qcxxandroid.HotTopicFabuActivity;
import com.welvivo.qcxxandroid.MyActivityManager;
import com.welvivo.qcxxandroid.MyClassActivityitem;
import com.welvivo.qcxxandroid.MyDetailActivity;
import com.welvivo.qcxxandroid.MyShowListActivity;
import com.welvivo.qcxxandroid.MyZhiTiaoActivity;
import com.welvivo.qcxxandroid.NearActivity;
import com.welvivo.qcxxandroid.NearSchoolmateActivity;
import com.welvivo.qcxxandroid.R;
import com.welvivo.qcxxandroid.SXActivity;
import com.welvivo.qcxxandroid.ScorePlazaActivity;
import com.welvivo.qcxxandroid.SettingActivity;
import com.welvivo.qcxxandroid.ShiXiActivity;
import com.welvivo.qcxxandroid.ShowListActivity;
import com.welvivo.qcxxandroid.ShowSearchDialog;
import com.welvivo.qcxxandroid.YouthGiftDetail;
import com.welvivo.qcxxandroid.ZhifuActivity;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;

/**
 * 主界面：启动XmppService，每一行进入一个功能界面
 */
public class MainActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		// 退出登录时由MyActivityManager关闭
		MyActivityManager.getInstance().addActivity(this);
		// 登录XMPP，接收纸条和消息
		startService(new Intent(this, XmppService.class));
	}

	private void open(Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(this, cls);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}

	/**
	 * 最新秀秀
	 */
	public void newShows(View v) {
		// orderBy 0 gives the newest shows; hotShows passes 1 for the same screen.
		allShows(0);
	}

	/**
	 * 热门秀秀
	 */
	public void hotShows(View v) {
		allShows(1);
	}

	/**
	 * 不带搜索条件的秀秀列表：清除上次搜索留下的条件
	 */
	private void allShows(int orderBy) {
		// Removing the keys before opening means a list opened after an earlier search shows every
		// show. The three removals take effect together with the one commit.
		editor.remove("pubSex").remove("subType").remove("searchText").commit();
		Bundle bundle = new Bundle();
		bundle.putInt("orderBy", orderBy);
		open(ShowListActivity.class, bundle);
	}

	/**
	 * 搜索秀秀，结果在onActivityResult中处理
	 */
	public void searchShows(View v) {
		// Request code 1 is what onActivityResult checks to recognise the search reply.
		startActivityForResult(new Intent(this, ShowSearchDialog.class), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 取消时search为false，什么都不做
		if (requestCode == 1 && resultCode == 101 && data != null
				&& data.getBooleanExtra("search", false)) {
			// Reached only for request 1 with result 101 and a true search extra. A missing sex or
			// type is stored as -1. All four values are committed before the list screen is
			// started.
			editor.putInt("pubSex", data.getIntExtra("sex", -1));
			editor.putInt("subType", data.getIntExtra("type", -1));
			editor.putString("searchText", data.getStringExtra("searchText"));
			editor.putBoolean("search", true);
			editor.commit();
			Bundle bundle = new Bundle();
			// Search results always open in order 0, whichever list the user came from.
			bundle.putInt("orderBy", 0);
			open(ShowListActivity.class, bundle);
		}
	}

	/**
	 * 实习秀秀
	 */
	public void shixi(View v) {
		open(ShiXiActivity.class, null);
	}

	/**
	 * 热门话题
	 */
	public void hotTopic(View v) {
		open(HotTopicActivity.class, null);
	}

	/**
	 * 热门答疑
	 */
	public void answer(View v) {
		open(AnswerActivity.class, null);
	}

	/**
	 * 附近班级
	 */
	public void near(View v) {
		open(NearActivity.class, null);
	}

	/**
	 * 我的班级
	 */
	public void myClass(View v) {
		open(MyClassActivityitem.class, null);
	}

	/**
	 * 院系排行
	 */
	public void depar(View v) {
		open(ClasslActivityDepar.class, null);
	}

	/**
	 * 我的秀秀空间
	 */
	public void myShows(View v) {
		Bundle bundle = new Bundle();
		// Missing profile keys give empty strings rather than absent extras.
		bundle.putString("id", sp.getString("userId", ""));
		bundle.putString("nickName", sp.getString("nickName", ""));
		bundle.putString("sign", sp.getString("sign", ""));
		// Concatenates the parts with no separators, e.g. school "A", myProfName "B", year "2012"
		// and class "3" give "AB2012级3".
		String schoolName = sp.getString("mySchoolName", "") + sp.getString("myProfName", "")
				+ sp.getString("myinSchool", "") + "级" + sp.getString("classes", "");
		bundle.putString("schoolName", schoolName);
		bundle.putString("headImg", sp.getString("userHeadImgUrl", ""));
		open(MyShowListActivity.class, bundle);
	}

	/**
	 * 收到的纸条
	 */
	public void zhiTiaoReceived(View v) {
		Bundle bundle = new Bundle();
		// tabHostValue 0 opens the received tab; zhiTiaoSent passes 1 to the same screen for the
		// sent tab.
		bundle.putInt("tabHostValue", 0);
		open(MyZhiTiaoActivity.class, bundle);
	}

	/**
	 * 发出的纸条
	 */
	public void zhiTiaoSent(View v) {
		Bundle bundle = new Bundle();
		bundle.putInt("tabHostValue", 1);
		open(MyZhiTiaoActivity.class, bundle);
	}

	/**
	 * 个人资料
	 */
	public void myDetail(View v) {
		open(MyDetailActivity.class, null);
	}

	/**
	 * 设置
	 */
	public void setting(View v) {
		open(SettingActivity.class, null);
	}

	/**
	 * 积分商城
	 */
	public void scorePlaza(View v) {
		open(ScorePlazaActivity.class, null);
	}

	/**
	 * 获奖名单
	 */
	public void youthGift(View v) {
		open(YouthGiftDetail.class, null);
	}

	/**
	 * 附近校友
	 */
	public void nearSchoolmate(View v) {
		open(NearSchoolmateActivity.class, null);
	}

	/**
	 * 实习
	 */
	public void sx(View v) {
		open(SXActivity.class, null);
	}

	/**
	 * 支付
	 */
	public void zhifu(View v) {
		open(ZhifuActivity.class, null);
	}

	/**
	 * 意见反馈（话题类型2）
	 */
	public void feedback(View v) {
		Bundle bundle = new Bundle();
		// Feedback reuses the topic publishing screen with topic type 2 and its own back-button
		// title.
		bundle.putInt("topicType", 2);
		bundle.putString("backName", "意见反馈");
		open(HotTopicFabuActivity.class, bundle);
	}
}
