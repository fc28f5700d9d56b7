/*
 * Lets the user write and publish a topic of at most 100 characters. EditChangedListener shows how
 * many characters remain and deletes input past the limit, and the publish click checks the
 * trimmed text before saveShows sends it with the user id and the caller's topicType. handlerPub
 * reads the reply; on "true" it shows a message chosen by topicType, sets result 101 with a
 * "refresh" extra and finishes, which HotTopicActivity uses to reload its list.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HotTopicFabuActivity extends BaseActivity
{

	private TextView back, pub, slience_text;

	private EditText content;

	private ThreadUtil threadUtil;

	/** 记录处理字数的变量 */
	private CharSequence temp;

	/** 总字数 */
	private final int charMaxNum = 100;

	/**
	 * Selection start and end read in afterTextChanged to decide which characters to remove when
	 * input goes past the limit.
	 */
	private int editStart;

	private int editEnd;

	private Intent intent = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hot_topic_fabu);
		initview();
	}

	private void initview()
	{
		back = (TextView) findViewById(R.id.back);
		// Reads the caller's extras; HotTopicActivity passes "backName" in them, and the same
		// extras supply topicType later.
		back.setText(getIntent().getExtras().getString("backName", "发起话题"));
		pub = (TextView) findViewById(R.id.pub);
		content = (EditText) findViewById(R.id.content);
		slience_text = (TextView) findViewById(R.id.slience_text);
		content.addTextChangedListener(new EditChangedListener());
		pub.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String contentTxt = content.getText().toString().trim();
				// The trimmed text must be non-empty and at most 100 characters before anything is
				// sent.
				if (StringUtils.isEmpty(contentTxt))
				{
					toast("内容不能为空", getApplicationContext());
					return;
				}
				else if (contentTxt.length() > 100)
				{
					toast("内容不能超过100个字符", getApplicationContext());
					return;
				}
				saveShows(contentTxt);
			}
		});
	}

	/**
	 * 保存话题
	 * 
	 * @param title
	 */
	private void saveShows(String title)
	{
		threadUtil = new ThreadUtil(handlerPub);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveCommonTopic'}]";
		try
		{
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jObject = new JSONObject();
			jObject.put("userId", sp.getString("userId", ""));
			// topicType defaults to 0 when the caller gives none; handlerPub reads the same extra
			// to pick its message.
			jObject.put("topicType", getIntent().getExtras().getInt("topicType", 0));
			jObject.put("title", title);
			jsonParamStr.put(jObject);
			threadUtil.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@SuppressLint("HandlerLeak")
	Handler handlerPub = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case 1:
					String returnJson = msg.getData().getString("returnJson");
					try
					{
						JSONArray jsonArr = new JSONArray(returnJson);
						// The reply must be an array whose first object has "returnStr"; anything
						// else is caught below.
						String returnStr = jsonArr.getJSONObject(0).getString("returnStr");
						if ("true".equals(returnStr))
						{
							if (getIntent().getExtras().getInt("topicType", 0) == 2)
							{
								toast("感谢您的反馈", getApplicationContext());
							}
							else
							{
								toast("发布成功", getApplicationContext());
							}
							// Result 101 with "refresh" true is what HotTopicActivity checks for
							// request code 1 before reloading page 1.
							setResult(101, intent.putExtra("refresh", true));
							finish();
						}
						else
						{
							Toast.makeText(HotTopicFabuActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
						}
					}
					catch (Exception ex)
					{
						// A reply that cannot be read shows the same busy message as a failed
						// request.
						Toast.makeText(HotTopicFabuActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
					}
					break;
				case 2:
					Toast.makeText(HotTopicFabuActivity.this, "系统繁忙，请稍候再试", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		};
	};

	/**
	 * 输入框字数控制
	 */
	class EditChangedListener implements TextWatcher
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
			Log.i("tag", "输入文本之前的状态");
			temp = s;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			Log.i("tag", "输入文字中的状态，count是一次性输入字符数");
			// Remaining count is the limit minus the current length, e.g. 95 characters shows 5.
			slience_text.setText("还能输入" + (charMaxNum - s.length()) + "字符");
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			Log.i("tag", "输入文字后的状态");
			/** 得到光标开始和结束位置 ,超过最大数后记录刚超出的数字索引进行控制 */
			editStart = content.getSelectionStart();
			editEnd = content.getSelectionEnd();
			if (temp.length() > charMaxNum)
			{
				Toast.makeText(getApplicationContext(), "你输入的字数已经超过了限制！", Toast.LENGTH_LONG).show();
				// Removes the characters from just before the selection start to the selection
				// end.
				s.delete(editStart - 1, editEnd);
				int tempSelection = editStart;
				// Puts the trimmed text back into the field, then places the cursor at the saved
				// selection start.
				content.setText(s);
				content.setSelection(tempSelection);
			}
		}
	}
}
