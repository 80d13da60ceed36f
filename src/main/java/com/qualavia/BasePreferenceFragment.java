/*
 * Hosts an android.preference PreferenceScreen inside a support-library Fragment, using
 * PreferenceHelper calls to drive a PreferenceManager created in onCreate. A screen installed
 * through addPreferencesFromResource or setPreferenceScreen is bound to the ListView with id
 * android.R.id.list. The bind happens directly in onActivityCreated, or through a message posted
 * to mHandler when the screen arrives later. Between onStart and onStop this fragment is
 * registered as the tree-click listener and forwards each click to a hosting activity that
 * implements PreferenceFragmentClickListener. The screen's hierarchy state is saved under
 * PREFERENCES_TAG and restored after binding.
 */
package com.qualavia;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BasePreferenceFragment extends android.support.v4.app.Fragment implements PreferenceHelper.OnPreferenceTreeClickListener {

    private static final int FIRST_REQUEST_CODE = 100;
    protected static final int MSG_BIND_PREFERENCES = 1;
    /**
     * Bundle key for the screen's hierarchy state, written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String PREFERENCES_TAG = "android:preferences";
    private PreferenceManager mPreferenceManager;
    /**
     * Becomes true once a non-null screen is accepted; onActivityCreated binds right away only
     * when this is set.
     */
    private boolean mHavePrefs;
    /**
     * Set at the end of onActivityCreated; after that, setPreferenceScreen posts a bind instead of
     * waiting for onActivityCreated.
     */
    private boolean mInitDone;
    private ListView mList;
    /**
     * Runs bindPreferences on a later pass of the looper, so a screen set while the fragment is
     * running is not bound inside the setPreferenceScreen call itself.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BIND_PREFERENCES:
                    bindPreferences();
                    break;
            }
        }
    };
    /**
     * Dereferences mList, so onDestroyView removes this callback before any pending run could find
     * mList null.
     */
    private final Runnable mRequestFocus = new Runnable() {
        @Override
        public void run() {
            mList.focusableViewAvailable(mList);
        }
    };
    /**
     * Returns false for every key, so the ListView keeps its own key handling; the selected-view
     * lookup changes nothing.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            Object selectedItem = mList.getSelectedItem();
            if (selectedItem instanceof Preference) {
                View selectedView = mList.getSelectedView();

            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before addPreferencesFromResource, which throws through
        // checkPreferenceManager otherwise; subclasses therefore call it after super.onCreate.
        mPreferenceManager = PreferenceHelper.createPreferenceManager(getActivity(), FIRST_REQUEST_CODE);
        PreferenceHelper.setFragment(mPreferenceManager, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PreferenceHelper.dispatchActivityDestroy(mPreferenceManager);
    }

    @Override
    public void onDestroyView() {
        // Both the focus callback and a pending bind would reach the list after the view is gone:
        // run would hit a null mList, and bindPreferences would throw in ensureList because
        // getView is null. Both are cleared here before the view is torn down.
        mList = null;
        mHandler.removeCallbacks(mRequestFocus);
        mHandler.removeMessages(MSG_BIND_PREFERENCES);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is set only while started and is cleared again in onStop, so clicks reach
        // this fragment only in that window.
        PreferenceHelper.setOnPreferenceTreeClickListener(mPreferenceManager, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceHelper.dispatchActivityStop(mPreferenceManager);
        PreferenceHelper.setOnPreferenceTreeClickListener(mPreferenceManager, null);
    }

    public interface PreferenceFragmentClickListener {
        boolean onPreferenceItemClick(BasePreferenceFragment preferenceFragment, Preference preference);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // When the activity does not implement the interface, false is returned, so the click is
        // reported as not handled.
        if (getActivity() instanceof PreferenceFragmentClickListener) {
            PreferenceFragmentClickListener callback = (PreferenceFragmentClickListener) getActivity();
            return callback.onPreferenceItemClick(this, preference);
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.preference_list_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A screen set before the activity existed is bound here; screens set afterwards go
        // through postBindPreferences.
        if (mHavePrefs) {
            bindPreferences();
        }

        mInitDone = true;

        // State is restored after the bind above, so it is applied to the screen already attached
        // to the list.
        if (savedInstanceState != null) {
            Bundle container = savedInstanceState.getBundle(PREFERENCES_TAG);
            if (container != null) {
                final PreferenceScreen preferenceScreen = getPreferenceScreen();
                if (preferenceScreen != null) {
                    preferenceScreen.restoreHierarchyState(container);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final PreferenceScreen preferenceScreen = getPreferenceScreen();

        // With no screen nothing is stored, and onActivityCreated then finds no bundle under
        // PREFERENCES_TAG.
        if (preferenceScreen != null) {

            Bundle container = new Bundle();
            preferenceScreen.saveHierarchyState(container);
            outState.putBundle(PREFERENCES_TAG, container);
        }
    }

    public void addPreferencesFromResource(int preferencesResId) {
        checkPreferenceManager();

        // The current screen, which may be null, goes to inflateFromResource with the resource id.
        // The result passes through setPreferenceScreen, so the same binding rules apply.
        setPreferenceScreen(PreferenceHelper.inflateFromResource(mPreferenceManager, getActivity(),
                preferencesResId, getPreferenceScreen()));
    }

    public Preference findPreference(CharSequence key) {
        // Returns null before onCreate instead of throwing as checkPreferenceManager does.
        if (mPreferenceManager == null) {
            return null;
        }

        return mPreferenceManager.findPreference(key);
    }

    private void checkPreferenceManager() {
        if (mPreferenceManager == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return PreferenceHelper.getPreferenceScreen(mPreferenceManager);
    }

    public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
        // mHavePrefs is set only when setPreferences reports true and the screen is non-null;
        // passing null leaves the flags as they were.
        if (PreferenceHelper.setPreferences(mPreferenceManager, preferenceScreen)
                && preferenceScreen != null) {
            mHavePrefs = true;
            if (mInitDone) {
                postBindPreferences();
            }
        }
    }

    public PreferenceManager getPreferenceManager() {
        return mPreferenceManager;
    }

    /**
     * Resolves the list once and caches it in mList. It throws if the view is not created yet or
     * if android.R.id.list is not a ListView. On first resolution it attaches keyListener and
     * posts the focus request.
     */
    private void ensureList() {
        if (mList != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("Content view not yet created");
        }
        View rawListView = root.findViewById(android.R.id.list);
        if (!(rawListView instanceof ListView)) {
            throw new RuntimeException(
                    "Content has view with id attribute 'android.R.id.list' "
                            + "that is not a ListView class");
        }
        mList = (ListView) rawListView;
        if (mList == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is "
                            + "'android.R.id.list'");
        }
        mList.setOnKeyListener(keyListener);
        mHandler.post(mRequestFocus);
    }

    public ListView getListView() {
        ensureList();
        return mList;
    }

    private void postBindPreferences() {
        // Coalesces repeated calls, so at most one bind message is pending at a time.
        if (mHandler.hasMessages(MSG_BIND_PREFERENCES)) return;
        mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
    }

    private void bindPreferences() {
        final PreferenceScreen preferenceScreen = getPreferenceScreen();
        if (preferenceScreen != null) {
            preferenceScreen.bind(getListView());
        }

        // On SDK 10 and below, an item-click listener calls Preference's non-public
        // performClick(PreferenceScreen) by reflection. Header rows are subtracted first: with one
        // header, a tap on list position 3 reads adapter item 2. A reflection failure leaves the
        // tap with no effect.
        if (Build.VERSION.SDK_INT <= 10)
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (parent instanceof ListView) {
                        position -= ((ListView)parent).getHeaderViewsCount();
                    }

                    Object item = preferenceScreen.getRootAdapter().getItem(position);
                    if (!(item instanceof Preference))
                        return;
                    final Preference preference = (Preference) item;

                    try {
                        Method tmpMethod = Preference.class.getDeclaredMethod("performClick", PreferenceScreen.class);
                        tmpMethod.setAccessible(true);
                        tmpMethod.invoke(preference, preferenceScreen);
                    } catch (InvocationTargetException e) {

                    } catch (IllegalAccessException e) {

                    } catch (NoSuchMethodException e) {

                    }

                }
            });
    }

}
