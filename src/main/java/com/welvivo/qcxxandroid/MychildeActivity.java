/*
 * Edits one profile field, chosen by the "child" extra: 2 for nickname, 3 for signature, 4 for
 * real name. While typing, a label shows how much room is left, and input past the limit is cut
 * back. updateUserInfo checks the text against a per-field limit, then init builds the parameter
 * strings and starts a web-service call through ThreadUtil. The reply arrives in mhandler: a
 * "true" result finishes the activity, caching the nickname first, and other results show a busy
 * message.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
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
import com.welvivo.qcxxandroid.util.GlobalUtil;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import org.apache.commons.lang.StringUtils;

public class MychildeActivity extends BaseActivity {
    private EditText edt;
    private TextView back, slience_text;
    private ThreadUtil thread;
    private int charMaxNum;


    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mychilde);
        initview();
    }

    private void initview() {
        back = (TextView) findViewById(R.id.back);
        edt = (EditText) findViewById(R.id.edt);
        edt.addTextChangedListener(new EditChangedListener());
        slience_text = (TextView) findViewById(R.id.slience_text);
        // The "value" extra must be present; a null string would throw at length() below.
        String edtValue = getIntent().getExtras().getString("value");
        edt.setText(edtValue);// 设置edt的初始值
        edt.setSelection(edtValue.length());

        // Stores the starting text under "back" before any edit is made.
        editor.putString("back", edt.getText().toString());
        editor.commit();
        updateFlag = getIntent().getExtras().getInt("child");
        // Flags other than 2, 3 and 4 leave charMaxNum at 0.
        switch (updateFlag) {

        case 2:
            back.setText("昵称");
            charMaxNum = 6;
            break;
        case 3:
            back.setText("签名");
            charMaxNum = 20;
            break;
        case 4:
            back.setText("真实姓名");
            charMaxNum = 6;
            break;
        default:
            break;
        }

        // The count is halved with integer division, for example a nickname with word count 4
        // shows 6 - 4/2 = 4.
        slience_text.setText("还能输入"
                + (charMaxNum - GlobalUtil.getWordCount(edtValue) / 2) + "字符");
    }

    // 修改呢称，姓名，签名的回调
    @SuppressLint("HandlerLeak")
    public Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                // For what 1 the reply must carry "returnJson". Only an exact match of this string
                // counts as success.
                if (msg.getData().getString("returnJson")
                    .equals("[{\"returnStr\":\"true\"}]")) {
                    // Only the nickname is cached locally; signature and real name are saved on
                    // the server alone.
                    if (updateFlag == 2) {
                        editor.putString("nickName", edt.getText()
                            .toString().trim());
                        editor.commit();
                    }
                    finish();
                } else {
                    toast("服务繁忙，请稍后再试", getApplicationContext());
                }

                break;
            case 2:
                toast("服务繁忙，请稍后再试", getApplicationContext());
                break;
            default:
                break;

            }
        }
    };
    /**
     * Set from the "child" extra in initview and read by mhandler to know which field was saved.
     */
    private int updateFlag;

    /**
     * 校验输入的值后提交到服务端
     * 
     * @param v
     */
    public void updateUserInfo(View v) {
        String value = edt.getText().toString().trim();
        // Reads the same extra as updateFlag, so both pick the same field.
        switch (this.getIntent().getExtras().getInt("child")) {
        // 昵称
        case 2:
            if (StringUtils.isEmpty(value)) {
                toast("昵称不能为空", getApplicationContext());
            }
            else if (GlobalUtil.getWordCount(value) > 12) {
                toast("昵称不能大于6个汉字长度", getApplicationContext());
            }
            else {
                init("nick_name"); // 中文占两个英文字符，故6个中文对应12个英文字符
            }
            break;
        // 签名
        case 3:
            // Unlike nickname and real name, an empty signature is accepted.
            if (GlobalUtil.getWordCount(value) > 40) {
                toast("个性签名不能大于20个汉字长度", getApplicationContext());
            }
            else {
                init("sign");
            }
            break;
        // 姓名
        case 4:
            if (StringUtils.isEmpty(value)) {
                toast("姓名不能为空", getApplicationContext());
            }
            else if (GlobalUtil.getWordCount(value) > 12) {
                toast("姓名不能大于6个汉字长度", getApplicationContext());
            }
            else {
                init("verity_name"); // 中文占两个英文字符，故6个中文对应12个英文字符
            }
            break;
        default:
            break;
        }
    }

    public void init(String columnName) {
        // A new ThreadUtil is created for each submission and reports back through mhandler.
        thread = new ThreadUtil(mhandler);
        String methodStr = "[{'com.welvivo.qcxx.sessionbean.member.impl.UserInfoSessionBean':'updateUserInfo'}]";
        // 转义用户输入，避免破坏参数串
        String columnValue = edt.getText().toString().trim()
                .replace("\\", "\\\\").replace("'", "\\'");
        // After escaping, an input such as O'Neil is sent as O\'Neil, inside the single-quoted
        // columnValue.
        String jsonParamStr = "[{'userId':'" + sp.getString("userId", "")
                + "','columnName':'" + columnName + "','columnValue':'"
                + columnValue + "'}]";
        thread.doStartWebServicerequestWebService(MychildeActivity.this,
                jsonParamStr, methodStr, true);
    }

    class EditChangedListener implements TextWatcher {
        private CharSequence temp;// 监听前的文本
        private int editStart;// 光标开始位置
        private int editEnd;// 光标结束位置

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            Log.i("tag", "输入文本之前的状态");
            // Saves the text as it was before the change; onTextChanged and afterTextChanged
            // measure it instead of the new text.
            temp = s;

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            Log.i("tag", "输入文字中的状态，count是一次性输入字符数");
            // The label is recomputed from temp with the same halved formula as in initview.
            slience_text.setText("还能输入"
                    + (charMaxNum - GlobalUtil.getWordCount(temp.toString()) / 2)
                    + "字符");
        }

        @Override
        public void afterTextChanged(Editable s) {
            Log.i("tag", "输入文字后的状态");
            /** 得到光标开始和结束位置 ,超过最大数后记录刚超出的数字索引进行控制 */
            editStart = edt.getSelectionStart();
            editEnd = edt.getSelectionEnd();
            // Integer division: one ASCII character counts 1, and 1 / 2 = 0, so a single letter
            // does not use up a Chinese-character slot. With the cursor at 0 nothing was typed
            // before it, so there is nothing to cut.
            if (editStart > 0 && GlobalUtil.getWordCount(temp.toString()) / 2 > charMaxNum) {
                /** 删除多余输入的字（不会显示出来） */
                Toast.makeText(getApplicationContext(),
                    "你输入的字数已经超过了限制！",
                    Toast.LENGTH_LONG).show();
                // Removes from the character just before the cursor up to the selection end; with
                // the cursor at 5 and no selection, index 4 is deleted.
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                // setText makes this watcher run again on the shortened text, which can trim once
                // more if it is still over the limit.
                edt.setText(s);
                edt.setSelection(tempSelection);
            }
        }
    }

}
