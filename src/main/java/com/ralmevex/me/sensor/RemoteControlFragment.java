/*
 * Shows a remote-control panel for one sensor's device and channel and turns each key press into a
 * network command through NetworkManager. A normal press sends the key's RemoteKey code and dims
 * the key for a moment. After the learn button arms the one-shot learnflag, the next key sends a
 * LEARN_KEY request instead, blinks, and opens a 20-second window that polls the device's learn
 * status and clears the blinking when it ends. The views, the learn flag, the key being learned
 * and the shared timer are static, so the static helpers act on the views of the most recently
 * created panel without needing the fragment instance. The six IR labels choose the output port
 * and highlight the one that was picked.
 */
package com.ralmevex.me.sensor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmevex.me.define.RemoteKey;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.util.ArrayList;

public class RemoteControlFragment extends BasicSensorFragment {

    /**
     * Set by the learn button and reset by every key press in both branches, so learn mode covers
     * only the next key pressed.
     */
    public static boolean learnflag = false;
    /**
     * Starts as a short no-op timer so that CountTime, onDestroy and the learn button can always
     * call cancel() on it; CountTime replaces it with the real 20 s window, and because it is
     * static only one window runs at a time.
     */
    public static CountDownTimer time = new CountDownTimer(100, 100) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {

        }
    };
    /**
     * Rebound to the newly inflated views on each onCreateView. gLearningImagebutton records the
     * key whose learn request is pending until ChangeBlueIcon consumes it and sets it back to
     * null.
     */
    public static ImageButton minus, power, plus, left, right, ok, rewind, play, stop, pause, fast_forward, gLearningImagebutton;
    /**
     * gLearningbutton plays the same role as gLearningImagebutton, but for the HDMI buttons.
     */
    public static Button learn, HDMI1, HDMI2, HDMI3, HDMI4, gLearningbutton;
    /**
     * IR port selectors; SetIrColor keeps exactly one of them highlighted when given a value from
     * 1 to 6.
     */
    public static TextView IR1, IR2, IR3, IR4, IR5, IR6;
    /**
     * Every key of the current screen that can blink while learning; onCreateView refills them.
     * ClearAllAnimation walks these lists to stop the blinking.
     */
    public static ArrayList<ImageButton> gImagebuttonobject = new ArrayList<ImageButton>();
    /**
     * The HDMI counterpart of gImagebuttonobject, also cleared and refilled in onCreateView and
     * walked by ClearAllAnimation.
     */
    public static ArrayList<Button> gButtonobject = new ArrayList<Button>();
    /**
     * The fade-in and fade-out halves of the learn blink. Animation chains them into an endless
     * loop, and onCreateView sets each to 500 ms, so one full pulse takes about 1 s.
     */
    AlphaAnimation animation1 = new AlphaAnimation(0.1f, 1.0f);
    AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.1f);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tells NetworkManager which device uid and channel chid the panel drives before any
        // listener can send a key.
        NetworkManager.SetRemotePanel(getActivity(), getSensor().getDevice().uid, getSensor().getChannel().chid);

        // Inflated with a null parent; the caller attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_remotecontrol, null);
        minus = (ImageButton) view.findViewById(R.id.minus);
        power = (ImageButton) view.findViewById(R.id.power);
        plus = (ImageButton) view.findViewById(R.id.plus);
        left = (ImageButton) view.findViewById(R.id.left);
        right = (ImageButton) view.findViewById(R.id.right);
        ok = (ImageButton) view.findViewById(R.id.ok);
        rewind = (ImageButton) view.findViewById(R.id.rewind);
        play = (ImageButton) view.findViewById(R.id.play);
        stop = (ImageButton) view.findViewById(R.id.stop);
        pause = (ImageButton) view.findViewById(R.id.pause);
        fast_forward = (ImageButton) view.findViewById(R.id.fast_forward);
        // Cleared first so the list holds only keys from this view, not stale ones from an earlier
        // onCreateView.
        gImagebuttonobject.clear();
        gImagebuttonobject.add(minus);
        gImagebuttonobject.add(power);
        gImagebuttonobject.add(plus);
        gImagebuttonobject.add(left);
        gImagebuttonobject.add(right);
        gImagebuttonobject.add(ok);
        gImagebuttonobject.add(rewind);
        gImagebuttonobject.add(play);
        gImagebuttonobject.add(stop);
        gImagebuttonobject.add(pause);
        gImagebuttonobject.add(fast_forward);
        learn = (Button) view.findViewById(R.id.learn);
        HDMI1 = (Button) view.findViewById(R.id.HDMI1);
        HDMI2 = (Button) view.findViewById(R.id.HDMI2);
        HDMI3 = (Button) view.findViewById(R.id.HDMI3);
        HDMI4 = (Button) view.findViewById(R.id.HDMI4);
        IR1 = (TextView) view.findViewById(R.id.IR1);
        IR2 = (TextView) view.findViewById(R.id.IR2);
        IR3 = (TextView) view.findViewById(R.id.IR3);
        IR4 = (TextView) view.findViewById(R.id.IR4);
        IR5 = (TextView) view.findViewById(R.id.IR5);
        IR6 = (TextView) view.findViewById(R.id.IR6);
        // Holds only the four HDMI buttons; the learn button is left out, so ClearAllAnimation
        // never touches it.
        gButtonobject.clear();
        gButtonobject.add(HDMI1);
        gButtonobject.add(HDMI2);
        gButtonobject.add(HDMI3);
        gButtonobject.add(HDMI4);
        // Set here rather than in the field initializers; both halves must have a duration before
        // Animation starts them.
        animation1.setDuration(500);
        animation2.setDuration(500);
        // Captured once for the normal-send path. The learn path re-reads getSensor().getDevice()
        // on each press.
        final int uid = getSensor().getDevice().uid;
        final int chid = getSensor().getChannel().chid;
        // Every IR label starts unhighlighted; none is shown as selected until the user taps one.
        IR1.setBackgroundColor(Color.WHITE);
        IR2.setBackgroundColor(Color.WHITE);
        IR3.setBackgroundColor(Color.WHITE);
        IR4.setBackgroundColor(Color.WHITE);
        IR5.setBackgroundColor(Color.WHITE);
        IR6.setBackgroundColor(Color.WHITE);

        // Each image key uses this pattern: act on ACTION_DOWN only, then either send a learn
        // request or send the key, and always disarm learn mode.
        power.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press edge counts, so a single tap sends one command however many MOVE
                // or UP events follow.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "power press");
                    // Learn branch: restore the learn button's colour, ask the device to learn
                    // this key's code, start the blink loop and the 20 s window, and remember the
                    // key for ChangeBlueIcon.
                    if (learnflag) {
                        learn.setTextColor(Color.WHITE);
                        NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.POWER, "Learn mode", "setconfig");
                        Animation(power, null);
                        // Called after Animation so the new window's onFinish clears this key's
                        // blinking; any earlier window is cancelled inside CountTime.
                        CountTime();
                        gLearningImagebutton = power;
                    } else {
                        // Normal branch: sends the key with the uid and chid captured at view
                        // creation, then dims the key for 100 ms as feedback.
                        NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.POWER, chid);
                        TwinklingIcon(power, null);
                    }
                    // Runs in both branches. Learn mode ends after one key, and a second learn
                    // needs another tap on the learn button.
                    learnflag = false;
                }
                // Returning false leaves the event to the button's own touch handling, so its
                // pressed state still works.
                return false;
            }
        });
        // Same pattern as power; OK maps to RemoteKey.ENTER.
        ok.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "ok press");
                    if (learnflag) {
                        learn.setTextColor(Color.WHITE);
                        NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.ENTER, "Learn mode", "setconfig");
                        Animation(ok, null);
                        CountTime();
                        gLearningImagebutton = ok;
                    } else {
                        NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.ENTER, chid);
                        TwinklingIcon(ok, null);
                    }
                    learnflag = false;
                }
                return false;
            }
        });
        // Same pattern as power; minus maps to RemoteKey.VOL_DOWN.
        minus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "down press");
                    if (learnflag) {
                        learn.setTextColor(Color.WHITE);
                        NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.VOL_DOWN, "Learn mode", "setconfig");
                        Animation(minus, null);
                        CountTime();
                        gLearningImagebutton = minus;
                    } else {
                        NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.VOL_DOWN, chid);
                        TwinklingIcon(minus, null);
                    }
                    learnflag = false;
                }
                return false;
            }
        });
        // Same pattern as power; plus maps to RemoteKey.VOL_UP.
        plus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "plus press");
                    if (learnflag) {
                        learn.setTextColor(Color.WHITE);
                        NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.VOL_UP, "Learn mode", "setconfig");
                        Animation(plus, null);
                        CountTime();
                        gLearningImagebutton = plus;
                    } else {
                        NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.VOL_UP, chid);
                        TwinklingIcon(plus, null);
                    }
                    learnflag = false;
                }
                return false;
            }
        });
        // Same pattern as power; left maps to RemoteKey.CH_DOWN.
        left.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "left press");
                    if (learnflag) {
                        learn.setTextColor(Color.WHITE);
                        NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.CH_DOWN, "Learn mode", "setconfig");
                        Animation(left, null);
                        CountTime();
                        gLearningImagebutton = left;
                    } else {

                        NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.CH_DOWN, chid);
                        TwinklingIcon(left, null);
                    }
                    learnflag = false;
                }
                return false;
            }
        });
        // Same pattern as power; right maps to RemoteKey.CH_UP.
        right.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "right press");
                    if (learnflag) {
                        learn.setTextColor(Color.WHITE);
                        NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.CH_UP, "Learn mode", "setconfig");
                        Animation(right, null);
                        CountTime();
                        gLearningImagebutton = right;
                    } else {
                        NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.CH_UP, chid);
                        TwinklingIcon(right, null);
                    }
                    learnflag = false;
                }
                return false;
            }
        });
        // Same pattern as power; rewind maps to RemoteKey.REW.
        rewind.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "rewind press");
                    if (learnflag) {
                        learn.setTextColor(Color.WHITE);
                        NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.REW, "Learn mode", "setconfig");
                        Animation(rewind, null);
                        CountTime();
                        gLearningImagebutton = rewind;
                    } else {
                        NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.REW, chid);
                        TwinklingIcon(rewind, null);
                    }
                    learnflag = false;
                }
                return false;
            }
        });
        // Same pattern as power; play maps to RemoteKey.PLAY.
        play.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "play press");
                    if (learnflag) {
                        learn.setTextColor(Color.WHITE);
                        NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.PLAY, "Learn mode", "setconfig");
                        Animation(play, null);
                        CountTime();
                        gLearningImagebutton = play;
                    } else {
                        NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.PLAY, chid);
                        TwinklingIcon(play, null);
                    }
                    learnflag = false;
                }
                return false;
            }
        });
        // Same pattern as power; stop maps to RemoteKey.STOP.
        stop.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "stop press");
                    if (learnflag) {
                        learn.setTextColor(Color.WHITE);
                        NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.STOP, "Learn mode", "setconfig");
                        Animation(stop, null);
                        CountTime();
                        gLearningImagebutton = stop;
                    } else {
                        NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.STOP, chid);
                        TwinklingIcon(stop, null);
                    }
                    learnflag = false;
                }
                return false;
            }
        });
        // Same pattern as power; pause maps to RemoteKey.PAUSE.
        pause.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "pause press");
                    if (learnflag) {
                        learn.setTextColor(Color.WHITE);
                        NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.PAUSE, "Learn mode", "setconfig");
                        Animation(pause, null);
                        CountTime();
                        gLearningImagebutton = pause;
                    } else {
                        NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.PAUSE, chid);
                        TwinklingIcon(pause, null);
                    }
                    learnflag = false;
                }
                return false;
            }
        });
        // Same pattern as power; fast forward maps to RemoteKey.FF.
        fast_forward.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.e("ice", "fast forward press");
                    if (learnflag) {
                        learn.setTextColor(Color.WHITE);
                        NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.FF, "Learn mode", "setconfig");
                        Animation(fast_forward, null);
                        CountTime();
                        gLearningImagebutton = fast_forward;
                    } else {
                        NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.FF, chid);
                        TwinklingIcon(fast_forward, null);
                    }
                    learnflag = false;
                }
                return false;
            }
        });
        // Toggles learn mode. Arming it only turns the text red and sets the flag; no request is
        // sent until a key is pressed.
        learn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("ice", "learn press");
                // Pressing learn while armed disarms it. It also cancels any running learn window
                // and stops all blinking, because the window's onFinish will no longer run to do
                // that.
                if (learnflag) {
                    learn.setTextColor(Color.WHITE);
                    learnflag = false;
                    time.cancel();
                    ClearAllAnimation();
                } else {
                    // The red text is the only visual sign that the next key will be learned;
                    // every key handler turns it back to white.
                    learn.setTextColor(Color.RED);
                    learnflag = true;
                }
            }
        });
        // The HDMI buttons follow the image-key pattern but use onClick, which fires on release,
        // and pass the button as the second argument to the helpers.
        HDMI1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("ice", "HDMI1 press");
                if (learnflag) {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.HDMI1, "Learn mode", "setconfig");
                    // Button is passed second with a null ImageButton, so Animation and
                    // TwinklingIcon act only on this button.
                    Animation(null, HDMI1);
                    CountTime();
                    // Stored in gLearningbutton rather than gLearningImagebutton, so
                    // ChangeBlueIcon swaps its background Drawable instead of an image resource.
                    gLearningbutton = HDMI1;
                } else {
                    NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.HDMI1, chid);
                    TwinklingIcon(null, HDMI1);
                }
                learnflag = false;
            }
        });
        HDMI2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("ice", "HDMI2 press");
                if (learnflag) {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.HDMI2, "Learn mode", "setconfig");
                    Animation(null, HDMI2);
                    CountTime();
                    gLearningbutton = HDMI2;
                } else {
                    NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.HDMI2, chid);
                    TwinklingIcon(null, HDMI2);
                }
                learnflag = false;
            }
        });
        HDMI3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("ice", "HDMI3 press");
                if (learnflag) {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.HDMI3, "Learn mode", "setconfig");
                    Animation(null, HDMI3);
                    CountTime();
                    gLearningbutton = HDMI3;
                } else {
                    NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.HDMI3, chid);
                    TwinklingIcon(null, HDMI3);
                }
                learnflag = false;
            }
        });
        HDMI4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.e("ice", "HDMI4 press");
                if (learnflag) {
                    learn.setTextColor(Color.WHITE);
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.LEARN_KEY, RemoteKey.HDMI4, "Learn mode", "setconfig");
                    Animation(null, HDMI4);
                    CountTime();
                    gLearningbutton = HDMI4;
                } else {
                    NetworkManager.SetRemoteControl(getActivity(), uid, RemoteKey.HDMI4, chid);
                    TwinklingIcon(null, HDMI4);
                }
                learnflag = false;
            }
        });

        // Each IR label sends its port number, 1 to 6, for the device and then highlights itself;
        // this works the same whether learn mode is armed or not.
        IR1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetworkManager.SetRemoteIRPort(getSensor().getDevice().uid, 1);
                SetIrColor(getActivity(), 1);
            }
        });
        IR2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetworkManager.SetRemoteIRPort(getSensor().getDevice().uid, 2);
                SetIrColor(getActivity(), 2);
            }
        });
        IR3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetworkManager.SetRemoteIRPort(getSensor().getDevice().uid, 3);
                SetIrColor(getActivity(), 3);
            }
        });
        IR4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetworkManager.SetRemoteIRPort(getSensor().getDevice().uid, 4);
                SetIrColor(getActivity(), 4);
            }
        });
        IR5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetworkManager.SetRemoteIRPort(getSensor().getDevice().uid, 5);
                SetIrColor(getActivity(), 5);
            }
        });
        IR6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NetworkManager.SetRemoteIRPort(getSensor().getDevice().uid, 6);
                SetIrColor(getActivity(), 6);
            }
        });

        // The listeners above capture this fragment, so they send through the fragment's current
        // sensor and activity when they fire.
        return view;
    }

    /** Ends a running learn window, whose ticks would otherwise poll for the detached fragment. */
    @Override
    public void onDestroy() {
        time.cancel();
        super.onDestroy();
    }

    /**
     * Hands back a new view that is already INVISIBLE, so wherever the returned view is placed, no
     * clear control appears for this panel.
     */
    @Override
    public ImageView getClearButton() {
        ImageView btnClear = new ImageView(getActivity());
        btnClear.setVisibility(View.INVISIBLE);
        return btnClear;
    }

    /**
     * Starts a 20 s learn window with 1 s ticks and replaces the shared timer, cancelling the one
     * before, so the learn button can cancel it. When the window ends, the blinking is cleared
     * even if no learn result arrived.
     */
    public void CountTime() {
        // Stops the previous window first, so a second learn press within 20 s restarts the
        // countdown instead of running two polling timers.
        time.cancel();
        // 20000 ms total with a 1000 ms interval gives about 19 ticks before onFinish.
        time = new CountDownTimer(20000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Poll the learn status about every five seconds
                long secondInCycle = (millisUntilFinished / 1000) % 5;
                // Remaining times come in just under whole seconds, for example 19 998 ms gives 19
                // and 14 990 ms gives 14; 19, 14, 9 and 4 each leave remainder 4, so the device is
                // polled about four times per window.
                if (secondInCycle == 4) {
                    Log.e("ice", "set & get");
                    // A set request is sent first and then a get request for RemoteKey.STATUS with
                    // value 0, so that each poll both writes and reads the learn status.
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.STATUS, 0, "Learn mode", "setconfig");
                    NetworkManager.SendConfigToDevice(getActivity(), getSensor().getDevice(), RemoteKey.STATUS, 0, "Learn mode", "getconfig");
                }
            }

            @Override
            public void onFinish() {
                // Clears every listed key, not only the one being learned, so any blinking left
                // from an earlier learn also stops here.
                ClearAllAnimation();
            }
        };
        time.start();
    }

    /**
     * Detaches the animation from each key and HDMI button collected by the latest onCreateView.
     * Once nothing is attached, the alternating listeners in Animation have no running animation
     * left to restart.
     */
    public static void ClearAllAnimation() {
        for (int i = 0; i < gImagebuttonobject.size(); i++) {
            gImagebuttonobject.get(i).setAnimation(null);
        }
        for (int i = 0; i < gButtonobject.size(); i++) {
            gButtonobject.get(i).setAnimation(null);
        }
    }

    /**
     * Either argument may be null, and both are handled independently. Each non-null view drops to
     * 30% opacity and a one-interval 100 ms timer restores full opacity, giving a short flash.
     */
    public static void TwinklingIcon(final ImageButton ibutton, final Button button) {
        if (ibutton != null) {
            ibutton.setAlpha(0.3f);
            // The interval equals the total time, so onTick does nothing useful and the timer just
            // serves as a 100 ms delayed callback on the thread that started it.
            new CountDownTimer(100, 100) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    ibutton.setAlpha(1f);
                }
            }.start();
        }
        if (button != null) {
            button.setAlpha(0.3f);
            new CountDownTimer(100, 100) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    button.setAlpha(1f);
                }
            }.start();
        }
    }

    /**
     * Marks the key whose learn request was pending. An image key shows its learn drawable for 3 s
     * and then returns to its normal drawable; an HDMI button takes icon1 for 3 s and then icon2.
     */
    public static void ChangeBlueIcon(Drawable icon1, Drawable icon2) {
        if (gLearningImagebutton != null) {
            if (gLearningImagebutton == power) {
                power.setImageResource(R.drawable.remote_control_power_learn);
                ChangeOriginalIconImage(power, R.drawable.remote_control_power);
                // Setting the field to null makes every later comparison false, so at most one
                // image key is changed per call. Calling again with nothing pending does nothing.
                gLearningImagebutton = null;
            }
            if (gLearningImagebutton == plus) {
                plus.setImageResource(R.drawable.remote_control_plus_learn);
                ChangeOriginalIconImage(plus, R.drawable.remote_control_plus);
                gLearningImagebutton = null;
            }
            if (gLearningImagebutton == ok) {
                ok.setImageResource(R.drawable.remote_control_ok_learn);
                ChangeOriginalIconImage(ok, R.drawable.remote_control_ok);
                gLearningImagebutton = null;
            }
            if (gLearningImagebutton == minus) {
                minus.setImageResource(R.drawable.remote_control_minus_learn);
                ChangeOriginalIconImage(minus, R.drawable.remote_control_minus);
                gLearningImagebutton = null;
            }
            if (gLearningImagebutton == left) {
                left.setImageResource(R.drawable.remote_control_left_learn);
                ChangeOriginalIconImage(left, R.drawable.remote_control_left);
                gLearningImagebutton = null;
            }
            if (gLearningImagebutton == right) {
                right.setImageResource(R.drawable.remote_control_right_learn);
                ChangeOriginalIconImage(right, R.drawable.remote_control_right);
                gLearningImagebutton = null;
            }
            if (gLearningImagebutton == rewind) {
                rewind.setImageResource(R.drawable.remote_control_rewind_learn);
                ChangeOriginalIconImage(rewind, R.drawable.remote_control_rewind);
                gLearningImagebutton = null;
            }
            if (gLearningImagebutton == play) {
                play.setImageResource(R.drawable.remote_control_play_learn);
                ChangeOriginalIconImage(play, R.drawable.remote_control_play);
                gLearningImagebutton = null;
            }
            if (gLearningImagebutton == stop) {
                stop.setImageResource(R.drawable.remote_control_stop_learn);
                ChangeOriginalIconImage(stop, R.drawable.remote_control_stop);
                gLearningImagebutton = null;
            }
            if (gLearningImagebutton == pause) {
                pause.setImageResource(R.drawable.remote_control_pause_learn);
                ChangeOriginalIconImage(pause, R.drawable.remote_control_pause);
                gLearningImagebutton = null;
            }
            if (gLearningImagebutton == fast_forward) {
                fast_forward.setImageResource(R.drawable.remote_control_fast_forward_learn);
                ChangeOriginalIconImage(fast_forward, R.drawable.remote_control_fast_forward);
                gLearningImagebutton = null;
            }
        }
        // Checked separately from the image keys, so one call can mark one image key and one HDMI
        // button if both were pending.
        if (gLearningbutton != null) {
            if (gLearningbutton == HDMI1) {
                // The Drawables come from the caller; this method holds no HDMI images of its own.
                HDMI1.setBackground(icon1);
                ChangeOriginalIcon(HDMI1, icon2);
                gLearningbutton = null;
            }
            if (gLearningbutton == HDMI2) {
                HDMI2.setBackground(icon1);
                ChangeOriginalIcon(HDMI2, icon2);
                gLearningbutton = null;
            }
            if (gLearningbutton == HDMI3) {
                HDMI3.setBackground(icon1);
                ChangeOriginalIcon(HDMI3, icon2);
                gLearningbutton = null;
            }
            if (gLearningbutton == HDMI4) {
                HDMI4.setBackground(icon1);
                ChangeOriginalIcon(HDMI4, icon2);
                gLearningbutton = null;
            }
        }
    }

    /**
     * Restores an image key's drawable after 3 s. Only onFinish does anything; the 100 ms ticks
     * are empty.
     */
    public static void ChangeOriginalIconImage(final ImageButton ibutton, final int id) {
        new CountDownTimer(3000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                ibutton.setImageResource(id);
            }
        }.start();
    }

    /**
     * Restores an HDMI button's background after 3 s, in the same way as ChangeOriginalIconImage.
     */
    public static void ChangeOriginalIcon(final Button button, final Drawable icon) {
        new CountDownTimer(3000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                button.setBackground(icon);
            }
        }.start();
    }

    /**
     * Loops a view between 10% and full opacity by having each half's end listener start the other
     * half. The loop runs until ClearAllAnimation detaches it.
     */
    public void Animation(final ImageButton ibutton, final Button button) {
        if (ibutton != null) {
            // animation1 and animation2 are single shared fields, so each call replaces both
            // listeners and the loop follows the view from the most recent call.
            animation1.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    ibutton.startAnimation(animation2);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            animation2.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    ibutton.startAnimation(animation1);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            // Starting with fade-in means the first half runs from 0.1 up to 1.0, then animation2
            // fades back down, and the cycle repeats every second.
            ibutton.startAnimation(animation1);
        }
        // Handled the same way as the image key, but for an HDMI button. If both arguments were
        // non-null, these listeners would replace the ones set just above.
        if (button != null) {
            animation1.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    button.startAnimation(animation2);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            animation2.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    button.startAnimation(animation1);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationStart(Animation animation) {
                }
            });
            button.startAnimation(animation1);
        }
    }

    /**
     * Whites out all six labels first and then colours the one matching val. For val 3, only IR3
     * ends up blue. Any value outside 1 to 6 leaves every label white.
     */
    public static void SetIrColor(Context ctx, int val) {
        // Resetting all six first ensures that only one highlight is ever visible, whatever label
        // was selected before.
        IR1.setBackgroundColor(Color.WHITE);
        IR2.setBackgroundColor(Color.WHITE);
        IR3.setBackgroundColor(Color.WHITE);
        IR4.setBackgroundColor(Color.WHITE);
        IR5.setBackgroundColor(Color.WHITE);
        IR6.setBackgroundColor(Color.WHITE);
        // The six checks are independent ifs rather than else-ifs. Since val matches at most one
        // of them, only one label is ever coloured.
        if (val == 1)
            IR1.setBackgroundColor(Color.argb(255, 58, 151, 253));
        if (val == 2)
            IR2.setBackgroundColor(Color.argb(255, 58, 151, 253));
        if (val == 3)
            IR3.setBackgroundColor(Color.argb(255, 58, 151, 253));
        if (val == 4)
            IR4.setBackgroundColor(Color.argb(255, 58, 151, 253));
        if (val == 5)
            IR5.setBackgroundColor(Color.argb(255, 58, 151, 253));
        if (val == 6)
            IR6.setBackgroundColor(Color.argb(255, 58, 151, 253));
    }
}
