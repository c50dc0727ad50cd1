/*
 * Shows one room at a time from a shared static list of RoomInfo: a selector lists the room
 * titles, and choosing an index fills a single room view inside the room container with a preview
 * background, a camera thumbnail and a grid of sensor views. Clicks and drag drops on that view go
 * to the hosting activity through CallbackListener, and drops also push the new state with
 * NetworkManager.sendNewInfosToServer. Picking a room picture runs through ImageChooserManager;
 * its result comes back through onActivityResult to the static ImageChooserListener, which paints
 * the static preview frame of the room shown last. onActivityCreated must run before
 * updateRoomInfos, which uses the adapter created there.
 */
package com.ralmevex.me.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.ralmevex.me.define.RoomInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.sensor.BasicSensorFragment;
import com.ralmevex.me.sensor.IPCamSensorFragment;
import com.ralmevex.me.view.RalmevexItemSelector;
import com.ralmevex.me.view.RalmevexItemSelector.OnItemSelected;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class RoomFragment extends BaseFragment {
	
	/**
	 * Shared by both adapters and replaced as a whole by updateRoomInfos; selector index i always
	 * refers to element i of this list.
	 */
	public static LinkedList<RoomInfo> roomInfos = new LinkedList<RoomInfo>();
	private Sensor draggedSensor;
	
	private CallbackListener listener;
	private CoverFlowAdapter coverflowAdapter;
	
	private RalmevexItemSelector ralmevexSelector;

	private ViewGroup roomContainer;
	BasicSensorFragment preFragment;
	/**
	 * These statics are overwritten each time initializeRoomInfoView runs, and
	 * ImageChooserListener reads them later, so a chosen picture lands on the room rendered most
	 * recently.
	 */
	private static RoomInfo myroomInfo;
    public static FrameLayout previewFrame;
    public static ImageView cameraImg;
    
    /**
     * Replaced each time the user picks a source, so onActivityResult always submits to the
     * manager created last.
     */
    public static ImageChooserManager imageChooserManager;
	
	/**
	 * The context passed in must be an Activity, because the constructor casts it to reach
	 * runOnUiThread.
	 */
	static class ImageChooserListener implements com.kbeanie.imagechooser.api.ImageChooserListener {
		private Activity mContext;
		ImageChooserListener(Context context){
			mContext =(Activity)context;
		}
		
		@Override
		public void onImageChosen(final ChosenImage chosenImage) {
			// The chooser callback may arrive off the UI thread, so the view change runs on the UI
			// thread. previewFrame and myroomInfo are the statics last set by initializeRoomInfoView, so the
			// image goes to whichever room was shown last.
			mContext.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(chosenImage != null){
							// The thumbnail path is what gets shown and stored, not the full
							// image; a missing file leaves the preview and storage unchanged.
							File imagePath = new File(chosenImage.getFileThumbnail());
							if(imagePath.exists())
							{
								Bitmap bitmap = BitmapFactory.decodeFile(imagePath.getAbsolutePath());
								Drawable drawable = new BitmapDrawable(mContext.getResources(),bitmap);
								
								previewFrame.setBackground(drawable);
								
								
								// The key is the user id joined to the room title, e.g. "u1" and
								// "Kitchen" give "u1Kitchen", the same key initializeRoomInfoView
								// reads back.
								LocalStorageManager.setImageUri(mContext,MainActivity.mUID+myroomInfo.title ,imagePath.toString());
								
							}
					}
			}
		});
		}
		
		@Override
		public void onError(String message) {
			// A chooser error is only logged; the preview and stored path keep their old values.
			Log.d("kukuri",	"imageChooserManager error: " + message);
		}

	}
	
	public static LinkedList<RoomInfo> getRoomInfos() {
		return roomInfos;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,Intent data) {
		((MainActivity)getActivity()).mShouldFinish= true;
		if (resultCode == Activity.RESULT_OK) {
			// 291: picked from library, 294: captured with camera
			if (requestCode == 291
					|| requestCode == 294) {
				// The manager decodes the returned data and then calls the ImageChooserListener it
				// was given.
				imageChooserManager.submit(requestCode, data);
			}
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_room, null);
		ralmevexSelector = (RalmevexItemSelector) view.findViewById(R.id.ralmevex_selector);
		roomContainer = (ViewGroup) view.findViewById(R.id.room_container);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listener = (CallbackListener) getActivity();
		coverflowAdapter = new CoverFlowAdapter(getActivity());
	}
	
	/**
	 * Titles are collected in list order so the selector's indices line up with roomInfos, and the
	 * selection listener renders room which into the container's first child.
	 */
	public void updateRoomInfos(LinkedList<RoomInfo> newRoomInfos){
		roomInfos = newRoomInfos;
		ArrayList<String> roomTitles = new ArrayList<String>();
		for(Iterator<RoomInfo> it = roomInfos.iterator(); it.hasNext();){
			RoomInfo roomInfo = it.next();
			roomTitles.add(roomInfo.title);
		}	
		coverflowAdapter.notifyDataSetChanged();
		ralmevexSelector.setItems(roomTitles);
		ralmevexSelector.setOnItemSelected(new OnItemSelected() {
			
			@Override
			public void onSelected(int which) {
				// On the first selection the container has no child, so getCoverFlowItem inflates
				// and adds one; later selections redraw that same view instead of adding more.
				coverflowAdapter.getCoverFlowItem(which, roomContainer.getChildAt(0), roomContainer);
			}
		});
		ralmevexSelector.select(0);
		Log.e("ice","room updated");
	}
	
	/**
	 * Re-renders the first room from the current list without replacing it or resetting the
	 * selector items.
	 */
	public void updateRoomInfos(){
		ralmevexSelector.select(0);
	}
	
	
	
	public Sensor getDraggedSensor(){
		return draggedSensor;
	}
	
	public void showSensorDetailFragment(BasicSensorFragment fragment){
		if(fragment != null){
			fragment.show(getFragmentManager(), null);
		}
	}
	
	/**
	 * Marks every sensor view of every room unknown; afterwards a click on such a view asks to
	 * delete it instead of opening its detail.
	 */
	public void removedFromNetworkAndRemoveAllSensor(){
		for(Iterator<RoomInfo> it = roomInfos.iterator(); it.hasNext();){
			RoomInfo roomInfo = it.next();
			for(Iterator<Sensor> it1 = roomInfo.sensors.iterator(); it1.hasNext();){
				Sensor s = it1.next();
				Sensor.SensorView sensorView = s.getSensorView();
				sensorView.setUnknownDevice();
			}
		}
	}
	
	
	public interface CallbackListener{
		public void showRoomSensorDetailFragment(BasicSensorFragment fragment);
		public void removeSensorItem(MyGridViewAdapter adapter, RoomInfo roomInfo, int position);
		public void removeSensorItem(MyGridViewAdapter adapter, RoomInfo roomInfo, Sensor sensor);
		public void addSensorItem(MyGridViewAdapter adapter, RoomInfo roomInfo);
		public void setCameraView(ImageView cameraView, RoomInfo roomInfo);
	}
	
	/**
	 * Holds the room's own sensor list until updateSensorList swaps in another; instance lets the
	 * nested dialog listener pass this adapter to the activity.
	 */
	public class MyGridViewAdapter extends BaseAdapter {
		private Context ctx;
		private LinkedList<Sensor> sensors;
		private RoomInfo  roomInfo;
		private MyGridViewAdapter instance;
		
		
		public MyGridViewAdapter(Context ctx,RoomInfo roomInfo) {
			this.ctx = ctx;
			this.roomInfo = roomInfo;
			this.sensors = roomInfo.sensors;
			instance = this;
		}
		
		public void updateSensorList(LinkedList<Sensor> sensors){
			this.sensors = sensors;
			this.notifyDataSetChanged();
		}
				
		@Override
		public int getCount() { 
			return this.sensors.size(); 
		}
		
		@Override
		public Object getItem(int position) {
			// Returns the sensor's view object, not the Sensor itself.
			return this.sensors.get(position).getSensorView();
		}
		
		@Override
		public long getItemId(int position){ 
			return position; 
		}
		
		class ViewHolder{ 
			
			ImageView icon; 
			TextView status;
			TextView title;
			RelativeLayout bg;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// convertView is ignored because each Sensor keeps its own view; the click listener is
			// replaced every time the grid asks for the view.
			final Sensor.SensorView sensorView = this.sensors.get(position).getSensorView();
			sensorView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Checked at click time, so views marked unknown after binding still switch to
					// the delete prompt.
					if(!sensorView.isUnknownDevice()) {
						listener.showRoomSensorDetailFragment(Sensor.getSensorFragment(MyGridViewAdapter.this.sensors.get(position)));
					}
					else {
						//ask for confirmation before removing the unknown device
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.dialog_tittle_confirm)
								.setMessage(R.string.dialog_msg_delete_this_device)
								.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The sensor is looked up by position only when OK is
										// pressed, from whatever list the adapter holds at that
										// moment.
										listener.removeSensorItem(instance, roomInfo, MyGridViewAdapter.this.sensors.get(position));
										NetworkManager.sendNewInfosToServer(getActivity());
									}
								})
								.setNegativeButton(R.string.dialog_cancel, null)
								.create()
								.show();
					}
				}
			});
			return sensorView;
		}
	}
	
	/**
	 * Copies in 1024-byte chunks until read signals end of stream; the nested finally blocks close
	 * the output before the input, and still close the input if opening the output throws.
	 */
	public void copy(File src, File dst) throws IOException{
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
	
	
	/**
	 * Renders one room into a given view, or into a newly inflated view added to the parent when
	 * none is given; getItem and rendering index roomInfos directly.
	 */
	public class CoverFlowAdapter extends FancyCoverFlowAdapter {
		boolean once=false;
		public Context mCtx;
		
		public CoverFlowAdapter(Context ctx){
			this.mCtx= ctx; 
		}
		
		@Override
		public int getCount() {
			return roomInfos.size()+1;
		}
		
		@Override
		public Object getItem(int position) {
			return roomInfos.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getCoverFlowItem(int position, View reusableView, ViewGroup parent) {
				
			if (reusableView == null) {
				// Inflated with attachToRoot false and then added by hand, so the same view is
				// both placed in the container and returned for reuse.
				reusableView = LayoutInflater.from(getActivity()).inflate(R.layout.view_room_info, parent, false);
				parent.addView(reusableView);
			}
			initializeRoomInfoView(reusableView, roomInfos.get(position), position);
			return reusableView;
		}

		/**
		 * Sets the statics first so a later image choice targets this room, then sets the preview
		 * background, the camera image and its click action, and the two drop targets.
		 */
		private void initializeRoomInfoView(View view, final RoomInfo roomInfo, int position){
			
			myroomInfo = roomInfo;
			
			previewFrame = (FrameLayout) view.findViewById(R.id.room_ipcam_preview);
	        cameraImg = (ImageView) view.findViewById(R.id.room_ipcam_preview_img);
	        GridView gridView = (GridView) view.findViewById(R.id.gridview);
	        
			// The stored value is read as a path; a value naming no existing file falls back to
			// the default drawable below.
			File imgFile  = new File(LocalStorageManager.getImageUri(getActivity(), MainActivity.mUID+myroomInfo.title));
			
			// A stored value of a single space means no image was chosen; the default preview
			// drawable is used then, as for a value that names a missing file.
			if(LocalStorageManager.getImageUri(getActivity(), MainActivity.mUID+myroomInfo.title).equals(" ") || !imgFile.exists())
			{
				previewFrame.setBackground(getResources().getDrawable(R.drawable.room_ipcam_preview));
			}
			else
			{
				if(imgFile.exists())
				{
					Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					Drawable drawable = new BitmapDrawable(getResources(),bitmap);

					previewFrame.setBackground(drawable);
						
				}
			}
	        // With a camera device the image shows its snapshot and opens the camera detail;
	        // without one it shows the room thumbnail and offers to change the picture.
	        if(roomInfo.cameraDevice != null){
	        	if(roomInfo.cameraDevice.getSnapShot() != null){
	        		cameraImg.setImageBitmap(roomInfo.cameraDevice.getSnapShot());
	        	}
        		else{
        			cameraImg.setImageResource(R.drawable.room_ipcam_preview);
        		}
	        	cameraImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Rechecked on click because the room's camera device can be changed after
						// the view was bound, e.g. by a drop handled through setCameraView.
						if(roomInfo.cameraDevice != null){
							IPCamSensorFragment fragment = new IPCamSensorFragment();
							fragment.setCameraDevice(roomInfo.cameraDevice);
							listener.showRoomSensorDetailFragment(fragment);
						}
					}
				});
	        }else{
	        	cameraImg.setImageURI(Uri.parse(roomInfo.getThumbnailUri(getActivity())));
	        	cameraImg.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						final String[] items = {mCtx.getString(R.string.dialog_list_item_from_library),
												mCtx.getString(R.string.dialog_list_item_from_camera)};
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(mCtx.getString(R.string.dialog_tittle_change_image))
								.setItems(items, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										((MainActivity)getActivity()).mShouldFinish = false;
										ImageChooserListener lis = new ImageChooserListener(getActivity());
										// which is the index into items: 0 is the library entry, 1
										// the camera entry, each paired with the request code
										// onActivityResult accepts for it.
										switch (which) {
										case 0:
											try {

												imageChooserManager = new ImageChooserManager(getActivity(),
														291);
												imageChooserManager.setImageChooserListener(lis);
												imageChooserManager.choose();
												
											} catch (Exception e) {
												// A failure to start the chooser is only printed;
												// the user gets no message and mShouldFinish stays
												// false.
												e.printStackTrace();
											}
											break;
										case 1:
											try {

												imageChooserManager = new ImageChooserManager(getActivity(),
														294);
												imageChooserManager.setImageChooserListener(lis);
												imageChooserManager.choose();
												
											} catch (Exception e) {
												e.printStackTrace();
											}
											break;
										default:
											break;
										}
									}
								});
						builder.show();
					}
				});
	        	
	        }
	        
	        cameraImg.setOnDragListener(new OnDragListener() {
				
				@Override
				public boolean onDrag(View v, DragEvent event) {
					// Returning true for ACTION_DRAG_STARTED registers the view for the rest of
					// the drag, including the drop; unknown actions return false.
					boolean result = true;
					switch (event.getAction()) {
						case DragEvent.ACTION_DRAG_STARTED:
							result = true;
							break;
						case DragEvent.ACTION_DRAG_LOCATION:
							break;
						case DragEvent.ACTION_DRAG_ENTERED:
							break;
						case DragEvent.ACTION_DRAG_EXITED:
							break;
						case DragEvent.ACTION_DROP:
							// The dragged data is not read here; the activity decides what to
							// attach from the room and image, after which the new state is sent to
							// the server.
							listener.setCameraView(cameraImg, roomInfo);
							NetworkManager.sendNewInfosToServer(getActivity());
							break;
						case DragEvent.ACTION_DRAG_ENDED:
							break;
						default:
							result = false;
							break;
					}
					return result;
				}
			});
	       
	        // A new adapter is made on each render, bound to this room's sensor list.
	        final MyGridViewAdapter gridViewAdapter = new MyGridViewAdapter(getActivity(), roomInfo);
	        gridView.setAdapter(gridViewAdapter);
	        gridView.setOnDragListener(new OnDragListener() {
				@Override
				public boolean onDrag(View v, DragEvent event) {
					boolean result = true;
					switch (event.getAction()) {
						case DragEvent.ACTION_DRAG_STARTED:
							result = true;
							break;
						case DragEvent.ACTION_DRAG_LOCATION:
							break;
						case DragEvent.ACTION_DRAG_ENTERED:
							break;
						case DragEvent.ACTION_DRAG_EXITED:
							break;
						case DragEvent.ACTION_DROP:
							listener.addSensorItem(gridViewAdapter, roomInfo);
							NetworkManager.sendNewInfosToServer(getActivity());
							// Notifies the room adapter after the activity adds the sensor and the
							// server push is sent, so the count it reports reflects the new list.
							RoomFragment.this.coverflowAdapter.notifyDataSetChanged();
							break;
						case DragEvent.ACTION_DRAG_ENDED:
							break;
						default:
							result = false;
							break;
					}
					return result;
				}
			});
		}
	}
}
