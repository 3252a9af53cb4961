/*
 * Shows a profile picture as a round, outlined thumbnail inside an action menu item. When the item
 * is set up or given new action content, it reads the url_thumb and color keys from the action
 * JSON and starts a background download. The download decodes the stream into a bitmap off the UI
 * thread. Back on the UI thread, the bitmap is cropped to a circle sized from the button's height,
 * ringed with a colored stroke and set on the button.
 */
package com.telranor.telranor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

import org.cobaltians.cobalt.Cobalt;
import org.cobaltians.cobalt.customviews.ActionViewMenuItem;
import org.json.JSONObject;

/**
 * ProfileMenuItem class: an action menu item to display a round image for user's profile
 */
public class ProfileMenuItem extends ActionViewMenuItem
{
    private static final String TAG = ProfileMenuItem.class.getSimpleName();

    public ProfileMenuItem(Context context)
    {
        super(context);
    }

    public ProfileMenuItem(Context context, JSONObject action, int index)
    {
        super(context, action, index);
    }

    public ProfileMenuItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public ProfileMenuItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void init()
    {
        super.init();

        // A missing key gives null, and the literal text "null" is also treated as no thumbnail,
        // so no download starts in either case.
        String urlThumb = mAction.optString("url_thumb", null);
        String color = mAction.optString("color", null);

        if(urlThumb != null && !urlThumb.equals("null"))
        {
            new DownloadImageTask(mImageButton, color).execute(urlThumb);
        }
    }

    @Override
    public void setActionContent(JSONObject action)
    {
        super.setActionContent(action);
        // Same reading as in init, so new action content also refreshes the picture; each call
        // starts its own download task.
        String urlThumb = mAction.optString("url_thumb", null);
        String color = mAction.optString("color", null);

        if(urlThumb != null && !urlThumb.equals("null"))
        {
            new DownloadImageTask(mImageButton, color).execute(urlThumb);
        }
    }



    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
    {

        ImageView mImageView;
        String mColor;

        public DownloadImageTask(ImageView imageView, String color) {
            mImageView = imageView;
            mColor = color;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String urlDisplay = params[0];
            Bitmap bitmap = null;
            // Any failure to open, read or decode ends with a null bitmap, which onPostExecute
            // ignores, so the button keeps its current image.
            try (InputStream stream = new URL(urlDisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            if(result != null)
            {
                // processBitmap returns null when the view has no usable height yet, and that null
                // is passed straight to the view.
                mImageView.setImageBitmap(processBitmap(result));
            }
        }

        protected Bitmap processBitmap(Bitmap bitmap)
        {
            // The circle is half the view's height, so a view that is not yet laid out (height 0
            // or 1) gives 0 and no image is built.
            int circleDiameter = mImageView.getHeight() / 2;

            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            if (circleDiameter > 0)
            {
                if (imageWidth != circleDiameter || imageHeight != circleDiameter)
                {
                    // Dividing by the smaller side makes that side equal the diameter and the
                    // other side at least as long: for a 200x100 image and a diameter of 48, scale
                    // is about 2.08, giving 96x48.
                    float scale = Math.min(imageWidth, imageHeight) / (float)circleDiameter;
                    // compute new width and height to match circle diameter
                    int scaledWidth = (int)(imageWidth / scale);
                    int scaledHeight = (int)(imageHeight / scale);
                    // rescale the bitmap so its smaller side matches the circle
                    bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                }

                // create a new output bitmap with a transparent background
                Bitmap output = Bitmap.createBitmap(circleDiameter, circleDiameter, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);

                float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                        mContext.getResources().getDisplayMetrics());

                // The center at radius plus stroke width is exactly the middle of the square,
                // which leaves one stroke width of band for the ring drawn later.
                final float radius = (circleDiameter - strokeWidth * 2) / 2;

                // The same rect is used as source and destination, so the top-left, diameter-sized
                // square of the scaled bitmap is copied unscaled: for 96x48, that is its left
                // 48x48 part.
                final Rect rect = new Rect(0, 0, circleDiameter, circleDiameter);

                // draw circle z offset according to stroke width
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);

                canvas.drawARGB(0, 0, 0, 0);

                canvas.drawCircle(radius + strokeWidth, radius + strokeWidth, radius, paint);

                // SRC_IN keeps image pixels only where the circle was painted, so everything
                // outside it stays transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                // draw image
                canvas.drawBitmap(bitmap, rect, rect, paint);

                // draw circle for stroke with defined color or the default paint color
                Paint paintCircle = new Paint();
                paintCircle.setAntiAlias(true);
                paintCircle.setStyle(Paint.Style.STROKE);
                paintCircle.setStrokeWidth(strokeWidth);
                if(mColor != null)
                {
                    try
                    {
                        // If parsing fails, the paint keeps its default color, so the ring is
                        // still drawn.
                        paintCircle.setColor(Cobalt.parseColor(mColor));
                    }
                    catch (IllegalArgumentException e)
                    {
                        if(Cobalt.DEBUG) {
                            Log.w(TAG, TAG + " - init : color " + mColor + " format not supported, use (#)RGB or (#)RRGGBB(AA).");
                        }
                        e.printStackTrace();
                    }
                }

                // The oval is inset by half the stroke so the whole stroke stays inside the
                // bitmap, and a 360-degree sweep draws a full ring.
                canvas.drawArc(new RectF(strokeWidth / 2, strokeWidth / 2, circleDiameter - strokeWidth / 2, circleDiameter - strokeWidth / 2), 360, 360, false, paintCircle);

                return output;
            }
            return null;
        }
    }
}
