/*
 * Opens the app's single ORMLite SQLite database holding the SchoolBean, ChatMsgBean and
 * CommonAction tables, and hands out one cached DAO per table. getInstance keeps one helper bound
 * to the application context. onCreate builds the three tables and onUpgrade rebuilds them.
 */
package com.welvivo.qcxxandroid.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.welvivo.qcxxandroid.MyApplication;
import com.welvivo.qcxxandroid.bean.ChatMsgBean;
import com.welvivo.qcxxandroid.bean.CommonAction;
import com.welvivo.qcxxandroid.bean.SchoolBean;

import java.sql.SQLException;

/**
 * 本地数据库（学校专业、消息、发直条记录），整个应用共用一个实例。
 */
public class DataHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "qcxx.db";
	private static final int DATABASE_VERSION = 1;

	private static DataHelper instance;

	private Context context;
	private Dao<SchoolBean, Integer> schoolDao;
	private Dao<ChatMsgBean, Integer> chatMsgDao;
	private Dao<CommonAction, Integer> actionDao;

	private DataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * 可以在界面的字段初始化时调用（此时界面还没有 Context），所以用应用对象打开数据库。
	 */
	public static synchronized DataHelper getInstance(Context context) {
		Context app = MyApplication.getInstance();
		// Rebuilds the helper when none exists, or when it was opened with a context other than
		// the application, e.g. created from an activity before the application object existed;
		// the old helper is closed first. While the application is still null, the caller's
		// context is used.
		if (instance == null || (app != null && instance.context != app)) {
			if (instance != null) {
				instance.close();
			}
			instance = new DataHelper(app != null ? app : context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, SchoolBean.class);
			TableUtils.createTable(connectionSource, ChatMsgBean.class);
			TableUtils.createTable(connectionSource, CommonAction.class);
		} catch (SQLException e) {
			// Table creation failures are rethrown unchecked because this overridden callback
			// declares no checked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			// Any version change drops all three tables, stored chat messages included, and
			// recreates them empty.
			TableUtils.dropTable(connectionSource, SchoolBean.class, true);
			TableUtils.dropTable(connectionSource, ChatMsgBean.class, true);
			TableUtils.dropTable(connectionSource, CommonAction.class, true);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		onCreate(db, connectionSource);
	}

	public synchronized Dao<SchoolBean, Integer> getSchoolDAO() {
		// Each DAO is fetched once and cached; the synchronized getter keeps two threads from both
		// creating it.
		if (schoolDao == null) {
			try {
				schoolDao = getDao(SchoolBean.class);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return schoolDao;
	}

	public synchronized Dao<ChatMsgBean, Integer> getChatMsgDAO() {
		if (chatMsgDao == null) {
			try {
				chatMsgDao = getDao(ChatMsgBean.class);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return chatMsgDao;
	}

	public synchronized Dao<CommonAction, Integer> getActionDAO() {
		if (actionDao == null) {
			try {
				actionDao = getDao(CommonAction.class);
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return actionDao;
	}
}
