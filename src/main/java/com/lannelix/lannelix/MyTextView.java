package com.lannelix.lannelix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.widget.TextView;

/**
 * A text view that can show an image file or an animated GIF as its background. Any later
 * background or background colour replaces the picture.
 */
public class MyTextView extends TextView {

    public MyTextView(Context context) {
        super(context);
    }

    /**
     * Plays the GIF, fitted into the view with its aspect kept. When it can't be decoded as a
     * movie, its first frame is shown as a still picture.
     */
    public void loadGif(String path) {
        Movie movie = Movie.decodeFile(path);
        if (movie == null || movie.width() == 0 || movie.height() == 0)
            setPicture(new PictureDrawable(BitmapFactory.decodeFile(path), null, false));
        else
            setPicture(new PictureDrawable(null, movie, false));
    }

    /**
     * Shows the image zoomed to fill the view with its aspect kept; the overflow is cut off.
     */
    public void loadImage(String path) {
        setPicture(new PictureDrawable(BitmapFactory.decodeFile(path), null, true));
    }

    private void setPicture(PictureDrawable d) {
        if (d.bitmap == null && d.movie == null)
            return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            setBackground(d);
        else
            setBackgroundDrawable(d);
    }

    private static class PictureDrawable extends Drawable {
        private final Bitmap bitmap;
        private final Movie movie;
        private final boolean crop;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private long movieStart = 0;

        PictureDrawable(Bitmap bitmap, Movie movie, boolean crop) {
            this.bitmap = bitmap;
            this.movie = movie;
            this.crop = crop;
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            int w = movie != null ? movie.width() : bitmap.getWidth();
            int h = movie != null ? movie.height() : bitmap.getHeight();
            float sx = (float) b.width() / w;
            float sy = (float) b.height() / h;
            float scale = crop ? Math.max(sx, sy) : Math.min(sx, sy);
            canvas.save();
            canvas.clipRect(b);
            canvas.translate(b.left + (b.width() - w * scale) / 2, b.top + (b.height() - h * scale) / 2);
            canvas.scale(scale, scale);
            if (movie != null) {
                long now = SystemClock.uptimeMillis();
                if (movieStart == 0)
                    movieStart = now;
                int duration = movie.duration();
                movie.setTime(duration > 0 ? (int) ((now - movieStart) % duration) : 0);
                movie.draw(canvas, 0, 0, paint);
                // keeps the animation running
                invalidateSelf();
            } else
                canvas.drawBitmap(bitmap, 0, 0, paint);
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
