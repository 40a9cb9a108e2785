package com.brarora.image_crop_new;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.brarora.R;
import com.brarora.core.AppUtils;

/**
 * Shows the picture at the "image-path" extra under a square frame the user can drag and pinch,
 * and returns the framed part as a Bitmap in the "data" extra.
 */
public class ImageCropActivity extends AppCompatActivity {

    // The result travels inside the Intent, so it is kept well under the binder size limit:
    // 320 x 320 ARGB is about 400 KB.
    private static final int MAX_RESULT_SIZE = 320;
    // Largest side the source is decoded at, to keep big camera photos from exhausting memory.
    private static final int MAX_DECODE_SIZE = 2048;

    private CropView cropView;

    /*
    *
    * LOADING
    *
    * */

    /**
     * Decodes a downsampled copy of the file. Returns null when the file cannot be decoded.
     */
    private static Bitmap loadBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the size. If the file cannot be read, the sizes are not positive, the loop
        // below stops at once, and the second decode returns null.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles by powers of two until the longer side fits. Example: 4000 x 3000 gives 2 and
        // decodes at about 2000 x 1500.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private void finishWithCrop() {
        Bitmap cropped = cropView.getCroppedBitmap();
        // The crop is square, so checking the width is enough. Example: 600 x 600 becomes 320 x
        // 320, and smaller crops stay as they are.
        if (cropped.getWidth() > MAX_RESULT_SIZE) {
            cropped = Bitmap.createScaledBitmap(cropped, MAX_RESULT_SIZE, MAX_RESULT_SIZE, true);
        }
        setResult(RESULT_OK, new Intent().putExtra("data", cropped));
        finish();
    }

    /*
    *
    * ACTIVITY LIFE CYCLE
    *
    * */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.ibBack).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.tvDone).setOnClickListener(view -> finishWithCrop());

        Bitmap bitmap = loadBitmap(getIntent().getStringExtra("image-path"));
        if (bitmap == null) {
            // Leaves with RESULT_CANCELED, which the callers ignore.
            AppUtils.showToast(getString(R.string.crop_error));
            finish();
            return;
        }

        cropView = findViewById(R.id.cropView);
        // Setting the image triggers a layout, and onLayout builds the first frame.
        cropView.setImageBitmap(bitmap);
    }

    /**
     * Fits the image in the view and dims everything outside a square frame. One finger moves the
     * frame, two fingers resize it; it always stays inside the image.
     */
    public static class CropView extends AppCompatImageView {

        private final RectF imageRect = new RectF();
        private final RectF frame = new RectF();
        private final Paint dimPaint = new Paint();
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final ScaleGestureDetector scaleDetector;
        private float lastX, lastY;

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setScaleType(ScaleType.FIT_CENTER);
            // Alpha 0x99 is 153 of 255, about 60% black.
            dimPaint.setColor(0x99000000);
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            // 2 dp in pixels for this screen.
            framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // The factor is relative to the previous event, so it scales the current
                    // width.
                    resizeFrame(frame.width() * detector.getScaleFactor());
                    return true;
                }
            });
        }

        /**
         * Maps drawable pixels to view pixels; the image matrix leaves out the padding.
         */
        private Matrix drawMatrix() {
            Matrix matrix = new Matrix(getImageMatrix());
            // The image matrix leaves out the padding, so it is added here to get view
            // coordinates.
            matrix.postTranslate(getPaddingLeft(), getPaddingTop());
            return matrix;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            // With no image there is nothing to frame. A layout that keeps the size keeps the
            // user's frame.
            if (getDrawable() == null || !changed && !frame.isEmpty()) return;

            // A new size starts again from a frame of 80% of the image's shorter side, centred.
            imageRect.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            drawMatrix().mapRect(imageRect);
            // Starts as a point at the centre, so resizeFrame grows it evenly around that centre.
            frame.set(imageRect.centerX(), imageRect.centerY(), imageRect.centerX(), imageRect.centerY());
            resizeFrame(Math.min(imageRect.width(), imageRect.height()) * 0.8f);
        }

        private void resizeFrame(float size) {
            float maxSize = Math.min(imageRect.width(), imageRect.height());
            // Clamped between a fifth of the shorter side and the whole of it. Example: an image
            // shown at 1000 x 600 allows 120 to 600.
            size = Math.max(maxSize / 5, Math.min(maxSize, size));
            float cx = frame.centerX();
            float cy = frame.centerY();
            frame.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
            // Pulls the frame back inside if growing pushed an edge past the image.
            moveFrame(0, 0);
        }

        private void moveFrame(float dx, float dy) {
            frame.offset(dx, dy);
            // Shifts by how far each edge sticks out. Since the frame is never larger than the
            // image, at most one edge per axis can stick out. Example: left 10 against image left
            // 20 moves it +10.
            frame.offset(Math.max(0, imageRect.left - frame.left) + Math.min(0, imageRect.right - frame.right),
                    Math.max(0, imageRect.top - frame.top) + Math.min(0, imageRect.bottom - frame.bottom));
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    // No drag during a pinch or with two fingers, so moving does not fight
                    // resizing.
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        moveFrame(event.getX() - lastX, event.getY() - lastY);
                    }
                    // falls through to record the new position
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Follows the finger that stays down, so the frame does not jump.
                    int index = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(index);
                    lastY = event.getY(index);
                    break;
            }
            // Consuming every event keeps the rest of the gesture coming to this view.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (frame.isEmpty()) return;
            // The four strips meet without overlapping, so the dim is even all around. An overlap
            // would darken twice.
            canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
            canvas.drawRect(frame, framePaint);
        }

        /**
         * Cuts the framed square out of the full-size bitmap.
         */
        public Bitmap getCroppedBitmap() {
            Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            Matrix inverse = new Matrix();
            // The inverse maps view pixels back to drawable pixels.
            drawMatrix().invert(inverse);
            RectF source = new RectF(frame);
            inverse.mapRect(source);

            // Rounding can land just outside the bitmap. The clamps keep createBitmap in range,
            // and the size is at least 1.
            int left = Math.max(0, Math.round(source.left));
            int top = Math.max(0, Math.round(source.top));
            // Kept square and inside both the right and bottom edges.
            int size = Math.max(1, Math.min(Math.round(source.width()),
                    Math.min(bitmap.getWidth() - left, bitmap.getHeight() - top)));
            return Bitmap.createBitmap(bitmap, left, top, size, size);
        }
    }
}
