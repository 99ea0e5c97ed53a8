package tv.mejor.mejortv.Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StaticMethodsTest {

    private final long now = System.currentTimeMillis() / 1000;

    private String at(long offset) {
        return String.valueOf(now + offset);
    }

    @Test
    public void programIsCurrentOnlyBetweenStartAndStopAndEndedOnlyAfterStop() {
        assertTrue(StaticMethods.itIsCurrentTimeProgram(at(-10), at(10)));
        assertFalse(StaticMethods.itIsCurrentTimeProgram(at(10), at(20)));
        assertFalse(StaticMethods.itIsCurrentTimeProgram(at(-20), at(-10)));
        assertTrue(StaticMethods.itIsLowestTimeProgram(at(-10)));
        assertFalse(StaticMethods.itIsLowestTimeProgram(at(10)));
    }

    @Test
    public void durationIsInSecondsAndPercentStaysBetweenZeroAndOne() {
        assertEquals(3600, StaticMethods.getDurationVideo("1000", "4600"));
        assertEquals(0.5f, StaticMethods.getPercentProgramm(at(-100), at(100)), 0.02f);
        assertEquals(0f, StaticMethods.getPercentProgramm(at(100), at(200)), 0f);
        assertEquals(1f, StaticMethods.getPercentProgramm(at(-200), at(-100)), 0f);
    }
}
