// Stands in for the com.haibin.calendarview library, which Maven Central does not serve.
package com.haibin.calendarview;

import java.util.Objects;

public class Calendar {
    /**
     * Only the year, month and day are held here, unlike the library's Calendar, which also
     * carries fields such as the lunar date and scheme marks.
     */
    private int year, month, day;

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }

    @Override public boolean equals(Object o) {
        if (!(o instanceof Calendar)) return false;
        Calendar c = (Calendar) o;
        return year == c.year && month == c.month && day == c.day;
    }

    @Override public int hashCode() { return Objects.hash(year, month, day); }
}
