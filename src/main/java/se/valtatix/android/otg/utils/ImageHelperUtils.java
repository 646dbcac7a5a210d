/*
 * Turns contact avatars and other images into circular bitmaps and caches them per contact. It
 * also decides whether a cached avatar is still current, and it downsamples, rotates and
 * re-encodes picked photos. Avatar loading runs fetchImageAsync, then isAvatarLatest, then
 * getOvalBitmapFromContactKey, which reads the device contact, a file named after the contact key,
 * or the API, crops the image to an oval and stores it in contactBitmaps. Freshness relies on
 * lastUpdatedContacts, a map from contact key to update time that is loaded lazily from a file in
 * the app's files directory and saved back by storeLastUpdatedContacts. Both maps are static and
 * shared by every caller.
 */
package se.valtatix.android.otg.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.valtatix.android.otg.R;
import se.valtatix.android.otg.api.InternalApiClientService;
import se.valtatix.android.otg.contact.ContactManager;
import se.valtatix.api.internal.entity.ContactEntityKey;

public abstract class ImageHelperUtils {

    /**
     * In-memory cache of oval avatars keyed by contact, filled by getOvalBitmapFromContactKey and
     * read by fetchImageAsync and getCachedBitmap.
     */
    public static HashMap<ContactEntityKey, Bitmap> contactBitmaps = new HashMap<ContactEntityKey, Bitmap>();
    /**
     * Stays null until isAvatarLatest first loads it from disk; storeLastUpdatedContacts writes
     * nothing while it is null, and getOvalBitmapFromContactKey adds entries after each API fetch.
     */
    public static Map<ContactEntityKey, Date> lastUpdatedContacts = null;
    private static final String CONTACT_LAST_UPDATED_FILE_NAME = "lastUpdatedContacts";

    private static final Logger LOG = LoggerFactory.getLogger(ImageHelperUtils.class);

    /**
     * Center-crops the bitmap to a square of its shorter side and masks it to a circle. Example:
     * 200x100 gives instanceSize 100, x 50 and y 0, so source columns 50 to 150 fill the 100x100
     * output.
     */
    public static Bitmap getOvalBitmap(Bitmap bitmap) {

        final int instanceSize = (bitmap.getWidth() < bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight());
        int x = (bitmap.getWidth() - instanceSize) / 2;
        int y = (bitmap.getHeight() - instanceSize) / 2;

        Bitmap output = Bitmap.createBitmap(instanceSize, instanceSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, instanceSize, instanceSize);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clears to fully transparent so pixels outside the oval stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The oval only marks coverage; its colour is replaced by the SRC_IN draw below.
        canvas.drawOval(rectF, paint);

        // SRC_IN keeps source pixels only where the destination, the oval, is already opaque,
        // which clips the photo to the circle.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        final Rect src = new Rect(x, y, instanceSize + x, instanceSize + y);
        canvas.drawBitmap(bitmap, src, rect, paint);

        return output;
    }

    /**
     * Rasterizes the drawable at its intrinsic size. Drawables that report no positive size get a
     * 1x1 bitmap, so createBitmap never receives a non-positive size, and the result goes through
     * the plain oval crop.
     */
    public static Bitmap getOvalBitmapFromDrawable(Drawable d) {
        Bitmap bitmap;
        if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // A drawable draws nothing without bounds, so it is stretched over the whole canvas.
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);

        return getOvalBitmap(bitmap);
    }

    /**
     * Same crop as the one-argument version, but the output grows by outerCircleThickness and a
     * ring is stroked around the image. Example: a 100x100 input with thickness 10 gives a 110x110
     * output, the image drawn from 5 to 105, stroke width 5, and a circle centered at 55 with
     * radius 55 - 5 = 50. Odd thicknesses lose a pixel to integer division, so 7 insets by 3.
     */
    public static Bitmap getOvalBitmap(Bitmap bitmap, int outerCircleColor, int outerCircleThickness) {

        final int instanceSize = (bitmap.getWidth() < bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight());
        int x = (bitmap.getWidth() - instanceSize) / 2;
        int y = (bitmap.getHeight() - instanceSize) / 2;

        Bitmap output = Bitmap.createBitmap(instanceSize + outerCircleThickness, instanceSize + outerCircleThickness, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect((outerCircleThickness / 2), (outerCircleThickness / 2), (outerCircleThickness / 2)
                + instanceSize, (outerCircleThickness / 2) + instanceSize);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawOval(rectF, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        final Rect src = new Rect(x, y, x + instanceSize, y + instanceSize);
        canvas.drawBitmap(bitmap, src, rect, paint);

        Paint paint2 = new Paint();
        paint2.setColor(outerCircleColor);
        paint2.setAntiAlias(true);
        paint2.setStrokeWidth(outerCircleThickness / 2);
        paint2.setStyle(Paint.Style.STROKE);
        paint2.setStrokeJoin(Paint.Join.ROUND);
        paint2.setStrokeCap(Paint.Cap.ROUND);
        // A stroke is centered on its path, so half of the stroke width lies inside the radius and
        // half lies outside it.
        canvas.drawCircle(output.getWidth() / 2, output.getHeight() / 2, (output.getWidth() / 2) - (outerCircleThickness / 2), paint2);

        return output;
    }


    /**
     * Serializes the freshness map to the files directory. It does nothing before the map has been
     * loaded, and a write failure is only logged.
     */
    public static void storeLastUpdatedContacts(Context context) {
        if (lastUpdatedContacts != null) {
            File f = new File(context.getFilesDir(), CONTACT_LAST_UPDATED_FILE_NAME);
            try {
                FileUtils.writeObjectToFile(f, lastUpdatedContacts);
            } catch (IOException e) {
                Log.d(ImageHelperUtils.class.getCanonicalName(), e.getMessage());
            }
        }
    }

    /**
     * Returns the persisted map, or a new empty one when context is null, the file cannot be read,
     * or its content is not a Map. The cast is unchecked, so the types of the entries are not
     * verified.
     */
    public static Map<ContactEntityKey, Date> getLastUpdatedContacts(Context context) {
        if (null != context) {
            File f = new File(context.getFilesDir(), CONTACT_LAST_UPDATED_FILE_NAME);
            Object contacts = null;
            try {

                contacts = FileUtils.readObjectFromFile(f);
            } catch (IOException e) {
                LOG.debug("Failed loading last updated contacts: " + e.getMessage());
            } catch (ClassNotFoundException e) {
                LOG.debug(ImageHelperUtils.class.getCanonicalName(), "Failed loading last updated contacts: " + e.getMessage());
            }
            // instanceof is false for null, which covers both failed-read cases.
            if (contacts instanceof Map<?, ?>) {
                return (Map<ContactEntityKey, Date>) contacts;
            }
        }
        return new HashMap<ContactEntityKey, Date>();
    }

    /**
     * Returns true only when the cache may be used: lastUpdate is null, or a stored time exists
     * for the contact that is not earlier than lastUpdate. A contact with no stored time, or with
     * one earlier than lastUpdate, gives false so the image is fetched again. Example: stored
     * 10:00 with lastUpdate 11:00 gives false, while stored 11:00 gives true. The first call also
     * loads lastUpdatedContacts, which getOvalBitmapFromContactKey relies on before it writes to
     * that map.
     */
    public static boolean isAvatarLatest(Context context, Date lastUpdate, ContactEntityKey contactKey) {
        boolean fetchIfCached = false;
        if (lastUpdatedContacts == null) {
            lastUpdatedContacts = getLastUpdatedContacts(context);
        }

        if (lastUpdate == null) {
            fetchIfCached = true;
            LOG.debug("isAvatarLatest", contactKey.getKey() + ": lastUpdate was Null");
        } else {
            if (lastUpdatedContacts.containsKey(contactKey) && (lastUpdatedContacts.get(contactKey) != null)) {
                if (lastUpdatedContacts.get(contactKey).before(lastUpdate)) {
                    fetchIfCached = false;
                } else {
                    fetchIfCached = true;
                }
            }
        }

        return fetchIfCached;
    }

    public static void fetchImageAsync(final ImageView imageView, final Context context, final ContactEntityKey contactKey,
                                       final InternalApiClientService client, final boolean online, final Date lastUpdate, boolean removed) {

        if (imageView == null || context == null) return;

        // A removed contact or a missing key leaves the view's current image unchanged.
        if (contactKey == null || removed) return;

        boolean fetchIfCached = isAvatarLatest(context, lastUpdate, contactKey);

        // Tagging the view with the contact key lets onPostExecute detect that a recycled view has
        // since been bound to another contact.
        imageView.setTag(contactKey.getKey());
        // The cached bitmap is shown at once only when it exists and is still current; otherwise
        // the disk, network and decoding work moves off the UI thread.
        if (contactBitmaps.containsKey(contactKey) && fetchIfCached) {
            imageView.setImageBitmap(contactBitmaps.get(contactKey));
        } else {
            new AsyncTask<Void, Void, Bitmap>() {
                @Override
                public Bitmap doInBackground(Void... data) {
                    // Runs on a background thread and may block on disk or network.
                    return getOvalBitmapFromContactKey(context, contactKey, client, online, lastUpdate);
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // Runs on the UI thread. Results for a view now tagged with another contact
                    // are dropped, as is a null result when no image was found, so the previous
                    // image remains.
                    if (result != null && imageView.getTag().equals(contactKey.getKey())) {
                        imageView.setImageBitmap(result);
                    }
                }
            }.execute();
        }
    }

    /**
     * Resolves an oval avatar and returns the cached one when it is current. Offline, it reads the
     * device contact's avatar, then a file named after the contact key. Online, it reads that file
     * only when the stored timestamp is current; otherwise it asks the API, records lastUpdate and
     * saves the bytes to the file. Any decoded bitmap is cropped and cached, and null is returned
     * when nothing could be read or decoded.
     */
    public static Bitmap getOvalBitmapFromContactKey(Context context, ContactEntityKey contactKey, InternalApiClientService apiClient, boolean online, Date lastUpdate) {
        Bitmap oval = null;
        if (contactKey != null) {
            boolean fetchIfCached = isAvatarLatest(context, lastUpdate, contactKey);

            if (contactBitmaps.containsKey(contactKey) && fetchIfCached) {
                oval = contactBitmaps.get(contactKey);
            } else {
                if (!online) {
                    // The offline path uses only local sources and ignores apiClient and the
                    // timestamp.
                    byte[] data = ContactManager.getAvatarFromContactKey(context, contactKey.getKey(), context.getContentResolver());

                    if (data == null) {
                        String fileName = contactKey.getKey();
                        if (data == null) data = FileUtils.getFileData(context.getFilesDir(), fileName);
                    }

                    if (data != null) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

                        if (bmp != null) {
                            oval = getOvalBitmap(bmp);
                            contactBitmaps.put(contactKey, oval);
                        }
                    }
                } else {
                    String fileName = contactKey.getKey();
                    byte[] data = null;
                    // When the stored timestamp is missing or older, the local file is skipped so
                    // the API is asked for newer bytes.
                    if (fetchIfCached) data = FileUtils.getFileData(context.getFilesDir(), fileName);

                    if (data == null && apiClient != null) {
                        try {
                            data = apiClient.fetchAvatarImage(contactKey);
                            // The timestamp is recorded even when the fetch returns null.
                            // lastUpdatedContacts is non-null here because isAvatarLatest loaded
                            // it above.
                            if (lastUpdate != null) {
                                lastUpdatedContacts.put(contactKey, lastUpdate);
                            }

                            if (data != null)
                                FileUtils.storeFileData(context.getFilesDir(), fileName, data);
                        } catch (Exception ex) {
                            LOG.debug(ImageHelperUtils.class.getCanonicalName(), "Failed fetching image: " + ex.getMessage());
                        }
                    }

                    if (data != null) {
                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);

                        if (bmp != null) {
                            oval = getOvalBitmap(bmp);
                            contactBitmaps.put(contactKey, oval);
                        }
                    }
                }
            }
        }
        return oval;
    }

    /**
     * Returns the cached oval without checking freshness, or null when the key has no entry.
     */
    public static Bitmap getCachedBitmap(ContactEntityKey key) {
        if (contactBitmaps.containsKey(key))
            return contactBitmaps.get(key);

        return null;
    }

    /**
     * mutate() gives this drawable its own state, so the colour filter does not tint other
     * drawables loaded from the same resource. MULTIPLY scales each channel by the colour, so
     * white areas take the colour and black stays black.
     */
    public static Drawable getDrawableInColor(Context context, int drawableId, int color) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        drawable.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        return drawable;
    }

    /**
     * Returns the rotation in degrees. It uses the MediaStore orientation column when the query
     * yields a row; otherwise it returns 90, 180 or 270 from the EXIF tag of the URI's path. It
     * returns -1 when neither gives a rotation, including an EXIF value of normal.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        int result;
        if (cursor == null || cursor.getCount() < 1) {
            // Fall back to the EXIF data of the file
            try {
                // The EXIF fallback reads the URI's path as a file path; any failure to read it
                // falls through to -1.
                ExifInterface exif = new ExifInterface(photoUri.getPath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            result = -1; // Unknown
        } else {
            // Only the first row is read.
            cursor.moveToFirst();

            result = cursor.getInt(0);
        }

        return result;
    }

    public static Bitmap scaleImage(Context context, Uri photoUri, int dimension, int quality) throws IOException {
        byte[] bMapArray = scaleImageToByteArray(context, photoUri, dimension, quality);

        return bMapArray == null ? null : BitmapFactory.decodeByteArray(bMapArray, 0, bMapArray.length);
    }

    /**
     * Decodes a photo from a content URI, downsampled so that its longer upright side is near
     * dimension. It then rotates the photo upright and re-encodes it by its MIME type. Returns
     * null for a null URI or an image that cannot be decoded.
     */
    public static byte[] scaleImageToByteArray(Context context, Uri photoUri, int dimension, int quality) throws FileNotFoundException,
            IOException {
        if (photoUri == null) return null;

        InputStream is = context.getContentResolver().openInputStream(photoUri);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        // The first pass reads only the width and height, without allocating pixels.
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, dbo);

        is.close();

        int rotatedWidth, rotatedHeight;
        int orientation = getOrientation(context, photoUri);

        // For 90 or 270 degrees the stored width and height swap once the image is upright, so the
        // limit is checked against the shape as displayed.
        if (orientation == 90 || orientation == 270) {
            rotatedWidth = dbo.outHeight;
            rotatedHeight = dbo.outWidth;
        } else {
            rotatedWidth = dbo.outWidth;
            rotatedHeight = dbo.outHeight;
        }

        // The bounds pass consumed the stream, so it is reopened for the real decode.
        Bitmap srcBitmap;
        is = context.getContentResolver().openInputStream(photoUri);
        if (rotatedWidth > dimension || rotatedHeight > dimension) {
            float widthRatio = ((float) rotatedWidth) / ((float) dimension);
            float heightRatio = ((float) rotatedHeight) / ((float) dimension);
            float maxRatio = Math.max(widthRatio, heightRatio);

            // Decode a downsampled bitmap from the stream
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The sample size is the largest ratio, rounded. Example: 3000x2000 with dimension
            // 1024 gives ratios 2.93 and 1.95, a sample size of 3 and about 1000x667. Rounding
            // down, as when 2.4 becomes 2, can leave a side above dimension.
            opt.inSampleSize = Math.round(maxRatio);
            srcBitmap = BitmapFactory.decodeStream(is, null, opt);
        } else {
            srcBitmap = BitmapFactory.decodeStream(is);
        }
        is.close();
        // Orientation -1 (unknown) or 0 leaves the bitmap as decoded.
        if (orientation > 0 && srcBitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
        }


        String type = context.getContentResolver().getType(photoUri);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (srcBitmap == null) return null;

        // PNG sources stay PNG, where quality has no effect. JPEG sources and any other or unknown
        // type become JPEG at the given quality.
        if (type != null && (type.equals("image/jpg") || type.equals("image/jpeg"))) {
            srcBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        } else if (type != null && type.equals("image/png")) {
            srcBitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
        } else
            srcBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        byte[] bMapArray = baos.toByteArray();
        baos.close();

        return bMapArray;
    }

    /**
     * alphaLevel is a fraction: 1.0 gives 255, and 0.5 gives 127 after truncation. The red, green
     * and blue channels are kept.
     */
    public static int setAlphaChannelOnColor(int color, float alphaLevel) {
        int alphaInt = (int) (255 * alphaLevel);
        return Color.argb(alphaInt, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Maps an int to one of ten colour resource ids by its absolute value modulo ten. Example: -13
     * gives index 3, app_peach. The result is a resource id, not an ARGB value.
     */
    public static int getColorFromInt(int id) {
        int[] colors = new int[]{R.color.app_light_blue, R.color.app_raspberry, R.color.app_sun, R.color
                .app_peach, R.color.app_chocolate, R.color.app_indigo, R.color.app_grape, R.color.app_mint, R.color
                .app_asphalt, R.color.app_apple};

        return colors[Math.abs(id) % colors.length];
    }
}
