/*
 * Builds every dialog on a plain Dialog with no title bar, using the layouts listed above. message
 * is the shared starting point for the hint, alert, server and update dialogs: it fills in the
 * title and message, wires up OK and shows the dialog, and callers may then relabel or rewire the
 * buttons. Answers go back as messages posted to a handler the caller passes in. showPaySelector
 * matches three arrays index by index to decide which pay buttons appear and which code each one
 * posts.
 */
package net.lanlanor.newgp.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.activities.adapter.MainViewPager;
import net.lanlanor.newgp.pay.model.PlanOrder;
import net.lanlanor.newgp.update.VpnUpdateService;

import org.json.JSONObject;

/**
 * The app's dialogs, all plain android.app.Dialog with the layouts below.
 *
 * Ids to tap:
 *  dialog_hint (message, server JSON and update dialogs): dialog_title, dialog_message,
 *    dialog_ok (OK / "Update now"), dialog_cancel ("Later" on the update dialog, hidden otherwise).
 *  dialog_loading: dialog_message.
 *  dialog_pay_selector: dialog_title, dialog_message (plan name), dialog_cancel and one button
 *    per enabled channel: pay_alipay 4, pay_wechat 5, pay_paypal 6, pay_unionpay 7,
 *    pay_yohntl 8, pay_shopping 9, pay_jd 18, pay_qq 19, pay_other 20, pay_royal_alipay 21,
 *    pay_wechat_web 22, pay_alipay_web 23, pay_google 24 (the code posted to the handler).
 *
 * Server JSON dialogs read "dialog_title", "dialog_content" and the optional button label
 * "dialog_button".
 */
public class DialogUtils {

	/** Update dialog "Later" answer: ConnectFragment's status message (what 9, obj reply). */
	private static final int REPLY_STATUS = 9;

	public DialogUtils() {
	}

	private static Dialog create(Context context, int layout) {
		Dialog dialog = new Dialog(context);
		// A window feature has to be requested before setContentView, so this order is required.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		return dialog;
	}

	/** Title, message and an OK button that closes the dialog and posts what when handler is set. */
	private static Dialog message(Context context, CharSequence title, CharSequence msg,
			final Handler handler, final int what) {
		// The dialog is shown before it is returned, so callers that change buttons later are
		// changing a dialog that is already visible.
		final Dialog dialog = create(context, R.layout.dialog_hint);
		((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
		((TextView) dialog.findViewById(R.id.dialog_message)).setText(msg);
		dialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// A null handler turns OK into a plain close. The showHint and showHintText
				// variants rely on this.
				if (handler != null) {
					handler.sendEmptyMessage(what);
				}
			}
		});
		dialog.show();
		return dialog;
	}

	public static Dialog showHint(Context context, int title, int msg) {
		// No handler is passed, so OK only closes the dialog.
		return message(context, context.getString(title), context.getString(msg), null, 0);
	}

	/** The OK button also turns the main pager to its first page, the connect tab. */
	public static Dialog showHint(Context context, int title, int msg, final MainViewPager viewPager) {
		Dialog dialog = showHint(context, title, msg);
		// Replaces the OK listener message set up, so this OK closes the dialog and moves the
		// pager, and posts nothing.
		dialog.findViewById(R.id.dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				viewPager.setCurrentItem(0);
			}
		});
		return dialog;
	}

	public static Dialog showHintText(Context context, int title, String msg) {
		return message(context, context.getString(title), msg, null, 0);
	}

	public static Dialog showAlertDialog(Context context, String title, String msg,
			Handler handler, int what) {
		return message(context, title, msg, handler, what);
	}

	public static Dialog showLoading(Context context, int msg) {
		Dialog dialog = create(context, R.layout.dialog_loading);
		((TextView) dialog.findViewById(R.id.dialog_message)).setText(msg);
		// Tapping outside does not close the loading dialog. The caller dismisses the returned
		// dialog when the work is done.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		return dialog;
	}

	/** A dialog the server describes; its button posts what to handler when handler is set. */
	public Dialog showDialog(Activity activity, JSONObject config, Handler handler, int what) {
		Dialog dialog = message(activity, config.optString("dialog_title"),
				config.optString("dialog_content"), handler, what);
		String button = config.optString("dialog_button");
		// optString gives an empty string when the key is missing, so without "dialog_button" the
		// button keeps its label from the layout.
		if (button.length() > 0) {
			((Button) dialog.findViewById(R.id.dialog_ok)).setText(button);
		}
		return dialog;
	}

	/**
	 * "Update now" starts the download service with the url. "Later" closes the dialog and, when
	 * the caller passes a reply, posts it to the handler as the status message (what 9).
	 */
	public Dialog showUpdateDialog(final Context context, String title, String description,
			String action, final String url, final Handler handler, final String replyMessage) {
		// Built with no handler, and then both buttons get their own listeners below.
		final Dialog dialog = message(context, title, description, null, 0);
		Button ok = (Button) dialog.findViewById(R.id.dialog_ok);
		ok.setText(R.string.vpn_update_now);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(context, VpnUpdateService.class);
				// The download URL travels to VpnUpdateService under the extra key "apk_path".
				intent.putExtra("apk_path", url);
				context.startService(intent);
			}
		});
		Button later = (Button) dialog.findViewById(R.id.dialog_cancel);
		later.setText(R.string.vpn_update_later);
		later.setVisibility(View.VISIBLE);
		later.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Without a handler or a reply, Later only closes the dialog.
				if (handler != null && replyMessage != null) {
					handler.obtainMessage(REPLY_STATUS, replyMessage).sendToTarget();
				}
			}
		});
		return dialog;
	}

	/**
	 * One button per channel whose AppConfig flag is "1"; a tap posts the channel's code to
	 * handler. With no channel enabled nothing is shown and 16 (no pay method) is posted.
	 */
	public Dialog showPaySelector(Activity activity, final Handler handler, PlanOrder order) {
		// flags, ids and codes are parallel arrays: position i gives a channel's AppConfig flag,
		// its button and the code it posts. A channel added to one array must be added at the same
		// position in the other two.
		String[] flags = { AppConfig.supportAlipay, AppConfig.supportWeixinPay,
				AppConfig.supportPaypal, AppConfig.supportUnionPay, AppConfig.supportYohntlPay,
				AppConfig.supportShoppingPay, AppConfig.supportJdPay, AppConfig.supportQqPay,
				AppConfig.supportOtherPay, AppConfig.supportRoyalPayAlipay,
				AppConfig.supportRoyalPayWechat, AppConfig.supportRoyalPayAlisdkPay,
				AppConfig.supportGooglePay };
		int[] ids = { R.id.pay_alipay, R.id.pay_wechat, R.id.pay_paypal, R.id.pay_unionpay,
				R.id.pay_yohntl, R.id.pay_shopping, R.id.pay_jd, R.id.pay_qq, R.id.pay_other,
				R.id.pay_royal_alipay, R.id.pay_wechat_web, R.id.pay_alipay_web, R.id.pay_google };
		// For example, if only supportPaypal is "1", only pay_paypal is made visible and tapping
		// it posts 6.
		int[] codes = { 4, 5, 6, 7, 8, 9, 18, 19, 20, 21, 22, 23, 24 };

		final Dialog dialog = create(activity, R.layout.dialog_pay_selector);
		((TextView) dialog.findViewById(R.id.dialog_message)).setText(order.name);
		int shown = 0;
		for (int i = 0; i < ids.length; i++) {
			// Only the exact string "1" turns a channel on. The button of a channel that is off is
			// left as the layout defines it and gets no listener.
			if (!"1".equals(flags[i])) {
				continue;
			}
			// Copied into a final local so that each button's listener posts its own code and not
			// the last one in the loop.
			final int code = codes[i];
			View button = dialog.findViewById(ids[i]);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					handler.sendEmptyMessage(code);
				}
			});
			shown++;
		}
		if (shown == 0) {
			handler.sendEmptyMessage(16);
			// When no channel is enabled the dialog is never shown and the method returns null, so
			// callers must check for null.
			return null;
		}
		dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		return dialog;
	}
}
