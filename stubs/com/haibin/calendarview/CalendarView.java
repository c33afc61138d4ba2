// Stands in for the com.haibin.calendarview library, which Maven Central does not serve.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class CalendarView extends View {
    public interface OnCalendarMultiSelectListener {
        void onCalendarMultiSelect(Calendar calendar, int curSize, int maxSize);
        void onCalendarMultiSelectOutOfRange(Calendar calendar);
        void onMultiSelectOutOfSize(Calendar calendar, int maxSize);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private final java.util.Calendar today = java.util.Calendar.getInstance();
    private final Set<Calendar> selected = new HashSet<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This listener is only stored and never called, because the view handles no touches. The
     * library calls it when a day is tapped in multi-select mode.
     */
    private OnCalendarMultiSelectListener selectListener;
    private OnMonthChangeListener monthListener;
    private int maxMultiSelectSize;
    // months counted as year * 12 + (month - 1)
    private int shown = index(getCurYear(), getCurMonth()), min = Integer.MIN_VALUE, max = Integer.MAX_VALUE;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private static int index(int year, int month) { return year * 12 + month - 1; }

    public void setOnCalendarMultiSelectListener(OnCalendarMultiSelectListener l) { selectListener = l; }
    public void setOnMonthChangeListener(OnMonthChangeListener l) { monthListener = l; }
    public void setMaxMultiSelectSize(int size) { maxMultiSelectSize = size; }

    public int getCurYear() { return today.get(java.util.Calendar.YEAR); }
    public int getCurMonth() { return today.get(java.util.Calendar.MONTH) + 1; }
    public int getCurDay() { return today.get(java.util.Calendar.DAY_OF_MONTH); }

    /**
     * The two day arguments are ignored, so the range is whole months, and scrolling is limited
     * only by month. The library also limits the range to the given first and last days.
     */
    public void setRange(int minYear, int minMonth, int minDay, int maxYear, int maxMonth, int maxDay) {
        min = index(minYear, minMonth);
        max = index(maxYear, maxMonth);
    }

    public void scrollToCurrent() { show(index(getCurYear(), getCurMonth())); }
    public void scrollToPre() { if (shown - 1 >= min) show(shown - 1); }
    public void scrollToNext() { if (shown + 1 <= max) show(shown + 1); }

    private void show(int month) {
        if (month == shown) return;
        shown = month;
        if (monthListener != null) monthListener.onMonthChange(shown / 12, shown % 12 + 1);
        invalidate();
    }

    public void clearMultiSelect() { selected.clear(); invalidate(); }
    public void putMultiSelect(Calendar... calendars) { selected.addAll(Arrays.asList(calendars)); invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(shown / 12, shown % 12, 1);
        int offset = c.get(java.util.Calendar.DAY_OF_WEEK) - 1, days = c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        float w = getWidth() / 7f, h = getHeight() / 6f, r = Math.min(w, h) * 0.4f;
        paint.setTextSize(r * 0.9f);
        canvas.drawColor(Color.WHITE);
        Calendar day = new Calendar();
        day.setYear(shown / 12);
        day.setMonth(shown % 12 + 1);
        for (int d = 1; d <= days; d++) {
            int cell = offset + d - 1;
            float x = (cell % 7 + 0.5f) * w, y = (cell / 7 + 0.5f) * h;
            day.setDay(d);
            boolean marked = selected.contains(day);
            if (marked) {
                paint.setColor(0xFFFF6A3D);
                canvas.drawCircle(x, y, r, paint);
            }
            paint.setColor(marked ? Color.WHITE : 0xFF333333);
            canvas.drawText(String.valueOf(d), x, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }
}
