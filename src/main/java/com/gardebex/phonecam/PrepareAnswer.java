package com.gardebex.phonecam;

import kotlin.jvm.functions.Function2;

/**
 * The camera's (ready, error) answer to a director's PREPARE_TAKE: holds the activity and the
 * request's generation, director, take, command and host so that the answer passes them all on in
 * a single call.
 */
public final class PrepareAnswer implements Function2 {
    private final MainActivity activity;
    private final int generation;
    private final String director;
    private final String take;
    private final String command;
    private final String host;

    public PrepareAnswer(MainActivity activity, int generation, String director, String take,
            String command, String host) {
        this.activity = activity;
        this.generation = generation;
        this.director = director;
        this.take = take;
        this.command = command;
        this.host = host;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        // Both arguments are cast unchecked: the first must be a Boolean and the second a String,
        // or a ClassCastException is thrown.
        return MainActivity.postPrepareAnswer(activity, generation, director, take, command,
                host, (Boolean) first, (String) second);
    }
}
