/*
 * Emulates the phone around the app under Robolectric so that tests can drive it by view id and
 * read it back as text. start resets the shared Backend and the app's settings and switches off
 * the previous Host held in last. Every public action (launch, tap, back, type, slide, pull) ends
 * with step. step advances the main looper by the real time passed, starts requested services,
 * opens activities started for a result, finishes closing ones and notes new toasts and clipboard
 * contents. The activity stack is the list of Screen records, and its last entry is the resumed
 * one. Services are found through Robolectric's bound-service records, so started and bound calls
 * share one instance.
 */
package net.lanlanor.newgp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import backend.Backend;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.activities.SplashActivity;
import net.lanlanor.newgp.activities.MainActivity;
import net.lanlanor.newgp.activities.GuideActivity;
import net.lanlanor.newgp.content.Pullable;

/**
 * The phone's part under Robolectric: launches the activities the app starts (with results back
 * to the caller), creates and starts the services it starts, lets bindService connect the
 * service's real binder (Robolectric's real bound services), and runs the main looper, its clock
 * going with real time, while background threads and HTTP replies arrive.
 */
public class Host {

	/**
	 * Fixed app data folder; start points the application info here and puts the lib folder below
	 * it.
	 */
	private static final String DATA_DIR = "/data/data/net.lanlanor.newgp";
	/** Held by the bound-service record of a started service (see startService). */
	private static final ServiceConnection STARTED = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};
	/** The previous test's phone, switched off when the next one starts. */
	private static Host last;

	public final Backend backend;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Activities in start order, the last one on top; only open adds to it and only finish removes
	 * from it.
	 */
	private final List<Screen> stack = new ArrayList<Screen>();
	/**
	 * Every service instance found in a record, kept so that shutDown can call onDestroy on it.
	 */
	private final Set<Service> seen = new LinkedHashSet<Service>();
	/**
	 * The most recently opened activity; step reads the activities it started from its shadow.
	 */
	private Activity any;
	/**
	 * Time up to which the main looper has been advanced; step moves it to the current wall time.
	 */
	private long clock = System.currentTimeMillis();
	private Toast toast;
	/**
	 * The clock when the current toast was first seen, so screen shows it only for its display
	 * time; clipAt does the same for the clipboard.
	 */
	private long toastAt;
	private ClipData clip;
	private long clipAt;
	/**
	 * Counts up on each onStartCommand, so every start gets a new id.
	 */
	private int startId;

	/** An activity on the stack, with who started it for a result. */
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Screen caller;
		Intent request;
		boolean stopped;
	}

	private Host(Backend backend) {
		this.backend = backend;
	}

	/** A new phone: stand-in reset, data dir, tunnel program installed, VPN consent not yet given. */
	public static Host start() {
		// Must be set before any bindService so that bound services get their real binder.
		System.setProperty("robolectric.bindRealServices", "true");
		// The old phone is destroyed before the backend it used is reset.
		if (last != null) last.shutDown();
		Backend b = Backend.get();
		b.reset();
		ApplicationInfo ai = RuntimeEnvironment.getApplication().getApplicationInfo();
		try {
			// the package's native library folder: the tunnel program is Debian's ss-local
			Path lib = Paths.get(DATA_DIR, "lib");
			Files.createDirectories(lib);
			Path so = lib.resolve("libtunnel.so");
			// createSymbolicLink fails on an existing file, so a link left by an earlier start is
			// removed first.
			Files.deleteIfExists(so);
			Files.createSymbolicLink(so, Paths.get("/usr/bin/ss-local"));
			ai.dataDir = DATA_DIR;
			ai.nativeLibraryDir = lib.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// VpnService.prepare answers the system's consent dialog until the person agrees (see step)
		ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// the app's one setting that points at the backend (another run may hold Backend.PORT)
		AppConfig.appUserId = b.url;
		// baseUrl and downloadAddress are derived from the backend's URL, so the app's requests go
		// to it.
		AppConfig.baseUrl = b.url;
		AppConfig.downloadAddress = b.url + "download";
		AppConfig.serverHost = null;
		return last = new Host(b);
	}

	/**
	 * The previous test's phone is switched off: its activities and services are destroyed, so
	 * that they leave the app's static listener lists.
	 */
	private void shutDown() {
		// Top down, so each activity goes before the one it was opened from; errors are ignored so
		// that one failing teardown does not stop the rest.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen s = stack.get(i);
			try {
				if (!s.stopped) s.controller.pause().stop();
				s.controller.destroy();
			} catch (Throwable e) {
			}
		}
		for (Service s : seen) {
			try {
				s.onDestroy();
			} catch (Throwable e) {
			}
		}
	}

	public Activity launch(Class<? extends Activity> c) {
		// No caller, so a launched activity returns no result.
		Activity a = open(new Intent(app, c), null, null);
		step();
		return a;
	}

	@SuppressWarnings("unchecked")
	private Activity open(Intent intent, Screen caller, Intent request) {
		Screen top = top();
		// The old top is paused before the new one is set up and stopped after it, in the order
		// Android uses.
		if (top != null && !top.stopped) top.controller.pause();
		Screen s = new Screen();
		try {
			// Only explicit intents arrive here: step resolves the component before calling open.
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			s.controller = Robolectric.buildActivity(c, intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		s.caller = caller;
		s.request = request;
		stack.add(s);
		// setup takes the activity through create, start, post-create, resume and visible in one
		// call.
		s.controller.setup();
		if (top != null && !top.stopped) {
			top.controller.stop();
			top.stopped = true;
		}
		// any follows the newest activity so that step checks it for activities it started.
		any = s.controller.get();
		return any;
	}

	public void run(long ms) {
		// Steps before and after the sleep loop, so run(0) still drains the looper once more.
		long end = System.currentTimeMillis() + ms;
		do {
			step();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the run early, without the final step.
				return;
			}
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** From SplashActivity to the main screen, through the guide on a first start. */
	public void toMain() {
		launch(SplashActivity.class);
		expect(() -> current() instanceof GuideActivity || current() instanceof MainActivity, 20000);
		// The guide shows only on a first start, so the tap depends on which screen came up.
		if (current() instanceof GuideActivity) tap("guide_start");
		expect(() -> current() instanceof MainActivity, 10000);
	}

	/** Waits for a text on the screen, else fails showing the screen. */
	public void waitScreen(String text) {
		expect(() -> screen().contains(text), 30000);
	}

	/** Waits for a screen of that class, else fails showing the screen. */
	public void waitFor(Class<? extends Activity> c) {
		expect(() -> c.isInstance(current()), 10000);
	}

	public void open(String idName, Class<? extends Activity> c) {
		tap(idName);
		waitFor(c);
	}

	/** Back until that screen shows, closing dialogs on the way. */
	public void backTo(Class<? extends Activity> c) {
		// Gives up after six back presses without failing, so a screen that never appears is left
		// to the caller's own check.
		for (int i = 0; i < 6 && !c.isInstance(current()); i++) {
			back();
			run(200);
		}
	}

	private void expect(BooleanSupplier cond, long ms) {
		if (!waitFor(cond, ms)) throw new AssertionError(screen());
	}

	public boolean waitFor(BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is tested before any step, so one that is already true returns without
		// advancing time.
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			run(20);
		}
		return true;
	}

	/** One turn: looper (with the time passed), then services, started activities, finished ones. */
	private void step() {
		long now = System.currentTimeMillis();
		// Advances the looper by the wall time since the last step, so delayed posts fire as in
		// real time; max guards against a clock that went backwards.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		Intent previous = null;
		for (Intent i : shadowOf(app).getAllStartedServices()) {
			// bindService also lists its intent: the app starts then binds the same intent
			if (previous == null || !new Intent.FilterComparison(i).equals(new Intent.FilterComparison(previous))) startService(i);
			previous = i;
		}
		// Clearing keeps the next step from starting the same services again.
		shadowOf(app).clearStartedServices();
		try {
			// Records made by bindService hold services this Host never started; collecting them
			// lets shutDown destroy those too.
			for (Object record : records().values()) {
				Service s = (Service) recordField("service").get(record);
				if (s != null) seen.add(s);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		if (any != null) {
			ShadowActivity sa = shadowOf(any);
			List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
			ShadowActivity.IntentForResult r;
			while ((r = sa.getNextStartedActivityForResult()) != null) started.add(0, r);
			// Clears what the shadow still lists, so the same intents are not opened again on the
			// next step.
			sa.clearNextStartedActivities();
			for (ShadowActivity.IntentForResult f : started) {
				// prepare returns the consent intent until setPrepareResult(null) below, so only
				// the first matching start is answered this way.
				Intent consent = VpnService.prepare(app);
				if (consent != null && consent.filterEquals(f.intent)) {
					// the VPN consent dialog: the person agrees, the caller gets RESULT_OK
					ShadowVpnService.setPrepareResult(null);
					// The result goes to the top activity, the one waiting on the dialog, and no
					// screen is pushed.
					shadowOf(top().controller.get()).receiveResult(f.intent, Activity.RESULT_OK, null);
					continue;
				}
				ComponentName cn = f.intent.getComponent();
				// Implicit intents are resolved through the package manager; one that matches no
				// activity keeps a null component and is only logged.
				if (cn == null) {
					ResolveInfo ri = app.getPackageManager().resolveActivity(f.intent, 0);
					if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
				}
				if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
					System.out.println("[host] outside the app: " + f.intent + (f.intent.getData() == null ? "" : ", data: " + f.intent.getDataString()));
					continue;
				}
				Screen caller = top();
				// A request code below zero marks a plain startActivity, whose screen gets no
				// caller and so hands back no result.
				open(new Intent(f.intent).setComponent(cn), f.requestCode >= 0 ? caller : null, f.intent);
			}
		}
		// Iterates over a copy because finish removes entries from stack.
		for (Screen s : new ArrayList<Screen>(stack)) {
			if (s.controller.get().isFinishing()) finish(s);
		}
		// A second idle runs what the lifecycle calls above posted.
		shadowOf(Looper.getMainLooper()).idle();
		// when a toast or a copy shows
		if (ShadowToast.getLatestToast() != toast) toastAt = clock;
		toast = ShadowToast.getLatestToast();
		ClipData c = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
		if (c != clip) clipAt = clock;
		clip = c;
	}

	/**
	 * Pops s, hands its result to its caller, resumes the screen below if s was on top, then stops
	 * and destroys s, in the order Android uses.
	 */
	private void finish(Screen s) {
		boolean wasTop = s == top();
		if (!s.stopped) s.controller.pause();
		stack.remove(s);
		Activity a = s.controller.get();
		// If the caller has already left the stack, the result is dropped.
		if (s.caller != null && stack.contains(s.caller)) {
			shadowOf(s.caller.controller.get()).receiveResult(s.request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		}
		Screen under = top();
		// Only when s was on top: a screen finishing under another leaves the top alone.
		if (wasTop && under != null && under.stopped) {
			under.controller.restart().resume();
			under.stopped = false;
		}
		if (!s.stopped) s.controller.stop();
		s.controller.destroy();
	}

	private void startService(Intent intent) {
		try {
			// Explicit intents name the class; implicit ones resolve through the package manager,
			// and one that does not resolve is ignored.
			String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
			if (name == null) {
				ResolveInfo ri = app.getPackageManager().resolveService(intent, 0);
				if (ri == null) return;
				name = ri.serviceInfo.name;
			}
			ComponentName cn = new ComponentName(app, name);
			// An existing record, made by an earlier start or by bindService, is reused so that
			// one instance serves both.
			Service s = service(name);
			if (s == null) {
				@SuppressWarnings("unchecked")
				Class<? extends Service> c = (Class<? extends Service>) Class.forName(name);
				// create runs onCreate once; later starts of the same service only call
				// onStartCommand.
				s = Robolectric.buildService(c, intent).create().get();
				// a service record as bindService makes one, so that a later bind gets this instance
				Constructor<?> k = recordClass().getDeclaredConstructor(ComponentName.class);
				k.setAccessible(true);
				Object record = k.newInstance(cn);
				recordField("service").set(record, s);
				records().put(cn, record);
			}
			// a started service outlives its last unbind: the record keeps a connection of ours
			@SuppressWarnings("unchecked")
			Set<ServiceConnection> connections = (Set<ServiceConnection>) recordField("connections").get(records().get(cn));
			connections.add(STARTED);
			// Flags 0 for every start; the id comes from the counter.
			s.onStartCommand(intent, 0, ++startId);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public <T extends Service> T service(Class<T> c) {
		// Casts to the requested class; returns null when no record exists.
		return c.cast(service(c.getName()));
	}

	/** The live instance: Robolectric's bound-service record holds it, ours or bindService's. */
	private Service service(String name) {
		try {
			Object record = records().get(new ComponentName(app, name));
			return record == null ? null : (Service) recordField("service").get(record);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Robolectric's bound-service records (RealBoundServices.records). */
	@SuppressWarnings("unchecked")
	private Map<ComponentName, Object> records() throws ReflectiveOperationException {
		// Reaches two private fields of Robolectric's instrumentation shadow by name, so this
		// depends on Robolectric's internals.
		Object si = Shadow.extract(InstrumentationRegistry.getInstrumentation());
		Field f = si.getClass().getDeclaredField("realBoundServices");
		f.setAccessible(true);
		Object rbs = f.get(si);
		Field r = rbs.getClass().getDeclaredField("records");
		r.setAccessible(true);
		return (Map<ComponentName, Object>) r.get(rbs);
	}

	private static Class<?> recordClass() throws ClassNotFoundException {
		Class<?> c = Class.forName("org.robolectric.shadows.RealBoundServices$ServiceRecord");
		// Making every constructor accessible lets startService build records itself.
		for (Constructor<?> k : c.getDeclaredConstructors()) k.setAccessible(true);
		return c;
	}

	private static Field recordField(String name) throws ReflectiveOperationException {
		Field f = recordClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private Screen top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public Activity current() {
		// Skips activities that are finishing but that step has not removed yet, so callers see
		// the screen a user would see.
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (!stack.get(i).controller.get().isFinishing()) return stack.get(i).controller.get();
		}
		return null;
	}

	private Dialog dialog() {
		// Takes the newest dialog that still shows and belongs to the current activity or to none,
		// so dialogs of screens underneath are ignored.
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Activity owner = owner(shown.get(i).getContext());
			if (shown.get(i).isShowing() && (owner == null || owner == current())) return shown.get(i);
		}
		return null;
	}

	/** The activity a dialog was made in (its dialog stays under the activities opened above it). */
	private static Activity owner(android.content.Context c) {
		while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
		return c instanceof Activity ? (Activity) c : null;
	}

	/** "id" or "id=Text" (the view of that id showing that text, e.g. one row of a list). */
	public void tap(String idName) {
		View v = view(idName);
		View row = row(v);
		// List rows often have no click listener of their own; then the tap goes to the
		// AdapterView as an item click, as a touch would.
		if (!v.hasOnClickListeners() && row.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) row.getParent();
			int pos = list.getPositionForView(row);
			list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		} else v.performClick();
		step();
	}

	/** Slides open to the left the list row holding the view "id" or "id=Text". */
	public void slide(String idName) {
		View row = row(view(idName));
		// From 10 px inside the right edge to 10 px from the left edge, at mid height.
		drag(row, row.getWidth() - 10, row.getHeight() / 2f, 10, row.getHeight() / 2f);
		step();
	}

	/** Pulls the list "id" down at its top (refresh) or up at its end (load more), scrolling there first. */
	public void pull(String idName, boolean down) {
		View list = view(idName);
		Pullable p = (Pullable) list;
		// Scrolls in 300 px steps, up to 100 times, until the list reports that it can be pulled;
		// the pull below happens even if it never does.
		for (int i = 0; i < 100 && !(down ? p.canPullDown() : p.canPullUp()); i++) {
			((AbsListView) list).scrollListBy(down ? -300 : 300);
			run(20);
		}
		// the layout around the list takes the pull
		drag((View) list.getParent(), 100, down ? 100 : 400, 100, down ? 400 : 100);
		step();
	}

	/** A finger moving on v from (x0, y0) to (x1, y1), in v's coordinates. */
	private static void drag(View v, float x0, float y0, float x1, float y1) {
		// All events share one down time; the moves come 10 ms apart and the up at 60 ms.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 5; i++) {
			// Five equal steps: from x0 10 to x1 60, the moves land at 20, 30, 40, 50 and 60.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** Puts an app with that package name on the phone, labelled with it. */
	public void install(String pkg) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		// The non-localized label makes the package name the app's label without any resources.
		p.applicationInfo.nonLocalizedLabel = pkg;
		shadowOf(app.getPackageManager()).installPackage(p);
	}

	private View view(String idName) {
		int eq = idName.indexOf('=');
		// Splits at the first '=', so the text part may itself contain '='.
		View v = eq < 0 ? find(idName) : find(idName.substring(0, eq), idName.substring(eq + 1));
		if (v == null) throw new AssertionError("no view " + idName + " on " + screen());
		return v;
	}

	/** The list row holding v (v itself outside a list). */
	private static View row(View v) {
		while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		return v;
	}

	public void type(String idName, String text) {
		View v = find(idName);
		// Sets the text directly, with no key events.
		if (!(v instanceof TextView)) throw new AssertionError("no text field " + idName + " on " + screen());
		((TextView) v).setText(text);
		step();
	}

	public void back() {
		Dialog d = dialog();
		// A dialog of the current screen takes the back press first, as on a phone.
		if (d != null) d.onBackPressed();
		else if (current() != null) current().onBackPressed();
		step();
	}

	private View find(String idName) {
		return find(idName, null);
	}

	private View find(String idName, String text) {
		int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
		// Falls back to the platform's own ids when the app has no id of that name.
		if (id == 0) id = app.getResources().getIdentifier(idName, "id", "android");
		if (id == 0) return null;
		Dialog d = dialog();
		// The dialog is searched first, since it covers the screen.
		View v = d == null ? null : find(d.getWindow().getDecorView(), id, text);
		if (v == null && current() != null) v = find(current().getWindow().getDecorView(), id, text);
		return v;
	}

	private View find(View v, int id, String text) {
		if (!visible(v)) return null;
		// With a text, only a TextView showing exactly that text matches; otherwise the first
		// visible view with the id wins, depth first.
		if (v.getId() == id && (text == null || v instanceof TextView && text.equals(((TextView) v).getText().toString()))) return v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), id, text);
				if (f != null) return f;
			}
		}
		return null;
	}

	/** Shown and on screen (pages of a pager other than the current one are not). */
	private static boolean visible(View v) {
		// A zero width means not laid out yet and counts as visible; a laid-out view must have
		// some part on screen, which fails for pager pages off to the side.
		return v.getVisibility() == View.VISIBLE && (v.getWidth() == 0 || v.getGlobalVisibleRect(new Rect()));
	}

	public String screen() {
		Activity a = current();
		StringBuilder sb = new StringBuilder(a == null ? "(no screen)" : a.getClass().getSimpleName());
		if (a != null) texts(a.getWindow().getDecorView(), sb);
		Dialog d = dialog();
		if (d != null) {
			sb.append("\n  [dialog]");
			texts(d.getWindow().getDecorView(), sb);
		}
		for (android.app.Notification n : shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications())
			sb.append("\n  [notification] ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE))
					.append(": ").append(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
		// a toast is on screen for its duration (2 s, long 3.5 s), and so is a copy's note
		if (toast != null && clock - toastAt < (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000))
			sb.append("\n  [toast] ").append(ShadowToast.getTextOfLatestToast());
		if (clip != null && clock - clipAt < 3500) sb.append("\n  [clipboard] ").append(clip.getItemAt(0).getText());
		return sb.toString();
	}

	private void texts(View v, StringBuilder sb) {
		if (!visible(v)) return;
		// Only ids in the app's own resource package (top byte 0x7f) are named; framework ids are
		// left out.
		String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : null;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append("\n  ").append(id == null ? "" : id + ": ").append(((TextView) v).getText());
		} else if (id != null && (v.isClickable() || v instanceof CompoundButton)) {
			sb.append("\n  [").append(id).append("]");
		}
		if (v instanceof CompoundButton) sb.append(((CompoundButton) v).isChecked() ? " (checked)" : " (not checked)");
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null)
			sb.append("\n  [page] ").append(shadowOf((WebView) v).getLastLoadedUrl());
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
		}
	}

	/** A 480x800 PNG of the current screen, with a showing dialog over it (native graphics). */
	public void screenshot(File png) {
		if (current() == null) return;
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		View v = current().getWindow().getDecorView();
		int w = v.getWidth(), h = v.getHeight();
		// Lays the window out at 480x800 to draw it, then back to its own size so the running
		// screen is unchanged.
		layout(v, 480, 800);
		v.draw(canvas);
		layout(v, w, h);
		Dialog d = dialog();
		if (d != null) {
			// Dims the screen behind the dialog with translucent black.
			canvas.drawColor(Color.argb(120, 0, 0, 0));
			View dv = d.getWindow().getDecorView();
			int dw = dv.getWidth(), dh = dv.getHeight();
			// The dialog may take up to 440x760 and is then centred; for example, a 400x200 dialog
			// is drawn from (40, 300).
			dv.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(760, View.MeasureSpec.AT_MOST));
			dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
			canvas.translate((480 - dv.getMeasuredWidth()) / 2f, (800 - dv.getMeasuredHeight()) / 2f);
			dv.draw(canvas);
			// Restores the dialog's own size after drawing, as for the window above.
			layout(dv, dw, dh);
		}
		png.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void layout(View v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}
}
