/*
 * Abstract base for results that carries one ok flag, read and written through final accessors.
 */
package com.cyvazo.sdk.smartlook.check;

public abstract class BaseResult {

    public boolean ok;

    public final boolean getOk() {
        return ok;
    }

    public final void setOk(boolean ok) {
        this.ok = ok;
    }

    public BaseResult() {
    }
}
