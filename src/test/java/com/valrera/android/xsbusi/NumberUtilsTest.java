/*
 * Checks the NumberUtils helpers. Grouping and rounding of amounts depend on the QUIZ_COUNTRY
 * preference, so the first test switches the country between assertions. The second test covers
 * rounding, flooring, safe integer parsing, calendar-day comparison and the rapid-call guard.
 */
package com.valrera.android.xsbusi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

import sdk.core.store.PrefStore;
import sdk.core.util.NumberUtils;

public class NumberUtilsTest extends SdkTestBase {

    /** Amounts are grouped and rounded by the country's rules. */
    @Test
    public void amountsFollowTheCountry() {
        // Before this test writes a country, "1234567.8" comes back unchanged and 12.75 keeps its
        // decimals. Under country "1" the fraction is dropped and groups are split by dots. Under
        // "11" they are split by commas.
        assertEquals("1234567.8", NumberUtils.formatThousands("1234567.8"));
        assertEquals("12.75", NumberUtils.formatAmount("12.75"));
        PrefStore.putString("QUIZ_COUNTRY", "1");
        assertEquals("1.234.567", NumberUtils.formatThousands("1234567.8"));
        PrefStore.putString("QUIZ_COUNTRY", "11");
        assertEquals("1,234,567", NumberUtils.formatThousands("1234567.8"));
        assertEquals("12", NumberUtils.formatAmount("12.75"));
        // Text that is not a number gives "0" instead of throwing.
        assertEquals("0", NumberUtils.formatAmount("x"));
    }

    @Test
    public void helpersRoundParseAndCompare() {
        assertEquals("12.50", NumberUtils.formatMoney(12.5));
        // A fractional value is shown with two decimals, as in 12.5 → "12.50", but a whole value
        // has none, as in 3.0 → "3".
        assertEquals("3", NumberUtils.formatMoney(3.0));
        assertEquals(1.25, NumberUtils.roundTo2(1.25), 0);
        // Flooring rounds toward negative infinity, so -1.5 becomes -2, not -1.
        assertEquals(-2, NumberUtils.floorToInt(-1.5));
        assertEquals("2", NumberUtils.floorToString(2.9));
        assertEquals(7, NumberUtils.parseIntSafe("7"));
        // "7.5" is not an integer string, so parseIntSafe falls back to 0.
        assertEquals(0, NumberUtils.parseIntSafe("7.5"));
        Calendar day = Calendar.getInstance();
        // Starting half an hour after midnight puts early + 23 h on the same calendar day and
        // early + 24 h on the next.
        day.set(2026, Calendar.MARCH, 3, 0, 30);
        long early = day.getTimeInMillis();
        assertTrue(NumberUtils.isSameDay(early, early + 23 * 3600 * 1000L));
        assertFalse(NumberUtils.isSameDay(early, early + 24 * 3600 * 1000L));
        // The first call records the call time, so the immediate second call counts as rapid.
        NumberUtils.isRapidCall();
        assertTrue(NumberUtils.isRapidCall());
    }
}
