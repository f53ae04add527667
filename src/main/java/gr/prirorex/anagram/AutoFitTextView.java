/*
 * Draws a text string centred on an image button, sized to fit the view on one line or split onto
 * two. A size change, or setText replaying one with the current size, runs fitText to pick the
 * text size and any line break. It then runs layoutText to work out the baseline offset and any
 * horizontal squeeze, and redraws. layoutText relies on the size fitText leaves in the shared
 * paint. onDraw reads text, paint and textOffsetY, drawing the lower line first.
 */
package gr.prirorex.anagram;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

public class AutoFitTextView extends androidx.appcompat.widget.AppCompatImageButton {
    String text = "";
    Paint paint;
    int textOffsetY;
    int viewWidth;
    int viewHeight;

    public AutoFitTextView(Context context) {
        super(context);

        initPaint();
    }

    public void setTextColor(int val)  {
        paint.setColor(val);
        invalidate();
    }

    // Largest text size (capped at 50) that fits in 80% of the view for the given text, one or two lines.
    private float measureTextSize(String txt) {
        paint.setTextSize(50f);
        paint.setTextScaleX(1f);
        Rect r = new Rect();
        float w = 0.0f;
        float h = 0.0f;
        int n = txt.indexOf("\n");
        if(n == -1) {
            paint.getTextBounds(txt, 0, txt.length(), r);
            w = r.right - r.left;
            h = (r.bottom - r.top);
        } else {
            String words1 = txt.substring(0, n);
            paint.getTextBounds(words1, 0, words1.length(), r);
            int w1 = r.right - r.left;
            int h1 = (r.bottom - r.top);

            n++;
            String words2 = txt.substring(n);
            paint.getTextBounds(words2, 0, words2.length(), r);
            int w2 = r.right - r.left;
            int h2 = (r.bottom - r.top);

            w = Math.max(w1, w2);
            h = h1 + h2 + (h1+h2)/5;
        }

        float ch = viewHeight * 0.8f;
        float cw = viewWidth * 0.8f;
        float rw = cw / w * 50f;
        float rh  = ch / h * 50f;
        rw = rw > 50f ? 50f : rw;
        rh = rh > 50f ? 50f : rh;
        return Math.min(rw, rh);
    }

    // Returns the space closest to the middle of the word, or -1 if there is none.
    private int findBreakIndex(String word) {
        // Walks the spaces left to right and stops once the previous space is strictly closer to
        // the middle than the next, so a tie goes to the later one; for "ab cd ef" (middle 4),
        // space 2 is off by 2 and space 5 by 1, so 5 is returned.
        int index = -1;
        while (true) {
            int i = word.indexOf(" ", index + 1);
            if (i < 0)
                return index;

            if (index != -1) {
                int delta1 = index - word.length() / 2;
                if (delta1 < 0) delta1 = -delta1;
                int delta2 = i - word.length() / 2;
                if (delta2 < 0) delta2 = -delta2;
                if (delta1 < delta2)
                    return index;
            }

            index = i;
        }
    }


    private void initPaint() {
        paint = new TextPaint();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
    }

    /**
     * Uses the text size fitText put in the paint, so it must run after it.
     */
    void layoutText() {
        paint.setTextScaleX(1f);
        Rect r = new Rect();

        int width = 0;
        int height = 0;
        int n = text.indexOf("\n");
        if(n == -1) {
            paint.getTextBounds(text, 0, text.length(), r);
            width = r.right - r.left;
            height = r.bottom - r.top;
        } else {
            String words1 = text.substring(0, n);
            paint.getTextBounds(words1, 0, words1.length(), r);
            int w1 = r.right - r.left;
            int h1 = (r.bottom - r.top);

            String words2 = text.substring(n+1);
            paint.getTextBounds(words2, 0, words2.length(), r);
            int w2 = r.right - r.left;
            int h2 = (r.bottom - r.top);

            width = Math.max(w1, w2);
            height = h1 + h2;
        }

        // r still holds the bounds of the last line measured, which is the second line when there
        // are two; onDraw subtracts the offset from viewHeight to get the baseline.
        textOffsetY = (viewHeight-height)/2 + r.bottom;

        float scaleX = (float)(viewWidth - getPaddingLeft() - getPaddingRight()) / width;
        // Only shrinks, and only when the widest line is wider than the space inside the padding;
        // narrower text keeps scale 1.
        if(scaleX < 1) {
            paint.setTextScaleX(scaleX);
        }
    }

    void fitText() {
        // Empty text returns before any size is set, so the paint keeps its previous size.
        if(text.length() == 0)
            return;

        // A break kept from an earlier fit is undone, so each fit starts from the one-line text.
        text = text.replace("\n", " ");
        float size1 = measureTextSize(text);
        int breakIndex = findBreakIndex(text);
        // A space at index 0 is not used, and the two-line form is kept only if it allows a
        // strictly larger size than one line.
        if(breakIndex > 0) {
            String output = text.substring(0, breakIndex) + "\n" + text.substring(breakIndex+1);
            float size2 = measureTextSize(output);
            if(size2 > size1) {
                text = output;
                size1 = size2;
            }
        }

        paint.setTextSize(size1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int x = viewWidth / 2;
        int y = viewHeight - textOffsetY;

        int n = text.indexOf("\n");
        if(n == -1) {
            canvas.drawText(text, x, y, paint);
        } else {
            String words1 = text.substring(0, n);
            String words2 = text.substring(n+1);
            // The second line sits on the computed baseline and the first is drawn above it, moved
            // up by the ascent, which is negative.
            canvas.drawText(words2, x, y, paint);
            paint.descent();
            y += paint.ascent();
            canvas.drawText(words1, x, y, paint);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
        super.onSizeChanged(width, height, oldwidth, oldheight);
        viewWidth = width;
        viewHeight = height;
        // A zero size is still stored, but fitting waits for a later size change or a setText call
        // made at a real size.
        if(width == 0 || height == 0)
            return;
        fitText();
        layoutText();
        invalidate();
    }

    public void setText(CharSequence text2) {
        text = text2.toString();
        // Replays the size handler with the current size, so the new text is fitted, laid out and
        // redrawn at once.
        onSizeChanged( getWidth(), getHeight(), getWidth(), getHeight());
    }
}
