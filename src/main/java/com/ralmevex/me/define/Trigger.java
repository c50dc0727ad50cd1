package com.ralmevex.me.define;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.ralmevex.me.fragment.MacroFragment;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.MyChromeHelpPopup;

import net.simonvt.numberpicker.NumberPicker;

import java.util.Arrays;

/**
 * The event that starts a macro: a sensor and the condition on its reported value, sent to the
 * gateway as one item of the macro's "triggers" (op, duration, field, threshold, dataunit, target).
 */
public class Trigger {
	/**
	 * Order matters: the picker's value indexes this array, and a stored op is found again by its
	 * index.
	 */
	private static final String[] OPS = { ">", "<", "=" };

	public String op;
	public int duration;
	public String field;
	public int threshold;
	public int dataunit;
	private Sensor sensor;

	/**
	 * Until the dialog's OK: op "=", no field, threshold and dataunit 0.
	 */
	public Trigger() {
		op = "=";
		field = "";
	}

	public Sensor getSensor() {
		return sensor;
	}

	public void setSensor(Sensor sensor) {
		this.sensor = sensor;
	}

	/**
	 * Lets the user choose the condition. Temperature and illumination compare sensorvalue with a
	 * threshold (whole °C for temperature); a door compares basicvalue with closed (0) or open
	 * (255); a PIR triggers on motion (255). OK saves, refreshes the cards and sends the macros.
	 */
	public void showChooseDialog(final Context ctx, final MacroFragment.CoverFlowAdapter adapter, View anchor) {
		if (sensor == null)
			return;
		final int functype = sensor.getChannel().functype;
		final boolean byValue = functype == Sensor.Temperature || functype == Sensor.Illumination;
		final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(ctx, "",
				R.layout.dialog_choose_tirgger_sensor_value);
		View triggerView = chromeHelpPopup.getView();
		final NumberPicker numberPicker1 = (NumberPicker) triggerView.findViewById(R.id.numberPicker1);
		final NumberPicker numberPicker2 = (NumberPicker) triggerView.findViewById(R.id.numberPicker2);
		Button ok = (Button) triggerView.findViewById(R.id.ok);
		Button cancel = (Button) triggerView.findViewById(R.id.cancel);

		String[] choices = byValue ? OPS
				: functype == Sensor.DoorWindow ? new String[] { "Close", "Open" } : new String[] { "Trigger" };
		numberPicker1.setMinValue(0);
		numberPicker1.setMaxValue(choices.length - 1);
		numberPicker1.setDisplayedValues(choices);
		numberPicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		if (byValue) {
			// An op not in OPS gives indexOf -1, shown as the first entry ">".
			numberPicker1.setValue(Math.max(0, Arrays.asList(OPS).indexOf(op)));
			numberPicker2.setMinValue(0);
			numberPicker2.setMaxValue(100);
			numberPicker2.setValue(threshold);
			numberPicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		} else {
			// Threshold 0 shows the first choice (Close); any other value shows the last (Open, or
			// Trigger).
			numberPicker1.setValue(threshold == 0 ? 0 : choices.length - 1);
			numberPicker2.setVisibility(View.GONE);
		}

		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (byValue) {
					op = OPS[numberPicker1.getValue()];
					field = "sensorvalue";
					threshold = numberPicker2.getValue();
				} else {
					op = "=";
					field = "basicvalue";
					// Only a door set to Close stores 0; Open and any other type's single choice
					// store 255.
					threshold = (functype == Sensor.DoorWindow && numberPicker1.getValue() == 0) ? 0 : 255;
				}
				// Set on every OK: temperature gets Celsius, any other type 0.
				dataunit = functype == Sensor.Temperature ? Sensor.Celsius : 0;
				chromeHelpPopup.dismiss();
				// Cards are refreshed before the macros are sent; Cancel changes no field and
				// sends nothing.
				adapter.notifyDataSetChanged();
				NetworkManager.sendNewInfosToServer(ctx);
			}
		});
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				chromeHelpPopup.dismiss();
			}
		});
		chromeHelpPopup.show(anchor);
	}
}
