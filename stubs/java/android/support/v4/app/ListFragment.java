// Stand-in for support-v4's android.support.v4.app.ListFragment. The r7 class lacks
// onViewStateRestored(Bundle), which the project's settings ListFragment overrides, so this class
// takes its place: a Fragment showing a ListView, with the list members the project uses and
// onViewStateRestored, called (as later support libraries do) once the activity is created and the
// view's saved state has been restored.
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class ListFragment extends Fragment {
    private ListAdapter mAdapter;
    private ListView mList;

    private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            onListItemClick((ListView)parent, v, position, id);
        }
    };

    public ListFragment() {
    }

    /** A ListView (id android.R.id.list) filling the fragment. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike support-v4's ListFragment, whose view wraps the list with a progress indicator
        // and an empty-text view, this stub's view is the bare ListView.
        ListView list = new ListView(getActivity());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ensureList();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // r7 restores the view hierarchy state after onActivityCreated; do it now (a second
        // call is a no-op) so onViewStateRestored sees the restored views.
        if (getView() != null) {
            restoreViewState();
            onViewStateRestored(savedInstanceState);
        }
    }

    /**
     * Called when the saved state of the view hierarchy has been restored (savedInstanceState is
     * null on a fresh start).
     */
    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    /** Called when an item of the list is clicked. */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public ListView getListView() {
        ensureList();
        return mList;
    }

    private void ensureList() {
        if (mList != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        mList = root instanceof ListView ? (ListView)root : root.findViewById(android.R.id.list);
        if (mList == null) {
            throw new RuntimeException("Your content must have a ListView whose id attribute is 'android.R.id.list'");
        }
        mList.setOnItemClickListener(mOnClickListener);
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
    }
}
