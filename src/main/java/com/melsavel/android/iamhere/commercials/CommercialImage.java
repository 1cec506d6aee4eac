/*
 * Holds the address of one ad image, set once at construction.
 */
package com.melsavel.android.iamhere.commercials;

class CommercialImage {

    public CommercialImage(String url) {
        this.imageUrl = url;
    }
    final String imageUrl;
}
