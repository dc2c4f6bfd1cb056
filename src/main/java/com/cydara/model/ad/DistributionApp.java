/*
 * Declares the source tag that names each manager's cached data.
 */
package com.cydara.model.ad;

public interface DistributionApp {
	
	public String getSourceTag();

}
