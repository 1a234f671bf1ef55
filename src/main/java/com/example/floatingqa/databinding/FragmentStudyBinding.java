/*
 * Binds the fragment_study layout to final references for its root FrameLayout and twenty child
 * views, including cards, text views, a ViewPager2 and a NestedScrollView. The inflate overloads
 * create the tree and pass it to bind. bind resolves every id in a fixed order and only then calls
 * the private constructor, so an instance exists only when every view was found. Holds references
 * only, with no other state.
 */
package com.example.floatingqa.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.example.floatingqa.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Construction goes through bind alone, so every field points into the tree under rootView.
 */
public final class FragmentStudyBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as FrameLayout, which saves callers a cast.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialCardView cardAdBanner;

  @NonNull
  public final MaterialCardView cardCamera;

  @NonNull
  public final MaterialCardView cardCloudBank;

  @NonNull
  public final MaterialCardView cardFavorites;

  @NonNull
  public final MaterialCardView cardFloating;

  @NonNull
  public final MaterialCardView cardHeader;

  @NonNull
  public final MaterialCardView cardQuiz;

  @NonNull
  public final MaterialCardView cardWrongBook;

  /**
   * Typed as plain View, so whatever view class sits under this id satisfies the lookup without a
   * cast failure.
   */
  @NonNull
  public final View floatingSwitchDot;

  @NonNull
  public final AppCompatImageView ivHeaderMegaphone;

  @NonNull
  public final LinearLayout llAdDots;

  @NonNull
  public final LinearLayout studyContent;

  @NonNull
  public final NestedScrollView studyScroll;

  @NonNull
  public final TextView tvAdPlaceholder;

  @NonNull
  public final TextView tvFloatingSub;

  @NonNull
  public final TextView tvFloatingTitle;

  @NonNull
  public final TextView tvHeaderSub;

  @NonNull
  public final TextView tvHeaderTitle;

  @NonNull
  public final TextView tvWrongBookSub;

  @NonNull
  public final ViewPager2 vpAd;

  /**
   * Stores its arguments in field order; the argument list of the call at the end of bind must
   * match it exactly.
   */
  private FragmentStudyBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialCardView cardAdBanner, @NonNull MaterialCardView cardCamera,
      @NonNull MaterialCardView cardCloudBank, @NonNull MaterialCardView cardFavorites,
      @NonNull MaterialCardView cardFloating, @NonNull MaterialCardView cardHeader,
      @NonNull MaterialCardView cardQuiz, @NonNull MaterialCardView cardWrongBook,
      @NonNull View floatingSwitchDot, @NonNull AppCompatImageView ivHeaderMegaphone,
      @NonNull LinearLayout llAdDots, @NonNull LinearLayout studyContent,
      @NonNull NestedScrollView studyScroll, @NonNull TextView tvAdPlaceholder,
      @NonNull TextView tvFloatingSub, @NonNull TextView tvFloatingTitle,
      @NonNull TextView tvHeaderSub, @NonNull TextView tvHeaderTitle,
      @NonNull TextView tvWrongBookSub, @NonNull ViewPager2 vpAd) {
    this.rootView = rootView;
    this.cardAdBanner = cardAdBanner;
    this.cardCamera = cardCamera;
    this.cardCloudBank = cardCloudBank;
    this.cardFavorites = cardFavorites;
    this.cardFloating = cardFloating;
    this.cardHeader = cardHeader;
    this.cardQuiz = cardQuiz;
    this.cardWrongBook = cardWrongBook;
    this.floatingSwitchDot = floatingSwitchDot;
    this.ivHeaderMegaphone = ivHeaderMegaphone;
    this.llAdDots = llAdDots;
    this.studyContent = studyContent;
    this.studyScroll = studyScroll;
    this.tvAdPlaceholder = tvAdPlaceholder;
    this.tvFloatingSub = tvFloatingSub;
    this.tvFloatingTitle = tvFloatingTitle;
    this.tvHeaderSub = tvHeaderSub;
    this.tvHeaderTitle = tvHeaderTitle;
    this.tvWrongBookSub = tvWrongBookSub;
    this.vpAd = vpAd;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * A null parent means the root is neither attached nor given LayoutParams built for a container;
   * the caller places it afterwards.
   */
  @NonNull
  public static FragmentStudyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStudyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the returned view is always the
    // layout's own root rather than parent.
    View root = inflater.inflate(R.layout.fragment_study, parent, false);
    // parent must be non-null whenever attachToParent is true, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a missing id throws with the root already added to parent.
    return bind(root);
  }

  /**
   * Looks up each id in sequence and breaks to the throw at the first null. For example, if
   * card_ad_banner and card_camera are found but card_cloud_bank is missing, id equals
   * R.id.card_cloud_bank at the break and that name is reported.
   */
  @NonNull
  public static FragmentStudyBinding bind(@NonNull View rootView) {
    // Set before each lookup so the failure path knows which view was absent.
    int id;
    missingId: {
      id = R.id.card_ad_banner;
      // Searches rootView's descendants only; a view under this id that is not a MaterialCardView
      // fails with ClassCastException on assignment.
      MaterialCardView cardAdBanner = ViewBindings.findChildViewById(rootView, id);
      if (cardAdBanner == null) {
        break missingId;
      }

      id = R.id.card_camera;
      MaterialCardView cardCamera = ViewBindings.findChildViewById(rootView, id);
      if (cardCamera == null) {
        break missingId;
      }

      id = R.id.card_cloud_bank;
      MaterialCardView cardCloudBank = ViewBindings.findChildViewById(rootView, id);
      if (cardCloudBank == null) {
        break missingId;
      }

      id = R.id.card_favorites;
      MaterialCardView cardFavorites = ViewBindings.findChildViewById(rootView, id);
      if (cardFavorites == null) {
        break missingId;
      }

      id = R.id.card_floating;
      MaterialCardView cardFloating = ViewBindings.findChildViewById(rootView, id);
      if (cardFloating == null) {
        break missingId;
      }

      id = R.id.card_header;
      MaterialCardView cardHeader = ViewBindings.findChildViewById(rootView, id);
      if (cardHeader == null) {
        break missingId;
      }

      id = R.id.card_quiz;
      MaterialCardView cardQuiz = ViewBindings.findChildViewById(rootView, id);
      if (cardQuiz == null) {
        break missingId;
      }

      id = R.id.card_wrong_book;
      MaterialCardView cardWrongBook = ViewBindings.findChildViewById(rootView, id);
      if (cardWrongBook == null) {
        break missingId;
      }

      id = R.id.floating_switch_dot;
      View floatingSwitchDot = ViewBindings.findChildViewById(rootView, id);
      if (floatingSwitchDot == null) {
        break missingId;
      }

      id = R.id.iv_header_megaphone;
      AppCompatImageView ivHeaderMegaphone = ViewBindings.findChildViewById(rootView, id);
      if (ivHeaderMegaphone == null) {
        break missingId;
      }

      id = R.id.ll_ad_dots;
      LinearLayout llAdDots = ViewBindings.findChildViewById(rootView, id);
      if (llAdDots == null) {
        break missingId;
      }

      id = R.id.study_content;
      LinearLayout studyContent = ViewBindings.findChildViewById(rootView, id);
      if (studyContent == null) {
        break missingId;
      }

      // Views nested inside others, such as content within the scroll view, are still found,
      // because each child's whole subtree is searched.
      id = R.id.study_scroll;
      NestedScrollView studyScroll = ViewBindings.findChildViewById(rootView, id);
      if (studyScroll == null) {
        break missingId;
      }

      id = R.id.tv_ad_placeholder;
      TextView tvAdPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (tvAdPlaceholder == null) {
        break missingId;
      }

      id = R.id.tv_floating_sub;
      TextView tvFloatingSub = ViewBindings.findChildViewById(rootView, id);
      if (tvFloatingSub == null) {
        break missingId;
      }

      id = R.id.tv_floating_title;
      TextView tvFloatingTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvFloatingTitle == null) {
        break missingId;
      }

      id = R.id.tv_header_sub;
      TextView tvHeaderSub = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderSub == null) {
        break missingId;
      }

      id = R.id.tv_header_title;
      TextView tvHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderTitle == null) {
        break missingId;
      }

      id = R.id.tv_wrong_book_sub;
      TextView tvWrongBookSub = ViewBindings.findChildViewById(rootView, id);
      if (tvWrongBookSub == null) {
        break missingId;
      }

      id = R.id.vp_ad;
      ViewPager2 vpAd = ViewBindings.findChildViewById(rootView, id);
      if (vpAd == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout, and it is checked only after all twenty
      // lookups succeed.
      return new FragmentStudyBinding((FrameLayout) rootView, cardAdBanner, cardCamera,
          cardCloudBank, cardFavorites, cardFloating, cardHeader, cardQuiz, cardWrongBook,
          floatingSwitchDot, ivHeaderMegaphone, llAdDots, studyContent, studyScroll,
          tvAdPlaceholder, tvFloatingSub, tvFloatingTitle, tvHeaderSub, tvHeaderTitle,
          tvWrongBookSub, vpAd);
    }
    // Converts the failing int id to its resource name so the message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing means no binding with a null field is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
