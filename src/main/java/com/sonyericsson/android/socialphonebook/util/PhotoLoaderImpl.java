package com.sonyericsson.android.socialphonebook.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.sonyericsson.android.socialphonebook.ContactsUtils;
import com.sonyericsson.android.socialphonebook.R;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Retrieves and replaces bitmaps on the UI thread.
 */
public final class PhotoLoaderImpl implements PhotoLoader {

    /**
     * String for tag and log debugging.
     */
    private static final String TAG = "PhotoLoader";

    /**
     * Fetch message id.
     */
    private static final int FETCH_IMAGE_MSG = 1;

    /**
     * Number of threads used for image fetching.
     */
    private static final int POOLED_THREADS = 1;

    /**
     * Round corner size. Rounded corner of the contact images.
     */
    private static final float ROUND = 5f;

    /**
     * Image size of the contact images.
     */
    private static final int IMAGE_SIZE = 40;

    /**
     * Default icon.
     */
    private static Bitmap sDefaultIcon = null;

    /**
     * Max dimension.
     */
    private static int sImageSize;

    /**
     * Thread pool for image fetching.
     */
    private static ExecutorService sImageFetchThreadPool = null;

    /**
     * The bitmap cache.
     */
    private static ConcurrentHashMap<Long, BitmapData> sBitmapCache = null;

    /**
     * Bitmap transformers.
     */
    private static final ThreadLocal<BitmapTransformer> BITMAP_TRANSFORMARS =
            new ThreadLocal<BitmapTransformer>() {
                @Override
                protected BitmapTransformer initialValue() {
                    return new BitmapTransformer();
                }
            };

    /**
     * Context. The Application Context.
     */
    private final Context mContext;

    /**
     * Activity. The activity used for image cache lookups.
     */
    private final WeakReference<Activity> mActivity;

    /**
     * Handler. The message handler.
     */
    private ImageFetchHandler mHandler;

    /**
     * A set of all image views that failed to load an image.
     */
    private final HashSet<ImageView> mItemsMissingImages;

    /**
     * Sets default icon.
     * @param aDefaultIcon the icon to set.
     */
    private static void setDefaultIcon(Bitmap aDefaultIcon) {
        sDefaultIcon = aDefaultIcon;
    }

    /**
     * Sets the image size for the photos.
     * @param aImageSize the image size
     */
    private static void setImageSize(int aImageSize) {
        sImageSize = aImageSize;
    }

    /**
     * Set bitmap cache.
     * @param aBitmapCache the cache to set.
     */
    private static void setBitmapCache(ConcurrentHashMap<Long, BitmapData> aBitmapCache) {
        sBitmapCache = aBitmapCache;
    }

    /**
     * Set image fetch thread pool.
     * @param aThreadPool the pool to set.
     */
    private static void setImageFetchThreadPool(ExecutorService aThreadPool) {
        sImageFetchThreadPool = aThreadPool;
    }

    /**
     * Constructs the image loader.
     * @param aActivity the activity.
     */
    public PhotoLoaderImpl(Activity aActivity) {
        // Only the application context is kept; the activity is reached through a weak reference,
        // so a fetch may find it gone.
        mContext = aActivity.getApplicationContext();
        mActivity = new WeakReference<Activity>(aActivity);
        synchronized (this) {
            // The default icon, image size, cache and pool are static, so the first loader builds
            // them and every later instance shares them.
            if (sDefaultIcon == null) {
                // Example: at a density of 1.5 the photos are 60 pixels square (40 * 1.5).
                setImageSize((int)(IMAGE_SIZE * ImageUtil.getDensity(aActivity)));
                Bitmap bmp = ImageUtil.getScaledBitmapDrwable(mContext,
                        R.drawable.spb_contact_photo_default_0_icn,
                        IMAGE_SIZE,
                        IMAGE_SIZE);
                if (bmp != null) {
                    Canvas transCanvas = new Canvas();
                    Paint transPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    RectF rect = new RectF(0, 0, sImageSize, sImageSize);
                    // The rounded default icon is drawn into a square of sImageSize, the same size
                    // as fetched photos.
                    setDefaultIcon(ImageUtil.createRoundBitmap(bmp, transCanvas, transPaint,
                            rect, ROUND, Bitmap.Config.ARGB_8888));
                    // The intermediate bitmap is not needed once the rounded copy exists.
                    bmp.recycle();
                }
            }
        }
        if (sBitmapCache == null) {
            setBitmapCache(new ConcurrentHashMap<Long, BitmapData>());
        }
        mItemsMissingImages = new HashSet<ImageView>();
        mHandler = new ImageFetchHandler();
    }

    /** {@inheritDoc} */
    @Override
    public boolean getCachedPhoto(final ImageView aImageView, final long aPhotoId) {
        boolean isCached = true;
        // The handler reads the tag under the same lock before setting a fetched bitmap, so a view
        // reused for another photo does not get the old one.
        synchronized (aImageView) {
            aImageView.setTag(new PhotoInfo(aPhotoId));
        }
        // Ids of zero or less mean no photo: the view gets the default icon, nothing is queued,
        // and true is returned.
        if (aPhotoId <= 0) {
            aImageView.setImageBitmap(sDefaultIcon);
        } else {
            Bitmap photo = null;
            SoftReference<Bitmap> ref = null;

            BitmapData tmpBitmapData = sBitmapCache.get(aPhotoId);
            if (null != tmpBitmapData) {
                ref = tmpBitmapData.mBitmap;
            }
            if (ref != null) {
                photo = ref.get();
                // The soft reference was cleared by the garbage collector, so the stale entry is
                // dropped and the photo is fetched again.
                if (photo == null) {
                    sBitmapCache.remove(aPhotoId);
                }
            }
            if (photo != null) {
                aImageView.setImageBitmap(photo);
                // A photo flagged by setUpForceRefreshPhotos is still shown now but queued for one
                // refetch. The flag is cleared, so only the first view to hit it after flagging
                // triggers the refetch.
                if (null != tmpBitmapData && tmpBitmapData.mToBeForceRefreshed) {
                    mItemsMissingImages.add(aImageView);
                    tmpBitmapData.mToBeForceRefreshed = false;
                    isCached = false;
                }
            } else {
                aImageView.setImageBitmap(sDefaultIcon);
                // The view stays in the set until the handler sets its photo, so
                // processMissingImageItems may send it again.
                mItemsMissingImages.add(aImageView);
                isCached = false;
            }
        }
        return isCached;
    }

    /** {@inheritDoc} */
    @Override
    public void sendFetchImageMessage(final ImageView aImageView) {
        // The id comes from the tag, so the fetch always targets the photo the view was last
        // given.
        PhotoInfo info = (PhotoInfo) aImageView.getTag();
        if (info != null) {
            final long photoId = info.mPhotoId;
            if (photoId > 0) {
                ImageDbFetcher mImageFetcher = new ImageDbFetcher(photoId, aImageView);
                synchronized (this) {
                    // The pool is created lazily because clearImageFetching shuts it down and
                    // nulls it; the next fetch starts a fresh one. With one thread, fetches run in
                    // order.
                    if (sImageFetchThreadPool == null) {
                        setImageFetchThreadPool(Executors.newFixedThreadPool(POOLED_THREADS));
                    }
                    if (sImageFetchThreadPool != null) {
                        sImageFetchThreadPool.execute(mImageFetcher);
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void processMissingImageItems() {
        // Iterate imageviews which has missing photos
        for (ImageView imageView : mItemsMissingImages) {
            // Every view still missing its photo is sent on each call, including views already
            // queued, so one photo may be fetched more than once.
            sendFetchImageMessage(imageView);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void clearImageCache() {
        // Fetches already running still put their result into the cleared cache.
        sBitmapCache.clear();
    }

    /** {@inheritDoc} */
    @Override
    public void clearImageFetching() {
        synchronized (PhotoLoaderImpl.this) {
            if (sImageFetchThreadPool != null) {
                // shutdownNow interrupts the running fetch and drops queued ones. The fetcher
                // checks Thread.interrupted so it can stop before loading or before posting.
                sImageFetchThreadPool.shutdownNow();
                setImageFetchThreadPool(null);
            }
        }
        if (mHandler != null) {
            // Results already posted to the UI thread are dropped as well.
            mHandler.clearImageFecthing();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setUpForceRefreshPhotos() {
        // Entries are only flagged, not removed, so cached photos keep showing until the refetch
        // replaces them.
        Set<Long> photoIds = sBitmapCache.keySet();
        for (Long tmpPhotoId : photoIds) {
            BitmapData tmpBitmapData = sBitmapCache.get(tmpPhotoId);
            if (null != tmpBitmapData) {
                tmpBitmapData.mToBeForceRefreshed = true;
            }
        }
    }

    /**
     * Photo information. Holds the photo id an image view currently shows.
     */
    private final static class PhotoInfo {
        /**
         * Class member, photo id.
         */
        final private long mPhotoId;

        private PhotoInfo(long aPhotoId) {
            mPhotoId = aPhotoId;
        }
    }

    /**
     * Cache entry. The bitmap is held softly so it can be reclaimed under memory pressure;
     * mToBeForceRefreshed asks for one refetch on the next lookup.
     */
    static class BitmapData {
        SoftReference<Bitmap> mBitmap = null;
        boolean mToBeForceRefreshed = false;

        BitmapData(SoftReference<Bitmap> aBitmap) {
            mBitmap = aBitmap;
        }
    }

    /**
     * Runnable. Runnable for retrieval of images on a separate fetcher thread.
     */
    private class ImageDbFetcher implements Runnable {

        /**
         * Class member, photo id.
         */
        private final long mPhotoId;

        /**
         * Class member, image view.
         */
        private final ImageView mImageView;

        /**
         * Constructor for ImageDbFetcher.
         * @param aPhotoId for the contact photo to be fetched.
         * @param aImageView for the image view to set after fetch.
         */
        public ImageDbFetcher(long aPhotoId, ImageView aImageView) {
            mPhotoId = aPhotoId;
            mImageView = aImageView;
        }

        /**
         * Runs the thread. Fetches the contact bitmap from the contact database and resizes it
         * using the specified dimension. It is then stored in a SoftReference map for later
         * retrieval. After the retrieval it sends a message on the UI thread
         */
        public void run() {
            Activity activity = mActivity.get();
            // Skips work when the activity is gone or the pool was shut down. Thread.interrupted
            // also clears the flag, so the later check only sees a new interrupt.
            if (activity == null || activity.isFinishing() || Thread.interrupted()) {
                return;
            }
            Bitmap photo = null;
            try {
                // Loading and scaling a large photo can run out of memory. The error is logged and
                // the view keeps its default icon.
                photo = ContactsUtils.loadContactPhoto(mContext, mPhotoId, null);
                photo = BITMAP_TRANSFORMARS.get().createScaledRoundBitmap(photo);
            } catch (OutOfMemoryError e) {
                SpbLog.d(TAG, e.getMessage(), e);
            }
            if (photo != null) {
                // A new entry replaces any old one, which also resets its force refresh flag.
                sBitmapCache.put(mPhotoId, new BitmapData(new SoftReference<Bitmap>(photo)));
            } else {
                // Now uses default bitmap.
                return;
            }
            // Only the view is posted. The handler looks the bitmap up in the cache again and
            // checks that the view still shows this id.
            if (!Thread.interrupted()) {
                Message msg = new Message();
                msg.what = FETCH_IMAGE_MSG;
                msg.obj = mImageView;
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Holds a scaled bitmap transformer. The ScaledBitmapTransformer transforms the bitmaps into a
     * bitmap with max sImageSize and as a rounded icon.
     */
    private static class BitmapTransformer {
        /**
         * Obtained per thread through BITMAP_TRANSFORMARS, because the canvas, paint and rectangle
         * are reused on every call.
         */
        private Canvas mCanvas = new Canvas();
        private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Takes sImageSize when first created on a fetch thread, after a constructor has set the
         * size.
         */
        private RectF mRect = new RectF(0, 0, sImageSize, sImageSize);


        /**
         * Create a new scaled round bitmap. Creates a new bitmap with max the sImageSize as
         * height and width. The new bitmap is transformed to a round corner bitmap.
         * @param aOriginal the original bitmap. The original bitmap will be recycled.
         * @return the new bitmap, null is returned if aOriginal is null.
         */
        public Bitmap createScaledRoundBitmap(Bitmap aOriginal) {
            Bitmap retVal = null;
            if (aOriginal != null) {
                Bitmap temp = Bitmap.createScaledBitmap(aOriginal, sImageSize, sImageSize, true);
                // The caller's bitmap is recycled and must not be used afterwards. The scaled
                // copy is recycled once the rounded one is drawn.
                if (temp != aOriginal) {
                    aOriginal.recycle();
                }
                retVal = ImageUtil.createRoundBitmap(temp, mCanvas, mPaint, mRect, ROUND);
                temp.recycle();
            }
            return retVal;
        }
    }

    /**
     * Image fetch handler. Sends messages to fetcher threads and handles message responses from the
     * fetcher threads.
     */
    private class ImageFetchHandler extends Handler {
        /** {@inheritDoc} */
        @Override
        public void handleMessage(Message aMessage) {
            Activity activity = mActivity.get();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (aMessage.what) {
                case FETCH_IMAGE_MSG: {
                    final ImageView imageView = (ImageView) aMessage.obj;

                    if (imageView != null) {
                        PhotoInfo info = (PhotoInfo) imageView.getTag();
                        if (info != null) {
                            long photoId = info.mPhotoId;
                            if (photoId > 0) {
                                SoftReference<Bitmap> stored = null;
                                BitmapData tmpBitmapData = sBitmapCache.get(photoId);
                                if (tmpBitmapData != null) {
                                    stored = tmpBitmapData.mBitmap;
                                }
                                if (stored != null) {
                                    Bitmap photo = stored.get();
                                    if (photo == null) {
                                        // The bitmap was reclaimed between fetch and delivery, so
                                        // the entry is dropped and a new fetch is sent.
                                        sBitmapCache.remove(photoId);
                                        // We didn't get a hit, try again
                                        sendFetchImageMessage(imageView);
                                    } else {
                                        // Successful, set image unless the view was reused
                                        synchronized (imageView) {
                                            PhotoInfo curInfo = (PhotoInfo) imageView.getTag();
                                            // The view may have been reused for another photo
                                            // while the fetch ran. In that case the result stays
                                            // only in the cache.
                                            if (curInfo.mPhotoId == photoId) {
                                                imageView.setImageBitmap(photo);
                                                mItemsMissingImages.remove(imageView);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }

        /**
         * Removes pending fetch messages.
         */
        public void clearImageFecthing() {
            // Only pending messages are removed; a fetch that is already running can still post
            // after this.
            removeMessages(FETCH_IMAGE_MSG);
        }
    }
}
