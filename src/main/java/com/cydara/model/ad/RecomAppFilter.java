/*
 * Strategy for choosing which recommended app to show and tracking its use.
 */
package com.cydara.model.ad;

import com.cydara.model.bean.RecomApp;

public interface RecomAppFilter {
	public RecomApp pick();
	public void reset();
	public void markUsed(RecomApp app);
}
