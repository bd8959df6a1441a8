package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The phone book's side index: draws its section letters top to bottom in equal slices.
 */
public class CustomLinearLayout extends LinearLayout {
	private ArrayList sections = new ArrayList();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	/**
	 * One entry per first letter of the column's values, in cursor order: {letter, position of its
	 * first row}. Names not starting with a letter share "#". The cursor's position is kept.
	 */
	public static ArrayList buildSectionIndex(Cursor cursor, String column) {
		ArrayList index = new ArrayList();
		int saved = cursor.getPosition();
		String last = null;
		int columnIndex = cursor.getColumnIndex(column);
		for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
			String value = cursor.getString(columnIndex);
			char first = value == null || value.length() == 0 ? '#' : Character.toUpperCase(value.charAt(0));
			String letter = Character.isLetter(first) ? String.valueOf(first) : "#";
			if (!letter.equals(last)) {
				index.add(new Object[]{letter, Integer.valueOf(cursor.getPosition())});
				last = letter;
			}
		}
		cursor.moveToPosition(saved);
		return index;
	}

	public void setContents(ArrayList sections) {
		this.sections = sections;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (sections.isEmpty()) {
			return;
		}
		float slice = (float) getHeight() / sections.size();
		for (int i = 0; i < sections.size(); i++) {
			canvas.drawText((String) ((Object[]) sections.get(i))[0], getWidth() / 2f,
					slice * i + slice / 2 + paint.getTextSize() / 3, paint);
		}
	}
}
