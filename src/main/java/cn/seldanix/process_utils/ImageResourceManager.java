/*
 * Manages images shown inside FrameLayouts. Each load call adds a full-size ImageView, holding a
 * bitmap from a file, a resource, a QR code, a caller's bitmap or animation XML. It then adds a
 * hidden TextView carrying a token and records that token in a shared list. The unload calls read
 * the token from the second child, drop it from the list, recycle the bitmaps, clear the layout
 * and post a delayed System.gc() on the main thread handler. The single instance must be set up
 * with initial() before getInstance() returns anything but null, and unloading relies on the
 * layout holding just these two children, image first.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ImageResourceManager {

	private static final String TAG = "ImageResourceManager";

	/** Density used both as source and target density when decoding bitmaps */
	private static final int DEFAULT_DENSITY = 240;

	private static final float SCALE_FACTOR = 0.75f;

	private static final Bitmap.Config DEFAULT_BITMAP_CONFIG = Bitmap.Config.RGB_565;
	
	/**
	 * Shared counter appended to resource-id tokens, so loading id 42 twice gives "42_1" and
	 * "42_2" and each unload removes only its own list entry.
	 */
	private int token_count = 0;

	private static ImageResourceManager mGlobalInstance = null;

	private Context mContext;
	private Handler mMainThreadHandler;

	// The images of track list are created for debug used
	private List<String> mImageResourceTrack = new ArrayList<String>();

	/**
	 * Counts bitmaps loaded through loadImageFromBitmap; the first successful call returns 1, the
	 * next 2, and so on.
	 */
	private int mBitmapToken = 0;

	/**
	 * Singleton
	 * @param context
	 * @param handler for main thread handler, using for GC usage
	 */
	private ImageResourceManager(Context context, Handler handler) {
		mContext = context;
		mMainThreadHandler = handler;
	}

	/**
	 * Only the first call creates the instance; later calls log an error and keep the original
	 * context and handler.
	 */
	public static void initial(Context context, Handler handler)
	{
		if (mGlobalInstance != null) {
			Log.e(TAG, "initial(): already initialized");
		}
		else {
			mGlobalInstance = new ImageResourceManager(context, handler);
		}
	}

	/**
	 * Returns null until initial() has been called.
	 */
	public static ImageResourceManager getInstance()
	{
		return mGlobalInstance;
	}

	/**
	 * load image to image view by the given file
	 * @param parent_view
	 * @param imagePath
	 */
	public void loadImageFromFile(FrameLayout parent_view, String imagePath)
	{
		ImageView img_view = new ImageView(mContext);

		BitmapFactory.Options opt = getBitmapOptions(mContext);
		Bitmap img_src = BitmapFactory.decodeFile(imagePath, opt);

		img_view.setScaleType(ImageView.ScaleType.FIT_XY);
		img_view.setImageBitmap(img_src);
		img_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		parent_view.addView(img_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		// The tag view goes after the image view, so the image stays child 0 and the token child
		// 1, the positions the unload methods read.
		addTrackToken(parent_view, imagePath);
	}

	/**
	 * load image to image view by the given url
	 * @param parent_view
	 * @param url
	 */
	public void loadImageFromUrl(FrameLayout parent_view, String url)
	{
		ImageView img_view = new ImageView(mContext);

		Bitmap img_src = null;
		// A null or empty url, or a null result from QrGenerator.CreateQrCode, adds nothing: no
		// image view and no tag.
		if(url != null && !"".equals(url))
		{
			img_src=QrGenerator.CreateQrCode(url, 300, 300);
			Log.i("bmp", url);
		}

		if (img_src == null ) {
			Log.e(TAG, "loadImageFromUrl(): failed to create QR bitmap");
		}
		else {
			img_view.setScaleType(ImageView.ScaleType.FIT_XY);
			img_view.setImageBitmap(img_src);
			img_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			parent_view.addView(img_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			addTrackToken(parent_view, url);
		}
	}

	/**
	 * load image to image view by the given image resource id
	 * @param parent_view
	 * @param img_resource
	 */
	public void loadImage(FrameLayout parent_view, int img_resource)
	{
		ImageView img_view = new ImageView(mContext);

		BitmapFactory.Options opt = getBitmapOptions(mContext);
		Bitmap img_src = BitmapFactory.decodeResource(mContext.getResources(), img_resource, opt);

		img_view.setScaleType(ImageView.ScaleType.FIT_XY);
		img_view.setImageBitmap(img_src);
		img_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		parent_view.addView(img_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		addTrackToken(parent_view, img_resource);
	}

	public int loadImageFromBitmap(FrameLayout parent_view, Bitmap bitmap)
	{
		int bitmap_token = -1;

		// Returns -1 without touching the layout or the counter when either argument is null.
		if (parent_view != null && bitmap != null) {

			ImageView img_view = new ImageView(mContext);

			img_view.setScaleType(ImageView.ScaleType.FIT_XY);
			img_view.setImageBitmap(bitmap);
			img_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			parent_view.addView(img_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

			// Incremented before use, so tokens start at "Bitmap_1" and the returned number
			// matches the tag's suffix.
			mBitmapToken ++;
			addTrackToken(parent_view, "Bitmap_" + mBitmapToken);

			bitmap_token = mBitmapToken;
		}
		else {
			Log.e(TAG, "loadImageFromBitmap(): parameter ERROR, parent_view or bitmap_src is NULL");
		}

		return (bitmap_token);
	}

	/**
	 * Release (unload) image resource of image view
	 * @param parent_view
	 */
	public void unloadImage(FrameLayout parent_view)
	{
		unloadImage(parent_view, true);
	}

	/**
	 * Release (unload) image resource of image view
	 * @param parent_view
	 */
	public void unloadImage(FrameLayout parent_view, boolean tigger_gc)
	{
		// Only removes the token from the list while the tag view is still child 1; after
		// removeAllViews below it could no longer be read.
		deleteTrackToken(parent_view);

		ImageView img_view = (ImageView)parent_view.getChildAt(0);
		if (img_view != null) {
			// Expects child 0 to hold a BitmapDrawable, as the bitmap load methods set with
			// setImageBitmap.
			BitmapDrawable drawable = (BitmapDrawable) img_view.getDrawable();
			Bitmap img_src = drawable.getBitmap();
			if (img_src != null && img_src.isRecycled() == false) {
				img_src.recycle();
			}

			img_view.setImageBitmap(null);
			parent_view.removeAllViews();

			if (tigger_gc) {
				delayGC();
			}
		}
	}

	/**
	 * Drops the token and the views but leaves the bitmap unrecycled and schedules no GC, so the
	 * bitmap stays usable by whoever holds it.
	 */
	public void unloadImageWithoutRecycle(FrameLayout parent_view)
	{
		deleteTrackToken(parent_view);
		
		parent_view.removeAllViews();
	}
	
	public void loadAnimationImage(FrameLayout parent_view, int id)
	{
		// Defaults to a normal token, so unloadAnimationImage will recycle the frame bitmaps.
		loadAnimationImage(parent_view, id, false);
	}

	public void loadAnimationImage(FrameLayout parent_view, int id, boolean high_use_frequency)
	{
	    ImageView img_view = new ImageView(mContext);
	    
	    AnimationDrawable animationDrawable = null;
	    try
	    {
	        // If one of the caught errors occurs, animationDrawable stays null and the view and
	        // tag are still added with no drawable.
	        animationDrawable = (AnimationDrawable) Drawable.createFromXml(mContext.getResources(), mContext.getResources().getXml(id));
     
	    }
	    catch(Resources.NotFoundException e)
	    {
	        Log.e(TAG, "loadAnimationImage NotFoundException");
	    }
	    catch(XmlPullParserException e)
	    {
	        Log.e(TAG, "loadAnimationImage XmlPullParserException");
	    }
	    catch(IOException e)
	    {
	        Log.e(TAG, "loadAnimationImage IOException");
	    }
	 
	    img_view.setScaleType(ImageView.ScaleType.FIT_XY);
	    img_view.setImageDrawable(animationDrawable);
	    img_view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

	    parent_view.addView(img_view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

	    if (high_use_frequency) {
	    	// High-frequency tokens look like "42_HighUseFrequence" and do not advance
	    	// token_count; unloadAnimationImage checks this suffix.
	    	addTrackToken(parent_view, id + "_HighUseFrequence");
	    }
	    else {
	    	addTrackToken(parent_view, id);
	    }
	}

	public void unloadAnimationImage(FrameLayout parent_view)
	{
		unloadAnimationImage(parent_view, true);
	}

	public void unloadAnimationImage(FrameLayout parent_view, boolean tigger_gc)
	{
		// The tag view stays in place, so getTrackToken below can still read the token.
		deleteTrackToken(parent_view);
		
		ImageView img_view = (ImageView)parent_view.getChildAt(0);
		if (img_view != null) {
			AnimationDrawable drawable = (AnimationDrawable) img_view.getDrawable();

			drawable.stop();

			boolean is_high_use_frequency = false;
			String token = getTrackToken(parent_view);
			if (token != null) {
				int pos = token.indexOf("HighUseFrequence");
				// The id digits precede the marker, so a match lies past index 0;
				// "42_HighUseFrequence" matches at 3.
				if (pos > 0) {
					is_high_use_frequency = true;
				}
			}

			if (is_high_use_frequency == false) {
				// Frame bitmaps are recycled only for normal tokens; high-frequency animations
				// keep theirs alive.
				for (int i = 0; i < drawable.getNumberOfFrames(); i++) {
					Drawable frame = drawable.getFrame(i);

					if (frame instanceof BitmapDrawable) {
						Bitmap bmp = ((BitmapDrawable) frame).getBitmap();
						if (bmp != null && bmp.isRecycled() == false) {
							bmp.recycle();
						}
					}

					// Clearing callbacks here and on the drawable below drops the frames'
					// references to the drawable and the drawable's reference to the view.
					frame.setCallback(null);
				}
			}

			drawable.setCallback(null);
			parent_view.removeAllViews();
			
			if (tigger_gc) {
				delayGC();
			}
		}
    }

	public void printTrackedImageToken()
	{
		Log.d(TAG, "Tracked image list size=" + mImageResourceTrack.size());

		for (int i=0; i<mImageResourceTrack.size(); i++) {
			Log.d(TAG, "Tracked image: token(res_id + count index)=" + mImageResourceTrack.get(i));
		}
	}

	private void addTrackToken(FrameLayout parent_view, String token)
	{
		TextView tag_view = new TextView(mContext);
		
		tag_view.setText(token);
		tag_view.setVisibility(View.GONE);
		
		// Zero-sized layout parameters keep the tag view from ever being shown,
		// whatever visibility the parent FrameLayout applies to its children.
        parent_view.addView(tag_view, new FrameLayout.LayoutParams(0, 0));

        // The same string may be added once per load; a later remove takes out one matching entry.
        mImageResourceTrack.add(token);
	}

	private void addTrackToken(FrameLayout parent_view, int resource_id)
	{
		token_count ++;
		String token = String.valueOf(resource_id) + "_" + token_count;
		
		addTrackToken(parent_view, token);
	}

	private String getTrackToken(FrameLayout parent_view)
	{
		String token = null;
		// Returns null when the layout has no second child or it is not a TextView.
		View childView = (View) parent_view.getChildAt(1);
		
		if (childView != null && childView instanceof TextView)
		{
			TextView text_view = (TextView) childView;
			token = (String) text_view.getText();
		}

		return (token);
	}

	private void deleteTrackToken(FrameLayout parent_view)
	{
		// The tag view is expected to be the second child, right after the image view
		TextView text_view = (TextView) parent_view.getChildAt(1);
		if (text_view != null) {
			String token = (String) text_view.getText();

			mImageResourceTrack.remove(token);
		}
	}

	/**
	 * trigger Runtime.GC to release the image resource recycled by us 
	 */
	Runnable mGCProcess = new Runnable() {
		public void run() {
			System.gc();
		}
	};

	private void delayGC() {
		// Removing the pending run first merges several unloads within two seconds into one
		// System.gc() call, two seconds after the last one.
		mMainThreadHandler.removeCallbacks(mGCProcess);
		mMainThreadHandler.postDelayed(mGCProcess, 2000);
	}

	private static BitmapFactory.Options getBitmapOptions(Context context) {

		final BitmapFactory.Options out = new BitmapFactory.Options();

		out.inScaled = true;
		out.inJustDecodeBounds = false;
		// Equal source and target densities give a scale of 1, so the bitmap keeps its stored
		// pixel size even with inScaled set.
		out.inDensity = DEFAULT_DENSITY;
		out.inTargetDensity = DEFAULT_DENSITY;

		return out;
	}

}
