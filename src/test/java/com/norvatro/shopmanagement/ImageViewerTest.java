package com.norvatro.shopmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.norvatro.shopserver.ShopServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImageViewerTest extends ShopTestBase {

	/** A photo of line 5 as the vendor stores it and the shop data names it. */
	private String photoOfLine5() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the listener lambda store the upload's result.
		final String[] guid = { null };
		UploadHelper upload = new UploadHelper(host);
		upload.setOnUploadCompleteListener(result -> guid[0] = result);
		upload.executeUpload(1, "5", Base64.encodeToString(Files.readAllBytes(Paths.get("src/main/res/drawable/photo.png")), Base64.DEFAULT), null);
		waitFor(() -> guid[0] != null && !guid[0].isEmpty());
		try (Connection db = ShopServer.connect()) {
			db.createStatement().execute("INSERT INTO dbo.LineItemImages (LineItemID, ImageUnique, IsVideo) VALUES (5, '" + guid[0] + "', 0)");
		}
		return guid[0];
	}

	private ImageExpandActivity openViewer(String guid) throws Exception {
		// The viewer needs the image id, the owning line id and the ImageType to know where the
		// image belongs.
		Intent intent = new Intent(app, ImageExpandActivity.class).putExtra("ImageUnique", guid).putExtra("ID", "5")
				.putExtra("ImageType", ImageExpandActivity.ImageType.LineItem);
		ImageExpandActivity viewer = Robolectric.buildActivity(ImageExpandActivity.class, intent).setup().get();
		DrawableImageView image = (DrawableImageView) viewer.findViewById(R.id.ImageExpandImageView);
		// The drawable is set only after the download finishes; waiting for a non-null bitmap
		// avoids acting on a placeholder.
		waitFor(() -> image.getDrawable() != null && image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap() != null);
		return viewer;
	}

	@Test
	public void photoIsTextedAsALink() throws Exception {
		String guid = photoOfLine5();
		ImageExpandActivity viewer = openViewer(guid);
		shadowOf(viewer).clickMenuItem(R.id.action_text);
		Intent text = shadowOf(viewer).getNextStartedActivity();
		assertEquals(TextMessageActivity.class.getName(), text.getComponent().getClassName());
		assertEquals("5", text.getStringExtra("LineItemID"));
		// The message text is the image page address with the id as its query value.
		assertEquals("https://www.shop.example/imageget.aspx?id=" + guid, text.getStringExtra("MessageText"));
	}

	@Test
	public void drawingIsSavedInPlaceOfThePhoto() throws Exception {
		String guid = photoOfLine5();
		ImageExpandActivity viewer = openViewer(guid);
		shadowOf(viewer).clickMenuItem(R.id.action_save);
		// Saving finishes the viewer once the new image is stored.
		waitFor(viewer::isFinishing);
		String now = scalar("SELECT ImageUnique FROM dbo.LineItemImages WHERE LineItemID = 5");
		// The line keeps exactly one image row, but under a new id.
		assertNotEquals(guid, now);
		assertEquals("1", scalar("SELECT COUNT(*) FROM dbo.LineItemImages WHERE LineItemID = 5"));
		// the replaced photo is gone from the store: its delete is sent on its own, beside the save
		waitFor(() -> "".equals(HttpHelper.HttpGet("https://storage.shop.example/images/" + guid + ".png", "")));
	}
}
