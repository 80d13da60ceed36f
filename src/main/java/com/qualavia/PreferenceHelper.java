/*
 * Lets a support-library fragment drive a framework PreferenceManager by reaching its non-public
 * constructor and methods through reflection. createPreferenceManager has to run first, since
 * every other method takes the manager it returns. Most wrappers go through the private invoke,
 * which finds the method by its exact name and parameter types, opens it, and calls it on that
 * manager. Any reflective failure is rethrown as an unchecked RuntimeException with the original
 * as its cause. The tree-click listener is bridged by a dynamic proxy that implements the
 * framework's nested listener type, which is looked up by name at run time.
 */
package com.qualavia;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Drives android.preference.PreferenceManager for a support-library fragment.
 * The members used here are hidden in the framework, so they are reached by reflection.
 */
public class PreferenceHelper {

    /**
     * Mirrors the framework's nested listener method, so callers implement this type and never
     * name the framework one at compile time.
     */
    public interface OnPreferenceTreeClickListener {
        boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference);
    }

    /**
     * Looks up the (Activity, int) constructor and passes firstRequestCode straight to it. A
     * missing constructor, a refused access or a throwing constructor all come out as a
     * RuntimeException wrapping the cause.
     */
    public static PreferenceManager createPreferenceManager(Activity activity, int firstRequestCode) {
        try {
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(activity, firstRequestCode);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setFragment(PreferenceManager manager, BasePreferenceFragment fragment) {
        // the framework keeps only an android.preference.PreferenceFragment here, and reads it nowhere
        // in the preference tree; a support fragment has no place in it, so nothing is handed on
    }

    /**
     * When listener is null no proxy is built, and null is passed to the framework setter in its
     * place.
     */
    public static void setOnPreferenceTreeClickListener(PreferenceManager manager, final OnPreferenceTreeClickListener listener) {
        try {
            Class<?> type = Class.forName("android.preference.PreferenceManager$OnPreferenceTreeClickListener");
            Object proxy = null;
            if (listener != null) {
                // The proxy is defined in the interface's own class loader, so the framework can
                // cast it to that interface.
                proxy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Only calls named onPreferenceTreeClick reach the wrapper, with the two
                        // arguments cast to the screen and the preference.
                        if (method.getName().equals("onPreferenceTreeClick")) {
                            return listener.onPreferenceTreeClick((PreferenceScreen) args[0], (Preference) args[1]);
                        }
                        // Any other call on the proxy, such as equals, hashCode or toString from
                        // Object, is made reflectively on the listener object itself.
                        return method.invoke(listener, args);
                    }
                });
            }
            invoke(manager, "setOnPreferenceTreeClickListener", new Class<?>[]{type}, proxy);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static void dispatchActivityStop(PreferenceManager manager) {
        invoke(manager, "dispatchActivityStop", new Class<?>[0]);
    }

    public static void dispatchActivityDestroy(PreferenceManager manager) {
        invoke(manager, "dispatchActivityDestroy", new Class<?>[0]);
    }

    public static PreferenceScreen inflateFromResource(PreferenceManager manager, Context context, int resId, PreferenceScreen screen) {
        return (PreferenceScreen) invoke(manager, "inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class}, context, resId, screen);
    }

    public static PreferenceScreen getPreferenceScreen(PreferenceManager manager) {
        return (PreferenceScreen) invoke(manager, "getPreferenceScreen", new Class<?>[0]);
    }

    public static boolean setPreferences(PreferenceManager manager, PreferenceScreen screen) {
        return (Boolean) invoke(manager, "setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
    }

    private static Object invoke(PreferenceManager manager, String name, Class<?>[] types, Object... args) {
        try {
            // getDeclaredMethod sees only methods declared on PreferenceManager itself, matched by
            // exact parameter types. For example, inflateFromResource must be asked for with
            // int.class, not Integer.class. An exception thrown inside the target arrives as an
            // InvocationTargetException, so after wrapping it is the cause of the cause.
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(manager, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
