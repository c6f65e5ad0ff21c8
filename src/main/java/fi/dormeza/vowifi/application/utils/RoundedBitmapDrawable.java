/*
 * Drawable that paints a bitmap through a clamped BitmapShader into a rounded rectangle covering
 * its bounds. The constructor sets up the shader and the intrinsic size. onBoundsChange must run
 * before draw to size the rectangle and compute the corner radius. draw does nothing when no
 * bitmap was given.
 */
package fi.dormeza.vowifi.application.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class RoundedBitmapDrawable extends Drawable
{
    private boolean circular = false;
    private float cornerRatio;
    private int inset;
    private Paint paint;
    private float radius;
    private RectF rect = new RectF();
    private BitmapShader shader;
    private int bitmapWidth;
    private int bitmapHeight;
    
    public RoundedBitmapDrawable(Bitmap bitmap, float cornerRatio)
    {
        // circular is always set true here, so onBoundsChange scales the radius from cornerRatio
        // instead of using it as pixels.
        this.circular = true;
        this.cornerRatio = cornerRatio;
        this.paint = new Paint();
        // An intrinsic size of -1, kept for a null bitmap, tells layout the drawable has no
        // intrinsic dimensions.
        this.bitmapWidth = -1;
        this.bitmapHeight = -1;
        if (bitmap != null)
        {
        	this.bitmapWidth = bitmap.getWidth();
        	this.bitmapHeight = bitmap.getHeight();
        	this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        	this.paint.setAntiAlias(true);
        	this.paint.setShader(this.shader);
        }
        this.inset = 0;
}
    
    public final void draw(Canvas canvas)
    {
        if (this.shader == null) {
        	return;
        }
        // The shader has no matrix, so the bitmap is drawn at its own size from the top-left, and
        // CLAMP stretches edge pixels if the bounds are larger.
        canvas.drawRoundRect(this.rect, this.radius, this.radius, this.paint);
    }
    
    public final int getIntrinsicHeight()
    {
    	return this.bitmapHeight;
    }
    
    public final int getIntrinsicWidth()
    {
    	return this.bitmapWidth;
    }
    
    public final int getOpacity()
    {
    	// Translucent, as corners are transparent.
    	return PixelFormat.TRANSLUCENT;
    }
    
    protected final void onBoundsChange(Rect rect)
    {
        super.onBoundsChange(rect);
        // The rectangle uses local coordinates starting at inset and ignores the bounds' left and
        // top offsets; with inset 0 it spans 0,0 to width,height.
        this.rect.set(this.inset, this.inset, rect.width() - this.inset, rect.height() - this.inset);
        if (this.circular) {
        	// Width / 2 × (2 × cornerRatio) is width × cornerRatio rounded up. Bounds 100 wide
        	// with ratio 0.5 give 50, a full circle for square bounds; ratio 0.1 gives 10.
        	this.radius = ((float)Math.ceil(rect.width() / 2.0F * (2.0F * this.cornerRatio)));
        } else {
        	this.radius = this.cornerRatio;
        }
    }
    
    public final void setAlpha(int alpha)
    {
    	// Alpha and color filter both act through the shared paint, so they affect every later
    	// draw.
    	this.paint.setAlpha(alpha);
    }
    
    public final void setColorFilter(ColorFilter cf)
    {
    	this.paint.setColorFilter(cf);
    }
}
