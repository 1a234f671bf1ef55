/*
 * Wraps the activity_favorites layout in a typed holder of two buttons, a RecyclerView and two
 * text views under a LinearLayout root. inflate creates the tree and forwards its root to bind,
 * and bind also accepts a tree inflated elsewhere. bind resolves the five ids in order and throws
 * on the first one it cannot find, naming it in the message.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for activity_favorites, with its views resolved once in bind.
 */
public final class ActivityFavoritesBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout rather than a plain View.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final RecyclerView recyclerFavorites;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvSummary;

  /**
   * Private, so every instance has passed the null checks in bind.
   */
  private ActivityFavoritesBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnClear, @NonNull RecyclerView recyclerFavorites,
      @NonNull TextView tvEmpty, @NonNull TextView tvSummary) {
    // btnBack and btnClear are both buttons, and tvEmpty and tvSummary are both TextViews, so the
    // argument order in bind must match this constructor.
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnClear = btnClear;
    this.recyclerFavorites = recyclerFavorites;
    this.tvEmpty = tvEmpty;
    this.tvSummary = tvSummary;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFavoritesBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached and without layout parameters from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFavoritesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, because attaching would make it return parent. addView
    // below does the attaching while root stays the layout root.
    View root = inflater.inflate(R.layout.activity_favorites, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFavoritesBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" so it can be reported.
    int id;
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

      id = R.id.recycler_favorites;
      RecyclerView recyclerFavorites = ViewBindings.findChildViewById(rootView, id);
      if (recyclerFavorites == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tv_summary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a LinearLayout.
      return new ActivityFavoritesBinding((LinearLayout) rootView, btnBack, btnClear,
          recyclerFavorites, tvEmpty, tvSummary);
    }
    // Turns the int id into its resource name so the exception shows which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
