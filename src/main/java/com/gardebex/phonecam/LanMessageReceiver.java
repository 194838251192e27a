/*
 * Wraps MainActivity.received as a one-argument Kotlin function, so code that takes a Function1
 * can hand each incoming JSONObject message to the activity passed as receiver.
 */
package com.gardebex.phonecam;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import org.json.JSONObject;

final class LanMessageReceiver extends FunctionReferenceImpl implements Function1 {
    LanMessageReceiver(Object receiver) {
        super(1, receiver, MainActivity.class, "received", "received(Lorg/json/JSONObject;)V", 0);
    }

    @Override
    public Object invoke(Object message) {
        invoke((JSONObject) message);
        return Unit.INSTANCE;
    }

    public final void invoke(JSONObject message) {
        ((MainActivity) this.receiver).received(message);
    }
}
