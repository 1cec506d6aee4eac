package com.melsavel.android.iamhere.api;

/**
 * The screen a request is made for; RetrofitCallQueue keeps calls under it.
 */
public enum RetrofitRequestTags {
    EditGeofenceFragment
}
