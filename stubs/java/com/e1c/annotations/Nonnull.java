// Stand-in for the maker's annotations library (not in any registry): the result is never null.
package com.e1c.annotations;

import java.lang.annotation.Documented;

@Documented
public @interface Nonnull {
}
