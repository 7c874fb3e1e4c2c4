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
}
