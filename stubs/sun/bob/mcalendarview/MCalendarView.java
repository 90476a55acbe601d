// Stand-in for the MCalendarView library, written for this app: a month grid (today's month at first;
// tapping the left or right end of the title row shows the previous or next month) with the marked
// dates drawn in their mark style. Tapping a day tells the OnDateClickListener.
package sun.bob.mcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import sun.bob.mcalendarview.listeners.OnDateClickListener;
import sun.bob.mcalendarview.vo.DateData;

public class MCalendarView extends View {
    // title, weekday names, six weeks
    private static final int ROWS = 8;
    private static final String[] WEEKDAYS = {"S", "M", "T", "W", "T", "F", "S"};

    private final List<DateData> markedDates = new ArrayList<>();
    private final Calendar month = Calendar.getInstance();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnDateClickListener onDateClickListener;

    public MCalendarView(Context context) {
        this(context, null);
    }

    public MCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        month.set(Calendar.DAY_OF_MONTH, 1);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
    }

    public void setOnDateClickListener(OnDateClickListener listener) {
        onDateClickListener = listener;
    }

    public void markDate(DateData date) {
        markedDates.add(date);
        invalidate();
    }

    /** The marked dates, in the order they were marked. */
    public List<DateData> getMarkedDates() {
        return markedDates;
    }

    /** Clicks a date as a tap on its day does (also for tests). */
    public void performDateClick(DateData date) {
        if (onDateClickListener != null) {
            onDateClickListener.onDateClick(this, date);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (7 * 48 * getResources().getDisplayMetrics().density), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(width * ROWS / 7, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        float cellHeight = getHeight() / (float) ROWS;
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2;

        String title = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime());
        canvas.drawText("<", cellWidth / 2, cellHeight / 2 - textOffset, textPaint);
        canvas.drawText(title, getWidth() / 2f, cellHeight / 2 - textOffset, textPaint);
        canvas.drawText(">", getWidth() - cellWidth / 2, cellHeight / 2 - textOffset, textPaint);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(WEEKDAYS[i], (i + 0.5f) * cellWidth, 1.5f * cellHeight - textOffset, textPaint);
        }

        int firstColumn = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            int cell = firstColumn + day - 1;
            float x = (cell % 7 + 0.5f) * cellWidth;
            float y = (cell / 7 + 2.5f) * cellHeight;
            MarkStyle style = markStyleOf(day);
            if (style != null) {
                markPaint.setColor(style.getColor());
                if (style.getStyle() == 1) {
                    canvas.drawCircle(x, y, Math.min(cellWidth, cellHeight) * 0.4f, markPaint);
                } else {
                    canvas.drawCircle(x, y + cellHeight * 0.35f, Math.min(cellWidth, cellHeight) * 0.06f, markPaint);
                }
            }
            canvas.drawText(String.valueOf(day), x, y - textOffset, textPaint);
        }
    }

    private MarkStyle markStyleOf(int day) {
        MarkStyle style = null;
        for (DateData date : markedDates) {
            if (date.getYear() == month.get(Calendar.YEAR) && date.getMonth() == month.get(Calendar.MONTH) + 1
                    && date.getDay() == day) {
                style = date.getMarkStyle() != null ? date.getMarkStyle() : new MarkStyle(1, Color.LTGRAY);
            }
        }
        return style;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        int column = (int) (event.getX() / (getWidth() / 7f));
        int row = (int) (event.getY() / (getHeight() / (float) ROWS));
        if (row == 0 && (column == 0 || column == 6)) {
            month.add(Calendar.MONTH, column == 0 ? -1 : 1);
            invalidate();
        } else if (row >= 2) {
            int day = (row - 2) * 7 + column - (month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY) + 1;
            if (day >= 1 && day <= month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
                performDateClick(new DateData(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, day));
            }
        }
        return true;
    }
}
