/*
 * Inflates the activity_wrong_book layout and gives typed access to eleven views under a
 * LinearLayout root. These include a RecyclerView, a ChipGroup, a MaterialSwitch, a ProgressBar,
 * buttons and text views. Callers either inflate, which creates the hierarchy and then binds it,
 * or call bind directly on a hierarchy that already exists. bind checks each id in declaration
 * order and stops at the first miss, reporting it by resource name in a NullPointerException. On
 * success every field is a non-null final reference.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

public final class ActivityWrongBookBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot; it holds the exact view passed to bind, cast to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is set exactly once in the constructor and cannot be null, because bind
   * only constructs after each lookup returned a view.
   */
  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnPractice;

  @NonNull
  public final ChipGroup cgFilter;

  @NonNull
  public final HorizontalScrollView hsvFilter;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recyclerWrong;

  @NonNull
  public final MaterialSwitch switchAutoRemove;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvNoOptionsHint;

  @NonNull
  public final TextView tvSummary;

  /**
   * Private so that only bind, which has verified all eleven views, can create an instance.
   */
  private ActivityWrongBookBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnClear, @NonNull MaterialButton btnPractice,
      @NonNull ChipGroup cgFilter, @NonNull HorizontalScrollView hsvFilter,
      @NonNull ProgressBar progress, @NonNull RecyclerView recyclerWrong,
      @NonNull MaterialSwitch switchAutoRemove, @NonNull TextView tvEmpty,
      @NonNull TextView tvNoOptionsHint, @NonNull TextView tvSummary) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.btnPractice = btnPractice;
    this.cgFilter = cgFilter;
    this.hsvFilter = hsvFilter;
    this.progress = progress;
    this.recyclerWrong = recyclerWrong;
    this.switchAutoRemove = switchAutoRemove;
    this.tvEmpty = tvEmpty;
    this.tvNoOptionsHint = tvNoOptionsHint;
    this.tvSummary = tvSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWrongBookBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means no layout params are taken from one and nothing is attached; the caller
    // decides where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWrongBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the call return the layout root itself. A requested attach
    // is then done with addView, which throws NullPointerException if parent is null.
    View root = inflater.inflate(R.layout.activity_wrong_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWrongBookBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" so it can be reported.
    int id;
    // Leaving this block by break skips the return, so the throw after it runs only when some id
    // was not found.
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_clear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_practice;
      MaterialButton btnPractice = ViewBindings.findChildViewById(rootView, id);
      if (btnPractice == null) {
        break missingId;
      }

      // cg_filter and hsv_filter are looked up as separate ids, so each must exist below the root
      // in its own right; any nesting between them plays no part here.
      id = R.id.cg_filter;
      ChipGroup cgFilter = ViewBindings.findChildViewById(rootView, id);
      if (cgFilter == null) {
        break missingId;
      }

      id = R.id.hsv_filter;
      HorizontalScrollView hsvFilter = ViewBindings.findChildViewById(rootView, id);
      if (hsvFilter == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recycler_wrong;
      RecyclerView recyclerWrong = ViewBindings.findChildViewById(rootView, id);
      if (recyclerWrong == null) {
        break missingId;
      }

      id = R.id.switch_auto_remove;
      MaterialSwitch switchAutoRemove = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoRemove == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_no_options_hint;
      TextView tvNoOptionsHint = ViewBindings.findChildViewById(rootView, id);
      if (tvNoOptionsHint == null) {
        break missingId;
      }

      id = R.id.tv_summary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      // Reached only with all eleven views found; a root that is not a LinearLayout throws
      // ClassCastException at this cast.
      return new ActivityWrongBookBinding((LinearLayout) rootView, btnBack, btnClear, btnPractice,
          cgFilter, hsvFilter, progress, recyclerWrong, switchAutoRemove, tvEmpty, tvNoOptionsHint,
          tvSummary);
    }
    // Example: if recycler_wrong is absent, the six lookups before it pass, id still holds
    // R.id.recycler_wrong, and the message ends with its package:id/recycler_wrong name. The four
    // later ids are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
