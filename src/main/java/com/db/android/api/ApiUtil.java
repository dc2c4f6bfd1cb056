package com.db.android.api;

public final class ApiUtil {
	/**
	 * The private constructor means the class can never be instantiated.
	 */
	private ApiUtil() {
	}
}
