package com.fendenia.nurse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import start.Phone;

/** Runs the app against the stand-in server through the start's Phone, and reads what it reported. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Phone phone;
	private ByteArrayOutputStream output = new ByteArrayOutputStream();

	@Before
	public void startPhone() throws IOException {
		// Clears two static fields of DatabaseHelper, so no database or user state carries over
		// from the previous test.
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "mInstance", null);
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "mCurUserId", null);
		// Autoflush, so reported() sees every line at once. UTF-8 matches the decoding in
		// reported().
		phone = new Phone(new PrintStream(output, true, "UTF-8"));
		phone.startServer();
	}

	@After
	public void stopPhone() {
		phone.stop();
	}

	/** Logs in with the seeded account and returns the main screen. */
	protected Activity login() throws Exception {
		phone.launch();
		// The account that the server seeds at start.
		run("type et_login_user 13800000001", "type et_login_passwd 123456", "tap bt_login_login_btn");
		return phone.top();
	}

	protected void run(String... lines) throws Exception {
		for (String line : lines) {
			phone.run(line);
		}
	}

	/** What the phone reported since the last call. */
	protected String reported() {
		String text = new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
		// Reset, so each call returns only text reported since the last one.
		output.reset();
		return text;
	}

	protected String text(String id) {
		// The view must be a TextView, or the cast throws.
		return ((TextView) phone.find(id)).getText().toString();
	}

	protected boolean shown(String id) {
		return phone.find(id).getVisibility() == View.VISIBLE;
	}
}
