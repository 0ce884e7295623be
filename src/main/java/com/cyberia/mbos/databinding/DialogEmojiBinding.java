/*
 * Binds the emoji dialog's layout, whose one required child is a LinearLayout container, using the
 * same inflate-then-bind path as the other bindings and failing with a NullPointerException if
 * that container is missing.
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

import com.cyberia.mbos.R;

public final class DialogEmojiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout emojiContainer;

  private DialogEmojiBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout emojiContainer) {
    this.rootView = rootView;
    this.emojiContainer = emojiContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEmojiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEmojiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params here; a true attachToParent with a null parent
    // throws a NullPointerException on the next lines.
    View root = inflater.inflate(R.layout.dialog_emoji, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEmojiBinding bind(@NonNull View rootView) {
    // With only one required view there is no labeled block; the single null check below builds
    // the error message directly from this id.
    int id = R.id.emojiContainer;
    LinearLayout emojiContainer = ViewBindings.findChildViewById(rootView, id);
    if (emojiContainer == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Both the root and emojiContainer are typed as LinearLayout, so a root of any other class
    // throws ClassCastException at this cast.
    return new DialogEmojiBinding((LinearLayout) rootView, emojiContainer);
  }
}
