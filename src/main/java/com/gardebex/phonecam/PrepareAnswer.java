package com.gardebex.phonecam;

import kotlin.jvm.functions.Function2;

/**
 * Holds the activity, an int and four strings so that a two-argument callback can pass all of them
 * on in a single call.
 */
public final class PrepareAnswer implements Function2 {
    public final MainActivity f$0;
    public final int f$1;
    public final String f$2;
    public final String f$3;
    public final String f$4;
    public final String f$5;

    public PrepareAnswer(MainActivity activity, int value, String text1, String text2,
            String text3, String text4) {
        this.f$0 = activity;
        this.f$1 = value;
        this.f$2 = text1;
        this.f$3 = text2;
        this.f$4 = text3;
        this.f$5 = text4;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        // Both arguments are cast unchecked: the first must be a Boolean and the second a String,
        // or a ClassCastException is thrown.
        return MainActivity.postPrepareAnswer(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4,
                this.f$5, (Boolean) first, (String) second);
    }
}
