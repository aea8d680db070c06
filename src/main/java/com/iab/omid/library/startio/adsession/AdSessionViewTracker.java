/*
 * Tracks the window focus of one view at a time. trackView drops any earlier target and adds an
 * attach-state listener. That listener adds a window-focus listener while the view is attached and
 * removes it on detach. Every focus change calls j.c().d(), as does adding the listener while the
 * view already has focus. stopTracking removes both listeners if the a_2 holder still yields the
 * view, then clears the holder.
 */
package com.iab.omid.library.startio.adsession;

import android.view.View;
import android.view.ViewTreeObserver;

import com.iab.omid.library.startio.internal.j;
import com.iab.omid.library.startio.weakreference.a_2;

class AdSessionViewTracker {

    private a_2 weakTrackedView = new a_2(null);
    private View.OnAttachStateChangeListener attachChangeListener;
    private ViewTreeObserver.OnWindowFocusChangeListener focusChangeListener;

    final void registerFocusListener(View trackedView) {
        // At most one focus listener exists at a time, so repeated calls while one is registered
        // do nothing.
        if (focusChangeListener == null) {
            focusChangeListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    j.c().d();
                }
            };
            trackedView.getViewTreeObserver().addOnWindowFocusChangeListener(focusChangeListener);

            // The focus listener fires only on later changes, so a view that already has focus is
            // reported at once.
            if (trackedView.hasWindowFocus()) {
                j.c().d();
            }
        }

    }

    final void unregisterFocusListener(View trackedView) {
        if (focusChangeListener != null) {
            // A dead ViewTreeObserver throws on removal. The field is cleared anyway so the next
            // attach can add a fresh listener.
            if (trackedView.getViewTreeObserver().isAlive()) {
                trackedView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusChangeListener);
            }
            focusChangeListener = null;
        }

    }

    void stopTracking() {
        View trackedView = (View) weakTrackedView.get();
        if (trackedView != null) {
            if (attachChangeListener != null) {
                trackedView.removeOnAttachStateChangeListener(attachChangeListener);
                attachChangeListener = null;
            }
            unregisterFocusListener(trackedView);
        }
        weakTrackedView.clear();
    }

    void trackView(View trackedView) {
        // The previous target loses its listeners before the new view is stored.
        stopTracking();

        if (trackedView != null) {
            weakTrackedView = new a_2(trackedView);
            attachChangeListener = new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    registerFocusListener(view);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    unregisterFocusListener(view);
                }
            };

            trackedView.addOnAttachStateChangeListener(attachChangeListener);

            // The attach listener reacts only to future attachments, so an already attached view
            // is registered here.
            if (trackedView.isAttachedToWindow()) {
                registerFocusListener(trackedView);
            }
        }
    }

}
