/*
 * Cuts a centered region of at most width by height pixels out of a bitmap, returning the original
 * bitmap when the crop cannot be made.
 */
package fi.dormeza.vowifi.application.utils;

import android.graphics.Bitmap;

public final class BitmapCropper
{
    public static Bitmap centerCrop(Bitmap bitmap, int width, int height)
    {
        int i = bitmap.getHeight();
        int j = bitmap.getWidth();
        int cropWidth = j;
        if (j > width) {
        	cropWidth = width;
        }
        int cropHeight = i;
        if (i > height) {
        	cropHeight = height;
        }
        // The offset centers the crop: a 300-wide bitmap cropped to 200 starts at x = (300 - 200)
        // / 2 = 50, while a dimension already within the limit starts at 0 and keeps its full
        // size.
        if (j > width) {
        	j = (j - width) / 2 + 0;
        }
        else {
        	j = 0;
        }
        if (i > height) {
        	i = (i - height) / 2 + 0;
        }
        else {
        	i = 0;
        }
        // On OutOfMemoryError, or a null result, the input bitmap is returned unchanged.
        try
        {
        	Bitmap cropped = Bitmap.createBitmap(bitmap, j, i, cropWidth, cropHeight);
        	if (cropped != null) {
        		bitmap = cropped;
        	}
        }
        catch (OutOfMemoryError error) {
        	
        }
        
        return bitmap;
    }
}
