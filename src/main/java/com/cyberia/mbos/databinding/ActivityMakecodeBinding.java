/*
 * Holds typed references to the views of the activity_makecode layout. inflate builds the view
 * tree from that layout and hands its root to bind. bind looks up each required child by id, then
 * either returns a binding holding all of them or throws, naming the first id it could not find.
 */
package com.cyberia.mbos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.cyberia.mbos.R;

public final class ActivityMakecodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnFlashHex;

  @NonNull
  public final MaterialButton btnOpenMakecode;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityMakecodeBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnFlashHex, @NonNull MaterialButton btnOpenMakecode,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnFlashHex = btnFlashHex;
    this.btnOpenMakecode = btnOpenMakecode;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMakecodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMakecodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so that its layout params apply to the root, and attaching is done
    // separately below. Setting attachToParent to true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_makecode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMakecodeBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block so its id can be reported.
    int id;
    missingId: {
      id = R.id.btnFlashHex;
      MaterialButton btnFlashHex = ViewBindings.findChildViewById(rootView, id);
      if (btnFlashHex == null) {
        break missingId;
      }

      id = R.id.btnOpenMakecode;
      MaterialButton btnOpenMakecode = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenMakecode == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityMakecodeBinding((LinearLayout) rootView, btnFlashHex, btnOpenMakecode,
          toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
