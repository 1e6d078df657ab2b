// Stand-in for the maker's i18n library (not in any registry): each method of the proxy
// returns its @DefaultString text with the call's arguments put in, as MessageFormat does.
package com.e1c.g5.i18n;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;

public final class LocalizableFactory {

    private LocalizableFactory() {
    }

    public static <T> T create(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> MessageFormat.format(method.getAnnotation(DefaultString.class).value(),
                        args == null ? new Object[0] : args)));
    }
}
