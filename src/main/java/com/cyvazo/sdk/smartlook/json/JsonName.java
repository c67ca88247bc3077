/*
 * Immutable value that pairs a JSON key with a flag saying whether JsonConsistencyChecker lets
 * that key be absent; equality and hashing use both fields.
 */
package com.cyvazo.sdk.smartlook.json;

import kotlin.jvm.internal.Intrinsics;

public final class JsonName {
    public final String name;
    public final boolean nullable;

    public final String getName() {
        return name;
    }

    public final boolean isNullable() {
        return nullable;
    }

    /**
     * Rejects a null name the same way the constructor does.
     */
    public final JsonName copy(String name, boolean nullable) {
        if (name == null) {
            Intrinsics.checkNotNullParameter(null, "name");
            throw null;
        }
        return new JsonName(name, nullable);
    }

    // Takes the source's value for every field whose bit is set in mask
    public static JsonName copy(JsonName source, String name, boolean nullable, int mask, Object marker) {
        // Example: with source ("id", false), copy(source, "x", true, 1, null) keeps "id" and
        // takes true, giving ("id", true); mask 3 returns a copy equal to source.
        if ((mask & 1) != 0) {
            name = source.name;
        }

        if ((mask & 2) != 0) {
            nullable = source.nullable;
        }

        return source.copy(name, nullable);
    }

    public JsonName(String name, boolean nullable) {
        super();
        if (name == null) {
            Intrinsics.checkNotNullParameter(null, "name");
            throw null;
        }
        this.name = name;
        this.nullable = nullable;
    }

    /**
     * Returns nullable unchanged, so true here means the name may be absent in
     * JsonConsistencyChecker.
     */
    public final boolean isOptional() {
        return this.nullable;
    }

    /**
     * Alias of getName that returns the same field.
     */
    public final String getKey() {
        return this.name;
    }

    public String toString() {
        return "JsonName(name=" + this.name + ", nullable=" + this.nullable + ")";
    }

    public int hashCode() {
        // Example: the name "a" hashes to 97, times 31 gives 3007, and adding 1 when nullable
        // gives 3008.
        int nameHash = (this.name != null ? this.name.hashCode() : 0) * 31;
        byte nullableHash = this.nullable ? (byte) 1 : 0;
        return nameHash + nullableHash;
    }

    public boolean equals(Object other) {
        // The same instance is equal at once; otherwise both name and nullable must match, and an
        // object that is not a JsonName is never equal.
        if (this != other) {
            if (other instanceof JsonName) {
                JsonName otherName = (JsonName) other;
                if (Intrinsics.areEqual(this.name, otherName.name) && this.nullable == otherName.nullable) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }
}
