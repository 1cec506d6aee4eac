/*
 * Spinner adapter that shows each GeofenceType from the given array as one text row, using its
 * toString value. The closed view and the drop-down share getCustomView, which inflates a new
 * spinner_row_type row on each call rather than reusing convertView. The row count comes from the
 * array length, not from items held by the ArrayAdapter superclass, which receives none.
 */
package com.melsavel.android.iamhere;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerAdapterGeofenceType extends ArrayAdapter<ComplexGeofence.GeofenceType> {

    interface SpinnerAdapterGeofenceTypeListener {

    }

    private Context context;
    private final ComplexGeofence.GeofenceType[] types;
    private SpinnerAdapterGeofenceTypeListener listener;

    public SpinnerAdapterGeofenceType(Context context, int textViewResourceId,
                          ComplexGeofence.GeofenceType[] types, SpinnerAdapterGeofenceTypeListener listener) {
        super(context, textViewResourceId);
        this.context = context;
        this.types = types;
        this.listener = listener;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public int getCount() {
        return types.length;
    }

    /**
     * position indexes straight into types, so it must stay below types.length, the value getCount
     * reports.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(R.layout.spinner_row_type, parent, false);
        TextView textView = row.findViewById(R.id.spinner_item_text);
        textView.setText(types[position].toString());

        return row;
    }

}
