/*
 * Tests the Circle progress widget in each of its four types, then the Device helpers for drawer
 * sizes, SHA-256 hashing and reading files from the client folder. The widget is inflated from the
 * task row layout and judged only by the text and visibility of its child TextViews, read through
 * text().
 */
package com.htc.ptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.htc.ptg.htc.Utils.Device;
import com.htc.ptg.htc.widget.Circle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** The progress circle's four types and the device helpers. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Inflated from the real row layout so that the Circle's child TextViews exist; the type is
     * set before any values.
     */
    private Circle circle(Circle.CircleType type) {
        View row = LayoutInflater.from(app).inflate(R.layout.tasks_layout_listitem_htc, null);
        Circle circle = (Circle) row.findViewById(R.id.percentage);
        circle.setType(type);
        return circle;
    }

    /**
     * Hidden rows read as "(hidden)", so one comparison checks both visibility and text.
     */
    private static String text(Circle circle, int id) {
        TextView tv = (TextView) circle.findViewById(id);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "(hidden)";
    }

    @Test
    public void percentageShowsPercentOnlyAndIgnoresOutOfRange() {
        Circle circle = circle(Circle.CircleType.Percentage);
        circle.setPercentage(42);
        // 101 is out of range, and the expected "42" shows it is ignored, not clamped.
        circle.setPercentage(101);
        assertEquals("42", text(circle, R.id.textPercentage1));
        assertEquals("(hidden)", text(circle, R.id.textRow1));
    }

    @Test
    public void countWrapsAtBaseAndShortensThousands() {
        Circle circle = circle(Circle.CircleType.Count);
        // With base 10, the second row shows 23 mod 10 = 3 over the base.
        circle.setCount(23, 10);
        assertEquals("23", text(circle, R.id.textRow1));
        assertEquals("3/10", text(circle, R.id.textRow2));
        // 1999 is expected as "1k", so thousands are truncated, not rounded.
        circle.setCount(1999, 10);
        assertEquals("1k", text(circle, R.id.textRow1));
        assertEquals("(hidden)", text(circle, R.id.textPercentage1));
        // A base of 0 must not break drawing or replace the second row, which still shows 1999 mod
        // 10 = 9 over 10.
        circle.setCount(5, 0);
        circle.draw(new Canvas(Bitmap.createBitmap(56, 56, Bitmap.Config.ARGB_8888)));
        assertEquals("9/10", text(circle, R.id.textRow2));
    }

    @Test
    public void countPercentageShowsCountAndPercent() {
        Circle circle = circle(Circle.CircleType.Count_Percentage);
        circle.setCount(7, 10);
        circle.setPercentage(30);
        circle.setUnit("tasks");
        assertEquals("7", text(circle, R.id.textRow1));
        assertEquals("tasks", text(circle, R.id.textRow2));
        assertEquals("30%", text(circle, R.id.textRow3));
    }

    @Test
    public void timeShowsDaysAndTimeOfDay() {
        Circle circle = circle(Circle.CircleType.Time);
        // 90000000 ms is 25 hours, so with 5 minutes more this is 1 day and 01:05.
        circle.setTime(90000000L + 5 * 60000L);
        assertEquals("1", text(circle, R.id.textRow1));
        assertEquals("01:05/24:00", text(circle, R.id.textRow3));
        // A negative time is ignored, and the day count stays 1.
        circle.setTime(-1);
        assertEquals("1", text(circle, R.id.textRow1));
    }

    @Test
    public void drawerSizesFollowTheShorterSide() {
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        // Sizes follow the shorter side and are truncated: a shorter side of 480 gives 384 and 19.
        int shorter = Math.min(dm.widthPixels, dm.heightPixels);
        assertEquals((int) (0.8 * shorter), Device.getDrawerWidth());
        assertEquals((int) (0.04 * shorter), Device.getDrawerShadowWidth());
    }

    @Test
    public void computeHashIsSha256Hex() {
        // The SHA-256 of "abc" as 64 lower-case hex digits; null input gives null, not an
        // exception.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Device.computeHash("abc"));
        assertNull(Device.computeHash(null));
    }

    @Test
    public void clientFileStreamReadsTheClientFolder() throws Exception {
        AppHost.client(null);
        AppHost.write("client_state.xml", "<client_state/>");
        // The file is read back from the folder the client was set up in; a missing file gives
        // null rather than an exception.
        try (InputStream in = Device.getInputStreamFromFile("client_state.xml")) {
            assertEquals("<client_state/>", new String(in.readAllBytes()));
        }
        assertNull(Device.getInputStreamFromFile("missing.xml"));
    }
}
