/*
 * Stand-in for the PayPal SDK's PaymentConfirmation, which no registry here serves: what
 * PaymentActivity hands back for a paid payment (only a test makes one, see PaymentActivity).
 */
package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentConfirmation implements Parcelable {
	private final PayPalPayment payment;
	private final String proof;

	public PaymentConfirmation(PayPalPayment payment, JSONObject proof) {
		this.payment = payment;
		this.proof = proof.toString();
	}

	public PayPalPayment getPayment() {
		return payment;
	}

	/** The proof of payment the app sends its server to confirm. */
	public JSONObject toJSONObject() {
		try {
			return new JSONObject(proof);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(payment);
		dest.writeString(proof);
	}

	public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
		@Override
		public PaymentConfirmation createFromParcel(Parcel in) {
			PayPalPayment p = (PayPalPayment) in.readSerializable();
			try {
				return new PaymentConfirmation(p, new JSONObject(in.readString()));
			} catch (JSONException e) {
				return null;
			}
		}

		@Override
		public PaymentConfirmation[] newArray(int size) {
			return new PaymentConfirmation[size];
		}
	};
}
