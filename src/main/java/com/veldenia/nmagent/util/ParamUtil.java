/*
 * String and collection helpers: parseKeyValues turns a delimited key-value string into a map and
 * uses isEmpty to skip null or empty split results.
 */
package com.veldenia.nmagent.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParamUtil {
    /**
     * Both symbols are regular expressions for String.split, so a symbol like | or . must be
     * escaped. For example, a=1&b=2 with & and = gives {a=1, b=2}. Pieces without a value, such as
     * a or a=, are dropped; only the first two parts of a=1=2 are used; and a repeated key keeps
     * its last value. A null or empty input yields an empty map.
     */
    public static HashMap<String, String> parseKeyValues(String paramString, String dividingSymbol, String assignSymbol) {
        HashMap<String, String> queries = new HashMap<>();
        if (!TextUtils.isEmpty(paramString)) {
            String[] strArray = paramString.split(dividingSymbol);
            if (!isEmpty(strArray)) {
                for (String param : strArray) {
                    String[] strKeyValue = param.split(assignSymbol);
                    if (!isEmpty(strKeyValue) && strKeyValue.length > 1) {
                        queries.put(strKeyValue[0], strKeyValue[1]);
                    }
                }
            }
        }
        return queries;
    }

    /**
     * Returns true for null, an empty or whitespace-only string, and an empty Map, List, Set or
     * object array. Any other object, including a primitive array, counts as non-empty.
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if ("".equals(obj)) {
            return true;
        }
        if (obj instanceof String) {
            if ("".equals(((String) obj).trim())) {
                return true;
            }
        } else if (obj instanceof Map<?, ?>) {
            Map<?, ?> temp = (Map<?, ?>) obj;
            if (temp.size() < 1) {
                return true;
            }
        } else if (obj instanceof List<?>) {
            List<?> temp = (List<?>) obj;
            if (temp.size() < 1) {
                return true;
            }
        } else if (obj instanceof Set<?>) {
            Set<?> temp = (Set<?>) obj;
            if (temp.size() < 1) {
                return true;
            }
        } else if (obj instanceof Object[]) {
            Object[] temp = (Object[]) obj;
            if (temp.length < 1) {
                return true;
            }
        }
        return false;
    }
}
