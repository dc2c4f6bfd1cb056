// Stand-in for the bftv voice SDK (com.bftv.fui.constantplugin.bean.InterceptorNet), which is not served.
// A phrase pattern (regular expression) and the id reported when speech matches it.
package com.bftv.fui.constantplugin.bean;

public class InterceptorNet {
    private final String regex;
    private final int id;

    public InterceptorNet(String regex, int id) {
        this.regex = regex;
        this.id = id;
    }

    public String getRegex() {
        return regex;
    }

    public int getId() {
        return id;
    }
}
