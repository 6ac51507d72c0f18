// Small stand-in for SimpleCropView's CropImageView, written for this project because no
// registry here serves that library. It covers only the members the app calls: no touch
// handling and no crop frame is drawn, so the frame is always the whole image (FREE) or the
// largest centred rectangle of the requested ratio (CIRCLE_SQUARE or setCustomRatio).
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum CropMode { FREE, CIRCLE_SQUARE }

    public enum RotateDegrees {
        ROTATE_90D(90);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private Bitmap mBitmap;
    // Crop ratio; 0 means no ratio, i.e. the whole image.
    private int mRatioX, mRatioY;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Null is accepted: nothing is shown and getCroppedBitmap returns null. */
    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        super.setImageBitmap(bm);
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        mRatioX = ratioX;
        mRatioY = ratioY;
    }

    public void setCropMode(CropMode mode) {
        mRatioX = mRatioY = mode == CropMode.CIRCLE_SQUARE ? 1 : 0;
    }

    public void rotateImage(RotateDegrees degrees) {
        if (mBitmap == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.getValue());
        setImageBitmap(Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(), matrix, true));
    }

    public Bitmap getCroppedBitmap() {
        if (mBitmap == null) return null;
        int w = mBitmap.getWidth(), h = mBitmap.getHeight();
        if (mRatioX > 0 && mRatioY > 0) {
            if ((long) w * mRatioY > (long) h * mRatioX) {
                w = (int) ((long) h * mRatioX / mRatioY);
            } else {
                h = (int) ((long) w * mRatioY / mRatioX);
            }
        }
        return Bitmap.createBitmap(mBitmap, (mBitmap.getWidth() - w) / 2, (mBitmap.getHeight() - h) / 2, w, h);
    }
}
