/*
 * Lets the user fill a school field and a zhuanye field from SchoolBean rows in a local ORMLite
 * table, listing matching rows below the inputs. Typing in school lists cdType 1 rows by name
 * prefix; tapping such a row stores xxmc, xxId and xxCityId and clears zhuanye, whose watcher then
 * lists that row's child rows. Typing in zhuanye lists cdType 2 rows, and tapping one fills
 * zhuanye. The two watchers and the click handler share xxId, xxmc and the visibility of the next
 * button. next writes xxid and zyid to preferences and returns xx and zy with result code 101.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.welvivo.qcxxandroid.base.BaseActivity;
import com.welvivo.qcxxandroid.bean.SchoolBean;
import com.welvivo.qcxxandroid.util.DataHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DeteShooleActivity extends BaseActivity {
	private EditText school,zhuanye;
	private Button next;
	private ListView country_lvcountry;
	private Adapter adapter;
	/**
	 * xxId is the cdid of the chosen school row (null when none), and xxmc is the name it was
	 * chosen under.
	 */
	private String xxId,xxmc;

	Dao<SchoolBean, Integer> schoolDao = DataHelper.getInstance(this).getSchoolDAO();

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detaschool);
		next = (Button) findViewById(R.id.next);
		school = (EditText) findViewById(R.id.school);
		// The "xx" extra must be non-null because its length is read. The listeners are added only
		// after these setText calls, so the initial values start no query.
		school.setText(getIntent().getStringExtra("xx"));
		xxmc = getIntent().getStringExtra("xx");
		school.setSelection(getIntent().getStringExtra("xx").length());
		zhuanye  = (EditText) findViewById(R.id.zhuanye);
		zhuanye.setText(getIntent().getStringExtra("zy"));
		// Starts from the saved preference, so next can succeed without a new pick.
		xxId = sp.getString("xxid", null) ;
		country_lvcountry = (ListView) findViewById(R.id.country_lvcountry);
		school.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {		
					try {
						QueryBuilder<SchoolBean, Integer> query = schoolDao.queryBuilder();
						List<SchoolBean> schoolList = new ArrayList<SchoolBean>();
						// Editing the text away from the chosen name hides next until a row is
						// picked again.
						if(!school.getText().toString().equals(xxmc))
							next.setVisibility(View.GONE);
						if (StringUtils.isNotEmpty(school.getText().toString())) {
							schoolList = query.where().eq("cdType", 1).and().like("cdname", school.getText().toString()+"%").query();
						}else{
							// Clearing the school clears the choice; the zhuanye.setText("") then
							// fires the zhuanye watcher, which does nothing because xxId is null.
							xxmc = null;
							xxId = null;
							next.setVisibility(View.GONE);
							zhuanye.setText("");
						}
						
						school.setSelection(school.getText().toString().length());
						// A new adapter is set on every change; an empty field gives an empty
						// list.
						adapter = new Adapter(getApplicationContext(),schoolList);
						country_lvcountry.setAdapter(adapter);
					
					} catch (Exception e) {
					}				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			
			}
		});
		zhuanye.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// With zhuanye empty and a school chosen, the chosen row's children are listed,
				// leaving out cdType "-1". When it has none, next is shown straight away, since
				// there is nothing to pick.
				if(StringUtils.isEmpty(zhuanye.getText().toString())&&xxId!=null){
					  QueryBuilder<SchoolBean, Integer> builder = schoolDao.queryBuilder();
						try {
							List<SchoolBean> zyList = builder
									.where()
									.eq("cdParentId", xxId)
									.and()
									.ne("cdType", "-1")
									.query();
							if(zyList.size()==0)
								next.setVisibility(View.VISIBLE);
							else
								next.setVisibility(View.GONE);
							
								  adapter = new Adapter(getApplicationContext(),zyList);
								  country_lvcountry.setAdapter(adapter);
						} catch (SQLException e) {
							e.printStackTrace();
						}
				}else
				if(xxId!=null){
					  QueryBuilder<SchoolBean, Integer> builder = schoolDao.queryBuilder();
						try {
							// With text typed, cdType 2 rows are matched by name prefix, one per
							// cdname, without a filter on xxId; next is shown because free text is
							// accepted.
							List<SchoolBean> zyList = builder.groupBy("cdname")
									.where()
									.eq("cdType","2")
									.and()
									.like("cdname", zhuanye.getText().toString()+"%")
									.query();
							
								  adapter = new Adapter(getApplicationContext(),zyList);
								  country_lvcountry.setAdapter(adapter);
								  next.setVisibility(View.VISIBLE);
						} catch (SQLException e) {
							e.printStackTrace();
						}
				}
				
				zhuanye.setSelection(zhuanye.getText().toString().length());
				}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			
			}
		});
		country_lvcountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@SuppressLint("HandlerLeak")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tag set by Adapter.getView holds cdid, cdname, cdType and cdParentId, in
				// that order.
				String[] tag = (String[])view.getTag();
				if(tag[2].equals("2")){
				
					// setText runs the zhuanye watcher, which fills the list with matches; the
					// empty adapter set next replaces them, so the list ends empty.
					zhuanye.setText(tag[1]);
					adapter = new Adapter(getApplicationContext(),new ArrayList<SchoolBean>());
					country_lvcountry.setAdapter(adapter);
					next.setVisibility(View.VISIBLE);
					
				}else{
					// xxmc is set before school.setText so that the school watcher sees matching
					// text and does not hide next. The row's cdParentId is kept as xxCityId for
					// building zyId in next.
					xxmc = tag[1];
					editor.putString("xxCityId", tag[3]).commit();
					xxId = tag[0];
				school.setText(tag[1]);
				// Clearing zhuanye makes its watcher list the chosen school's children.
				zhuanye.setText("");
				}
			}
		});
	}
	public void regBackClick(View v) {
		finish();
	}

	public void next(View v) {
		if (xxId == null)
			toast("请选择学校", getApplicationContext());
		else {
			Intent intent = new Intent();
			intent.putExtra("xx", xxmc);
			intent.putExtra("zy", zhuanye.getText().toString());
			editor.putString("xxid", xxId);
			// zyId is the cdid of the child of xxId named like the zhuanye text. With no match it
			// is built as xxCityId + xxId + "-1", so "12" and "345" give "12345-1"; on an
			// SQLException it stays "".
			String zyId ="";
			QueryBuilder<SchoolBean, Integer> query = schoolDao.queryBuilder();
			try {
				List<SchoolBean> list = query.where().eq("cdParentId", xxId).and().eq("cdname", zhuanye.getText().toString()).query();
				if(list.size()==0)
					zyId =  sp.getString("xxCityId","")+xxId+"-1";
				else
					zyId =  list.get(0).getCdid();	
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// Both keys are saved in one commit, together with xxid.
			editor.putString("zyid", zyId);
			editor.commit();
			setResult(101, intent);
			finish();
		}
	}

	public class Adapter extends BaseAdapter {
		private List<SchoolBean> entries;
		private Adapter(Context context,List<SchoolBean> entries ) {
			this.entries = entries;
		}
		public int getCount() {
			return entries.size();
		}
		@Override
		public Object getItem(int pos) {
			// Returns the position itself, not the SchoolBean.
			return pos;
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			// Inflates a new row on each call, without reusing the recycled view.
			view = LayoutInflater.from(getApplicationContext()).inflate(
					R.layout.schoolitem, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(entries.get(pos).getCdname());
			view.setTag(new String[] { entries.get(pos).getCdid(),
					entries.get(pos).getCdname(),
					entries.get(pos).getCdType() + "",
					entries.get(pos).getCdParentId() });
			return view;
		}
	}
}
