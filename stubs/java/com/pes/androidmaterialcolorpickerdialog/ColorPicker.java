/*
 * Stand-in for com.pes.androidmaterialcolorpickerdialog.ColorPicker (Android Material Color Picker
 * Dialog), which no registry serves. Only what SpinnerAdapter uses: ColorPicker(Activity, r, g, b)
 * and getColor(); show(), findViewById() and dismiss() are the Dialog's own.
 */
package com.pes.androidmaterialcolorpickerdialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

// The stand-in's resources (stubs/res) are merged into the app's R.
import com.melsavel.android.iamhere.R;

/**
 * A dialog with red, green and blue sliders starting at the given values, a preview of the colour,
 * its hex code (codHex) and an OK button (okColorButton) that the caller wires up. The views are
 * there once show() has run.
 */
public class ColorPicker extends Dialog implements SeekBar.OnSeekBarChangeListener {

    private int red;
    private int green;
    private int blue;

    private View colorView;
    private TextView codHex;

    public ColorPicker(Activity activity, int red, int green, int blue) {
        super(activity);
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.materialcolorpicker__layout_color_picker);

        colorView = findViewById(R.id.materialcolorpicker__colorView);
        codHex = findViewById(R.id.codHex);
        initSeekBar(R.id.materialcolorpicker__redSeekBar, red);
        initSeekBar(R.id.materialcolorpicker__greenSeekBar, green);
        initSeekBar(R.id.materialcolorpicker__blueSeekBar, blue);
        showColor();
    }

    private void initSeekBar(int id, int value) {
        SeekBar seekBar = findViewById(id);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * @return the colour chosen, opaque
     */
    public int getColor() {
        return Color.rgb(red, green, blue);
    }

    private void showColor() {
        colorView.setBackgroundColor(getColor());
        codHex.setText(String.format("%02X%02X%02X", red, green, blue));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int id = seekBar.getId();
        if (id == R.id.materialcolorpicker__redSeekBar) {
            red = progress;
        } else if (id == R.id.materialcolorpicker__greenSeekBar) {
            green = progress;
        } else {
            blue = progress;
        }
        showColor();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
