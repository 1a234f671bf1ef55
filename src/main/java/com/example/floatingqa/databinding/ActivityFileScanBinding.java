/*
 * Wraps the activity_file_scan layout in a typed holder of five buttons, a LinearLayout, a
 * RecyclerView and two text views under a LinearLayout root. inflate builds the tree and forwards
 * its root to bind, which also works on a tree inflated elsewhere. bind checks the nine ids in a
 * fixed order and throws a NullPointerException naming the first absent one, so a returned holder
 * has every field set.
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
 * Binding for activity_file_scan (本地文件扫描页).
 */
public final class ActivityFileScanBinding implements ViewBinding {
  /**
   * Kept private; getRoot returns it typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnChangeFolder;

  @NonNull
  public final MaterialButton btnImportSelected;

  @NonNull
  public final MaterialButton btnPickFolder;

  @NonNull
  public final MaterialButton btnRefresh;

  @NonNull
  public final MaterialButton btnSelectAll;

  @NonNull
  public final LinearLayout layoutNoFolder;

  @NonNull
  public final RecyclerView recyclerFiles;

  @NonNull
  public final TextView tvCount;

  @NonNull
  public final TextView tvEmpty;

  /**
   * Private, so instances come only from bind after every lookup has passed. Five arguments share
   * the MaterialButton type, so bind must pass them in this order.
   */
  private ActivityFileScanBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnChangeFolder, @NonNull MaterialButton btnImportSelected,
      @NonNull MaterialButton btnPickFolder, @NonNull MaterialButton btnRefresh,
      @NonNull MaterialButton btnSelectAll, @NonNull LinearLayout layoutNoFolder,
      @NonNull RecyclerView recyclerFiles, @NonNull TextView tvCount, @NonNull TextView tvEmpty) {
    this.rootView = rootView;
    this.btnChangeFolder = btnChangeFolder;
    this.btnImportSelected = btnImportSelected;
    this.btnPickFolder = btnPickFolder;
    this.btnRefresh = btnRefresh;
    this.btnSelectAll = btnSelectAll;
    this.layoutNoFolder = layoutNoFolder;
    this.recyclerFiles = recyclerFiles;
    this.tvCount = tvCount;
    this.tvEmpty = tvEmpty;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFileScanBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves root detached and without container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFileScanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the result is always the layout root; with true,
    // LayoutInflater would return parent, which bind cannot use.
    View root = inflater.inflate(R.layout.activity_file_scan, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFileScanBinding bind(@NonNull View rootView) {
    // id is overwritten before every lookup, so when the block below is left by a break it holds
    // the id that failed.
    int id;
    missingId: {
      id = R.id.btn_change_folder;
      MaterialButton btnChangeFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeFolder == null) {
        break missingId;
      }

      id = R.id.btn_import_selected;
      MaterialButton btnImportSelected = ViewBindings.findChildViewById(rootView, id);
      if (btnImportSelected == null) {
        break missingId;
      }

      id = R.id.btn_pick_folder;
      MaterialButton btnPickFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnPickFolder == null) {
        break missingId;
      }

      id = R.id.btn_refresh;
      MaterialButton btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btn_select_all;
      MaterialButton btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      // With all five buttons present but layout_no_folder absent, the break leaves with id set to
      // R.id.layout_no_folder.
      id = R.id.layout_no_folder;
      LinearLayout layoutNoFolder = ViewBindings.findChildViewById(rootView, id);
      if (layoutNoFolder == null) {
        break missingId;
      }

      id = R.id.recycler_files;
      RecyclerView recyclerFiles = ViewBindings.findChildViewById(rootView, id);
      if (recyclerFiles == null) {
        break missingId;
      }

      id = R.id.tv_count;
      TextView tvCount = ViewBindings.findChildViewById(rootView, id);
      if (tvCount == null) {
        break missingId;
      }

      id = R.id.tv_empty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      // Only reached after all nine lookups succeed; the root must be a LinearLayout or the cast
      // throws.
      return new ActivityFileScanBinding((LinearLayout) rootView, btnChangeFolder,
          btnImportSelected, btnPickFolder, btnRefresh, btnSelectAll, layoutNoFolder,
          recyclerFiles, tvCount, tvEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resource name, not the raw int.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
