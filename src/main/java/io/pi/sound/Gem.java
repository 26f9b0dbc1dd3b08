package io.pi.sound;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * One gem the stick man can collect. It stays in its bar column and rides that bar's top.
 */
public class Gem {
    static final List<Gem> sGems = new ArrayList<>();
    static final Random sRandom = new Random();
    // The column's centre x, as HistogramView passes it to updateGems: column*10+5.
    final int mX;
    // The y it is drawn at, 20 px above its bar's top, once updateGems has given one.
    int mY;
    boolean mOnBar = false;

    Gem(int x) {
        mX = x;
    }

    /**
     * While playing, keeps 3 gems on screen at random bar columns, then draws those that sit on a
     * bar.
     */
    public static void addGemsAndDraw(Canvas canvas, boolean paused) {
        while (!paused && sGems.size() < 3) {
            int column = 1 + sRandom.nextInt(canvas.getWidth() / 10 - 1);
            sGems.add(new Gem(column * 10 + 5));
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);
        Path path = new Path();
        for (Gem gem : sGems) {
            if (gem.mOnBar) {
                path.reset();
                path.moveTo(gem.mX, gem.mY - 14);
                path.lineTo(gem.mX + 10, gem.mY);
                path.lineTo(gem.mX, gem.mY + 14);
                path.lineTo(gem.mX - 10, gem.mY);
                path.close();
                canvas.drawPath(path, paint);
            }
        }
    }

    /**
     * The gem in column x takes the bar's top. The stick man collects it there while playing,
     * which is worth 10.
     */
    public static int updateGems(int x, int barTopY, boolean stickMan, boolean paused) {
        for (Iterator<Gem> it = sGems.iterator(); it.hasNext(); ) {
            Gem gem = it.next();
            if (gem.mX == x) {
                gem.mY = barTopY - 20;
                gem.mOnBar = true;
                if (stickMan && !paused) {
                    it.remove();
                    return 10;
                }
            }
        }
        return 0;
    }
}
