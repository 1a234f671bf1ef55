/*
 * Holds the LinearLayout root of the fragment_discover layout and the eight views the fragment
 * reaches. These are a FrameLayout banner container, five MaterialButtons (three import, one
 * export and one scan) and the emptyState and libraryList containers. inflate inflates the layout
 * and passes its root to bind. bind finds each child by ID in alphabetical field order and throws
 * on the first one that is absent. Because emptyState and libraryList are both required, the
 * layout must contain both at once.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.button.MaterialButton;

/**
 * Discover 发现页 Discover Tab Fragment
 */
public final class FragmentDiscoverBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Only the container is bound; views placed inside it later are not fields of this binding.
   */
  @NonNull
  public final FrameLayout adBannerDiscover;

  @NonNull
  public final MaterialButton btnExportTop;

  /**
   * There are three import buttons, at the top, at the bottom and inside the empty state. Each one
   * is a separate view and a separate field.
   */
  @NonNull
  public final MaterialButton btnImportBottom;

  @NonNull
  public final MaterialButton btnImportEmpty;

  @NonNull
  public final MaterialButton btnImportTop;

  @NonNull
  public final MaterialButton btnScanTop;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final LinearLayout libraryList;

  /**
   * All eight child views are required and none is nullable, so every ID must exist in whichever
   * layout variant gets inflated.
   */
  private FragmentDiscoverBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout adBannerDiscover, @NonNull MaterialButton btnExportTop,
      @NonNull MaterialButton btnImportBottom,
      @NonNull MaterialButton btnImportEmpty, @NonNull MaterialButton btnImportTop,
      @NonNull MaterialButton btnScanTop, @NonNull LinearLayout emptyState,
      @NonNull LinearLayout libraryList) {
    this.rootView = rootView;
    this.adBannerDiscover = adBannerDiscover;
    this.btnExportTop = btnExportTop;
    this.btnImportBottom = btnImportBottom;
    this.btnImportEmpty = btnImportEmpty;
    this.btnImportTop = btnImportTop;
    this.btnScanTop = btnScanTop;
    this.emptyState = emptyState;
    this.libraryList = libraryList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDiscoverBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attachment, so the returned root has no parent yet.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDiscoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the return value as the layout root rather than the
    // parent, which bind needs. Attachment is then done by addView when requested.
    View root = inflater.inflate(R.layout.fragment_discover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDiscoverBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step sets id, looks the view up and breaks on null. The order decides which ID is
    // reported when several are missing; for example, btn_scan_top is reported before empty_state.
    missingId: {
      id = R.id.ad_banner_discover;
      FrameLayout adBannerDiscover = ViewBindings.findChildViewById(rootView, id);
      if (adBannerDiscover == null) {
        break missingId;
      }

      id = R.id.btn_export_top;
      MaterialButton btnExportTop = ViewBindings.findChildViewById(rootView, id);
      if (btnExportTop == null) {
        break missingId;
      }

      id = R.id.btn_import_bottom;
      MaterialButton btnImportBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnImportBottom == null) {
        break missingId;
      }

      id = R.id.btn_import_empty;
      MaterialButton btnImportEmpty = ViewBindings.findChildViewById(rootView, id);
      if (btnImportEmpty == null) {
        break missingId;
      }

      id = R.id.btn_import_top;
      MaterialButton btnImportTop = ViewBindings.findChildViewById(rootView, id);
      if (btnImportTop == null) {
        break missingId;
      }

      id = R.id.btn_scan_top;
      MaterialButton btnScanTop = ViewBindings.findChildViewById(rootView, id);
      if (btnScanTop == null) {
        break missingId;
      }

      id = R.id.empty_state;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.library_list;
      LinearLayout libraryList = ViewBindings.findChildViewById(rootView, id);
      if (libraryList == null) {
        break missingId;
      }

      // Throws ClassCastException if the view given to bind is not a LinearLayout.
      return new FragmentDiscoverBinding((LinearLayout) rootView, adBannerDiscover, btnExportTop,
          btnImportBottom, btnImportEmpty, btnImportTop, btnScanTop, emptyState, libraryList);
    }
    // For example, on a tree lacking only library_list, all seven earlier lookups succeed, id is
    // R.id.library_list, and the thrown message ends in id/library_list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
