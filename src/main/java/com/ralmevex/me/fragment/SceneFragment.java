/*
 * Builds the scene home page: a grid of scenes, an alarm toggle, a button that opens the
 * consumption page, and a camera area whose background image the user can replace. Much of its
 * state is static and shared with other classes: the scene list, alarmInfo, the camera pager and
 * layout, and the title of the last scene started. Tapping a scene sends a doscene request to the
 * gateway in a background task unless MainActivity.gSceneDoFlag is nonzero. A chosen image is
 * shown at once and its path saved under a per-user key, so onCreateView can restore it on the
 * next visit.
 */
package com.ralmevex.me.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kbeanie.imagechooser.api.ChosenImage;
import com.kbeanie.imagechooser.api.ImageChooserManager;
import com.ralmevex.me.define.AlarmInfo;
import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.define.SceneInfo;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.home.automation.pad.WebActivity;
import com.ralmevex.me.util.Util;
import com.ralmevex.me.view.CameraViewPager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class SceneFragment extends BaseFragment {

    /**
     * Set in onCreateView, so initCameraPager and updateCameraPager work only after the view has
     * been created.
     */
    public static CameraViewPager mCameraPager;
    public static ImageView mConsumption;
    private View mToggle;
    private ImageView mLock;
    /**
     * Shared alarm state: enabled 1 means armed, and the toggle and updateAlarmUI both read it.
     */
    public static AlarmInfo alarmInfo = new AlarmInfo();

    public static LinkedList<SceneInfo> getSceneInfos() {
        return sceneInfos;
    }

    /**
     * Replaced each time an item is picked in the image dialog, so it holds the chooser most
     * recently started.
     */
    public static ImageChooserManager imageChooserManager;
    /**
     * Static so that the static ImageChooserListener can set the background after a pick, without
     * a fragment reference.
     */
    public static FrameLayout cameraViewLayout;
    /**
     * Set to true only by initCameraPager and never reset here.
     */
    public boolean mIsCameraInitialized;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NetworkManager.CheckConsumption(getActivity());

        View view = inflater.inflate(R.layout.fragment_scene, container, false);
        // Besides wiring the grid, this stores mGridAdapter, mToggle, mLock and mConsumption,
        // which the later methods dereference.
        initializeSceneFirstPageView(view, sceneInfos);

        mCameraPager = (CameraViewPager) view.findViewById(R.id.cameraViewPager);
        cameraViewLayout = (FrameLayout) view.findViewById(R.id.cameraViewLayout);
        // The key is "SCENE_URI" plus the user id, so each user keeps their own background;
        // onImageChosen writes under the same key.
        File imgFile = new File(LocalStorageManager.getImageUri(getActivity(), "SCENE_URI" + MainActivity.mUID));
        // If nothing exists at the saved path, the layout keeps its default background.
        if (imgFile.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            Drawable drawable = new BitmapDrawable(getResources(), bitmap);
            cameraViewLayout.setBackground(drawable);
        }
        cameraViewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 弹出Dialog

                final ArrayList<String> stringArrayList = new ArrayList<>();
                // The order matters: index 0 is the library and index 1 is the camera, which
                // matches the cases of the which switch below.
                stringArrayList.add(getActivity().getString(R.string.dialog_list_item_from_library));
                stringArrayList.add(getActivity().getString(R.string.dialog_list_item_from_camera));
                String[] items = stringArrayList.toArray(new String[stringArrayList.size()]);
                AlertDialog.Builder imagePickDialog = new AlertDialog.Builder(getActivity());
                imagePickDialog.setTitle(R.string.dialog_tittle_change_image);
                imagePickDialog.setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainActivity) getActivity()).mShouldFinish = false;
                                MainActivity.gChangeIPCamImage = true;
                                // One listener serves both sources; it keeps this activity and
                                // posts its view work to that activity's UI thread.
                                ImageChooserListener lis = new ImageChooserListener(getActivity());
                                switch (which) {
                                    case 0:
                                        try {
                                            // pick from library
                                            imageChooserManager = new ImageChooserManager(getActivity(), 291);
                                            imageChooserManager.setImageChooserListener(lis);
                                            imageChooserManager.choose();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    case 1:
                                        try {
                                            // capture with camera
                                            imageChooserManager = new ImageChooserManager(getActivity(), 294);
                                            imageChooserManager.setImageChooserListener(lis);
                                            imageChooserManager.choose();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                }

                            }
                        });
                imagePickDialog.show();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * The lock icon and the toggle background always follow the same flag, so the two never
     * disagree.
     */
    public void updateAlarmUI(boolean enabled) {
        mLock.setImageResource(enabled ? R.drawable.ic_scenehomepage_alarm_lock : R.drawable.ic_scenehomepage_alarm_unlock);
        mToggle.setBackgroundResource(enabled ? R.drawable.bg_alarm_on : R.drawable.bg_alarm_off);
    }

    public void updateCameraPager(LinkedList<CameraDevice> cameraDevices) {
        mCameraPager.updateCamera(cameraDevices);
    }

    /**
     * Passes the host activity to the pager, then marks the camera as initialized.
     */
    public void initCameraPager(LinkedList<CameraDevice> cameraDevices) {
        mCameraPager.initCamera(this.getActivity(), cameraDevices);
        mIsCameraInitialized = true;
    }

    public static LinkedList<SceneInfo> sceneInfos = new LinkedList<>();
    private FirstPageGridViewAdapter mGridAdapter;

    public void updateSceneInfos(LinkedList<SceneInfo> sceneInfos) {
        // This writes the static sceneInfos shared by every instance, not a per-fragment copy.
        // getSceneInfos and the click handlers read the same list.
        this.sceneInfos = sceneInfos;
        // update swaps the adapter's list and tells the grid, so it shows the new scenes.
        updateSceneAdapter();
        Log.e("ice", "scene updated");
    }

    /**
     * Needs the mGridAdapter from initializeSceneFirstPageView, and pushes the current static list
     * into it.
     */
    public void updateSceneAdapter() {
        mGridAdapter.update(sceneInfos);
    }

    /**
     * Builds a new adapter and re-attaches the toggle and consumption listeners on the current
     * view; getView() is null if the fragment's view does not exist.
     */
    public void updateSceneFragment() {
        initializeSceneFirstPageView(this.getView(), sceneInfos);
    }

    /**
     * The sceneInfos parameter hides the static field, and the new adapter keeps the reference it
     * is given.
     */
    private void initializeSceneFirstPageView(View view, LinkedList<SceneInfo> sceneInfos) {
        GridView gridview = (GridView) view.findViewById(R.id.gridview);
        mGridAdapter = new FirstPageGridViewAdapter(sceneInfos);
        gridview.setAdapter(mGridAdapter);

        mToggle = view.findViewById(R.id.alarm_toggle);
        mLock = (ImageView) view.findViewById(R.id.ic_lock);


        mConsumption = (ImageView) view.findViewById(R.id.ic_consumption);
        // Any stored value other than 1 is shown as unlocked.
        updateAlarmUI(alarmInfo.enabled == 1);

        mToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips 1 to 0 and any other value to 1.
                alarmInfo.enabled = (alarmInfo.enabled == 1 ? 0 : 1);
                // Alarm info that has no siren type gets defaults before it is sent. For example,
                // enabled 0 and siren_type 0 become enabled 1, siren_type 1, trigger_duration 0
                // and duration 5.
                if (alarmInfo.siren_type == 0) {
                    alarmInfo.siren_type = 1;
                    alarmInfo.trigger_duration = 0;
                    alarmInfo.duration = 5;
                }
                mLock.setImageResource(alarmInfo.enabled == 0 ? R.drawable.ic_scenehomepage_alarm_unlock : R.drawable.ic_scenehomepage_alarm_lock);
                mToggle.setBackgroundResource(alarmInfo.enabled == 0 ? R.drawable.bg_alarm_off : R.drawable.bg_alarm_on);
                // A gateway whose gCompareVer is at or above verBlock receives only the alarm info
                // through sendAlarmInfo; otherwise sendNewInfosToServer is used.
                if (MainActivity.gCompareVer >= MainActivity.verBlock)
                    NetworkManager.sendAlarmInfo(getActivity());
                else
                    NetworkManager.sendNewInfosToServer(getActivity());
            }
        });

        mConsumption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The web fragment is added over container rather than replacing it, and the "web"
                // back stack entry lets Back remove it and show the scene page again. The URL uses
                // the current NetworkManager.ip.
                getActivity().getFragmentManager().beginTransaction()
                        .addToBackStack("web")
                        .add(R.id.container,
                                WebActivity.newInstance("http://" + NetworkManager.ip + "/consumption.htm"), "web")
                        .commit();
            }
        });
    }

    class FirstPageGridViewAdapter extends BaseAdapter {
        /**
         * This is the adapter's own reference, and update swaps it for a new list.
         */
        private LinkedList<SceneInfo> sceneInfos;
        public FirstPageGridViewAdapter(LinkedList<SceneInfo> sceneInfos) {
            this.sceneInfos = sceneInfos;
        }

        @Override
        public int getCount() {
            return sceneInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return sceneInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids do not stay with a scene when the list
            // changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call and convertView is not reused, so no state from
            // an earlier cell carries over.
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_scene_first_icon, parent, false);
            ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
            TextView name = (TextView) view.findViewById(R.id.textView1);
            name.setText(sceneInfos.get(position).title);
            icon.setImageResource(Util.getIconResId( getActivity(), sceneInfos.get(position).iconName));
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A scene with no sensor components is not sent to the gateway; a toast tells
                    // the user instead.
                    if (SceneFragment.sceneInfos.get(position).sensorComps.size() == 0) {
                        Toast.makeText(getActivity(), R.string.toast_no_device_in_scene, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // While gSceneDoFlag is 0 the scene starts. Its title and view are stored in
                    // the statics first, so a later busy toast can name this scene.
                    if (MainActivity.gSceneDoFlag == 0) {
                        gDoSceneTitle = sceneInfos.get(position).title;
                        gDoSceneView = v;
                        new StartPlaySensorTask().execute(sceneInfos.get(position));
                    } else {
                        // The background step does nothing; onPostExecute then shows a toast on
                        // the UI thread naming gDoSceneTitle, the last scene started from this
                        // grid.
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                Toast.makeText(getActivity(),
                                        "Scene " + gDoSceneTitle + " is Doing Now", Toast.LENGTH_SHORT).show();
                            }
                        }.execute();
                    }
                }

            });
            return view;
        }
        /**
         * Both the list swap and notifyDataSetChanged are needed: the grid re-reads getCount and
         * getView from the new list.
         */
        public void update(LinkedList<SceneInfo> sceneInfos) {
            this.sceneInfos = sceneInfos;
            notifyDataSetChanged();
        }
    }

    public static View gDoSceneView;
    /**
     * Starts empty, so a busy toast shown before any scene has started from here names no scene.
     */
    public static String gDoSceneTitle = "";

    /**
     * Sends one doscene GET to the gateway. The result is null on success or the exception text on
     * an IOException, and onPostExecute treats any non-null value as a failure.
     */
    class StartPlaySensorTask extends AsyncTask<SceneInfo, Void, String> {
        private SceneInfo sceneInfo;
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(SceneInfo... params) {
            sceneInfo = params[0];
            String url = "http://" + NetworkManager.ip + "/" + "network.cgi";
            try {
                // The title is encoded into the query parameter; for example "Movie Night" becomes
                // network.cgi?doscene=Movie%20Night.
                String tempUrl = url + "?doscene=" + Uri.encode(sceneInfo.title, "UTF-8");
                Log.d("url", tempUrl);
                DefaultHttpClient client = NetworkManager.getDefaultHttpClient();
                HttpGet httpGet = new HttpGet(tempUrl);
                HttpResponse response = client.execute(httpGet);
                // The response body is read but not kept. A failed request returns its error,
                // which onPostExecute reports.
                EntityUtils.toString(response.getEntity(), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // isAdded guards the toast because the fragment may have been detached when the
            // request ends, and getActivity would then be null.
            if (s != null && isAdded())
                Toast.makeText(getActivity(), R.string.toast_error_connect_gateway, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Callbacks for sensor detail updates, the scene home page image and adding or removing a
     * scene's sensor items in a RoomFragment grid.
     */
    public interface CallbackListener {
        void updateSensorInfoInOneSensorFragment(String ipAddress, Sensor sensor);
        void setSceneHomepage(ImageView imageView);
        boolean addSensorItem(RoomFragment.MyGridViewAdapter adapter, SceneInfo sceneInfo);
        void removeSensorItem(RoomFragment.MyGridViewAdapter adapter, SceneInfo sceneInfo, int position);
    }

    //camera image chooser
    static class ImageChooserListener implements com.kbeanie.imagechooser.api.ImageChooserListener {
        /**
         * The constructor casts the Context to Activity, so a Context that is not an Activity
         * throws a ClassCastException.
         */
        private Activity mContext;

        ImageChooserListener(Context context) {
            mContext = (Activity) context;
        }

        @Override
        public void onImageChosen(final ChosenImage chosenImage) {
            // Touching views needs the UI thread, so the work is posted through runOnUiThread on
            // the stored activity.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (chosenImage != null) {
                        // The background comes from the chooser's thumbnail file, not from the
                        // full-size image.
                        File imgFile = new  File(chosenImage.getFileThumbnail());
                        if(imgFile.exists()){
                            Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                            // The path is saved only after the image has been shown and only if
                            // the file exists; onCreateView reads the same key to restore it.
                            cameraViewLayout.setBackground(drawable);

                            //The Scene Image URI
                            LocalStorageManager.setImageUri(mContext, "SCENE_URI" + MainActivity.mUID, imgFile.toString());
                        }
                    }
                }
            });
        }

        @Override
        public void onError(String s) {
            // Chooser errors are only logged, and the current background stays.
            Log.d("kukuri","imageChooserManager error: " + s);
        }
    }
}
