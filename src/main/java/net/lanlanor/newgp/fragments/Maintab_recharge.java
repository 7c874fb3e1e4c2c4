/*
 * Shows the recharge tab: it fetches the plan list, shows one page per plan, and starts a payment
 * for the plan the user picks. The first fetch starts when the view is bound, and the error hint,
 * a pending refresh and a payment result can each start another. Every reply goes to one Handler.
 * Code 17 copies the server's payment flags into AppConfig, builds the plan pages and, when
 * enabled, hands product SKUs to the shared GooglePayHelper. Tapping a plan copies it into the
 * shared order, and the chosen pay-method code comes back through the same Handler, which runs a
 * PaymentTask or opens a payment activity. PayPal results come back through onActivityResult.
 */
package net.lanlanor.newgp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.util.ArrayList;
import java.util.List;

import net.lanlanor.newgp.R;
import net.lanlanor.newgp.access.AppConfig;
import net.lanlanor.newgp.access.ErrorReporter;
import net.lanlanor.newgp.access.ServerRequests;
import net.lanlanor.newgp.activities.JDPayActivity;
import net.lanlanor.newgp.activities.OtherPayActivity;
import net.lanlanor.newgp.activities.QQPayActivity;
import net.lanlanor.newgp.activities.RoyalAliPayActivity;
import net.lanlanor.newgp.activities.UnionPayActivity;
import net.lanlanor.newgp.activities.YohntlPayActivity;
import net.lanlanor.newgp.pay.PaymentTask;
import net.lanlanor.newgp.payment.AlipayHelper;
import net.lanlanor.newgp.payment.AlipayWebPayHelper;
import net.lanlanor.newgp.payment.GooglePayHelper;
import net.lanlanor.newgp.payment.PaypalPayHelper;
import net.lanlanor.newgp.payment.ShoppingPayChannel;
import net.lanlanor.newgp.payment.WeChatPayChannel;
import net.lanlanor.newgp.payment.WechatWebPayHelper;
import net.lanlanor.newgp.pay.model.PlanOrder;
import net.lanlanor.newgp.views.BadgeRadioButton;
import net.lanlanor.newgp.views.DialogUtils;
import net.lanlanor.newgp.views.ViewPagerIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maintab_recharge extends Fragment {
	/**
	 * Set in onAttach and cleared in onDetach. The Handler reads the "account" preferences through
	 * it.
	 */
	public static Activity activity;
	private final int headerOffset = 17;
	private final int maxOffset = headerOffset * 2;
	/**
	 * The share of the pager's width that each page takes, so part of the next page shows beside
	 * the current one.
	 */
	private final float pageWidth = 0.80f;
	/**
	 * Static so other code can set it through setPending without this instance. It is read and
	 * cleared only when the tab becomes visible, which then starts a reload.
	 */
	private static boolean pendingRefresh = false;
	private TextView errorHint;
	/**
	 * True while the tab is shown to the user. showBadgeIfNew skips the badge then, because the
	 * user is already on the tab.
	 */
	public static boolean visible = false;
	/**
	 * Shown again each time the tab becomes visible.
	 */
	public static Dialog visibleDialog = null;
	/**
	 * Static and created lazily in bindViews or queryProductDetails, so one helper and its SKU
	 * lists outlive fragment instances. Code 24 needs it to be non-null to pay.
	 */
	public static GooglePayHelper googlePayHelper = null;
	private LinearLayout contentLayout = null;
	/**
	 * Set true when a fetch starts and cleared at the top of every Handler message, whatever its
	 * code. The error-hint retry and the pending refresh do not fetch while it is true.
	 */
	private boolean loading = false;
	private TextView planTitle;
	private ViewPager pager = null;
	private ViewPagerIndicator indicator;
	private BadgeRadioButton badge;
	/**
	 * Set in onCreateView to the fragment whose view was created last.
	 */
	public static Maintab_recharge instance = null;

	/**
	 * Each PlanFragment carries one of these in its arguments under "plan". The buy-button
	 * listener reads it back to fill the order.
	 */
	public static class Plan implements Parcelable {
		/**
		 * Fields must be read in exactly the order writeToParcel writes them.
		 */
		protected Plan(Parcel in) {
			planId = in.readInt();
			name = in.readString();
			price = in.readString();
			adjustedPrice = in.readString();
			time = in.readInt();
			traffic = in.readInt();
			adjust = in.readInt();
			planType = in.readInt();
			groupName = in.readString();
			showName = in.readString();
			des = in.readString();
			type = in.readInt();
			googleSku = in.readString();
		}

		/**
		 * Required for Parcelable types. getParcelable uses it to rebuild a Plan from the fragment
		 * arguments.
		 */
		public static final Creator<Plan> CREATOR = new Creator<Plan>() {
			@Override
			public Plan createFromParcel(Parcel in) {
				return new Plan(in);
			}

			@Override
			public Plan[] newArray(int size) {
				return new Plan[size];
			}
		};

		public Plan() {
		}

		public int planId;
		public String name;
		public String price;
		public String des;
		public String adjustedPrice;
		public int time;
		public int traffic;
		public int adjust;
		public int planType;
		public String groupName;
		public String showName;
		public int type;
		public String googleSku;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(planId);
			dest.writeString(name);
			dest.writeString(price);
			dest.writeString(adjustedPrice);
			dest.writeInt(time);
			dest.writeInt(traffic);
			dest.writeInt(adjust);
			dest.writeInt(planType);
			dest.writeString(groupName);
			dest.writeString(showName);
			dest.writeString(des);
			dest.writeInt(type);
			dest.writeString(googleSku);
		}
	}

	/**
	 * Wraps the same list object as the outer fragments field, so clearing and refilling that list
	 * changes what this adapter reports.
	 */
	public class PlanPagerAdapter extends FragmentStatePagerAdapter {
		private ArrayList<Fragment> fragments;

		public PlanPagerAdapter(FragmentManager fm,
				ArrayList<Fragment> fragments) {
			super(fm);

			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public float getPageWidth(int position) {
			// Every page reports the same width, whatever its position.
			return pageWidth;
		}
	}

	public Maintab_recharge() {
		super();
	}

	/**
	 * Shows a hint dialog with the common vpn_hint title and returns it.
	 */
	private Dialog showHintDialog(int msg) {
		return DialogUtils.showHint(getActivity(),
				R.string.vpn_hint, msg);
	}

	/**
	 * The only receiver for plan-list replies (17, 34), payment outcomes (1, 2, 3), and pay-method
	 * choices (4 to 24) that the pay selector or the buy button posts. Codes with no case are
	 * dropped after loading is cleared.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loading = false;
			// Reads the static activity, which onDetach sets to null: messages that arrive once
			// this fragment is detached are dropped.
			if (!isAdded())
				return;
			SharedPreferences settings = activity.getSharedPreferences(
					"account", Context.MODE_PRIVATE);
			boolean userRegistered = settings.getBoolean("user_registered",
					false);
			// Several cases check the installed app only for registered users, so an unregistered
			// user skips that check in case 4 and goes on to pay.
			switch (msg.what) {
			case 1:
				if (!isAdded())
					return;
				// A non-null text is shown in an alert that is handed this Handler and code 3, the
				// code that reloads the list. A null text gives only the failure toast.
				String s = (String) msg.obj;
				if (s != null) {
					DialogUtils.showAlertDialog(getActivity(), getActivity()
							.getResources().getString(R.string.vpn_hint), s,
							handler, 3);
				} else {
					Toast.makeText(getActivity(), AppConfig.payFailedText,
							Toast.LENGTH_SHORT).show();
				}
				break;
			// The success toast is shown before the isAdded check.
			case 2:
				Toast.makeText(getActivity(), AppConfig.paySuccessText,
						Toast.LENGTH_SHORT).show();
				// After a success, the list is reloaded.
				if (!isAdded())
					return;
				reloadPlanList();
				break;
			case 3:
				if (!isAdded())
					return;
				reloadPlanList();
				break;
			case 4:
				if (userRegistered) {
					if (!AppConfig.isAppInstalled(getActivity(),
							"com.eg.android.AlipayGphone")) {
						DialogUtils.showHint(getActivity(),
								R.string.vpn_hint, R.string.alipay_title);
						return;
					}
				}
				// Runs before the payment starts. When the tunnel is running and a connect
				// fragment exists, it clicks that fragment's connected-state button.
				connectIfNeeded();
				PaymentTask pt = new PaymentTask(new AlipayHelper(
						getActivity()));
				pt.startPay(order, handler);
				break;
			case 5:
				if (userRegistered) {
					if (!AppConfig.isAppInstalled(getActivity(),
							"com.tencent.mm")) {
						DialogUtils.showHint(getActivity(),
								R.string.vpn_hint, R.string.weixin_title);
						return;
					}
				}
				connectIfNeeded();
				pt = new PaymentTask(new WeChatPayChannel(getActivity()));
				pt.startPay(order, handler);
				break;
			case 6:
				// This helper gets the fragment, not the activity. Its result arrives in
				// onActivityResult under request code 1.
				pt = new PaymentTask(new PaypalPayHelper(Maintab_recharge.this));
				pt.startPay(order, handler);
				break;
			case 7:
				Intent i = new Intent(getActivity(), UnionPayActivity.class);
				i.putExtra("price", order.price);
				String tmp = AppConfig.unionPayTitle;
				// Passes only the text after the first comma of the title. For example, "Pay,9.5"
				// gives "9.5". With no comma, indexOf returns -1 and the whole title is passed.
				i.putExtra("discount", tmp.substring(tmp.indexOf(",") + 1));
				startActivity(i);
				break;
			case 8:
				if (userRegistered) {
					if (!AppConfig.isAppInstalled(getActivity(),
							"com.tencent.mm")) {
						DialogUtils.showHint(getActivity(),
								R.string.vpn_hint, R.string.weixin_title);
						return;
					}
				}
				// Unlike case 4, an unregistered user is stopped here. The network is checked only
				// after connectIfNeeded has run.
				if (!userRegistered) {
					DialogUtils.showHint(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
					return;
				}
				connectIfNeeded();
				if (!AppConfig.isNetworkAvailable(getActivity())) {
					DialogUtils.showHint(getActivity(),
							R.string.vpn_hint, R.string.vpn_check_network);
					return;
				}
				i = new Intent(getActivity(), YohntlPayActivity.class);
				// The payment activities in cases 8, 18, 19, 20 and 21 all read this same set of
				// extra keys, "plantpe" spelling included.
				i.putExtra("plantpe", order.planType);
				i.putExtra("id", order.planId);
				i.putExtra("name", order.name);
				i.putExtra("price", order.price);
				i.putExtra("adjust", order.adjust);
				i.putExtra("adjustedprice", order.adjustedPrice);
				startActivity(i);
				break;
			case 9:
				// Registration is the only gate. No installed-app check is made before the
				// shopping channel starts.
				if (userRegistered) {
					connectIfNeeded();
					if (!AppConfig.isNetworkAvailable(getActivity())) {
						DialogUtils.showHint(getActivity(),
								R.string.vpn_hint, R.string.vpn_check_network);
						return;
					}
					pt = new PaymentTask(new ShoppingPayChannel(getActivity()));
					pt.startPay(order, handler);
				} else {
					DialogUtils.showHint(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
				}
				break;
			case 16:
				// no pay method supported
				DialogUtils.showHintText(getActivity(), R.string.vpn_hint,
						AppConfig.noPayMethodAlert);
				break;
			case 17:
				// plan list received
				contentLayout.setVisibility(View.VISIBLE);
				errorHint.setVisibility(View.GONE);
				// parsePlans runs first, so the AppConfig flags it updates, supportGooglePay
				// included, are current for the checks below and for later clicks.
				JSONObject jsonObject = (JSONObject) msg.obj;
				List<Plan> plans = parsePlans(jsonObject);
				// An empty result, whether from an empty list or a parse that failed before any
				// plan, shows the same error view as code 34.
				if (plans.size() > 0) {
					setupPlanPages(plans);
					showBadgeIfNew();
					if ("1".equals(AppConfig.supportGooglePay)) {
						queryProductDetails(jsonObject);
					}
				} else {
					errorHint.setVisibility(View.VISIBLE);
					contentLayout.setVisibility(View.INVISIBLE);
					errorHint.setText(R.string.vpn_rechargelist_failed);
					if (!AppConfig.isNetworkAvailable(getActivity())) {
						errorHint.setText(R.string.vpn_check_network);
					}
					setErrorIcon(true);
				}
				break;
			case 18:
				// Here the network is checked before connectIfNeeded, which is the reverse of
				// cases 8 and 19.
				if (userRegistered) {
					if (!AppConfig.isNetworkAvailable(getActivity())) {
						DialogUtils.showHint(getActivity(),
								R.string.vpn_hint, R.string.vpn_check_network);
						return;
					}
					connectIfNeeded();
					i = new Intent(getActivity(), JDPayActivity.class);
					i.putExtra("plantpe", order.planType);
					i.putExtra("id", order.planId);
					i.putExtra("name", order.name);
					i.putExtra("price", order.price);
					i.putExtra("adjust", order.adjust);
					i.putExtra("adjustedprice", order.adjustedPrice);
					startActivity(i);
				} else {
					DialogUtils.showHint(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
				}
				break;
			case 19:
				if (userRegistered) {
					if (!AppConfig.isAppInstalled(getActivity(),
							"com.tencent.mobileqq")) {
						DialogUtils.showHint(getActivity(),
								R.string.vpn_hint, R.string.qq_title);
						return;
					}
				}
				if (!userRegistered) {
					DialogUtils.showHint(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
					return;
				}
				connectIfNeeded();
				if (!AppConfig.isNetworkAvailable(getActivity())) {
					DialogUtils.showHint(getActivity(),
							R.string.vpn_hint, R.string.vpn_check_network);
					return;
				}
				i = new Intent(getActivity(), QQPayActivity.class);
				i.putExtra("plantpe", order.planType);
				i.putExtra("id", order.planId);
				i.putExtra("name", order.name);
				i.putExtra("price", order.price);
				i.putExtra("adjust", order.adjust);
				i.putExtra("adjustedprice", order.adjustedPrice);
				startActivity(i);
				break;
			case 20:
				if (userRegistered) {
					if (!AppConfig.isNetworkAvailable(getActivity())) {
						DialogUtils.showHint(getActivity(),
								R.string.vpn_hint, R.string.vpn_check_network);
						return;
					}
					connectIfNeeded();
					i = new Intent(getActivity(), OtherPayActivity.class);
					i.putExtra("plantpe", order.planType);
					i.putExtra("id", order.planId);
					i.putExtra("name", order.name);
					i.putExtra("price", order.price);
					i.putExtra("adjust", order.adjust);
					i.putExtra("adjustedprice", order.adjustedPrice);
					startActivity(i);
				} else {
					DialogUtils.showHint(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
				}
				break;
			case 21:
				// This case checks both the network and the installed app before connecting, and
				// uses showHintDialog for its hints.
				if (userRegistered) {
					if (!AppConfig.isNetworkAvailable(getActivity())) {
						showHintDialog(R.string.vpn_check_network);
						return;
					}
					if (!AppConfig.isAppInstalled(getActivity(),
							"com.eg.android.AlipayGphone")) {
						DialogUtils.showHint(getActivity(),
								R.string.vpn_hint, R.string.alipay_title);
						return;
					}
					connectIfNeeded();
					i = new Intent(getActivity(), RoyalAliPayActivity.class);
					i.putExtra("plantpe", order.planType);
					i.putExtra("id", order.planId);
					i.putExtra("name", order.name);
					i.putExtra("price", order.price);
					i.putExtra("adjust", order.adjust);
					i.putExtra("adjustedprice", order.adjustedPrice);
					startActivity(i);
				} else {
					showHintDialog(R.string.vpn_register_first);
				}
				break;
			case 22:
				// An unregistered user is stopped with a hint before any app check or connection.
				if (userRegistered) {
					if (!AppConfig.isAppInstalled(getActivity(),
							"com.tencent.mm")) {
						DialogUtils.showHint(getActivity(),
								R.string.vpn_hint, R.string.weixin_title);
						return;
					}
				} else {
					showHintDialog(R.string.vpn_register_first);
					return;
				}
				connectIfNeeded();
				pt = new PaymentTask(new WechatWebPayHelper(getActivity()));
				pt.startPay(order, handler);
				break;
			case 23:
				if (userRegistered) {
					if (!AppConfig.isAppInstalled(getActivity(),
							"com.eg.android.AlipayGphone")) {
						DialogUtils.showHint(getActivity(),
								R.string.vpn_hint, R.string.alipay_title);
						return;
					}
				} else {
					showHintDialog(R.string.vpn_register_first);
					return;
				}
				connectIfNeeded();
				pt = new PaymentTask(new AlipayWebPayHelper(getActivity()));
				pt.startPay(order, handler);
				break;
			case 24:
				if (!userRegistered) {
					DialogUtils.showHint(getActivity(),
							R.string.vpn_hint, R.string.vpn_register_first);
					return;
				}
				// With no network this case returns without showing any hint.
				if (!AppConfig.isNetworkAvailable(getActivity())) {
					return;
				}
				// The helper already holds the SKUs from queryProductDetails when Google Pay
				// support was "1" on the last successful load.
				if (googlePayHelper != null) {
					pt = new PaymentTask(googlePayHelper);
					pt.startPay(order, handler);
				} else {
					DialogUtils.showHint(getActivity(),
							R.string.vpn_hint,
							R.string.vpn_recharge_no_support_googlepay);
				}
				break;
			case 34:
				// plan list request failed
				errorHint.setVisibility(View.VISIBLE);
				// INVISIBLE keeps the plan area's space in the layout while the retry hint is
				// shown.
				contentLayout.setVisibility(View.INVISIBLE);
				errorHint.setText(R.string.vpn_rechargelist_failed);
				if (!AppConfig.isNetworkAvailable(getActivity())) {
					errorHint.setText(R.string.vpn_check_network);
				}
				setErrorIcon(true);
				break;
			}
		}
	};

	public void attachActivity(Context ctx) {
		// Throws ClassCastException if the context is not an Activity.
		activity = (Activity) ctx;
	}

	/**
	 * Every config key but rechargehint is read with getString, so a missing key throws. Keys
	 * assigned before it keep their new values and no plans are read. Plans parsed before an
	 * exception are still returned. Discounted plans come first, and they leave adjustedPrice null
	 * and adjust 0.
	 */
	private List<Plan> parsePlans(JSONObject jsonObject) {
		List<Plan> plans = new ArrayList<Plan>();
		try {
			AppConfig.rechargeHint = jsonObject.optString("rechargehint", AppConfig.rechargeHint);
			AppConfig.supportAlipay = jsonObject.getString("supportalipay");
			AppConfig.supportWeixinPay = jsonObject.getString("supportweixinpay");
			AppConfig.supportPaypal = jsonObject.getString("supportpaypal");
			AppConfig.paySuccessText = jsonObject.getString("paysuccesstext");
			AppConfig.payFailedText = jsonObject.getString("payfailedtext");
			AppConfig.supportUnionPay = jsonObject.getString("supportunionpay");
			AppConfig.supportYohntlPay = jsonObject.getString("supportyohntlpay");
			AppConfig.supportShoppingPay = jsonObject.getString("supportshoppingpay");
			AppConfig.supportJdPay = jsonObject.getString("supportjdpay");
			AppConfig.supportQqPay = jsonObject.getString("supportqqpay");
			AppConfig.supportOtherPay = jsonObject.getString("supportotherpay");
			AppConfig.unionPayUrl = jsonObject.getString("unionpayurl");
			AppConfig.unionPayTitle = jsonObject.getString("unionpaytitle");
			AppConfig.paypalClientId = jsonObject.getString("paypalclientid");
			AppConfig.noGpWeixinAppId = jsonObject.getString("nogpweixinappid");
			AppConfig.gpWeixinAppId = jsonObject.getString("gpweixinappid");
			AppConfig.noPayMethodAlert = jsonObject.getString("nopaymethodalert");
			AppConfig.otherPayUrl = jsonObject.getString("otherpayurl");
			AppConfig.supportRoyalPayAlipay = jsonObject.getString("supportroyalpayalipay");
			AppConfig.supportRoyalPayWechat = jsonObject.getString("supportroyalpaywechat");
			AppConfig.supportRoyalPayAlisdkPay = jsonObject.
					getString("supportroyalpayalisdkpay");
			AppConfig.supportGooglePay = jsonObject.getString("supportgooglepay");
			// In this array, "id" and "plantype" are required through getInt, and the other keys
			// default to empty strings or 0.
			JSONArray rcPlans = jsonObject.optJSONArray("planarraydiscount");
			if(rcPlans != null) {
				for(int i = 0; i< rcPlans.length(); ++i) {
					JSONObject o = rcPlans.getJSONObject(i);
					Plan p = new Plan();
					p.planId = o.getInt("id");
					p.name = o.optString("name");
					p.des = o.optString("des");
					p.price = o.optString("price");
					p.time = o.optInt("time");
					p.traffic = o.optInt("traffic");
					p.planType = o.getInt("plantype");
					p.groupName = o.optString("plangroupname");
					p.showName = o.optString("payshowname");
					p.type = o.optInt("type");
					p.googleSku = o.optString("googlesku");
					plans.add(p);
				}
			}
			JSONArray planArray = jsonObject.optJSONArray("planarray");
			if (planArray != null) {
				for (int i = 0; i < planArray.length(); ++i) {
					JSONObject o = planArray.getJSONObject(i);
					Plan p = new Plan();
					p.planId = o.getInt("id");
					p.name = o.optString("name");
					p.price = o.optString("price");
					p.des = o.optString("des");
					p.adjustedPrice = o.optString("adjustedprice");
					p.time = o.optInt("time");
					p.traffic = o.optInt("traffic");
					// Regular plans must carry "adjust" as an int, unlike the discount array,
					// which never reads it.
					p.adjust = o.getInt("adjust");
					p.planType = o.getInt("plantype");
					p.groupName = o.optString("plangroupname");
					p.showName = o.optString("payshowname");
					p.type = o.optInt("type");
					p.googleSku = o.optString("googlesku");
					plans.add(p);
				}
			}
		} catch(JSONException e) {
			Log.e("Maintab_recharge", "", e);
			ErrorReporter.reportError(getActivity(), 153);
		} catch(Exception e) {
			Log.e("Maintab_recharge", "", e);
			ErrorReporter.reportError(getActivity(), 153);
		}
		return plans;
	}

	/**
	 * AppConfig.rechargeHint must be "id,flag" with an integer id. For example, with "5,1" and a
	 * stored id of "3", 5 > 3, so if the tab is hidden the badge is shown with count 0.
	 */
	private void showBadgeIfNew() {
		if(!isAdded()) return;
		String[] ls = AppConfig.rechargeHint.split(",");
		String maxRcHintId = ls[0];
		String showHint = ls[1];
		SharedPreferences settings = getActivity()
				.getSharedPreferences("account", Context.MODE_PRIVATE);
		String recentHint = settings.getString("rechargehintid", "0");
		// Compared as integers so that "10" counts as newer than "9", which a string comparison
		// would get wrong.
		if (Integer.parseInt(maxRcHintId) > Integer.parseInt(recentHint)) {
			if (!visible) {
				if ("1".equals(showHint)) {
					// The badge is looked up in the activity's view, not in this fragment's view.
					// hideBadge can clear it only after this assignment.
					badge = (BadgeRadioButton) getActivity().findViewById(
							R.id.maintab_recharge);
					badge.setBadgeCount(0);
					badge.setBadgeVisible(true);
				}
			}
		}
	}

	private void bindViews(View v) {
		errorHint = (TextView) v.findViewById(R.id.vpnrecharge_error_hint);
		planTitle = (TextView) v.findViewById(R.id.rechargecard_plan_title_tv);
		contentLayout = (LinearLayout) v.findViewById(R.id.rechargecard_layout);
		// The layout must give the hint a top compound drawable (index 1). It is resized to the
		// icon dimension before the first fetch.
		Drawable images[] = errorHint.getCompoundDrawables();
		int size = (int)getResources().getDimension(R.dimen.vpn_update_icon);
		images[1].setBounds(0, 0, size, size);
		errorHint.setCompoundDrawables(null, images[1], null, null);
		errorHint.setCompoundDrawablePadding(40);
		// With a network the first fetch starts here. The Google Pay helper is also created early,
		// so case 24 can find it before any product query.
		if (AppConfig.isNetworkAvailable(getActivity())) {
			errorHint.setText(null);
			setErrorIcon(false);
			ServerRequests request = new ServerRequests(getActivity());
			request.fetchBitPlanList(handler);
			loading = true;
			if (googlePayHelper == null) {
				googlePayHelper = new GooglePayHelper(getActivity());
			}
		} else {
			errorHint.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.INVISIBLE);
			errorHint.setText(R.string.vpn_check_network);
			setErrorIcon(true);
		}
		// A tap retries only when no fetch is running and the network is up. The network hint
		// below is shown on every tap without a network, even during a load.
		errorHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loading) {
					if (AppConfig.isNetworkAvailable(getActivity())) {
						loading = true;
						errorHint.setText(null);
						setErrorIcon(false);
						ServerRequests request = new ServerRequests(getActivity());
						request.fetchBitPlanList(handler);
					}
				}
				if (!AppConfig.isNetworkAvailable(getActivity())) {
					DialogUtils.showHint(getActivity(),
							R.string.vpn_hint, R.string.vpn_check_network);
				}
			}
		});
		pager = (ViewPager) v.findViewById(R.id.rechargecard_viewpager);
		indicator = (ViewPagerIndicator) v
				.findViewById(R.id.indicator_circle_line);
	}


	/**
	 * Kept across reloads so that the previous child fragments can be removed before a new list is
	 * shown.
	 */
	ArrayList<Fragment> fragments = null;

	/**
	 * The title starts with the first plan's group, and it follows the selected page afterwards.
	 */
	private void setupPlanPages(final List<Plan> plans) {
		if (plans.size() > 0) {
			planTitle.setText(plans.get(0).groupName);
		}
		if(isAdded()) {
			pager.setPageMargin((int)getResources().getDimension(R.dimen.rechargecard_page_margin));
		}
		if(fragments == null) {
			fragments = new ArrayList<Fragment>();
		} else {
			// Old pages are removed from the child manager before the shared list is cleared.
			// commit() is asynchronous, so the removal runs later on the main thread.
			FragmentTransaction trans = getChildFragmentManager().
					beginTransaction();
			for(Fragment f : fragments) {
				trans.remove(f);
			}
			trans.commit();
			fragments.clear();
		}
		for (int i = 0; i < plans.size(); ++i) {
			Fragment fragment = new PlanFragment();
			Bundle bundle = new Bundle();
			bundle.putParcelable("plan", plans.get(i));
			fragment.setArguments(bundle);
			fragments.add(fragment);
		}
		PlanPagerAdapter adapter = new PlanPagerAdapter(
				getChildFragmentManager(), fragments);
		pager.setAdapter(adapter);
		// Keeps every page alive offscreen, so the number of pages kept equals the number of
		// plans.
		pager.setOffscreenPageLimit(adapter.getCount());
		// The listeners of an earlier plan list go, so none reads a stale list.
		pager.clearOnPageChangeListeners();
		indicator.setViewPager(pager);

		for (final Fragment f : fragments) {
			// A fragment whose view has not been created yet is skipped here, so only pages that
			// already have a view get this click listener.
			View v = f.getView();
			if (v == null)
				continue;
			TextView btn = (TextView) v.findViewById(R.id.rechargecard_button);
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View vv) {
					Plan p = f.getArguments().getParcelable("plan");
					order.planType = p.planType;
					order.planId = p.planId;
					// The order name joins the two names with a colon. For example, name "Month"
					// and showName "VIP" give "Month:VIP".
					order.name = p.name + ":" + p.showName;
					order.price = p.price;
					order.adjustedPrice = p.adjustedPrice;
					order.adjust = p.adjust;
					order.googleSku = p.googleSku;

					// Each flag must be exactly "0". When every channel but the first is off, code
					// 4 or 16 is posted straight to the Handler. Any other value, an empty string
					// included, opens the selector.
					if ("0".equals(AppConfig.supportPaypal)
							&& "0".equals(AppConfig.supportWeixinPay)
							&& "0".equals(AppConfig.supportUnionPay)
							&& "0".equals(AppConfig.supportYohntlPay)
							&& "0".equals(AppConfig.supportShoppingPay)
							&& "0".equals(AppConfig.supportJdPay)
							&& "0".equals(AppConfig.supportQqPay)
							&& "0".equals(AppConfig.supportRoyalPayAlipay)
							&& "0".equals(AppConfig.supportRoyalPayWechat)
							&& "0".equals(AppConfig.supportRoyalPayAlisdkPay)
							&& "0".equals(AppConfig.supportGooglePay)
							&& "0".equals(AppConfig.supportOtherPay)) {
						if ("1".equals(AppConfig.supportAlipay)) {
							Message msg = handler.obtainMessage();
							msg.what = 4;
							handler.sendMessage(msg);
						} else {
							Message msg = handler.obtainMessage();
							msg.what = 16;
							handler.sendMessage(msg);
						}
					} else {
						DialogUtils utils = new DialogUtils();
						// The selector gets the Handler and the shared order, and it replies with
						// one of the pay-method codes.
						utils.showPaySelector(getActivity(), handler, order);
					}
				}
			});
		}

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Reads the plans list of this call, which belongs to the same load as the
				// adapter.
				String groupName = plans.get(position).groupName;

				planTitle.setText(groupName);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int position) {
			}
		});
	}

	/**
	 * One order for the whole fragment. Each click overwrites it and every payment case reads it,
	 * so the last plan tapped is the one paid for.
	 */
	PlanOrder order = new PlanOrder();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This overload records the activity only below API level 23. The Context overload below
		// records it on every level.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			attachActivity(activity);
		}
	}

	@Override
	public void onAttach(Context ctx) {
		super.onAttach(ctx);
		attachActivity(ctx);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so the root's layout params from XML are not applied. Views
		// are bound again and a fetch starts each time the view is created.
		View v = inflater.inflate(R.layout.vpnaccrecharge, null);
		bindViews(v);
		instance = this;
		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Later Handler messages then stop at the isAdded check.
		activity = null;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			visible = true;
			if (visibleDialog != null) {
				visibleDialog.show();
			}
			SharedPreferences settings = getActivity()
					.getSharedPreferences("account", Context.MODE_PRIVATE);
			// Stores the id part of the hint, "5" for "5,1", so showBadgeIfNew does not show the
			// badge again until a larger id arrives.
			String maxRcHintId = AppConfig.rechargeHint.split(",")[0];
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("rechargehintid", maxRcHintId);
			// commit writes synchronously, so the id is saved before the badge is hidden.
			editor.commit();
			hideBadge();
			if (isPending()) {
				setPending(false);
				if (!loading && AppConfig.isNetworkAvailable(getActivity())) {
					loading = true;
					errorHint.setText(null);
					setErrorIcon(false);
					ServerRequests request = new ServerRequests(getActivity());
					request.fetchBitPlanList(handler);
				}
			}
		} else {
			visible = false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// PayPal payment result
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				PaymentConfirmation confirm = data
						.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
				if (confirm != null) {
					// Stays null if the payment JSON has no "bn_code", and confirmPayment then
					// receives null.
					String bnCode = null;
					try {
						bnCode = (String) confirm.getPayment().toJSONObject().get("bn_code");
					} catch (JSONException e) {
						// confirm without a bn_code
					}
					PaypalPayHelper helper = new PaypalPayHelper(this);
					helper.confirmPayment(confirm.toJSONObject(), handler, bnCode);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), AppConfig.payFailedText,
						Toast.LENGTH_SHORT).show();
			} else if (resultCode == 2) {
				Toast.makeText(getActivity(), AppConfig.payFailedText,
						Toast.LENGTH_SHORT).show();
			}
			getActivity().stopService(
					new Intent(getActivity(), PayPalService.class));
		}
	}

	/**
	 * Blank SKUs are skipped. Plan type 1 goes to the first list and type 0 to the second, and any
	 * other type is dropped. A missing "plantype" throws to the caller.
	 */
	private void collectSku(JSONObject o, List<String> typeOneSkus,
							List<String> typeZeroSkus) throws JSONException {
		String sku = o.optString("googlesku");
		int type = o.getInt("plantype");
		if (sku != null && sku.trim().length() > 0) {
			if (type == 1) {
				typeOneSkus.add(sku);
			} else if (type == 0) {
				typeZeroSkus.add(sku);
			}
		}
	}

	/**
	 * Walks the same two arrays as parsePlans, discount plans first. Any exception stops the scan
	 * before setSkus, so the helper keeps its earlier lists.
	 */
	private void queryProductDetails(JSONObject jsonObject) {
		List<String> typeOneSkus = new ArrayList<String>();
		ArrayList<String> typeZeroSkus = new ArrayList<String>();
		try {
			JSONArray rcPlans = jsonObject.optJSONArray("planarraydiscount");
			if(rcPlans != null) {
				for(int i = 0; i< rcPlans.length(); ++i) {
					JSONObject o = rcPlans.getJSONObject(i);
					collectSku(o, typeOneSkus, typeZeroSkus);
				}
			}
			JSONArray planArray = jsonObject.optJSONArray("planarray");
			if (planArray != null) {
				for(int i = 0; i < planArray.length(); ++i) {
					JSONObject o = planArray.getJSONObject(i);
					collectSku(o, typeOneSkus, typeZeroSkus);
				}
			}
			// Google Play static test product
			typeOneSkus.add("android.test.purchased");
			// A newly created helper gets these lists too.
			if (googlePayHelper == null) {
				googlePayHelper = new GooglePayHelper(getActivity());
			}
			googlePayHelper.setSkus(typeOneSkus, typeZeroSkus);
		} catch(JSONException e) {
			Log.e("Maintab_recharge", "", e);
			ErrorReporter.reportError(getActivity(), 153);
		} catch(Exception e) {
			Log.e("Maintab_recharge", "", e);
			ErrorReporter.reportError(getActivity(), 153);
		}
	}

	/**
	 * Takes effect the next time the tab becomes visible, when one reload starts if no fetch is
	 * running and the network is up.
	 */
	public static void setPending(boolean pending) {
		pendingRefresh = pending;
	}

	private void hideBadge() {
		if (badge != null) {
			badge.setBadgeVisible(false);
		}
	}

	private void setErrorIcon(boolean visible) {
		// getResources throws when the fragment is detached, so nothing changes until it is added
		// again.
		if (isAdded()) {
			if (visible) {
				// Same icon size as the drawable that bindViews resizes, so the hint keeps one
				// layout in both states.
				Drawable d = getResources().getDrawable(R.drawable.update);
				int size = (int)getResources().getDimension(R.dimen.vpn_update_icon);
				d.setBounds(0, 0, size, size);
				errorHint.setCompoundDrawables(null, d, null, null);
			} else {
				errorHint.setCompoundDrawables(null, null, null, null);
			}
		}
	}

	private boolean isPending() {
		return pendingRefresh;
	}

	/**
	 * Unlike the retry tap, this does not check loading first, so a reload can start while another
	 * fetch is still running.
	 */
	private void reloadPlanList() {
		if (AppConfig.isNetworkAvailable(getActivity())) {
			errorHint.setText(null);
			setErrorIcon(false);
			ServerRequests request = new ServerRequests(getActivity());
			request.fetchBitPlanList(handler);
			loading = true;
		} else {
			errorHint.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.INVISIBLE);
			errorHint.setText(R.string.vpn_check_network);
			setErrorIcon(true);
		}
	}

	/**
	 * Does nothing unless the tunnel is running and a connect fragment is registered in its static
	 * field.
	 */
	private void connectIfNeeded() {
		if(AppConfig.isVpnRunning() && ConnectFragment.currentFragment!= null) {
			ImageView connButton = (ImageView) ConnectFragment.currentFragment.getView()
					.findViewById(R.id.connect_state_success);
			connButton.performClick();
		}
	}
}
