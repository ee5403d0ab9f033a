/*
 * Draws a list of Pickers around the view's centre and lets a vertical drag move the selection.
 * Touch events feed drag, which adds the finger's movement to offset. Each time offset passes half
 * a row, drag moves selected by one row and takes a row off offset. onDraw places every row from
 * selected and offset, so the two always change together.
 */
package net.dorlevik.cabpassenger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.dorlevik.cabpassenger.vo.Pickers;

/**
 * A scrolling list with the chosen row in the middle. Dragging up by one row height chooses the
 * next row, dragging down the one before; the listener hears the row chosen when the finger lifts.
 */
public class PickerScrollView extends View {

	public interface onSelectListener {
		void onSelect(Pickers pickers);
	}

	private final List<Pickers> data = new ArrayList<Pickers>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float rowHeight;
	private int selected;
	private float offset;
	private float lastY;
	private onSelectListener listener;

	public PickerScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Rows are 40 dp tall, converted to pixels once with the screen density.
		rowHeight = 40 * context.getResources().getDisplayMetrics().density;
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnSelectListener(onSelectListener listener) {
		this.listener = listener;
	}

	public void setData(List<Pickers> list) {
		data.clear();
		data.addAll(list);
		// Keeps the old choice if it still fits: selected 7 with a three-row list becomes 2, and
		// an empty list gives 0.
		selected = Math.min(selected, Math.max(0, data.size() - 1));
		invalidate();
	}

	public void setSelected(int index) {
		selected = Math.max(0, Math.min(index, data.size() - 1));
		offset = 0;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			drag(event.getY());
			break;
		case MotionEvent.ACTION_UP:
			drag(event.getY());
			offset = 0;
			invalidate();
			if (listener != null && !data.isEmpty()) {
				listener.onSelect(data.get(selected));
			}
			break;
		default:
			break;
		}
		// Returning true claims the gesture, so the view also gets the move and up events.
		return true;
	}

	private void drag(float y) {
		offset += y - lastY;
		lastY = y;
		// Example with 120 px rows: a 70 px drag down gives offset 70, which is past 60, so
		// selected drops by one and offset becomes -50. At the first or last row the loop stops,
		// and offset keeps growing until the finger lifts.
		while (offset > rowHeight / 2 && selected > 0) {
			selected--;
			offset -= rowHeight;
		}
		while (offset < -rowHeight / 2 && selected < data.size() - 1) {
			selected++;
			offset += rowHeight;
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		for (int i = 0; i < data.size(); i++) {
			float y = centerY + (i - selected) * rowHeight + offset;
			if (y < -rowHeight || y > getHeight() + rowHeight) {
				continue;
			}
			boolean chosen = i == selected;
			paint.setColor(chosen ? Color.rgb(0x1E, 0x88, 0xE5) : Color.GRAY);
			paint.setTextSize(rowHeight * (chosen ? 0.5f : 0.4f));
			canvas.drawText(data.get(i).getShowConetnt(), getWidth() / 2f, y + paint.getTextSize() / 3, paint);
		}
	}
}
