/*
 * Callers set the contact URI, corner ratio, size, colours and label text, then call loadPhoto or
 * refresh to decode the contact photo and install it as a rounded drawable. When no photo decodes,
 * the drawable is cleared. A null drawable is what makes both onDraw and getBitmap fall back to
 * drawLabel, so the photo and the label share one drawing path. getBitmap draws the same avatar
 * off-screen as a photoSize square bitmap.
 */
package fi.dormeza.vowifi.application.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * A contact avatar: the contact's photo, cropped to a centred square and rounded, or, without a
 * photo, the label text (the name's initial) on a coloured disc.
 */
public final class ContactPhotoImageView extends ImageView {
    private Uri photoUri;
    /**
     * Fraction of the shorter side used as corner radius, both in drawLabel and for the photo
     * drawable; 0.5 on a square gives a full circle.
     */
    private float cornerRadiusRatio = 0.5f;
    /**
     * Edge in pixels of the bitmap getBitmap draws; zero or less makes it return null.
     */
    private int photoSize;
    private String text = "";
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ContactPhotoImageView(Context context) {
        this(context, null);
    }

    public ContactPhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Centre alignment makes the x given to drawText the middle of the text, so drawLabel can
        // pass width / 2.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPhotoUri(Uri photoUri) {
        // Setters only store values; a new URI shows after the next loadPhoto or refresh.
        this.photoUri = photoUri;
    }

    public void setCornerRadiusRatio(float ratio) {
        cornerRadiusRatio = ratio;
    }

    public void setPhotoSize(int size) {
        photoSize = size;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
    }

    public void setLabelBackgroundColor(int color) {
        labelPaint.setColor(color);
    }

    /** Loads the photo of the contact URI; with none the label is drawn instead. */
    public void loadPhoto() {
        Bitmap photo = null;
        if (photoUri != null) {
            InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(
                    getContext().getContentResolver(), photoUri);
            // A null stream, like a failed decode, leaves photo null and so selects the label.
            if (stream != null) {
                photo = BitmapFactory.decodeStream(stream);
                try {
                    // A close error is ignored because the bitmap has already been decoded.
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        if (photo == null) {
            setImageDrawable(null);
        } else {
            // Crops to a square of the shorter side, e.g. 480 by 480 for a 640 by 480 photo.
            int side = Math.min(photo.getWidth(), photo.getHeight());
            setImageDrawable(new RoundedBitmapDrawable(BitmapCropper.centerCrop(photo, side, side), cornerRadiusRatio));
        }
    }

    public void refresh() {
        // The invalidate also repaints the label when the drawable stays null.
        loadPhoto();
        invalidate();
    }

    /** Renders the avatar at the set photo size, or null when no size is set. */
    public Bitmap getBitmap() {
        if (photoSize <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(photoSize, photoSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable drawable = getDrawable();
        if (drawable == null) {
            drawLabel(canvas, photoSize, photoSize);
        } else {
            drawable.setBounds(0, 0, photoSize, photoSize);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getDrawable() == null) {
            drawLabel(canvas, getWidth(), getHeight());
        } else {
            super.onDraw(canvas);
        }
    }

    private void drawLabel(Canvas canvas, int width, int height) {
        float radius = Math.min(width, height) * cornerRadiusRatio;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, labelPaint);
        // Ascent is negative and descent positive, so this centres the glyph box; height 100,
        // ascent -30, descent 8 gives 50 + 11 = 61.
        float baseline = height / 2.0f - (textPaint.descent() + textPaint.ascent()) / 2.0f;
        canvas.drawText(text, width / 2.0f, baseline, textPaint);
    }
}
