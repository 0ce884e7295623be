/*
 * Holds typed references to the nine required views of the activity_preview layout, plus its root.
 * inflate builds the tree from the layout and passes the root to bind. bind finds each child by id
 * in a fixed order and returns the binding only when all nine exist; otherwise it throws, naming
 * the first missing id.
 */
package com.cyberia.mbos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.cyberia.mbos.R;

public final class ActivityPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bigBoard;

  @NonNull
  public final MaterialButton btnExportCsv;

  @NonNull
  public final MaterialButton btnSnapshotCompare;

  /**
   * Shares the LinearLayout type with the root, but the two are obtained differently: the root
   * comes from the cast in bind, while this field comes from an id lookup under it.
   */
  @NonNull
  public final LinearLayout infoList;

  @NonNull
  public final CircularProgressIndicator pbRefresh;

  @NonNull
  public final MaterialSwitch swRealtime;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvHint;

  @NonNull
  public final TextView tvPreviewState;

  /**
   * Private, so every instance comes from bind with all nine views already checked for null.
   */
  private ActivityPreviewBinding(@NonNull LinearLayout rootView, @NonNull ImageView bigBoard,
      @NonNull MaterialButton btnExportCsv, @NonNull MaterialButton btnSnapshotCompare,
      @NonNull LinearLayout infoList, @NonNull CircularProgressIndicator pbRefresh,
      @NonNull MaterialSwitch swRealtime, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvHint, @NonNull TextView tvPreviewState) {
    this.rootView = rootView;
    this.bigBoard = bigBoard;
    this.btnExportCsv = btnExportCsv;
    this.btnSnapshotCompare = btnSnapshotCompare;
    this.infoList = infoList;
    this.pbRefresh = pbRefresh;
    this.swRealtime = swRealtime;
    this.toolbar = toolbar;
    this.tvHint = tvHint;
    this.tvPreviewState = tvPreviewState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root stays detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params to the root. Attachment is done by addView below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPreviewBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block so its id can be reported.
    int id;
    missingId: {
      id = R.id.bigBoard;
      ImageView bigBoard = ViewBindings.findChildViewById(rootView, id);
      if (bigBoard == null) {
        break missingId;
      }

      id = R.id.btnExportCsv;
      MaterialButton btnExportCsv = ViewBindings.findChildViewById(rootView, id);
      if (btnExportCsv == null) {
        break missingId;
      }

      id = R.id.btnSnapshotCompare;
      MaterialButton btnSnapshotCompare = ViewBindings.findChildViewById(rootView, id);
      if (btnSnapshotCompare == null) {
        break missingId;
      }

      id = R.id.infoList;
      LinearLayout infoList = ViewBindings.findChildViewById(rootView, id);
      if (infoList == null) {
        break missingId;
      }

      id = R.id.pbRefresh;
      CircularProgressIndicator pbRefresh = ViewBindings.findChildViewById(rootView, id);
      if (pbRefresh == null) {
        break missingId;
      }

      id = R.id.swRealtime;
      MaterialSwitch swRealtime = ViewBindings.findChildViewById(rootView, id);
      if (swRealtime == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvHint;
      TextView tvHint = ViewBindings.findChildViewById(rootView, id);
      if (tvHint == null) {
        break missingId;
      }

      id = R.id.tvPreviewState;
      TextView tvPreviewState = ViewBindings.findChildViewById(rootView, id);
      if (tvPreviewState == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed. The root is cast here, so a non-LinearLayout
      // root fails only at this point.
      return new ActivityPreviewBinding((LinearLayout) rootView, bigBoard, btnExportCsv,
          btnSnapshotCompare, infoList, pbRefresh, swRealtime, toolbar, tvHint, tvPreviewState);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName above supplies the readable id name, and the exception stops at the first
    // gap without checking the views after it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
