package com.ralmevex.me.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralmevex.me.define.EventLogger;

/**
 * The event log list of a sensor screen, newest line first.
 */
public class LoggerListView extends ListView {
    private EventLogger mLogger;
    private ArrayAdapter<String> mAdapter;

    public LoggerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Empty until a logger is bound.
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        setAdapter(mAdapter);
    }

    /** Binds the list to this logger, which then refreshes it after each write. */
    public void updateLogger(EventLogger logger) {
        mLogger = logger;
        // The logger keeps this view to refresh it.
        logger.registerView(this);
        updateLogger();
    }

    public void updateLogger() {
        // Cleared first so a refresh does not repeat lines; with no logger the list stays empty.
        mAdapter.clear();
        if (mLogger != null)
            mAdapter.addAll(mLogger.getLogs());
    }

    /** Empties the bound logger's file. */
    public void clear() {
        if (mLogger != null)
            mLogger.clear();
    }
}
