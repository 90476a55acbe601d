// Stand-in for the MCalendarView library's OnDateClickListener, written for this app: told which date of
// MCalendarView was clicked.
package sun.bob.mcalendarview.listeners;

import android.view.View;

import sun.bob.mcalendarview.vo.DateData;

public interface OnDateClickListener {
    void onDateClick(View view, DateData date);
}
