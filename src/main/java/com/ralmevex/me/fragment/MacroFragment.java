/*
 * Shows one shared, static list of macros in two views: a plain list with an on/off toggle per
 * macro, and a cover flow where each card is a full editor for one macro. The cover flow has one
 * card per macro plus a trailing card that opens the add-macro dialog. Editors change the
 * MacroInfo objects in place, call NetworkManager.sendNewInfosToServer, and usually notify the
 * cover flow adapter so cards rebind with fresh text and listeners. Drag and drop links the views:
 * a long press on a grid sensor records the dragged sensor in fragment fields, and the discard
 * target reads them on drop. Adding and removing items on drop is handed to the host activity
 * through CallbackListener. onActivityCreated must run before updateMacroInfos, because it creates
 * both adapters.
 */
package com.ralmevex.me.fragment;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.Sensor.SensorView;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.GridInScrollView;
import com.ralmevex.me.view.MyChromeHelpPopup;
import com.belbezo.android.ProgressHUD;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.simonvt.numberpicker.NumberPicker;
import net.simonvt.numberpicker.NumberPicker.OnValueChangeListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class MacroFragment extends BaseFragment {

	private ListView list;
	/**
	 * Static, so every instance and other classes reading getMacroInfos see the same list.
	 * updateMacroInfos swaps the reference rather than copying, so a caller holding an earlier
	 * result keeps the old list.
	 */
	public static LinkedList<MacroInfo> macroInfos = new LinkedList<MacroInfo>();
	/**
	 * Set when a grid sensor's drag starts and not cleared afterwards; the discard target reads it
	 * only while isMacroSensorDragged is true.
	 */
	private Sensor draggedSensor; 
	/**
	 * True from ACTION_DRAG_STARTED to ACTION_DRAG_ENDED of a drag begun by long-pressing a grid
	 * sensor. Drops on the discard icon from any other drag are consumed but ignored.
	 */
	private boolean isMacroSensorDragged = false;
	private CoverFlowAdapter coverflowAdapter;
	private CallbackListener listener;
	private FancyCoverFlow coverFlow;
	private MacroAdapter mMacroAdapter;

	/**
	 * The host activity implements this; the fragment delegates the list edits for drops and
	 * deletions, then syncs and redraws itself.
	 */
	public interface CallbackListener {
		public void addMacroEventItem(RelativeLayout parent, MacroInfo macroInfo);

		public void addMacroSceneSensorItem(MyGridViewAdapter adapter, MacroInfo macroInfo);

		public void removeMacroSceneSensorItem(MyGridViewAdapter adapter, MacroInfo macroInfo, Sensor sensor);
	}

	public static LinkedList<MacroInfo> getMacroInfos() {
		return macroInfos;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, the layout_* attributes on the root of fragment_macro are not
		// applied.
		View v = LayoutInflater.from(getActivity()).inflate(
				R.layout.fragment_macro, null);

		list = (ListView) v.findViewById(R.id.list);
		coverFlow = (FancyCoverFlow) v.findViewById(R.id.coverflow);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Throws ClassCastException if the host activity does not implement CallbackListener.
		listener = (CallbackListener) getActivity();
		mMacroAdapter = new MacroAdapter();
		list.setAdapter(mMacroAdapter);
		coverflowAdapter = new CoverFlowAdapter(getActivity());
		coverFlow.setAdapter(coverflowAdapter);
	}

	/**
	 * Must not be called before onActivityCreated, since mMacroAdapter and coverflowAdapter are
	 * still null until then. Both views are notified so the list rows and cover flow cards rebind
	 * against the new list.
	 */
	public void updateMacroInfos(LinkedList<MacroInfo> infos) {
		macroInfos = infos;
		mMacroAdapter.notifyDataSetChanged();
		coverflowAdapter.notifyDataSetChanged();
		Log.e("ice", "macro updated");
	}

	/** Initialize the macro info view */
	private void initializeMacroInfoView(final View view, final MacroInfo macroInfo,
			final int position) {

		/* Macro title */
		final View macroTitleView = view.findViewById(R.id.macro_info_title);
		// Runs on every cover flow bind, including recycled cards, so every listener below is
		// reinstalled each time and captures that bind's macroInfo and position. A captured
		// position goes stale after the list shifts until the cover flow is notified and the card
		// rebinds.
		final TextView macroTitle = (TextView) macroTitleView.findViewById(R.id.textView1);
		final ImageView macroTitleIcon = (ImageView) macroTitleView.findViewById(R.id.imageView3);
		final ImageView macroTitleDelete = (ImageView) macroTitleView.findViewById(R.id.imageView1);

		/* Macro contents */
		final GridInScrollView macroContentsGridView = (GridInScrollView) view
				.findViewById(R.id.gridview);
		final ImageView macroContentDiscard = (ImageView) view.findViewById(R.id.content_discard);
		final ImageView macroContentDiscard_2 = (ImageView) view
				.findViewById(R.id.content_discard_2);
		final ImageView macroContentPlay = (ImageView) view.findViewById(R.id.content_play);

		/* Macro event content */
		final View eventView = view.findViewById(R.id.event);
		final TextView eventTitle = (TextView) eventView
				.findViewById(R.id.textView1);
		final RelativeLayout eventContent = (RelativeLayout) eventView
				.findViewById(R.id.iconViews);
		eventTitle.setText("Event");

		/* Macro time content */
		final View timeView = view.findViewById(R.id.time);
		final TextView timeTitle = (TextView) timeView.findViewById(R.id.textView1);
		final RelativeLayout timeContent = (RelativeLayout) timeView
				.findViewById(R.id.iconViews);
		final TextView timeText = (TextView) timeContent.findViewById(R.id.showtimetext);
		timeText.setVisibility(View.VISIBLE);
		timeTitle.setText("Duration");

		/* Macro add device */
		final View addDeviceLayout = view.findViewById(R.id.add_device_layout);
		final ImageView addDevice = (ImageView) addDeviceLayout.findViewById(R.id.imageView1);

		/* Count time */
		final View countTimeView = view.findViewById(R.id.count_time_layout);
		final TextView countTimeTitle = (TextView) countTimeView.findViewById(R.id.textView1);
		final RelativeLayout countTimeContent = (RelativeLayout) countTimeView
				.findViewById(R.id.iconViews);
		final TextView countTimeText = (TextView) countTimeContent.findViewById(R.id.showtimetext);
		countTimeText.setVisibility(View.VISIBLE);
		countTimeTitle.setText("Duration");

		/* Enable switch button */
		final ImageView switchBt =(ImageView) view.findViewById(R.id.switch_bt);

		/* Initialize macro title */
		macroTitle.setText(macroInfo.title);
		// Tapping the title opens the rename dialog, which writes the new title straight into this
		// TextView.
		macroTitle.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				showEditMacroInfoTitle(macroTitle, macroInfo, position);
			}
		});

		/* Icon -> image -> icon name */
		if (!macroInfo.icon.isEmpty()) {
			// An embedded Base64 image takes precedence over iconName. Base64.decode throws on
			// malformed input, and the catch clears the icon. Bytes that decode but are not an
			// image make decodeByteArray return null, which also shows no image. When both fields
			// are empty, neither branch touches the view.
			try {
				byte[] encodeByte = Base64.decode(macroInfo.icon, Base64.DEFAULT);
				Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
				macroTitleIcon.setImageBitmap(bitmap);
			} catch (Exception e) {
				macroTitleIcon.setImageBitmap(null);
			}
		} else if (!macroInfo.iconName.isEmpty()) {
			// getIdentifier returns 0 when no drawable has that name.
			macroTitleIcon.setImageResource(getActivity().getResources().getIdentifier(
					macroInfo.iconName, "drawable", getActivity().getPackageName()));
		}
		macroTitleIcon.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
			}
		});

		/* Delete */
		macroTitleDelete.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				// Removes by the index captured at bind time, which shifts later macros down one.
				// Notifying the cover flow rebinds every card so their captured positions match
				// again.
				macroInfos.remove(position);
				coverflowAdapter.notifyDataSetChanged();
				NetworkManager.sendNewInfosToServer(getActivity());
			}
		});

		/* Update macro event content */
		if (macroInfo.triggers != null && macroInfo.triggers.getSensor() != null) {
			if (macroInfo.triggers.duration != 0)
				timeContent.setBackgroundResource(R.drawable.bg_sensor_touch);
			eventContent.removeAllViews();
			// Wraps the trigger's sensor in a fresh Sensor, so the view added here belongs to this
			// card.
			Sensor sensor = new Sensor(getActivity(), macroInfo.triggers.getSensor());
			SensorView sensorView = sensor.getSensorView();

			String status = "";
			int color = Color.WHITE;
			// Status text and colour depend on the channel's function type. Types not listed here
			// keep an empty status in white.
			switch (macroInfo.triggers.getSensor().getChannel().functype) {
			case Sensor.Temperature:
				// Integer arithmetic truncates: threshold 25 gives 225/5 = 45, plus 32 = 77, shown
				// as "op 25°C/77°F". Threshold 21 gives 189/5 = 37, plus 32 = 69.
				int f = ((9 * macroInfo.triggers.threshold) / 5) + 32;
				status = macroInfo.triggers.op + " " + macroInfo.triggers.threshold + "°C/" + f + "°F";
				break;
			case Sensor.Illumination:
				status = macroInfo.triggers.threshold + "%";
				break;
			case Sensor.DoorWindow:
				// A threshold of 0 means closed (blue); any other value means open (red).
				if (macroInfo.triggers.threshold == 0) {
					status = "Close";
					color = Color.BLUE;
				} else {
					status = "Open";
					color = Color.RED;
				}
				break;
			case Sensor.PIR:
				status = "Trigger";
				color = Color.RED;
				break;
			}

			sensorView.setStatusColor(color);
			sensorView.setStatusText(status);

			eventContent.addView(sensorView);
		}
		// The chooser dialog receives the cover flow adapter and this box so it can update both
		// after a choice.
		eventContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				macroInfo.triggers.showChooseDialog(getActivity(), coverflowAdapter, eventContent);
			}
		});
		// Returning true for ACTION_DRAG_STARTED tells Android this view wants the drag, which is
		// required before it can receive ACTION_DROP.
		eventContent.setOnDragListener(new OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {

				final int action = event.getAction();
				switch (action) {
				case DragEvent.ACTION_DROP: // dropped
					// Turns the box red as soon as an item is dropped, before the listener adds
					// it. The view is rebuilt when the cover flow is notified.
					eventContent.setBackgroundResource(R.drawable.bg_sensor_red);
					listener.addMacroEventItem(eventContent, macroInfo);
					NetworkManager.sendNewInfosToServer(getActivity());
					coverflowAdapter.notifyDataSetChanged();

					return true;
				case DragEvent.ACTION_DRAG_ENTERED: // draged object rollover
				case DragEvent.ACTION_DRAG_EXITED: // draged object rolled out
				case DragEvent.ACTION_DRAG_STARTED:
				case DragEvent.ACTION_DRAG_ENDED:
				case DragEvent.ACTION_DRAG_LOCATION:
					return true;
				}
				return false;
			}
		});

		/* Update macro content */
		final MyGridViewAdapter myGridViewAdapter = new MyGridViewAdapter(getActivity(), macroInfo);
		// A new grid adapter is built on each bind. The drop and discard listeners capture it, so
		// callbacks update this card's grid.
		macroContentsGridView.setAdapter(myGridViewAdapter);
		macroContentsGridView.setOnDragListener(new OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {

				final int action = event.getAction();
				switch (action) {
				case DragEvent.ACTION_DROP: // dropped
					// A macro that uses a whole scene rejects single sensors. The drop still
					// returns true, so it counts as handled and only the toast appears.
					if (macroInfo.isUsedScene) {
						Toast.makeText(getActivity(), R.string.toast_sensor_added_in_macro,
								Toast.LENGTH_SHORT).show();
					} else {
						listener.addMacroSceneSensorItem(myGridViewAdapter, macroInfo);
						NetworkManager.sendNewInfosToServer(getActivity());
						coverflowAdapter.notifyDataSetChanged();
					}

					return true;
				case DragEvent.ACTION_DRAG_ENTERED: // draged object rollover
				case DragEvent.ACTION_DRAG_EXITED: // draged object rolled out
				case DragEvent.ACTION_DRAG_STARTED:
				case DragEvent.ACTION_DRAG_ENDED:
				case DragEvent.ACTION_DRAG_LOCATION:
					return true;
				}

				return false;
			}
		});

		// Two stacked icons swap visibility to show a hover highlight. The highlight is shown only
		// while a grid sensor is being dragged, but leaving the icon restores it in every case.
		macroContentDiscard.setOnDragListener(new OnDragListener() {
			@Override
			public boolean onDrag(View v, DragEvent event) {

				final int action = event.getAction();
				switch (action) {
				case DragEvent.ACTION_DROP: // dropped
					// Drops that did not come from a grid sensor are accepted but change nothing.
					if (isMacroSensorDragged) {
						if(macroInfo.isUsedScene) {
							Toast.makeText(getActivity(), R.string.toast_sensor_cant_remove_from_macro,
									Toast.LENGTH_SHORT).show();
						} else {
							// The sensor comes from draggedSensor, which the dragged grid item
							// recorded at ACTION_DRAG_STARTED.
							listener.removeMacroSceneSensorItem(myGridViewAdapter, macroInfo,
									getDraggedSensor());
							NetworkManager.sendNewInfosToServer(getActivity());
						}
						macroContentDiscard.setVisibility(View.VISIBLE);
						macroContentDiscard_2.setVisibility(View.INVISIBLE);
						coverflowAdapter.notifyDataSetChanged();
					}

					return true;
				case DragEvent.ACTION_DRAG_ENTERED: // draged object rollover
					if (isMacroSensorDragged) {
						macroContentDiscard.setVisibility(View.INVISIBLE);
						macroContentDiscard_2.setVisibility(View.VISIBLE);
					}
					return true;
				case DragEvent.ACTION_DRAG_EXITED: // draged object rolled out
					macroContentDiscard.setVisibility(View.VISIBLE);
					macroContentDiscard_2.setVisibility(View.INVISIBLE);
					return true;
				case DragEvent.ACTION_DRAG_STARTED:
				case DragEvent.ACTION_DRAG_ENDED:
				case DragEvent.ACTION_DRAG_LOCATION:
					return true;
				}

				return false;
			}
		});

		macroContentPlay.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				
				// Reads the macro by index from the shared list rather than using the captured
				// macroInfo. A macro without a scene does nothing.
				if (macroInfos.get(position).sceneInfo != null)
					/* Play current macro sensor list */
					new StartPlaySensorTask()
						.execute(macroInfos.get(position).sceneInfo.sensorComps);
			}
		});

		/* Update macro time content */
		timeText.setText(String.valueOf(macroInfo.triggers.duration)+"s");
		// timeText is set only at bind time, so the OK handler notifies the cover flow to show the
		// new value.
		timeContent.setOnTouchListener(new MyOnTouchListener() {

			@Override
			public void onClick() {
				/* Show number picker to choose the duration of event trigger */
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_number_picker,
						null);
				final NumberPicker np = (NumberPicker) view.findViewById(R.id.numberPicker);
				// Durations are limited to 0–100. Only OK commits a value; dismissing the dialog
				// leaves the trigger unchanged.
				np.setMinValue(0);
				np.setMaxValue(100);
				np.setFocusable(true);
				np.setFocusableInTouchMode(true);

				Builder builder = new AlertDialog.Builder(getActivity());
				builder.setView(view);
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/* Receive number and change the event duration time */
						macroInfo.triggers.duration = np.getValue();
						// The rebind triggered here redraws the "Ns" text and the highlight from
						// the stored duration.
						coverflowAdapter.notifyDataSetChanged();
						NetworkManager.sendNewInfosToServer(getActivity());
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		/* Update macro add device content */
		addDevice.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(getActivity(), "",
						R.layout.dialog_schedule_choose_scene);
				View v = chromeHelpPopup.getView();

				int[] ids = { R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5,
						R.id.item6 };
				// The popup has only six name slots, so only the first six scenes are offered.
				for (int i = 0; i < SceneFragment.getSceneInfos().size() && i < ids.length; i++) {
					// Each slot captures its own SceneInfo, so tapping the third name assigns the
					// third scene.
					final SceneInfo sceneInfo = SceneFragment.getSceneInfos().get(i);
					TextView sceneName = (TextView) v.findViewById(ids[i]);
					sceneName.setText(sceneInfo.title);
					sceneName.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Setting isUsedScene makes the grid reject single-sensor drops from
							// now on. The rebind builds a new grid adapter from this scene's
							// sensorComps.
							macroInfo.isUsedScene = true;
							macroInfo.sceneInfo = sceneInfo;
							coverflowAdapter.notifyDataSetChanged();
							chromeHelpPopup.dismiss();
							NetworkManager.sendNewInfosToServer(getActivity());
						}
					});
				}

				chromeHelpPopup.show(addDevice);
			}
		});

		/* Update count time content */
		if (macroInfo.duration > 0) {
			// A nonzero macro duration highlights the box, matching the trigger-duration rule
			// above.
			countTimeContent.setBackgroundResource(R.drawable.bg_sensor_touch);
		}
		countTimeText.setText(String.valueOf(macroInfo.duration)+"s");
		// Same 0–100 picker as the trigger duration, but it writes the macro's own duration field.
		countTimeContent.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				/* Show number picker to choose the macro duration */
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_number_picker,
						null);
				final NumberPicker np = (NumberPicker) view.findViewById(R.id.numberPicker);
				np.setMinValue(0);
				np.setMaxValue(100);
				np.setFocusable(true);
				np.setFocusableInTouchMode(true);

				Builder builder = new AlertDialog.Builder(getActivity());
				builder.setView(view);
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						/* Receive number and change the macro duration time */
						macroInfo.duration = np.getValue();
						coverflowAdapter.notifyDataSetChanged();
						NetworkManager.sendNewInfosToServer(getActivity());
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});

		/* Enable switch */
		if (macroInfo.enabled == 1)
			switchBt.setImageResource(R.drawable.bt_on);
		else 
			switchBt.setImageResource(R.drawable.bt_off);
		// Values other than 0 and 1 count as off here; the first tap then sets 1.
		switchBt.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				// Flips the image before the model so the card responds at once. The cover flow
				// rebind then redraws it from the stored value.
				if (macroInfo.enabled == 1) {
					switchBt.setImageResource(R.drawable.bt_off);
					macroInfo.enabled = 0;
				}
				else {
					switchBt.setImageResource(R.drawable.bt_on);
					macroInfo.enabled = 1;
				}
				coverflowAdapter.notifyDataSetChanged();
				NetworkManager.sendNewInfosToServer(getActivity());

			}
		});


	}
	/**
	 * Updates the model and the passed TextView directly instead of rebinding the cover flow. An
	 * empty entry becomes an empty title, and Cancel changes nothing.
	 */
	private void showEditMacroInfoTitle(
			final TextView macroTitleView, final MacroInfo macroInfo, final int position) {
		/* Show edit text field for input macro info title */
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_single_edit, null);
		final EditText editText = (EditText) view.findViewById(R.id.editText1);
		builder.setTitle(R.string.dialog_tittle_new_macro_name);
		builder.setView(view);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String title = editText.getText().toString();
				macroInfo.title = title;

				/* Refresh */
				macroTitleView.setText(title);

				NetworkManager.sendNewInfosToServer(getActivity());
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	// get dragged scene sensor
	public Sensor getDraggedSensor() {
		return this.draggedSensor;
	}

	private MacroInfo getCurrentMacroInfo() {

		return macroInfos.get((coverFlow.getSelectedItemPosition()-1));
	}

	/**
	 * The new macro is appended to the end of the list, so it appears just before the trailing add
	 * card. Only the cover flow is notified.
	 */
	private void showAddNewMacroInfo() {
		/* Show edit text field for input macro info title */
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_single_edit, null);
		final EditText editText = (EditText) view.findViewById(R.id.editText1);
		builder.setTitle(R.string.dialog_tittle_add_new_macro);
		builder.setView(view);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String title = editText.getText().toString();
				MacroInfo newMacroInfo = new MacroInfo(title);
				macroInfos.add(newMacroInfo);
				NetworkManager.sendNewInfosToServer(getActivity());
				coverflowAdapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * onPreExecute shows a blocking progress HUD on the UI thread. doInBackground then sends one
	 * HTTP GET per SensorComps, one after another, and onPostExecute dismisses the HUD.
	 */
	class StartPlaySensorTask extends AsyncTask<List<SensorComps>, Void, String> {
		private ProgressHUD progressHUD;
		private List<SensorComps> sensorComps;

		@Override
		protected void onPreExecute() {
			progressHUD = ProgressHUD.show(getActivity(), "Play macro...",
					false, false, null);
			progressHUD.show();
		}

		@Override
		protected void onPostExecute(String rsp) {
			progressHUD.dismiss();
		}

		@Override
		protected String doInBackground(List<SensorComps>... params) {
			
			HttpResponse response;
			HttpParams httpParameters;
			// Only the first argument list is used; any further lists passed to execute are
			// ignored.
			sensorComps = params[0];
			for (SensorComps sensorComp : sensorComps) {
				// The URL is rebuilt for each item from NetworkManager.ip at that moment. The
				// query carries the "switch" command for that item's device, channel and stored
				// value.
				String sdkUrl = "http://" + NetworkManager.ip + "/sdk.cgi";
				String json = "?json=" + NetworkManager.sendUrlEncode("switch",
						sensorComp.sensor.getDevice(),
						sensorComp.sensor.getChannel(), sensorComp.value);
				String url = sdkUrl + json;
				try {
					httpParameters = new BasicHttpParams();
					// Waits up to 20 s to connect and 30 s for each read, so one unreachable
					// device can hold the HUD for about 50 s.
					int timeoutConnection = 20000;
					HttpConnectionParams.setConnectionTimeout(httpParameters,
							timeoutConnection);
					int timeoutSocket = 30000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);

					DefaultHttpClient httpClient = new DefaultHttpClient(
							httpParameters);
					HttpGet httpGet = new HttpGet(url);
					response = httpClient.execute(httpGet);
					// The body is read and discarded, which consumes the entity before the client
					// is shut down. Success is not checked.
					EntityUtils.toString(
							response.getEntity(), "UTF-8");
					httpClient.getConnectionManager().shutdown();

					/* NOTICE: the delay to next sensor */
					try {
						// Pauses 2 s after each successful request before the next item. A request
						// that throws skips the pause and the loop moves to the next item.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The result is not used; onPostExecute only dismisses the HUD.
			return null;
		}

	}


	/**
	 * Lists the sensors of one macro's scene, plus a placeholder tile when that list is empty.
	 * Each tile edits its SensorComps value in place and calls sendNewInfosToServer.
	 */
	public class MyGridViewAdapter extends BaseAdapter {
		class ViewHolder {
			ImageView icon;
			RelativeLayout bg;
			TextView title;
			TextView status;
		}

		private Context ctx;
		/**
		 * Anonymous listeners inside getView need this reference, because `this` there refers to
		 * the listener.
		 */
		private MyGridViewAdapter instance;
		private List<SensorComps> sensorComps;
		private MacroInfo macroInfo;

		public MyGridViewAdapter(Context ctx, MacroInfo macroInfo) {
			this.ctx = ctx;
			this.macroInfo = macroInfo;
			// The macro must already have a sceneInfo, or construction throws
			// NullPointerException.
			this.sensorComps = macroInfo.sceneInfo.sensorComps;
			instance = this;
		}

		/** Update MacroSensor list with new list */
		public void updateSensorList(List<SensorComps> sensorList) {
			this.sensorComps = sensorList;
			notifyDataSetChanged();
		}

		public int getCount() {
			// The placeholder is counted only when the list is empty. With 0 items the count is 1
			// and position 0 equals size 0, so the placeholder is drawn. With 3 items the count is
			// 3 and positions 0–2 are real sensors.
			int size = sensorComps.size();
			if (sensorComps.size() == 0) {
				size += 1;
			}

			return size;

		}

		public Object getItem(int position) {

			// Returns the sensor's view for real positions and null for the placeholder position.
			return position < sensorComps.size() ? sensorComps.get(position).sensor.getSensorView()
					: null;
		}

		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = null;
			// The placeholder is inflated fresh with its children removed, leaving only the
			// add-device background.
			if (position == sensorComps.size()) {

				LayoutInflater inflater = LayoutInflater.from(getActivity());
				v = inflater.inflate(R.layout.item_sensor, null);

				RelativeLayout relativeLayout = (RelativeLayout) v
						.findViewById(R.id.relativeLayout1);
				relativeLayout.removeAllViews();
				LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				v.setLayoutParams(param);
				relativeLayout.setBackgroundResource(R.drawable.bg_marco_add_device);

			} else {
				// Uses the sensor's own view and ignores convertView.
				v = sensorComps.get(position).sensor.getSensorView();
				final Channel channel = sensorComps.get(position).sensor.getChannel();
				final TextView statusTV = (TextView) v.findViewById(R.id.textView2);
				// Siren: 0 shows "Mute" in blue and n shows "Siren n" in red. Curtain shows the
				// value as a percentage in white. Any other type shows 0 as "Off" in blue and any
				// other value as "On" in red.
				if (channel.functype == Sensor.Siren) {
					switch (sensorComps.get(position).value) {
					case 0:
						statusTV.setText("Mute");
						statusTV.setTextColor(Color.BLUE);
						break;
					default:
						statusTV.setText("Siren " + String.valueOf(sensorComps.get(position).value));
						statusTV.setTextColor(Color.RED);
						break;
					}

				} else if (channel.functype == Sensor.Currtain) { // percentage value
					statusTV.setText(String.valueOf(sensorComps.get(position).value)+"%");
					statusTV.setTextColor(Color.WHITE);

				} else {
					if (sensorComps.get(position).value == 0) {
						statusTV.setText("Off");
						statusTV.setTextColor(Color.BLUE);
					} else {
						statusTV.setText("On");
						statusTV.setTextColor(Color.RED);
					}
				}

				final View view = v;
				final SensorView sensorView = (SensorView) view;

				/* Delete device or choose sensor */
				view.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Unknown devices can only be deleted after confirmation. Known devices
						// open a value editor that matches their function type.
						if (sensorView.isUnknownDevice()) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Confirm");
							builder.setMessage(R.string.dialog_msg_delete_this_device);
							builder.setPositiveButton(R.string.dialog_ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Removes the sensor through the activity, passing
											// this adapter so the activity can refresh the grid.
											listener.removeMacroSceneSensorItem(instance,
													macroInfo, sensorComps.get(position).sensor);
											NetworkManager.sendNewInfosToServer(getActivity());
										}

									});
							builder.setNegativeButton(R.string.dialog_cancel, null);
							AlertDialog dialog = builder.create();
							dialog.show();
						} else {
							if (channel.functype == Sensor.Siren) {
								final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(
										getActivity(), "", R.layout.dialog_scene_switch_siren);

								View sirenView = chromeHelpPopup.getView();

								int[] RES_ID = { R.id.icon1,R.id.icon2,R.id.icon3,R.id.icon4,R.id.icon5,R.id.icon6 };
								int[] RES_DRAWABLE_W = { R.drawable.ic_siren_1_white, 
									R.drawable.ic_siren_2_white, 
									R.drawable.ic_siren_3_white, 
									R.drawable.ic_siren_4_white, 
									R.drawable.ic_siren_5_white, 
									R.drawable.ic_siren_6_white }; 
								int[] RES_DRAWABLE_R = { R.drawable.ic_siren_1_red, 
									R.drawable.ic_siren_2_red,
									R.drawable.ic_siren_3_red,
									R.drawable.ic_siren_4_red,
									R.drawable.ic_siren_5_red,
									R.drawable.ic_siren_6_red }; 
								for (int i = 0; i < RES_ID.length; i++) {
									// Icons map to siren values 1–6; tapping the third icon stores
									// 3 and shows "Siren 3". The icon for the current value is
									// drawn red and the others white.
									final int sirenValue = i+1;
									ImageView sirenIcon = (ImageView) sirenView.findViewById(RES_ID[i]);

									/* Set default siren icon background */
									if (sensorComps.get(position).value == sirenValue) {
										sirenIcon.setImageResource(RES_DRAWABLE_R[i]);
									} else {
										sirenIcon.setImageResource(RES_DRAWABLE_W[i]);
									}

									sirenIcon.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											sensorComps.get(position).value = sirenValue;
											statusTV.setText("Siren " + String.valueOf(sensorComps.get(position).value));
											statusTV.setTextColor(Color.RED);

											NetworkManager.sendNewInfosToServer(getActivity());
											chromeHelpPopup.dismiss();
										}
									});
								}
								TextView mute = (TextView) sirenView.findViewById(R.id.mute);
								mute.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// Mute stores 0, which the status rule above shows as
										// "Mute".
										sensorComps.get(position).value = 0;
										statusTV.setText("Mute");
										statusTV.setTextColor(Color.BLUE);
										NetworkManager.sendNewInfosToServer(getActivity());
										chromeHelpPopup.dismiss();
									}
								});

								chromeHelpPopup.show(view);

							} else if (channel.functype == Sensor.Currtain) {

								// A single 0–100 picker; the second picker is hidden.
								final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(
										ctx, "", R.layout.dialog_choose_tirgger_sensor_value);
								View triggerView = chromeHelpPopup.getView();
								final NumberPicker numberPicker1 = (NumberPicker) triggerView
										.findViewById(R.id.numberPicker1);
								final NumberPicker numberPicker2 = (NumberPicker) triggerView
										.findViewById(R.id.numberPicker2);
								Button ok = (Button) triggerView.findViewById(R.id.ok);
								Button cancel = (Button) triggerView.findViewById(R.id.cancel);

								numberPicker1.setMinValue(0);
								numberPicker1.setMaxValue(100);

								// Blocking descendant focus keeps the picker's text field from
								// taking focus.
								numberPicker1.setFocusable(false);
								numberPicker1
										.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

								numberPicker1.setOnValueChangedListener(new OnValueChangeListener() {

									@Override
									public void onValueChange(NumberPicker picker, int oldVal,
											int newVal) {
										// Every value change is stored and sent immediately. OK
										// and Cancel both only dismiss the popup, so Cancel does
										// not undo changes.
										sensorComps.get(position).value = (newVal);
										coverflowAdapter.notifyDataSetChanged();
										NetworkManager.sendNewInfosToServer(ctx);
									}
								});

								ok.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {

										chromeHelpPopup.dismiss();
									}
								});

								cancel.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {

										chromeHelpPopup.dismiss();
									}
								});
								numberPicker2.setVisibility(View.GONE);
								chromeHelpPopup.show(view);

							} else {
								final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(
										getActivity(), "", R.layout.dialog_scene_switch);
								View switchView = chromeHelpPopup.getView();
								Switch switchComp = (Switch) switchView.findViewById(R.id.switch1);
								// The switch starts checked for any value above 0. Toggling it
								// stores 255 or 0, updates the status text and closes the popup.
								switchComp.setChecked(sensorComps.get(position).value > 0);
								switchComp
										.setOnCheckedChangeListener(new OnCheckedChangeListener() {
											@Override
											public void onCheckedChanged(CompoundButton buttonView,
													boolean isChecked) {
												sensorComps.get(position).value = (isChecked ? 255
														: 0);
												if (sensorComps.get(position).value == 0){
													statusTV.setText("Off");
													statusTV.setTextColor(Color.BLUE);
												}
												else {
													statusTV.setText("On");
													statusTV.setTextColor(Color.RED);
												}
												NetworkManager.sendNewInfosToServer(getActivity());
												chromeHelpPopup.dismiss();
											}
										});
								chromeHelpPopup.show(view);
							}
						}
					}
				});

				/* Long press to drag sensor */
				view.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View view) {
						// The drag listener is attached to the pressed view itself. It records the
						// dragged sensor for the discard target and removes itself when the drag
						// ends.
						Sensor.showShadow(view);
						view.setOnDragListener(new OnDragListener() {

							@Override
							public boolean onDrag(View v, DragEvent event) {
								final int action = event.getAction();

								switch (action) {
								// This start event is where draggedSensor and the flag are set for
								// the discard icon to read.
								case DragEvent.ACTION_DRAG_STARTED:
									draggedSensor = sensorComps.get(position).sensor;
									isMacroSensorDragged = true;
									return true;

								case DragEvent.ACTION_DRAG_ENTERED:
									return true;

								case DragEvent.ACTION_DRAG_EXITED:
									return true;

								// Clearing the flag here makes later drops on the discard icon do
								// nothing until the next grid drag. draggedSensor keeps its last
								// value.
								case DragEvent.ACTION_DRAG_ENDED:
									view.setOnDragListener(null);
									isMacroSensorDragged = false;
									return true;

								case DragEvent.ACTION_DROP:
									return true;

								case DragEvent.ACTION_DRAG_LOCATION:
									return true;

								}
								return false;
							}
						});
						return true;
					}
				});
			}

			return v;
		}

	}

	/**
	 * Card positions 0..size-1 map to macroInfos. The extra position at size is the add-macro
	 * card.
	 */
	public class CoverFlowAdapter extends FancyCoverFlowAdapter {
		private Context ctx;

		public CoverFlowAdapter(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			// The +1 is the trailing add card.
			return macroInfos.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			return macroInfos.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getCoverFlowItem(final int position, View reusableView, ViewGroup viewGroup) {

			// The add card is inflated anew on each request instead of reusing reusableView. Its
			// image opens the new-macro dialog.
			if (position >= macroInfos.size()) {
				FancyCoverFlow.LayoutParams params = new FancyCoverFlow.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

				reusableView = LayoutInflater.from(getActivity()).inflate(
						R.layout.view_add_macro_info, null);

				reusableView.setLayoutParams(params);

				ImageView imageView = (ImageView) reusableView.findViewById(R.id.imageView1);
				imageView.setOnTouchListener(new MyOnTouchListener() {
					@Override
					public void onClick() {
						showAddNewMacroInfo();
					}
				});
			} else {

				// A new macro card layout is inflated only when no view is supplied; otherwise the
				// supplied view is rebound in place.
				if (reusableView == null) {
					FancyCoverFlow.LayoutParams params = new FancyCoverFlow.LayoutParams(
							LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

					reusableView = LayoutInflater.from(getActivity()).inflate(
							R.layout.view_macro_info, null);
					reusableView.setLayoutParams(params);

					// Returning false lets the view's default touch handling run.
					reusableView.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent motionEvent) {
							return false;
						}
					});
				}
				// Binding happens on every request, so listeners and text always come from the
				// current list entry.
				initializeMacroInfoView(reusableView, macroInfos.get(position), position);
			}
			return reusableView;
		}
	}

	/**
	 * Simple list of macros: each row shows the title, an icon looked up by name and an enable
	 * toggle. A new row is inflated on every call.
	 */
	private class MacroAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return macroInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return macroInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final View view = LayoutInflater.from(getActivity()).inflate(R.layout.phone_macro_item, parent, false);
			final MacroInfo macro = (MacroInfo) getItem(position);
			
			((TextView) view.findViewById(R.id.title)).setText(macro.title);

			// getIdentifier returns 0 for an unknown or empty name, and that case falls back to
			// ic_scene_59.
			int drawable = getActivity().getResources().getIdentifier(
					macroInfos.get(position).iconName, "drawable", getActivity().getPackageName());
			view.findViewById(R.id.icon).setBackgroundResource(drawable == 0 ? R.drawable.ic_scene_59 : drawable);
			ToggleButton btn = (ToggleButton)view.findViewById(R.id.toggle);
			// The checked state is set before the listener is attached, so drawing the row does
			// not fire a change.
			btn.setChecked(macro.enabled == 1);
			
			
			btn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					macroInfos.get(position).enabled = isChecked ? 1 : 0;
					// When MainActivity.gCompareVer is at least MainActivity.verBlock, only this
					// macro's enabled flag and title go through sendMacro. Otherwise it falls back
					// to sendNewInfosToServer.
					if (MainActivity.gCompareVer >= MainActivity.verBlock)
						NetworkManager.sendMacro(getActivity(), 
								macroInfos.get(position).enabled, 
								macroInfos.get(position).title);
					else
						NetworkManager.sendNewInfosToServer(getActivity());
				}
			});
			
			return view;
		}

	}
}
