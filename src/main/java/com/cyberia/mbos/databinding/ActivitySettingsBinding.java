/*
 * Binds the settings screen's layout to typed fields so callers can reach each button, chip,
 * switch, slider and label without calling findViewById themselves. Either inflate overload
 * inflates the layout, optionally adds it to a parent, and hands the new root to bind. bind looks
 * up every required child by id in a fixed order and builds the binding only when all of them are
 * found. If one is missing, it throws a NullPointerException naming that view's resource id. Each
 * field is final and set once in the private constructor, so the views a binding holds stay the
 * same for its whole life.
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
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;
import com.cyberia.mbos.R;
import com.cyberia.mbos.ui.UpdateChannelPicker;

/**
 * Holds one reference per required view of the settings layout, plus its root; the only way to get
 * an instance is through bind or inflate.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and returned only through getRoot, which is typed as LinearLayout because bind
   * casts the root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is non-null because bind returns a binding only after each lookup has
   * succeeded.
   */
  @NonNull
  public final MaterialButton btnAbout;

  @NonNull
  public final MaterialButton btnBatteryFix;

  @NonNull
  public final MaterialButton btnCheckUpdate;

  @NonNull
  public final MaterialButton btnCrashGuard;

  @NonNull
  public final MaterialButton btnNotifFix;

  @NonNull
  public final MaterialButton btnReset;

  @NonNull
  public final MaterialButton btnStorageCleanup;

  @NonNull
  public final ChipGroup cgConsoleStyle;

  @NonNull
  public final ChipGroup cgDefaultConn;

  @NonNull
  public final ChipGroup cgReadInterval;

  @NonNull
  public final ChipGroup cgThemeColor;

  @NonNull
  public final ChipGroup cgThemeMode;

  /**
   * Typed as the app's own UpdateChannelPicker view, so the layout must declare a view of that
   * class, or of a subclass, under this id.
   */
  @NonNull
  public final UpdateChannelPicker channelPicker;

  @NonNull
  public final Chip chipColorDynamic;

  @NonNull
  public final Chip chipColorForest;

  @NonNull
  public final Chip chipColorGold;

  @NonNull
  public final Chip chipColorIndigo;

  @NonNull
  public final Chip chipColorM3;

  @NonNull
  public final Chip chipColorRose;

  @NonNull
  public final Chip chipColorTeal;

  @NonNull
  public final Chip chipConnBle;

  @NonNull
  public final Chip chipConnUsb;

  @NonNull
  public final Chip chipConsoleGrid;

  @NonNull
  public final Chip chipConsoleList;

  @NonNull
  public final Chip chipInterval1s;

  @NonNull
  public final Chip chipInterval2s;

  @NonNull
  public final Chip chipInterval5s;

  @NonNull
  public final Chip chipModeDark;

  @NonNull
  public final Chip chipModeLight;

  @NonNull
  public final Chip chipModeSystem;

  /**
   * Typed as a CircularProgressIndicator, so callers can drive it through the Material progress
   * indicator API without casting.
   */
  @NonNull
  public final CircularProgressIndicator pbCheckUpdate;

  @NonNull
  public final Slider sliderPointerSens;

  @NonNull
  public final MaterialSwitch swAnimation;

  @NonNull
  public final MaterialSwitch swAutoReconnect;

  @NonNull
  public final MaterialSwitch swExtApi;

  @NonNull
  public final MaterialSwitch swHaptic;

  @NonNull
  public final MaterialSwitch swKeepScreenOn;

  @NonNull
  public final MaterialSwitch swStartupSelfCheck;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvDynamicHint;

  @NonNull
  public final TextView tvPointerSens;

  @NonNull
  public final TextView tvUpdateStatus;

  /**
   * Private, so the only caller is bind, which passes all 42 child views only after each was
   * found; the constructor itself does no checking.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnAbout,
      @NonNull MaterialButton btnBatteryFix, @NonNull MaterialButton btnCheckUpdate,
      @NonNull MaterialButton btnCrashGuard, @NonNull MaterialButton btnNotifFix,
      @NonNull MaterialButton btnReset, @NonNull MaterialButton btnStorageCleanup,
      @NonNull ChipGroup cgConsoleStyle, @NonNull ChipGroup cgDefaultConn,
      @NonNull ChipGroup cgReadInterval, @NonNull ChipGroup cgThemeColor,
      @NonNull ChipGroup cgThemeMode, @NonNull UpdateChannelPicker channelPicker,
      @NonNull Chip chipColorDynamic, @NonNull Chip chipColorForest, @NonNull Chip chipColorGold,
      @NonNull Chip chipColorIndigo, @NonNull Chip chipColorM3, @NonNull Chip chipColorRose,
      @NonNull Chip chipColorTeal, @NonNull Chip chipConnBle, @NonNull Chip chipConnUsb,
      @NonNull Chip chipConsoleGrid, @NonNull Chip chipConsoleList, @NonNull Chip chipInterval1s,
      @NonNull Chip chipInterval2s, @NonNull Chip chipInterval5s, @NonNull Chip chipModeDark,
      @NonNull Chip chipModeLight, @NonNull Chip chipModeSystem,
      @NonNull CircularProgressIndicator pbCheckUpdate, @NonNull Slider sliderPointerSens,
      @NonNull MaterialSwitch swAnimation, @NonNull MaterialSwitch swAutoReconnect,
      @NonNull MaterialSwitch swExtApi, @NonNull MaterialSwitch swHaptic,
      @NonNull MaterialSwitch swKeepScreenOn, @NonNull MaterialSwitch swStartupSelfCheck,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvDynamicHint,
      @NonNull TextView tvPointerSens, @NonNull TextView tvUpdateStatus) {
    this.rootView = rootView;
    this.btnAbout = btnAbout;
    this.btnBatteryFix = btnBatteryFix;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnCrashGuard = btnCrashGuard;
    this.btnNotifFix = btnNotifFix;
    this.btnReset = btnReset;
    this.btnStorageCleanup = btnStorageCleanup;
    this.cgConsoleStyle = cgConsoleStyle;
    this.cgDefaultConn = cgDefaultConn;
    this.cgReadInterval = cgReadInterval;
    this.cgThemeColor = cgThemeColor;
    this.cgThemeMode = cgThemeMode;
    this.channelPicker = channelPicker;
    this.chipColorDynamic = chipColorDynamic;
    this.chipColorForest = chipColorForest;
    this.chipColorGold = chipColorGold;
    this.chipColorIndigo = chipColorIndigo;
    this.chipColorM3 = chipColorM3;
    this.chipColorRose = chipColorRose;
    this.chipColorTeal = chipColorTeal;
    this.chipConnBle = chipConnBle;
    this.chipConnUsb = chipConnUsb;
    this.chipConsoleGrid = chipConsoleGrid;
    this.chipConsoleList = chipConsoleList;
    this.chipInterval1s = chipInterval1s;
    this.chipInterval2s = chipInterval2s;
    this.chipInterval5s = chipInterval5s;
    this.chipModeDark = chipModeDark;
    this.chipModeLight = chipModeLight;
    this.chipModeSystem = chipModeSystem;
    this.pbCheckUpdate = pbCheckUpdate;
    this.sliderPointerSens = sliderPointerSens;
    this.swAnimation = swAnimation;
    this.swAutoReconnect = swAutoReconnect;
    this.swExtApi = swExtApi;
    this.swHaptic = swHaptic;
    this.swKeepScreenOn = swKeepScreenOn;
    this.swStartupSelfCheck = swStartupSelfCheck;
    this.toolbar = toolbar;
    this.tvDynamicHint = tvDynamicHint;
    this.tvPointerSens = tvPointerSens;
    this.tvUpdateStatus = tvUpdateStatus;
  }

  /**
   * Returns the same view that was passed to bind, not a copy or a parent.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the inflater cannot turn the root's layout_ attributes into layout
   * params; use the three-argument overload when those attributes matter.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when the caller wants attaching, so the inflater uses parent only to build
    // the root's layout params and returns the layout root itself rather than the parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; with a null parent this line
      // throws a NullPointerException.
      parent.addView(root);
    }
    // Binds the inflated layout root rather than the parent, so the lookups search only this
    // layout's own views.
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores the id before searching, so a break leaves id holding the first missing
    // view. The code after this block runs only through a break, because the success path returns
    // inside it.
    missingId: {
      // The lookup order decides which id is reported when several views are missing. For example,
      // if btnAbout is found but btnBatteryFix is not, the break happens with id equal to
      // R.id.btnBatteryFix, and the later views are never looked up.
      id = R.id.btnAbout;
      // findChildViewById returns a generically typed view, so the cast to MaterialButton happens
      // at this assignment. A view of another class under this id throws ClassCastException here
      // instead of breaking out.
      MaterialButton btnAbout = ViewBindings.findChildViewById(rootView, id);
      if (btnAbout == null) {
        break missingId;
      }

      id = R.id.btnBatteryFix;
      MaterialButton btnBatteryFix = ViewBindings.findChildViewById(rootView, id);
      if (btnBatteryFix == null) {
        break missingId;
      }

      id = R.id.btnCheckUpdate;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btnCrashGuard;
      MaterialButton btnCrashGuard = ViewBindings.findChildViewById(rootView, id);
      if (btnCrashGuard == null) {
        break missingId;
      }

      id = R.id.btnNotifFix;
      MaterialButton btnNotifFix = ViewBindings.findChildViewById(rootView, id);
      if (btnNotifFix == null) {
        break missingId;
      }

      id = R.id.btnReset;
      MaterialButton btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnStorageCleanup;
      MaterialButton btnStorageCleanup = ViewBindings.findChildViewById(rootView, id);
      if (btnStorageCleanup == null) {
        break missingId;
      }

      id = R.id.cgConsoleStyle;
      ChipGroup cgConsoleStyle = ViewBindings.findChildViewById(rootView, id);
      if (cgConsoleStyle == null) {
        break missingId;
      }

      id = R.id.cgDefaultConn;
      ChipGroup cgDefaultConn = ViewBindings.findChildViewById(rootView, id);
      if (cgDefaultConn == null) {
        break missingId;
      }

      id = R.id.cgReadInterval;
      ChipGroup cgReadInterval = ViewBindings.findChildViewById(rootView, id);
      if (cgReadInterval == null) {
        break missingId;
      }

      id = R.id.cgThemeColor;
      ChipGroup cgThemeColor = ViewBindings.findChildViewById(rootView, id);
      if (cgThemeColor == null) {
        break missingId;
      }

      id = R.id.cgThemeMode;
      ChipGroup cgThemeMode = ViewBindings.findChildViewById(rootView, id);
      if (cgThemeMode == null) {
        break missingId;
      }

      // Same generic lookup as the others, so a view under this id that is not an
      // UpdateChannelPicker fails with ClassCastException at this assignment.
      id = R.id.channelPicker;
      UpdateChannelPicker channelPicker = ViewBindings.findChildViewById(rootView, id);
      if (channelPicker == null) {
        break missingId;
      }

      id = R.id.chipColorDynamic;
      Chip chipColorDynamic = ViewBindings.findChildViewById(rootView, id);
      if (chipColorDynamic == null) {
        break missingId;
      }

      id = R.id.chipColorForest;
      Chip chipColorForest = ViewBindings.findChildViewById(rootView, id);
      if (chipColorForest == null) {
        break missingId;
      }

      id = R.id.chipColorGold;
      Chip chipColorGold = ViewBindings.findChildViewById(rootView, id);
      if (chipColorGold == null) {
        break missingId;
      }

      id = R.id.chipColorIndigo;
      Chip chipColorIndigo = ViewBindings.findChildViewById(rootView, id);
      if (chipColorIndigo == null) {
        break missingId;
      }

      id = R.id.chipColorM3;
      Chip chipColorM3 = ViewBindings.findChildViewById(rootView, id);
      if (chipColorM3 == null) {
        break missingId;
      }

      id = R.id.chipColorRose;
      Chip chipColorRose = ViewBindings.findChildViewById(rootView, id);
      if (chipColorRose == null) {
        break missingId;
      }

      id = R.id.chipColorTeal;
      Chip chipColorTeal = ViewBindings.findChildViewById(rootView, id);
      if (chipColorTeal == null) {
        break missingId;
      }

      id = R.id.chipConnBle;
      Chip chipConnBle = ViewBindings.findChildViewById(rootView, id);
      if (chipConnBle == null) {
        break missingId;
      }

      id = R.id.chipConnUsb;
      Chip chipConnUsb = ViewBindings.findChildViewById(rootView, id);
      if (chipConnUsb == null) {
        break missingId;
      }

      id = R.id.chipConsoleGrid;
      Chip chipConsoleGrid = ViewBindings.findChildViewById(rootView, id);
      if (chipConsoleGrid == null) {
        break missingId;
      }

      id = R.id.chipConsoleList;
      Chip chipConsoleList = ViewBindings.findChildViewById(rootView, id);
      if (chipConsoleList == null) {
        break missingId;
      }

      id = R.id.chipInterval1s;
      Chip chipInterval1s = ViewBindings.findChildViewById(rootView, id);
      if (chipInterval1s == null) {
        break missingId;
      }

      id = R.id.chipInterval2s;
      Chip chipInterval2s = ViewBindings.findChildViewById(rootView, id);
      if (chipInterval2s == null) {
        break missingId;
      }

      id = R.id.chipInterval5s;
      Chip chipInterval5s = ViewBindings.findChildViewById(rootView, id);
      if (chipInterval5s == null) {
        break missingId;
      }

      id = R.id.chipModeDark;
      Chip chipModeDark = ViewBindings.findChildViewById(rootView, id);
      if (chipModeDark == null) {
        break missingId;
      }

      id = R.id.chipModeLight;
      Chip chipModeLight = ViewBindings.findChildViewById(rootView, id);
      if (chipModeLight == null) {
        break missingId;
      }

      id = R.id.chipModeSystem;
      Chip chipModeSystem = ViewBindings.findChildViewById(rootView, id);
      if (chipModeSystem == null) {
        break missingId;
      }

      id = R.id.pbCheckUpdate;
      CircularProgressIndicator pbCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (pbCheckUpdate == null) {
        break missingId;
      }

      // A Slider is found here like any other view; the value range and the link to tvPointerSens
      // lie outside this class.
      id = R.id.sliderPointerSens;
      Slider sliderPointerSens = ViewBindings.findChildViewById(rootView, id);
      if (sliderPointerSens == null) {
        break missingId;
      }

      id = R.id.swAnimation;
      MaterialSwitch swAnimation = ViewBindings.findChildViewById(rootView, id);
      if (swAnimation == null) {
        break missingId;
      }

      id = R.id.swAutoReconnect;
      MaterialSwitch swAutoReconnect = ViewBindings.findChildViewById(rootView, id);
      if (swAutoReconnect == null) {
        break missingId;
      }

      id = R.id.swExtApi;
      MaterialSwitch swExtApi = ViewBindings.findChildViewById(rootView, id);
      if (swExtApi == null) {
        break missingId;
      }

      id = R.id.swHaptic;
      MaterialSwitch swHaptic = ViewBindings.findChildViewById(rootView, id);
      if (swHaptic == null) {
        break missingId;
      }

      id = R.id.swKeepScreenOn;
      MaterialSwitch swKeepScreenOn = ViewBindings.findChildViewById(rootView, id);
      if (swKeepScreenOn == null) {
        break missingId;
      }

      id = R.id.swStartupSelfCheck;
      MaterialSwitch swStartupSelfCheck = ViewBindings.findChildViewById(rootView, id);
      if (swStartupSelfCheck == null) {
        break missingId;
      }

      // The id R.id.toolbar is also used by the stability-tools binding, which causes no clash
      // because each lookup searches only under the rootView it was given.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvDynamicHint;
      TextView tvDynamicHint = ViewBindings.findChildViewById(rootView, id);
      if (tvDynamicHint == null) {
        break missingId;
      }

      id = R.id.tvPointerSens;
      TextView tvPointerSens = ViewBindings.findChildViewById(rootView, id);
      if (tvPointerSens == null) {
        break missingId;
      }

      // This is the last required lookup, so reaching the return below means all 42 views were
      // found.
      id = R.id.tvUpdateStatus;
      TextView tvUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateStatus == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; binding a view of any other class
      // throws ClassCastException here, after all the child lookups have already succeeded.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnAbout, btnBatteryFix,
          btnCheckUpdate, btnCrashGuard, btnNotifFix, btnReset, btnStorageCleanup, cgConsoleStyle,
          cgDefaultConn, cgReadInterval, cgThemeColor, cgThemeMode, channelPicker, chipColorDynamic,
          chipColorForest, chipColorGold, chipColorIndigo, chipColorM3, chipColorRose,
          chipColorTeal, chipConnBle, chipConnUsb, chipConsoleGrid, chipConsoleList, chipInterval1s,
          chipInterval2s, chipInterval5s, chipModeDark, chipModeLight, chipModeSystem,
          pbCheckUpdate, sliderPointerSens, swAnimation, swAutoReconnect, swExtApi, swHaptic,
          swKeepScreenOn, swStartupSelfCheck, toolbar, tvDynamicHint, tvPointerSens,
          tvUpdateStatus);
    }
    // getResourceName gives the full name in package:type/entry form, so a missing btnAbout reads
    // as "Missing required view with ID: com.cyberia.mbos:id/btnAbout".
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException, not a checked or state exception, so any
    // caller that wants to recover must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
