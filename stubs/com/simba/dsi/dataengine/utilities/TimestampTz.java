// Stand-in for the driver SDK (not the real SDK): a timestamp that keeps the calendar it was made
// with.
package com.simba.dsi.dataengine.utilities;

import java.sql.Timestamp;
import java.util.Calendar;

public class TimestampTz extends Timestamp {

    private final Calendar m_calendar;

    public TimestampTz(long millis, Calendar calendar) {
        super(millis);
        m_calendar = calendar;
    }

    public Calendar getCalendar() {
        return m_calendar;
    }
}
