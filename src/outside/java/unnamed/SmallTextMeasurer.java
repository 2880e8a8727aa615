/*
 * TextMeasurer whose instances each own a TextPaint fixed at text size 10, next to a static
 * ThreadLocal shared by all instances.
 */
package unnamed;

import android.text.TextPaint;

public final class SmallTextMeasurer implements TextMeasurer {
    public static final ThreadLocal threadPaint = new ThreadLocal<>();
    public final TextPaint paint;

    public SmallTextMeasurer() {
        TextPaint textPaint = new TextPaint();
        // Size is in pixels, per TextPaint's setTextSize.
        textPaint.setTextSize(10.0f);
        this.paint = textPaint;
    }
}
