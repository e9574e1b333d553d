package com.zalrebex.zangi.extended.dragview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * The container that items are dropped on, holding the list they land in.
 */
public class LinearLayoutListView extends LinearLayout {
    /**
     * Null until setListView is called, because neither constructor sets it; callers of
     * getListView must allow for that.
     */
    private ListView listView;

    public LinearLayoutListView(Context context) {
        super(context);
    }

    public LinearLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView getListView() {
        return listView;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }
}
