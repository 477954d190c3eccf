/*
 * Unit tests for the expression evaluator. calc builds an RPNExpr against the running
 * MainActivity, hands it the activity's environment, prepares it and returns its value. error runs
 * calc and returns the RuntimeException's message, and fails the test when none is thrown. The
 * first two tests start a bare app through AppHost; the third installs a small app and checks that
 * expressions in its actions see its variables.
 */
package com.lannelix.expr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lannelix.lannelix.AppHost;
import com.lannelix.lannelix.LannelixUtils;
import com.lannelix.lannelix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ExpressionTest {
    private MainActivity activity;

    /**
     * The result comes back as an Object and assertEquals compares with equals, so its type
     * matters: an Integer 3 does not equal a Double 3.0.
     */
    private Object calc(String expression) {
        RPNExpr expr = new RPNExpr(activity, expression);
        expr.Environment = activity.environment;
        expr.Prepare();
        return expr.GetValue();
    }

    /**
     * fail throws an AssertionError outside the try, so it is not caught here, and the return null
     * after it is never reached.
     */
    private String error(String expression) {
        try {
            calc(expression);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        fail(expression);
        return null;
    }

    @Test
    public void arithmeticAndComparisons() {
        // The activity field is set again in each test, so every test evaluates against a new app.
        activity = AppHost.start();
        assertEquals(7.0, calc("1+2*3"));
        assertEquals(9.0, calc("(1+2)*3"));
        // Subtraction groups from the left: (10-4)-3 gives 3, where grouping from the right would
        // give 9.
        assertEquals(3.0, calc("10-4-3"));
        assertEquals(-3.0, calc("-5+2"));
        // Plain / keeps the fraction; only /= truncates.
        assertEquals(3.5, calc("7/2"));
        // /= and %= as the DIV and MOD functions: each operand truncated to an integer
        assertEquals(3, calc("7.9 /= 2.5"));
        // 7 %= 3 gives the Integer 1, the remainder of 7 divided by 3.
        assertEquals(1, calc("7 %= 3"));
        assertEquals(true, calc("10 > 9"));
        assertEquals(false, calc("2 >= 3"));
        // Numbers compare by value, so 3 and 3.0 are equal.
        assertEquals(true, calc("3 = 3.0"));
        assertEquals(true, calc("('a' <> 'b') AND NOT (1 = 2)"));
        assertEquals(true, calc("(1 < 2) OR (2 < 1)"));
        // a minus right after another operator is unary
        assertEquals(true, calc("3 > -1"));
        assertEquals(-6.0, calc("2 * -3"));
        assertEquals(8.0, calc("5 - -3"));
        // text left after a complete expression is an error
        assertEquals("Unexpected token >)< in expression >(1+2))< at position 6.", error("(1+2))"));
        // Two numbers with no operator between them leave the second as an unexpected token.
        assertTrue(error("1 2").startsWith("Unexpected token >2<"));
    }

    @Test
    public void functionsAndTheirParameterTypes() {
        activity = AppHost.start();
        // + on two strings joins them.
        assertEquals("ABcd", calc("UPPER('ab') + LOWER('CD')"));
        // Parameters are separated by ';'. COPY starts at 1-based position 2 and takes 3
        // characters.
        assertEquals("bcd", calc("COPY('abcdef';2;3)"));
        assertEquals(3, calc("LEN('abc')"));
        assertEquals("O''Brien", calc("SQLENCODE('O''Brien')"));
        // A whole-number string converts to an Integer, while '12.5' gives a Double, so adding 1
        // gives 13.5.
        assertEquals(12, calc("STRTONUM('12')"));
        assertEquals(13.5, calc("STRTONUM('12.5') + 1"));
        assertEquals(true, calc("ISNUM('12')"));
        assertEquals(false, calc("ISNUM('1x')"));
        assertEquals(true, calc("ISDATE('05.03.2024')"));
        // A day that does not exist, the 30th of February, is not a date.
        assertEquals(false, calc("ISDATE('2024-02-30')"));
        // GregorianCalendar months count from 0, so 2 is March, in the local time zone.
        assertEquals(new GregorianCalendar(2024, 2, 5, 14, 30).getTime(), calc("STRTODATE('2024-03-05 14:30:00')"));
        // Adding two days passes the leap day into the next month. DATETOSTR writes the result as
        // dd.MM.yyyy.
        assertEquals("01.03.2024", calc("DATETOSTR(INCDATE('2024-02-28';2))"));
        Calendar today = new GregorianCalendar();
        // DATE() is today at midnight local time.
        assertEquals(new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).getTime(),
                calc("DATE()"));
        assertEquals("Parameter 1 should be of type Number. Value of parameter is x.", error("ABS('x')"));
        assertTrue(error("DATETOSTR('abc')").startsWith("Parameter 1 should be of type DateTime."));
        // DIFFTIME returns a Long count of seconds: 30 minutes gives 1800.
        assertEquals(1800L, calc("DIFFTIME('2024-03-05 14:30:00';'2024-03-05 14:00:00')"));
        assertEquals(30000000.45, calc("ROUND(30000000.456)"));
        assertEquals(0.29, calc("ROUND(0.29)"));
        // ROUNDTO with -2 keeps two decimals. With 2, as in the next line, it rounds to hundreds:
        // 1234 becomes 1200.0.
        assertEquals(30000000.45, calc("ROUNDTO(30000000.456;-2)"));
        assertEquals(1200.0, calc("ROUNDTO(1234;2)"));
        assertEquals("0", calc("CHECKSUM('91';'kappahl')"));
        TimeZone zone = TimeZone.getDefault();
        // The zone is pinned so that the two days span its spring clock change, a 23-hour day, and
        // DIFFDATE must still count one day. The finally restores the default zone for the tests
        // after this one.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            assertEquals(1L, calc("DIFFDATE('2024-04-01';'2024-03-31')"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void installedAppComparesAndCalculatesWithItsVariables() throws Exception {
        // LastError is cleared first, so the NoError action starts from an empty value.
        LannelixUtils.resetLastError();
        // n is 4 and s is 'abc'. n*2 is 8, which is greater than 7, and the search finds no rows,
        // so the compare leads to Yes.
        MainActivity a = AppHost.install("variables begin\nn|4\ns|abc\nr|\nd|\ne|\nvariables end\nactions begin\n"
                + "Main|Screen|$04000\n"
                + "Cmp|Compare|$01671|$0168(n * 2 > 7) AND (s = 'abc') AND (Find.NumOfRows = 0)|$0055Yes|$0056No\nNo|Hold\n"
                + "Yes|Operation|$01671|$0168n * 2 + STRTONUM('0.5')|$0029r\n"
                + "When|Operation|$01671|$0168STRTODATE('2024-03-05 14:30:00')|$0029d\n"
                + "NoError|Operation|$01671|$0168LastError + '+'|$0029e\nEnd|Hold\nFind|Search|$0071None\nactions end\n");
        // 4*2 plus 0.5 gives 8.5, which shows that Yes ran and not the No hold.
        assertEquals("8.5", a.mainPanel.getActionValue("r"));
        // A date result is stored back as text in the yyyy-MM-dd HH:mm:ss form.
        assertEquals("2024-03-05 14:30:00", a.mainPanel.getActionValue("d"));
        // a special name that is still empty is known
        assertEquals("+", a.mainPanel.getActionValue("e"));
        // A name that is neither a variable nor an action makes CalcExpression throw, and the
        // message names both the identifier and the expression.
        try {
            a.mainPanel.CalcExpression("nosuch + 1");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unknown ident >nosuch< in expression >nosuch + 1<.", e.getMessage());
        }
    }
}
