/*
 * Shows a bottom-styled dialog with three cyclic wheels for year, month and day, opened on today's
 * date. When the confirm button is tapped, it passes the picked date to a Confirm callback as
 * strings such as "2024", "03", "07". onCreate fills the year wheel with 1970 to 2099 and the
 * month wheel with twelve labels, then sizes the day wheel for the current month and year.
 * onChanged rebuilds the day list whenever the year or month moves, using 31, 30, 29 or 28
 * entries, and keeps year_num, month_num and day_num in step with the wheels. onClick calls
 * confirm without a check, so setConfirm has to run before the confirm button is tapped.
 */
package com.welvivo.qcxxandroid.base;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.welvivo.qcxxandroid.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

@SuppressLint("CutPasteId") 
public class NewtimeDia extends Dialog implements OnWheelChangedListener,View.OnClickListener{
    private WheelView wh_day,wh_month,wh_year;
    private TextView btn_confirm,btn_cancle;
    private int day,month,year;
    /**
     * These hold the values onClick sends to the callback: year unpadded, month and day as two
     * digits; each is rewritten in onChanged when its own wheel moves.
     */
    private String year_num,month_num,day_num;
    /**
     * list_big and list_little hold month numbers 1 to 12 as strings, which are matched against a
     * 0-based month index plus one.
     */
    private List<String> year_list,month_list,day_list,list_big,list_little;
    /**
     * The start year is inclusive and the end year exclusive; a year's wheel index is year minus
     * START_YEAR, so 2024 sits at index 54.
     */
    private static int START_YEAR = 1970, END_YEAR = 2100;
    private Context context;
    public Confirm confirm;
    public void setConfirm(Confirm confirm){
        this.confirm=confirm;
    }
    /**
     * Tapping outside the dialog closes it without calling confirm.
     */
    public NewtimeDia(Context context) {
        super(context, R.style.MyDialogStyleBottom);
        this.context=context;
        this.setCanceledOnTouchOutside(true);
    }


	@SuppressLint("CutPasteId") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, since Android rejects
        // feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.newtime_layout);
        Calendar c = Calendar.getInstance(); //返回一个日历
        year = c.get(Calendar.YEAR);        //如果是2012年 year = 2012
        month = c.get(Calendar.MONTH);       //返回月，从0开始
        day = c.get(Calendar.DAY_OF_MONTH);   //返回这个月的几号
        year_num=year+"";
        // The month is 0-based, so index 8 (September) gives "09" and index 9 gives "10".
        month_num=month>8?(month+1)+"":"0"+(month+1);
        // Today's values are sent if the wheels are never moved, the day padded like the month.
        day_num=day>9?day+"":"0"+day;
        wh_year = (WheelView) findViewById(R.id.year);
        wh_month = (WheelView) findViewById(R.id.month);
        wh_day = (WheelView) findViewById(R.id.day);
        btn_confirm = (TextView) findViewById(R.id.btn_confirm);
        btn_cancle = (TextView)findViewById(R.id.btn_cancle);
        btn_confirm.setOnClickListener(this);
        btn_cancle.setOnClickListener(this);

        year_list = new ArrayList<String>();
        month_list = new ArrayList<String>();
        // These are months with 31 and 30 days; February is in neither list and gets 29 or 28 days
        // from the leap-year test.
        String big[] = {"1", "3", "5", "7", "8", "10", "12"};
        String little[] = {"4", "6", "9", "11"};
        list_big = Arrays.asList(big);
        list_little= Arrays.asList(little);
        wh_year.addChangingListener(this);
        wh_month.addChangingListener(this);
        wh_day.addChangingListener(this);

    	for (int i = START_YEAR; i < END_YEAR; i++) {
			year_list.add(i+"年");
		}
    	for (int i = 1; i < 13; i++) {
			month_list.add(i +"月");
		}
	    wh_year.setViewAdapter(new ArrayWheelAdapter<String>(context, year_list.toArray(new String[year_list.size()])));
	    wh_month.setViewAdapter(new ArrayWheelAdapter<String>(context, month_list.toArray(new String[month_list.size()])));
	    // The year wheel is offset from START_YEAR, while the month index is already 0-based and
	    // used as is.
	    wh_year.setCurrentItem(year-START_YEAR);
	    wh_month.setCurrentItem(month);
	    // For example, month index 1 gives "2", which is in neither list, so in 2024 (divisible by
	    // 4, not by 100) the day wheel gets 29 entries.
	    if (list_big.contains(String.valueOf(month + 1))) {
        	day_list = new ArrayList<String>();
    		for (int i = 1; i < 32; i++) {
    			day_list.add(i+"日");
    		}
    	    wh_day.setViewAdapter(new ArrayWheelAdapter<String>(context, day_list.toArray(new String[day_list.size()])));
        	} else if (list_little.contains(String.valueOf(month + 1))) {
    		day_list = new ArrayList<String>();
    		for (int i = 1; i < 31; i++) {
    			day_list.add(i+"日");
    		}
    	    wh_day.setViewAdapter(new ArrayWheelAdapter<String>(context, day_list.toArray(new String[day_list.size()])));
        	} else {
            // 闰年
            if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0){
	            	day_list = new ArrayList<String>();
	        		for (int i = 1; i < 30; i++) {
	        			day_list.add(i+"日");
	        		}
	        	    wh_day.setViewAdapter(new ArrayWheelAdapter<String>(context, day_list.toArray(new String[day_list.size()])));
            }
            else{
            	day_list = new ArrayList<String>();
        		for (int i = 1; i < 29; i++) {
        			day_list.add(i+"日");
        		}
        	    wh_day.setViewAdapter(new ArrayWheelAdapter<String>(context, day_list.toArray(new String[day_list.size()])));
            }
        }
	    // The day of the month is 1-based and the wheel index is 0-based, so the 15th is index 14.
	    wh_day.setCurrentItem(day-1);
        wh_year.setVisibleItems(5);
        wh_month.setVisibleItems(5);
        wh_day.setVisibleItems(5);
        // Cyclic wheels wrap, so scrolling past December shows January while the year wheel stays
        // where it is.
        wh_year.setCyclic(true);
        wh_month.setCyclic(true);
        wh_day.setCyclic(true);
    }


    @Override
    public void onClick(View v) {
        // Cancel only closes the dialog; confirm sends the stored strings and then closes it.
        switch (v.getId()) {
            case R.id.btn_cancle:
                this.dismiss();
                break;
            case R.id.btn_confirm:
                confirm.brdtime(year_num+"", month_num+"", day_num+"");
                this.dismiss();
                break;
        }
    }
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		// newValue is the moved wheel's new index; the year and month cases rebuild the day list
		// from it and the other wheel's current item, then update their own string.
		switch (wheel.getId()) {
		case R.id.year:
            Log.e("##*************",wh_month.getCurrentItem()+1+"");
			// Only the year moved, so the month is read from the month wheel.
			if (list_big.contains(String.valueOf(wh_month.getCurrentItem() + 1))) {
	    		day_list = new ArrayList<String>();
	    		for (int i = 1; i < 32; i++) {
	    			day_list.add(i+"日");
	    		}
	    	    wh_day.setViewAdapter(new ArrayWheelAdapter<String>(context, day_list.toArray(new String[day_list.size()])));
	        	} else if (list_little.contains(String.valueOf(wh_month.getCurrentItem() + 1))) {
	        		day_list = new ArrayList<String>();
	        		for (int i = 1; i < 31; i++) {
	        			day_list.add(i+"日");
	        		}
	        	    wh_day.setViewAdapter(new ArrayWheelAdapter<String>(context, day_list.toArray(new String[day_list.size()])));
	        	} else {
	            // 闰年
	            if (((START_YEAR + newValue) % 4 == 0 && (START_YEAR + newValue) % 100 != 0) || (START_YEAR + newValue) % 400 == 0){
		            	day_list = new ArrayList<String>();
		        		for (int i = 1; i < 30; i++) {
		        			day_list.add(i+"日");
		        		}
		        	    wh_day.setViewAdapter(new ArrayWheelAdapter<String>(context, day_list.toArray(new String[day_list.size()])));
	            }
	            else{
	            	day_list = new ArrayList<String>();
	        		for (int i = 1; i < 29; i++) {
	        			day_list.add(i+"日");
	        		}
	        	    wh_day.setViewAdapter(new ArrayWheelAdapter<String>(context, day_list.toArray(new String[day_list.size()])));
	            }
	        }
			// A shorter list (29 February to a common year) moves the day to its last, so day_num follows.
			if (wh_day.getCurrentItem() >= day_list.size()) wh_day.setCurrentItem(day_list.size() - 1);
			year_num=(START_YEAR + newValue)+"";
			break;
		case R.id.month:
			if (list_big.contains(String.valueOf(newValue + 1))) {
	    		day_list = new ArrayList<String>();
	    		for (int i = 1; i < 32; i++) {
	    			day_list.add(i+"日");
	    		}
	    	    wh_day.setViewAdapter(new ArrayWheelAdapter<String>(context, day_list.toArray(new String[day_list.size()])));
	        	} else if (list_little.contains(String.valueOf(newValue + 1))) {
	        		day_list = new ArrayList<String>();
	        		for (int i = 1; i < 31; i++) {
	        			day_list.add(i+"日");
	        		}
	        	    wh_day.setViewAdapter(new ArrayWheelAdapter<String>(context, day_list.toArray(new String[day_list.size()])));
	        	} else {
	            // 闰年
	            if (((wh_year.getCurrentItem() + START_YEAR) % 4 == 0 && (wh_year.getCurrentItem() + START_YEAR) % 100 != 0) || (wh_year.getCurrentItem() + START_YEAR) % 400 == 0){
		            	day_list = new ArrayList<String>();
		        		for (int i = 1; i < 30; i++) {
		        			day_list.add(i+"日");
		        		}
		        	    wh_day.setViewAdapter(new ArrayWheelAdapter<String>(context, day_list.toArray(new String[day_list.size()])));
	            }
	            else{
	            	day_list = new ArrayList<String>();
	        		for (int i = 1; i < 29; i++) {
	        			day_list.add(i+"日");
	        		}
	        	    wh_day.setViewAdapter(new ArrayWheelAdapter<String>(context, day_list.toArray(new String[day_list.size()])));
	            }
	        }
			// A shorter list (31 to April or February) moves the day to its last, so day_num follows.
			if (wh_day.getCurrentItem() >= day_list.size()) wh_day.setCurrentItem(day_list.size() - 1);
			month_num=newValue>8?(newValue+1)+"":"0"+(newValue+1);
			break;
		case R.id.day:
			// Day index 8 is the 9th and gives "09"; index 9 gives "10".
			day_num=newValue>8?(newValue+1)+"":"0"+(newValue+1);
			break;
		}
	}
	/**
	 * Receives the picked year unpadded, and the month and day as two-digit strings.
	 */
	public interface Confirm{
		void brdtime(String syear, String smonth, String sday);
	}
}
