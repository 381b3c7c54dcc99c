/*
 * Stand-in for the QuMi offer-wall SDK's points callback (com.newqm.sdkoffer.QuMiNotifier).
 */
package com.newqm.sdkoffer;

public interface QuMiNotifier {
	void getUpdatePoints(int points);

	void getUpdatePointsFailed(String error);
}
