/*
 * Lets the user pick one of six siren tones and sound or silence it, for a device siren or the
 * built-in one. The six image views share an index with two drawable tables, white for idle and
 * red for the chosen tone, and currentSiren remembers the chosen index or -1 for none. Tapping a
 * tone resets every image, highlights that tone and sends index + 1; tapping the mute text sends 0
 * and clears the highlight. For an InnerSiren channel, commands go through SendInnerSirenAlarm,
 * and the log list, title click and header buttons are hidden or disabled.
 */
package com.ralmevex.me.sensor;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmevex.me.define.EventLogger;
import com.ralmevex.me.define.Sensor;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;
import com.ralmevex.me.view.LoggerListView;

public class SirenSensorFragment extends BasicSensorFragment {
    public static final int SIREN_VALUE_OFF = 0;
    private final int SIZE = 6;
    /**
     * Index i of sirenImgs, DRAWABLE_ID, DRAWABLE_P_ID and RES_ID all describe the same tone, so
     * the four arrays must keep SIZE entries in the same order.
     */
    private ImageView sirenImgs[] = new ImageView[SIZE];
    private final int[] DRAWABLE_ID = {
            R.drawable.ic_siren_1_white, R.drawable.ic_siren_2_white, R.drawable.ic_siren_3_white,
            R.drawable.ic_siren_4_white, R.drawable.ic_siren_5_white, R.drawable.ic_siren_6_white
    };
    private final int[] DRAWABLE_P_ID = {
            R.drawable.ic_siren_1_red, R.drawable.ic_siren_2_red, R.drawable.ic_siren_3_red,
            R.drawable.ic_siren_4_red, R.drawable.ic_siren_5_red, R.drawable.ic_siren_6_red
    };
    private final int[] RES_ID = {
            R.id.imageView2, R.id.imageView3, R.id.imageView4,
            R.id.imageView5, R.id.imageView6, R.id.imageView7
    };
    private LoggerListView listView;
    private TextView muteText;
    /**
     * -1 when no tone is highlighted, otherwise 0 to 5.
     */
    private int currentSiren = -1;
    private ImageView getswitch;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_siren, null);
        for (int i = 0; i < SIZE; i++) {
            sirenImgs[i] = (ImageView) view.findViewById(RES_ID[i]);
        }
        muteText = (TextView) view.findViewById(R.id.textView1);
        listView = (LoggerListView) view.findViewById(R.id.listView1);        
        getswitch = (ImageView) view.findViewById(R.id.get_switch);    
        
        // One repeat makes the refresh icon turn twice, two seconds each.
        RotateAnimation am=new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,  RotateAnimation.RELATIVE_TO_SELF, 0.5f);  
        am.setDuration(2000);//设置动画持续时间最小单位为ms  
        am.setRepeatCount(1);//设置重复次数  
        getswitch.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			getswitch.startAnimation(am);
    			int uid=getSensor().getDevice().uid;
                NetworkManager.GetSwitch(uid);	
     		}
    	});
   
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        for (int i = 0; i < SIZE; i++) {
            final int position = i;
            sirenImgs[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Clearing every highlight first keeps at most one tone red.
                    resetAll();
                    sirenImgs[position].setImageDrawable(getActivity().getResources().getDrawable(DRAWABLE_P_ID[position]));
                    currentSiren = position;
                    startAlert();
                }
            });
        }
        muteText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                stopAlert();
                // The stop command is sent even when nothing is highlighted; this guard only
                // protects the array lookup.
                if (currentSiren != -1) {
                    sirenImgs[currentSiren].setImageDrawable(getActivity().getResources().getDrawable(DRAWABLE_ID[currentSiren]));
                    currentSiren = -1;
                }
            }
        });

        EventLogger logger = getSensor().getLogger();
        logger.registerView(listView);
        listView.updateLogger(logger);
        // For the built-in siren the log list is hidden, and the title gets a click listener that
        // does nothing, replacing any earlier one.
        if (getSensor().getChannel().functype == Sensor.InnerSiren) {
       	 listView.setVisibility(View.GONE);
         titleText.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
          }
      });      }  
    }

    private void resetAll() {
        for (int i = 0; i < SIZE; i++) {
            sirenImgs[i].setImageResource(DRAWABLE_ID[i]);
        }
    }

    public void startAlert() {
    	// Tones are sent as 1 to 6, leaving 0 (SIREN_VALUE_OFF) for stop. For example, the third
    	// image, at position 2, sends 3.
    	int value = currentSiren + 1;
    	if(getSensor().getChannel().functype!=Sensor.InnerSiren)
    		 NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), value, "Alaming");
    	else{
    	
            NetworkManager.SendInnerSirenAlarm(value);   		
    	}
       
    }

    public void stopAlert() {
        int value = SIREN_VALUE_OFF;
        if(getSensor().getChannel().functype!=Sensor.InnerSiren) 
        	 NetworkManager.sendCommandToDevice(getActivity(), getSensor().getDevice(), getSensor().getChannel(), value, "Stop Alaming");
        else{
        	 NetworkManager.SendInnerSirenAlarm(value);  
        }       
    }

    @Override
    public ImageView getClearButton() {
        ImageView btnClear = new ImageView(getActivity());
        btnClear.setImageResource(R.drawable.ic_clear);
        Resources r = getResources();
        // Converts 45 dp and 20 dp to pixels for this screen; at density 2.0 that gives 90 px and
        // 40 px.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
        // The clear button builds LinearLayout params with only an end margin, unlike the
        // FrameLayout params of the other two buttons.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px, px);
        params.setMargins(0, 0, margin, 0);
        params.gravity = Gravity.END;
        btnClear.setLayoutParams(params);
        btnClear.setId(R.id.clearbutton);
        // The built-in siren hides this button but it is still returned, so callers get a view in
        // every case.
        if (getSensor().getChannel().functype == Sensor.InnerSiren) {   
        	btnClear.setVisibility(View.GONE);
        	}
        return btnClear;
    }

    @Override
    public ImageView getSettingButton() {
        ImageView btnSetting = new ImageView(getActivity());
        btnSetting.setImageResource(R.drawable.ic_setting_white);
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px, px);
        // The setting button sits at the top-right, 20 dp from the top and end edges; the remove
        // button mirrors it at the top-left.
        params.setMargins(0, margin, margin, 0);
        params.gravity = Gravity.END;
        btnSetting.setLayoutParams(params);
        btnSetting.setId(R.id.settingbutton);
        if (getSensor().getChannel().functype == Sensor.InnerSiren) {   
        	btnSetting.setVisibility(View.GONE);
        	}
        return btnSetting;
    }

    @Override
    public ImageView getRemoveButton() {
        ImageView btnRemove = new ImageView(getActivity());
        btnRemove.setImageResource(R.drawable.ic_close);
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, r.getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r.getDisplayMetrics());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px, px);
        params.setMargins(margin, margin, 0, 0);
        params.gravity = Gravity.LEFT;
        btnRemove.setLayoutParams(params);
        btnRemove.setId(R.id.removebutton);
        if (getSensor().getChannel().functype == Sensor.InnerSiren) {   
        	btnRemove.setVisibility(View.GONE);
        	}
        return btnRemove;
    }
}
