package com.galmenix.android.sdk.utils.observable;

import java.io.Serializable;

/**
 * A boolean holder that can live in a final field. Starts false.
 */
public class ObservableBoolean implements Serializable {
    private boolean value;

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
