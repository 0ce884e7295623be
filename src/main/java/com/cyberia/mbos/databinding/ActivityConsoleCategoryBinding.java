/*
 * Binds the console category layout: inflate builds R.layout.activity_console_category and hands
 * the root to bind, which looks up three required child views, funcList, scroll and toolbar, and
 * either returns a binding holding all of them or throws, naming the first one that is missing.
 */
package com.cyberia.mbos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.cyberia.mbos.R;

public final class ActivityConsoleCategoryBinding implements ViewBinding {
    private final @NonNull LinearLayout rootView;

    public final @NonNull LinearLayout funcList;

    public final @NonNull NestedScrollView scroll;

    public final @NonNull MaterialToolbar toolbar;

    private ActivityConsoleCategoryBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout funcList, @NonNull NestedScrollView scroll,
            @NonNull MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.funcList = funcList;
        this.scroll = scroll;
        this.toolbar = toolbar;
    }

    /**
     * Narrows getRoot to LinearLayout, the type that bind casts the root to.
     */
    @Override
    public @NonNull LinearLayout getRoot() {
        return rootView;
    }

    public static @NonNull ActivityConsoleCategoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static @NonNull ActivityConsoleCategoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so that the layout root, not the parent, is returned, then
        // adds it to the parent only when asked; attachToParent true needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_console_category, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static @NonNull ActivityConsoleCategoryBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // id is set before each lookup so a break leaves it on the missing view: with only scroll
        // absent, funcList passes, the second check breaks, and the message names R.id.scroll.
        missingId: {
            id = R.id.funcList;
            LinearLayout funcList = ViewBindings.findChildViewById(rootView, id);
            if (funcList == null) {
                break missingId;
            }

            id = R.id.scroll;
            NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
            if (scroll == null) {
                break missingId;
            }

            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // rootView must be a LinearLayout, or this cast throws a ClassCastException after all
            // three views were found.
            return new ActivityConsoleCategoryBinding((LinearLayout) rootView, funcList, scroll,
                    toolbar);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
