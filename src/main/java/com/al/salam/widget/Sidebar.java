/*
 * Draws a fixed column of 27 index labels, "#" and then A to Z, each in an equal band of the
 * view's height, and maps a touch's y coordinate to one band to jump the attached ListView.
 * setListView must be called first, and the list's adapter must implement SectionIndexer with
 * section objects equal to these label strings. Otherwise a touch only shades the background.
 */
package com.al.salam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.al.salam.utils.WindowUtils;

/**
 * The letter index beside a contact list. Touching or sliding over a letter scrolls the list to
 * the first contact under that header letter, taken from the list adapter's SectionIndexer.
 */
public class Sidebar extends View {

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H",
			"I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X",
			"Y", "Z" };

	private Paint mPaint;
	private ListView mListView;

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(WindowUtils.sp2px(context, 12));
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float height = (float) getHeight() / LETTERS.length;
		float x = getWidth() / 2f;
		// Centers each label in its band: ascent is negative, so (height - ascent - descent) / 2
		// puts the glyph's middle at the band's middle. For example, a 40px band with ascent -11
		// and descent 3 gives a baseline of 24.
		float baseline = (height - mPaint.ascent() - mPaint.descent()) / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			canvas.drawText(LETTERS[i], x, height * i + baseline, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A translucent black tint marks the bar as pressed until the finger lifts or the
			// gesture is cancelled.
			setBackgroundColor(0x33000000);
			scrollToLetter(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			scrollToLetter(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void scrollToLetter(float y) {
		if (mListView == null || getHeight() == 0) {
			return;
		}
		// Scales y into a band number. On a 540px-tall bar, y=100 gives 100/540*27 = 5.0, so index
		// 5, which is "E". The clamp below keeps a y above or below the view, which can happen
		// while sliding, inside 0..26.
		int index = (int) (y / getHeight() * LETTERS.length);
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		ListAdapter adapter = mListView.getAdapter();
		if (!(adapter instanceof SectionIndexer)) {
			return;
		}
		SectionIndexer indexer = (SectionIndexer) adapter;
		Object[] sections = indexer.getSections();
		// Sections are compared by equals with the label, so a letter with no matching section
		// leaves the list where it is.
		for (int i = 0; i < sections.length; i++) {
			if (LETTERS[index].equals(sections[i])) {
				mListView.setSelection(indexer.getPositionForSection(i));
				return;
			}
		}
	}
}
