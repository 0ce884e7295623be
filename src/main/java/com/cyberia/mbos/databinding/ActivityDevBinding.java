/*
 * Holds typed references to the views of the activity_dev layout, so callers never look views up
 * by id themselves. A caller either inflates the layout through one of the two inflate methods or
 * hands an already inflated root to bind. Both paths end in bind, which looks up every required
 * child by id, stops at the first one that is absent and throws an exception naming it. When every
 * lookup succeeds, bind passes all the views to the private constructor. The resulting object
 * keeps the root LinearLayout private behind getRoot and exposes each child as a public final
 * field that does not change after construction.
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cyberia.mbos.R;
import com.cyberia.mbos.ui.UpdateChannelPicker;

/**
 * Implements ViewBinding, whose contract is getRoot. Instances come only from bind, because the
 * constructor is private, so every instance has passed the full lookup and none of its references
 * is null.
 */
public final class ActivityDevBinding implements ViewBinding {
  /**
   * Root of the inflated layout. It is typed as LinearLayout because bind casts the view it
   * receives to that class; it stays private and is reached through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Fields from here through btnViewFirmware are ordered alphabetically by id, the same order bind
   * looks them up and the constructor receives them. Most share the type MaterialButton, so a
   * shifted argument still compiles but wires the wrong button to a field; keep the three lists
   * aligned when adding or removing a view.
   */
  @NonNull
  public final MaterialButton btnBuildInfo;

  @NonNull
  public final MaterialButton btnClearLog;

  @NonNull
  public final MaterialButton btnClearUpdateCache;

  @NonNull
  public final MaterialButton btnCopyDiag;

  @NonNull
  public final MaterialButton btnCopyLog;

  @NonNull
  public final MaterialButton btnDebugUpdate;

  @NonNull
  public final MaterialButton btnDisableDev;

  @NonNull
  public final MaterialButton btnDropDrill;

  @NonNull
  public final MaterialButton btnForceCrash;

  @NonNull
  public final MaterialButton btnInject;

  @NonNull
  public final MaterialButton btnInjectInfo;

  @NonNull
  public final MaterialButton btnInjectInfoBare;

  @NonNull
  public final MaterialButton btnListAssets;

  @NonNull
  public final MaterialButton btnListBle;

  @NonNull
  public final MaterialButton btnListUsb;

  @NonNull
  public final MaterialButton btnOpenAbout;

  @NonNull
  public final MaterialButton btnOpenConsole;

  @NonNull
  public final MaterialButton btnOpenCustomFlash;

  @NonNull
  public final MaterialButton btnOpenDevTools;

  @NonNull
  public final MaterialButton btnOpenGuide;

  @NonNull
  public final MaterialButton btnOpenPreview;

  @NonNull
  public final MaterialButton btnRefreshConn;

  @NonNull
  public final MaterialButton btnResetFirstLaunch;

  @NonNull
  public final MaterialButton btnSelfCheck;

  @NonNull
  public final MaterialButton btnSend;

  @NonNull
  public final MaterialButton btnSimConnect;

  @NonNull
  public final MaterialButton btnSimConnectReal;

  @NonNull
  public final MaterialButton btnSimDisconnect;

  @NonNull
  public final MaterialButton btnSimDisconnectReal;

  @NonNull
  public final MaterialButton btnSimOverlay;

  @NonNull
  public final MaterialButton btnViewCrash;

  @NonNull
  public final MaterialButton btnViewFirmware;

  /**
   * The non-button views follow, still in id order. Each declared type must match the widget class
   * used in the layout for that id, because bind assigns whatever view carries the id to a local
   * of this type.
   */
  @NonNull
  public final MaterialCardView cardDevTestTools;

  /**
   * Custom view class from the app's ui package. bind requires it under the id channelPicker just
   * like any platform widget.
   */
  @NonNull
  public final UpdateChannelPicker channelPicker;

  /**
   * Exposed as LinearLayout rather than plain View, so callers reach ViewGroup methods such as
   * addView without casting.
   */
  @NonNull
  public final LinearLayout containerCommands;

  @NonNull
  public final LinearLayout containerGames;

  @NonNull
  public final TextInputEditText etCmd;

  @NonNull
  public final TextInputEditText etMock;

  @NonNull
  public final CircularProgressIndicator pbDebugUpdate;

  @NonNull
  public final MaterialSwitch swAnrWatchdog;

  @NonNull
  public final MaterialSwitch swDebugConsole;

  @NonNull
  public final MaterialSwitch swPacketCapture;

  @NonNull
  public final TextInputLayout tilCmd;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvConn;

  @NonNull
  public final TextView tvDevNote;

  @NonNull
  public final TextView tvInfo;

  @NonNull
  public final TextView tvLog;

  @NonNull
  public final TextView tvSimulatorStatus;

  /**
   * Last field, matching the constructor's final parameter and the final lookup in bind.
   */
  @NonNull
  public final TextView tvUpdateResult;

  private ActivityDevBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBuildInfo,
      @NonNull MaterialButton btnClearLog, @NonNull MaterialButton btnClearUpdateCache,
      @NonNull MaterialButton btnCopyDiag, @NonNull MaterialButton btnCopyLog,
      @NonNull MaterialButton btnDebugUpdate, @NonNull MaterialButton btnDisableDev,
      @NonNull MaterialButton btnDropDrill, @NonNull MaterialButton btnForceCrash,
      @NonNull MaterialButton btnInject, @NonNull MaterialButton btnInjectInfo,
      @NonNull MaterialButton btnInjectInfoBare, @NonNull MaterialButton btnListAssets,
      @NonNull MaterialButton btnListBle, @NonNull MaterialButton btnListUsb,
      @NonNull MaterialButton btnOpenAbout, @NonNull MaterialButton btnOpenConsole,
      @NonNull MaterialButton btnOpenCustomFlash, @NonNull MaterialButton btnOpenDevTools,
      @NonNull MaterialButton btnOpenGuide, @NonNull MaterialButton btnOpenPreview,
      @NonNull MaterialButton btnRefreshConn, @NonNull MaterialButton btnResetFirstLaunch,
      @NonNull MaterialButton btnSelfCheck, @NonNull MaterialButton btnSend,
      @NonNull MaterialButton btnSimConnect, @NonNull MaterialButton btnSimConnectReal,
      @NonNull MaterialButton btnSimDisconnect, @NonNull MaterialButton btnSimDisconnectReal,
      @NonNull MaterialButton btnSimOverlay, @NonNull MaterialButton btnViewCrash,
      @NonNull MaterialButton btnViewFirmware, @NonNull MaterialCardView cardDevTestTools,
      @NonNull UpdateChannelPicker channelPicker, @NonNull LinearLayout containerCommands,
      @NonNull LinearLayout containerGames, @NonNull TextInputEditText etCmd,
      @NonNull TextInputEditText etMock, @NonNull CircularProgressIndicator pbDebugUpdate,
      @NonNull MaterialSwitch swAnrWatchdog, @NonNull MaterialSwitch swDebugConsole,
      @NonNull MaterialSwitch swPacketCapture, @NonNull TextInputLayout tilCmd,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvConn, @NonNull TextView tvDevNote,
      @NonNull TextView tvInfo, @NonNull TextView tvLog, @NonNull TextView tvSimulatorStatus,
      @NonNull TextView tvUpdateResult) {
    // Only assignments happen here: no view is inspected or changed, so constructing the binding
    // has no effect on the view tree.
    this.rootView = rootView;
    this.btnBuildInfo = btnBuildInfo;
    this.btnClearLog = btnClearLog;
    this.btnClearUpdateCache = btnClearUpdateCache;
    this.btnCopyDiag = btnCopyDiag;
    this.btnCopyLog = btnCopyLog;
    this.btnDebugUpdate = btnDebugUpdate;
    this.btnDisableDev = btnDisableDev;
    this.btnDropDrill = btnDropDrill;
    this.btnForceCrash = btnForceCrash;
    this.btnInject = btnInject;
    this.btnInjectInfo = btnInjectInfo;
    this.btnInjectInfoBare = btnInjectInfoBare;
    this.btnListAssets = btnListAssets;
    this.btnListBle = btnListBle;
    this.btnListUsb = btnListUsb;
    this.btnOpenAbout = btnOpenAbout;
    this.btnOpenConsole = btnOpenConsole;
    this.btnOpenCustomFlash = btnOpenCustomFlash;
    this.btnOpenDevTools = btnOpenDevTools;
    this.btnOpenGuide = btnOpenGuide;
    this.btnOpenPreview = btnOpenPreview;
    this.btnRefreshConn = btnRefreshConn;
    this.btnResetFirstLaunch = btnResetFirstLaunch;
    this.btnSelfCheck = btnSelfCheck;
    this.btnSend = btnSend;
    this.btnSimConnect = btnSimConnect;
    this.btnSimConnectReal = btnSimConnectReal;
    this.btnSimDisconnect = btnSimDisconnect;
    this.btnSimDisconnectReal = btnSimDisconnectReal;
    this.btnSimOverlay = btnSimOverlay;
    this.btnViewCrash = btnViewCrash;
    this.btnViewFirmware = btnViewFirmware;
    this.cardDevTestTools = cardDevTestTools;
    this.channelPicker = channelPicker;
    this.containerCommands = containerCommands;
    this.containerGames = containerGames;
    this.etCmd = etCmd;
    this.etMock = etMock;
    this.pbDebugUpdate = pbDebugUpdate;
    this.swAnrWatchdog = swAnrWatchdog;
    this.swDebugConsole = swDebugConsole;
    this.swPacketCapture = swPacketCapture;
    this.tilCmd = tilCmd;
    this.toolbar = toolbar;
    this.tvConn = tvConn;
    this.tvDevNote = tvDevNote;
    this.tvInfo = tvInfo;
    this.tvLog = tvLog;
    this.tvSimulatorStatus = tvSimulatorStatus;
    this.tvUpdateResult = tvUpdateResult;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root instance on every call: the view bind received, cast to LinearLayout.
    return rootView;
  }

  @NonNull
  public static ActivityDevBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root gets no layout params from a container.
    // The caller decides where to put the view returned by getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDevBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. With true, LayoutInflater would return the parent
    // instead of the layout root, and bind would then cast the parent and search the wrong tree.
    // Passing parent still lets it supply layout params for the root.
    View root = inflater.inflate(R.layout.activity_dev, parent, false);
    // attachToParent true requires a non-null parent, since addView is called on it directly; a
    // null parent combined with true throws NullPointerException on the next line.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the attach. If a required view is missing, the exception is thrown while
    // the root is already a child of parent.
    return bind(root);
  }

  /**
   * Works on any already inflated root of this layout. rootView must be a LinearLayout; otherwise
   * the cast before construction throws ClassCastException, and only after every lookup has
   * succeeded.
   */
  @NonNull
  public static ActivityDevBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one leaves the
    // block with its id, which is then reported.
    int id;
    // The labeled block is a break target, not a loop. Its body ends in a return, so reaching the
    // code after the block always means a lookup failed.
    missingId: {
      // id is reassigned before each lookup, so when a break fires it still holds the id that
      // failed. The order of lookups decides which view is reported when several are missing.
      id = R.id.btnBuildInfo;
      // findChildViewById returns null when no view under rootView carries the id. Its result is
      // assigned to the local type without a prior check, so a widget of another class under this
      // id fails with ClassCastException rather than the missing-view message.
      MaterialButton btnBuildInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnBuildInfo == null) {
        break missingId;
      }

      // For example, if btnBuildInfo is found but btnClearLog is not, id holds R.id.btnClearLog at
      // the break. The message then names btnClearLog, even if later views such as btnSend are
      // also absent.
      id = R.id.btnClearLog;
      MaterialButton btnClearLog = ViewBindings.findChildViewById(rootView, id);
      if (btnClearLog == null) {
        break missingId;
      }

      id = R.id.btnClearUpdateCache;
      MaterialButton btnClearUpdateCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearUpdateCache == null) {
        break missingId;
      }

      id = R.id.btnCopyDiag;
      MaterialButton btnCopyDiag = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyDiag == null) {
        break missingId;
      }

      id = R.id.btnCopyLog;
      MaterialButton btnCopyLog = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyLog == null) {
        break missingId;
      }

      id = R.id.btnDebugUpdate;
      MaterialButton btnDebugUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnDebugUpdate == null) {
        break missingId;
      }

      id = R.id.btnDisableDev;
      MaterialButton btnDisableDev = ViewBindings.findChildViewById(rootView, id);
      if (btnDisableDev == null) {
        break missingId;
      }

      id = R.id.btnDropDrill;
      MaterialButton btnDropDrill = ViewBindings.findChildViewById(rootView, id);
      if (btnDropDrill == null) {
        break missingId;
      }

      id = R.id.btnForceCrash;
      MaterialButton btnForceCrash = ViewBindings.findChildViewById(rootView, id);
      if (btnForceCrash == null) {
        break missingId;
      }

      id = R.id.btnInject;
      MaterialButton btnInject = ViewBindings.findChildViewById(rootView, id);
      if (btnInject == null) {
        break missingId;
      }

      id = R.id.btnInjectInfo;
      MaterialButton btnInjectInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnInjectInfo == null) {
        break missingId;
      }

      id = R.id.btnInjectInfoBare;
      MaterialButton btnInjectInfoBare = ViewBindings.findChildViewById(rootView, id);
      if (btnInjectInfoBare == null) {
        break missingId;
      }

      id = R.id.btnListAssets;
      MaterialButton btnListAssets = ViewBindings.findChildViewById(rootView, id);
      if (btnListAssets == null) {
        break missingId;
      }

      id = R.id.btnListBle;
      MaterialButton btnListBle = ViewBindings.findChildViewById(rootView, id);
      if (btnListBle == null) {
        break missingId;
      }

      id = R.id.btnListUsb;
      MaterialButton btnListUsb = ViewBindings.findChildViewById(rootView, id);
      if (btnListUsb == null) {
        break missingId;
      }

      id = R.id.btnOpenAbout;
      MaterialButton btnOpenAbout = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenAbout == null) {
        break missingId;
      }

      id = R.id.btnOpenConsole;
      MaterialButton btnOpenConsole = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenConsole == null) {
        break missingId;
      }

      id = R.id.btnOpenCustomFlash;
      MaterialButton btnOpenCustomFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenCustomFlash == null) {
        break missingId;
      }

      id = R.id.btnOpenDevTools;
      MaterialButton btnOpenDevTools = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenDevTools == null) {
        break missingId;
      }

      id = R.id.btnOpenGuide;
      MaterialButton btnOpenGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenGuide == null) {
        break missingId;
      }

      id = R.id.btnOpenPreview;
      MaterialButton btnOpenPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenPreview == null) {
        break missingId;
      }

      id = R.id.btnRefreshConn;
      MaterialButton btnRefreshConn = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshConn == null) {
        break missingId;
      }

      id = R.id.btnResetFirstLaunch;
      MaterialButton btnResetFirstLaunch = ViewBindings.findChildViewById(rootView, id);
      if (btnResetFirstLaunch == null) {
        break missingId;
      }

      id = R.id.btnSelfCheck;
      MaterialButton btnSelfCheck = ViewBindings.findChildViewById(rootView, id);
      if (btnSelfCheck == null) {
        break missingId;
      }

      id = R.id.btnSend;
      MaterialButton btnSend = ViewBindings.findChildViewById(rootView, id);
      if (btnSend == null) {
        break missingId;
      }

      id = R.id.btnSimConnect;
      MaterialButton btnSimConnect = ViewBindings.findChildViewById(rootView, id);
      if (btnSimConnect == null) {
        break missingId;
      }

      id = R.id.btnSimConnectReal;
      MaterialButton btnSimConnectReal = ViewBindings.findChildViewById(rootView, id);
      if (btnSimConnectReal == null) {
        break missingId;
      }

      id = R.id.btnSimDisconnect;
      MaterialButton btnSimDisconnect = ViewBindings.findChildViewById(rootView, id);
      if (btnSimDisconnect == null) {
        break missingId;
      }

      id = R.id.btnSimDisconnectReal;
      MaterialButton btnSimDisconnectReal = ViewBindings.findChildViewById(rootView, id);
      if (btnSimDisconnectReal == null) {
        break missingId;
      }

      id = R.id.btnSimOverlay;
      MaterialButton btnSimOverlay = ViewBindings.findChildViewById(rootView, id);
      if (btnSimOverlay == null) {
        break missingId;
      }

      id = R.id.btnViewCrash;
      MaterialButton btnViewCrash = ViewBindings.findChildViewById(rootView, id);
      if (btnViewCrash == null) {
        break missingId;
      }

      id = R.id.btnViewFirmware;
      MaterialButton btnViewFirmware = ViewBindings.findChildViewById(rootView, id);
      if (btnViewFirmware == null) {
        break missingId;
      }

      // Lookups for the non-button views follow the same pattern. Each local's type must equal the
      // matching field and constructor parameter type for the final call to compile.
      id = R.id.cardDevTestTools;
      MaterialCardView cardDevTestTools = ViewBindings.findChildViewById(rootView, id);
      if (cardDevTestTools == null) {
        break missingId;
      }

      // Looked up like the platform widgets. The typed assignment needs the layout to use
      // UpdateChannelPicker for this id.
      id = R.id.channelPicker;
      UpdateChannelPicker channelPicker = ViewBindings.findChildViewById(rootView, id);
      if (channelPicker == null) {
        break missingId;
      }

      id = R.id.containerCommands;
      LinearLayout containerCommands = ViewBindings.findChildViewById(rootView, id);
      if (containerCommands == null) {
        break missingId;
      }

      id = R.id.containerGames;
      LinearLayout containerGames = ViewBindings.findChildViewById(rootView, id);
      if (containerGames == null) {
        break missingId;
      }

      // Both text inputs are required views: a layout variant without either one fails here, even
      // if callers never touch it.
      id = R.id.etCmd;
      TextInputEditText etCmd = ViewBindings.findChildViewById(rootView, id);
      if (etCmd == null) {
        break missingId;
      }

      id = R.id.etMock;
      TextInputEditText etMock = ViewBindings.findChildViewById(rootView, id);
      if (etMock == null) {
        break missingId;
      }

      id = R.id.pbDebugUpdate;
      CircularProgressIndicator pbDebugUpdate = ViewBindings.findChildViewById(rootView, id);
      if (pbDebugUpdate == null) {
        break missingId;
      }

      id = R.id.swAnrWatchdog;
      MaterialSwitch swAnrWatchdog = ViewBindings.findChildViewById(rootView, id);
      if (swAnrWatchdog == null) {
        break missingId;
      }

      id = R.id.swDebugConsole;
      MaterialSwitch swDebugConsole = ViewBindings.findChildViewById(rootView, id);
      if (swDebugConsole == null) {
        break missingId;
      }

      id = R.id.swPacketCapture;
      MaterialSwitch swPacketCapture = ViewBindings.findChildViewById(rootView, id);
      if (swPacketCapture == null) {
        break missingId;
      }

      id = R.id.tilCmd;
      TextInputLayout tilCmd = ViewBindings.findChildViewById(rootView, id);
      if (tilCmd == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvConn;
      TextView tvConn = ViewBindings.findChildViewById(rootView, id);
      if (tvConn == null) {
        break missingId;
      }

      id = R.id.tvDevNote;
      TextView tvDevNote = ViewBindings.findChildViewById(rootView, id);
      if (tvDevNote == null) {
        break missingId;
      }

      id = R.id.tvInfo;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tvLog;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tvSimulatorStatus;
      TextView tvSimulatorStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSimulatorStatus == null) {
        break missingId;
      }

      // Final check. Past it, every local is non-null, which the constructor's @NonNull parameters
      // rely on.
      id = R.id.tvUpdateResult;
      TextView tvUpdateResult = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateResult == null) {
        break missingId;
      }

      // The cast to LinearLayout is the only check of the root's type. Arguments are passed in
      // field order, the same order as the lookups above.
      return new ActivityDevBinding((LinearLayout) rootView, btnBuildInfo, btnClearLog,
          btnClearUpdateCache, btnCopyDiag, btnCopyLog, btnDebugUpdate, btnDisableDev, btnDropDrill,
          btnForceCrash, btnInject, btnInjectInfo, btnInjectInfoBare, btnListAssets, btnListBle,
          btnListUsb, btnOpenAbout, btnOpenConsole, btnOpenCustomFlash, btnOpenDevTools,
          btnOpenGuide, btnOpenPreview, btnRefreshConn, btnResetFirstLaunch, btnSelfCheck, btnSend,
          btnSimConnect, btnSimConnectReal, btnSimDisconnect, btnSimDisconnectReal, btnSimOverlay,
          btnViewCrash, btnViewFirmware, cardDevTestTools, channelPicker, containerCommands,
          containerGames, etCmd, etMock, pbDebugUpdate, swAnrWatchdog, swDebugConsole,
          swPacketCapture, tilCmd, toolbar, tvConn, tvDevNote, tvInfo, tvLog, tvSimulatorStatus,
          tvUpdateResult);
    }
    // Reached only by a break. getResourceName turns the numeric id into its full name in
    // package:type/entry form, such as <package>:id/btnClearLog, so the message is readable. The
    // resource lookup runs only on this failure path.
    String missingId = rootView.getResources().getResourceName(id);
    // bind never returns null: a missing required view always ends in this exception. When the
    // call came through inflate with attachToParent true, the exception is thrown after that
    // attach.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
