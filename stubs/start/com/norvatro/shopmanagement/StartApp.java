/*
 * The app's start here: launches MainActivity under Robolectric (the app's host on this machine)
 * with the prefs pointed at this machine, and prints what the screen shows.
 * mvn -q test -Dtest=StartApp [-Dslot=N]   (N = the drawer slot, as the FragmentNumber extra)
 */
package com.norvatro.shopmanagement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvatro.shopserver.ShopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ShopServer server = ShopServer.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("MySettings", Context.MODE_PRIVATE).edit()
				.putString("IpAddress", "127.0.0.1")
				.putString("Port", String.valueOf(server.port))
				.putString("LocationID", System.getProperty("location", "1"))
				.commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		if (System.getProperty("slot") != null) intent.putExtra("FragmentNumber", Integer.parseInt(System.getProperty("slot")));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		for (int i = 0; i < 20; i++) {
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("== " + activity.getTitle());
		ListView drawer = (ListView) activity.findViewById(R.id.DrawerListView);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			System.out.println("drawer: " + ((TextView) row.findViewById(R.id.DrawerItemTextView)).getText());
		}
		print(activity.findViewById(R.id.ContentFrame), "");
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
			System.out.println("dialog:");
			print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() == 0 && text.getHint() == null) return;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			if (view instanceof CompoundButton) shown = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + shown;
			System.out.println(indent + shown);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
		}
	}
}
