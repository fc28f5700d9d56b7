/*
 * Shows a full-screen pager with one FIT_CENTER ImageView per URL from the "list" extra, opened at
 * the "item" index. A tap on an image closes the activity. A long press builds a popup for that
 * image, whose save action writes the image's drawing cache to external storage and registers it
 * with the media store. Dragging to another page dismisses the popup.
 */
package com.welvivo.qcxxandroid.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvivo.qcxxandroid.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BigImageView extends BaseActivity {
	ViewPager vp;
	/**
	 * Filled in the same order as list, so a pager index equals a list index.
	 */
	List<ImageView> imgViewList = new ArrayList<ImageView>();
	PicPagerAdapter adapter ;
	List<String> list ;
	PopupWindow menu;
	private LayoutInflater inflater;
	private View layout;
	/**
	 * The images are cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead of the 4
	 * of ARGB_8888, which halves bitmap memory.
	 */
	private DisplayImageOptions picOptions = new DisplayImageOptions.Builder()
	.cacheInMemory(true).showImageOnLoading(R.drawable.default_vertical_pic)
	.showImageOnFail(R.drawable.default_pic).cacheOnDisk(true)
	.bitmapConfig(Bitmap.Config.RGB_565).build();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activitybig);
		vp = (ViewPager) findViewById(R.id.vp); 
		// The caller must supply the "list" string array and the "item" index.
		list = getIntent().getExtras().getStringArrayList("list");	
		for (int i = 0; i < list.size(); i++) {
			final ImageView imgView = new ImageView(this);
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageLoader.getInstance().displayImage(list.get(i), imgView,
					picOptions);
			imgViewList.add(imgView);
			imgView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			imgView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					// menu is rebuilt for this image before it is shown, so its save action
					// captures the imageView that was long-pressed.
					popMend(imgView);
					menu.showAtLocation(imgView, Gravity.CENTER, 0, 0);
					return true;
				}
			});
			
		}
		adapter = new PicPagerAdapter(imgViewList);
		vp.setAdapter(adapter);
		vp.setCurrentItem(getIntent().getExtras().getInt("item") );
		
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Closing the popup when a drag starts keeps it from staying over a different
				// image.
				if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					closePopWin();
				}
			}
		});
		
	}

	public void popMend(final ImageView imageView) {

		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.poplayout, null);

		TextView text = (TextView) layout.findViewById(R.id.text);
		TextView send = (TextView) layout.findViewById(R.id.send);
		
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
			}
		});
		text.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	try {
		    		// The saved bitmap is the view as drawn, at view size and scaled to fit, not
		    		// the original downloaded file.
		    		imageView.buildDrawingCache();
		    		saveImageToGallery(getApplicationContext(), imageView.getDrawingCache());
					// The popup closes and the success toast shows only if the save did not throw;
					// any exception leads to the failure toast instead.
					closePopWin();
					toast("保存成功", getApplicationContext());
				} catch (Exception e) {
					toast("保存失败,请重新保存", getApplicationContext());
				}
				
	            
			}
		});

		// The popup spans the full width and wraps its height.
		menu = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// Touches outside the popup dismiss it.
		menu.setOutsideTouchable(true);
	}

	/**
	 * menu is null until the first long press, and it may already be hidden.
	 */
	private void closePopWin() {
		if (menu != null && menu.isShowing()) {
			menu.dismiss();
		}
	}

	/**
	 * Writes bmp as a quality-100 JPEG named "<millis>.jpg" into "thisqcxx" under external
	 * storage. It then registers the file with the media store and the scanner. A failed write
	 * is thrown to the caller.
	 */
	public void saveImageToGallery(Context context, Bitmap bmp) throws IOException {  
		  
        File appDir = new File(Environment.getExternalStorageDirectory(), "thisqcxx");  
        if (!appDir.exists()) {  
            appDir.mkdir();  
        }  
        // The millisecond timestamp gives each save its own file name.
        String fileName = System.currentTimeMillis() + ".jpg";  
        File file = new File(appDir, fileName);  
        try {  
            FileOutputStream fos = new FileOutputStream(file);  
  
            // Quality 100 is the highest JPEG quality.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);  
            fos.flush();  
            fos.close();  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
            throw e;  
        } catch (IOException e) {  
            e.printStackTrace();  
            throw e;  
        }  
        // Failures from this block are only logged, so a failed registration still reaches the
        // caller's success path.
        try {  
            MediaStore.Images.Media.insertImage(context.getContentResolver(),  
                    file.getAbsolutePath(), fileName, null);  
            MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        }   
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file)));  
    }  
}
