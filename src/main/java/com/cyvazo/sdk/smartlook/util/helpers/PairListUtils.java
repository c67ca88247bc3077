package com.cyvazo.sdk.smartlook.util.helpers;

import java.util.Iterator;
import java.util.List;

public final class PairListUtils {
    public static final <T, H> void forEachPair(List<? extends h.b_2<? extends T, ? extends H>> list, h.j.b.c_2<? super T, ? super H, ? extends Object> operation) {
        if (list == null) {
            h.j.c.f_2.a("receiver$0");
            throw null;
        }
        if (operation == null) {
            h.j.c.f_2.a("operation");
            throw null;
        }
        Iterator<? extends h.b_2<? extends T, ? extends H>> it = list.iterator();
        while (it.hasNext()) {
            h.b_2<? extends T, ? extends H> pair = it.next();
            // Pairs are handed over in list order; an exception from operation stops the
            // iteration.
            operation.invoke(pair.a, pair.b);
        }
    }
}
