/*
 * Single-use promise whose callbacks always run as queued actions on AsyncExecutor, never inline.
 * A pending promise is settled once by resolve or reject through settle, which records the status
 * and contents and queues one delivery to the observers registered so far. Each combinator makes a
 * new promise and registers an observer that settles it from the handler's return value, from an
 * adopted promise via assume, or from a thrown exception, so errors pass down a chain until some
 * handler takes them.
 */
package com.lorvibex.ane.utils;

import android.util.Log;

import com.lorvibex.ane.Utils;

import java.util.ArrayList;

public class Promise<T> {
    private static final int STATUS_PENDING = 0;
    private static final int STATUS_RESOLVED = 1;
    private static final int STATUS_REJECTED = 2;

    /**
     * Set synchronously in settle, so resolve and reject ignore calls after the first even before
     * delivery runs.
     */
    int status = STATUS_PENDING;
    /**
     * Holds the value when resolved or the Throwable when rejected; callbacks cast it by status.
     */
    Object contents;
    /**
     * Observers waiting for delivery; set to null once delivery has taken the list, which tells
     * observe to queue its own callback.
     */
    ArrayList<IPromiseObserver<T>> observers = new ArrayList<>();

    public Promise() {

    }

    /**
     * The executor fn runs on a later queued step, not during construction; anything it throws
     * rejects this promise, and resolving with a promise adopts that promise's outcome.
     */
    public Promise(final IAction<IPromiseResolver<T>> fn) {
        final Promise<T> self = this;
        AsyncExecutor.GetInstance().QueueAsync(new IAction0() {
            public void invoke() {
                try {
                    fn.invoke(new IPromiseResolver<T>() {
                        @Override
                        public void resolve(T result) {
                            self.resolve(result);
                        }

                        @Override
                        public void resolve(Promise<T> promise) {
                            self.assume(promise);
                        }

                        @Override
                        public void reject(Throwable exception) {
                            self.reject(exception);
                        }
                    });
                } catch (Throwable exception) {
                    self.reject(exception);
                }
            }
        });
    }

    public void reject(Throwable error) {
        if (status == STATUS_PENDING) {
            settle(false, error);
        }
    }

    public void resolve(T result) {
        if (status == STATUS_PENDING) {
            settle(true, result);
        }
    }

    /**
     * Adopts the outcome of the given promise once it settles, unless this one has settled
     * meanwhile.
     */
    public void assume(Promise<T> promise) {
        // This promise settles during the source's queued delivery, and its own observers hear of
        // it one queued step later.
        promise.observe(new IPromiseObserver<T>() {
            @Override
            public void on_resolved(T result) {
                resolve(result);
            }

            @Override
            public void on_rejected(Throwable exception) {
                reject(exception);
            }
        });
    }

    private void settle(boolean success, Object contents) {
        if (success) {
            status = STATUS_RESOLVED;
        } else {
            status = STATUS_REJECTED;
        }
        // Delivery is queued rather than run here, so observers added right after settling, as in
        // Promise.Resolve(x).then(f), still join this batch.
        this.contents = contents;
        final Promise<T> self = this;
        AsyncExecutor.GetInstance().QueueAsync(new IAction0() {
            public void invoke() {
                // Detaching the list first makes later observe calls take the queued
                // single-callback path instead of adding to a list nobody will read.
                ArrayList<IPromiseObserver<T>> observers = self.observers;
                self.observers = null;
                for (IPromiseObserver<T> observer : observers) {
                    if (status == STATUS_RESOLVED) {
                        observer.on_resolved((T)self.contents);
                    } else {
                        observer.on_rejected((Throwable) self.contents);
                    }
                }
                // Only observers present at delivery count; one added later still receives the
                // error, but this log has already been written.
                if (status == STATUS_REJECTED && observers.isEmpty()) {
                    Log.e("meduzikane.promise", "Unhandled rejection: " + Utils.ToString(self.contents));
                }
            }
        });
    }

    private void observe(final IPromiseObserver<T> observer) {
        // observers is null only after delivery, so the promise is settled and contents is ready
        // to pass on.
        if (observers == null) {
            AsyncExecutor.GetInstance().QueueAsync(new IAction0() {
                @Override
                public void invoke() {
                    if (status == STATUS_RESOLVED) {
                        observer.on_resolved((T)contents);
                    } else {
                        observer.on_rejected((Throwable) contents);
                    }
                }
            });
        } else {
            // Still pending, or settled with delivery queued; either way the queued delivery will
            // call this observer.
            observers.add(observer);
        }
    }

    /**
     * On rejection the handler returns a promise whose outcome is adopted; a resolved value passes
     * through unchanged.
     */
    public Promise<T> except_async(final IFunc<Promise<T>, Throwable> on_rej) {
        final Promise<T> promise = new Promise<>();
        observe(new IPromiseObserver<T>() {
            @Override
            public void on_resolved(T result) {
                promise.resolve(result);
            }

            @Override
            public void on_rejected(Throwable exception) {
                try {
                    promise.assume(on_rej.invoke(exception));
                } catch (Throwable exception2) {
                    promise.reject(exception2);
                }
            }
        });
        return promise;
    }

    /**
     * On rejection the handler's return value resolves the new promise, turning the error into a
     * success.
     */
    public Promise<T> except(final IFunc<T, Throwable> on_rej) {
        final Promise<T> promise = new Promise<>();
        observe(new IPromiseObserver<T>() {
            @Override
            public void on_resolved(T result) {
                promise.resolve(result);
            }

            @Override
            public void on_rejected(Throwable exception) {
                try {
                    promise.resolve(on_rej.invoke(exception));
                } catch (Throwable exception2) {
                    promise.reject(exception2);
                }
            }
        });
        return promise;
    }

    /**
     * fn runs on either outcome and the original outcome passes on; if fn throws, its exception
     * replaces the result or error.
     */
    public Promise<T> always(final IAction0 fn) {
        final Promise<T> promise = new Promise<T>();
        observe(new IPromiseObserver<T>() {
            @Override
            public void on_resolved(T result) {
                try {
                    fn.invoke();
                    promise.resolve(result);
                } catch (Throwable exception) {
                    promise.reject(exception);
                }
            }

            @Override
            public void on_rejected(Throwable exception) {
                try {
                    fn.invoke();
                    promise.reject(exception);
                } catch (Throwable exception2) {
                    promise.reject(exception2);
                }
            }
        });
        return promise;
    }

    /**
     * Maps a value through on_suc; a rejection skips the handler and rejects the new promise with
     * the same error. E.g. Promise.Resolve(2).then(x -> x * 3) resolves with 6 during the source's
     * queued delivery, and its observers get 6 one step later.
     */
    public <P> Promise<P> then(final IFunc<P, T> on_suc) {
        final Promise<P> promise = new Promise<>();
        observe(new IPromiseObserver<T>() {
            @Override
            public void on_resolved(T result) {
                try {
                    promise.resolve(on_suc.invoke(result));
                } catch (Throwable exception) {
                    promise.reject(exception);
                }
            }

            @Override
            public void on_rejected(Throwable exception) {
                promise.reject(exception);
            }
        });
        return promise;
    }

    /**
     * Like then, but the handler's returned promise is adopted, so the new promise waits for it.
     */
    public <P>  Promise<P> then_async(final IFunc<Promise<P>, T> on_suc) {
        final Promise<P> promise = new Promise<>();
        observe(new IPromiseObserver<T>() {
            @Override
            public void on_resolved(T result) {
                try {
                    promise.assume(on_suc.invoke(result));
                } catch (Throwable exception) {
                    promise.reject(exception);
                }
            }

            @Override
            public void on_rejected(Throwable exception) {
                promise.reject(exception);
            }
        });
        return promise;
    }

    /**
     * Both handlers resolve the new promise, so a handled rejection continues as a success; only a
     * throwing handler rejects it.
     */
    public <P>  Promise<P> then(final IFunc<P, T> on_suc, final IFunc<P, Throwable> on_rej) {
        final Promise<P> promise = new Promise<>();
        observe(new IPromiseObserver<T>() {
            @Override
            public void on_resolved(T result) {
                try {
                    promise.resolve(on_suc.invoke(result));
                } catch (Throwable exception) {
                    promise.reject(exception);
                }
            }

            @Override
            public void on_rejected(Throwable exception) {
                try {
                    promise.resolve(on_rej.invoke(exception));
                } catch (Throwable exception2) {
                    promise.reject(exception2);
                }
            }
        });
        return promise;
    }

    /**
     * Both handlers return promises whose outcomes are adopted; a null return throws inside assume
     * and rejects the new promise.
     */
    public <P>  Promise<P> then_async(final IFunc<Promise<P>, T> on_suc, final IFunc<Promise<P>, Throwable> on_rej) {
        final Promise<P> promise = new Promise<>();
        observe(new IPromiseObserver<T>() {
            @Override
            public void on_resolved(T result) {
                try {
                    promise.assume(on_suc.invoke(result));
                } catch (Throwable exception) {
                    promise.reject(exception);
                }
            }

            @Override
            public void on_rejected(Throwable exception) {
                try {
                    promise.assume(on_rej.invoke(exception));
                } catch (Throwable exception2) {
                    promise.reject(exception2);
                }
            }
        });
        return promise;
    }

    /**
     * The success handler returns a promise to adopt; the rejection handler returns a plain value
     * that resolves.
     */
    public <P>  Promise<P> then_async1(final IFunc<Promise<P>, T> on_suc, final IFunc<P, Throwable> on_rej) {
        final Promise<P> promise = new Promise<>();
        observe(new IPromiseObserver<T>() {
            @Override
            public void on_resolved(T result) {
                try {
                    promise.assume(on_suc.invoke(result));
                } catch (Throwable exception) {
                    promise.reject(exception);
                }
            }

            @Override
            public void on_rejected(Throwable exception) {
                try {
                    promise.resolve(on_rej.invoke(exception));
                } catch (Throwable exception2) {
                    promise.reject(exception2);
                }
            }
        });
        return promise;
    }

    /**
     * The reverse mix: the success handler returns a plain value, and the rejection handler
     * returns a promise to adopt.
     */
    public <P>  Promise<P> then_async2(final IFunc<P, T> on_suc, final IFunc<Promise<P>, Throwable> on_rej) {
        final Promise<P> promise = new Promise<>();
        observe(new IPromiseObserver<T>() {
            @Override
            public void on_resolved(T result) {
                try {
                    promise.resolve(on_suc.invoke(result));
                } catch (Throwable exception) {
                    promise.reject(exception);
                }
            }

            @Override
            public void on_rejected(Throwable exception) {
                try {
                    promise.assume(on_rej.invoke(exception));
                } catch (Throwable exception2) {
                    promise.reject(exception2);
                }
            }
        });
        return promise;
    }

    /**
     * Settled at once, yet observers added now still get the value through the queued delivery.
     */
    public static <T> Promise<T> Resolve(T result) {
        Promise<T> promise = new Promise<>();
        promise.resolve(result);
        return promise;
    }

    /**
     * If nothing is observing it when its queued delivery runs, the rejection is logged as
     * unhandled.
     */
    public static <T> Promise<T> Reject(Throwable exception) {
        Promise<T> promise = new Promise<>();
        promise.reject(exception);
        return promise;
    }
}
