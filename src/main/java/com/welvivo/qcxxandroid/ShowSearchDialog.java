/*
 * Shows a filter screen for a search: it prefills a text box and two radio groups from stored
 * values, tracks the user's picks in sexValue and typeValue as the groups change, and hands them
 * back to the caller through the activity result. The stored values are only read here; the chosen
 * filter leaves only through the result Intent, so the caller has to apply or keep it. Confirming
 * and cancelling both finish with result code 101, and the boolean extra "search" is what tells
 * the two apart.
 */
package com.welvivo.qcxxandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welvivo.qcxxandroid.base.BaseActivity;

/**
 * 搜索筛选窗口
 */
public class ShowSearchDialog extends BaseActivity{
	private EditText editText;
	private RadioGroup sex;
	private RadioGroup showType;
	private TextView cancle,ok;
	private RadioButton sexAll,showAll;
	private RadioButton women,man;
	private RadioButton show0,show1,show2,show3;
	/**
	 * Field initialisers run when the instance is constructed, before onCreate, so sp must already
	 * be usable at that point; with nothing stored the defaults give -1, -1 and an empty string.
	 */
	private int sexValue=sp.getInt("pubSex", -1);//0 女 1 男 -1 全部
	/**
	 * Codes are -1 for all, 0, 1 and 2 for show0 to show2, and 4 for show3; no button uses 3, so a
	 * stored 3 matches nothing below.
	 */
	private int typeValue=sp.getInt("subType", -1);// -1 全部
	private String searchText=sp.getString("searchText", "");//默认为空
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_testnewdialog);
		editText=(EditText) findViewById(R.id.editText);
		editText.setText(searchText);
		// The length of the string just set is always a valid selection index, 0 when nothing was
		// stored and 5 for a five-character query.
		editText.setSelection(searchText.length());//设置光标在最后
		sexAll = (RadioButton) findViewById(R.id.sexAll);
		women = (RadioButton) findViewById(R.id.women);
		man = (RadioButton) findViewById(R.id.man);
		// These buttons are checked before the listeners further down are attached, so the
		// listener colouring does not run and the colours are set by hand; a sexValue of -1 or any
		// other value leaves the checked state and colours as the layout defines them.
		if(sexValue==0){
			women.setChecked(true);
			women.setTextColor(getResources().getColor(R.color.black));
			man.setTextColor(getResources().getColor(R.color.gray_font));
			sexAll.setTextColor(getResources().getColor(R.color.gray_font));
		}else if(sexValue==1){
			man.setChecked(true);
			women.setTextColor(getResources().getColor(R.color.gray_font));
			man.setTextColor(getResources().getColor(R.color.black));
			sexAll.setTextColor(getResources().getColor(R.color.gray_font));
		}
		showAll= (RadioButton) findViewById(R.id.showAll);
		show0=(RadioButton) findViewById(R.id.show0);
		show1=(RadioButton) findViewById(R.id.show1);
		show2=(RadioButton) findViewById(R.id.show2);
		show3=(RadioButton) findViewById(R.id.show3);
		// Same pattern for the type group, e.g. a stored typeValue of 4 checks show3 and paints it
		// black while the other four go gray; -1 or an unknown code leaves the layout default.
		if(typeValue==0){
			show0.setChecked(true);
			showAll.setTextColor(getResources().getColor(R.color.gray_font));
			show0.setTextColor(getResources().getColor(R.color.black));
			show1.setTextColor(getResources().getColor(R.color.gray_font));
			show2.setTextColor(getResources().getColor(R.color.gray_font));
			show3.setTextColor(getResources().getColor(R.color.gray_font));
		}else if(typeValue==1){
			show1.setChecked(true);
			showAll.setTextColor(getResources().getColor(R.color.gray_font));
			show0.setTextColor(getResources().getColor(R.color.gray_font));
			show1.setTextColor(getResources().getColor(R.color.black));
			show2.setTextColor(getResources().getColor(R.color.gray_font));
			show3.setTextColor(getResources().getColor(R.color.gray_font));
		}else if(typeValue==2){
			show2.setChecked(true);
			showAll.setTextColor(getResources().getColor(R.color.gray_font));
			show0.setTextColor(getResources().getColor(R.color.gray_font));
			show1.setTextColor(getResources().getColor(R.color.gray_font));
			show2.setTextColor(getResources().getColor(R.color.black));
			show3.setTextColor(getResources().getColor(R.color.gray_font));
		}else if(typeValue==4){
			show3.setChecked(true);
			showAll.setTextColor(getResources().getColor(R.color.gray_font));
			show0.setTextColor(getResources().getColor(R.color.gray_font));
			show1.setTextColor(getResources().getColor(R.color.gray_font));
			show2.setTextColor(getResources().getColor(R.color.gray_font));
			show3.setTextColor(getResources().getColor(R.color.black));
		}
		
		cancle=(TextView) findViewById(R.id.cancle);
		ok=(TextView) findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the current picks, which are still the stored values unless a group
				// listener changed them, plus the trimmed text, so a box holding only spaces
				// returns an empty string.
				Intent intent=new Intent();//返回sex和type值
				intent.putExtra("sex",sexValue);
				intent.putExtra("type",typeValue);
				intent.putExtra("search",true);
				intent.putExtra("searchText",editText.getText().toString().trim());
				setResult(101,intent);
				finish();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only search=false is sent, so on this path the Intent carries no sex, type or
				// searchText and a caller must not read them.
				Intent intent=new Intent();
				intent.putExtra("search",false);
				setResult(101, intent);
				finish();
			}
		});
		sex=(RadioGroup) findViewById(R.id.sex);
		showType=(RadioGroup) findViewById(R.id.show_type);
		// Each pick stores its code and repaints the group so only the checked button is black; a
		// checkedId matching no branch leaves sexValue and the colours unchanged.
		sex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup sex, int checkedId) {//0 女 1 男
				if(checkedId==women.getId()){
					sexValue=0;
					women.setTextColor(getResources().getColor(R.color.black));
					man.setTextColor(getResources().getColor(R.color.gray_font));
					sexAll.setTextColor(getResources().getColor(R.color.gray_font));
				}else if(checkedId==man.getId()){
					sexValue=1;
					women.setTextColor(getResources().getColor(R.color.gray_font));
					man.setTextColor(getResources().getColor(R.color.black));
					sexAll.setTextColor(getResources().getColor(R.color.gray_font));
				}
				else if(checkedId==sexAll.getId()){
					sexValue=-1;
					women.setTextColor(getResources().getColor(R.color.gray_font));
					man.setTextColor(getResources().getColor(R.color.gray_font));
					sexAll.setTextColor(getResources().getColor(R.color.black));
				}
			}
		});
		// Uses the same button-to-code scheme as onCreate: show3 gives 4, not 3, and showAll gives
		// -1; changing one mapping without the other would make a stored code and the checked
		// button disagree.
		showType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup showType, int checkedId) {
				if(checkedId==show0.getId()){
					typeValue=0;
					showAll.setTextColor(getResources().getColor(R.color.gray_font));
					show0.setTextColor(getResources().getColor(R.color.black));
					show1.setTextColor(getResources().getColor(R.color.gray_font));
					show2.setTextColor(getResources().getColor(R.color.gray_font));
					show3.setTextColor(getResources().getColor(R.color.gray_font));
				}else if(checkedId==show1.getId()){
					typeValue=1;
					showAll.setTextColor(getResources().getColor(R.color.gray_font));
					show0.setTextColor(getResources().getColor(R.color.gray_font));
					show1.setTextColor(getResources().getColor(R.color.black));
					show2.setTextColor(getResources().getColor(R.color.gray_font));
					show3.setTextColor(getResources().getColor(R.color.gray_font));
				}else if(checkedId==show2.getId()){
					typeValue=2;
					showAll.setTextColor(getResources().getColor(R.color.gray_font));
					show0.setTextColor(getResources().getColor(R.color.gray_font));
					show1.setTextColor(getResources().getColor(R.color.gray_font));
					show2.setTextColor(getResources().getColor(R.color.black));
					show3.setTextColor(getResources().getColor(R.color.gray_font));
				}else if(checkedId==show3.getId()){
					typeValue=4;
					showAll.setTextColor(getResources().getColor(R.color.gray_font));
					show0.setTextColor(getResources().getColor(R.color.gray_font));
					show1.setTextColor(getResources().getColor(R.color.gray_font));
					show2.setTextColor(getResources().getColor(R.color.gray_font));
					show3.setTextColor(getResources().getColor(R.color.black));
				}else if(checkedId==showAll.getId()){
					typeValue=-1;
					showAll.setTextColor(getResources().getColor(R.color.black));
					show0.setTextColor(getResources().getColor(R.color.gray_font));
					show1.setTextColor(getResources().getColor(R.color.gray_font));
					show2.setTextColor(getResources().getColor(R.color.gray_font));
					show3.setTextColor(getResources().getColor(R.color.gray_font));
				}
			}
		});
	}
}
