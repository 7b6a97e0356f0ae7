package net.fenbero.app.adapter;

import android.widget.BaseAdapter;

/**
 * Common root of the app's list adapters.
 */
public abstract class DDBaseAdapter extends BaseAdapter {
}
