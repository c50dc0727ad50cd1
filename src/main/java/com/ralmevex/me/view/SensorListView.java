/*
 * A LinearLayout that inflates a camera ViewPager with a circle indicator above a grid of sensors.
 * Camera devices arrive through initCameraDevices or updateCameras, which build pages with
 * CameraDevice.composeCameraPages, hand them to the pager adapter and hide the pager when the
 * device list is empty. While the user swipes, the page listener switches the current page to
 * snapshot mode and returns it to monitor mode once scrolling settles. updateSensors rebuilds the
 * shared sensor list from each interface's device channels. Tapping a sensor or a camera page
 * passes a detail fragment to the hosting context, which must implement CallbackListener.
 */
package com.ralmevex.me.view;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.Channel;
import com.ralmevex.me.define.Device;
import com.ralmevex.me.define.Interface;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.LinkedList;
import java.util.List;

public class SensorListView extends LinearLayout {
	private ViewPager viewPager;
	private GridView listView;
	private CirclePageIndicator indicator;
	private RelativeLayout pagerLayout;
	private SensorListAdapter listAdapter;
	public CameraViewPagerAdapter viewAdapter;
	/**
	 * This list object is shared with SensorListAdapter, and updateSensors clears and refills it
	 * in place rather than replacing it.
	 */
	private LinkedList<Sensor> sensors;
	private LinkedList<CameraDevice> mCameraDevices = new LinkedList<>();
	/**
	 * Camera pages built from mCameraDevices; stopAllCameraView and startAllCameraView switch
	 * every entry between snapshot and monitor mode.
	 */
	private List<CameraDevice.CameraSensorView> mCameraViews = new LinkedList<>();

	private CallbackListener listener;
	public AlertDialog includeDialog;
	public AlertDialog excludeDialog;
	private Sensor draggedSensor;
	private boolean mIsCameraInitialized;
	/**
	 * Used as the pager's offscreen page limit, so up to four pages on each side of the current
	 * one stay attached instead of being destroyed.
	 */
	private final static int CAMERA_LIMIT = 4;

	public interface CallbackListener {
		public void startGetDevice();

		public void stopGetDevice();

		public void showSensorDetailFragment(BasicSensorFragment fragment);
	}

	/**
	 * Each page is a CameraSensorView built in advance, so instantiateItem attaches the existing
	 * view rather than inflating a new one.
	 */
	public class CameraViewPagerAdapter extends PagerAdapter {
		private Context context;
		private List<CameraDevice.CameraSensorView> cameras;

		public CameraViewPagerAdapter(Context context,
									  LinkedList<CameraDevice.CameraSensorView> cameras) {
			this.context = context;
			this.cameras = cameras;
		}

		public void updateCameraDevices(List<CameraDevice.CameraSensorView> cameras) {
			this.cameras = cameras;
			notifyDataSetChanged();
			// Returns to the first page after a swap; updateCameras then puts page 0 into monitor
			// mode.
			viewPager.setCurrentItem(0);
		}

		public CameraDevice.CameraSensorView getCameraView(int position) {
			return cameras.get(position);
		}

		@Override
		public int getCount() {
			return cameras.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager drop and re-create every page on
			// notifyDataSetChanged, so a replaced camera list is shown instead of stale pages.
			return POSITION_NONE; // don't return POSITION_UNCHANGED
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			CameraDevice.CameraSensorView view = getCameraView(position);
			// The page position is also used as the index into mCameraDevices to choose the camera
			// for the detail fragment.
			view.findViewById(R.id.parent).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					IPCamSensorFragment fragment = new IPCamSensorFragment();
					fragment.setCameraDevice(mCameraDevices.get(position));
					listener.showSensorDetailFragment(fragment);
				}
			});
			container.addView(view);
			// The view itself is the page key, which isViewFromObject matches by identity.
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	public SensorListView(Context context) {
		super(context);
		initView(context);
	}

	public void stopAllCameraView() {
		for (CameraDevice.CameraSensorView item : mCameraViews) {
			item.changeToSnapshot();
		}
	}

	public void startAllCameraView() {
		for (CameraDevice.CameraSensorView item : mCameraViews) {
			item.changeToMonitor();
		}
	}

	public LinkedList<Sensor> getSensors() {
		return sensors;
	}

	public boolean isCameraInitialized() {
		return mIsCameraInitialized;
	}

	/**
	 * For example, two devices make the pager visible and start monitoring on the first page,
	 * while an empty list hides the pager.
	 */
	public void updateCameras(LinkedList<CameraDevice> cameraDevices) {
		mCameraDevices = cameraDevices;
		mCameraViews = CameraDevice.composeCameraPages(cameraDevices);
		viewAdapter.updateCameraDevices(mCameraViews);
		if (cameraDevices.size() > 0) {
			pagerLayout.setVisibility(VISIBLE);
			mCameraViews.get(0).changeToMonitor();
		}
		else {
			pagerLayout.setVisibility(GONE);
		}
	}

	public void updateCameras() {
		viewAdapter.notifyDataSetChanged();
	}

	public void initView(Context context) {
		init(context);
		initSensorList(context);
		// The context must implement CallbackListener; otherwise this cast throws
		// ClassCastException.
		listener = (CallbackListener) context;
		// Instantiate a PagerAdapter for the camera pages.
		viewAdapter = new CameraViewPagerAdapter(context,
				new LinkedList<CameraDevice.CameraSensorView>());
		// init has to run first, since viewPager, indicator and listView are only found once the
		// layout has been inflated.
		viewPager.setAdapter(viewAdapter);
		viewPager.setOffscreenPageLimit(CAMERA_LIMIT);

		for (CameraDevice camera : mCameraDevices) {
			camera.createCameraSensorView().changeToSnapshot();
		}

		indicator.setViewPager(viewPager);
		indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			// currentPosition holds the last page reported by onPageScrolled, and idle makes the
			// switch to snapshot happen once per gesture.
			int currentPosition = 0;
			boolean idle = true;

			@Override public void onPageScrollStateChanged(int state) {
				// Trace: while on page 1, DRAGGING snapshots page 1 and clears idle; SETTLING does
				// nothing; IDLE then puts the page now stored in currentPosition into monitor
				// mode.
				if (idle && state != ViewPager.SCROLL_STATE_IDLE) {
					viewAdapter.getCameraView(currentPosition).changeToSnapshot();
					idle = false;
				}

				if (state == ViewPager.SCROLL_STATE_IDLE) {
					viewAdapter.getCameraView(currentPosition).changeToMonitor();
					idle = true;
				}
			}

			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
			}
		});
	}

	private void init(Context context) {
		// Inflated with attachToRoot false and then added with addView, so the layout's root
		// becomes this view's child.
		final View view = LayoutInflater.from(context).inflate(R.layout.view_sensor_list, this, false);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		listView = (GridView) view.findViewById(R.id.listView);
		pagerLayout = (RelativeLayout) view.findViewById(R.id.pagerLayout);
		addView(view);
	}

	public void initCameraDevices(LinkedList<CameraDevice> cameraDevices)
	{
		// The flag is set before updateCameras runs, so isCameraInitialized already reports true
		// while the pages are being built.
		mIsCameraInitialized = true;
		mCameraDevices = cameraDevices;
		updateCameras(mCameraDevices);
	}

	private void initSensorList(Context context) {
		sensors = new LinkedList<Sensor>();
		listAdapter = new SensorListAdapter(context, sensors);
		listView.setAdapter(listAdapter);
	}

	public void updateSensors(Context ctx, LinkedList<Interface> interfaces) {
		sensors.clear();
		if (interfaces != null) {
			for (Interface iface : interfaces) {
				for (Device d : iface.devices) {
					final LinkedList<Channel> channels = d.getChannels();
					for (Channel c : channels) {
						// A channel is listed only if it has a known function type or a nonzero
						// control type; for example, chid 0 with Unknown and ctrltype 0 is
						// skipped.
						if((channels.size() > 1) &&
								(c.chid == 0) &&
								(c.functype == Sensor.Unknown) &&
								(c.ctrltype == 0)) {
							continue;
						}
						if(c.functype == Sensor.Unknown && c.ctrltype == 0) {
							continue;
						}
						sensors.add(new Sensor(ctx, iface, c, d));
					}
				}
				// One InnerSiren entry is appended per interface, after that interface's channels.
				sensors.add(new Sensor(ctx,Sensor.InnerSiren));
				// The siren stays visible only when the siren checkbox is nonzero, the platform is
				// "PSC03" and the gateway version is 1; otherwise it is hidden with INVISIBLE, so
				// it keeps its grid slot.
				if(MainActivity.gCheckBoxInfo.siren != 0 && MainActivity.gPlatform.equals("PSC03") && MainActivity.gGatewayver ==1)
					continue;
				else {
					sensors.get(sensors.size() - 1).getSensorView().setVisibility(INVISIBLE);
				}
			}
		}
		// The same list reference is passed back, so this call mainly triggers
		// notifyDataSetChanged to redraw the grid.
		listAdapter.updateSensors(sensors);
		Log.e("ice", "device updated");
	}

	public void setPirValue(int value) {
		// Writes the value into the channel of every PIR sensor; the grid is not notified here.
		for (Sensor s : sensors) {
			if (s.getChannel().functype == Sensor.PIR) {
				s.getChannel().sensorvalue = value;
			}
		}
	}

	public void removeCamera(LinkedList<CameraDevice> cameraDevices) {
		updateCameras(mCameraDevices);
	}

	public Sensor getDraggedSensor() {
		return draggedSensor;
	}

	public class SensorDragListener implements View.OnDragListener {
		private Sensor sensor;

		public SensorDragListener(Sensor sensor) {
			this.sensor = sensor;
		}

		/**
		 * On DRAG_STARTED it records this listener's sensor as draggedSensor for getDraggedSensor
		 * to return. On DRAG_ENDED it detaches itself from the view. Listed actions return true
		 * and unknown ones false.
		 */
		@Override
		public boolean onDrag(View view, DragEvent event) {
			final int action = event.getAction();
			switch (action) {
				case DragEvent.ACTION_DRAG_STARTED:
					draggedSensor = sensor;
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					break;
				case DragEvent.ACTION_DRAG_EXITED:
					break;
				case DragEvent.ACTION_DROP:
					break;
				case DragEvent.ACTION_DRAG_ENDED:
					view.setOnDragListener(null);
					break;
				case DragEvent.ACTION_DRAG_LOCATION:
					break;
				default:
					return false;
			}
			return true;
		}
	}

	/**
	 * Every grid cell is the Sensor's own view, so convertView is never reused.
	 */
	class SensorListAdapter extends BaseAdapter {
		private Context ctx;
		private LinkedList<Sensor> sensors;

		public SensorListAdapter(Context ctx, LinkedList<Sensor> sensors) {
			this.ctx = ctx;
			this.sensors = sensors;
		}

		public void updateSensors(LinkedList<Sensor> sensors) {
			this.sensors = sensors;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return sensors.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = sensors.get(position).getSensorView();

			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The list is read when the click happens, using the position captured when
					// the view was bound.
					listener.showSensorDetailFragment(Sensor.getSensorFragment(sensors.get(position)));
				}
			});

			return view;
		}
	}
}
