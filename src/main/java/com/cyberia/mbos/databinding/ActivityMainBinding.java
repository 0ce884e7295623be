/*
 * Binds the views of the activity_main layout, whose root is a DrawerLayout, to typed fields.
 * inflate builds the tree and passes its root to bind, which looks up each required child by id in
 * field order. If any lookup fails, bind throws a NullPointerException naming the first id not
 * found; otherwise it hands every view to the private constructor. The drawer field is not looked
 * up: bind takes it from the root itself, so drawer and getRoot return the same object. The
 * binding keeps no other state.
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.cyberia.mbos.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final ImageView boardImage;

  @NonNull
  public final MaterialButton btnEditQuick;

  @NonNull
  public final MaterialButton btnViewAll;

  @NonNull
  public final MaterialCardView deviceIconWrap;

  @NonNull
  public final DrawerLayout drawer;

  @NonNull
  public final MaterialCardView drawerStateChip;

  @NonNull
  public final View drawerStateDot;

  @NonNull
  public final LinearLayout funcList;

  @NonNull
  public final LinearLayout navDeviceGroup;

  @NonNull
  public final LinearLayout navMoreGroup;

  @NonNull
  public final MaterialCardView navPanel;

  @NonNull
  public final LinearLayout quickRow;

  @NonNull
  public final MaterialCardView statusBadge;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvAutoReconnect;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvConnectHint;

  @NonNull
  public final TextView tvDevState;

  @NonNull
  public final TextView tvDeviceSub;

  @NonNull
  public final TextView tvDrawerDevice;

  @NonNull
  public final TextView tvDrawerState;

  @NonNull
  public final TextView tvDrawerVersion;

  /**
   * The parameter order must match bind's constructor call. Neighbours such as funcList,
   * navDeviceGroup and navMoreGroup, and the eight TextViews, share a type, so a swap would
   * compile and silently misroute views.
   */
  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull ImageView boardImage,
      @NonNull MaterialButton btnEditQuick, @NonNull MaterialButton btnViewAll,
      @NonNull MaterialCardView deviceIconWrap, @NonNull DrawerLayout drawer,
      @NonNull MaterialCardView drawerStateChip, @NonNull View drawerStateDot,
      @NonNull LinearLayout funcList, @NonNull LinearLayout navDeviceGroup,
      @NonNull LinearLayout navMoreGroup, @NonNull MaterialCardView navPanel,
      @NonNull LinearLayout quickRow, @NonNull MaterialCardView statusBadge,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvAutoReconnect,
      @NonNull TextView tvBadge, @NonNull TextView tvConnectHint, @NonNull TextView tvDevState,
      @NonNull TextView tvDeviceSub, @NonNull TextView tvDrawerDevice,
      @NonNull TextView tvDrawerState, @NonNull TextView tvDrawerVersion) {
    this.rootView = rootView;
    this.boardImage = boardImage;
    this.btnEditQuick = btnEditQuick;
    this.btnViewAll = btnViewAll;
    this.deviceIconWrap = deviceIconWrap;
    this.drawer = drawer;
    this.drawerStateChip = drawerStateChip;
    this.drawerStateDot = drawerStateDot;
    this.funcList = funcList;
    this.navDeviceGroup = navDeviceGroup;
    this.navMoreGroup = navMoreGroup;
    this.navPanel = navPanel;
    this.quickRow = quickRow;
    this.statusBadge = statusBadge;
    this.toolbar = toolbar;
    this.tvAutoReconnect = tvAutoReconnect;
    this.tvBadge = tvBadge;
    this.tvConnectHint = tvConnectHint;
    this.tvDevState = tvDevState;
    this.tvDeviceSub = tvDeviceSub;
    this.tvDrawerDevice = tvDrawerDevice;
    this.tvDrawerState = tvDrawerState;
    this.tvDrawerVersion = tvDrawerVersion;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each lookup, so a break leaves it holding the failed id. Finishing the
    // block means returning, so the code after it runs only on a missing view.
    missingId: {
      id = R.id.boardImage;
      ImageView boardImage = ViewBindings.findChildViewById(rootView, id);
      if (boardImage == null) {
        break missingId;
      }

      id = R.id.btnEditQuick;
      MaterialButton btnEditQuick = ViewBindings.findChildViewById(rootView, id);
      if (btnEditQuick == null) {
        break missingId;
      }

      id = R.id.btnViewAll;
      MaterialButton btnViewAll = ViewBindings.findChildViewById(rootView, id);
      if (btnViewAll == null) {
        break missingId;
      }

      id = R.id.deviceIconWrap;
      MaterialCardView deviceIconWrap = ViewBindings.findChildViewById(rootView, id);
      if (deviceIconWrap == null) {
        break missingId;
      }

      // The cast sits after four lookups and before the rest. A root that is not a DrawerLayout
      // throws ClassCastException only if boardImage, btnEditQuick, btnViewAll and deviceIconWrap
      // were all found; a missing one of those is reported first.
      DrawerLayout drawer = (DrawerLayout) rootView;

      id = R.id.drawerStateChip;
      MaterialCardView drawerStateChip = ViewBindings.findChildViewById(rootView, id);
      if (drawerStateChip == null) {
        break missingId;
      }

      id = R.id.drawerStateDot;
      View drawerStateDot = ViewBindings.findChildViewById(rootView, id);
      if (drawerStateDot == null) {
        break missingId;
      }

      id = R.id.funcList;
      LinearLayout funcList = ViewBindings.findChildViewById(rootView, id);
      if (funcList == null) {
        break missingId;
      }

      id = R.id.navDeviceGroup;
      LinearLayout navDeviceGroup = ViewBindings.findChildViewById(rootView, id);
      if (navDeviceGroup == null) {
        break missingId;
      }

      id = R.id.navMoreGroup;
      LinearLayout navMoreGroup = ViewBindings.findChildViewById(rootView, id);
      if (navMoreGroup == null) {
        break missingId;
      }

      id = R.id.navPanel;
      MaterialCardView navPanel = ViewBindings.findChildViewById(rootView, id);
      if (navPanel == null) {
        break missingId;
      }

      id = R.id.quickRow;
      LinearLayout quickRow = ViewBindings.findChildViewById(rootView, id);
      if (quickRow == null) {
        break missingId;
      }

      id = R.id.statusBadge;
      MaterialCardView statusBadge = ViewBindings.findChildViewById(rootView, id);
      if (statusBadge == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvAutoReconnect;
      TextView tvAutoReconnect = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoReconnect == null) {
        break missingId;
      }

      id = R.id.tvBadge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tvConnectHint;
      TextView tvConnectHint = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectHint == null) {
        break missingId;
      }

      id = R.id.tvDevState;
      TextView tvDevState = ViewBindings.findChildViewById(rootView, id);
      if (tvDevState == null) {
        break missingId;
      }

      id = R.id.tvDeviceSub;
      TextView tvDeviceSub = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceSub == null) {
        break missingId;
      }

      id = R.id.tvDrawerDevice;
      TextView tvDrawerDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerDevice == null) {
        break missingId;
      }

      id = R.id.tvDrawerState;
      TextView tvDrawerState = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerState == null) {
        break missingId;
      }

      id = R.id.tvDrawerVersion;
      TextView tvDrawerVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvDrawerVersion == null) {
        break missingId;
      }

      // The first argument and drawer are the same DrawerLayout. This second cast cannot fail once
      // the one at the drawer step has passed.
      return new ActivityMainBinding((DrawerLayout) rootView, boardImage, btnEditQuick, btnViewAll,
          deviceIconWrap, drawer, drawerStateChip, drawerStateDot, funcList, navDeviceGroup,
          navMoreGroup, navPanel, quickRow, statusBadge, toolbar, tvAutoReconnect, tvBadge,
          tvConnectHint, tvDevState, tvDeviceSub, tvDrawerDevice, tvDrawerState, tvDrawerVersion);
    }
    // The message ends in id/ plus the name of the first failed lookup, for example id/tvBadge
    // when tvBadge is the earliest absent view in field order. getResourceName throws
    // Resources.NotFoundException if the id is unknown to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
