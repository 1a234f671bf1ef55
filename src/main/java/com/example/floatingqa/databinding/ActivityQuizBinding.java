package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.floatingqa.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for activity_quiz, with its views resolved once in bind.
 */
public final class ActivityQuizBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final ImageButton btnFavorite;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final MaterialButton btnPrev;

  @NonNull
  public final MaterialButton btnSubmit;

  @NonNull
  public final LinearLayout llLoading;

  @NonNull
  public final LinearLayout llReveal;

  @NonNull
  public final LinearLayout optionsContainer;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvAnswered;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvRevealAnswer;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvTopTitle;

  @NonNull
  public final TextView tvType;

  /**
   * Private, so every instance has passed the null checks in bind.
   */
  private ActivityQuizBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnBack,
      @NonNull ImageButton btnFavorite, @NonNull MaterialButton btnNext,
      @NonNull MaterialButton btnPrev, @NonNull MaterialButton btnSubmit,
      @NonNull LinearLayout llLoading, @NonNull LinearLayout llReveal,
      @NonNull LinearLayout optionsContainer, @NonNull ProgressBar progressBar,
      @NonNull TextView tvAnswered, @NonNull TextView tvProgress, @NonNull TextView tvRevealAnswer,
      @NonNull TextView tvTitle, @NonNull TextView tvTopTitle, @NonNull TextView tvType) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnFavorite = btnFavorite;
    this.btnNext = btnNext;
    this.btnPrev = btnPrev;
    this.btnSubmit = btnSubmit;
    this.llLoading = llLoading;
    this.llReveal = llReveal;
    this.optionsContainer = optionsContainer;
    this.progressBar = progressBar;
    this.tvAnswered = tvAnswered;
    this.tvProgress = tvProgress;
    this.tvRevealAnswer = tvRevealAnswer;
    this.tvTitle = tvTitle;
    this.tvTopTitle = tvTopTitle;
    this.tvType = tvType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQuizBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQuizBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_quiz, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQuizBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id still in "id" so it can be reported.
    int id;
    missingId: {
      id = R.id.btn_back;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_favorite;
      ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
      if (btnFavorite == null) {
        break missingId;
      }

      id = R.id.btn_next;
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.btn_prev;
      MaterialButton btnPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnPrev == null) {
        break missingId;
      }

      id = R.id.btn_submit;
      MaterialButton btnSubmit = ViewBindings.findChildViewById(rootView, id);
      if (btnSubmit == null) {
        break missingId;
      }

      id = R.id.ll_loading;
      LinearLayout llLoading = ViewBindings.findChildViewById(rootView, id);
      if (llLoading == null) {
        break missingId;
      }

      id = R.id.ll_reveal;
      LinearLayout llReveal = ViewBindings.findChildViewById(rootView, id);
      if (llReveal == null) {
        break missingId;
      }

      id = R.id.options_container;
      LinearLayout optionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (optionsContainer == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_answered;
      TextView tvAnswered = ViewBindings.findChildViewById(rootView, id);
      if (tvAnswered == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tv_reveal_answer;
      TextView tvRevealAnswer = ViewBindings.findChildViewById(rootView, id);
      if (tvRevealAnswer == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_top_title;
      TextView tvTopTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTopTitle == null) {
        break missingId;
      }

      id = R.id.tv_type;
      TextView tvType = ViewBindings.findChildViewById(rootView, id);
      if (tvType == null) {
        break missingId;
      }

      return new ActivityQuizBinding((LinearLayout) rootView, btnBack, btnFavorite, btnNext,
          btnPrev, btnSubmit, llLoading, llReveal, optionsContainer, progressBar, tvAnswered,
          tvProgress, tvRevealAnswer, tvTitle, tvTopTitle, tvType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
