/*
 * Keeps a line-based text log for one named source, stored in an app-private file named from the
 * md5 of GatewayManager.UID and the name. Callers pass events or raw strings to the
 * writeToLogsAndStorageToFile overloads, and these funnel into the private timestamp filter and
 * then the string writer. getLogs rereads the file on every call, newest line first. The
 * registered LoggerListView is refreshed after each write, and a registered title view shows the
 * sensor value and unit. A persisted high-water timestamp keeps older events out of the log after
 * clear.
 */
package com.ralmevex.me.define;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.ralmevex.me.home.automation.pad.GatewayManager;
import com.ralmevex.me.home.automation.pad.LocalStorageManager;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.view.LoggerListView;
import com.tutk.P2PCam264.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;

public class EventLogger {
	private Context ctx;
	private String name;

	private LinkedList<String> logs;

	private LoggerListView mListView;
	private TextView mTitleView;
	private long mMaxTimeStamp;
	private String mFileName;


	public EventLogger(Context ctx, String name) {
		this.ctx = ctx;
		this.name = name;
		mFileName = Utils.md5(GatewayManager.UID + "_" +name);		
		// Loads the timestamp that clear() saved for this file, so events at or before it are
		// ignored after a restart.
		mMaxTimeStamp = LocalStorageManager.getLogSequence(ctx,mFileName);
		
	}

	/**
	 * Lines are inserted at index 0, so a file appended oldest-to-newest comes back newest first.
	 */
	private LinkedList<String> getLogsFromFile(String filename) {
		LinkedList<String> logs = new LinkedList<String>();
		try {
			FileInputStream fstream = ctx.openFileInput(filename);
			DataInputStream in = new DataInputStream(fstream);
			BufferedReader buffer = new BufferedReader(
					new InputStreamReader(in));
			String line;

			while ((line = buffer.readLine()) != null) {
				logs.add(0, line);
			}
			in.close();
			fstream.close();
		} catch (IOException e) {
			// Opening the file for append creates it if it is absent; any lines read before the
			// failure are still returned.
			try {
				FileOutputStream fstream = ctx.openFileOutput(filename,
						Activity.MODE_APPEND);
				fstream.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
		return logs;
	}

	public void clear(){
		ctx.deleteFile(mFileName);
		// Saving the high-water mark means events the user has cleared are not logged again when
		// they are redelivered.
		LocalStorageManager.setLogSequence(ctx,mFileName,mMaxTimeStamp);//store the latest time stamp of current log file
	}

	public String getName() {
		return name;
	}

	public void writeToLogsAndStorageToFile(Event event, String info,Sensor sensor) {
		if (mTitleView != null) {
			mTitleView.setText(Sensor.getValue(sensor) + Sensor.getUnit(sensor));
		}
		writeToLogsAndStorageToFile(event, info);
	}
	
	public void writeToLogsAndStorageToFile(long timestamp,String info,Sensor sensor) {
		writeToLogsAndStorageToFile(timestamp, info);
	}
	public void writeToLogsAndStorageToFile(Event event, String info) {
		writeToLogsAndStorageToFile(event.getTime(), info);
	}
	private void writeToLogsAndStorageToFile(final long timeStamp,final String info) {
		// These three messages skip the timestamp and duplicate checks; they are written after a
		// 5-second delay, and only while MainActivity.gFirstGetEvent is false, otherwise they are
		// dropped.
		if (info.equals("Low Battery") || info.equals("Battery Change") || info.equals("CO2 Alarm")){
			if(!MainActivity.gFirstGetEvent){
				CountDownTimer timer = new CountDownTimer(5000,1000) {
					@Override
					public void onTick(long millisUntilFinished) {}
					@Override
					public void onFinish() {
						writeToLogsAndStorageToFile(Event.getDate(timeStamp) + " " + info);
					}
				};
				timer.start();				
			}
		}else if(timeStamp > mMaxTimeStamp || timeStamp >= System.currentTimeMillis()){ // just get latest or future event.
			// The mark is raised even when the line turns out to be a duplicate.
			mMaxTimeStamp = timeStamp;
			if(!isAlreadyInLogs(timeStamp)){
				writeToLogsAndStorageToFile(Event.getDate(timeStamp) + " " + info);				
			}else if(mListView != null){ // another sensor of this channel wrote the shared file first
				mListView.updateLogger(this);
			}
		}
	}
	
	/**
	 * Rereads the whole file and compares each line's first 19 characters with Event.getDate of
	 * the timestamp; lines of 18 characters or fewer are skipped.
	 */
	private  boolean isAlreadyInLogs(long timestamp){
		boolean isExisted = false;
		logs = getLogs();
		String date = Event.getDate(timestamp);
		for(String log:logs){
			if(log.length() > 18){ // each line starts with a 19-character date
				String time = log.substring(0, 19);
				if(date.equals(time)){
					isExisted = true;
					break;
				}
			}
		}
		return isExisted;
	}

	public void writeToLogsAndStorageToFile(String info) {
		try {
			// The newline keeps one entry per line, which getLogsFromFile relies on.
			String data = info + "\n";
			FileOutputStream fstream;
			fstream = ctx.openFileOutput(mFileName,
					Activity.MODE_APPEND);
			fstream.write(data.getBytes());
			fstream.close();
			logs.add(0, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The view is refreshed even when the file write failed.
		if (mListView != null)
			mListView.updateLogger(this);
		
	}

	public LinkedList<String> getLogs() {
		return getLogsFromFile(mFileName);
	}

	public void registerView(LoggerListView view) {
		this.mListView = view;
	}

	public void registerTitleView(TextView view) {
		this.mTitleView = view;
	}
}
