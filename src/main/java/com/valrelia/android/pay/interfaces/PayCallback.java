package com.valrelia.android.pay.interfaces;

import java.util.List;

/**
 * Handlers pass pay_state 1001 or 1002 after the pay activity and 4001 or 4003 after verification.
 * -9999 marks that there is no verify result.
 */
public interface PayCallback {


	/**
	 * Callback method when pay ends.
	 * 
	 * @param inventory
	 *            Pay information
	 * @param level
	 *            0: OK, 1: user cancel, 2: pay fail.
	 * @param pay_state
	 *              pay step code
	 * @param msg
	 * 				Message.
	 * @param federation_verify_result
	 * 		  verify result code
	 * @param federation_verify_message
	 * 		  verify result message
	 * @param way  way
	 */
	public void onCallBack(List<String> inventory, int level, int pay_state, String msg, int federation_verify_result, String federation_verify_message, String way);
}
