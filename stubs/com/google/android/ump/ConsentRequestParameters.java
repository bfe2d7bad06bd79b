// Stand-in for Google User Messaging Platform: empty request parameters.
package com.google.android.ump;

public final class ConsentRequestParameters {
    private ConsentRequestParameters() {}
    public static final class Builder {
        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
