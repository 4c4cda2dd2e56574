/*
 * Produces a one-digit arithmetic captcha image; the constructor sets the size, resets the color
 * list and draws at once. createBitmap paints a gradient background, picks two digits from 1 to 9
 * and an operator, and stores the result as answer. It then draws the three characters at random
 * offsets with a second gradient, so each captcha uses four of the nine colors.
 */
package net.melsatro.sdk.ui.captcha;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Random;

public class MathCaptcha extends Captcha {
    protected Mode mode;

    /**
     * PLUS_MINUS draws the operator from 0 and 1 only; PLUS_MINUS_MULTIPLY also allows 2.
     */
    public static enum Mode {PLUS_MINUS, PLUS_MINUS_MULTIPLY}

    public MathCaptcha(int width, int height, Mode mode) {
        this.height = height;
        setWidth(width);
        this.mode = mode;
        // Reset before createBitmap, which calls randomColor four times.
        usedColors = new ArrayList<>();
        bitmap = createBitmap();
    }

    // returns the symbol for the math operator
    public static char operatorSymbol(final Integer operator) {
        // The operator indices match the answer switch in createBitmap; any other value renders as
        // '+'.
        char symbol = '+';
        switch (operator) {
            case 1:
                symbol = '-';
                break;
            case 2:
                symbol = '*';
                break;
        }
        return symbol;
    }

    @Override
    protected Bitmap createBitmap() {
        //paint background of picture
        Shader shader = new LinearGradient(0, 0, getWidth() / 2, height / 2,
                randomColor(), randomColor(), Shader.TileMode.MIRROR);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setShader(shader);
        // A height of 0 or less makes Bitmap.createBitmap throw; width has already been clamped by
        // setWidth.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawRect(0, 0, getWidth(), height, paint);

        shader = new LinearGradient(0, 0, getWidth() / 2, height / 2,
                randomColor(), randomColor(), Shader.TileMode.CLAMP);
        paint = new Paint();
        paint.setDither(true);
        paint.setShader(shader);
        // Text size follows the aspect ratio: a 300x100 captcha gets 300*20/100 = 60px.
        paint.setTextSize(getWidth() * 20f / height);

        // The generator is seeded with the clock, so two captchas built in the same millisecond
        // get the same digits and operator.
        Random r = new Random(System.currentTimeMillis());
        Integer digit1 = r.nextInt(9) + 1,
                digit2 = r.nextInt(9) + 1,
                operator = r.nextInt(mode == Mode.PLUS_MINUS_MULTIPLY ? 3 : 2),
                first = null,
                second = null;

        // the first operand is never smaller than the second
        if (digit1 < digit2) {
            first = digit2;
            second = digit1;
        } else {
            first = digit1;
            second = digit2;
        }
        // Example: digits 3 and 7 with operator 1 give first=7, second=3 and answer "4", so
        // subtraction never goes negative.
        switch (operator) {
            case 0:
                answer = "" + (first + second);
                break;
            case 1:
                answer = "" + (first - second);
                break;
            case 2:
                answer = "" + (first * second);
                break;
        }

        // Both operands are single digits from 1 to 9, so the first char is the whole number.
        char[] chars = {String.valueOf(first).toCharArray()[0],
                operatorSymbol(operator),
                String.valueOf(second).toCharArray()[0]};
        for (int i = 0; i < chars.length; i++) {
            // textX adds 30 to 94px per character, starting from the field's value of 0 on a new
            // instance, so the last character lands between 90 and 282px. textY is an independent
            // baseline from 50 to 99px.
            textX += (Math.abs(r.nextInt()) % 65) + 30;
            textY = (Math.abs(r.nextInt()) % 50) + 50;
            canvas = new Canvas(bitmap);

            // Only the digits get a skew, between -1 and 1; the operator is drawn upright, and the
            // skew is reset after every character.
            if (i != 1)
                paint.setTextSkewX(r.nextFloat() - r.nextFloat());
            canvas.drawText(chars, i, 1, textX, textY, paint);

            paint.setTextSkewX(0);
        }

        return bitmap;
    }
}
