/*
 * Binds the four required views of the activity_license layout to typed fields. inflate builds the
 * tree and hands its root to bind, which looks up each id in turn and constructs the binding only
 * when all are present. A missing view ends binding with a NullPointerException naming its id, and
 * the root must be a LinearLayout.
 */
package com.cyberia.mbos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.cyberia.mbos.R;

public final class ActivityLicenseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCopyLicense;

  @NonNull
  public final MaterialButton btnViewFull;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvNotice;

  /**
   * Arguments arrive in the order bind passes them. The two MaterialButton parameters sit side by
   * side, so swapping them would compile and silently exchange the buttons.
   */
  private ActivityLicenseBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCopyLicense, @NonNull MaterialButton btnViewFull,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvNotice) {
    this.rootView = rootView;
    this.btnCopyLicense = btnCopyLicense;
    this.btnViewFull = btnViewFull;
    this.toolbar = toolbar;
    this.tvNotice = tvNotice;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLicenseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_license, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLicenseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On a break, id still holds the id whose lookup returned null, for example R.id.toolbar when
    // the toolbar is absent. The code after the block turns it into the exception message.
    missingId: {
      id = R.id.btnCopyLicense;
      MaterialButton btnCopyLicense = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLicense == null) {
        break missingId;
      }

      id = R.id.btnViewFull;
      MaterialButton btnViewFull = ViewBindings.findChildViewById(rootView, id);
      if (btnViewFull == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvNotice;
      TextView tvNotice = ViewBindings.findChildViewById(rootView, id);
      if (tvNotice == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all four lookups succeed. A wrong root type
      // therefore surfaces as ClassCastException, not as the missing-id exception.
      return new ActivityLicenseBinding((LinearLayout) rootView, btnCopyLicense, btnViewFull,
          toolbar, tvNotice);
    }
    // getResourceName yields the package:type/entry form, so an absent tvNotice produces a message
    // ending in id/tvNotice.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
