/*
 * Holds typed references to the twenty-one required views of the activity_pointer layout, plus its
 * root. Both inflate overloads build the tree from that layout and pass the root to bind. bind
 * looks up each child by id in a fixed order and builds the binding only when all of them exist.
 * Otherwise it throws, naming the first id that was absent. Once built, every field is final and
 * refers to a view inside the tree returned by getRoot.
 */
package com.cyberia.mbos.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.cyberia.mbos.R;

public final class ActivityPointerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is set once, from a view that bind has already checked for null. Callers can
   * therefore use the fields without null checks for the life of the binding.
   */
  @NonNull
  public final MaterialButton btnCalibrate;

  @NonNull
  public final MaterialButton btnEnableService;

  @NonNull
  public final MaterialButton btnReconnectNow;

  @NonNull
  public final MaterialButton btnResetSens;

  @NonNull
  public final MaterialButton btnToggleRun;

  @NonNull
  public final Slider sliderDeadzone;

  @NonNull
  public final Slider sliderSensitivity;

  @NonNull
  public final Slider sliderSmooth;

  @NonNull
  public final Spinner spinnerBtnA;

  @NonNull
  public final Spinner spinnerBtnB;

  @NonNull
  public final Spinner spinnerCurve;

  @NonNull
  public final MaterialSwitch switchAutorecenter;

  @NonNull
  public final MaterialSwitch switchScroll;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvConnState;

  @NonNull
  public final TextView tvDeadzone;

  @NonNull
  public final TextView tvDropGuard;

  @NonNull
  public final TextView tvLive;

  @NonNull
  public final TextView tvRunState;

  @NonNull
  public final TextView tvSensitivity;

  @NonNull
  public final TextView tvSmooth;

  /**
   * Private, so instances come only from bind, which guarantees every argument was found. The
   * arguments follow the same order as the fields and as the lookups in bind.
   */
  private ActivityPointerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCalibrate, @NonNull MaterialButton btnEnableService,
      @NonNull MaterialButton btnReconnectNow, @NonNull MaterialButton btnResetSens,
      @NonNull MaterialButton btnToggleRun, @NonNull Slider sliderDeadzone,
      @NonNull Slider sliderSensitivity, @NonNull Slider sliderSmooth, @NonNull Spinner spinnerBtnA,
      @NonNull Spinner spinnerBtnB, @NonNull Spinner spinnerCurve,
      @NonNull MaterialSwitch switchAutorecenter, @NonNull MaterialSwitch switchScroll,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvConnState, @NonNull TextView tvDeadzone,
      @NonNull TextView tvDropGuard, @NonNull TextView tvLive, @NonNull TextView tvRunState,
      @NonNull TextView tvSensitivity, @NonNull TextView tvSmooth) {
    this.rootView = rootView;
    this.btnCalibrate = btnCalibrate;
    this.btnEnableService = btnEnableService;
    this.btnReconnectNow = btnReconnectNow;
    this.btnResetSens = btnResetSens;
    this.btnToggleRun = btnToggleRun;
    this.sliderDeadzone = sliderDeadzone;
    this.sliderSensitivity = sliderSensitivity;
    this.sliderSmooth = sliderSmooth;
    this.spinnerBtnA = spinnerBtnA;
    this.spinnerBtnB = spinnerBtnB;
    this.spinnerCurve = spinnerCurve;
    this.switchAutorecenter = switchAutorecenter;
    this.switchScroll = switchScroll;
    this.toolbar = toolbar;
    this.tvConnState = tvConnState;
    this.tvDeadzone = tvDeadzone;
    this.tvDropGuard = tvDropGuard;
    this.tvLive = tvLive;
    this.tvRunState = tvRunState;
    this.tvSensitivity = tvSensitivity;
    this.tvSmooth = tvSmooth;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root that bind received, typed as LinearLayout rather than View, so callers
    // get the top of the inflated tree without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityPointerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPointerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so its layout params apply to the root. The inflater is always
    // told not to attach, and attaching is handled by the flag below. A true flag with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.activity_pointer, parent, false);
    if (attachToParent) {
      // Attaching happens before bind runs. A missing view therefore still throws after the root
      // has already been added to the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPointerBinding bind(@NonNull View rootView) {
    // The first missing view breaks out of the block so its id can be reported.
    int id;
    missingId: {
      id = R.id.btnCalibrate;
      // findChildViewById takes its return type from the local variable. A view with this id but a
      // different class therefore fails here with a ClassCastException instead of yielding null.
      MaterialButton btnCalibrate = ViewBindings.findChildViewById(rootView, id);
      if (btnCalibrate == null) {
        break missingId;
      }

      id = R.id.btnEnableService;
      MaterialButton btnEnableService = ViewBindings.findChildViewById(rootView, id);
      if (btnEnableService == null) {
        break missingId;
      }

      id = R.id.btnReconnectNow;
      MaterialButton btnReconnectNow = ViewBindings.findChildViewById(rootView, id);
      if (btnReconnectNow == null) {
        break missingId;
      }

      id = R.id.btnResetSens;
      MaterialButton btnResetSens = ViewBindings.findChildViewById(rootView, id);
      if (btnResetSens == null) {
        break missingId;
      }

      id = R.id.btnToggleRun;
      MaterialButton btnToggleRun = ViewBindings.findChildViewById(rootView, id);
      if (btnToggleRun == null) {
        break missingId;
      }

      id = R.id.sliderDeadzone;
      Slider sliderDeadzone = ViewBindings.findChildViewById(rootView, id);
      if (sliderDeadzone == null) {
        break missingId;
      }

      id = R.id.sliderSensitivity;
      Slider sliderSensitivity = ViewBindings.findChildViewById(rootView, id);
      if (sliderSensitivity == null) {
        break missingId;
      }

      id = R.id.sliderSmooth;
      Slider sliderSmooth = ViewBindings.findChildViewById(rootView, id);
      if (sliderSmooth == null) {
        break missingId;
      }

      id = R.id.spinnerBtnA;
      Spinner spinnerBtnA = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBtnA == null) {
        break missingId;
      }

      id = R.id.spinnerBtnB;
      Spinner spinnerBtnB = ViewBindings.findChildViewById(rootView, id);
      if (spinnerBtnB == null) {
        break missingId;
      }

      id = R.id.spinnerCurve;
      Spinner spinnerCurve = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCurve == null) {
        break missingId;
      }

      id = R.id.switchAutorecenter;
      MaterialSwitch switchAutorecenter = ViewBindings.findChildViewById(rootView, id);
      if (switchAutorecenter == null) {
        break missingId;
      }

      id = R.id.switchScroll;
      MaterialSwitch switchScroll = ViewBindings.findChildViewById(rootView, id);
      if (switchScroll == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvConnState;
      TextView tvConnState = ViewBindings.findChildViewById(rootView, id);
      if (tvConnState == null) {
        break missingId;
      }

      id = R.id.tvDeadzone;
      TextView tvDeadzone = ViewBindings.findChildViewById(rootView, id);
      if (tvDeadzone == null) {
        break missingId;
      }

      id = R.id.tvDropGuard;
      TextView tvDropGuard = ViewBindings.findChildViewById(rootView, id);
      if (tvDropGuard == null) {
        break missingId;
      }

      id = R.id.tvLive;
      TextView tvLive = ViewBindings.findChildViewById(rootView, id);
      if (tvLive == null) {
        break missingId;
      }

      id = R.id.tvRunState;
      TextView tvRunState = ViewBindings.findChildViewById(rootView, id);
      if (tvRunState == null) {
        break missingId;
      }

      id = R.id.tvSensitivity;
      TextView tvSensitivity = ViewBindings.findChildViewById(rootView, id);
      if (tvSensitivity == null) {
        break missingId;
      }

      id = R.id.tvSmooth;
      TextView tvSmooth = ViewBindings.findChildViewById(rootView, id);
      if (tvSmooth == null) {
        break missingId;
      }

      // Reached only when all twenty-one lookups returned non-null. The cast to LinearLayout
      // happens here, after the lookups, so a wrong root type surfaces only once every child was
      // found.
      return new ActivityPointerBinding((LinearLayout) rootView, btnCalibrate, btnEnableService,
          btnReconnectNow, btnResetSens, btnToggleRun, sliderDeadzone, sliderSensitivity,
          sliderSmooth, spinnerBtnA, spinnerBtnB, spinnerCurve, switchAutorecenter, switchScroll,
          toolbar, tvConnState, tvDeadzone, tvDropGuard, tvLive, tvRunState, tvSensitivity,
          tvSmooth);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows a
    // readable name instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first gap in the lookup order is reported per call, because later views are never
    // looked up.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
