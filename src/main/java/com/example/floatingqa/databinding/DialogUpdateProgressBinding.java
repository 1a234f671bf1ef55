/*
 * Holds the NestedScrollView root of the dialog_update_progress layout, together with the action
 * button, the progress bar, and the version, size, percent and hint texts. inflate produces the
 * view tree and hands its root to bind. bind requires all six children and throws on the first one
 * it does not find. The binding only stores view references; callers update the bar and texts
 * through the public fields.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.button.MaterialButton;

/**
 * 更新下载进度对话框 Update Download Progress Dialog
 */
public final class DialogUpdateProgressBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which the ViewBinding interface requires.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final MaterialButton btnDownloadAction;

  @NonNull
  public final ProgressBar progressDownload;

  @NonNull
  public final TextView tvDownloadHint;

  @NonNull
  public final TextView tvDownloadPercent;

  @NonNull
  public final TextView tvDownloadSize;

  @NonNull
  public final TextView tvDownloadVersion;

  /**
   * Parameters follow alphabetical field order, the same order in which bind looks the views up.
   */
  private DialogUpdateProgressBinding(@NonNull NestedScrollView rootView,
      @NonNull MaterialButton btnDownloadAction, @NonNull ProgressBar progressDownload,
      @NonNull TextView tvDownloadHint, @NonNull TextView tvDownloadPercent,
      @NonNull TextView tvDownloadSize, @NonNull TextView tvDownloadVersion) {
    this.rootView = rootView;
    this.btnDownloadAction = btnDownloadAction;
    this.progressDownload = progressDownload;
    this.tvDownloadHint = tvDownloadHint;
    this.tvDownloadPercent = tvDownloadPercent;
    this.tvDownloadSize = tvDownloadSize;
    this.tvDownloadVersion = tvDownloadVersion;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_update_progress, parent, false);
    if (attachToParent) {
      // Adding the root here keeps the inflated root as the value passed to bind. A null parent
      // with attachToParent true throws NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateProgressBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup below records its ID in id first, so a break at any step leaves id at that
    // step's ID. For example, with tv_download_size missing and the four earlier views present,
    // the message names tv_download_size, and tv_download_version is never searched.
    missingId: {
      id = R.id.btn_download_action;
      MaterialButton btnDownloadAction = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadAction == null) {
        break missingId;
      }

      id = R.id.progress_download;
      // Because the variable is a ProgressBar, a view of another class under progress_download
      // fails with ClassCastException here, not with the missing-view error.
      ProgressBar progressDownload = ViewBindings.findChildViewById(rootView, id);
      if (progressDownload == null) {
        break missingId;
      }

      id = R.id.tv_download_hint;
      TextView tvDownloadHint = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadHint == null) {
        break missingId;
      }

      id = R.id.tv_download_percent;
      TextView tvDownloadPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadPercent == null) {
        break missingId;
      }

      id = R.id.tv_download_size;
      TextView tvDownloadSize = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadSize == null) {
        break missingId;
      }

      id = R.id.tv_download_version;
      TextView tvDownloadVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadVersion == null) {
        break missingId;
      }

      return new DialogUpdateProgressBinding((NestedScrollView) rootView, btnDownloadAction,
          progressDownload, tvDownloadHint, tvDownloadPercent, tvDownloadSize, tvDownloadVersion);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
