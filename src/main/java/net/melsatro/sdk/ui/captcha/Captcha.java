/*
 * Base for image captchas: a subclass draws the bitmap in createBitmap and stores the expected
 * answer, while this class holds the size and text position. randomColor gives distinct colors
 * from a fixed set of nine by recording used indices in a static list, which subclasses must
 * create before drawing.
 */
package net.melsatro.sdk.ui.captcha;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;
import java.util.Random;

public abstract class Captcha {
    protected Bitmap bitmap;
    protected String answer = "";
    protected int textX = 0;
    protected int textY = 0;
    public int height;
    public int width;

    /**
     * Static, so it is shared by all instances; it must be non-null before randomColor runs, and
     * MathCaptcha replaces it for each new instance.
     */
    protected static List<Integer> usedColors;

    /**
     * Each call uses up one of the nine indices. The loop only ends on an index not yet in
     * usedColors, so the list must be reset before a tenth call.
     */
    public static int randomColor() {
        int color = 0, maxColors = 9;
        Random r = new Random();

        do {
            color = Math.abs(r.nextInt(maxColors));
        } while (usedColors.contains(color));
        usedColors.add(color);

        switch (color) {
            case 0:
                color = Color.BLACK;
                break;
            case 1:
                color = Color.BLUE;
                break;
            case 2:
                color = Color.CYAN;
                break;
            case 3:
                color = Color.DKGRAY;
                break;
            case 4:
                color = Color.GRAY;
                break;
            case 5:
                color = Color.GREEN;
                break;
            case 6:
                color = Color.MAGENTA;
                break;
            case 7:
                color = Color.RED;
                break;
            case 8:
                color = Color.YELLOW;
                break;
        }
        return color;
    }

    protected abstract Bitmap createBitmap();

    public void setWidth(int width) {
        // Widths of 0 or less, or 10000 and more, become 300; for example, setWidth(0) stores 300.
        // Height gets no such check.
        if (width <= 0 || width >= 10000) {
            width = 300;
        }
        this.width = width;
    }

    public int getWidth() {
        return width;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getAnswer() {
        return answer;
    }
}
