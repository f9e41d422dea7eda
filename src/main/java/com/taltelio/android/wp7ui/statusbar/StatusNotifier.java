/*
 * Base for status sources that push a value of type T to weakly held listeners on the thread that
 * built the notifier. A subclass implements update() to register for its events, and the
 * subclasses here build state inside their notifyListeners override before calling this one.
 * addListener calls update() and then posts notifyRunnable on the Handler, which passes state to
 * each live listener. The pending flag is left to subclasses to guard update(), and removeListener
 * clears it so a later update() can register again.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class StatusNotifier<T> {

    protected static String TAG = StatusNotifier.class.getSimpleName();

    public static interface StatusListener<T> {
        public void onChanged(T state);
    }

    protected T state;

    /**
     * Held weakly, so a listener dropped elsewhere can be collected without being removed; its
     * entry then yields null and is skipped during notification, but it stays in the list until
     * removeListenerEntry happens to walk past it.
     */
    protected final List<WeakReference<StatusListener<T>>> listeners =
            Collections.synchronizedList(
                    new ArrayList<WeakReference<StatusListener<T>>>());
    protected boolean enabled = true;
    protected boolean pending = false;

    /**
     * Built with no Looper argument, so it binds to the constructing thread's Looper, which must
     * exist; every notification pass and every subclass observer using this Handler runs on that
     * thread.
     */
    protected final Handler handler = new Handler();

    protected abstract void update();

    public synchronized void clearPending() {
        this.pending = false;
    }

    /**
     * Adding the same listener twice makes two entries, so it is notified twice per pass and needs
     * two removals.
     */
    public synchronized void addListener(StatusListener<T> listener) {
        listeners.add(new WeakReference<StatusListener<T>>(listener));
        this.update();
        this.scheduleNotify();
    }

    public synchronized void removeListener(StatusListener<T> listener) {
        this.removeListenerEntry(listener);
        this.clearPending();
    }

    public synchronized boolean removeListenerEntry(StatusListener<T> listener) {
        if (listener == null)
            return false;
        synchronized (listeners) {
            for (Iterator<WeakReference<StatusListener<T>>> it =
                    listeners.iterator(); it.hasNext();) {
                // Compared by identity, and only the first matching entry is removed.
                if (it.next().get() == listener) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    protected synchronized void notifyListeners() {
        WeakReference<StatusListener<T>> reference = null;
        StatusListener<T> listener = null;
        // A copy is walked, so listeners added or removed during the loop don't disturb this
        // pass; the ones added aren't notified on it.
        final List<WeakReference<StatusListener<T>>> snapshot =
                new ArrayList<WeakReference<StatusListener<T>>>(listeners);
        final int size = snapshot.size();
        for (int i = 0; i < size; i++) {
            reference = snapshot.get(i);
            listener = reference.get();
            if (listener != null)
                listener.onChanged(this.state);
        }
    }

    protected final Runnable notifyRunnable = new Runnable() {
        public void run() {
            notifyListeners();
        }
    };

    /**
     * Each call posts another run; two posts before the first runs give two notification passes.
     */
    protected void scheduleNotify() {
        this.handler.post(notifyRunnable);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
