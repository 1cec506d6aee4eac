/*
 * Shows each message type of an array as a tappable round icon and tracks which one is selected.
 * RecyclerView inflates a message_type row per holder, and onBindViewHolder sets the type's name
 * as text, picks an icon typeface and attaches a click listener. It paints the selected item grey
 * with white text and the rest white with grey text. A tap reports the type to the MessageType
 * callback, stores it as selected and rebinds every row, so the highlight moves to the tapped
 * item.
 */
package com.melsavel.android.iamhere.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavel.android.iamhere.ComplexGeofence;
import com.melsavel.android.iamhere.MapsActivity;
import com.melsavel.android.iamhere.R;
import com.melsavel.android.iamhere.fonts.FontManager;

// Adapter listing the message types as selectable icons
public class MyAdapter extends  RecyclerView.Adapter<MyAdapter.MyViewHolder> {
    /**
     * Items to show, in display order; the array reference is kept as given, and its length is the
     * item count.
     */
    private ComplexGeofence.Chats[] mDataset;
    private MessageType typeInterface;
    /**
     * Type drawn highlighted; if it is null, no row is highlighted. It is compared with ==, which
     * matches enum constants.
     */
    private ComplexGeofence.Chats selected;

    public interface MessageType {
        void typeClicked(ComplexGeofence.Chats type);
    }

    // Provide a reference to the views for each data item
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView send_message_type;
        public MyViewHolder(LinearLayout v) {
            super(v);
            send_message_type = v.findViewById(R.id.message_type_image);

        }
    }

    /**
     * sel sets the first highlight; intf may be null when no one needs tap events.
     */
    public MyAdapter(ComplexGeofence.Chats sel, ComplexGeofence.Chats[] myDataset, MessageType intf) {
        mDataset = myDataset;
        typeInterface = intf;
        selected = sel;
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                   int viewType) {
        // create a new view
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.message_type, parent, false);

        return new MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        getImageId(MapsActivity.getInstance().getApplicationContext(), mDataset[position].toString());
        holder.send_message_type.setText(mDataset[position].toString());
        // The email and whatsapp constants use the brands icon font; every other type uses the
        // solid one.
        if (mDataset[position] == ComplexGeofence.Chats.email || mDataset[position] == ComplexGeofence.Chats.whatsapp){
            Typeface iconsBrands = FontManager.getTypefaceBrands(MapsActivity.getInstance(), "fonts/fa-brands-400.ttf");
            FontManager.markAsIconContainerBrands(holder.send_message_type, iconsBrands, MapsActivity.getInstance());
        }
        else {
            Typeface iconsSolid = FontManager.getTypefaceSolid(MapsActivity.getInstance(), "fonts/fa-solid-900.ttf");
            FontManager.markAsIconContainerSolid(holder.send_message_type, iconsSolid, MapsActivity.getInstance());
        }


        // A fresh listener is attached on every bind, so a recycled holder reports the position it
        // was last bound to.
        holder.send_message_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeInterface != null){
                    typeInterface.typeClicked(mDataset[position]);
                }
                selected = mDataset[position];
                // Rebinding all rows clears the old item's grey background and greys the new one;
                // for example, tapping item 2 while item 0 is selected repaints both.
                MyAdapter.this.notifyDataSetChanged();
            }
        });

        if (selected == mDataset[position]){
            holder.send_message_type.setBackgroundResource(R.drawable.circle_shape_grey);
            holder.send_message_type.setTextColor(Color.WHITE);
        }else {
            holder.send_message_type.setBackgroundResource(R.drawable.circle_shape_white);
            holder.send_message_type.setTextColor(Color.GRAY);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    /**
     * Looks up a drawable by name in the app's own package; Resources.getIdentifier returns 0 when
     * no drawable has that name.
     */
    public static int getImageId(Context context, String imageName) {
        return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());

    }
}
