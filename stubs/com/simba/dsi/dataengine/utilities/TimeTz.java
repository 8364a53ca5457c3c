// Stand-in for the driver SDK (not the real SDK): a time that keeps the calendar it was made with.
package com.simba.dsi.dataengine.utilities;

import java.sql.Time;
import java.util.Calendar;

public class TimeTz extends Time {

    private final Calendar m_calendar;

    public TimeTz(long millis, Calendar calendar) {
        super(millis);
        m_calendar = calendar;
    }

    public Calendar getCalendar() {
        return m_calendar;
    }
}
