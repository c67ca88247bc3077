/*
 * Walks a list of Kotlin Pairs in order and hands each pair's first and second values to a
 * two-argument function, ignoring its result.
 */
package com.cyvazo.sdk.smartlook.util.helpers;

import kotlin.Pair;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.List;

public final class PairListUtils {
    public static final <T, H> void forEachPair(List<? extends Pair<? extends T, ? extends H>> list, Function2<? super T, ? super H, ? extends Object> operation) {
        if (list == null) {
            Intrinsics.checkNotNullParameter(null, "receiver$0");
            throw null;
        }
        if (operation == null) {
            Intrinsics.checkNotNullParameter(null, "operation");
            throw null;
        }
        Iterator<? extends Pair<? extends T, ? extends H>> it = list.iterator();
        while (it.hasNext()) {
            Pair<? extends T, ? extends H> pair = it.next();
            // A null pair in the list fails here; null components are passed through as they are.
            operation.invoke(pair.getFirst(), pair.getSecond());
        }
    }
}
