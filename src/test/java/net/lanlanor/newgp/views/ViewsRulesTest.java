package net.lanlanor.newgp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.pay.model.PlanOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsRulesTest {

	private final List<Integer> posted = new ArrayList<Integer>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			posted.add(msg.what);
		}
	};

	@Before
	public void allChannelsOff() throws Exception {
		for (java.lang.reflect.Field f : AppConfig.class.getFields())
			if (f.getName().startsWith("support")) f.set(null, "0");
	}

	@Test
	public void paySelectorOffersOnlyEnabledChannelsAndPostsTheirCode() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppConfig.supportWeixinPay = "1";
		AppConfig.supportGooglePay = "1";
		PlanOrder order = new PlanOrder();
		order.name = "Basic:Gold";

		Dialog dialog = new DialogUtils().showPaySelector(activity, handler, order);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.pay_wechat).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.pay_google).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.pay_alipay).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.pay_paypal).getVisibility());
		assertEquals("Basic:Gold", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());

		dialog.findViewById(R.id.pay_google).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(24), posted);
		assertTrue(!dialog.isShowing());

		AppConfig.supportWeixinPay = "0";
		AppConfig.supportGooglePay = "0";
		assertNull(new DialogUtils().showPaySelector(activity, handler, order));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(24, 16), posted);
	}

	@Test
	public void slideLayoutOpensOnSwipeAndCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SlideLayout row = new SlideLayout(activity);
		View content = new View(activity);
		content.setMinimumHeight(60);
		View menu = new View(activity);
		menu.setMinimumWidth(100);
		row.addView(content);
		row.addView(menu);
		new android.widget.FrameLayout(activity).addView(row);
		row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		row.layout(0, 0, 400, 60);
		final List<String> events = new ArrayList<String>();
		row.setOnStateChangeListener(new SlideLayout.SlideListener() {
			public void onOpen(SlideLayout l) { events.add("open"); }
			public void onDragStart(SlideLayout l) { events.add("drag"); }
			public void onClose(SlideLayout l) { events.add("close"); }
		});

		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 30, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 30, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 30, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 200, 30, 0));
		assertEquals(100, row.getScrollX());
		assertEquals(List.of("drag", "open"), events);

		row.close();
		assertEquals(0, row.getScrollX());
		row.close();
		assertEquals(List.of("drag", "open", "close"), events);
	}
}
