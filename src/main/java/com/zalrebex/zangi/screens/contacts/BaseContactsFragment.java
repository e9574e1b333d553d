/*
 * Shows contacts in a ListFragment. onCreate builds the avatar loader, then calls setupAdapter,
 * which creates the ContactsAdapter once and starts a load chosen by groupMode. Each of the three
 * load methods clears the adapter's search key. It then runs a static AsyncTask on the
 * application's background executor; the task asks Engine's ContactManager for a list and passes
 * it to adapter.update on the main thread. The tasks hold the manager and adapter through
 * WeakReferences, and a result is dropped if the adapter is gone by then. Flinging pauses avatar
 * work, and a row tap outside selection mode stores the contact in ContactsManager and opens the
 * contact info screen.
 */
package com.zalrebex.zangi.screens.contacts;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;

import com.zalrebex.sociosnetwork.R;
import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.Engine;
import com.zalrebex.zangi.MainApplication;
import com.zalrebex.zangi.adapter.ContactsAdapter;
import com.zalrebex.zangi.core.api2.ContactManager;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.managers.ContactsManager;
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader;

import java.lang.ref.WeakReference;
import java.util.List;

public class BaseContactsFragment extends ListFragment {
    private static final String TAG = BaseContactsFragment.class.getSimpleName();
    /**
     * Null until setupAdapter runs. This null check makes setupAdapter run once and turns the load
     * methods into no-ops before then.
     */
    public ContactsAdapter adapter;
    /**
     * When true, row taps return before any contact state is stored or any screen opens.
     */
    private boolean inSelectionMode;
    /**
     * Read only by the base setupAdapter, so it must be set before onCreate, for example from a
     * constructor, to choose the first load.
     */
    private boolean groupMode = false;
    /**
     * Created in onCreate. The scroll listener and onPause both use it, and both run later in the
     * fragment lifecycle.
     */
    private ContactAvatarLoader avatarLoader;

    private ContactManager getContactsRepository() {
        return Engine.getInstance().getContactManager();
    }

    /**
     * Resolves the theme's listPreferredItemHeight and converts it to pixels with the default
     * display's metrics. It needs the fragment to be attached to an activity.
     */
    private int getListItemHeight() {
        TypedValue typedValue = new TypedValue();
        try {
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        } catch (Exception e) {
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // getDimension applies the unit and density, for example 64dp at density 2.0 gives 128.0.
        // The int cast then drops any fraction, so 48.75 becomes 48.
        return (int) typedValue.getDimension(displayMetrics);
    }

    public void setupAdapter() {
        if (adapter == null) {
            adapter = new ContactsAdapter(this, getActivity());
            setListAdapter(adapter);
            // Group mode loads through GroupContactsTask; otherwise AllContactsTask supplies the
            // list.
            if (groupMode) {
                loadGroupContacts();
            } else {
                loadAllContacts();
            }
        }
    }

    /**
     * Works on a local copy of adapter and returns without loading if setupAdapter has not created
     * it yet.
     */
    public void loadAllContacts() {
        ContactsAdapter contactsAdapter = adapter;
        if (contactsAdapter == null) {
            return;
        }
        contactsAdapter.setSearchKey("");
        // AllContactsTask calls the manager's getRegisteredContacts, which returns every
        // address-book contact with the registered ones marked; its getAllContacts returns the
        // registered ones only.
        new AllContactsTask(getContactsRepository(), adapter).executeOnExecutor(MainApplication.Companion.getBackgroundExecutor(), new Void[0]);
    }

    public void loadContacts() {
        ContactsAdapter contactsAdapter = adapter;
        if (contactsAdapter == null) {
            return;
        }
        contactsAdapter.setSearchKey("");
        // Runs on the executor MainApplication supplies instead of AsyncTask's default serial
        // executor; the empty Void array fills the varargs parameter.
        new ZangiContactsTask(getContactsRepository(), adapter).executeOnExecutor(MainApplication.Companion.getBackgroundExecutor(), new Void[0]);
    }

    public void loadGroupContacts() {
        ContactsAdapter contactsAdapter = adapter;
        if (contactsAdapter == null) {
            return;
        }
        contactsAdapter.setSearchKey("");
        new GroupContactsTask(getContactsRepository(), adapter).executeOnExecutor(MainApplication.Companion.getBackgroundExecutor(), new Void[0]);
    }

    /**
     * Has no effect on a load already started in onCreate; setupAdapter reads the flag only the
     * first time it builds the adapter.
     */
    public void setGroupMode(boolean z) {
        this.groupMode = z;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Attached here because getListView needs the fragment's view, which exists by
        // onActivityCreated.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // pause avatar loading while the list is flinging
                if (i == 2) {
                    // State 2 is AbsListView's fling state; idle (0) and touch scroll (1) take the
                    // else branch and resume avatar work.
                    BaseContactsFragment.this.avatarLoader.setPauseWork(true);
                } else {
                    BaseContactsFragment.this.avatarLoader.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i2, int i3) {
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        avatarLoader = new ContactAvatarLoader(getActivity(), R.drawable.chat_default_avatar);
        // Dispatches to a subclass override if there is one; ContactsListFragment replaces it with
        // a direct fill.
        setupAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // ListFragment's getListView expects this layout to hold a ListView with the id
        // android.R.id.list.
        return layoutInflater.inflate(R.layout.contact_list_fragment, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any pause set during a fling, since the scroll listener may not get an idle state
        // after the fragment pauses.
        avatarLoader.setPauseWork(false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The listener is set on the ListView itself, so ListFragment's own onListItemClick path
        // is not used for taps.
        getListView().setOnItemClickListener(itemClickListener);
        getListView().setVisibility(View.VISIBLE);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            InputMethodManager inputMethodManager = (InputMethodManager)BaseContactsFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The cast assumes the list adapter holds ZangiContact items; the item is read before
            // the selection-mode check.
            ZangiContact item = (ZangiContact) BaseContactsFragment.this.getListAdapter().getItem(position);
            if (inSelectionMode) {
                return;
            }
           ContactsManager.INSTANCE.setUpdating(false);
           // The stored contact is whatever getContactById returns for the item's ext id, not the
           // list item object itself.
           ContactsManager.INSTANCE.setCurrentContact(Engine.getInstance().getContactManager().getContactById(item.getExtId()));
           ContactsManager.INSTANCE.setSelectedExtId(item.getExtId());
            // ContactsManager's updating flag, current contact and selected ext id are all set
            // before the activity is started.
            AbstractZangiActivity.startContactInfoACtivity(getContext(), false);
        }
    };

    /**
     * Requires adapter from onCreate; called earlier, it throws NullPointerException.
     */
    public void updateContacts(List<ZangiContact> list, String str) {
        adapter.update(list, str);
    }

    /**
     * Holds only weak references, so a pending load does not keep the manager or adapter
     * reachable.
     */
    private static final class ZangiContactsTask extends AsyncTask<Void, Void, List<ZangiContact>> {
        private final WeakReference<ContactsAdapter> adapterRef;
        private final WeakReference<ContactManager> repositoryRef;

        public ZangiContactsTask(ContactManager contactsRepository, ContactsAdapter adapter) {
            this.repositoryRef = new WeakReference<>(contactsRepository);
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<ZangiContact> doInBackground(Void... voidArr) {
            ContactManager contactManager = this.repositoryRef.get();
            if (contactManager == null) {
                // A collected manager yields null, which onPostExecute passes to update unchanged.
                return null;
            }
            return contactManager.getAllContacts();
        }

        @Override
        protected void onPostExecute(List<ZangiContact> list) {
            // onPostExecute runs on the main thread; if the adapter has been collected, the result
            // is discarded.
            ContactsAdapter contactsAdapter = this.adapterRef.get();
            if (contactsAdapter == null) {
                return;
            }
            contactsAdapter.update(list);
        }
    }

    /**
     * Same flow as ZangiContactsTask, including the getAllContacts call; only the class differs.
     */
    private static final class GroupContactsTask extends AsyncTask<Void, Void, List<ZangiContact>> {
        private final WeakReference<ContactsAdapter> adapterRef;
        private final WeakReference<ContactManager> repositoryRef;

        public GroupContactsTask(ContactManager contactsRepository, ContactsAdapter adapter) {
            this.repositoryRef = new WeakReference<>(contactsRepository);
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<ZangiContact> doInBackground(Void... voidArr) {
            ContactManager contactManager = this.repositoryRef.get();
            if (contactManager == null) {
                return null;
            }
            return contactManager.getAllContacts();
        }

        @Override
        protected void onPostExecute(List<ZangiContact> list) {
            ContactsAdapter contactsAdapter = this.adapterRef.get();
            if (contactsAdapter == null) {
                return;
            }
            contactsAdapter.update(list);
        }
    }

    /**
     * Same weak-reference flow as the other tasks, but it fetches getRegisteredContacts.
     */
    private static final class AllContactsTask extends AsyncTask<Void, Void, List<ZangiContact>> {
        private final WeakReference<ContactsAdapter> adapterRef;
        private final WeakReference<ContactManager> repositoryRef;

        public AllContactsTask(ContactManager contactsRepository, ContactsAdapter adapter) {
            this.repositoryRef = new WeakReference<>(contactsRepository);
            this.adapterRef = new WeakReference<>(adapter);
        }

        @Override
        protected List<ZangiContact> doInBackground(Void... voidArr) {
            ContactManager contactManager = this.repositoryRef.get();
            if (contactManager == null) {
                return null;
            }
            return contactManager.getRegisteredContacts();
        }

        @Override
        protected void onPostExecute(List<ZangiContact> list) {
            ContactsAdapter contactsAdapter = this.adapterRef.get();
            if (contactsAdapter == null) {
                return;
            }
            contactsAdapter.update(list);
        }
    }
}
