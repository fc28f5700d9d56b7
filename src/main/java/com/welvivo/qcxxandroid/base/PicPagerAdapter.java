/*
 * Serves a fixed list of image views as pager pages. Each page's key object is the view itself:
 * instantiateItem adds the view to the container and returns it, and destroyItem removes it.
 */
package com.welvivo.qcxxandroid.base;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Pager over a list of ready-made image views, one page each.
 */
public class PicPagerAdapter extends PagerAdapter {
	private List<ImageView> imgViewList;

	public PicPagerAdapter(List<ImageView> imgViewList) {
		this.imgViewList = imgViewList;
	}

	@Override
	public int getCount() {
		return imgViewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// This holds because instantiateItem returns the very view it adds as the page's key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imgView = imgViewList.get(position);
		container.addView(imgView);
		return imgView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
