/*
 * Checks that a cron-like spec expands into a sorted array of seconds of the day, that the wait
 * for the next firing is counted from a clock shifted to a chosen time and wraps past midnight,
 * and that malformed specs throw DataException.
 */
package fenrevel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CronScheduleTest {

    /** A schedule whose server clock reads the given second of the day. */
    static CronSchedule at(String spec, long secondOfDay) throws Exception {
        // The offset is the wanted second minus the clock's current second of the day, so clock
        // plus offset reads secondOfDay: for 30610 wanted at a clock of 1000, the offset is 29610.
        return new CronSchedule(spec, secondOfDay - System.currentTimeMillis() / 1000 % 86400);
    }

    @Test
    void firesAtTheListedSecondsMinutesAndHours() throws Exception {
        long h8 = 8 * 3600 + 30 * 60, h9 = 9 * 3600 + 30 * 60;
        assertArrayEquals(new long[] {h8, h8 + 20, h8 + 40, h9, h9 + 20, h9 + 40},
                new CronSchedule("*/20 30 8-9", 0).schedule);
        // Three fields are second, minute and hour; two are minute and hour, so "0,30 0,1" gives
        // 0:00, 0:30, 1:00 and 1:30, and "10-30/10 0" steps minutes 10 to 30 by 10.
        assertArrayEquals(new long[] {0, 1800, 3600, 5400}, new CronSchedule("0,30 0,1", 0).schedule);
        assertArrayEquals(new long[] {600, 1200, 1800}, new CronSchedule("10-30/10 0", 0).schedule);
    }

    @Test
    void sleepsUntilTheNextMomentAndWrapsToTomorrow() throws Exception {
        long wait = at("*/20 30 8-9", 8 * 3600 + 30 * 60 + 10).timeUntilNext();
        // Either value passes, since the clock may cross a second between building the schedule
        // and asking it.
        assertTrue(wait == 10 || wait == 9, "waits " + wait);
        wait = at("*/20 30 8-9", 9 * 3600 + 30 * 60 + 50).timeUntilNext();
        // After 9:30:40 the next firing is 8:30:00 tomorrow: 86400 minus the 3650 seconds from
        // 8:30:00 to 9:30:50.
        assertTrue(wait == 86400 - 3650 || wait == 86400 - 3651, "waits " + wait);
    }

    @Test
    void rejectsABadSchedule() {
        // 60 is past the last minute, a single field is too few, and "x" is not a number.
        assertThrows(DataException.class, () -> new CronSchedule("60 *", 0));
        assertThrows(DataException.class, () -> new CronSchedule("5", 0));
        assertThrows(DataException.class, () -> new CronSchedule("x 1", 0));
    }
}
