/*
 * Adapter that shows one 72 dp square, centre-cropped thumbnail for each GUID in the array it is
 * given. Two sentinel GUIDs from Constants map to the local add-photo and add-video drawables.
 * Every other GUID is loaded as a PNG through the shared Universal Image Loader, which is set up
 * on first use. The grid's recycled views are reused.
 */
package com.norvatro.shopmanagement;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** Square thumbnails of an item's images by GUID; the add-new GUIDs show as the camera tiles. */
public class ImageAdapter extends BaseAdapter {
	private final Context context;
	private final String[] imageUniques;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private final DisplayImageOptions options;

	public ImageAdapter(Context context, String[] imageUniques) {
		this.context = context;
		this.imageUniques = imageUniques;
		// ImageLoader is a process-wide singleton, so it is set up only if nothing has set it up
		// yet.
		if (!imageLoader.isInited()) {
			imageLoader.init(new ImageLoaderConfiguration.Builder(context).build());
		}
		// The photo drawable shows while an image loads, for an empty URI and on failure. Images
		// are cached on disc. RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo).showImageForEmptyUri(R.drawable.photo)
				.showImageOnFail(R.drawable.photo).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public int getCount() {
		return imageUniques.length;
	}

	@Override
	public Object getItem(int position) {
		return imageUniques[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is cast to ImageView as it is. Only a newly made view gets its size and
		// crop set.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			int size = Utilities.DpToPx(context, 72);
			imageView = new ImageView(context);
			imageView.setLayoutParams(new GridView.LayoutParams(size, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		String guid = imageUniques[position];
		if (guid.equals(Constants.GUID_ADD_NEW_IMAGE)) {
			imageView.setImageResource(R.drawable.add_photo);
		} else if (guid.equals(Constants.GUID_ADD_NEW_VIDEO)) {
			imageView.setImageResource(R.drawable.add_video);
		} else {
			// The server address is built as GUID plus .png. The load runs asynchronously, and the
			// placeholder from the options above shows in the meantime.
			imageLoader.displayImage("https://storage.shop.example/images/" + guid + ".png", imageView, options);
		}
		return imageView;
	}
}
