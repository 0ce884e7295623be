/*
 * Binds the stability-tools screen's layout to typed fields for its toolbar, scroll container,
 * three cards and a step list. Either inflate overload inflates the layout, optionally adds it to
 * a parent, and passes the new root to bind. bind looks up each of the six required children in
 * order and throws a NullPointerException naming the first missing one.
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
import com.google.android.material.card.MaterialCardView;
import com.cyberia.mbos.R;

/**
 * Holds final references set once by the private constructor; instances come only from bind or
 * inflate.
 */
public final class ActivityStabilityToolsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView cardFaq;

  @NonNull
  public final MaterialCardView cardFwCompare;

  @NonNull
  public final MaterialCardView cardSelfCheck;

  @NonNull
  public final LinearLayout llSteps;

  /**
   * scroll and llSteps are each looked up directly under the root, so this class relies on no
   * nesting between them.
   */
  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivityStabilityToolsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView cardFaq, @NonNull MaterialCardView cardFwCompare,
      @NonNull MaterialCardView cardSelfCheck, @NonNull LinearLayout llSteps,
      @NonNull NestedScrollView scroll, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.cardFaq = cardFaq;
    this.cardFwCompare = cardFwCompare;
    this.cardSelfCheck = cardSelfCheck;
    this.llSteps = llSteps;
    this.scroll = scroll;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStabilityToolsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStabilityToolsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so that the parent only supplies layout params; attaching is done on the next
    // lines, which require a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_stability_tools, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStabilityToolsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // On a break, id holds the first missing view in lookup order; for example, a missing
    // cardFwCompare is reported even if toolbar is also absent.
    missingId: {
      id = R.id.cardFaq;
      MaterialCardView cardFaq = ViewBindings.findChildViewById(rootView, id);
      if (cardFaq == null) {
        break missingId;
      }

      id = R.id.cardFwCompare;
      MaterialCardView cardFwCompare = ViewBindings.findChildViewById(rootView, id);
      if (cardFwCompare == null) {
        break missingId;
      }

      id = R.id.cardSelfCheck;
      MaterialCardView cardSelfCheck = ViewBindings.findChildViewById(rootView, id);
      if (cardSelfCheck == null) {
        break missingId;
      }

      id = R.id.llSteps;
      LinearLayout llSteps = ViewBindings.findChildViewById(rootView, id);
      if (llSteps == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      // Shares R.id.toolbar with the settings binding, which is harmless because the lookup is
      // limited to this rootView.
      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root class throws
      // ClassCastException here.
      return new ActivityStabilityToolsBinding((LinearLayout) rootView, cardFaq, cardFwCompare,
          cardSelfCheck, llSteps, scroll, toolbar);
    }
    // getResourceName turns the numeric id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
