/*
 * Holds a one-way cancelled flag, an optional listener and a lazily created
 * android.os.CancellationSignal, all guarded by the instance monitor. cancel sets the flag once
 * and then calls the listener and the signal outside the lock. The running flag marks that window,
 * and setListener waits for it to end before swapping listeners. A listener or signal attached
 * after cancellation is cancelled at once.
 */
package core.cancel;

import android.os.CancellationSignal;

public final class CancellationHolder {
        public boolean cancelled;
        public OnCancelListener listener;
        public Object signal;
        public boolean running;

        public void cancel() {
            final OnCancelListener listenerToCall;
            final Object signalToCancel;
            synchronized (this) {
                // Later calls return here, so the listener and the signal are triggered at most
                // once.
                if (cancelled) {
                    return;
                }
                cancelled = true;
                running = true;
                listenerToCall = listener;
                signalToCancel = signal;
            }

            // The callbacks run without holding the monitor.
            try {
                if (listenerToCall != null) {
                    listenerToCall.onCancel();
                }
                if (signalToCancel != null) {
                    ((CancellationSignal) signalToCancel).cancel();
                }
            } finally {
                // The finally block clears running even if a callback throws, and wakes the
                // threads blocked in waitWhileRunning.
                synchronized (this) {
                    running = false;
                    notifyAll();
                }
            }
        }

        public Object getSignal() {
            synchronized (this) {
                if (signal == null) {
                    signal = new CancellationSignal();
                    // A signal created after cancel() is cancelled immediately, so callers see the
                    // same state either way.
                    if (cancelled) {
                        ((CancellationSignal) signal).cancel();
                    }
                }
                return signal;
            }
        }

        public boolean isCancelled() {
            synchronized (this) {
                return cancelled;
            }
        }

        public void setListener(OnCancelListener listener) {
            OnCancelListener dispatch = null;
            synchronized (this) {
                // Blocks until any in-progress cancel() has finished its callbacks.
                waitWhileRunning();
                if (this.listener == listener) {
                    return;
                }

                this.listener = listener;
                // A listener set on an already cancelled holder is called right away, outside the
                // lock.
                if (cancelled && listener != null) {
                    dispatch = listener;
                }
            }
            if (dispatch != null) {
                dispatch.onCancel();
            }
        }

        /**
         * Must be called while holding this object's monitor, because wait() requires it.
         * Interrupts are swallowed and the loop keeps waiting.
         */
        public final void waitWhileRunning() {
            while (running) {
                try {
                    wait();
                } catch (InterruptedException ignored) {
                }
            }
        }

        public interface OnCancelListener {
            void onCancel();
        }
    }
