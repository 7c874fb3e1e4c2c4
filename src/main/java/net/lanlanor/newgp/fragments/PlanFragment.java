/*
 * Shows one Maintab_recharge.Plan taken from the fragment's arguments: its name, its description
 * and a price line. The arguments must carry a "plan" Parcelable.
 */
package net.lanlanor.newgp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.lanlanor.newgp.R;

/**
 * One plan page of the recharge tab: the plan from the "plan" argument, and its buy button
 * (rechargecard_button), which Maintab_recharge wires.
 */
public class PlanFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.rechargecard_page, container, false);
		Maintab_recharge.Plan plan = getArguments().getParcelable("plan");
		((TextView) v.findViewById(R.id.rechargecard_name)).setText(plan.showName);
		((TextView) v.findViewById(R.id.rechargecard_des)).setText(plan.des);
		TextView price = (TextView) v.findViewById(R.id.rechargecard_price);
		// Same rule as PlanOrder.amount: only adjust 1 shows the adjusted price, formatted
		// together with the regular price. Any other value shows the price string unchanged.
		if (plan.adjust == 1) {
			price.setText(getString(R.string.rechargecard_adjusted_price, plan.adjustedPrice, plan.price));
		} else {
			price.setText(plan.price);
		}
		return v;
	}
}
