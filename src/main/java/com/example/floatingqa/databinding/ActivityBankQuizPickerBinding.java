/*
 * Wraps the activity_bank_quiz_picker layout in a typed holder: three buttons, a chip group, five
 * chips, a search field, a progress bar, a RecyclerView and two text views. inflate produces the
 * view tree and passes its root to bind, and bind can also be used on a tree created elsewhere.
 * bind resolves the fourteen ids one after another and throws on the first gap, so each public
 * field is set once a holder is returned. getRoot hands back the root as a LinearLayout.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

/**
 * Binding for activity_bank_quiz_picker, with its views resolved once in bind.
 */
public final class ActivityBankQuizPickerBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, whose return type narrows View to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnImport;

  @NonNull
  public final MaterialButton btnSearch;

  @NonNull
  public final ChipGroup cgCount;

  @NonNull
  public final Chip chipCount10;

  @NonNull
  public final Chip chipCount100;

  @NonNull
  public final Chip chipCount20;

  @NonNull
  public final Chip chipCount50;

  @NonNull
  public final Chip chipCountAll;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recyclerBanks;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvMatch;

  /**
   * Private, so every instance has passed the null checks in bind.
   */
  private ActivityBankQuizPickerBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnImport,
      @NonNull MaterialButton btnSearch, @NonNull ChipGroup cgCount, @NonNull Chip chipCount10,
      @NonNull Chip chipCount100, @NonNull Chip chipCount20, @NonNull Chip chipCount50,
      @NonNull Chip chipCountAll, @NonNull EditText etSearch, @NonNull ProgressBar progress,
      @NonNull RecyclerView recyclerBanks, @NonNull TextView tvEmpty, @NonNull TextView tvMatch) {
    // The constructor stores each argument as-is, so the call in bind must pass them in this exact
    // order. Many arguments share a type, such as the five Chips, and swapping two of them would
    // still compile.
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnImport = btnImport;
    this.btnSearch = btnSearch;
    this.cgCount = cgCount;
    this.chipCount10 = chipCount10;
    this.chipCount100 = chipCount100;
    this.chipCount20 = chipCount20;
    this.chipCount50 = chipCount50;
    this.chipCountAll = chipCountAll;
    this.etSearch = etSearch;
    this.progress = progress;
    this.recyclerBanks = recyclerBanks;
    this.tvEmpty = tvEmpty;
    this.tvMatch = tvMatch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBankQuizPickerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout parameters from a container and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBankQuizPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when the caller wants attaching, because LayoutInflater would
    // otherwise return the parent instead of the layout root, and bind must receive the root.
    View root = inflater.inflate(R.layout.activity_bank_quiz_picker, parent, false);
    // A true attachToParent needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBankQuizPickerBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" so it can be reported.
    int id;
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_import;
      MaterialButton btnImport = ViewBindings.findChildViewById(rootView, id);
      if (btnImport == null) {
        break missingId;
      }

      // If btn_back and btn_import exist but btn_search does not, id still holds R.id.btn_search
      // when the break leaves the block.
      id = R.id.btn_search;
      MaterialButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.cg_count;
      ChipGroup cgCount = ViewBindings.findChildViewById(rootView, id);
      if (cgCount == null) {
        break missingId;
      }

      id = R.id.chip_count_10;
      Chip chipCount10 = ViewBindings.findChildViewById(rootView, id);
      if (chipCount10 == null) {
        break missingId;
      }

      id = R.id.chip_count_100;
      Chip chipCount100 = ViewBindings.findChildViewById(rootView, id);
      if (chipCount100 == null) {
        break missingId;
      }

      id = R.id.chip_count_20;
      Chip chipCount20 = ViewBindings.findChildViewById(rootView, id);
      if (chipCount20 == null) {
        break missingId;
      }

      id = R.id.chip_count_50;
      Chip chipCount50 = ViewBindings.findChildViewById(rootView, id);
      if (chipCount50 == null) {
        break missingId;
      }

      id = R.id.chip_count_all;
      Chip chipCountAll = ViewBindings.findChildViewById(rootView, id);
      if (chipCountAll == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recycler_banks;
      RecyclerView recyclerBanks = ViewBindings.findChildViewById(rootView, id);
      if (recyclerBanks == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_match;
      TextView tvMatch = ViewBindings.findChildViewById(rootView, id);
      if (tvMatch == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout; any other root type throws
      // ClassCastException here.
      return new ActivityBankQuizPickerBinding((LinearLayout) rootView, btnBack, btnImport,
          btnSearch, cgCount, chipCount10, chipCount100, chipCount20, chipCount50, chipCountAll,
          etSearch, progress, recyclerBanks, tvEmpty, tvMatch);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the missing view rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
