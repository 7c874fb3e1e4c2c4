/*
 * Plain mutable fields with no validation. For amount: price "30", adjustedPrice "25" and adjust 1
 * give "25"; adjust 0 or 2 gives "30".
 */
package net.lanlanor.newgp.pay.model;

/**
 * The plan a user picked to pay for, as the recharge tab fills it and every pay channel reads it.
 */
public class PlanOrder {
	public int planType;
	public int planId;
	public String name;
	public String price;
	public String adjustedPrice;
	public int adjust;
	public String googleSku;

	/** The amount charged: the adjusted price only when adjust is 1, else the price. */
	public String amount() {
		return adjust == 1 ? adjustedPrice : price;
	}
}
