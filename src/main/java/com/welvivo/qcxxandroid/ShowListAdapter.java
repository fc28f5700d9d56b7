/*
 * Binds a JSONArray of show posts into list rows, each with the publisher's head image, name, age
 * and class, a swipeable image pager with dot indicators, the text, like and comment counts, liker
 * heads and the first comment. Most clicks start other activities with extras read from the row's
 * JSON. A like toggle edits that row's JSON in place and calls topFunction, which posts a web
 * service request through ThreadUtil. The reply arrives on handlerTop, which reads the
 * clickPosition, toUserId, clickShowsId and clickShowsImg fields set by the most recent like
 * click. On a "true" reply it may send one chat message through XmppService.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.base.BigImageView;
import com.welvivo.qcxxandroid.base.GridHeadImgAdapter;
import com.welvivo.qcxxandroid.base.PicPagerAdapter;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.chat.ZhiTiaoActivitySend;
import com.welvivo.qcxxandroid.chat.xmpp.XmppGlobals;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.DataHelper;
import com.welvivo.qcxxandroid.util.DateTimeUtil;
import com.welvivo.qcxxandroid.util.GlobalUtil;
import com.welvivo.qcxxandroid.util.Globals;
import com.welvivo.qcxxandroid.util.ScreenUtils;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps the caller's JSONArray by reference, so like toggles change the caller's data too, not a
 * copy.
 */
public class ShowListAdapter extends BaseAdapter{
	private Context context;
	// 数据来源
	private JSONArray jsonData;
	/**
	 * Instance-wide Intent and Bundle shared by the image-click and first-page-drag listeners of
	 * every row, so extras put by one launch stay in the bundle for the next.
	 */
	Intent intent = new Intent();
	Bundle bundle = new Bundle();
	/**
	 * Opened in the constructor on the "qcxx" preferences; its "userId" entry identifies the
	 * current user in getView and handlerTop.
	 */
	private SharedPreferences sp;
	private XmppService mXmppService;
	/**
	 * Set by like and comment-count clicks to the row position; callers read it through
	 * getClickPosition.
	 */
	private int clickPosition;
	private ThreadUtil threadUtil;
	/**
	 * toUserId, clickShowsId and clickShowsImg are set by the like click and read later by
	 * handlerTop when the server reply arrives, so they describe the last row that was liked or
	 * unliked.
	 */
	private String toUserId;
	private String clickShowsId;
	private String clickShowsImg;

	public int getClickPosition() {
		return clickPosition;
	}

	public ShowListAdapter(Context context, JSONArray jsonData, XmppService mXmppService) {
		this.context = context;
		this.jsonData = jsonData;
		sp = context.getSharedPreferences("qcxx", Context.MODE_PRIVATE);
		this.mXmppService=mXmppService;
	}

	@Override
	public int getCount() {
		// One row per JSON object in the array.
		return jsonData.size();
	}

	@Override
	public Object getItem(int position) {
		return jsonData.getJSONObject(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they change when the array changes.
		return position;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// View-holder reuse: lookups run only when a row is first inflated, and recycled rows keep
		// the values of the row they last showed unless getView sets them again.
		ViewHodler viewHodler = null;
		if (convertView == null) {
			viewHodler = new ViewHodler();
			convertView = LayoutInflater.from(context).inflate(R.layout.show_list_adapter, null);
			// 图片区域高度与屏幕宽度相同
			viewHodler.ll = (LinearLayout) convertView.findViewById(R.id.ll);
			// The image area is as tall as the screen is wide, giving a square pager.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					ScreenUtils.getScreenWidth(context) );
			viewHodler.ll.setLayoutParams(lp);
			viewHodler.myHead = (ImageView) convertView.findViewById(R.id.my_head);
			viewHodler.pubNickName = (TextView) convertView.findViewById(R.id.pub_nickName);
			viewHodler.pubAge = (TextView) convertView.findViewById(R.id.pub_age);
			viewHodler.pubTime = (TextView) convertView.findViewById(R.id.show_time);
			viewHodler.pubSchoolName = (TextView) convertView.findViewById(R.id.pub_schoolName);
			viewHodler.sex = (ImageView) convertView.findViewById(R.id.show_sex);
			viewHodler.pubContent = (TextView) convertView.findViewById(R.id.show_content);
			viewHodler.showType = (TextView) convertView.findViewById(R.id.show_type);
			viewHodler.zanCount = (TextView) convertView.findViewById(R.id.zan_text);
			viewHodler.commentCount = (TextView) convertView.findViewById(R.id.comment_text);
			viewHodler.zhitiao = (TextView) convertView.findViewById(R.id.zhitiao);
			viewHodler.share = (TextView) convertView.findViewById(R.id.share);
			viewHodler.vp = (ViewPager) convertView.findViewById(R.id.vp);
			viewHodler.page0 = (ImageView) convertView.findViewById(R.id.page0);
			viewHodler.page1 = (ImageView) convertView.findViewById(R.id.page1);
			viewHodler.page2 = (ImageView) convertView.findViewById(R.id.page2);
			viewHodler.page3 = (ImageView) convertView.findViewById(R.id.page3);
			viewHodler.page4 = (ImageView) convertView.findViewById(R.id.page4);
			viewHodler.page5 = (ImageView) convertView.findViewById(R.id.page5);
			viewHodler.gridView = (GridView) convertView.findViewById(R.id.gridView);
			viewHodler.zanRight = (ImageView) convertView.findViewById(R.id.zanRight);
			viewHodler.commentList = (LinearLayout) convertView.findViewById(R.id.commentList);
			viewHodler.commentHead = (ImageView) convertView.findViewById(R.id.comment_head);
			viewHodler.commentNickName = (TextView) convertView.findViewById(R.id.comment_nickName);
			viewHodler.commentTime = (TextView) convertView.findViewById(R.id.comment_time);
			viewHodler.commentContent = (TextView) convertView.findViewById(R.id.comment_content);
			convertView.setTag(viewHodler);
		} else {
			viewHodler = (ViewHodler) convertView.getTag();
		}
		final String pubUserId=jsonData.getJSONObject(position).getJSONObject("userInfo").getString("userId");
		String pubHeadImg = jsonData.getJSONObject(position).getJSONObject("userInfo").getString("headImg");
		// The head URL joins the server, the user id and the image name, e.g. userId "42" and
		// headImg "a1" give serverUrl + "/upload/images/42/a1.jpg".
		final String pubHeadUrl = Globals.serverUrl + "/upload/images/" + pubUserId + "/" + pubHeadImg + ".jpg";
		ImageLoader.getInstance().displayImage(pubHeadUrl, viewHodler.myHead,Globals.headOptions);
		final String pubnickname=jsonData.getJSONObject(position).getJSONObject("userInfo").getString("nickName");
		final String pubsign=jsonData.getJSONObject(position).getJSONObject("userInfo").getString("sign");
		// The listener reads the String[] tag set further down rather than captured locals, so the
		// tag must be set on every bind before a click.
		viewHodler.myHead.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The tag is the array set below: userId, nickName, sign, schoolName, head URL.
				// The five indexes here rely on that order.
				String[] arr = (String[]) v.getTag();
				bundle.putString("id", arr[0]);
				bundle.putString("nickName", arr[1]);
				bundle.putString("sign", arr[2]);
				bundle.putString("schoolName", arr[3]);
				bundle.putString("headImg", arr[4]);
				intent.setClass(context, MyShowListActivity.class).putExtras(bundle);
				context.startActivity(intent);
			}
		});
		viewHodler.pubNickName.setText(pubnickname);
		int age = jsonData.getJSONObject(position).getJSONObject("userInfo").getInt("age");
		// An age of 0 is shown as blank instead of "0".
		if (age != 0) {
			viewHodler.pubAge.setText(age + "岁");
		} else {
			viewHodler.pubAge.setText("");
		}
		// Shows the time between pubTime and now, with both parsed in the yyyy-MM-dd HH:mm:ss
		// pattern.
		viewHodler.pubTime.setText(DateTimeUtil.getTimeIntervalStr(
				jsonData.getJSONObject(position).getString("pubTime"), DateTimeUtil.getNowDateTime(),
				"yyyy-MM-dd HH:mm:ss"));
		JSONArray userClassArray = jsonData.getJSONObject(position).getJSONObject("userInfo")
				.getJSONArray("userClasses");
		String pubschoolName="";
		// Picks the class to show: the only one if there is exactly one, else each class whose
		// userClassId equals userInfo.weight, where the last match wins. With ids "7" and "9" and
		// weight "9", the second is used. If none matches, the school text keeps whatever the
		// recycled view held and pubschoolName stays "".
		for (int i = 0; i < userClassArray.size(); i++) {
			if (userClassArray.size() == 1
					|| userClassArray
							.getJSONObject(i)
							.getString("userClassId")
							.equals(jsonData.getJSONObject(position).getJSONObject("userInfo")
									.getString("weight"))) {
				viewHodler.pubSchoolName.setText(userClassArray.getJSONObject(i)
						.getJSONObject("schoolInfo").getString("cdMc"));
				// Builds the full class string as school name, major name, entry year, the "级"
				// suffix, then class.
				pubschoolName=userClassArray
						.getJSONObject(i)
						.getJSONObject("schoolInfo").getString("cdMc")
						+ userClassArray.getJSONObject(i)
								.getJSONObject("profInfo").getString("cdMc")
						+ userClassArray.getJSONObject(i)
								.getString("inSchool")
						+ "级"
						+ userClassArray
								.getJSONObject(i)
								.getString("classes");
			}
		}
		// The order must match the indexes in the head click listener.
		viewHodler.myHead.setTag(new String[] { pubUserId, pubnickname,
				pubsign, pubschoolName,
				pubHeadUrl });
		// Sex 0 gets the women icon; any other value gets the man icon.
		if (jsonData.getJSONObject(position).getJSONObject("userInfo").getInt("sex") == 0) {
			viewHodler.sex.setImageResource(R.drawable.women);
		} else {
			viewHodler.sex.setImageResource(R.drawable.man);
		}
		final String showsId = jsonData.getJSONObject(position).getString("showsId");
		// Types 0 to 3 use fixed labels and type 4 uses the row's prepare2 text. Any other value
		// leaves the label from the recycled view.
		switch (jsonData.getJSONObject(position).getInt("subType")) {
		case 0:
			viewHodler.showType.setText("生活秀");
			break;
		case 1:
			viewHodler.showType.setText("特长秀");
			break;
		case 2:
			viewHodler.showType.setText("专业秀");
			break;
		case 3:
			viewHodler.showType.setText("实习秀");
			break;
		case 4:
			viewHodler.showType.setText(jsonData.getJSONObject(position).getString("prepare2"));
			break;
		}
		// pubImgs is a comma-separated list of image names stored under the show's folder. An
		// empty string still splits into one element.
		String pubImgs = jsonData.getJSONObject(position).getString("pubImgs");
		List<ImageView> imgViewList = new ArrayList<ImageView>();
		List<String> imglist = new ArrayList<String>();
		String[] imgArr = pubImgs.split(",");
		// Resets the dots to "first page" because a recycled row may still show another row's
		// pager position.
		viewHodler.page0.setImageDrawable(context.getResources().getDrawable(R.drawable.page_now));
		viewHodler.page1.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
		viewHodler.page2.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
		viewHodler.page3.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
		viewHodler.page4.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
		viewHodler.page5.setImageDrawable(context.getResources().getDrawable(R.drawable.page));
		// For 2 to 6 images the number of visible dots equals the image count, and one image hides
		// all dots. Above 6 no branch runs, so visibility stays as the recycled row left it.
		if (imgArr.length == 1) {
			viewHodler.page0.setVisibility(View.GONE);
			viewHodler.page1.setVisibility(View.GONE);
			viewHodler.page2.setVisibility(View.GONE);
			viewHodler.page3.setVisibility(View.GONE);
			viewHodler.page4.setVisibility(View.GONE);
			viewHodler.page5.setVisibility(View.GONE);
		} else if (imgArr.length == 2) {
			viewHodler.page0.setVisibility(View.VISIBLE);
			viewHodler.page1.setVisibility(View.VISIBLE);
			viewHodler.page2.setVisibility(View.GONE);
			viewHodler.page3.setVisibility(View.GONE);
			viewHodler.page4.setVisibility(View.GONE);
			viewHodler.page5.setVisibility(View.GONE);
		} else if (imgArr.length == 3) {
			viewHodler.page0.setVisibility(View.VISIBLE);
			viewHodler.page1.setVisibility(View.VISIBLE);
			viewHodler.page2.setVisibility(View.VISIBLE);
			viewHodler.page3.setVisibility(View.GONE);
			viewHodler.page4.setVisibility(View.GONE);
			viewHodler.page5.setVisibility(View.GONE);
		} else if (imgArr.length == 4) {
			viewHodler.page0.setVisibility(View.VISIBLE);
			viewHodler.page1.setVisibility(View.VISIBLE);
			viewHodler.page2.setVisibility(View.VISIBLE);
			viewHodler.page3.setVisibility(View.VISIBLE);
			viewHodler.page4.setVisibility(View.GONE);
			viewHodler.page5.setVisibility(View.GONE);
		} else if (imgArr.length == 5) {
			viewHodler.page0.setVisibility(View.VISIBLE);
			viewHodler.page1.setVisibility(View.VISIBLE);
			viewHodler.page2.setVisibility(View.VISIBLE);
			viewHodler.page3.setVisibility(View.VISIBLE);
			viewHodler.page4.setVisibility(View.VISIBLE);
			viewHodler.page5.setVisibility(View.GONE);
		} else if (imgArr.length == 6) {
			viewHodler.page0.setVisibility(View.VISIBLE);
			viewHodler.page1.setVisibility(View.VISIBLE);
			viewHodler.page2.setVisibility(View.VISIBLE);
			viewHodler.page3.setVisibility(View.VISIBLE);
			viewHodler.page4.setVisibility(View.VISIBLE);
			viewHodler.page5.setVisibility(View.VISIBLE);
		}
		// Builds one ImageView per image and fills imglist with the URLs in the same order. The
		// captured index lets BigImageView open on the image that was tapped.
		for (int i = 0; i < imgArr.length; i++) {
			final int index = i;
			String url = Globals.serverUrl + "/upload/images/" + showsId + "/" + imgArr[i]+ ".jpg";
			ImageView imgView =new ImageView(context);
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(url, imgView,Globals.picOptions);
			imgViewList.add(imgView);
			imgView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// imglist was created as an ArrayList, so the cast holds. The bundle is the
					// shared field, so earlier extras stay with it.
					bundle.putStringArrayList("list", (ArrayList<String>) imglist);
					bundle.putInt("item", index);
					intent.putExtras(bundle);
					intent.setClass(context, BigImageView.class);
					context.startActivity(intent);
				}
			});
			imglist.add(url);
		}
		viewHodler.vp.setAdapter(new PicPagerAdapter(imgViewList));
		// Same holder as viewHodler, held in a final local so the listener can reach it.
		final ViewHodler pageHodler = (ViewHodler) convertView.getTag();
		// edgeScrollCount and currPosition belong to this listener, so each bind of a row starts
		// them at zero again.
		viewHodler.vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			int edgeScrollCount = 0;
			int currPosition = 0;

			@Override
			public void onPageSelected(int pos) {
				// Highlights the selected dot and resets the dots on either side, which covers
				// one-page steps.
				currPosition = pos;
				switch (pos) {
				case 0:
					pageHodler.page0.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page_now));
					pageHodler.page1.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page));
					break;
				case 1:
					pageHodler.page1.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page_now));
					pageHodler.page0.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page));
					pageHodler.page2.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page));
					break;
				case 2:
					pageHodler.page2.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page_now));
					pageHodler.page1.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page));
					pageHodler.page3.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page));
					break;
				case 3:
					pageHodler.page3.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page_now));
					pageHodler.page2.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page));
					pageHodler.page4.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page));
					break;
				case 4:
					pageHodler.page4.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page_now));
					pageHodler.page3.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page));
					pageHodler.page5.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page));
					break;
				case 5:
					pageHodler.page5.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page_now));
					pageHodler.page4.setImageDrawable(context.getResources().getDrawable(
							R.drawable.page));
					break;
				}
			}

			@Override
			public void onPageScrolled(int pos, float offset, int offsetPixels) {
				// While the user drags right on the first page the pager cannot move, so it keeps
				// reporting position 0 with zero offset. These calls are counted in a row, and any
				// real movement sets the count back to 0.
				if (pos == 0 && offset == 0 && offsetPixels == 0) {
					edgeScrollCount++;
				} else {
					edgeScrollCount = 0;
				}
			}

			// 在第一页继续向右拖动时打开发布者详情
			@Override
			public void onPageScrollStateChanged(int state) {
				// When a drag ends idle on page 0 after more than three such edge callbacks, opens
				// MyDetailActivity for the publisher. It uses the shared bundle, so extras from
				// earlier image clicks come along.
				if (currPosition == 0 && state == ViewPager.SCROLL_STATE_IDLE && edgeScrollCount > 3) {
					bundle.putString("id", jsonData.getJSONObject(position).getJSONObject("userInfo").getString("userId"));
					Intent intent = new Intent(context, MyDetailActivity.class);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			}
		});
		final String showContent=jsonData.getJSONObject(position).getString("pubContent");
		// Empty content hides the text view. Otherwise GlobalUtil.strToImgFace turns the text into
		// spans before it is shown.
		if(StringUtils.isNotEmpty(showContent))
		{
			viewHodler.pubContent.setVisibility(View.VISIBLE);
			SpannableStringBuilder sb =GlobalUtil.strToImgFace(viewHodler.pubContent, showContent, context);
			viewHodler.pubContent.setText(sb);
		}else
		{
			viewHodler.pubContent.setVisibility(View.GONE);
		}
		viewHodler.pubContent.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View arg0) {
				 // Copies the raw content string, not the spanned text. Returning false leaves the
				 // long click unconsumed.
				 ClipboardManager clip;
				clip = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(showContent);
				Toast.makeText(context, "内容已经复制到剪切板", 1000).show();
				return false;
			}
		});
		// prepare1 == 1 marks a show the current user has liked: green icon and text. Any other
		// value gets the gray style.
		final int prepare1=jsonData.getJSONObject(position).getInt("prepare1");
		if (prepare1 == 1) {
			viewHodler.zanCount.setCompoundDrawablesRelativeWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.img_zan2), null, null, null);
			viewHodler.zanCount.setTextColor(context.getResources().getColor(R.color.greener));
		} else {
			viewHodler.zanCount.setCompoundDrawablesRelativeWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.img_zan), null, null, null);
			viewHodler.zanCount.setTextColor(context.getResources().getColor(R.color.gray_font));
		}
		// The tag carries showsId to the click handler, which passes it to topFunction.
		viewHodler.zanCount.setTag(showsId);
		viewHodler.zanCount.setText(jsonData.getJSONObject(position).getString("topCount"));
		viewHodler.zanCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Records the clicked row for handlerTop, which runs after the server replies.
				clickPosition=position;
				toUserId=pubUserId;
				clickShowsId=showsId;
				clickShowsImg=imglist.get(0);
				TextView zan = (TextView) v;
				// Liked state is read from the current text colour, not from the JSON. Unliking
				// decrements the shown count ("12" becomes "11"), switches to gray, sets prepare1
				// to 0, removes the current user from actionList and asks the server with isZan
				// false.
				if (zan.getCurrentTextColor() == context.getResources().getColor(R.color.greener)) {
					zan.setText(Integer.parseInt(zan.getText().toString()) - 1 + "");
					((TextView) v).setCompoundDrawablesRelativeWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.img_zan), null,
							null, null);
					((TextView) v).setTextColor(context.getResources().getColor(R.color.gray_font));
					jsonData.getJSONObject(clickPosition).put("prepare1", 0);
					JSONArray tmpArr=jsonData.getJSONObject(clickPosition).getJSONArray("actionList");
					// Removes each actionList entry whose userInfo.userId equals the stored
					// current user id, then refreshes so the liker grid redraws.
					for (int i = 0; i < tmpArr.size(); i++) {
						SharedPreferences sp = context.getSharedPreferences("qcxx", Context.MODE_PRIVATE);
						String id= tmpArr.getJSONObject(i).getJSONObject("userInfo").getString("userId");
						if (id.equals(sp.getString("userId", ""))) {
							tmpArr.remove(i);
							notifyDataSetChanged();	
						}
					}
					topFunction(v.getTag().toString(),false);
					// topCount is stored as the decremented display string, so the JSON and the
					// view agree on rebind.
					jsonData.getJSONObject(clickPosition).put("topCount", ((TextView) v).getText().toString());
					return;
				}
				// Liking increments the count, turns the view green and sets prepare1 to 1. It
				// adds the current user at the front of actionList only while it holds fewer than
				// 9 entries, so the list never grows past 9 here.
				if (zan.getCurrentTextColor() == context.getResources().getColor(R.color.gray_font)) {
					zan.setText(Integer.parseInt(zan.getText().toString()) + 1 + "");
					((TextView) v).setCompoundDrawablesRelativeWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.img_zan2), null,
							null, null);
					((TextView) v).setTextColor(context.getResources().getColor(R.color.greener));
					jsonData.getJSONObject(clickPosition).put("prepare1", 1);
					JSONArray tmpArr=jsonData.getJSONObject(clickPosition).getJSONArray("actionList");
					if (tmpArr.size() < 9) {
						JSONObject json=new JSONObject();
						JSONObject userInfo=new JSONObject();
						SharedPreferences sp = context.getSharedPreferences("qcxx", Context.MODE_PRIVATE);
						userInfo.put("userId", sp.getString("userId", ""));
						userInfo.put("headImg", sp.getString("headImg", ""));
						json.put("userInfo", userInfo);
						tmpArr.add(0,json);
						notifyDataSetChanged();	
					}
					jsonData.getJSONObject(clickPosition).put("topCount", ((TextView) v).getText().toString());
					// Unlike the unlike branch, topCount is stored before the request here. Either
					// way the JSON is updated before the reply.
					topFunction(v.getTag().toString(),true);
				}
				
			}
		});
		// The tag carries showsId to the comment click, which sends it on to CommentsActivity.
		viewHodler.commentCount.setTag(showsId);

		viewHodler.commentCount.setText(jsonData.getJSONObject(position).getString("commentCount"));
		// Opens CommentsActivity for result with request code 1, passing showsId, publisher id and
		// first image URL. The cast needs the adapter's context to be an Activity.
		viewHodler.commentCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickPosition=position;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("showsId", v.getTag().toString());
				bundle.putString("toUserId", pubUserId);
				bundle.putString("clickShowsImg", imglist.get(0));
				intent.setClass(context, CommentsActivity.class).putExtras(bundle);
				((Activity)context).startActivityForResult(intent, 1);
			}
		});
		// The note button is hidden on the current user's own posts, so users cannot send a note
		// to themselves.
		if(pubUserId.equals(sp.getString("userId", ""))){
			viewHodler.zhitiao.setVisibility(View.GONE);
		}else{
			viewHodler.zhitiao.setVisibility(View.VISIBLE);
		}
		viewHodler.zhitiao.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intents = new Intent();
				intents.setClass(context, ZhiTiaoActivitySend.class);
				intents.putExtra("toUserId",pubUserId ); 
				intents.putExtra("toNickName", pubnickname); 
				intents.putExtra("toImgUrl", pubHeadUrl); 
				context.startActivity(intents);
			}
		});
		viewHodler.share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the first image of the show. The dialog sits at the bottom of the screen
				// and is sized to screen width after show().
				ShareDialog shareDialog=new ShareDialog(context,Globals.serverUrl + "/upload/images/" + showsId + "/" + imgArr[0]+ ".jpg");
				shareDialog.getWindow().setGravity(Gravity.BOTTOM);
				shareDialog.show();
				shareDialog.getWindow().setLayout(ScreenUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT);
				shareDialog.setCanceledOnTouchOutside(true);
			}
		});
		// actionList holds the likers. zanRight shows only when there is at least one, and the
		// grid shows their heads through GridHeadImgAdapter.
		final JSONArray jsonArr = jsonData.getJSONObject(position).getJSONArray("actionList");			
			if (jsonArr.size() >= 1) {
				viewHodler.zanRight.setVisibility(View.VISIBLE);
			} else {
				viewHodler.zanRight.setVisibility(View.GONE);
			}	
		viewHodler.zanRight.setTag(showsId);
		viewHodler.zanRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent=new Intent();
				// Opens the liker list keyed by this row's showsId, read from the view tag.
				intent.setClass(context, ZanUserListActivity.class).putExtra("primaryId", view.getTag().toString());
				context.startActivity(intent);
			}
		});
		GridHeadImgAdapter headImgAdapter = new GridHeadImgAdapter(context, jsonArr);
		viewHodler.gridView.setAdapter(headImgAdapter);
		// Only the first comment is shown. An empty commentList hides the whole comment block.
		if(jsonData.getJSONObject(position).getJSONArray("commentList").size()!=0){
		viewHodler.commentList.setVisibility(View.VISIBLE);
		JSONObject commentObj=jsonData.getJSONObject(position).getJSONArray("commentList").getJSONObject(0);
		final String userId=commentObj.getJSONObject("userInfo").getString("userId");
		final String headImg=commentObj.getJSONObject("userInfo").getString("headImg");
		final String imgUrl = Globals.serverUrl + "/upload/images/" + userId + "/" + headImg + ".jpg";
		final String commentNickname=commentObj.getJSONObject("userInfo").getString("nickName");
		final String commentSign=commentObj.getJSONObject("userInfo").getString("sign");
		ImageLoader.getInstance().displayImage(imgUrl, viewHodler.commentHead,Globals.headOptions);
		// Like the publisher head, this listener reads a String[] tag in the order id, nickName,
		// sign, schoolName, head URL, set below.
		viewHodler.commentHead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(context, MyShowListActivity.class);
				Bundle bundle = new Bundle();
				String[] arr = (String[]) view.getTag();
				bundle.putString("id", arr[0]);
				bundle.putString("nickName", arr[1]);
				bundle.putString("sign", arr[2]);
				bundle.putString("schoolName", arr[3]);
				bundle.putString("headImg", arr[4]);
				intent.putExtras(bundle);
				context.startActivity(intent);
			}
		});
		viewHodler.commentNickName.setText(commentObj.getJSONObject("userInfo").getString("nickName"));
		viewHodler.commentTime.setText(DateTimeUtil.getTimeIntervalStr(
				commentObj.getString("commentTime"), DateTimeUtil.getNowDateTime(),
				"yyyy-MM-dd HH:mm:ss"));
		viewHodler.commentContent.setText(commentObj.getString("commentContent"));
		JSONArray commentUserClassArray = commentObj.getJSONObject("userInfo")
				.getJSONArray("userClasses");
		String commentschoolName="";
		// Unlike the publisher, there is no single-class fallback: only a class whose userClassId
		// equals weight is used, and with none the school string stays "".
		for (int i = 0; i < commentUserClassArray.size(); i++) {
			if (commentUserClassArray
					.getJSONObject(i)
					.getString("userClassId")
					.equals(commentObj.getJSONObject("userInfo")
									.getString("weight"))) {
				commentschoolName=commentUserClassArray
						.getJSONObject(i)
						.getJSONObject("schoolInfo").getString("cdMc")
						+ commentUserClassArray.getJSONObject(i)
								.getJSONObject("profInfo").getString("cdMc")
						+ commentUserClassArray.getJSONObject(i)
								.getString("inSchool")
						+ "级"
						+ commentUserClassArray
								.getJSONObject(i)
								.getString("classes");
			}
		}
		// Tag order must match the indexes read in the comment head listener above.
		viewHodler.commentHead.setTag(new String[] { userId, commentNickname,
				commentSign, commentschoolName,
				imgUrl });
		}else
		{
			viewHodler.commentList.setVisibility(View.GONE);
		}
		// Opens the same CommentsActivity as the comment count, but with startActivity, so no
		// result comes back to the caller.
		viewHodler.commentContent.setTag(showsId);
		viewHodler.commentContent.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("showsId", v.getTag().toString());
				bundle.putString("toUserId", pubUserId);
				bundle.putString("clickShowsImg", imglist.get(0));
				intent.setClass(context, CommentsActivity.class).putExtras(bundle);
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Receives ThreadUtil's reply to topFunction on the main thread. what 1 carries the reply
	 * string under "returnJson", and what 2 shows the busy toast.
	 */
	@SuppressLint("HandlerLeak")
	Handler handlerTop = new Handler() {

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				Bundle bundle = msg.getData();
				String returnJson = bundle.getString("returnJson");
				// The reply is compared as an exact string. On "true", stored ChatMsgBean rows are
				// counted for this chat topic with msgtype 0, type "6" and prepare2 equal to
				// clickShowsId.
				if ("[{\"returnStr\":\"true\"}]".equals(returnJson)) {
					Dao<ChatMsgBean, Integer> messageDao = DataHelper.getInstance(context)
							.getChatMsgDAO();
					QueryBuilder<ChatMsgBean, Integer> builder = messageDao.queryBuilder();
					String chatTopic = XmppGlobals.getChatTopic(sp.getString("userId", ""), toUserId);
					long countMsg=0;
					// If the query throws, countMsg stays 0 and the message is still sent.
					try {
						builder.where().eq("chatTopic", chatTopic)
								.and().eq("msgtype", 0).and()
								.eq("type", "6").and()
								.eq("prepare2", clickShowsId);
						countMsg=builder.countOf();
					} catch (Exception e) {
					}
					// Sends the type "6" message only when the post is not the current user's own
					// and no matching row was found. It carries the first image as prepare1 and
					// the show id as prepare2.
					if (!sp.getString("userId", "").equals(toUserId) && countMsg<=0) {
						ChatMsgBean bean = new ChatMsgBean();
						bean.setMsgtype(0);
						bean.setChatTopic(chatTopic);
						bean.setType("6");
						bean.setContent("");
						bean.setFromUserId(sp.getString("userId", ""));
						bean.setImgUrl(sp.getString("userHeadImgUrl", ""));
						bean.setNickName(sp.getString("nickName", ""));
						bean.setToUserId(toUserId);
						bean.setToNickName("");
						bean.setToImgUrl("");
						bean.setTimeSend(DateTimeUtil.getNowDateTime());
						bean.setFileSize("");
						bean.setTimeLen("0");
						bean.setFileData("");
						bean.setTimeStamp("");
						bean.setPrepare1(clickShowsImg);
						bean.setPrepare2(clickShowsId);
						try {
							mXmppService.sendMsg(bean);
						} catch (Exception e) {
						}
					}
				} else if (!"[{\"returnStr\":\"yes\"}]".equals(returnJson)) {
					Toast.makeText(context, "服务繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				Toast.makeText(context, "服务繁忙，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * Builds the service method and parameter strings with single-quoted JSON. For show "s1", user
	 * "u1" and a like it sends
	 * [{'primary_id':'s1','your_id':'-2','action_type':2,'me_id':'u1','isZan':'true'}]. Each call
	 * makes a new ThreadUtil bound to handlerTop and needs the context to be an Activity.
	 */
	private void topFunction(String showsId, boolean isZan) {
		SharedPreferences sp = context.getSharedPreferences("qcxx", Context.MODE_PRIVATE);
		threadUtil = new ThreadUtil(handlerTop);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveCommonAction'}]";
		String jsonParamStr = "[{'primary_id':" + "'" + showsId + "','your_id':'-2','action_type':2,'me_id':'"
				+ sp.getString("userId", "") + "','isZan':'" + isZan + "'" + "}]";
		threadUtil.doStartWebServicerequestWebService((Activity)context, jsonParamStr, methodStr, false);
	}

	/**
	 * Holds the views found once per inflated row. getView rebinds every field on each call,
	 * except for the cases noted where a value is left unchanged.
	 */
	private class ViewHodler {
		LinearLayout ll;
		ImageView myHead, sex, page0, page1, page2, page3, page4, page5,zanRight,commentHead;
		TextView pubNickName, pubTime,zhitiao,share, pubAge, pubSchoolName, pubContent, showType, zanCount, commentCount,commentNickName,
					commentTime,commentContent;
		ViewPager vp;
		GridView gridView;
		LinearLayout commentList;
		
	}
}
