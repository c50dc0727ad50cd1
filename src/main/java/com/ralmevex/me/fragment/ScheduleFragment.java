/*
 * Shows the schedules in the static list scheduleInfos two ways: a ListView of rows with enable
 * toggles, and a cover flow of editable cards that ends in an "add" card.
 * initializeScheduleInfoView binds each card. Its listeners edit the ScheduleInfo in place and
 * then push the whole set through NetworkManager.sendNewInfosToServer. Dragging a grid sensor onto
 * the discard icon is tracked through the draggedSensor and isScheduleSensorDragged fields, while
 * the hosting activity does the actual adding and removing through CallbackListener. The play
 * button runs StartPlaySensorTask, which sends one HTTP switch request per sensor. The adapters
 * exist only after onActivityCreated, so updateScheduleInfos and the card listeners rely on it
 * having run.
 */
package com.ralmevex.me.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.MacroInfo;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.ScheduleInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.define.SensorComps;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.MyChromeHelpPopup;
import com.ralmevex.me.view.MyFragmentView;
import com.belbezo.android.ProgressHUD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ScheduleFragment extends BaseFragment {
	
	private ListView list;

	private CoverFlowAdapter coverFlowAdapter;
	private ScheduleAdapter mScheduleAdapter;

	/**
	 * The hosting activity, cast in onActivityCreated; it carries out sensor adds and removes for
	 * a schedule's grid.
	 */
	private CallbackListener listener;
	
	/**
	 * Image source that setIconFromAlbum decodes when it is called with a null bitmap.
	 */
	private Uri destination;
	
	private FancyCoverFlow coverFlow;

	/**
	 * Public and static, so other classes read and write the same list; updateScheduleInfos
	 * replaces the reference, so a list obtained earlier from getScheduleInfos is no longer the
	 * one the adapters show.
	 */
	public static LinkedList<ScheduleInfo> scheduleInfos = new LinkedList<ScheduleInfo>();
	
	/**
	 * Set when a drag starts on a schedule grid sensor and handed to the activity when that sensor
	 * is dropped on the discard icon.
	 */
	private Sensor draggedSensor;

	/**
	 * True only from the start to the end of a drag that began on a schedule grid sensor; the
	 * discard icon reacts only while it is set.
	 */
	private boolean isScheduleSensorDragged = false;
	
	public MyFragmentView fragmentView;

	/**
	 * Returns the live list rather than a copy, so changes made through it are what both adapters
	 * display.
	 */
	public static LinkedList<ScheduleInfo> getScheduleInfos() {
		return scheduleInfos;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The list and the cover flow are looked up here so onActivityCreated can attach their
		// adapters; attachToRoot is false because the framework adds the returned view itself.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_schedule,container,false);
		list = (ListView) view.findViewById(R.id.list);
		coverFlow = (FancyCoverFlow) view.findViewById(R.id.coverflow);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Throws ClassCastException unless the activity implements CallbackListener.
		listener = (CallbackListener) getActivity();
		// Both adapters are created only here, after the views exist; notifyDataSetChanged calls
		// made elsewhere in this class reach them through these fields.
		coverFlowAdapter = new CoverFlowAdapter(getActivity());
		mScheduleAdapter = new ScheduleAdapter();
		list.setAdapter(mScheduleAdapter);
		coverFlow.setAdapter(coverFlowAdapter);
	}
	
	/**
	 * Cover-flow adapter with one card per schedule plus a trailing add card.
	 */
	public class CoverFlowAdapter extends FancyCoverFlowAdapter {

		private Context ctx;

		public CoverFlowAdapter(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			// One more than the list size for the add card, e.g. 3 schedules give 4 cards:
			// positions 0..2 are schedules and 3 is the add card.
			return scheduleInfos.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return scheduleInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getCoverFlowItem(int position, View reusableView,
				ViewGroup parent) {

			// The last item is the "add new schedule" card
			if (position == scheduleInfos.size()) {
				// Inflated with a null parent, so the layout root's own parameters are replaced by
				// the MATCH_PARENT cover-flow parameters set just below.
				if (reusableView == null) {
					FancyCoverFlow.LayoutParams params = new FancyCoverFlow.LayoutParams(
							FancyCoverFlow.LayoutParams.MATCH_PARENT,
							FancyCoverFlow.LayoutParams.MATCH_PARENT);
					reusableView = LayoutInflater.from(getActivity()).inflate(
							R.layout.view_add_schdule_info, null);
					reusableView.setLayoutParams(params);
				}
				ImageView bgImg = (ImageView) reusableView
						.findViewById(R.id.imageView1);
				bgImg.setOnTouchListener(new MyOnTouchListener() {

					@Override
					public void onClick() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								getActivity());
						View view = LayoutInflater.from(getActivity())
								.inflate(R.layout.dialog_single_edit, null);
						final EditText nameEdit = (EditText) view
								.findViewById(R.id.editText1);
						builder.setTitle(R.string.dialog_tittle_add_new_schedule);
						builder.setView(view);
						builder.setPositiveButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String name = nameEdit.getText()
												.toString();
										// The typed text becomes the title as is. Appending puts
										// the new schedule at the old add-card position, which
										// moves the add card one place to the right after the
										// refresh.
										ScheduleInfo newScheduleInfo = new ScheduleInfo(
												name);
										scheduleInfos.add(newScheduleInfo);
										NetworkManager.sendNewInfosToServer(getActivity());
										coverFlowAdapter.notifyDataSetChanged();
									}
								});
						builder.setNegativeButton(R.string.dialog_cancel, null);
						builder.create().show();
					}
				});
			} else {

				if (reusableView == null) {
					FancyCoverFlow.LayoutParams params = new FancyCoverFlow.LayoutParams(
							FancyCoverFlow.LayoutParams.MATCH_PARENT,
							FancyCoverFlow.LayoutParams.MATCH_PARENT);
					// Inflated against the parent without attaching it, then given MATCH_PARENT
					// cover-flow parameters like the add card.
					reusableView = LayoutInflater.from(getActivity()).inflate(
							R.layout.view_schedule_info, parent, false);
					reusableView.setLayoutParams(params);
				}
				// Rebinds on every call, recycled views included, so every listener on the card
				// captures this position and this schedule.
				initializeScheduleInfoView(reusableView, position);
			}
			return reusableView;
		}
	}

	/**
	 * Row adapter for the list: one row per schedule and no add row.
	 */
	private class ScheduleAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return scheduleInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return scheduleInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so no listener from an earlier position is
			// carried on the view.
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.phone_macro_item,parent,false);
			
			ScheduleInfo item = (ScheduleInfo) getItem(position);
			
			TextView title = (TextView) view.findViewById(android.support.design.R.id.title);
			title.setText(item.title);
			
			view.findViewById(R.id.left_icon).setBackgroundResource(R.drawable.btn_schedule_ic);
			
			// getIdentifier returns 0 when no drawable has that name; the next line then falls
			// back to ic_scene_59.
			int drawable = getActivity().getResources().getIdentifier(scheduleInfos.get(position).iconName, "drawable", getActivity().getPackageName());
			
			view.findViewById(android.support.design.R.id.icon).setBackgroundResource(drawable == 0 ? R.drawable.ic_scene_59 : drawable);
			
			ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.toggle);

			toggleButton.setBackgroundResource(R.drawable.schedule_toggle);
			// The state is set before the listener is attached, so showing a row does not send
			// anything.
			toggleButton.setChecked(item.enabled == 1);
			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					scheduleInfos.get(position).enabled = (isChecked?1:0);
					// When MainActivity.gCompareVer is at least MainActivity.verBlock, only this
					// schedule's enabled value and title are sent; otherwise the whole schedule
					// set is resent.
					if (MainActivity.gCompareVer >= MainActivity.verBlock)
						NetworkManager.sendSchedule(getActivity(), scheduleInfos.get(position).enabled, scheduleInfos.get(position).title);
					else
						NetworkManager.sendNewInfosToServer(getActivity());
				}
			});
			
			return view;
		}
		
	}

	/**
	 * Card positions index into whichever list this field holds, so after the swap every card
	 * reads its schedule from the new list.
	 */
	public void updateScheduleInfos(LinkedList<ScheduleInfo> newScheduleInfos) {
		// Both adapters are told, so the cover-flow cards rebind to the new list's items.
		scheduleInfos = newScheduleInfos;
		mScheduleAdapter.notifyDataSetChanged();
		coverFlowAdapter.notifyDataSetChanged();
		Log.e("ice", "schedule updated");
	}

	/**
	 * Refreshes the sensor views of each schedule linked to the scene titled currentSceneTitle.
	 * The text and colour come from each SensorComps value. A siren with value 0 shows "Mute" in
	 * blue, and value 3 shows "Siren 3" in red. Any other sensor shows "Off" in blue for 0 and
	 * "On" in red for any other value, such as the 0xff the grid switch stores.
	 */
	public void updateSensorInfoFromSceneFragment(String currentSceneTitle,
			Sensor newSensorInfo) {
		for (ScheduleInfo scheduleInfo : scheduleInfos) {
			if (scheduleInfo.isIncludeFormScene) {
				// The null check on sceneInfo comes first so equals is only called on a scene that
				// exists; matching is by title, not by object.
				if (scheduleInfo.macroInfo.sceneInfo != null
						&& scheduleInfo.macroInfo.sceneInfo.title
								.equals(currentSceneTitle)) {
					for (SensorComps sensorComps : scheduleInfo.macroInfo.sceneInfo.sensorComps) {
						if (sensorComps.sensor.getChannel().functype == Sensor.Siren)
						{
							switch (sensorComps.value)
							{
							case 0:
								sensorComps.sensor.getSensorView()
								.setStatusText("Mute");
								sensorComps.sensor.getSensorView().setStatusColor(Color.BLUE);
								break;
							default:
								sensorComps.sensor.getSensorView()
								.setStatusText("Siren " + String.valueOf(sensorComps.value));
								sensorComps.sensor.getSensorView().setStatusColor(Color.RED);
								break;
							}
						}
						else
						{
							if (sensorComps.value == 0) {
								sensorComps.sensor.getSensorView()
								.setStatusText("Off");
								sensorComps.sensor.getSensorView().setStatusColor(Color.BLUE);
							} else {
								
								sensorComps.sensor.getSensorView().setStatusText(
										"On");
								sensorComps.sensor.getSensorView().setStatusColor(Color.RED);
							}
						}
						
					}
				}
			}
		}

	}

	public Sensor getDraggedSensor() {
		return draggedSensor;
	}

	/**
	 * Binds one cover-flow card to scheduleInfos[position]. The closures below write either
	 * through the captured scheduleInfo or through scheduleInfos.get(position); these are the same
	 * object only while the list is unchanged.
	 */
	private void initializeScheduleInfoView(View view, final int position) {
		final ScheduleInfo scheduleInfo = scheduleInfos.get(position);
		final View titleView = view.findViewById(R.id.schedule_info_title);
		final TextView titleText = (TextView) titleView
				.findViewById(R.id.textView1);
		final ImageView iconImg = (ImageView) titleView
				.findViewById(R.id.imageView3);
		final ImageView deleteImg = (ImageView) titleView
				.findViewById(R.id.imageView1);
		final GridView gridView = (GridView) view.findViewById(R.id.gridview);
		final ImageView discardImg = (ImageView) view
				.findViewById(R.id.content_discard);
		final ImageView playImg = (ImageView) view
				.findViewById(R.id.content_play);
		
		final ImageView discardImg_2 = (ImageView) view.findViewById(R.id.content_discard_2);
		
		// The four rows share one row layout, so their titles are set here and each row's content
		// TextView is kept for its listener.
		View fromView = view.findViewById(R.id.item1);
		TextView fromTitle = (TextView)fromView.findViewById(android.support.design.R.id.title);
		fromTitle.setText("From");
		final TextView fromDateText = (TextView) fromView.findViewById(R.id.content);
		View toView = view.findViewById(R.id.item2);
		TextView toTitle = (TextView)toView.findViewById(android.support.design.R.id.title);
		toTitle.setText("To");
		final TextView toDateText = (TextView) toView.findViewById(R.id.content);
		View frequencyView = view.findViewById(R.id.item3);
		TextView frequencyTitle = (TextView)frequencyView.findViewById(android.support.design.R.id.title);
		frequencyTitle.setText("Frequency");
		final TextView frequencyText = (TextView) frequencyView.findViewById(R.id.content);
		View chooseView = view.findViewById(R.id.item4);
		TextView chooseViewTitle = (TextView)chooseView.findViewById(android.support.design.R.id.title);
		chooseViewTitle.setText("Add");
		
		final TextView sceneText = (TextView)chooseView.findViewById(R.id.sence);
		final TextView macroText = (TextView)chooseView.findViewById(R.id.marco);
		final TextView orText = (TextView)chooseView.findViewById(R.id.or);
		
		
		final ToggleButton enableBtn = (ToggleButton) view.findViewById(R.id.toggle);
			
		// A schedule that has its own sensors (not linked) and at least one sensor in its scene
		// cannot also be linked to a scene or macro, so the Add row is hidden.
		if (!scheduleInfo.isInclude && scheduleInfo.macroInfo.sceneInfo.sensorComps.size() > 0) {
			chooseView.setVisibility(View.INVISIBLE);
		}
		
		titleText.setText(scheduleInfo.title);
		titleText.setOnTouchListener(new MyOnTouchListener() {
			
			@Override
			public void onClick() {
				showEditScheduleInfoTitle(titleText, position);
			}
		});
		// A custom icon (Base64 PNG) takes priority over a named drawable. If decoding fails the
		// icon view is cleared, so it does not keep another schedule's icon.
		if (!scheduleInfo.icon.isEmpty()) {
			try {
				byte[] encodeByte =
					      Base64.decode(scheduleInfo.icon, Base64.DEFAULT);
					    Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
				iconImg.setImageBitmap(bitmap);
			} catch (Exception e) {
				iconImg.setImageBitmap(null);
			}
		} else if (!scheduleInfo.iconName.isEmpty()) {
			// An unknown icon name resolves to 0 through getIdentifier.
			iconImg.setImageResource(getActivity().getResources().getIdentifier(scheduleInfo.iconName, "drawable", getActivity().getPackageName()));
		}
		iconImg.setOnTouchListener(new MyOnTouchListener() {
			
			@Override
			public void onClick() {
			}
		});
		 
		fromDateText.setText(scheduleInfo.getStartDate());
		fromDateText.setOnTouchListener(new MyOnTouchListener() {

			// These fields hold DatePicker's 0-based month, seeded from the stored 1-based one, so
			// OK without touching the date keeps the month.
			int datePickerMonth = scheduleInfo.start_month - 1;
			// Seeded from the stored day so that pressing OK without moving the picker keeps the
			// day.
			int datePickerDay = scheduleInfo.start_day;

			@Override
			public void onClick() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.dialog_date_and_time_picker, null);
				final DatePicker datePicker = (DatePicker) view
						.findViewById(R.id.datePicker1);
				// The year passed is fixed and the year field is hidden below, so only month, day,
				// hour and minute matter.
				datePicker.init(2014, scheduleInfo.start_month - 1, scheduleInfo.start_day,
						new DatePicker.OnDateChangedListener() {

							@Override
							public void onDateChanged(DatePicker view,
									int year, int monthOfYear, int dayOfMonth) {

								datePickerMonth = monthOfYear;
								datePickerDay = dayOfMonth;

							}
						});
				// Hide the year field of the date picker
				try {
					// getDeclaredFields looks only at the picker's runtime class and not its
					// superclasses. If that class has no mYearPicker field, nothing is hidden, and
					// the listed exceptions are ignored so the dialog still opens.
					Field f[] = datePicker.getClass().getDeclaredFields();
					for (Field field : f) {
						if (field.getName().equals("mYearPicker")) {
							field.setAccessible(true);
							Object yearPicker = field.get(datePicker);
							((View) yearPicker).setVisibility(View.GONE);
						}
					}
				} catch (SecurityException e) {
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
				final TimePicker timePicker = (TimePicker) view
						.findViewById(R.id.timePicker1);
				timePicker.setCurrentHour(scheduleInfo.start_hour);
				timePicker.setCurrentMinute(scheduleInfo.start_minute);
				builder.setView(view);
				builder.setTitle(R.string.dialog_msg_choose_time);
				builder.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Converts the picker's 0-based month back to the stored 1-based
								// one, e.g. picker month 0 is stored as 1 and picker month 11 as
								// 12.
								scheduleInfos.get(position).start_month = datePickerMonth + 1;
								scheduleInfos.get(position).start_day = datePickerDay;
								scheduleInfos.get(position).start_hour = timePicker
										.getCurrentHour();
								scheduleInfos.get(position).start_minute = timePicker
										.getCurrentMinute();
								fromDateText.setText(scheduleInfos.get(position)
										.getStartDate());
								NetworkManager.sendNewInfosToServer(getActivity());
							}

							
						});
				builder.setNegativeButton(R.string.dialog_cancel, null);
				builder.create().show();
			}
		});

		toDateText.setText(scheduleInfo.getEndDate());
		toDateText.setOnTouchListener(new MyOnTouchListener() {

			// Same seeding as the start-time row, from the end fields.
			int datePickerMonth = scheduleInfo.end_month - 1;
			int datePickerDay = scheduleInfo.end_day;

			@Override
			public void onClick() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.dialog_date_and_time_picker, null);
				final DatePicker datePicker = (DatePicker) view
						.findViewById(R.id.datePicker1);
				datePicker.init(2014, scheduleInfo.end_month - 1, scheduleInfo.end_day,
						new DatePicker.OnDateChangedListener() {

							@Override
							public void onDateChanged(DatePicker view,
									int year, int monthOfYear, int dayOfMonth) {
								datePickerMonth = monthOfYear;
								datePickerDay = dayOfMonth;

							}
						});
				// Hide the year field of the date picker
				try {
					Field f[] = datePicker.getClass().getDeclaredFields();
					for (Field field : f) {
						if (field.getName().equals("mYearPicker")) {
							field.setAccessible(true);
							Object yearPicker = field.get(datePicker);
							((View) yearPicker).setVisibility(View.GONE);
						}
					}
				} catch (SecurityException e) {
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
				final TimePicker timePicker = (TimePicker) view
						.findViewById(R.id.timePicker1);
				timePicker.setCurrentHour(scheduleInfo.end_hour);
				timePicker.setCurrentMinute(scheduleInfo.end_minute);
				builder.setView(view);
				builder.setTitle(R.string.dialog_msg_choose_time);
				builder.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Same 0-based to 1-based conversion as the start time, e.g.
								// picker month 5 is stored as 6.
								scheduleInfos.get(position).end_month = datePickerMonth + 1;
								scheduleInfos.get(position).end_day = datePickerDay;
								scheduleInfos.get(position).end_hour = timePicker
										.getCurrentHour();
								scheduleInfos.get(position).end_minute = timePicker
										.getCurrentMinute();
								toDateText.setText(scheduleInfos.get(position)
										.getEndDate());
								NetworkManager.sendNewInfosToServer(getActivity());
							}
						});
				builder.setNegativeButton(R.string.dialog_cancel, null);
				builder.create().show();
			}
		});

		// ScheduleInfo builds the shown text from its weekdays value; tapping offers only two
		// fixed choices.
		frequencyText.setText(scheduleInfo
				.getWeekdayString(getActivity()));
		frequencyText.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				// The popup layout has six slots; the first two get these labels and the other
				// four are hidden, so only cases 0 and 1 below can be chosen.
				final String[] ITEMS = { "Daily", "Weekly" };
				final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(
						getActivity(), "", R.layout.dialog_schedule_choose_scene);
				View view = chromeHelpPopup.getView();

				int[] ids = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6};
				
				for (int i = 0; i < ids.length; i++) {
					final int weekPosition = i;
					final TextView textView = ((TextView) view.findViewById(ids[weekPosition]));
					if (weekPosition < 2) {
						textView.setText(ITEMS[i]);
					} else {
						textView.setVisibility(View.GONE);
					}
					textView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							switch (weekPosition) {
							case 0:
								// every day of the week
								scheduleInfos.get(position).weekdays = 127;
								frequencyText.setText("Daily");
								break;
							case 1:
								// Stores 1, a mask with only the lowest of the seven bits that
								// make up 127.
								scheduleInfos.get(position).weekdays = 1;
								frequencyText.setText("Weekly");
								break;

							default:
								break;
							}

							NetworkManager.sendNewInfosToServer(getActivity());

							chromeHelpPopup.dismiss();
						}
					});
				}
				
				
				chromeHelpPopup.show(frequencyText);
			}
		});
		
		// A scene-linked card shows just the Scene label and hides "or" and Macro, so no macro can
		// be picked for it.
		if (scheduleInfo.macroInfo != null && scheduleInfo.isIncludeFormScene) {
			sceneText.setVisibility(View.VISIBLE);
			sceneText.setText("Scene");
			orText.setVisibility(View.INVISIBLE);
			macroText.setVisibility(View.INVISIBLE);
		}
		
		// Lists the scenes from SceneFragment's shared list; tapping one links it to this
		// schedule.
		sceneText.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(
						getActivity(), "", R.layout.dialog_schedule_choose_scene);
				View view = chromeHelpPopup.getView();
				
				int[] ids = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6};
				
				// There are only six slots in ids, so only the first six scenes or macros are
				// offered.
				for (int i = 0; i < SceneFragment.getSceneInfos().size() && i < ids.length; i++) {
					final SceneInfo sceneInfo = SceneFragment.getSceneInfos().get(i);
					TextView textView = ((TextView) view.findViewById(ids[i]));
					textView.setText(sceneInfo.title);
					textView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// Once a schedule is linked to anything, further picks are ignored, so
							// an existing link cannot be replaced from this popup.
							if (scheduleInfo.isInclude)
							{
								return ;
							}
							scheduleInfo.isInclude = true;
							scheduleInfo.isIncludeFormScene = true;
							sceneText.setText(sceneInfo.title);
							// The schedule keeps its own MacroInfo but takes the scene's title and
							// a reference to SceneFragment's SceneInfo object. Later changes to
							// that scene are therefore seen here, and
							// updateSensorInfoFromSceneFragment finds the schedule by this title.
							scheduleInfos.get(position).macroInfo.title = sceneInfo.title;
							scheduleInfos.get(position).macroInfo.sceneInfo = sceneInfo;
							coverFlowAdapter.notifyDataSetChanged();
							chromeHelpPopup.dismiss();
							NetworkManager.sendNewInfosToServer(getActivity());
						}
					});
				}
				
				chromeHelpPopup.show(sceneText);
			}
		});
		
		// A macro link is recognised by the macro title differing from the schedule title; the
		// grid drop handler sets them equal for a schedule whose sensors were added directly.
		if (scheduleInfo.macroInfo != null && scheduleInfo.isInclude && !scheduleInfo.isIncludeFormScene && !scheduleInfo.title.equals(scheduleInfo.macroInfo.title)) {
			macroText.setVisibility(View.VISIBLE);
			macroText.setText("Macro");
			
			orText.setVisibility(View.INVISIBLE);
			sceneText.setVisibility(View.INVISIBLE);
			
		}
		macroText.setOnTouchListener(new MyOnTouchListener() {
			@Override
			public void onClick() {
				final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(
						getActivity(), "", R.layout.dialog_schedule_choose_scene);
				View view = chromeHelpPopup.getView();
				
				int[] ids = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6};
				
				for (int i = 0; i < MacroFragment.getMacroInfos().size() && i < ids.length; i++) {
					final MacroInfo macroInfo = MacroFragment.getMacroInfos().get(i);
					TextView textView = ((TextView) view.findViewById(ids[i]));
					textView.setText(macroInfo.title);
					textView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if (scheduleInfo.isInclude)
								return ;
							scheduleInfo.isInclude = true;
							scheduleInfo.isIncludeFormScene = false;
							macroText.setText(macroInfo.title);
							// Unlike the scene branch, the schedule's MacroInfo is replaced by the
							// shared object from MacroFragment, so after the refresh the grid
							// shows that macro's scene sensors.
							scheduleInfos.get(position).macroInfo = macroInfo;
							coverFlowAdapter.notifyDataSetChanged();
							chromeHelpPopup.dismiss();
							NetworkManager.sendNewInfosToServer(getActivity());
						}
					});
				}
				
				chromeHelpPopup.show(macroText);
			}
		});
		
		// The adapter holds this exact sensor list object, so adds and removes made on it through
		// the activity show up in this grid.
		MyGridViewAdapter gridViewAdapter = new MyGridViewAdapter(getActivity(),
				scheduleInfo.macroInfo.sceneInfo.sensorComps);

		gridView.setAdapter(gridViewAdapter);
		final MyGridViewAdapter instance = gridViewAdapter;
		gridView.setOnDragListener(new View.OnDragListener() {

			@Override
			public boolean onDrag(View v, DragEvent event) {
				int action = event.getAction();
				switch (action) {
				case DragEvent.ACTION_DROP:
					// A linked schedule refuses dropped sensors. Otherwise the macro is titled
					// after the schedule, so the macro-label check treats the schedule as having
					// its own sensors, and the activity adds the sensor before the full set is
					// sent.
					if (scheduleInfo.isInclude) {
						Toast.makeText(getActivity(),
								R.string.toast_sensor_added_in_macro,Toast.LENGTH_SHORT)
								.show();
					} else {
						scheduleInfo.macroInfo.title = scheduleInfo.title;
						listener.addScheduleSceneSensorItem(instance, scheduleInfo);
						NetworkManager.sendNewInfosToServer(getActivity());
						coverFlowAdapter.notifyDataSetChanged();
					}
					break;
				case DragEvent.ACTION_DRAG_STARTED:
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					break;
				// The listed actions return true; returning true to ACTION_DRAG_STARTED is what
				// keeps the grid receiving the later events of that drag, including ACTION_DROP.
				default:
					return false;
				}
				return true;
			}
		});

		deleteImg.setOnTouchListener(new MyOnTouchListener() {

			@Override
			public void onClick() {
				// Removing by position moves each later schedule one card to the left; the whole
				// set is then resent.
				scheduleInfos.remove(position);
				coverFlowAdapter.notifyDataSetChanged();
				NetworkManager.sendNewInfosToServer(getActivity());
			}
		});

		playImg.setOnTouchListener(new MyOnTouchListener() {

			@Override
			public void onClick() {
				// Only a schedule with a scene can be played; the task gets that scene's sensor
				// list and the value stored for each sensor.
				if (scheduleInfo.macroInfo.sceneInfo != null)
				{
					new StartPlaySensorTask().execute(scheduleInfo.macroInfo.sceneInfo.sensorComps);
				}
			}
		});
		

		discardImg.setOnDragListener(new View.OnDragListener() {

			@Override
			public boolean onDrag(View v, DragEvent event) {
				int action = event.getAction();

				switch (action) {

				case DragEvent.ACTION_DROP:
					// Only drags that started from a schedule grid sensor count.
					// isScheduleSensorDragged is set in the long-press drag listener and cleared on
					// ACTION_DRAG_ENDED.
					if (isScheduleSensorDragged) {
						// Linked schedules keep their sensors. Otherwise the activity removes the
						// sensor recorded when the drag started, and the full set is sent.
						if (scheduleInfo.isInclude) {
							Toast.makeText(getActivity(),
									R.string.toast_sensor_cant_remove_from_macro,
									Toast.LENGTH_SHORT).show();
						} else {
							listener.removeScheduleSceneSensorItem(
									instance,
									scheduleInfo,
									getDraggedSensor());
							NetworkManager.sendNewInfosToServer(getActivity());
						}
						// Puts the normal discard icon back after any drop that came from a
						// schedule grid.
						discardImg.setVisibility(View.VISIBLE);
						discardImg_2.setVisibility(View.INVISIBLE);
						coverFlowAdapter.notifyDataSetChanged();
					}
					break;
				case DragEvent.ACTION_DRAG_STARTED:
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					// The highlighted discard icon appears only for schedule grid drags, while
					// leaving always restores the normal icon.
					if (isScheduleSensorDragged) {
						discardImg.setVisibility(View.INVISIBLE);
						discardImg_2.setVisibility(View.VISIBLE);
					}
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					discardImg.setVisibility(View.VISIBLE);
					discardImg_2.setVisibility(View.INVISIBLE);
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					break;
				default:
					return false;
				}
				return true;
			}
		});
		
		// The listener of a reused view's earlier schedule goes first, so setting the state sends
		// nothing.
		enableBtn.setOnCheckedChangeListener(null);
		// Reads the same schedule as the captured scheduleInfo while the list is unchanged.
		enableBtn.setChecked(scheduleInfos.get(position).enabled == 1);
		enableBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				scheduleInfos.get(position).enabled = (isChecked?1:0);
				NetworkManager.sendNewInfosToServer(getActivity());
			}
		});
	}

	/**
	 * Implemented by the hosting activity. The add call gets the grid adapter and the schedule so
	 * both can be updated, and the remove call also gets the sensor that getDraggedSensor returns.
	 */
	public interface CallbackListener {
		void addScheduleSceneSensorItem(
				MyGridViewAdapter adapter,
				ScheduleInfo scheduleInfo);
		void removeScheduleSceneSensorItem(
				MyGridViewAdapter adapter,
				ScheduleInfo scheduleInfo,
				Sensor draggedSensor);
	}

	/**
	 * The dialog starts with an empty field; pressing OK stores whatever text is there as the
	 * title, then refreshes the cards and resends the set.
	 */
	private void showEditScheduleInfoTitle(final TextView titleText,
			final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_single_edit, null);
		final EditText titleEdit = (EditText) view.findViewById(R.id.editText1);
		builder.setTitle(R.string.dialog_msg_edit_schedule_name);
		builder.setView(view);
		builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newTitle = titleEdit.getText().toString();
						scheduleInfos.get(position).title = newTitle;
						// The macro title is kept equal to the schedule title so the "own sensors"
						// check at the macro-label branch still holds after a rename. A linked
						// macro is shared with the macro list and keeps its own title.
						if (!scheduleInfos.get(position).isInclude)
							scheduleInfos.get(position).macroInfo.title = newTitle;
						titleText.setText(newTitle);
						coverFlowAdapter.notifyDataSetChanged();
						NetworkManager.sendNewInfosToServer(getActivity());
					}
				});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.create().show();
	}
	
	/**
	 * The selected item's view, the card on show.
	 */
	private ImageView getCurrentIconImg() {
		// The icon is found inside the title block, the same path initializeScheduleInfoView uses.
		return (ImageView) coverFlow
				.getSelectedView()
				.findViewById(R.id.schedule_info_title)
				.findViewById(R.id.imageView3);
	}
	
	/**
	 * Decodes the image at uri in two passes: a bounds-only pass and a sampled pass. Each pass
	 * opens a fresh stream because decoding consumes the one it reads. Returns null if either open
	 * or read throws IOException.
	 */
	public Bitmap decodeSampledBitmapFromURI(Uri uri) {
		Bitmap iconBitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeStream only fills in the size fields of options
			// and returns no bitmap.
			options.inJustDecodeBounds = true;
			InputStream in = getActivity().getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			// The image is decoded at an eighth of its width and height.
			options.inSampleSize = 8;
			// Turned off again so the second pass returns pixels; e.g. a 4000 by 3000 image comes
			// back as 500 by 375.
			options.inJustDecodeBounds = false;
			in = getActivity().getContentResolver().openInputStream(uri);
			iconBitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
		} catch (IOException e1) {
		}
		return iconBitmap;
	}
	
	/**
	 * Uses the bitmap it is given, or else decodes destination. If both come out null, neither the
	 * card nor the schedule changes. Otherwise the icon is shown on the selected card, stored as
	 * Base64 PNG on the selected schedule, and the set is sent.
	 */
	public void setIconFromAlbum(Bitmap dataBitmap) {
		ImageView iconImg = getCurrentIconImg();
		Bitmap bitmap = dataBitmap != null ? dataBitmap : decodeSampledBitmapFromURI(
				destination);
		if (bitmap != null) {
			iconImg.setImageBitmap(bitmap);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect on the bytes.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] appicon = baos.toByteArray();
			String encodeString = Base64.encodeToString(appicon, Base64.DEFAULT);
    	    	
			ScheduleInfo scheduleInfo = getCurrentScheduleInfo();
			scheduleInfo.icon = encodeString;
			// Clearing the drawable name leaves the Base64 icon as the only icon source for this
			// schedule.
			scheduleInfo.iconName = "";
			NetworkManager.sendNewInfosToServer(getActivity());
		}
	}
	
	/**
	 * The cover flow's selected position is used directly as an index into scheduleInfos.
	 */
	private ScheduleInfo getCurrentScheduleInfo() {
		return scheduleInfos.get(coverFlow.getSelectedItemPosition());
	}
	
	/**
	 * Scans every installed application and returns true at the first package name equal to
	 * targetPackage, false otherwise.
	 */
	public boolean isPackageExisted(String targetPackage) {
		PackageManager pm = getActivity().getPackageManager();
		List<ApplicationInfo> packages = pm
				.getInstalledApplications(0);

		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(targetPackage)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Grid adapter for one schedule's sensors. getView returns the view the Sensor holds instead
	 * of inflating one, and attaches click and long-click handlers to it.
	 */
	public class MyGridViewAdapter extends BaseAdapter {

		private Context ctx;
		private List<SensorComps> sensorComps;
		private MyGridViewAdapter instance;

		public MyGridViewAdapter(Context ctx, List<SensorComps> sensorComps) {
			this.ctx = ctx;
			this.sensorComps = sensorComps;
			instance = this;
		}

		/**
		 * Points the grid at another sensor list and redraws it.
		 */
		public void updateSensorList(List<SensorComps> sensorComps) {
			this.sensorComps = sensorComps;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return sensorComps.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the sensor's view, not the SensorComps entry.
			return sensorComps.get(position).sensor.getSensorView();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Both the view and its channel come from the same SensorComps entry, and the handlers
			// below read and write that entry's value.
			final Sensor.SensorView sensorView = sensorComps.get(position).sensor.getSensorView();
			final Channel channel = sensorComps.get(position).sensor.getChannel();
			final TextView statusText = (TextView) sensorView.findViewById(R.id.textView2);
			sensorView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A sensor view whose isUnknownDevice is true gets only a confirm dialog;
					// every other sensor gets a siren popup or an on/off switch.
					if (!sensorView.isUnknownDevice()) {
						if (channel.functype == Sensor.Siren)
						{
							final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(
									getActivity(), "", R.layout.dialog_scene_switch_siren);
							View sirenView = chromeHelpPopup.getView();
							int[] RES_ID = {R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5, R.id.icon6};
							int[] RES_DRAWABLE_W = {R.drawable.ic_siren_1_white, R.drawable.ic_siren_2_white,
									R.drawable.ic_siren_3_white, R.drawable.ic_siren_4_white,
									R.drawable.ic_siren_5_white, R.drawable.ic_siren_6_white};
							int[] RES_DRAWABLE_R = {R.drawable.ic_siren_1_red, R.drawable.ic_siren_2_red,
									R.drawable.ic_siren_3_red, R.drawable.ic_siren_4_red,
									R.drawable.ic_siren_5_red, R.drawable.ic_siren_6_red};
							
							// Siren tones are numbered 1..6; the selected one is shown in red
							for (int i = 0; i < RES_ID.length; i++) {
								// Icon index i stands for tone i+1, so the first icon sets 1 and
								// the sixth sets 6.
								final int sirenValue = i+1;
								final ImageView icon = (ImageView) sirenView.findViewById(RES_ID[i]);
								// Value 0 (mute) matches no tone, so all six icons are white.
								if (sensorComps.get(position).value == i + 1) {
									icon.setImageResource(RES_DRAWABLE_R[i]);
								} else {
									icon.setImageResource(RES_DRAWABLE_W[i]);
								}
								
								icon.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										sensorComps.get(position).value = sirenValue;
										statusText.setText("Siren " + String.valueOf(sensorComps.get(position).value));
										statusText.setTextColor(Color.RED);
										NetworkManager.sendNewInfosToServer(getActivity());
										chromeHelpPopup.dismiss();
									}
								});
							}
							
							TextView mute = (TextView) sirenView.findViewById(R.id.mute);
							mute.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									// Mute stores 0, which updateSensorInfoFromSceneFragment also
									// shows as "Mute".
									sensorComps.get(position).value = 0;
									statusText.setText("Mute");
									statusText.setTextColor(Color.BLUE);
									NetworkManager.sendNewInfosToServer(getActivity());
									chromeHelpPopup.dismiss();
								}
							});
							
							chromeHelpPopup.show(v);
							return;
						}
						final MyChromeHelpPopup chromeHelpPopup = new MyChromeHelpPopup(
								getActivity(), "", R.layout.dialog_scene_switch);
						Switch switchComp = (Switch)chromeHelpPopup.getView().findViewById(R.id.switch1);
						// Any stored value above 0 shows as on.
						switchComp.setChecked(sensorComps.get(position).value > 0);
						switchComp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// On stores 0xff and off stores 0. The popup closes after the
								// first change, so each opening makes at most one change.
								sensorComps.get(position).value = isChecked ? 0xff : 0x00;
								
								if (sensorComps.get(position).value == 0) {
									statusText.setText("Off");
									statusText.setTextColor(Color.BLUE);
								} else {
									statusText.setText("On");
									statusText.setTextColor(Color.RED);
								}
								NetworkManager.sendNewInfosToServer(getActivity());
								chromeHelpPopup.dismiss();
							}
						});
						chromeHelpPopup.show(v);
					} else {
						// Shown for a sensor view whose isUnknownDevice returns true, in place of
						// any value popup.
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Confirm");
						builder.setMessage(R.string.dialog_msg_delete_this_device);
						builder.setPositiveButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								});
							builder.setNegativeButton(R.string.dialog_cancel, null);
							builder.create().show();
					}

				}
			});
			sensorView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					Sensor sensor = sensorComps.get(position).sensor;
					
					Sensor.showShadow(v);

					// The listener is attached per long press and cleared at ACTION_DRAG_ENDED, so
					// each drag has one. Because ACTION_DRAG_STARTED reaches it, the fragment
					// records which sensor is moving before any drop target sees a drop.
					v.setOnDragListener(new View.OnDragListener() {
						@Override
						public boolean onDrag(View v, DragEvent event) {

							switch (event.getAction()) {
							case DragEvent.ACTION_DRAG_STARTED:
								// Read later through getDraggedSensor when the discard icon
								// receives the drop.
								draggedSensor = sensorComps.get(position).sensor;
								isScheduleSensorDragged = true;
								return true;
							case DragEvent.ACTION_DROP:
								return true;
							case DragEvent.ACTION_DRAG_ENTERED:

								return true;
							case DragEvent.ACTION_DRAG_EXITED:
								return true;
							case DragEvent.ACTION_DRAG_ENDED:
								// Also clears the flag so later drags from elsewhere do not
								// trigger the discard handling.
								v.setOnDragListener(null);
								isScheduleSensorDragged = false;
								return true;
							case DragEvent.ACTION_DRAG_LOCATION:
								return true;
							default:
								return false;
							}
						}
					});
					return true;
				}
			});

			return sensorView;
		}
	}
	
	/**
	 * The progress HUD is shown in onPreExecute and dismissed in onPostExecute, while
	 * doInBackground sends one switch request per sensor in turn off the main thread.
	 */
	class StartPlaySensorTask extends AsyncTask<List<SensorComps>, Void, String> {

		private ProgressHUD progressHUD;
		private List<SensorComps> sensorComps;

		@Override
		protected void onPreExecute() {
			progressHUD = ProgressHUD.show(getActivity(), "Play schedule...",
					false, false, null);
			progressHUD.show();
		}

		@Override
		protected void onPostExecute(String result) {
			progressHUD.dismiss();
		}

		@Override
		protected String doInBackground(List<SensorComps>... params) {
			// Only the first list passed to execute is used.
			sensorComps = params[0];

			for (SensorComps comps : sensorComps) {
				// NetworkManager.ip is read again for each sensor, so each request goes to
				// whatever address it holds at that moment.
				String sdkUrl = "http://" + NetworkManager.ip + "/sdk.cgi";
				// NetworkManager.sendUrlEncode builds the query from the command "switch", the
				// sensor's device and channel, and the value stored for it in this schedule.
				String url = sdkUrl + "?json=" + NetworkManager.sendUrlEncode("switch", comps.sensor.getDevice(), comps.sensor.getChannel(), comps.value);
				try {

					HttpParams httpParameters = new BasicHttpParams();
					// Connection timeout of 20000 ms, then a socket read timeout of 30000 ms.
					int timeoutConnection = 20000;
					HttpConnectionParams.setConnectionTimeout(
							httpParameters, timeoutConnection);
					int timeoutSocket = 30000;
					HttpConnectionParams.setSoTimeout(httpParameters,
							timeoutSocket);

					DefaultHttpClient httpclient = new DefaultHttpClient(
							httpParameters);
					HttpGet httpGet = new HttpGet(url);

					// The response body is read in full and discarded; only completing the request
					// matters.
					HttpResponse httpResponse = httpclient.execute(httpGet);
					EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					// A new client is made for each sensor and shut down after its request.
					httpclient.getConnectionManager().shutdown();
					try {
						// A 2 second pause follows each completed request, so three sensors take
						// at least 6 seconds; a request that throws skips its pause.
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				} catch (ClientProtocolException e) {
					// A failed request is logged and the loop goes on with the next sensor.
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// The result is unused; onPostExecute only dismisses the HUD.
			return null;
		}

	}

}
