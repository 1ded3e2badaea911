/*
 * Checks format on milliseconds: seconds are truncated (5999 gives 0:05), and minutes never roll
 * into hours (3661000 gives 61:01).
 */
package com.mivorio.dev127586.app1066667;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMillisecondsAsMinutesAndTwoDigitSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:05", TimeFormatter.format(5999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("61:01", TimeFormatter.format(3661000));
    }
}
