package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

/**
 * Turns an encoded picture by a multiple of 90 degrees and encodes it again as JPEG.
 */
public final class BitmapRotator {
    private BitmapRotator() {
    }

    /** The rotated picture, or the input unchanged when it cannot be decoded or needs no turn. */
    public static byte[] rotateJpeg(byte[] data, int degrees) {
        if (data == null || degrees % 360 == 0) {
            return data;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return data;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
        if (rotated != bitmap) {
            rotated.recycle();
        }
        bitmap.recycle();
        return out.toByteArray();
    }
}
