/*
 * Shows one stored photo or video named by the launching intent's extras, and lets the user pick a
 * drawing color for the photo and save it, share it or text a link to it. onCreate reads the
 * extras, sets up the shared ImageLoader once and starts an asynchronous image download. When a
 * photo finishes loading, a blank bitmap of the same size is created and paired with it in
 * ImageExpand. The save and share actions both read that bitmap, so they do nothing until the
 * download has completed. In video mode the photo controls are hidden, and the clip streams into a
 * VideoView whose controller stays on screen while the progress bar follows buffering.
 */
package com.norvatro.shopmanagement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.OutputStream;

public class ImageExpandActivity extends Activity {

	RelativeLayout ParentLayout;
	DrawableImageView ImageExpand;
	TextView DateTimeStampTextView;
	PaintSurface ImageSurface;
	/**
	 * ImageUnique is the name used in the image URL, the video URL and the texted link. ID is
	 * passed on unchanged to the save helper and the text screen.
	 */
	String ID = "",
			DateTimeStamp,
			ImageUnique;
	ImageType type;
	/**
	 * alteredBitmap stays null until a photo (not a video) finishes loading, and ImageSave and
	 * ImageShare check it before doing anything.
	 */
	private Bitmap alteredBitmap, EditedImage;
	private ColorSeekBar colorPicker;
	private Typeface font;
	private ProgressDialog saveDialog;
	private ProgressBar progressBar;
	private VideoView videoView;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Comes from the "IsVideo" extra, defaulting to false, and decides both the screen layout and
	 * which menu items appear.
	 */
	private boolean isVideo = false;
	Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_expand);

		activity = this;
		ParentLayout = (RelativeLayout) findViewById(R.id.ParentLayout);
		DateTimeStampTextView = (TextView) findViewById(R.id.DateTimeStampTextView);
		ImageExpand = (DrawableImageView) findViewById(R.id.ImageExpandImageView);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		videoView = (VideoView)findViewById(R.id.videoView);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		font = Typeface.createFromAsset(getAssets(), "fonts/roboto-light.ttf");
		
		Utilities.applyFonts(findViewById(android.R.id.content), font);
			
		// The launching intent must carry extras, because getExtras returns null when there are
		// none and the next line would then throw.
		Bundle bundle = this.getIntent().getExtras();
		ImageUnique = bundle.getString("ImageUnique");
		ID = bundle.getString("ID");
		// Holds the record kind. shareText uses it to choose the key for the ID, and ImageSave
		// uses it to choose the save type.
		type = (ImageType) bundle.getSerializable("ImageType");
		isVideo = bundle.getBoolean("IsVideo", false);

		// If we don't have the video, show only image.
		if (!isVideo)
		{
			setTitle("Image");
		}
		else
		{
			setTitle("Video");
		}

		// ImageLoader is a process-wide singleton, so it is configured only the first time and any
		// later opening reuses that setup.
		if (!imageLoader.isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.FIFO)
					.build();
			imageLoader.init(config);
		}
		
        // Memory and disk caching are both off, so every opening downloads the file again. The
        // same placeholder drawable covers loading, an empty URI and failure. RGB_565 uses 2 bytes
        // per pixel instead of the 4 used by ARGB_8888.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.photo)
                .showImageForEmptyUri(R.drawable.photo)
                .showImageOnFail(R.drawable.photo)
                .cacheInMemory(false)
                .cacheOnDisc(false)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        
		String ImageLink = String.format("https://storage.shop.example/images/%1$s.png", ImageUnique);
		// The download runs off the main thread. This listener fires only when it succeeds, so a
		// failed load leaves alteredBitmap null.
		imageLoader.loadImage(ImageLink, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {

				ImageExpand.setImageBitmap(loadedBitmap);

				if (!isVideo) {
	        		// The new bitmap matches the loaded image's width, height and config but
	        		// starts blank. For example, a 1024x768 RGB_565 image gives 1024*768*2 =
	        		// 1,572,864 bytes.
	        		alteredBitmap = Bitmap.createBitmap(loadedBitmap.getWidth(), loadedBitmap.getHeight(), loadedBitmap.getConfig());
	        		// Both bitmaps go to ImageExpand together. The blank one is the bitmap later
	        		// saved or shared.
	        		ImageExpand.setNewImage(alteredBitmap, loadedBitmap);
	        	}
			}
		});

		colorPicker = (ColorSeekBar) findViewById(R.id.colorPicker);
		// The picker starts on red, and every color chosen afterwards is forwarded to ImageExpand.
		colorPicker.setColor(Color.RED);
		colorPicker.setBarHeight(5);
		colorPicker.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
			@Override
			public void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color) {
				ImageExpand.setColor(color);
			}
		});

		if (isVideo) {
			colorPicker.setVisibility(View.GONE);
			ImageExpand.setVisibility(View.GONE);
			videoView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);

			// Keeps the controls on screen; back closes the activity.
			final MediaController mediaController = new MediaController(this)
			{
			   @Override
			   public void hide() { }

			   @Override
			   public boolean dispatchKeyEvent(KeyEvent event) 
			   {
			      int keyCode = event.getKeyCode();
			      if (keyCode ==  KeyEvent.KEYCODE_BACK)
			      {
			         // super.hide() skips the empty override and really removes the controls
			         // before the activity finishes.
			         super.hide();
			         finish();
			         return true;
			      }
			      return super.dispatchKeyEvent(event);
			   }
			};

			videoView.setMediaController(mediaController);

			String VideoLink = String.format("https://storage.shop.example/videos/%1$s.mp4", ImageUnique);
			videoView.setVideoURI(Uri.parse(VideoLink));
			videoView.requestFocus();
			// Playback starts only once the player reports it is prepared, and buffering progress
			// is hooked up at that same point.
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(final MediaPlayer mp) {
		        	if (activity != null) {
		        		progressBar.setVisibility(View.VISIBLE);

                        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                            @Override
                            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                // percent runs from 0 to 100, and the bar is hidden once the whole
                                // clip is buffered.
                                progressBar.setProgress(percent);
                                if (percent == 100) {
                                	progressBar.setVisibility(View.GONE);
                                }
                            }
                        });

                        videoView.start();
                        // The 50,000 ms timeout has no effect in practice, since the overridden
                        // hide() ignores it.
                        mediaController.show(50000);
					}
					
				}
			});

			videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
						progressBar.setVisibility(View.GONE);
					}
					if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
						progressBar.setVisibility(View.VISIBLE);
					}
					if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
						progressBar.setVisibility(View.VISIBLE);
					}
					// Returning false lets the player's default handling of these info events
					// continue.
					return false;
				}
			});
		}
	}

	/**
	 * Overrides Activity.setTitle to wrap the whole title in a span, so the action bar uses the
	 * loaded font. onCreate loads the font before the first call.
	 */
	public void setTitle(CharSequence s) {
		SpannableString sb = new SpannableString(s);
		sb.setSpan(new TypeFaceSpan(font), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		getActionBar().setTitle(sb);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.image_expand, menu);

		// Save, share and text work only on a photo, so they are hidden in video mode.
		if (isVideo) {
			menu
					.findItem(R.id.action_save)
					.setVisible(false);
			menu
					.findItem(R.id.action_share)
					.setVisible(false);
			menu
					.findItem(R.id.action_text)
					.setVisible(false);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_save:
			ImageSave();
			break;
		case R.id.action_share:
			ImageShare();
			break;
		case R.id.action_text:
			shareText();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
		
	}
	
	/**
	 * Creates a new MediaStore image entry and writes alteredBitmap into it as a JPEG at quality
	 * 100. It then offers that entry's URI through a share chooser.
	 */
	private void ImageShare() {
		if (alteredBitmap != null) {
			final Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "Image");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try {
				OutputStream outstream = getContentResolver().openOutputStream(imageUri);
				alteredBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
				outstream.close();
			} catch (Exception e) {
				/* do nothing */
			}
			intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            startActivity(Intent.createChooser(intent, "Share Image"));
        }
	}
	
	/**
	 * Runs only when a drawable is showing and ImageUnique is not empty. It opens
	 * TextMessageActivity with the ID under a type-specific key, plus a message holding the image
	 * link.
	 */
	private void shareText() {
		if(ImageExpand.getDrawable() != null) {
			if (!ImageUnique.equals("")) {
				String LinkType = "";
				// Employee matches no case, so for that type the ID is stored under an empty key.
				switch (type) {
				case LineItem:
					LinkType = "LineItemID";
					break;
				case Vehicle:
					LinkType = "VehicleID";
					break;
				case MPI:
					LinkType = "MPIDetailID";
				default:
					break;
					
				}
				
				Bundle bundle = new Bundle();
				bundle.putString(LinkType, ID);
				bundle.putString("MessageText", String.format("https://www.shop.example/imageget.aspx?id=%s", ImageUnique));

				Intent intent = new Intent(activity, TextMessageActivity.class);

				intent.putExtras(bundle);

				startActivity(intent);
			}
		}
	}
	
	private void ImageSave() {
		if (alteredBitmap != null) {
			// Stays -1 for Employee, since no CameraHelper constant is mapped to it.
			int saveType = -1;
			switch (type) {
			case Vehicle:
				saveType = CameraHelper.IMAGE_TYPE_VEHICLE;
				break;
			case LineItem:
				saveType = CameraHelper.IMAGE_TYPE_LINEITEM;
				break;
			case MPI:
				saveType = CameraHelper.IMAGE_TYPE_MPIITEM;
				break;
			default:
				break;
			}
			
			CameraHelper cameraHelper = new CameraHelper(activity);
			cameraHelper.setOptions(ID, saveType, ImageUnique);
			cameraHelper.setOnCompleteListener(new CameraHelper.OnCompleteListener(){

				@Override
				public void onComplete(String imageUrl) {
					// The helper may call back after the activity has been destroyed, so finish()
					// runs only while the activity is still alive.
					if (activity != null && !activity.isDestroyed()) {
						try
						{
							finish();
						}
						catch (Exception e)
						{
							
						}
					}
				}
			});
			
			cameraHelper.captureImageDrawing(alteredBitmap);
		}
	}

	/**
	 * Of these, only LineItem, Vehicle and MPI are mapped to a key or a save type.
	 */
	public enum ImageType {
		LineItem, Vehicle, MPI, Employee
	}
}
