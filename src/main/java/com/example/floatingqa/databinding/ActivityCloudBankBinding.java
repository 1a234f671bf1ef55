/*
 * Wraps the activity_cloud_bank layout in a typed holder of four buttons, four LinearLayout
 * containers, a search field and a progress bar, all under a LinearLayout root. inflate builds the
 * view tree and forwards its root to bind, which may also be called on a tree inflated elsewhere.
 * bind checks the ten ids in a fixed order and throws on the first one missing, so a returned
 * holder has every field set.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for activity_cloud_bank (云端题库).
 */
public final class ActivityCloudBankBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnImportLocal;

  @NonNull
  public final MaterialButton btnRefreshCloud;

  @NonNull
  public final MaterialButton btnRefreshPublic;

  /**
   * cloudList, llTagFilter, localList and publicList share the LinearLayout type, so the compiler
   * cannot catch two of them being swapped in the constructor call.
   */
  @NonNull
  public final LinearLayout cloudList;

  @NonNull
  public final EditText etSearchPublic;

  @NonNull
  public final LinearLayout llTagFilter;

  @NonNull
  public final LinearLayout localList;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final LinearLayout publicList;

  private ActivityCloudBankBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull MaterialButton btnImportLocal, @NonNull MaterialButton btnRefreshCloud,
      @NonNull MaterialButton btnRefreshPublic, @NonNull LinearLayout cloudList,
      @NonNull EditText etSearchPublic, @NonNull LinearLayout llTagFilter,
      @NonNull LinearLayout localList, @NonNull ProgressBar progress,
      @NonNull LinearLayout publicList) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnImportLocal = btnImportLocal;
    this.btnRefreshCloud = btnRefreshCloud;
    this.btnRefreshPublic = btnRefreshPublic;
    this.cloudList = cloudList;
    this.etSearchPublic = etSearchPublic;
    this.llTagFilter = llTagFilter;
    this.localList = localList;
    this.progress = progress;
    this.publicList = publicList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCloudBankBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root is inflated without container layout parameters and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCloudBankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps root as the layout's own root; with true,
    // LayoutInflater would hand back parent, which bind cannot use.
    View root = inflater.inflate(R.layout.activity_cloud_bank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCloudBankBinding bind(@NonNull View rootView) {
    // id always holds the id of the most recent lookup, so a break out of the block below carries
    // the id that failed.
    int id;
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_import_local;
      MaterialButton btnImportLocal = ViewBindings.findChildViewById(rootView, id);
      if (btnImportLocal == null) {
        break missingId;
      }

      id = R.id.btn_refresh_cloud;
      MaterialButton btnRefreshCloud = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshCloud == null) {
        break missingId;
      }

      id = R.id.btn_refresh_public;
      MaterialButton btnRefreshPublic = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshPublic == null) {
        break missingId;
      }

      // If cloud_list is absent, id is R.id.cloud_list at the break and the thrown message names
      // cloud_list.
      id = R.id.cloud_list;
      LinearLayout cloudList = ViewBindings.findChildViewById(rootView, id);
      if (cloudList == null) {
        break missingId;
      }

      id = R.id.et_search_public;
      EditText etSearchPublic = ViewBindings.findChildViewById(rootView, id);
      if (etSearchPublic == null) {
        break missingId;
      }

      id = R.id.ll_tag_filter;
      LinearLayout llTagFilter = ViewBindings.findChildViewById(rootView, id);
      if (llTagFilter == null) {
        break missingId;
      }

      id = R.id.local_list;
      LinearLayout localList = ViewBindings.findChildViewById(rootView, id);
      if (localList == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.public_list;
      LinearLayout publicList = ViewBindings.findChildViewById(rootView, id);
      if (publicList == null) {
        break missingId;
      }

      // Reached only when all ten lookups succeed; the root must be a LinearLayout or the cast
      // throws.
      return new ActivityCloudBankBinding((LinearLayout) rootView, btnBack, btnImportLocal,
          btnRefreshCloud, btnRefreshPublic, cloudList, etSearchPublic, llTagFilter, localList,
          progress, publicList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException here stops construction outright, and no partial holder is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
