package com.melsavel.android.iamhere.api;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

/**
 * Holds the calls registered under each request tag. A call that has already started is dropped
 * when the next one comes under its tag, so the lists do not grow.
 */
public class RetrofitCallQueue {
    private static final RetrofitCallQueue ourInstance = new RetrofitCallQueue();
    private final Map<RetrofitRequestTags, List<Call>> calls = new EnumMap<>(RetrofitRequestTags.class);

    public static RetrofitCallQueue getInstance() {
        return ourInstance;
    }

    private RetrofitCallQueue() {
    }

    public synchronized void addToQueue(Call call, RetrofitRequestTags tag) {
        List<Call> list = calls.get(tag);
        if (list == null) {
            list = new ArrayList<>();
            calls.put(tag, list);
        }
        for (Iterator<Call> it = list.iterator(); it.hasNext(); ) {
            if (it.next().isExecuted())
                it.remove();
        }
        list.add(call);
    }
}
