/*
 * Drives the app under Robolectric from script commands. run echoes a line, acts on views, then
 * calls settle. settle advances the main looper with the real time that has passed and polls the
 * AsyncTask executors until three rounds in a row are quiet. Between rounds, runAppAsks turns the
 * intents the shadow application recorded into activity and service controllers kept in stack and
 * services, and tears down activities that are finishing. report then prints toasts and
 * notifications not printed before. Views are looked up first in a showing dialog of the top
 * activity, then in that activity's window.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fendenia.utils.CommonUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import server.NurseServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part around the app under Robolectric: starts what the app asks for (activities,
 * services), finishes what it closes, delivers keys and touches, lets time pass, and reports what
 * the app shows. Used by the start (Start) and by the tests.
 */
public class Phone {
	/** Thrown in place of the JVM's end when the app calls System.exit. */
	public static class ExitException extends SecurityException {
	}

	/**
	 * Receives the echoed script lines and every "> " report.
	 */
	private final PrintStream out;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The last controller is the foreground activity; those below it were paused and stopped when
	 * the next one started.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Services built here, one controller per class name, so that a later stop request can destroy
	 * them.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	/**
	 * Stays null when -Dserver names an outside server.
	 */
	public NurseServer server;
	/**
	 * How many entries of the shadow's toast list are already printed.
	 */
	private int toasts;
	/**
	 * Notifications posted at the last report; new ones are those not equal to any in this list.
	 */
	private List<Notification> notifications = new ArrayList<Notification>();
	/**
	 * Bound service connections already matched to service intents.
	 */
	private int bound;
	/**
	 * Set once an ExitException ends a command.
	 */
	public boolean exited;
	/** Real time up to which the main looper's clock has been moved. */
	private long clock = System.nanoTime() / 1000000;

	public Phone(PrintStream out) {
		this.out = out;
	}

	/** The stand-in server in-process, unless -Dserver=URL names another; the app's serverUrl points at it. */
	public String startServer() throws IOException {
		String url = System.getProperty("server");
		// With the property missing or empty, a server is built over the stubs/server directory
		// and its own URL is used.
		if (url == null || url.isEmpty()) {
			server = new NurseServer(new File("stubs/server"), 0);
			url = server.getUrl();
		}
		// Start calls this before launch, so the app sees the URL from its first screen on.
		CommonUtils.putPreferenceValue("serverUrl", url);
		return url;
	}

	public Activity launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(intent);
		settle();
		// The top may differ from the launcher activity when that one started another and finished
		// itself during settle.
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public void stop() {
		// There is nothing to stop when the URL came from -Dserver.
		if (server != null) {
			server.stop();
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			// The intent must name its component; runAppAsks passes only those from this package.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty()) {
				// The old top goes to stopped, as on a phone; runAppAsks restarts it when the new
				// one finishes.
				stack.get(stack.size() - 1).pause().stop();
			}
			out.println("> started " + cls.getSimpleName());
			// setup takes the new activity through to resumed and visible.
			stack.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			out.println("> unknown activity " + intent);
		}
	}

	/**
	 * Runs the main looper and the app's background work until both are quiet, then handles what the app asked for.
	 * The looper's clock follows the time that really passes, as a phone's does.
	 */
	public void settle() {
		Looper main = Looper.getMainLooper();
		// Ends after three quiet rounds in a row or after 400 rounds, whichever comes first; with
		// quiet naps of 5 ms, three quiet rounds take at least about 15 ms.
		for (int quiet = 0, round = 0; quiet < 3 && round < 400; round++) {
			runAppAsks();
			long now = System.nanoTime() / 1000000;
			// Moves the looper's clock by the real time since the last move and runs the tasks
			// that have come due.
			shadowOf(main).idleFor(Duration.ofMillis(now - clock));
			clock = now;
			// The app's AsyncTasks run one at a time on the serial executor, which holds the one in flight.
			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			boolean busy = ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null
					|| pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
					|| !shadowOf(main).isIdle();
			// Any busy round starts the count again.
			quiet = busy ? 0 : quiet + 1;
			// Wakes when the looper's next task is due, so that it runs before what other threads post later.
			long nap = busy ? 20 : 5;
			Duration next = shadowOf(main).getNextScheduledTaskTime();
			// A zero duration means nothing is scheduled, so the plain nap stands.
			if (!next.isZero()) {
				// For example, busy with a task due in 8 ms gives a nap of 8; a task already
				// overdue gives 0, so there is no sleep.
				nap = Math.max(0, Math.min(nap, next.toMillis() - SystemClock.uptimeMillis()));
			}
			try {
				Thread.sleep(nap);
			} catch (InterruptedException e) {
				// An interrupt ends settling without the final handling and report.
				return;
			}
		}
		// Acts on asks made during the last round, then reports once per settle.
		runAppAsks();
		report();
	}

	@SuppressWarnings("unchecked")
	private void runAppAsks() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			// Explicit intents into this package open an activity here; anything else is only
			// printed with its action and data.
			if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
				start(intent);
			} else {
				out.println("> leaves the app: " + intent.getAction() + " " + (intent.getData() != null ? intent.getData() : ""));
			}
		}
		// Service intents are drained first so they can be matched against new bindings.
		List<Intent> started = new ArrayList<Intent>();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started.add(intent);
		}
		// A bound service is built by Robolectric itself (robolectric.bindRealServices); each new
		// binding accounts for one of the service intents recorded.
		int newBinds = shadowOf(app).getBoundServiceConnections().size() - bound;
		bound += newBinds;
		// Walks newest first, so the first newBinds intents are reported as bound and the rest as
		// started. With three intents and one new binding, the last intent is bound and the other
		// two are started.
		for (int i = started.size() - 1; i >= 0; i--) {
			String name = started.get(i).getComponent().getClassName();
			if (newBinds-- > 0) {
				out.println("> bound service " + name);
			} else if (!services.containsKey(name)) {
				try {
					out.println("> started service " + name);
					// Creates the service, then delivers onStartCommand with flags 0 and start id
					// 1.
					services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), started.get(i))
							.create().startCommand(0, 1));
				} catch (ClassNotFoundException e) {
					out.println("> unknown service " + name);
				}
			}
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			// Only services built here have a controller; stopping a bound or unknown service
			// prints nothing.
			ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
			if (service != null) {
				service.destroy();
				out.println("> stopped service " + intent.getComponent().getClassName());
			}
		}
		// Goes top down, so removing an entry never shifts one not yet visited.
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller.get().isFinishing()) {
				// Taken before removal, since afterwards the index no longer tells whether this
				// entry was the top.
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				controller.pause().stop().destroy();
				out.println("> finished " + controller.get().getClass().getSimpleName());
				if (wasTop && !stack.isEmpty()) {
					// The activity below goes back to resumed, undoing the pause and stop done in
					// start.
					stack.get(stack.size() - 1).restart().resume();
				}
			}
		}
	}

	private void report() {
		List<Toast> shown = shadowOf(app).getShownToasts();
		// toasts carries on from the last report, so each toast is printed once.
		for (; toasts < shown.size(); toasts++) {
			// The text is read from the toast shadow's field by reflection.
			out.println("> toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
		}
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		for (Notification n : posted) {
			// Compared by equals with the previous list, so a notification that disappears and is
			// posted again prints again.
			if (!notifications.contains(n)) {
				out.println("> notification: " + n.tickerText);
			}
		}
		notifications = posted;
	}

	/** Runs one script line; false once the app has ended. */
	public boolean run(String line) throws Exception {
		line = line.trim();
		// Blank lines and # lines are not echoed and do not settle.
		if (line.isEmpty() || line.startsWith("#")) {
			return true;
		}
		out.println(line);
		// Splits into at most three words so that type keeps the spaces in its text: "type note
		// two words" gives words[2] = "two words".
		String[] words = line.split("\\s+", 3);
		String verb = words[0];
		// Everything after the verb, so a quoted target may hold spaces.
		String arg = line.substring(verb.length()).trim();
		try {
			if (verb.equals("type")) {
				((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
			} else if (verb.equals("tap") || verb.equals("longtap")) {
				tap(arg, verb.equals("longtap"));
			} else if (verb.equals("pull")) {
				pull(find(arg));
			} else if (verb.equals("back")) {
				back();
			} else if (verb.equals("wait")) {
				// settle moves the looper's clock with the wall clock, which the app reads too.
				long end = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
				while (System.currentTimeMillis() < end) {
					settle();
				}
			} else if (verb.equals("show")) {
				show();
			} else if (verb.equals("shot")) {
				shot(arg);
			} else {
				out.println("> unknown command");
			}
		} catch (RuntimeException e) {
			Throwable cause = e;
			// Searches the whole cause chain, since the exit may arrive wrapped by code between
			// the app and this call.
			while (cause != null && !(cause instanceof ExitException)) {
				cause = cause.getCause();
			}
			if (cause == null) {
				// Other failures, such as a missing view, end the whole script run.
				throw e;
			}
			out.println("> the app exited");
			exited = true;
			return false;
		}
		settle();
		// False once the last activity has finished.
		return top() != null;
	}

	/** System.exit from the app ends only the app, not the JVM that hosts it. */
	@SuppressWarnings("removal")
	public static void catchExit() {
		// Every permission except exit is allowed; Start removes this manager again when it ends.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitException();
			}
		});
	}

	public void back() {
		Dialog dialog = topDialog();
		// Both a down and an up are sent, as the platform handles back when the key comes up after
		// going down.
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		if (dialog != null) {
			dialog.dispatchKeyEvent(down);
			dialog.dispatchKeyEvent(up);
		} else if (top() != null) {
			top().dispatchKeyEvent(down);
			top().dispatchKeyEvent(up);
		}
	}

	/** The latest dialog while it shows, unless it belongs to an activity under the top one. */
	private Dialog topDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		Context owner = dialog.getContext();
		// Unwraps context wrappers down to the activity that owns the dialog, if there is one.
		while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		// A dialog built on a context that is not an activity counts as on top.
		return owner instanceof Activity && owner != top() ? null : dialog;
	}

	private View topWindow() {
		Dialog dialog = topDialog();
		if (dialog != null) {
			return dialog.getWindow().getDecorView();
		}
		// Null when no activity is left.
		return top() == null ? null : top().getWindow().getDecorView();
	}

	/** An id name (R.id or android's), "<id>:<n>", or "text" in quotes. */
	public View find(String target) {
		// Resolves id names only, from the app's ids first and then android's; 0 means no such
		// name exists.
		int id = app.getResources().getIdentifier(target, "id", app.getPackageName());
		if (id == 0) {
			id = app.getResources().getIdentifier(target, "id", "android");
		}
		View view = null;
		Dialog dialog = topDialog();
		// A showing dialog is searched before the activity under it.
		if (dialog != null && id != 0) {
			view = dialog.findViewById(id);
		}
		if (view == null && id != 0 && top() != null) {
			view = top().getWindow().getDecorView().findViewById(id);
		}
		if (view == null) {
			throw new IllegalArgumentException("no view " + target);
		}
		return view;
	}

	public void tap(String target, boolean longTap) {
		if (target.startsWith("\"")) {
			// Drops the quotes; the closing one is optional.
			String text = target.substring(1, target.length() - (target.endsWith("\"") ? 1 : 0));
			// Searches the dialog's window first when one shows, then the activity's window.
			if (!tapText(topWindow(), text, longTap) && !tapText(top().getWindow().getDecorView(), text, longTap)) {
				throw new IllegalArgumentException("no view shows " + target);
			}
			return;
		}
		int colon = target.lastIndexOf(':');
		// Only a numeric part after the last colon makes an index; otherwise the whole target is
		// looked up as an id name.
		if (colon > 0 && target.substring(colon + 1).matches("\\d+")) {
			View holder = find(target.substring(0, colon));
			int n = Integer.parseInt(target.substring(colon + 1));
			if (holder instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) holder;
				// Rows are counted after header rows: in an XListView with its one header, list:0
				// taps position 1.
				int position = n + (list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0);
				tapRow(list, position, longTap);
			} else {
				// Other groups take their n-th child.
				click(((ViewGroup) holder).getChildAt(n), longTap);
			}
			return;
		}
		click(find(target), longTap);
	}

	/** A view that is not enabled takes no touch, as on a phone. */
	private boolean enabled(View view) {
		if (!view.isEnabled()) {
			// Names the view by its id, else by its text, else just as "view".
			String name = view.getId() > 0 ? nameOf(view.getId()) : null;
			out.println("> not enabled: " + (name != null ? name : view instanceof TextView ? ((TextView) view).getText() : "view"));
		}
		return view.isEnabled();
	}

	private void click(View view, boolean longTap) {
		if (!enabled(view)) {
			return;
		}
		if (longTap) {
			view.performLongClick();
		} else {
			view.performClick();
		}
	}

	private void tapRow(AdapterView<?> list, int position, boolean longTap) {
		// Only laid-out rows have a child view, found by offsetting from the first visible
		// position.
		View child = list.getChildAt(position - list.getFirstVisiblePosition());
		if (!enabled(list) || !enabled(child)) {
			return;
		}
		if (longTap) {
			child.performLongClick();
		} else {
			// A short tap goes through the list's item click listener with the adapter's id; a
			// long tap goes to the row view itself.
			list.performItemClick(child, position, list.getAdapter().getItemId(position));
		}
	}

	private boolean tapText(View view, String text, boolean longTap) {
		if (view == null || !view.isShown()) {
			return false;
		}
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getCount(); i++) {
				Object item = list.getItemAtPosition(i);
				// Matches an item's toString, which for a CalendarView grid is the cell's
				// yyyy-MM-dd string.
				if (item != null && text.equals(item.toString())) {
					tapRow(list, i, longTap);
					return true;
				}
			}
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			View holder = view;
			// Climbs to the nearest clickable ancestor; inside an AdapterView, the row is tapped
			// as a row instead.
			while (!holder.isClickable() && holder.getParent() instanceof View) {
				if (holder.getParent() instanceof AdapterView) {
					AdapterView<?> list = (AdapterView<?>) holder.getParent();
					tapRow(list, list.getPositionForView(holder), longTap);
					return true;
				}
				holder = (View) holder.getParent();
			}
			// With no clickable ancestor, the topmost view reached is clicked.
			click(holder, longTap);
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Depth-first; the first match wins.
				if (tapText(((ViewGroup) view).getChildAt(i), text, longTap)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Drags the list down from its top by 400 pixels, as a finger pulling to refresh. */
	public void pull(View list) {
		long time = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// All events share one timestamp; y runs from 10 to 410 in 40-pixel steps, eleven moves in
		// all.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int y = 10; y <= 410; y += 40) {
			list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, 410, 0));
	}

	public void show() {
		out.println("  [" + top().getClass().getSimpleName() + "]");
		if (topDialog() != null) {
			out.println("  dialog:");
			print(topDialog().getWindow().getDecorView(), "    ");
		}
		print(top().getWindow().getDecorView(), "  ");
	}

	private void print(View view, String indent) {
		// Hidden views and their subtrees are left out.
		if (!view.isShown()) {
			return;
		}
		String name = view.getId() > 0 ? nameOf(view.getId()) : null;
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			// The count covers every row in the adapter, while the texts below come only from rows
			// that have a child view.
			out.println(indent + (name != null ? name : "list") + ": " + list.getCount() + " rows");
			StringBuilder cells = new StringBuilder();
			for (int i = 0; i < list.getChildCount(); i++) {
				StringBuilder row = new StringBuilder();
				texts(list.getChildAt(i), row);
				// A ListView prints one line per row; other adapters, such as a grid, put all
				// their cells on one line.
				if (list instanceof ListView && row.length() > 0) {
					out.println(indent + "  |" + row);
				} else {
					cells.append(row);
				}
			}
			if (cells.length() > 0) {
				out.println(indent + "  |" + cells);
			}
			return;
		}
		// A TextView prints when it has an id name or holds text.
		if (view instanceof TextView && (name != null || ((TextView) view).getText().length() > 0)) {
			out.println(indent + (name != null ? name : "text") + ": " + ((TextView) view).getText());
		} else if (name != null && !(view instanceof ViewGroup)) {
			out.println(indent + name);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}

	private void texts(View view, StringBuilder row) {
		// Zero-height views, such as a collapsed XListView header, add nothing.
		if (!view.isShown() || view.getHeight() == 0) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			row.append(' ').append(((TextView) view).getText()).append(" |");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), row);
			}
		}
	}

	private String nameOf(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (Exception e) {
			return null;
		}
	}

	/** The activity's window, with an open dialog drawn over it in the middle. */
	public void shot(String file) throws IOException {
		View window = top().getWindow().getDecorView();
		// The bitmap takes the size of the activity's window.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		window.draw(canvas);
		if (topDialog() != null) {
			View dialog = topWindow();
			// Half-transparent black dims the activity under the dialog.
			canvas.drawColor(0x80000000);
			// Centres the dialog: a 480-wide window and a 400-wide dialog give an x offset of 40.
			canvas.translate((window.getWidth() - dialog.getWidth()) / 2f, (window.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
		}
		FileOutputStream png = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		out.println("> saved " + file);
	}
}
