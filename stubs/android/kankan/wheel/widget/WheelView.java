package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Stand-in for the android-wheel library's WheelView (not served by Maven Central): a small
 * wheel that draws its visible items with the current one in the middle, moves one item per item
 * height dragged, and tells its listeners when the current item changes.
 */
public class WheelView extends View {
	private ArrayWheelAdapter<?> adapter;
	private List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();
	private int currentItem = 0;
	private int visibleItems = 5;
	private boolean cyclic = false;
	/** 手指拖动、还不够一项的距离 */
	private float offset = 0;
	private float lastY;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WheelView(Context context) {
		super(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	/**
	 * Accepts only ArrayWheelAdapter, whereas the library takes any WheelViewAdapter.
	 */
	public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter) {
		adapter = viewAdapter;
		// 新的列表更短时（如 31 日换到 2 月），停在最后一项
		if (currentItem >= adapter.getItemsCount()) {
			setCurrentItem(adapter.getItemsCount() - 1);
		}
		invalidate();
	}

	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (cyclic) {
			index = (index % count + count) % count;
		} else if (index < 0 || index >= count) {
			return;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : listeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean isCyclic) {
		cyclic = isCyclic;
		invalidate();
	}

	private float itemHeight() {
		return getHeight() > 0 ? (float) getHeight() / visibleItems : 40 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (visibleItems * 40 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		float h = itemHeight();
		float center = getHeight() / 2f;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(h * 0.45f);
		int count = adapter.getItemsCount();
		for (int i = -visibleItems / 2 - 1; i <= visibleItems / 2 + 1; i++) {
			int index = currentItem + i;
			if (cyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			float y = center + i * h + offset;
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// Draws item text only; the library's wheel draws the adapter's item views.
			canvas.drawText(adapter.getItemText(index).toString(), getWidth() / 2f,
					y - (paint.descent() + paint.ascent()) / 2, paint);
		}
		// 当前项上下两条线
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(0, center - h / 2, getWidth(), center - h / 2, paint);
		canvas.drawLine(0, center + h / 2, getWidth(), center + h / 2, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			float h = itemHeight();
			// 向下拖看前面的项，向上拖看后面的项
			while (offset >= h / 2) {
				offset -= h;
				setCurrentItem(currentItem - 1);
			}
			while (offset <= -h / 2) {
				offset += h;
				setCurrentItem(currentItem + 1);
			}
			invalidate();
			break;
		// Release or cancel snaps back to the current item with no fling, unlike the library,
		// which keeps scrolling after a flick.
		default:
			offset = 0;
			invalidate();
			break;
		}
		return true;
	}
}
