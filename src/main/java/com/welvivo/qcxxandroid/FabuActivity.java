/*
 * Lets the user write a short post of at most 100 characters and publish it through ThreadUtil's
 * web-service call. Typing updates a remaining-characters label through EditChangedListener, and
 * the publish button checks the text before saveShows builds the request. ThreadUtil reports back
 * to handlerPub, which on success returns result code 101 with refresh set to true and closes the
 * screen. Leaving through back returns the same code with refresh false, so the caller can tell
 * whether its list needs reloading.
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布话题界面
 * 
 */
public class FabuActivity extends BaseActivity {
	private TextView pub ;
	private EditText content;
	private TextView slience_text;
	/**
	 * Upper bound shared by the counter label, the publish check and the truncation in
	 * afterTextChanged.
	 */
	private final int charMaxNum = 100;
	private ThreadUtil threadUtil;
	private int editStart ;  
	private int editEnd ;
    /**
     * Text as it stood before the latest edit, filled in by beforeTextChanged and read by
     * afterTextChanged.
     */
    private CharSequence temp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fabu);
		initview();
	}
	
	private void initview(){
		pub = (TextView)findViewById(R.id.pub);
		content = (EditText)findViewById(R.id.content);
		slience_text = (TextView)findViewById(R.id.slience_text);
		content.addTextChangedListener(new EditChangedListener());
		pub.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A text of only spaces passes this check, because isEmpty tests for zero length,
				// and the trimmed value sent later may then be empty.
				if (StringUtils.isEmpty(content.getText().toString())) {
					Toast.makeText(getApplicationContext(), "内容不能为空", Toast.LENGTH_SHORT).show();
				}else if (content.getText().toString().length()>charMaxNum) {
					toast("输入的内容过长", getApplicationContext());
				}else {
					saveShows();
				}
			}
		});
	}
	/**
	 * 返回，不刷新列表
	 */
	@Override
	public void back(View v) {
		// Result code 101 matches the success path in handlerPub; only the refresh extra differs.
		Intent intent = new Intent();
		intent.putExtra("refresh", false);
		setResult(101,intent);
		finish();
	}
	
	class EditChangedListener implements TextWatcher {  
          
        @Override  
        public void beforeTextChanged(CharSequence s, int sgtart, int count,  
                int after) {  
            Log.i("tag", "输入文本之前的状态");  
              
            temp = s;  
              
        }  
          
        @Override  
        public void onTextChanged(CharSequence s, int start, int before,  
                int count) {  
            Log.i("tag", "输入文字中的状态，count是一次性输入字符数");  
              
            // Shows the characters left, for example 30 typed gives 还能输入70字符; past the limit the
            // number goes negative.
            slience_text.setText("还能输入"+(charMaxNum-s.length())+"字符");  
        }  
      
        @Override  
        public void afterTextChanged(Editable s) {  
            Log.i("tag", "输入文字后的状态");  
              
            // Selection is read before the deletion, so the cursor can be put back after setText,
            // which would otherwise move it.
            editStart = content.getSelectionStart();  
            editEnd = content.getSelectionEnd();  
            if (temp.length() > charMaxNum) { 
                  
                Toast.makeText(getApplicationContext(),   
                		"你输入的字数已经超过了限制！",   
                        Toast.LENGTH_LONG).show();  
                // Removes the character just before the cursor, which is the one most recently
                // typed when typing at the cursor.
                s.delete(editStart-1, editEnd);  
  
                int tempSelection = editStart;  
                content.setText(s);  
                content.setSelection(tempSelection);  
            }   
        }  
    }
	
	/**
	 * 保存说说
	 */
	private void saveShows (){
		threadUtil = new ThreadUtil(handlerPub);
		// Names the remote bean and method for ThreadUtil; the parameters go as a one-element JSON
		// array.
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.show.impl.ShowsSessionBean':'saveShows'}]";
		try {
			JSONArray jsonParamStr = new JSONArray();
			JSONObject jObject = new JSONObject();
			// Uses the stored userId, or an empty string if none is stored.
			jObject.put("user_id", sp.getString("userId", ""));
			jObject.put("pub_type", 2);
			jObject.put("pub_content", content.getText().toString().trim());
			jsonParamStr.put(jObject);
			// The reply arrives later on handlerPub; this method returns without waiting.
			threadUtil.doStartWebServicerequestWebService(this, jsonParamStr.toString(), methodStr, true);
		} catch (JSONException e) {
		}
	}
	
	@SuppressLint("HandlerLeak")
	Handler handlerPub = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String returnStr;
			switch(msg.what){
	 		case 1:
	 			String returnJson = msg.getData().getString("returnJson");
	 			try {
	 				JSONArray jsonArray = new JSONArray(returnJson);
	 				// Only the first object of the reply array is read; a missing or malformed
	 				// reply falls into the catch below.
	 				JSONObject object = jsonArray.getJSONObject(0);
	 				returnStr = object.getString("returnStr");
	 				if ("true".equals(returnStr)) {
						Toast.makeText(FabuActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.putExtra("refresh", true);
						setResult(101,intent);
						finish();
					}else {
						toast("服务繁忙，请稍后再试", FabuActivity.this);
					}
				} catch (Exception e) {
					toast("服务繁忙，请稍后再试", FabuActivity.this);
				}
	 			break;
	 		// What 2 is treated as a failed request, with the same message as a rejected one.
	 		case 2:
	 				toast("服务繁忙，请稍后再试",FabuActivity.this);
	 			break;
			}
		}
	};
}
