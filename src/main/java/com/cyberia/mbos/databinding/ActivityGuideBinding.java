/*
 * Binds the views of the activity_guide layout to typed final fields, so callers reach each one
 * without repeating lookups. Either inflate overload builds the view tree from the layout and
 * passes its root to bind. bind resolves every required child by id and calls the private
 * constructor only when all of them are found. A missing child stops binding with a
 * NullPointerException that names the absent id, so a built instance has every field set. getRoot
 * returns the LinearLayout at the top of the tree, and the instance holds no other state.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.cyberia.mbos.R;
import com.cyberia.mbos.ui.BlockLoadingView;

public final class ActivityGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BlockLoadingView blockLoading;

  @NonNull
  public final MaterialButton btnConnect;

  @NonNull
  public final MaterialButton btnDev;

  @NonNull
  public final MaterialButton btnDevConsole;

  @NonNull
  public final MaterialButton btnEnter;

  @NonNull
  public final MaterialButton btnExportFw;

  @NonNull
  public final MaterialButton btnFlash;

  @NonNull
  public final MaterialButton btnPickBonded;

  @NonNull
  public final MaterialButton btnUpdate;

  @NonNull
  public final MaterialCardView cardFlash;

  @NonNull
  public final MaterialCardView cardNoConn;

  @NonNull
  public final MaterialCardView cardOffline;

  @NonNull
  public final MaterialCardView cardStabilityTools;

  @NonNull
  public final MaterialCardView cardUpdate;

  @NonNull
  public final Chip chipBle;

  @NonNull
  public final ChipGroup chipGroup;

  @NonNull
  public final Chip chipUsb;

  @NonNull
  public final TextView tvConnHint;

  @NonNull
  public final TextView tvDevHint;

  @NonNull
  public final TextView tvFlashDesc;

  @NonNull
  public final TextView tvFlashStatus;

  @NonNull
  public final TextView tvFlashTitle;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvUpdateDesc;

  @NonNull
  public final TextView tvVersionInfo;

  /**
   * Private, so instances come only from bind, which has already checked each argument for null.
   * The parameter order must match the argument list in bind's return statement, because many
   * neighbours share a type and a swap would compile and silently misroute views.
   */
  private ActivityGuideBinding(@NonNull LinearLayout rootView, @NonNull BlockLoadingView blockLoading,
      @NonNull MaterialButton btnConnect, @NonNull MaterialButton btnDev,
      @NonNull MaterialButton btnDevConsole, @NonNull MaterialButton btnEnter,
      @NonNull MaterialButton btnExportFw, @NonNull MaterialButton btnFlash,
      @NonNull MaterialButton btnPickBonded, @NonNull MaterialButton btnUpdate,
      @NonNull MaterialCardView cardFlash, @NonNull MaterialCardView cardNoConn,
      @NonNull MaterialCardView cardOffline, @NonNull MaterialCardView cardStabilityTools,
      @NonNull MaterialCardView cardUpdate, @NonNull Chip chipBle, @NonNull ChipGroup chipGroup,
      @NonNull Chip chipUsb, @NonNull TextView tvConnHint, @NonNull TextView tvDevHint,
      @NonNull TextView tvFlashDesc, @NonNull TextView tvFlashStatus,
      @NonNull TextView tvFlashTitle, @NonNull TextView tvStatus, @NonNull TextView tvUpdateDesc,
      @NonNull TextView tvVersionInfo) {
    this.rootView = rootView;
    this.blockLoading = blockLoading;
    this.btnConnect = btnConnect;
    this.btnDev = btnDev;
    this.btnDevConsole = btnDevConsole;
    this.btnEnter = btnEnter;
    this.btnExportFw = btnExportFw;
    this.btnFlash = btnFlash;
    this.btnPickBonded = btnPickBonded;
    this.btnUpdate = btnUpdate;
    this.cardFlash = cardFlash;
    this.cardNoConn = cardNoConn;
    this.cardOffline = cardOffline;
    this.cardStabilityTools = cardStabilityTools;
    this.cardUpdate = cardUpdate;
    this.chipBle = chipBle;
    this.chipGroup = chipGroup;
    this.chipUsb = chipUsb;
    this.tvConnHint = tvConnHint;
    this.tvDevHint = tvDevHint;
    this.tvFlashDesc = tvFlashDesc;
    this.tvFlashStatus = tvFlashStatus;
    this.tvFlashTitle = tvFlashTitle;
    this.tvStatus = tvStatus;
    this.tvUpdateDesc = tvUpdateDesc;
    this.tvVersionInfo = tvVersionInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for the root
    // from parent while leaving it detached. The call then returns the layout's own root.
    View root = inflater.inflate(R.layout.activity_guide, parent, false);
    if (attachToParent) {
      // Attaching by hand keeps root pointing at the layout's LinearLayout. With attachToRoot true
      // the inflater would return parent instead, and bind would receive the wrong view.
      parent.addView(root);
    }
    // Attachment happens before bind, so if a required view is missing, root is already added to
    // parent when the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static ActivityGuideBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any null lookup breaks past the return to the throw, and a successful run returns from
    // inside the block. The throw is therefore reached only when a view is missing.
    missingId: {
      id = R.id.blockLoading;
      // Lookups run in field order and stop at the first null. If both btnDev and tvStatus are
      // absent, only btnDev is reported.
      BlockLoadingView blockLoading = ViewBindings.findChildViewById(rootView, id);
      if (blockLoading == null) {
        break missingId;
      }

      id = R.id.btnConnect;
      MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnConnect == null) {
        break missingId;
      }

      id = R.id.btnDev;
      MaterialButton btnDev = ViewBindings.findChildViewById(rootView, id);
      if (btnDev == null) {
        break missingId;
      }

      id = R.id.btnDevConsole;
      MaterialButton btnDevConsole = ViewBindings.findChildViewById(rootView, id);
      if (btnDevConsole == null) {
        break missingId;
      }

      id = R.id.btnEnter;
      MaterialButton btnEnter = ViewBindings.findChildViewById(rootView, id);
      if (btnEnter == null) {
        break missingId;
      }

      id = R.id.btnExportFw;
      MaterialButton btnExportFw = ViewBindings.findChildViewById(rootView, id);
      if (btnExportFw == null) {
        break missingId;
      }

      id = R.id.btnFlash;
      MaterialButton btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btnPickBonded;
      MaterialButton btnPickBonded = ViewBindings.findChildViewById(rootView, id);
      if (btnPickBonded == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      MaterialButton btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.cardFlash;
      MaterialCardView cardFlash = ViewBindings.findChildViewById(rootView, id);
      if (cardFlash == null) {
        break missingId;
      }

      id = R.id.cardNoConn;
      MaterialCardView cardNoConn = ViewBindings.findChildViewById(rootView, id);
      if (cardNoConn == null) {
        break missingId;
      }

      id = R.id.cardOffline;
      MaterialCardView cardOffline = ViewBindings.findChildViewById(rootView, id);
      if (cardOffline == null) {
        break missingId;
      }

      id = R.id.cardStabilityTools;
      MaterialCardView cardStabilityTools = ViewBindings.findChildViewById(rootView, id);
      if (cardStabilityTools == null) {
        break missingId;
      }

      id = R.id.cardUpdate;
      MaterialCardView cardUpdate = ViewBindings.findChildViewById(rootView, id);
      if (cardUpdate == null) {
        break missingId;
      }

      id = R.id.chipBle;
      Chip chipBle = ViewBindings.findChildViewById(rootView, id);
      if (chipBle == null) {
        break missingId;
      }

      id = R.id.chipGroup;
      ChipGroup chipGroup = ViewBindings.findChildViewById(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }

      id = R.id.chipUsb;
      Chip chipUsb = ViewBindings.findChildViewById(rootView, id);
      if (chipUsb == null) {
        break missingId;
      }

      id = R.id.tvConnHint;
      TextView tvConnHint = ViewBindings.findChildViewById(rootView, id);
      if (tvConnHint == null) {
        break missingId;
      }

      id = R.id.tvDevHint;
      TextView tvDevHint = ViewBindings.findChildViewById(rootView, id);
      if (tvDevHint == null) {
        break missingId;
      }

      id = R.id.tvFlashDesc;
      TextView tvFlashDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvFlashDesc == null) {
        break missingId;
      }

      id = R.id.tvFlashStatus;
      TextView tvFlashStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvFlashStatus == null) {
        break missingId;
      }

      id = R.id.tvFlashTitle;
      TextView tvFlashTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFlashTitle == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvUpdateDesc;
      TextView tvUpdateDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateDesc == null) {
        break missingId;
      }

      id = R.id.tvVersionInfo;
      TextView tvVersionInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvVersionInfo == null) {
        break missingId;
      }

      // Reached only when all twenty-five lookups returned non-null. The LinearLayout cast here
      // throws ClassCastException if the root is of another type.
      return new ActivityGuideBinding((LinearLayout) rootView, blockLoading, btnConnect, btnDev,
          btnDevConsole, btnEnter, btnExportFw, btnFlash, btnPickBonded, btnUpdate, cardFlash,
          cardNoConn, cardOffline, cardStabilityTools, cardUpdate, chipBle, chipGroup, chipUsb,
          tvConnHint, tvDevHint, tvFlashDesc, tvFlashStatus, tvFlashTitle, tvStatus, tvUpdateDesc,
          tvVersionInfo);
    }
    // getResourceName gives the package:type/entry form, so an absent tvStatus yields a message
    // ending in id/tvStatus. It throws Resources.NotFoundException instead if the id is unknown to
    // these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
