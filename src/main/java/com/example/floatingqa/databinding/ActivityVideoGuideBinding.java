/*
 * Inflates the activity_video_guide layout and exposes seven of its views, of five widget types
 * including a VideoView, under a LinearLayout root. The single-argument inflate forwards to the
 * three-argument form. That form inflates without attaching, optionally adds the root to the
 * parent, and passes it to bind. bind resolves ids one by one and either returns a fully populated
 * binding or throws a NullPointerException carrying the name of the first id it could not find.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityVideoGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Final and non-null like every public field here, since the constructor runs only after all
   * seven lookups have succeeded.
   */
  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnRetry;

  @NonNull
  public final LinearLayout llError;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView tvLoading;

  @NonNull
  public final FrameLayout videoContainer;

  @NonNull
  public final VideoView videoView;

  private ActivityVideoGuideBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnRetry,
      @NonNull LinearLayout llError, @NonNull ProgressBar progress, @NonNull TextView tvLoading,
      @NonNull FrameLayout videoContainer, @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRetry = btnRetry;
    this.llError = llError;
    this.progress = progress;
    this.tvLoading = tvLoading;
    this.videoContainer = videoContainer;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflating with no parent: the root stays detached and has no parent-derived layout
   * params.
   */
  @NonNull
  public static ActivityVideoGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attach is fixed to false so the returned view is the layout root; the manual addView below
    // then handles attaching, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_video_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoGuideBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" so it can be reported.
    int id;
    // All seven lookups share one exit; on any null, the code after this block builds the error
    // from the current id.
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_retry;
      MaterialButton btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.ll_error;
      LinearLayout llError = ViewBindings.findChildViewById(rootView, id);
      if (llError == null) {
        break missingId;
      }

      // The lookup only searches beneath rootView, so an id such as progress that other layouts
      // also use still resolves to this layout's own view.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.tv_loading;
      TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLoading == null) {
        break missingId;
      }

      id = R.id.video_container;
      FrameLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      id = R.id.video_view;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // Built only after every lookup succeeded; a root of another class makes the cast throw
      // ClassCastException instead of the missing-view error.
      return new ActivityVideoGuideBinding((LinearLayout) rootView, btnBack, btnRetry, llError,
          progress, tvLoading, videoContainer, videoView);
    }
    // Example: if video_view alone is missing, all six earlier lookups pass, id holds
    // R.id.video_view, and the message ends with that id's package:id/video_view name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
