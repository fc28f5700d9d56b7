/*
 * Lists type "5" messages as one row per chatTopic, newest first, either received by or sent from
 * the stored userId depending on the "tabHostValue" extra. Each onResume re-runs the query, adds
 * per-topic unread counts on the received tab and installs a new adapter. Tapping a row opens
 * ChatMainActivity with the phone number and image URL read from the row's name tag. Deleting a
 * row removes its database rows and then the list entry. The XMPP service is bound in onCreate and
 * unbound in onDestroy, and its instance is kept in mXmppService while connected.
 */
package com.welvivo.qcxxandroid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.base.MyBaseListView;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.chat.ChatMainActivity;
import com.welvivo.qcxxandroid.chat.xmpp.XmppService;
import com.welvivo.qcxxandroid.util.AppShortCutUtil;
import com.welvivo.qcxxandroid.util.DataHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MyZhiTiaoActivity extends BaseActivity {
    private MyZhiTiaoAdapter adapter;
    private MyBaseListView listView;
    public XmppService mXmppService;
    private List<ChatMsgBean> ztList = new ArrayList<ChatMsgBean>();
    private Intent intent = new Intent();
    int tabHostValue = 0;
    String toUserId = null;
    /**
     * Runs as a field initializer, so the DAO is obtained with this activity as context before
     * onCreate.
     */
    private Dao<ChatMsgBean, Integer> messageDao = DataHelper.getInstance(this)
            .getChatMsgDAO();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_zhitiao_activity);

        // Requires the extra: 0 selects messages received by the user (toUserId) and any other
        // value selects sent ones (fromUserId).
        tabHostValue = getIntent().getExtras().getInt("tabHostValue");

        listView = (MyBaseListView) findViewById(R.id.listView);
        // The list view calls back into this activity's onClick(int) when a delete button is
        // pressed.
        listView.setDeleteListioner(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                TextView nameView = (TextView) view.findViewById(R.id.name);
                // The tag must hold "phone,imgUrl", for example "a,b" gives phoneNum "a" and
                // toImgUrl "b"; a tag without a comma throws at index 1.
                String tag = nameView.getTag().toString();
                String nickName = nameView.getText().toString();
                Bundle bundle = new Bundle();
                Intent intent = new Intent();
                bundle.putString("phoneNum", tag.split(",")[0]);
                bundle.putString("nickName", nickName);

                bundle.putString("toImgUrl", tag.split(",")[1]);
                intent.setClass(MyZhiTiaoActivity.this.getApplicationContext(),
                        ChatMainActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        bindXMPPService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Querying here rather than in onCreate refreshes rows and unread counts when the user
        // returns from a chat.
        getChatMsgBean();
    }

    /**
     * 显示直跳消息对象
     */
    private void getChatMsgBean() {

        QueryBuilder<ChatMsgBean, Integer> builder = messageDao.queryBuilder();

        try {

            // groupBy collapses each chatTopic to one row, and orderBy sorts those rows by
            // timeSend descending.
            if (tabHostValue == 0) {
                builder.orderBy("timeSend", false).groupBy("chatTopic").where()
                        .eq("toUserId", sp.getString("userId", ""))
                        .and()
                        .eq("type", "5");
            } else {
                builder.orderBy("timeSend", false).groupBy("chatTopic").where()
                        .eq("fromUserId", sp.getString("userId", ""))
                        .and()
                        .eq("type", "5");
            }

            // Replaces ztList, which onClick indexes for deletion, so it must stay the same list
            // the adapter shows.
            ztList = builder.query();

            AppShortCutUtil.deleteShortCut(MyZhiTiaoActivity.this,
                    MyZhiTiaoActivity.class);

            for (int i = 0; i < ztList.size(); i++) {
                ChatMsgBean msg = ztList.get(i);

                if (tabHostValue == 0) {
                    // A fresh builder is needed because the outer one already carries the groupBy
                    // and orderBy clauses.
                    builder = messageDao.queryBuilder();
                    builder.where()
                            .eq("toUserId", sp.getString("userId", ""))
                            .and()
                            .eq("chatTopic", msg.getChatTopic())
                            .and()
                            .eq("type", "5")
                            .and()
                            .eq("isReaded", 0);
                    // Counts unread rows of this topic; for example 3 becomes prepare1 "3". The
                    // sent tab leaves prepare1 as loaded.
                    long count = builder.countOf();
                    msg.setPrepare1(count + "");
                }

            }

            // A new adapter is built on each load and registered for delete callbacks like the
            // list view.
            adapter = new MyZhiTiaoAdapter(MyZhiTiaoActivity.this, ztList,
                    tabHostValue);
            adapter.setOnDeleteListioner(MyZhiTiaoActivity.this);
            listView.setAdapter(adapter);
        } catch (Exception e) {

            // Any failure, SQL or otherwise, is only printed and leaves the previous adapter in
            // place.
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(int whichButton) {
        // Only button 0 (delete) is handled; other values do nothing.
        switch (whichButton) {
        case 0:
            try {
                // 删除数据库中消息记录表中的对应行数据
                DeleteBuilder<ChatMsgBean, Integer> builder = messageDao
                        .deleteBuilder();
                // Removes every type "5" row sharing the selected row's chatTopic and msgtype, not
                // only the row shown.
                builder.where()
                        .eq("chatTopic", ztList.get(delID).getChatTopic())
                        .and()
                        .eq("msgtype", ztList.get(delID).getMsgtype())
                        .and()
                        .eq("type", "5");
                builder.delete();

            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Runs even when the database delete threw, so the list can drop a row whose records
            // remain.
            ztList.remove(delID);
            listView.deleteItem();
            adapter.notifyDataSetChanged();// 更新
            break;
        }
    }

    /**
     * 个人信息
     */
    public void userDetail(View view) {
        intent = new Intent();
        intent.setClass(this, MyDetailActivity.class);
        startActivity(intent);
    }

    /**
     * mXmppService is null until binding completes and again after a disconnect, so callers must
     * check it.
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mXmppService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mXmppService = ((XmppService.XmppBinder) service).getService();
        }
    };

    /**
     * 解绑XMPP服务
     */
    private void unbindXMPPService() {
        try {
            // Catching IllegalArgumentException keeps onDestroy from crashing when the bind never
            // took effect.
            unbindService(mServiceConnection);
        } catch (IllegalArgumentException e) {
            Log.e("unbindXMPPService", "Service wasn't bound!");
        }
    }

    /**
     * 绑定XMPP服务
     */
    private void bindXMPPService() {
        Intent mServiceIntent = new Intent(MyZhiTiaoActivity.this,
                XmppService.class);
        bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindXMPPService();
    }
}
