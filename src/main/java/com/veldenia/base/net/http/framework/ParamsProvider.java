/*
 * Abstract source that subclasses implement to supply request parameters as name-value pairs.
 */
package com.veldenia.base.net.http.framework;

import java.util.Map;

public abstract class ParamsProvider {
    public abstract Map<String, String> getParamsMap();
}
