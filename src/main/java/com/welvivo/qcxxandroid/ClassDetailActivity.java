/*
 * Loads one class's member list from the web service, shows the members as a head-image grid, and
 * keeps two toggle counters, guanzhu and dianzan, in the header. onCreate binds the views, then
 * initTitle reads the Intent extras into jsonObj and wires the click listeners. initData passes
 * names from jsonObj to init, which starts a listOfClass request through ThreadUtil. The reply
 * reaches myhanlder, which sets the header, the counters and flags, and members, then installs a
 * ClassAdapter. A counter tap builds an id from the first member's fields, updates the counter
 * locally and sends saveCommonAction.
 */
package com.welvivo.qcxxandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.util.Globals;
import com.welvivo.qcxxandroid.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 班级详情页面
 */
public class ClassDetailActivity extends Activity{

	TextView back;
	GridView classdetail_gridview;
	TextView classdetail_guanzhu;
	TextView classdetail_dianzan;
	String LastBack = "";
	String  ClassName ="";
	private ClassAdapter madapter;
	
	private List<JSONObject> arrayUserList = new ArrayList<JSONObject>();
	
	/**
	 * Counters and flags are kept as the strings taken from the server reply. A flag of "1" means
	 * set and any other value means unset. The counts must parse as int when a toggle runs, or
	 * Integer.parseInt throws.
	 */
	String dianzanNum = "0";
	String guanzhuNum= "0";
	String dianzanFlag = "0";
	String guanzhuFlag ="0";
	
	/**
	 * Parsed from the ClassName extra in initTitle and read again in initData, so initTitle has to
	 * run first.
	 */
	JSONObject jsonObj;
	String jsonStr;

	/**
	 * Null until the first listOfClass reply is parsed; entry 0 supplies the prof, inSchool and
	 * classes parts of the id both counter taps send.
	 */
	private JSONArray members;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classdetail);
		back = (TextView) findViewById(R.id.classdetail_back);
		classdetail_gridview  = (GridView) findViewById(R.id.classdetail_gridview);
		classdetail_guanzhu = (TextView) findViewById(R.id.classdetail_guanzhu);
		classdetail_dianzan= (TextView) findViewById(R.id.classdetail_dianzan);
		initTitle();
		initData();
	}

	/*
	 * 设置title栏
	 */
	private void initTitle() {

		try{
			LastBack = this.getIntent().getStringExtra("LastBack");
			jsonStr = this.getIntent().getStringExtra("ClassName");
			// The ClassName extra is a JSON object string, not a plain name; its classes field
			// becomes ClassName, and a parse failure is only printed, leaving ClassName empty.
			jsonObj = new JSONObject(jsonStr);
			ClassName = jsonObj.getString("classes");
			System.out.println(ClassName);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		
		if (LastBack.equals("")){
			LastBack = "返回";}
		
		
		back.setText(LastBack);
		back.setText(ClassName);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClassDetailActivity.this.onBackPressed();
			}
		});
		//关注
		classdetail_guanzhu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				String onlyId="";
			
				try {
					// The id is prof, inSchool and classes joined in that order, e.g. "P", "S",
					// "3" gives "PS3"; if members has no entry 0 the read throws and onlyId stays
					// empty.
					String inSchool = members.getJSONObject(0).getString("inSchool");
					String prof  = members.getJSONObject(0).getString("prof");
					String classes  = members.getJSONObject(0).getString("classes");
					onlyId = prof + inSchool +  classes;
				} catch (Exception e) {
					// A tap before the list has loaded finds members still null and lands here too.
					e.printStackTrace();
				}
				
				
				// An empty id means the member fields could not be read, so no request is sent.
				if (!onlyId.equals("")){
					GuanZhuFunction(onlyId);
				}
				else{
					Toast.makeText(ClassDetailActivity.this, "关注失败！", 2000).show();
				}
			}
		});
		//点赞
		classdetail_dianzan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String onlyId="";
				
				// This listener checks for null explicitly because its catch below only takes
				// JSONException.
				if (members == null)
				{
					Toast.makeText(ClassDetailActivity.this, "点赞失败！", 2000).show();
				}else{
					
					try {
						String inSchool = members.getJSONObject(0).getString("inSchool");
						String prof  = members.getJSONObject(0).getString("prof");
						String classes  = members.getJSONObject(0).getString("classes");
						onlyId = prof + inSchool +  classes;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (!onlyId.equals("")){
						DianZanFunction(onlyId);}
					else{
						Toast.makeText(ClassDetailActivity.this, "点赞失败！", 2000).show();
					}
				}
			}
		});
	}

	/*
	 * 初始化数据
	 */
	private void initData() {
		try {
			// The request uses the inSchoolName and profName fields of the extra, while the
			// counter ids use inSchool and prof from the member entries.
			String inSchool = jsonObj.getString("inSchoolName");
			String prof =  jsonObj.getString("profName");
			String classes = jsonObj.getString("classes");
			init(inSchool,prof,classes);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private ThreadUtil thread;
	@SuppressLint("HandlerLeak")
	Handler myhanlder = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			arrayUserList.clear();
			switch (msg.what) {
			case 1:
				Bundle data = msg.getData();
				String returnJson = data.getString("returnJson");
				System.out.println(returnJson);
				try {
					
					JSONArray jsonArray = new JSONArray(returnJson);
					
					String profName = jsonArray.getJSONObject(0).getString("profName");
					
					// The header becomes profName followed by ClassName, replacing the text
					// initTitle set.
					back.setText(profName + ClassName);
					
					JSONObject userClassList = jsonArray.getJSONObject(0).getJSONObject("userClassList");
					
					
					Iterator<String> iteratorJson = userClassList.keys();
					//取第一个key，格式为 x,关注数,点赞数,是否关注,是否点赞
					String key = iteratorJson.next();
					// The key must split into at least five parts, e.g. "x,12,5,1,0" gives
					// guanzhuNum "12", dianzanNum "5", guanzhuFlag "1" and dianzanFlag "0".
					String[] countArr = key.split(",");
					//关注数
					guanzhuNum = countArr[1];
					//点赞数
					dianzanNum = countArr[2];
					//是否关注
					guanzhuFlag = countArr[3];
					//是否点赞
					dianzanFlag = countArr[4];
					
					// The member array is stored under that same key, so counts and members arrive
					// together.
					members = userClassList.getJSONArray(key);
					
					madapter = new ClassAdapter(ClassDetailActivity.this,members);
					classdetail_gridview.setAdapter(madapter);
					
					//设置关注或者是点赞显示
					String strGuanzhu = "关注(";
					String strDianzan = "点赞(";
					if (guanzhuFlag .equals("1")){
						strGuanzhu = "已关注(";
					}
					
					if (dianzanFlag .equals("1")){
						strDianzan = "已点赞(";
					}
					
					classdetail_guanzhu.setText(strGuanzhu + guanzhuNum  + ")");
					classdetail_dianzan.setText(strDianzan + dianzanNum  + ")");
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends a one-element array with the viewer's userId from the qcxx preferences (empty if none
	 * is stored), flag 2 and the three names; the reply is delivered to myhanlder.
	 */
	private void init(String inSchool,String prof,String classes) {
		thread = new ThreadUtil(myhanlder);
		String methodStr =  "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'listOfClass'}]";

		JSONArray jsonParamStr =  new JSONArray();
		JSONObject paramObj = new JSONObject();

		SharedPreferences sp = getSharedPreferences("qcxx", Context.MODE_PRIVATE);
		String userId = sp.getString("userId", "");
		
		try {
			paramObj.put("visitUserId",userId);
			paramObj.put("flag",2);
			paramObj.put("inSchool",inSchool);
			paramObj.put("prof",prof);
			paramObj.put("classes",classes);
			
			jsonParamStr.put(paramObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		thread.doStartWebServicerequestWebService(ClassDetailActivity.this,
				jsonParamStr.toString(), methodStr, true);
	}
	/**
	 * Grid adapter over the members array; getItem returns the position, not the member, and each
	 * cell shows the head image and nickName from the entry's userInfo object.
	 */
	class ClassAdapter extends BaseAdapter {
		Context context;
		JSONArray members;

		
		public ClassAdapter(Context context, JSONArray members) {
			this.context = context;
			this.members = members;
		}

		public int getCount() {
			return members.length();
		};

		public Object getItem(int position) {
			return position;
		};

		public long getItemId(int position) {
			return position;
		};

		public View getView(int position, View convertView, ViewGroup parent) {
			// Cells are reused, so every field below is set again for each position.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.imghome, null);
			}
			

			final ImageView imageView1 = (ImageView) convertView
					.findViewById(R.id.imageView1);
			final TextView img_classname = (TextView) convertView
					.findViewById(R.id.img_classname);

			try {
				String userId = members.getJSONObject(position).getJSONObject("userInfo").getString("userId");
				String headImg = members.getJSONObject(position).getJSONObject("userInfo").getString("headImg");
				String nickName = members.getJSONObject(position).getJSONObject("userInfo").getString("nickName");

				// The head image path is built from userId and headImg, e.g. userId "7" and
				// headImg "a1" give serverUrl + "/upload/images/7/a1.jpg".
				String imgUrl = Globals.serverUrl + "/upload/images/"+ userId+"/" + headImg+".jpg";
				ImageLoader.getInstance().displayImage( imgUrl, imageView1, Globals.headOptions);
				// The click handler below reads the userId back from this tag and passes it to
				// MyDetailActivity as the id extra.
				imageView1.setTag(userId);
				if (nickName != null) {
					img_classname.setText(nickName);
				}
				
				imageView1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					

						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("id", v.getTag().toString());
						intent.setClass(context, MyDetailActivity.class).putExtras(bundle);
						context.startActivity(intent);

					}
				});

			} catch (Exception e) {
				// An entry that cannot be read leaves the cell empty, not showing the member it was reused from.
				ImageLoader.getInstance().displayImage(null, imageView1, Globals.headOptions);
				img_classname.setText("");
				imageView1.setOnClickListener(null);
			}

			return convertView;
		};
	}
	
	
	/**
	 * 班级关注
	 */
	private void GuanZhuFunction(String onlyId) {
		// Toggles the guanzhu state locally before the request is sent: e.g. flag "1" and count
		// "12" become flag "0", count "11" and label 关注(11), and clickFlag false goes to the
		// server as isZan.
		boolean clickFlag = true;
		int count = Integer.parseInt(guanzhuNum);
		if (guanzhuFlag.equals("1")) {
			clickFlag = false;
			guanzhuFlag = "0";
			guanzhuNum = (count - 1) + "";
			classdetail_guanzhu.setText("关注(" + guanzhuNum + ")");
		} else {
			clickFlag = true;
			guanzhuFlag = "1";
			guanzhuNum = (count + 1) + "";
			classdetail_guanzhu.setText("已关注(" + guanzhuNum + ")");
		}
		threadUtil = new ThreadUtil(handlerGuanZhu);
		SharedPreferences sp = getSharedPreferences("qcxx", Context.MODE_PRIVATE);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveCommonAction'}]";
		// The parameter text is built by hand: action_type 1 marks this counter, me_id is the
		// stored userId without quotes, and isZan is clickFlag printed as true or false.
		String jsonParamStr = "[{'primary_id':'"
				+ onlyId + "','action_type':1,'me_id':"
				+ sp.getString("userId", "") + ",'your_id':'-1','isZan':'"
				+ clickFlag + "'}]";
		threadUtil.doStartWebServicerequestWebService(ClassDetailActivity.this,
				jsonParamStr, methodStr, false);
	}
	
	/**
	 * 班级点赞
	 */
	private void DianZanFunction(String onlyId) {
		// Same toggle as GuanZhuFunction for the dianzan counter, sent with action_type 2; both
		// share threadUtil and handlerGuanZhu.
		boolean clickFlag = true;
		int count = Integer.parseInt(dianzanNum);
		if (dianzanFlag.equals("1")) {
			clickFlag = false;
			dianzanFlag = "0";
			dianzanNum = (count - 1) + "";
			classdetail_dianzan.setText("点赞" + "(" + dianzanNum + ")");
		} else {
			clickFlag = true;
			dianzanFlag = "1";
			dianzanNum = (count + 1) + "";
			classdetail_dianzan.setText("已点赞" + "(" + dianzanNum + ")");
		}
		threadUtil = new ThreadUtil(handlerGuanZhu);
		SharedPreferences sp = getSharedPreferences("qcxx", Context.MODE_PRIVATE);
		String methodStr = "[{'com.welvivo.qcxx.sessionbean.comm.impl.CommonDataSessionBean':'saveCommonAction'}]";
		String jsonParamStr = "[{'primary_id':'"
				+ onlyId + "','action_type':2,'me_id':"
				+ sp.getString("userId", "") + ",'your_id':'-1','isZan':'"
				+ clickFlag + "'}]";
		threadUtil.doStartWebServicerequestWebService(ClassDetailActivity.this,
				jsonParamStr, methodStr, false);
	}
	private ThreadUtil threadUtil;
	@SuppressLint("HandlerLeak")
	Handler handlerGuanZhu = new Handler() {
	};
}
