/*
 * Supplies spinner rows from an int array that holds either drawable resource IDs or color values,
 * chosen by isIconSpinner. Both the closed view and the drop-down go through getCustomView, which
 * inflates a fresh row on every call. In color mode each row is a circle filled with its color,
 * and row 0 also shows a plus icon that opens a color picker. Confirming there writes the picked
 * color into slot 1 of the same array, tells the listener, redraws the list and records an
 * analytics event. The context must be an Activity because the picker is built from it by cast.
 */
package com.melsavel.android.iamhere;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.pes.androidmaterialcolorpickerdialog.ColorPicker;
import com.melsavel.android.iamhere.analytics.AnalyticsData;
import com.melsavel.android.iamhere.analytics.AnalyticsDataCollection;
import com.melsavel.android.iamhere.data.Constants;

public class SpinnerAdapter extends ArrayAdapter<String> {

    /**
     * May be null; the callback is then skipped when a custom color is picked.
     */
    SpinnerAdapterListener listener;

    Context context;
    /**
     * Drawable resource IDs in icon mode, color ints otherwise; the picker writes back into this
     * same array.
     */
    int icons[];
    boolean isIconSpinner;


    public interface SpinnerAdapterListener {
        void customColorSelected(int customColor);
    }

    public SpinnerAdapter(Context context, int textViewResourceId,
                          int[] objects, boolean isIconSpinner, SpinnerAdapterListener listener) {
        // No items are handed to the superclass; row count and content come from icons through
        // getCount and getCustomView instead.
        super(context, textViewResourceId);
        this.context = context;
        icons = objects;
        this.isIconSpinner = isIconSpinner;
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

    /**
     * Row count equals the icons array length.
     */
    @Override
    public int getCount() {
        return icons.length;
    }

    public View getCustomView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View row = inflater.inflate(R.layout.spinner_row, parent, false);

        ImageView imageView = row.findViewById(R.id.icon);
        if (icons != null) {
            // Icon mode: the drawable is tinted with a fixed dark grey, rgb 64, 64, 64.
            if (isIconSpinner) {
                imageView.setImageResource(icons[position]);
                imageView.setColorFilter(Color.rgb(64, 64, 64));
            } else {
                imageView.setBackgroundResource(R.drawable.circle_shape);
                // SRC mode replaces the circle's pixels with the entry's color, so the background
                // shows that color.
                imageView.getBackground().setColorFilter(icons[position], PorterDuff.Mode.SRC);
                // Row 0 acts as the add-color button; its own entry still paints the circle behind
                // the plus icon.
                if (position == 0) {
                    imageView.setImageResource(R.drawable.fab_plus_icon);
                    imageView.setColorFilter(Color.BLACK);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            final ColorPicker cp = new ColorPicker((Activity) context, 20, 20, 20);
                            cp.show();

                            final Button button = cp.findViewById(R.id.okColorButton);
                            // Hides the hex code field and the text view inside the picker dialog.
                            cp.findViewById(R.id.codHex).setVisibility(View.INVISIBLE);
                            cp.findViewById(R.id.textView).setVisibility(View.INVISIBLE);
                            // A touch listener, not a click listener, so the handler runs on the
                            // first touch event the OK button receives and dismisses the dialog
                            // then; returning true consumes the event.
                            button.setOnTouchListener(new View.OnTouchListener() {
                                public boolean onTouch(View view, MotionEvent event) {
                                    final int newColor = cp.getColor();
                                    // slot 1 holds the custom color
                                    icons[1] = newColor;
                                    if (listener != null) {
                                        listener.customColorSelected(newColor);
                                    }
                                    // Redraws the rows so the circle at position 1 shows the new
                                    // color.
                                    notifyDataSetChanged();
                                    cp.dismiss();

                                    // The analytics collector is initialised on demand before the
                                    // custom-color usage event is added.
                                    if (AnalyticsDataCollection.getInstance().shouldInit()) {
                                        AnalyticsDataCollection.getInstance().init(context);
                                    }
                                    AnalyticsData data = new AnalyticsData(Constants.FEATURES_USAGE_STATISTICS, Constants.COLOR, 0L, Constants.USED_CUSTOM_COLOR);
                                    AnalyticsDataCollection.getInstance().addItem(data, getContext());

                                    return true;
                                }
                            });
                        }
                    });
                }
            }
        }
        return row;
    }

    private void showColorPicker() {
        final ColorPicker cp = new ColorPicker((Activity) context, 20, 20, 20);
        cp.show();

        final Button button = cp.findViewById(R.id.okColorButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                cp.getColor();
                cp.dismiss();
            }
        });

    }

}
