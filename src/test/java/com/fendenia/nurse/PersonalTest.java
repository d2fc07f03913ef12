package com.fendenia.nurse;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fendenia.network.AsyncBitmapLoader;
import com.fendenia.network.AsynPushService;
import com.fendenia.utils.DataCleanManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PersonalTest extends AppTestBase {

	private boolean downloaded(ImageView image) {
		return shadowOf(image.getDrawable()).getCreatedFromResId() == -1;
	}

	@Test
	public void showsTheProfileAndThePortrait() throws Exception {
		login();
		run("tap tabs:2");
		assertEquals("王丽", text("myself_username"));
		assertTrue(downloaded((ImageView) phone.find("my_portrait")));
		run("tap personal_info");
		assertTrue(phone.top() instanceof PersonInfoActivity);
		assertEquals("女", text("myself_sex"));
		assertEquals("32岁", text("myself_age"));
		assertEquals("北京市朝阳区", text("myself_area"));
		assertEquals("13800000001", text("myself_telephone"));
		assertEquals("8年", text("myself_workyear"));
		assertEquals("老年护理、术后康复", text("myself_expert"));
		assertEquals("朝阳医院", text("myself_workplace"));
		assertEquals("260元/天", text("myself_price"));
		assertTrue(downloaded((ImageView) phone.find("person_portrait")));
		run("back");
		assertTrue(phone.top() instanceof MainActivity);
	}

	@Test
	public void pushedMessagesAreStoredOnceListedAndOpened() throws Exception {
		login();
		assertEquals(2, DatabaseHelper.getInstance().getUserMessage().size());
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).size());
		idleFor(61);
		assertEquals(2, DatabaseHelper.getInstance().getUserMessage().size());

		run("tap tabs:2", "tap personal_message");
		assertEquals(2, ((ListView) phone.find("xListView")).getAdapter().getCount() - 2);
		run("tap xListView:0");
		assertTrue(phone.top() instanceof WebviewActivity);
		assertEquals("消息", text("tv_top_title"));
		assertEquals(phone.server.getUrl() + "/files/message1.html",
				phone.top().getIntent().getStringExtra("open_url"));
	}

	@Test
	public void aStoppedPushServiceAsksNoMore() throws Exception {
		ReflectionHelpers.setStaticField(DatabaseHelper.class, "mCurUserId", "1001");
		ServiceController<AsynPushService> service = Robolectric.buildService(AsynPushService.class).create();
		phone.settle();
		assertEquals(2, DatabaseHelper.getInstance().getUserMessage().size());
		Looper main = Looper.getMainLooper();
		assertNotEquals(Duration.ZERO, shadowOf(main).getNextScheduledTaskTime());
		service.destroy();
		assertEquals(Duration.ZERO, shadowOf(main).getNextScheduledTaskTime());
	}

	@Test
	public void photosLoadIntoTheWall() throws Exception {
		login();
		run("tap tabs:2", "tap personal_photo");
		GridView wall = (GridView) phone.find("photo_wall");
		assertEquals(3, wall.getCount());
		wall.getAdapter().getView(2, null, wall);
		phone.settle();
		ImageView photo = (ImageView) wall.getAdapter().getView(2, null, wall).findViewById(R.id.photo);
		assertTrue(downloaded(photo));
	}

	@Test
	public void bitmapsComeFromMemoryThenFilesUntilTheCacheIsCleaned() throws Exception {
		final Bitmap[] loaded = new Bitmap[1];
		AsyncBitmapLoader.ImageCallBack callBack = new AsyncBitmapLoader.ImageCallBack() {
			@Override
			public void imageLoad(ImageView imageView, Bitmap bitmap) {
				loaded[0] = bitmap;
			}
		};
		String url = phone.server.getUrl() + "/files/photo1.png";
		AsyncBitmapLoader loader = new AsyncBitmapLoader();
		assertNull(loader.loadBitmap(null, url, callBack));
		phone.settle();
		assertNotNull(loaded[0]);
		assertSame(loaded[0], loader.loadBitmap(null, url, callBack));
		assertNotNull(new AsyncBitmapLoader().loadBitmap(null, url, callBack));
		assertNull(loader.loadBitmap(null, "files/photo1.png", callBack));

		DataCleanManager.cleanApplicationData(RuntimeEnvironment.getApplication());
		assertNull(new AsyncBitmapLoader().loadBitmap(null, url, callBack));
	}

	private void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		phone.settle();
	}
}
