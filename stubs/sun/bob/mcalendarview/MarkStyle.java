// Stand-in for the MCalendarView library's MarkStyle, written for this app: how MCalendarView draws a
// marked date (style 1 = a coloured disc behind the day, other styles = a coloured dot under it).
package sun.bob.mcalendarview;

public class MarkStyle {
    private final int style;
    private final int color;

    public MarkStyle(int style, int color) {
        this.style = style;
        this.color = color;
    }

    public int getStyle() {
        return style;
    }

    public int getColor() {
        return color;
    }
}
